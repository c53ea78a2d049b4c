package zenvizo.process;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Static helpers for the generated process code: Java names and parameter types.
 */
public class GenUtility
{
    // Primitive types and their wrappers, same index
    //
    static final String[] primitives = { "boolean", "byte", "char", "short", "int", "long", "float", "double" };
    static final String[] wrappers = { "java.lang.Boolean", "java.lang.Byte", "java.lang.Character", "java.lang.Short",
                                       "java.lang.Integer", "java.lang.Long", "java.lang.Float", "java.lang.Double" };

    // Turn an application, process or port name into a Java name: characters that cannot be part
    // of a Java name are dropped and the letter after them is upper-cased, the first letter is
    // lower-cased, and a name starting with a digit gets a leading '_'. "Order entry-2" gives
    // "orderEntry2".
    //
    public static String toJavaName(String name)
    {
        StringBuilder sb = new StringBuilder();
        boolean upper = false;

        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            if (!Character.isJavaIdentifierPart(c) || c == '$')
            {
                upper = sb.length() > 0;
                continue;
            }
            if (sb.length() == 0)
            {
                if (!Character.isJavaIdentifierStart(c))
                    sb.append('_');
                sb.append(Character.toLowerCase(c));
            }
            else
                sb.append(upper ? Character.toUpperCase(c) : c);
            upper = false;
        }
        if (sb.length() == 0)
            sb.append('_');
        return sb.toString();
    }

    // Parameter types of a signature "method(type,...)" or of a type list "type,...", null when
    // there is none
    //
    public static String[] getParametersType(String signature)
    {
        String list = signature;
        int par = list.indexOf('(');
        if (par != -1)
        {
            int end = list.lastIndexOf(')');
            list = list.substring(par + 1, end == -1 ? list.length() : end);
        }

        List types = new ArrayList();
        StringTokenizer st = new StringTokenizer(list, ",");
        while (st.hasMoreTokens())
        {
            String t = st.nextToken().trim();
            if (t.length() > 0)
                types.add(t);
        }
        if (types.size() == 0)
            return null;
        return (String[]) types.toArray(new String[types.size()]);
    }

    // Primitive type of a wrapper class name, null when it is no wrapper
    //
    public static String getPrimType(String wrapperClassName)
    {
        for (int i = 0; i < wrappers.length; i++)
        {
            if (wrappers[i].equals(wrapperClassName))
                return primitives[i];
        }
        return null;
    }

    public static boolean isPrimitive(String type)
    {
        for (int i = 0; i < primitives.length; i++)
        {
            if (primitives[i].equals(type))
                return true;
        }
        return false;
    }

    // Default value of a primitive type in its wrapper, null for other types
    //
    public static Object getWrapInstance(String primitiveName)
    {
        if ("boolean".equals(primitiveName))
            return Boolean.FALSE;
        if ("byte".equals(primitiveName))
            return new Byte((byte) 0);
        if ("char".equals(primitiveName))
            return new Character('\0');
        if ("short".equals(primitiveName))
            return new Short((short) 0);
        if ("int".equals(primitiveName))
            return new Integer(0);
        if ("long".equals(primitiveName))
            return new Long(0);
        if ("float".equals(primitiveName))
            return new Float(0);
        if ("double".equals(primitiveName))
            return new Double(0);
        return null;
    }
}

/*
 * Generates the XML Schema for the parameters of one public method found by reflection.
 * getXmlSchema locates the method with findMethod and writes an element named after it, holding
 * one child element per parameter written by element. element maps each type through xsdType and
 * queues any other class in a shared list; getXmlSchema then writes a named complex type for each
 * queued class from its bean properties. Writing those types may queue more classes, so that loop
 * runs until the list stops growing.
 */
package zenvizo.process;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Builds the XML schema that the parameters of a process operation must satisfy. Simple Java types
 * map to the XML schema types with their value restrictions (a char is a one-character string),
 * primitives are required, arrays and collections may repeat, and other classes become complex
 * types made of their bean properties.
 */
public class RestrictionsValidator
{
    // Java types and their XML schema types, same index
    //
    static final String[] javaTypes = { "boolean", "java.lang.Boolean", "byte", "java.lang.Byte", "short", "java.lang.Short",
                                        "int", "java.lang.Integer", "long", "java.lang.Long", "float", "java.lang.Float",
                                        "double", "java.lang.Double", "java.lang.String", "java.math.BigDecimal",
                                        "java.math.BigInteger", "java.util.Date", "java.util.Calendar", "byte[]" };
    /**
     * Twenty entries at the same index as javaTypes; a primitive and its wrapper share a type, and
     * byte[] is the one array mapped as a single value.
     */
    static final String[] xsdTypes = { "xs:boolean", "xs:boolean", "xs:byte", "xs:byte", "xs:short", "xs:short",
                                       "xs:int", "xs:int", "xs:long", "xs:long", "xs:float", "xs:float",
                                       "xs:double", "xs:double", "xs:string", "xs:decimal",
                                       "xs:integer", "xs:dateTime", "xs:dateTime", "xs:base64Binary" };

    // Schema of the parameters of a method given as "name(type,...)" of the class
    //
    public static String getXmlSchema(Class ejbClass, String methodSignature) throws NoSuchMethodException
    {
        // Throws NoSuchMethodException when no public method has that name and exact parameter
        // types.
        Method method = findMethod(ejbClass, methodSignature);

        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" elementFormDefault=\"qualified\">\n");
        sb.append(" <xs:element name=\"").append(method.getName()).append("\">\n");
        sb.append("  <xs:complexType>\n   <xs:sequence>\n");

        List complex = new ArrayList();
        Class[] params = method.getParameterTypes();
        // Parameter names come from reflection, which gives arg0, arg1 and so on unless the class
        // kept its parameter names.
        java.lang.reflect.Parameter[] names = method.getParameters();
        // A parameter int qty becomes a required element qty of type xs:int.
        for (int i = 0; i < params.length; i++)
            element(sb, "    ", names[i].getName(), params[i], complex);
        sb.append("   </xs:sequence>\n  </xs:complexType>\n </xs:element>\n");

        // Complex types, including those found while writing others
        for (int i = 0; i < complex.size(); i++)
        {
            // Indexed loop rather than an iterator, because element appends to complex while this
            // loop runs; since each class is queued once, types that refer to each other still
            // end.
            Class c = (Class) complex.get(i);
            sb.append(" <xs:complexType name=\"").append(c.getSimpleName()).append("\">\n  <xs:sequence>\n");
            try
            {
                // Stopping at Object leaves out getClass; only properties with both a getter and a
                // setter are written.
                BeanInfo bi = Introspector.getBeanInfo(c, Object.class);
                PropertyDescriptor[] pd = bi.getPropertyDescriptors();
                for (int j = 0; j < pd.length; j++)
                {
                    if (pd[j].getReadMethod() == null || pd[j].getWriteMethod() == null)
                        continue;
                    element(sb, "   ", pd[j].getName(), pd[j].getPropertyType(), complex);
                }
            }
            catch (java.beans.IntrospectionException x)
            {
                // Introspection errors become unchecked, with the class name added.
                throw new IllegalArgumentException(c.getName() + ": " + x.getMessage());
            }
            sb.append("  </xs:sequence>\n </xs:complexType>\n");
        }
        sb.append("</xs:schema>\n");
        return sb.toString();
    }

    // The method of that name whose parameter types are those of the signature
    //
    static Method findMethod(Class clazz, String signature) throws NoSuchMethodException
    {
        // "submit(java.lang.String, int)" gives the name submit and the types java.lang.String and
        // int; a signature without parentheses means no parameters, since getParametersType
        // returns null for "()".
        int par = signature.indexOf('(');
        String name = par == -1 ? signature.trim() : signature.substring(0, par).trim();
        String[] types = GenUtility.getParametersType(par == -1 ? "()" : signature.substring(par));
        if (types == null)
            types = new String[0];

        // Only public methods, inherited ones included; types must match getTypeName exactly, so
        // arrays are written like byte[].
        Method[] methods = clazz.getMethods();
        for (int i = 0; i < methods.length; i++)
        {
            if (!methods[i].getName().equals(name))
                continue;
            Class[] pt = methods[i].getParameterTypes();
            if (pt.length != types.length)
                continue;
            boolean same = true;
            for (int j = 0; same && j < pt.length; j++)
                same = pt[j].getTypeName().equals(types[j]);
            if (same)
                return methods[i];
        }
        throw new NoSuchMethodException(clazz.getName() + "." + signature);
    }

    // Write the element of one value
    //
    static void element(StringBuilder sb, String indent, String name, Class type, List complex)
    {
        boolean repeated = false;
        Class item = type;
        // byte[] stays one base64Binary value; other arrays repeat their component type, and
        // collections repeat xs:anyType because their element type is not known here.
        if (type.isArray() && type != byte[].class)
        {
            repeated = true;
            item = type.getComponentType();
        }
        else if (Collection.class.isAssignableFrom(type))
        {
            repeated = true;
            item = Object.class;
        }

        sb.append(indent).append("<xs:element name=\"").append(name).append('"');
        // Only a single primitive is required: int is required, while Integer and int[] may be
        // absent.
        if (!item.isPrimitive() || repeated)
            sb.append(" minOccurs=\"0\"");
        if (repeated)
            sb.append(" maxOccurs=\"unbounded\"");

        // The table is checked first; char is absent from it, so it becomes a one-character string
        // restriction.
        String xsd = xsdType(item);
        if (xsd != null)
        {
            sb.append(" type=\"").append(xsd).append("\"/>\n");
        }
        else if (item == char.class || item == Character.class)
        {
            sb.append(">\n").append(indent).append(" <xs:simpleType>\n");
            sb.append(indent).append("  <xs:restriction base=\"xs:string\"><xs:length value=\"1\"/></xs:restriction>\n");
            sb.append(indent).append(" </xs:simpleType>\n").append(indent).append("</xs:element>\n");
        }
        else if (item == Object.class || item.isInterface())
        {
            sb.append(" type=\"xs:anyType\"/>\n");
        }
        else
        {
            // Each class is queued once, so its complex type is written once.
            if (!complex.contains(item))
                complex.add(item);
            sb.append(" type=\"").append(item.getSimpleName()).append("\"/>\n");
        }
    }

    static String xsdType(Class type)
    {
        // getTypeName gives java.lang.String and byte[], the same forms the table uses.
        String n = type.getTypeName();
        for (int i = 0; i < javaTypes.length; i++)
        {
            if (javaTypes[i].equals(n))
                return xsdTypes[i];
        }
        return null;
    }
}

/*
 * Parses handler keys of the form base/object#identity with an optional trailing ":part", and
 * formats readable method signatures. A key is valid only when a slash at an index above zero is
 * followed later by a hash. getHandlerType classifies a key by the text after the hash, and the
 * other getters reuse the same slash, hash and last-colon positions to cut out the base, the
 * object name, the primary key or the handler without its colon part. PKHandler arguments skip
 * parsing and answer from their own getters.
 */
package zenvizo.server;

import java.lang.reflect.Method;

/**
 * Static utilities for Zenvizo component handlers and method signatures.
 */
public class ContainerUtility
{
    /**
     *  Handler constants.
     */
    public static final int HANDLER_BAD = -1;
    public static final int HANDLER_SERVICE = 0;
    public static final int HANDLER_SESSION = 1;
    public static final int HANDLER_ENTITY = 2;
    public static final int HANDLER_JMS = 3;
    public static final int HANDLER_ENDPOINT = 4;

    /**
     * Entries run from HANDLER_BAD to HANDLER_ENDPOINT, so the name of a constant with value v
     * sits at index v+1.
     */
    public static final String [] HANDLER_NAME =
        {"HANDLER_BAD", "HANDLER_SERVICE", "HANDLER_SESSION",
         "HANDLER_ENTITY", "HANDLER_JMS", "HANDLER_ENDPOINT"};

    /**
     * Get formatted string for a method execution.<BR>
     * The String is <b>&lt;home|remote&gt;.methodName(params)</b>.
     */
    public static String getSignature (SimpleExecutionContext context)
    {
        // A null method name yields "*". Names of ejb lifecycle methods are mapped onto
        // client-side Home or Remote forms, and missing parameters are rendered as "()".
        String method = context.getMethodName();
        if (method == null)
        {
            method = "*";
        }
        else if (method.equals ("ejbCreate"))
        {
            StringBuffer sb = new StringBuffer ("Home.create");
            String para = context.getMethodParameters();
            if (para != null)
                sb.append (para);
            else
                sb.append ("()");
            method = sb.toString();
        }
        else if (method.equals ("ejbRemove"))
        {
            method = "Remote.remove()";
        }
        else if (method.startsWith ("ejbFind"))
        {
            StringBuffer sb = new StringBuffer ("Home.");
            // substring(4) drops "ejbF", so "ejbFindByKey" with parameters "(String)" becomes
            // "Home.findByKey(String)".
            sb.append ("f").append (method.substring (4));
            String para = context.getMethodParameters();
            if (para != null)
                sb.append (para);
            else
                sb.append ("()");
            method = sb.toString();
        }
        else
        {
            StringBuffer sb = new StringBuffer ("Remote.");
            sb.append (method);
            String para = context.getMethodParameters();
            if (para != null)
                sb.append (para);
            else
                sb.append ("()");
            method = sb.toString();
        }
        return method;
    }


    /**
     * Builds a signature by reflection. Each array parameter is unwrapped to its component type
     * and gets one "[]" per dimension, so a String[][] parameter appears as
     * "java.lang.String[][]". Parameters are joined with commas and no spaces.
     */
    static String getSignature (Method method)
    {
        StringBuffer sb = new StringBuffer ("Remote.");

        sb.append (method.getName()).append ('(');

        Class[] params = method.getParameterTypes();
        if (params != null && params.length > 0)
        {
            Class par;
            for (int i = 0; i < params.length; i++)
            {
                if (i != 0) sb.append (',');
                par = params[i];
                int j = 0;
                while (par.isArray())
                {
                    par = par.getComponentType();
                    j++;
                }
                sb.append (par.getName());
                for (int k = 0; k < j; k++)
                    sb.append ("[]");
            }
        }
        sb.append (')');
        return sb.toString();
    }


    /**
     *  Determine the handler type from the argument.
     *  Valid values are HANDLER_SERVICE, HANDLER_SESSION, HANDLER_ENTITY,
     *  HANDLER_JMS, HANDLER_ENDPOINT.
     */
    public static int getHandlerType (Object name)
    {
        if (name instanceof String)
        {
            String sn = (String)name;
            // S(ervice), B, M, R, E(ntity)
            int slash = sn.indexOf ('/');
            // Example: in "base/Obj#B:lookup" the slash is at 4 and the hash comes after it. The
            // last colon follows the hash, so the identity is "B" and the result is
            // HANDLER_SESSION.
            if (slash > 0)
            {
                int hash = sn.lastIndexOf ('#');
                if (hash > slash)
                {
                    int column = sn.lastIndexOf (':');
                    String identity = null;
                    // A colon before the hash belongs to the object part, so only a colon after
                    // the hash ends the identity.
                    if (column == -1 || column < hash)
                    {
                        identity = sn.substring (hash+1);
                    }
                    else
                    {
                        identity = sn.substring (hash+1, column);
                    }

                    // Any identity other than S, B, M or R, including an empty one, counts as an
                    // entity key. HANDLER_BAD therefore comes only from malformed strings or from
                    // other argument types.
                    if (identity.equals ("S"))
                        return HANDLER_SERVICE;
                    else if (identity.equals ("B"))
                        return HANDLER_SESSION;
                    else if (identity.equals ("M"))
                        return HANDLER_JMS;
                    else if (identity.equals ("R"))
                        return HANDLER_ENDPOINT;
                    else
                        return HANDLER_ENTITY;
                }
            }
        }
        else if (name instanceof PKHandler)
            return HANDLER_ENTITY;
        return HANDLER_BAD;
    }


    /**
     * Return the Object handler part of the object specific handler.
     */
    static String getObjectHandler (Object name)
    {
        if (getHandlerType (name) == HANDLER_BAD)
            return null;

        if (name instanceof String)
        {
            String sn = (String)name;
            // exclude lookup if required
            int column = sn.lastIndexOf (':');
            // Drops everything after the last colon when it follows the hash. Example: "b/Obj#B:x" gives "b/Obj#B".
            if (column != -1 && column > sn.lastIndexOf ('#'))
                return sn.substring (0, column);
            return sn;
        }
        else if (name instanceof PKHandler)
        {
            return ((PKHandler)name).getObjectHandler();
        }
        return null;
    }


    /**
     *  Return the logical object name of the <em>object-handler</em>.
     */
    static String getObjectName (Object name)
    {
        if (name instanceof String)
        {
            String sn = (String)name;
            // S(ervice), B, M, R, E(ntity)
            int slash = sn.indexOf ('/');
            if (slash > 0)
            {
                int hash = sn.lastIndexOf ('#');
                // For "base/Obj#B" this returns "Obj", the text between the first slash and the
                // last hash.
                if (hash > slash)
                    return sn.substring (slash+1, hash);
            }
        }
        else if (name instanceof PKHandler)
            return ((PKHandler)name).getName();
        return null;
    }


    /**
     *  Return the primary key as string. No parsing occurs on string keys.
     */
    static Object getPrimaryKey (Object name)
    {
        if (name instanceof String)
        {
            String sn = (String)name;
            // exclude lookup portion if any
            // S(ervice), B, M, R, E(ntity)
            int hash = sn.lastIndexOf ('#');
            // Unlike the other parsers, this needs only a hash past index zero and no slash;
            // "base/Obj#42:x" gives "42".
            if (hash > 0)
            {
                int column = sn.lastIndexOf (':');
                if (column == -1 || column < hash)
                    return sn.substring (hash+1);
                return sn.substring (hash+1, column);
            }
        }
        else if (name instanceof PKHandler)
            return ((PKHandler)name).getPrimaryKey();
        return null;
    }


    static String getObjectBaseHandler (Object name)
    {
        String sn = null;
        if (name instanceof String)
            sn = (String)name;
        else if (name instanceof PKHandler)
            sn = ((PKHandler)name).getObjectHandler();
        else return null;

        // Returns the text before the first slash, "base" for "base/Obj#B". When the slash is at
        // index zero or absent, the result is null.
        int slash = sn.indexOf ('/');
        if (slash > 0)
            return sn.substring (0, slash);
        return null;
    }
}

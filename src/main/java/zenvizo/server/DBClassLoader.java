package zenvizo.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

/**
 *  ClassLoader used by server to dynamically load classes defined in a
 *  transformer definition. These classes are fetched using a
 *  supplied JDBC connection from a ZENVIZO table, named ZENVIZO_CLASSES.
 */
public class DBClassLoader extends ClassLoader
{
    /* (K)classname (V)class loaded from data-base */
    private HashMap classes = new HashMap();

    /**
     * The statement is prepared on first use and reused for every later lookup.
     */
    Connection conn;
    PreparedStatement ps;
    boolean debug = false;


    /**
     *  Create a new DB-Classloader with read-access to the supplied
     *  connection.
     */
    public DBClassLoader (Connection connection)
    {
        this.conn = connection;
    }


    /**
     *  This method fetch a class from data-base.
     */
    private byte[] getClassFromDataBase (String className)
    {
        // Any failure yields null, which loadClass reports as ClassNotFoundException.
        try
        {
            byte[] result = null;

            if (ps == null)
                ps = conn.prepareStatement ("select OBJ from ZENVIZO_CLASSES where NAME=?");

            ps.setString (1, className);
            ResultSet rs = ps.executeQuery();
            if (rs.next())
                result = rs.getBytes (1);
            rs.close();

            return result;
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        return null;
    }


    /**
     *  Load and resolve the class.
     */
    public Class loadClass (String className) throws ClassNotFoundException
    {
        return loadClass (className, true);
    }


    /**
     *  Looks the class up in the cache, then in the context class loader,
     *  and if this fails reads class bytecodes from data-base and defines
     *  it using this classloader.
     */
    public synchronized Class loadClass (String className, boolean resolveIt)
            throws ClassNotFoundException
    {
        if (debug)
            System.err.println ("-> DB.loadClass(" + className + ") me = " + hashCode());

        Class result = (Class)classes.get (className);
        if (result != null)
        {
            if (debug)
                System.err.println ("-> DB.loadClass(" + className + ") from MAP ("
                                    + result.hashCode() + ")");
            return result;
        }

        if (debug)
            System.err.println ("-> DB.map=[" + classes + "]");

        try
        {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) cl= getClass().getClassLoader();
            result = cl.loadClass (className);
            if (debug)
                System.err.println ("-> DB.loadClass(" + className + ") from CL ("
                                    + result.hashCode() + ")");
            return result;
        }
        catch (ClassNotFoundException e)
        {
            // will try from data-base
        }

        byte[] classData = getClassFromDataBase (className);
        if (classData == null)
        {
            throw new ClassNotFoundException();
        }

        // The class name comes from the bytes, not from the className argument. The cache is still
        // keyed by the argument.
        result = defineClass (classData, 0, classData.length);
        if (result == null)
        {
            throw new ClassFormatError();
        }

        if (resolveIt)
            resolveClass (result);

        classes.put (className, result);
        if (debug)
            System.err.println ("-> DB.loadClass(" + className + ") from DB ("
                                + result.hashCode() + ")");
        return result;
    }


    /**
     * Returns the live map, so callers can remove entries from it directly.
     */
    HashMap getClasses()
    {
        return classes;
    }


    /**
     * Reuse the classes already loaded by a previous loader: the
     * class Map is simply redirected to the supplied one.
     */
    void setClasses (HashMap newClasses)
    {
        if (debug)
            (new Exception ("RELOAD DBCL TRACE")).printStackTrace();
        // The map is shared, not copied, so later removals affect every loader holding it.
        classes = newClasses;
    }
}

/*
 * Keeps a ZENVIZO_CLASSES table of class bytecode on one JDBC connection, together with a
 * DBClassLoader that reads from it. The constructor creates the table if it is missing. put,
 * remove and forceReload change the stored or cached classes, then swap in a fresh DBClassLoader
 * that shares the old cache map minus the changed entries, so those classes are defined again from
 * the table on their next load. These three methods are synchronized, and getClassLoader must be
 * called again after a change to obtain the current loader.
 */
package zenvizo.server;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;

import zenvizo.transform.TransformerDefinition;
import zenvizo.util.Serialization;
import zenvizo.util.StringUtility;

/**
 *  Use this class to retrieve a data-base class-loader instance to be
 *  used to load transformers and users mapplet classes from data-base.
 */
public class DBClassLoaderManager
{
    /**
     * The _BLOB_ placeholder is replaced with a product-specific binary column type by checkTables
     * before the table is created.
     */
    public static String classLoaderTable = "ZENVIZO_CLASSES"
            + " (NAME VARCHAR(128) NOT NULL,"
            + " CDATE VARCHAR(16) NOT NULL,"
            + " OBJ _BLOB_ NOT NULL, PRIMARY KEY(NAME))";

    public static String hsqlBinary = "LONGVARBINARY";
    public static String h2Binary = "BLOB";
    public static String mysqlBinary = "LONGBLOB";
    public static String oracleBinary = "LONG RAW";
    public static String sybaseBinary = "IMAGE";
    public static String postgresBinary = "BYTEA";


    /**
     * One connection is shared by this manager and by every DBClassLoader it creates, and close
     * closes it.
     */
    Connection conn;
    PreparedStatement ps;
    DBClassLoader classLoader;
    boolean debug;


    /**
     *  Constructor for the class-manager.
     */
    public DBClassLoaderManager (Connection connection) throws Exception
    {
        this.conn = connection;
        checkTables (conn);
        classLoader = new DBClassLoader (conn);
        // Debug tracing follows the debug flag of the deployment configuration and stays off when
        // there is no configuration.
        if (Manager.getInstance().getZenvizoServer().getDeploymentConfig() != null)
            debug = Manager.getInstance().getZenvizoServer().getDeploymentConfig().getDebug();
    }


    public ClassLoader getClassLoader()
    {
        return classLoader;
    }


    void checkTables (Connection conn) throws SQLException
    {
        DatabaseMetaData dbmd = conn.getMetaData();

        String prod = dbmd.getDatabaseProductName().toUpperCase();

        // check ZENVIZO_CLASSES table
        ResultSet rs = dbmd.getTables (null, null, "ZENVIZO_CLASSES", null);
        // Databases may store table names in upper or lower case in their metadata, so both
        // spellings are probed before the table is created.
        if (! rs.next())
        {
            rs.close();
            rs = dbmd.getTables (null, null, "zenvizo_classes", null);
            if (! rs.next())
            {
                Statement stmt = conn.createStatement();
                StringBuffer sql = new StringBuffer ("create ");
                String binary = "";

                // The first matching product name wins, and a product that matches none leaves the
                // column type empty. Microsoft servers share the Sybase IMAGE type.
                if (prod.indexOf ("HSQL") >= 0)
                {
                    sql.append (" cached ");
                    binary = hsqlBinary;
                }
                else if (prod.indexOf ("H2") >= 0)
                {
                    sql.append (" cached ");
                    binary = h2Binary;
                }
                else if (prod.indexOf ("MYSQL") >= 0)
                {
                    binary = mysqlBinary;
                }
                else if (prod.indexOf ("ORACLE") >= 0)
                {
                    binary = oracleBinary;
                }
                else if (prod.indexOf ("SYBASE") >= 0 ||
                         prod.indexOf ("ADAPTIVE") >= 0 ||
                         prod.indexOf ("MICROSOFT") >= 0)
                {
                    binary = sybaseBinary;
                }
                else if (prod.indexOf ("POSTGRES") >= 0)
                {
                    binary = postgresBinary;
                }
                // Example for HSQL: "create  cached  table ZENVIZO_CLASSES (... OBJ LONGVARBINARY
                // NOT NULL, ...)". The static template is overwritten with the result.
                classLoaderTable = StringUtility.replace (classLoaderTable, "_BLOB_", binary);
                sql.append (" table ").append (classLoaderTable);

                stmt.executeUpdate (sql.toString());

                stmt.close();

                System.err.println ("ZENVIZO_CLASSES TABLE CREATED");
            }
        }
        rs.close();
    }


    /**
     *  Store an up-to-date class file into the repository.
     */
    public synchronized void put (String className, byte[] buffer) throws SQLException
    {
        if (debug)
            System.err.println ("==> DBClassLoaderManager.put("+className+")");

        // check if there is already a transformer class definition
        // with this name in ZENVIZO class repository
        PreparedStatement ps = conn.prepareStatement ("select CDATE from ZENVIZO_CLASSES where NAME=?");
        ps.setString (1, className);
        ResultSet rs = ps.executeQuery();
        // With no existing row the class is inserted; otherwise the row is updated. CDATE holds
        // the current time in milliseconds as a decimal string.
        if (! rs.next())
        {
            if (debug)
                System.err.println ("\tinsert new transformer class "+className);

            // insert new class into data-base
            ps.close();
            // Values are positional, so they must follow the column order NAME, CDATE, OBJ of the
            // table definition.
            ps = conn.prepareStatement ("insert into ZENVIZO_CLASSES values (?,?,?)");
            ps.setString (1, className);
            ps.setString (2, ""+System.currentTimeMillis());
            ps.setBytes (3, buffer);
            ps.executeUpdate();
            ps.close();
        }
        else
        {
            if (debug)
                System.err.println ("\tupdate transformer class "+ className);

            // refresh the data-base class definition
            ps.close();
            ps = conn.prepareStatement ("update ZENVIZO_CLASSES set CDATE=?,OBJ=? where NAME=?");
            ps.setString (1, ""+System.currentTimeMillis());
            ps.setBytes (2, buffer);
            ps.setString (3, className);
            ps.executeUpdate();
            ps.close();

            // perform the refresh of classloader objects.
            updateClassLoader (className);
        }

        // Commits only when auto-commit is off; in auto-commit mode each statement has already
        // been committed.
        if (! conn.getAutoCommit())
            conn.commit();
    }


    /**
     * This method forces a clear of transformer classes loaded with this
     * classloader that are in mapplet <i>mapplet</i>.
     */
    public synchronized void forceReload (String mapplet)
    {
        if (debug)
            System.err.println ("==> DBClassLoaderManager.forceReload("+mapplet+")");

        // scan for classes to be removed
        HashMap classes = classLoader.getClasses();
        // Matches are collected first and removed afterwards, because removing from classes while
        // iterating its key set would make the iterator fail.
        HashMap map = new HashMap();
        Iterator it = classes.keySet().iterator();
        while (it.hasNext())
        {
            String className = (String)it.next();
            int pos = className.lastIndexOf ('.');
            if (pos < 0)
                continue;
            // A class name is split at its last dot into the transformer key and name, so
            // "k.Trans" gives key "k" and name "Trans". Names without a dot are skipped.
            String key = className.substring (0, pos);
            String name = className.substring (pos+1);
            TransformerDefinition td = getTransformer (key, name);
            // A class is dropped when its enabled transformer definition lists the given mapplet
            // among its users mapplets.
            if (td != null && td.getUsersMapplets() != null)
            {
                for (int i = 0; i < td.getUsersMapplets().length; i++)
                    if (mapplet.equals (td.getUsersMapplets()[i]))
                    {
                        map.put (className, "");
                        break;
                    }
            }
        }

        if (map.size() > 0)
        {
            // remove user classes from mapplet from bytecodes and refresh
            it = map.keySet().iterator();
            while (it.hasNext())
            {
                String className = (String)it.next();
                classes.remove (className);
                if (debug)
                    System.err.println ("\tremove transformer "+className);
            }

            try
            {
                // A new loader is needed because a JVM class loader cannot define the same class
                // name twice. It reuses the shared map, so untouched classes are not reloaded.
                classLoader = new DBClassLoader (conn);
                classLoader.setClasses (classes);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }


    /**
     *  Method for class-loader to remove a class file from repository.
     */
    public synchronized void remove (String className) throws SQLException
    {
        if (debug)
            System.err.println ("==> DBClassLoaderManager.remove("+className+")");

        // The row is deleted and committed before the cache entry is dropped.
        PreparedStatement ps = conn.prepareStatement ("delete from ZENVIZO_CLASSES where NAME=?");
        ps.setString (1, className);
        ps.executeUpdate();
        ps.close();

        if (! conn.getAutoCommit())
            conn.commit();

        // perform the refresh of classloader objects.
        updateClassLoader (className);
    }


    /**
     *  Rebuild Data Base classloader.
     */
    private void updateClassLoader (String className)
    {
        // remove the class from the loaded classes and refresh
        HashMap classes = classLoader.getClasses();
        // The old loader holds the same map object, so it sees this removal too; only the new
        // loader can define the class again from the table.
        classes.remove (className);
        try
        {
            classLoader = new DBClassLoader (conn);
            classLoader.setClasses (classes);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Reads the serialized definition from the enabled row of ZENVIZO_TRANSFORM. A missing row or
     * any failure, including deserialization, yields null.
     */
    private TransformerDefinition getTransformer (String key, String name)
    {
        try
        {
            // get the enabled transformer definition from data-base
            PreparedStatement ps = conn.prepareStatement
                    ("select TDEF from ZENVIZO_TRANSFORM where MKEY=? and NAME=? and ENABLE='1'");
            ps.setString (1, key);
            ps.setString (2, name);
            ResultSet rs = ps.executeQuery();
            TransformerDefinition td = null;
            if (rs.next())
            {
                byte[] buff = rs.getBytes (1);
                td = (TransformerDefinition)Serialization.getBufferedObject (buff);
            }
            rs.close(); ps.close();
            return td;
        }
        catch (Exception e)
        {
            return null;
        }
    }


    /**
     * Closes the shared connection and ignores any error; loaders created by this manager query
     * through that same connection.
     */
    public void close()
    {
        try
        {
            conn.close();
        }
        catch (Exception x) {}
    }
}

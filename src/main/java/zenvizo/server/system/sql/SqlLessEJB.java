/*
 * Stateless session bean that gives remote callers generic database access: it lists the data
 * sources in resources.xml, reads driver information, lists tables and views, describes columns,
 * pages query results as string arrays, runs updates or SQL script files, and deletes chosen rows
 * by primary key. Each public operation opens its own connection through getConnection, which
 * tries the server's deployed JDBC resources first and then a JNDI lookup under
 * java:comp/env/jdbc. The fields dbmd, ps, rs and rsm are scratch values that each method
 * reassigns rather than keeping them across calls. viewData relies on the private describeTable to
 * learn each column's type, and that type decides whether a binary column is shown as hex, as a
 * deserialized object or as raw text.
 */
package zenvizo.server.system.sql;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import zenvizo.connector.data.MessageQualifier;
import zenvizo.connector.data.ScreenQualifier;
import zenvizo.convert.BinaryHex;
import zenvizo.convert.XMLJava;
import zenvizo.server.Manager;
import zenvizo.server.deploy.runtime.JdbcSource;
import zenvizo.server.deploy.runtime.Resources;
import zenvizo.server.resource.JdbcDataSourceWrap;
import zenvizo.util.FileContent;
import zenvizo.util.Serialization;

/**
 * EJB implementation of SQLLESS class
 * @see SqlLess
 */

public class SqlLessEJB implements SessionBean
{
  
  /** Database metadata used by most methods */
  DatabaseMetaData dbmd;
  
  /** Prepared statement */
  PreparedStatement ps;

  /** Statement */
  Statement st;
  
  /** Result set */
  ResultSet rs;
  
  /** Result set metadata */
  ResultSetMetaData rsm;
  
  /* Context used to get data source */
  Context ctx;
   
  /**
   * Public no-argument constructor; all setup happens in ejbCreate.
   */
  public SqlLessEJB() {}

  /**
   * Runs once per instance, called by the container or by SqlLessHome_JRMP.create. The
   * InitialContext it builds is kept in ctx for the fallback lookup in getConnection.
   */
  public void ejbCreate()
     throws CreateException
  {
    try
    {
      ctx = new InitialContext();
    }
    catch(NamingException e)
    {
      // A naming failure becomes a CreateException that carries only the message, so creation
      // fails instead of leaving ctx null.
      throw new CreateException(e.getMessage());
    }
  }

   /**
    * There is nothing to save or restore, because the bean keeps no Connection field between
    * calls.
    */
   public void ejbActivate() {}

   public void ejbPassivate() {}

   public void ejbRemove() {}

   /**
    * The session context is not stored.
    */
   public void setSessionContext(SessionContext sessionContext) {}

   /**
    * Get a connection from the ZENVIZO deployed resources. If that fails,
    * the data source is looked up in the JNDI context.
    *
    * @param base Data source name
    */
   private Connection getConnection(String base)
      throws SQLException
   {
      // First path: look up "jdbc/" + base in the deployed resources and take a connection from
      // its wrapped data source. For example, base "orders" becomes "jdbc/orders". A missing
      // source, a wrong type or null content all land in the catch.
      try
      {
         // ZENVIZO specific
         Manager m = Manager.getInstance();
         JdbcSource j = (JdbcSource)m.getDeployedResources().getJdbcDataSource("jdbc/" + base);
         JdbcDataSourceWrap w = (JdbcDataSourceWrap)j.getContent();
         return w.getConnection();
      }
      catch(Exception e)
      {
         // The first failure is only printed; control then moves on to the container naming
         // context.
         e.printStackTrace();
         try
         {
            // Fallback path: the same name under java:comp/env, so base "orders" becomes
            // java:comp/env/jdbc/orders.
            DataSource ds = (DataSource)ctx.lookup("java:comp/env/jdbc/" + base);
            return ds.getConnection();
         }
         catch(Exception ee)
         {
            // Any failure on the fallback path is reported as an SQLException that carries only
            // the message.
            throw new SQLException(ee.getMessage());
         }
      }
   }

   /**
    * If the parameter is a ZenvizoTools repository
    * @param dbName Database name
    */
   public boolean isRepository(String dbName)
   {
      // A null name skips the file read and answers false.
      if (dbName != null)
      {
         try
         {
            // resources.xml is read from the conf folder under the zenvizo.base system property on
            // every call; nothing is cached.
            StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base")); 
            sb.append(File.separatorChar).append("conf"); 
            sb.append(File.separatorChar).append("resources.xml"); 
            String xml = new String(FileContent.getContent(sb.toString()));
            // The XML is bound onto a fresh Resources object. Each of its JDBC resources holds an
            // array of JdbcSource entries.
            Resources res = (Resources)new XMLJava().convert(xml, new Resources());
            ArrayList<String> list = new ArrayList();
            for (int i = 0; i < res.getJdbcResource().length; i++)
            {
               JdbcSource[] js = res.getJdbcResource()[i].getJdbcSource();
               for (int ii = 0; ii < js.length; ii++)
               {
                  // A source matches by its exact JNDI name or by that name with the "jdbc/"
                  // prefix, so "orders" matches "jdbc/orders". The first match gives the answer.
                  if (dbName.equals(js[ii].getJndiName()) || ("jdbc/" + dbName).equals(js[ii].getJndiName()))
                  {
                     return js[ii].isRepository();
                  }
               }
            }
         }
         catch(IOException ioe)
         {
            // A file that cannot be read is printed and treated as not a repository.
            ioe.printStackTrace();
         }
      }
      // Also reached when no source matches.
      return false; 
   }

   /**
    * If the parameter is a BPM ZenvizoTools repository
    * @param dbName Database name
    */
   public boolean isBpmRepository(String dbName)
   {
      // Same lookup as isRepository, but it answers the BPM repository flag of the first matching
      // source.
      if (dbName != null)
      {
         try
         {
            StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base")); 
            sb.append(File.separatorChar).append("conf"); 
            sb.append(File.separatorChar).append("resources.xml"); 
            String xml = new String(FileContent.getContent(sb.toString()));
            Resources res = (Resources)new XMLJava().convert(xml, new Resources());
            ArrayList<String> list = new ArrayList();
            for (int i = 0; i < res.getJdbcResource().length; i++)
            {
               JdbcSource[] js = res.getJdbcResource()[i].getJdbcSource();
               for (int ii = 0; ii < js.length; ii++)
               {
                  // Matches the exact name or "jdbc/" + name, e.g. "bpm" matches "jdbc/bpm".
                  if (dbName.equals(js[ii].getJndiName()) || ("jdbc/" + dbName).equals(js[ii].getJndiName()))
                  {
                     return js[ii].isBpmRepository();
                  }
               }
            }
         }
         catch(IOException ioe)
         {
            // A file that cannot be read is printed and counts as false.
            ioe.printStackTrace();
         }
      }
      return false; 
   }

   /**
    * Get the JNDI names of the resources.xml JDBC sources
    */
   public String[] getHsqlBases()
   {
     // Stays null when the file cannot be read or lists no sources, so callers get null rather
     // than an empty array.
     String[] tab = null;
     try
     {
        StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base")); 
        sb.append(File.separatorChar).append("conf"); 
        sb.append(File.separatorChar).append("resources.xml"); 
        String xml = new String(FileContent.getContent(sb.toString()));
        Resources res = (Resources)new XMLJava().convert(xml, new Resources());
        ArrayList<String> list = new ArrayList();
        for (int i = 0; i < res.getJdbcResource().length; i++)
        {
           JdbcSource[] js = res.getJdbcResource()[i].getJdbcSource();
           for (int ii = 0; ii < js.length; ii++)
           {
              // JNDI names are collected as stored, in file order, with duplicates kept.
              list.add(js[ii].getJndiName());
           }
        }
        if (list.size() > 0)
        {
           tab = list.toArray(new String[list.size()]);
        }
     }
     catch(IOException ioe)
     {
        ioe.printStackTrace();
     }
     return tab;
   }

  /**
   * Get information about a database
   * @throws NamingException
   * @throws SQLException
   */
  public Properties getInfo(String base)
    throws NamingException, SQLException
  {
    // A fresh connection is opened for this call and closed before each return.
    Connection conn = getConnection(base);
    // Null metadata yields null rather than an empty Properties.
    if ((dbmd = conn.getMetaData()) == null)
    {
      conn.close();
      return null;
    }
    DatabaseMetaData dbmd = conn.getMetaData();
    Properties p = new Properties();
    p.put("DriverName", dbmd.getDriverName());
    p.put("DriverVersion", dbmd.getDriverVersion());
    // Numbers and booleans are turned into strings by concatenation, so driver major version 4 is
    // stored as "4".
    p.put("DriverMajorVersion", "" + dbmd.getDriverMajorVersion());
    p.put("DriverMinorVersion", "" + dbmd.getDriverMinorVersion());
    p.put("SQLKeywords", dbmd.getSQLKeywords());
    p.put("MaxColumnsInTable", "" + dbmd.getMaxColumnsInTable());
    p.put("ReadOnly", "" + conn.isReadOnly());
    p.put("AutoCommit", "" + conn.getAutoCommit());
    conn.close();
    return p;
  }

  /**
   * Show table names from data source parameter. The data is returned
   * as an array lists table names ordered alphabetically.
   * @param jndiName Data source name
   * @return ArrayList of table names
   * @throws NamingException
   * @throws SQLException
   */
  public ArrayList showTables(String jndiName)
    throws NamingException, SQLException
  {
    Connection conn = getConnection(jndiName);
    if ((dbmd = conn.getMetaData()) == null)
    {
      conn.close();
      return null;
    }
    // Only TABLE and VIEW types are requested, across all catalogs and schemas.
    String[] types = new String[2];
    types[0] = "TABLE";
    types[1] = "VIEW";
    rs = dbmd.getTables(null, null, null, types);
    // A TreeMap keyed by name sorts names in natural String order and drops duplicates, so a name
    // found in two schemas appears once.
    TreeMap tm = new TreeMap();
    while (rs.next())
    {
      // Column 3 of the getTables result is TABLE_NAME.
      String s = rs.getString(3);
      tm.put(s, s);
    }
    rs.close();
    conn.close();
    ArrayList l = new ArrayList();
    // Keys are copied out in sorted order.
    Iterator it = tm.keySet().iterator();
    while (it.hasNext())
    {
      l.add(it.next());
    }
    return l;
  }

  /**
   * Describe a table from the data source name, and the table name.
   * @param jndiName Data source name
   * @param name Table name
   * @return ArrayList of information for each column. The 6th item is "YES" if the column is part of the primary key, else "NO"
   * @throws NamingException
   * @throws SQLException
   */
  public ArrayList describeTable(String jndiName, String name)
    throws NamingException, SQLException
  {
    Connection conn = getConnection(jndiName);
    try
    {
      // Delegates to the private overload; the finally block closes the connection even when that
      // call throws.
      return describeTable(conn, name);
    }
    finally
    {
      conn.close();
    }
  }

  /**
   * Builds one String[6] per column: name, type name, size, decimal digits, nullable flag, and
   * "YES" or "NO" for primary-key membership. Both the key lookup and the column lookup retry with
   * the lower-cased table name when the exact name finds nothing. It returns an empty list when
   * neither spelling has columns and null when metadata is null. The caller owns conn and closes
   * it.
   */
  private ArrayList describeTable(Connection conn, String name)
    throws SQLException
  {
    if ((dbmd = conn.getMetaData()) == null)
    {
      return null;
    }
    rs = dbmd.getPrimaryKeys(null, null, name);
    HashMap pk = new HashMap();
    boolean worked = false;
    while(rs.next())
    {
      worked = true;
      // In the getPrimaryKeys result, column 4 is COLUMN_NAME and column 5 is KEY_SEQ; only the
      // presence of the key name is used below.
      pk.put(rs.getString(4), rs.getString(5));
    }
    if (!worked)
    {
      rs.close();
      rs = dbmd.getPrimaryKeys(null, null, name.toLowerCase());
      while (rs.next())
      {
        worked = true;
        pk.put(rs.getString(4), rs.getString(5));
      }
    }
    rs.close();
    rs = dbmd.getColumns(null, null, name, null);
    ArrayList l = new ArrayList();
    // This first rs.next() serves as the existence test, so the loop below reads the current row
    // before it advances.
    if (!rs.next())
    {
      rs.close();
      rs = dbmd.getColumns(null, null, name.toLowerCase(), null);
      if (!rs.next())
      {
        rs.close();
        return l;
      }
    }
    while (true)
    {
      String[] s = new String[6];
      // Positions in the getColumns result: 4 COLUMN_NAME, 6 TYPE_NAME, 7 COLUMN_SIZE, 9
      // DECIMAL_DIGITS, 18 IS_NULLABLE.
      s[0] = rs.getString(4);
      s[1] = rs.getString(6);
      s[2] = rs.getString(7);
      s[3] = rs.getString(9);
      s[4] = rs.getString(18);
      // The lookup uses the exact column name, so a key reported in a different case counts as
      // "NO".
      s[5] = (pk.get(s[0]) == null) ? "NO" : "YES";
      l.add(s);
      if (!rs.next()) break;
    }
    rs.close();
    return l;
  }

  /**
   * Get column type for column col from ArrayList of column information
   * @param col Column name
   * @param l ArrayList of column information (see ArrayList sortie of describeTable)
   * @return Column type as String
   */
       private String getType(String col, ArrayList l)
       {
        // Linear search by exact name. It returns the type name, or an empty string when the
        // column is absent, which viewData treats as a non-binary column.
        for (int i = 0; i < l.size(); i++)
        {
          String[] s = (String[])l.get(i);
          if (s[0].equals(col))
          {
            return s[1];
          }
        }
        return "";
       }

  /**
   * View data from sql request
   * @param jndiName Data source name
   * @param sql SQL query or table name
   * @throws NamingException
   * @throws SQLException
   */
  public ArrayList viewData(String jndiName, String sql, String order)
    throws NamingException, SQLException
  {
    // start 0 and nblines 0 mean every row is returned.
    return viewData(jndiName, sql, order, 0, 0);
  }

  /**
   * View data from sql request
   * @param jndiName Data source name
   * @param sql SQL query or table name
   * @param order Column order (if sql is a table name, it is the order by column)
   * @param start Start line to get
   * @param nblines Number of lines to get
   * @throws NamingException
   * @throws SQLException
   */
  public ArrayList viewData(String jndiName, String sql, String order, int start, int nblines)
    throws NamingException, SQLException
  {
    String name;
    // Only text that begins with a lowercase "select " is treated as SQL; anything else is taken
    // as a table name.
    if (sql.startsWith("select "))
    {
      // A single table name is needed for describeTable; comma lists make parseSql return null,
      // and then the whole call returns null.
      name = parseSql(sql);
      if (name == null)
      {
        return null;
      }
    }
    else
    {
      name = sql;
      sql = "select * from " + name;
      // "__all__" is a mode flag, not a column. It skips ordering and switches the output to a
      // form with quotes doubled and binaries as hex.
      if ((order != null) && !"__all__".equals(order))
      {
        sql = sql + " order by " + order;
      }
    }
    Connection conn = getConnection(jndiName);
    ps = null;
    rs = null;
    ArrayList l = new ArrayList();
    try
    {
      // Column types come from the table's metadata and are matched to result columns by name, so
      // a computed or aliased column gets an empty type.
      ArrayList tc = describeTable(conn, name);
      ps = conn.prepareStatement(sql);
      rs = ps.executeQuery();
      rsm = rs.getMetaData();
      // Row 0 of the result is a header of result-set column names; data rows follow it.
      String[] t = new String[rsm.getColumnCount()];
      for (int i = 0;i < rsm.getColumnCount();i++)
      {
        t[i] = rsm.getColumnName(i + 1);
      }
      l.add(t);
      int ii = 0;
      while(rs.next())
      {
        // ii counts every fetched row from 0. Rows before start are read and skipped, and the loop
        // stops once nblines rows are kept. For example, start 10 and nblines 5 keep ii 10 to 14
        // and break at 15.
        if ((start == 0) || (ii >= start))
        {
          if ((nblines != 0) && (ii >= start + nblines))
          {
            break;
          }
          String[] c = new String[rsm.getColumnCount()];
          for (int i = 0;i < rsm.getColumnCount();i++)
          {
            String type = getType(t[i], tc);
            // Columns with these type names are treated as binary and read with getBytes.
            if (type.equalsIgnoreCase("LONGVARBINARY") || type.equalsIgnoreCase("BLOB") || type.equalsIgnoreCase("LONG RAW") || type.equalsIgnoreCase("IMAGE"))
            {
              byte[] buff = rs.getBytes(i + 1);
              if (buff != null)
              {
                if ("__all__".equals(order))
                {
                  // In "__all__" mode the bytes become hex text.
                  c[i] = (String)BinaryHex.convert(buff);
                }
                else
                {
                  try
                  {
                    // Otherwise the bytes are read back as a serialized object and rendered by
                    // stringRepresentation. If that throws, the raw bytes become a String in the
                    // platform charset.
                    Object o = Serialization.getBufferedObject(buff);
                    c[i] = stringRepresentation(o);
                  }
                  catch (Exception e)
                  {
                    c[i] = new String(buff);
                  }
                }
              }
              else if ("__all__".equals(order))
              {
                // A null binary value stays null in "__all__" mode, but is shown as the text
                // "null" in the other mode.
                c[i] = null;
              }
              else 
              {
                c[i] = "null";
              }
            }
            else
            {
              if ("__all__".equals(order))
              {
                // Non-binary values in "__all__" mode have their single quotes doubled, e.g.
                // O'Neil becomes O''Neil.
                c[i] = addQuote(rs.getString(i + 1)); 
              }
              else
              {
                c[i] = rs.getString(i + 1);
              }
            }
          }
          l.add(c);
        }
        ii++;
      }
    }
    finally
    {
      // rs and ps were reset to null before the try, so a value left over from an earlier call is
      // never closed here when describeTable or prepareStatement throws.
      if (rs != null)
      {
        rs.close();
      }
      if (ps != null)
      {
        ps.close();
      }
      conn.close();
    }
    return l;
  }

  /**
   * Doubles each single quote so the value can sit inside an SQL string literal, e.g. it's becomes
   * it''s. Null and quote-free strings are returned as the same object.
   */
  private String addQuote(String s)
  {
    if ((s == null) || (s.indexOf("'") == -1))
    {
      return s;
    }
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); i++)
    {
      if (s.charAt(i) == '\'')
      {
        sb.append("''");
      }
      else
      {
        sb.append(s.charAt(i));
      }
    }
    return sb.toString();
  }

  /**
   * Returns the first word after the first lowercase "from", so "select a from t where x=1" gives
   * "t". It returns null when "from" is absent, or when the table token or the token after it
   * contains a comma, as in "from a, b" or "from a ,b".
   */
  private String parseSql(String sql)
  {
    int pos;
    if ((pos = sql.indexOf("from")) <= 0)
    {
      return null;
    }
    // pos + 4 skips the four letters of "from".
    sql = sql.substring(pos + 4);
    StringTokenizer sp = new StringTokenizer(sql);
    String table = sp.nextToken();
    if (table.indexOf(",") >= 0)
    {
      return null;
    }
    if (sp.hasMoreTokens())
    {
      String s = sp.nextToken();
      if (s.indexOf(",") >= 0)
      {
        return null;
      }
    }
    return table;
  }

    /**
     * Used for serialized object display. ArrayList is displayed as a comma separated list,
     * its string array items as equal separated lists.
     * String array is displayed as a space separated list.
     * Array Object elements are each displayed on a different line; ArrayList and string array
     * elements are displayed between brackets.
     * @param o Object
     * @return Result string 
     */
       private String stringRepresentation(Object o)
       {
         StringBuffer sb = new StringBuffer();
         if (o == null)
         {
           return "null";
         }
         // Example: the list ["a", {"k","v"}] becomes a,k=v.
         if (o instanceof ArrayList)
         {
           ArrayList l = (ArrayList)o;
           for (int i = 0; i < l.size(); i++)
           {
             Object oo = l.get(i);
             if (oo instanceof String)
             {
               sb.append(oo);
             }
             else if (oo instanceof String[])
             {
               String[] s = (String[])oo;
               for (int j = 0; j < s.length; j++)
               {
                 sb.append(s[j]);
                 if (j < s.length - 1)
                 {
                   sb.append("=");
                 }
               }
             }
             else
             {
               sb.append(oo.toString());
             }
             if (i < l.size() - 1)
             {
               sb.append(",");
             }
           }
         }
         else if (o instanceof String[])
         {
           String[] s = (String[])o;
           for (int i = 0;i < s.length; i++)
           {
             sb.append(s[i]);
             if (i < s.length - 1)
             {
               sb.append(" ");
             }
           }
         }
         else if (o instanceof Object[])
         {
              // Only non-String arrays reach this branch, because a String[] is also an Object[]
              // and is caught first. Example: {"x", null, {"p","q"}} becomes x<br>[null]<br>[p q].
              Object[] s = (Object[])o;
              for (int i = 0;i < s.length; i++)
              {
                if (s[i] == null)
                {
                  sb.append("[null]");
                }
                else if ((s[i] instanceof ArrayList) || (s[i] instanceof String[]))
                {
                  sb.append("[").append(stringRepresentation(s[i])).append("]");
                }
                else
                {
                  sb.append(s[i].toString());
                }
                if (i < s.length - 1)
                {
                  sb.append("<br>");
                }
              }
         }
         else if (o instanceof ScreenQualifier)
         {
           // Qualifiers are shown by name only.
           ScreenQualifier q = (ScreenQualifier)o;
           sb.append(q.getName());
         }
         else if (o instanceof MessageQualifier)
         {
           MessageQualifier q = (MessageQualifier)o;
           sb.append(q.getName());
         }
         else
         {
           // Any other object falls back to toString.
           sb.append(o.toString());
         }
         return sb.toString();
       }

  /**
   * Insert or update a row
   * @param jndiName Data source name
   * @param req SQL request (insert or update)
   */
     public void update(String jndiName, String req)
      throws NamingException, SQLException
     {
       // The outer finally closes the connection on both paths.
       Connection conn = getConnection(jndiName);
       try
       {
       // With the "file=" prefix, the rest of req is a script path run through the SqlLess "read"
       // command on this connection. The file is deleted only after the script runs without
       // throwing, so "file=/tmp/x.sql" runs and then removes /tmp/x.sql.
       if (req.startsWith("file="))
       {
         try
         {
            zenvizo.tools.SqlLess s = new zenvizo.tools.SqlLess();
            s.setConnection(conn);
            s.setQuiet(true);
            s.executeSql("read " + req.substring(5));
            File f = new File(req.substring(5));
            f.delete();
         }
         catch(Exception e)
         {
            // Any script error becomes an SQLException with only its message, and the file stays
            // in place.
            throw new SQLException(e.getMessage());
         }
       }
       else
       {
         // Otherwise req is run as a single update statement.
         ps = conn.prepareStatement(req);
         try
         {
           ps.executeUpdate();
           // Commit only when auto-commit is off; with auto-commit on, executeUpdate has already
           // committed.
           if (!conn.getAutoCommit())
           {
             conn.commit();
           }
         }
         finally
         {
           ps.close();
         }
       }
       }
       finally
       {
         conn.close();
       }
     }

  /**
   * Delete array of records. Lines to delete must have primary keys.
   * @param jndiName Data source name
   * @param table Table name
   * @param rows Array of lines to delete
   * @param nbrow Number of lines
   * @throws NamingException
   * @throws SQLException
   */
     public void deleteData(String jndiName, String table, int[] rows, int nbrow)
      throws NamingException, SQLException
     {
       // rows holds 1-based positions in a plain "select * from table" scan. Each matching row is
       // deleted by a where clause built from its primary-key values.
       Connection conn = getConnection(jndiName);
       if ((dbmd = conn.getMetaData()) == null)
       {
         return;
       }
       // Key names are fetched with the same exact-then-lower-case retry as describeTable. pkMap
       // serves as a set for membership tests.
       rs = dbmd.getPrimaryKeys(null, null, table);
       ArrayList pkName = new ArrayList();
       HashMap pkMap = new HashMap();
       boolean worked = false;
       while(rs.next())
       {
         worked = true;
         String s = rs.getString(4);
         pkName.add(s);
         pkMap.put(s, s);
       }
       if (!worked)
       {
         rs.close();
         rs = dbmd.getPrimaryKeys(null, null, table.toLowerCase());
         while(rs.next())
         {
           worked = true;
           String s = rs.getString(4);
           pkName.add(s);
           pkMap.put(s, s);
         }
       }
       rs.close();
       // A table with no primary key has nothing deleted.
       if (pkName.size() == 0)
       {
         conn.close();
         return;
       }
       rs = dbmd.getColumns(null, null, table, null);
       ArrayList pkCol = new ArrayList();
       ArrayList pkColName = new ArrayList();
       worked = false;
       // i is the column's 0-based position in getColumns order. i + 1 is used as its index in the
       // "select *" result, which relies on both listing columns in the same order.
       for (int i = 0; rs.next(); i++)
       {
         worked = true;
         String s = rs.getString(4);
         if (pkMap.get(s) != null)
         {
           pkCol.add(new Integer(i + 1));
           pkColName.add(s);
         }
       }
       if (!worked)
       {
         rs.close();
         rs = dbmd.getColumns(null, null, table.toLowerCase(), null);
         for (int i = 0;rs.next(); i++)
         {
           worked = true;
           String s = rs.getString(4);
           if (pkMap.get(s) != null)
           {
             pkCol.add(new Integer(i + 1));
             pkColName.add(s);
           }
         }
       }
       rs.close();
       // If a key column was not found among the columns, the call returns without deleting
       // anything.
       if (pkCol.size() != pkName.size())
       {
         conn.close();
         return;
       }
       ps = conn.prepareStatement("select * from " + table);
       rs = ps.executeQuery();
       ArrayList l = new ArrayList();
       int i = 0;

       // Rows are numbered from 1 as they are read, so rows {2,5} picks the second and fifth rows.
       for (i = 1; rs.next(); i++)
       {
         for (int j = 0; j < rows.length; j++)
         {
           if (rows[j] == i)
           {
             StringBuffer sb = new StringBuffer();
             for (int ii = 0;ii < pkCol.size(); ii++)
             {
               if (sb.length() > 0)
               {
                 sb.append(" and ");
               }
               // Each key value is written as a string literal with its quotes doubled, e.g.
               // id='7' and code='O''K'.
               sb.append(pkColName.get(ii)).append("='");
               sb.append(addQuote(rs.getString(((Integer)pkCol.get(ii)).intValue())));
               sb.append("'");
             }
             l.add(sb.toString());
             break;
           }
         }
       }
       rs.close();
       ps.close();
       // Deletes run one statement per row only after the scan is closed, and then commit once if
       // auto-commit is off.
       if (l.size() > 0)
       {
         for (i = 0; i < l.size(); i++)
         {
           StringBuffer sb = new StringBuffer("delete from ");
           sb.append(table).append(" where ");
           sb.append(l.get(i));
           ps = conn.prepareStatement(sb.toString());
           ps.executeUpdate();
           ps.close();
         }
         if (!conn.getAutoCommit())
         {
           conn.commit();
         }
       }
       conn.close();
     }

}

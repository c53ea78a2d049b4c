/*
 * Stores transformer definitions, mapplet definitions, mapplet parameter lists and input/output
 * mappings in JDBC repository tables, and passes message qualifiers to the inherited message
 * manager. Outside standalone mode, every method that reads or writes those tables does the same
 * steps: it looks up jdbc/repository through the context saved by ejbCreate and opens a connection
 * into the shared conn field. It then uses the shared ps and rs fields, commits its writes when
 * auto-commit is off, and closes the connection in a finally block through ejbRemove. In
 * standalone mode the connection already in conn is reused and stays open. checkTable creates any
 * of the five tables that is missing, choosing the binary column type from the database product
 * name, and qualifier writes run Updater.update before handing batches to DomMessageManager under
 * the inherited lock.
 */
package zenvizo.server.system.data;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.resource.ResourceException;
import javax.sql.DataSource;

import zenvizo.connector.FieldDescription;
import zenvizo.connector.MessageIndexedRecord;
import zenvizo.connector.XMLIndexedRecord;
import zenvizo.connector.data.MessageQualifier;
import zenvizo.record.DomMessageManager;
import zenvizo.record.Updater;
import zenvizo.server.Manager;
import zenvizo.server.deploy.runtime.DeploymentConfig;
import zenvizo.transform.MappletDefinition;
import zenvizo.transform.TransformerDefinition;
import zenvizo.transform.mapplets.SystemMappletManager;
import zenvizo.util.Serialization;
import zenvizo.util.StringUtility;
import zenvizo.util.XmlColor;

public class DomDataEngineManagerEJB extends DataEngineManagerEJB {

  /**
   * Column types put in place of the _BLOB_ placeholder in the table definitions, one per database
   * family recognised by checkTable.
   */
  public static String hsqlBinary = "LONGVARBINARY";
  public static String h2Binary = "BLOB";
  public static String mysqlBinary = "LONGBLOB";
  public static String oracleBinary = "LONG RAW";
  public static String sybaseBinary = "IMAGE";
  public static String postgresBinary = "BYTEA";

  /**
   * Table definition without the leading "create table"; checkTable prefixes it, replaces _BLOB_
   * with the product's binary type and stores the replaced text back into this static field. The
   * key (MKEY, NAME) allows one definition per name under each key.
   */
  public static String transformerTable  =
"ZENVIZO_TRANSFORM ("+
  "MKEY VARCHAR(64),"+
  "NAME VARCHAR(64),"+
  "CLASS VARCHAR(64),"+
  "CDATE VARCHAR(16),"+       // creation date
  "ENABLE VARCHAR(1),"+
  "CONFIG VARCHAR(1)," +
  "TDEF _BLOB_,"+
  "PRIMARY KEY (MKEY, NAME))";

  /**
   * Used by putTransformer to decide between insert and update; any row for the key and name
   * counts, whatever its ENABLE value.
   */
  public static final String checkExistTransfo  =
    "select CLASS from ZENVIZO_TRANSFORM where MKEY=? AND NAME=?";

  /**
   * New rows always start enabled because ENABLE is fixed to '1' here, while the update statement
   * below leaves ENABLE untouched.
   */
  public static final String insertTransfo  =
    "insert into ZENVIZO_TRANSFORM (MKEY,NAME,CLASS,CDATE,ENABLE,CONFIG,TDEF) values(?,?,?,?,'1',?,?)";

  public static final String updateTransfo  =
    "update ZENVIZO_TRANSFORM set CLASS=?,CDATE=?,CONFIG=?,TDEF=? where MKEY=? and NAME=?";

  /**
   * Only enabled rows match, so a disabled transformer reads as not found.
   */
  public static final String getTransfo =
    "select TDEF from ZENVIZO_TRANSFORM where MKEY=? and NAME=? and ENABLE='1'";

  public static final String getTransfoClass  =
    "select CLASS from ZENVIZO_TRANSFORM where MKEY=? and NAME=?";

//------------------------------------------------------------------------------

  public static String mappletTable =
"ZENVIZO_MAPPLET ("+
  "MCAT VARCHAR(64),"+
  "MKEY VARCHAR(64) ,"+
  "NAME VARCHAR(64) ,"+
  "CDATE VARCHAR(16),"+ // creation date
  "ENABLE VARCHAR(1),"+
  "MDEF _BLOB_,"+       // serialized MappletDefinition
  "PRIMARY KEY (MKEY, MCAT, NAME))";

  public static final String checkExistMapplet  =
    "select MDEF from ZENVIZO_MAPPLET where MCAT=? AND MKEY=? AND NAME=?";

  public static final String insertMapplet  =
    "insert into ZENVIZO_MAPPLET (MCAT,MKEY,NAME,CDATE,ENABLE,MDEF) values(?,?,?,?,'1',?)";

  public static final String updateMapplet  =
    "update ZENVIZO_MAPPLET set CDATE=?,MDEF=? where MCAT=? and MKEY=? and NAME=?";

  /**
   * Only enabled rows match, so getMapplet reports a disabled mapplet as not found.
   */
  public static final String getMapplet =
    "select MDEF from ZENVIZO_MAPPLET where MCAT=? and MKEY=? and NAME=? and ENABLE='1'";

//------------------------------------------------------------------------------

  public static String mappletParamTable =
"ZENVIZO_MAPPLET_PARAM ("+
  "MKEY VARCHAR(64),"+  // key
  "VALUE VARCHAR(128) ,"+       // list value
  "ENABLE VARCHAR(1),"+
  "PRIMARY KEY (MKEY, VALUE))";

  /**
   * Values inserted under the MAP_BEHAVIOUR list key, only when checkTable creates
   * ZENVIZO_MAPPLET_PARAM.
   */
  String[] defaultMapMappletParam = new String[]{
    "SOURCE","NULL","ERROR" };

  /**
   * Nineteen date and time pattern strings inserted under the DATE_FORMAT list key when the
   * parameter table is first created; each must be unique because the table key is (MKEY, VALUE).
   */
  String[] defaultDateMappletParam = new String[]{
    "dd/MM/yyyy",
    "dd-MM-yyyy",
    "dd/MM/yyyy HH:mm:ss",
    "dd-MM-yyyy HH:mm:ss",
    "yyyyMMdd",
    "ddMMyyyy",
    "ddMMyyyyHHmmss",
    "ddMMyyyyHHmm",
    "HH:mm:ss",
    "dd/MM/yy",
    "dd-MM-yy",
    "yy/MM/dd",
    "yy-MM-dd",
    "yyyyMMddHHmmss",
    "yyyyMMddHHmm",
    "yyyy/dd/MM",
    "yyyy-dd-MM",
    "yyyy/MM/dd",
    "yyyy-MM-dd" };

  /**
   * The key (MKEY, INPUT) allows each input value only one output per mapping key.
   */
  public static String mappletMappingTable =
"ZENVIZO_MAPPLET_MAPPING ("+
  "MKEY VARCHAR(64),"+  // key of mapping
  "INPUT VARCHAR(128) ,"+       // value of mapping
  "OUTPUT VARCHAR(128) ,"+
  "ENABLE VARCHAR(1),"+
  "PRIMARY KEY (MKEY, INPUT))";

  public static String metaTable =
"ZENVIZO_MSGMETA ("+
  "MKEY VARCHAR(64),"+
  "NAME VARCHAR(64),"+
  "CDATE VARCHAR(16),"+
  "FORMULA VARCHAR(512),"+
  "METADATA _BLOB_,"+
  "PRIMARY KEY (MKEY, NAME))";

  SimpleDateFormat sdf =
    new SimpleDateFormat("HH:mm:ss:SSS");
  int nbRec;

  /**
   * Answers every request for the "system" mapplet category, which the database methods never read
   * or write.
   */
  SystemMappletManager systemMappletManager=new SystemMappletManager();

  /**
   * Set from the deployment configuration in ejbCreate, and only outside standalone mode; it turns
   * on the stderr traces in put and putAsBytes.
   */
  boolean debug= false;

  /**
   * Standalone setup: the inherited setup runs first, then the tables are checked and created on
   * the connection passed in.
   */
  public void createStandalone(Connection con) throws SQLException{
    super.createStandalone(con);
    checkTable(con);
  }

  public void ejbCreate() throws CreateException{
    // In standalone mode creation does nothing here; the connection comes from createStandalone
    // instead.
    if(!standalone){
      try {
        // The context is kept in the inherited ctx field because every later repository method
        // uses it for its own lookup, so ejbCreate must run before any of them.
        ctx = new InitialContext();
        DataSource ds = (DataSource) ctx.lookup("java:comp/env/jdbc/repository");
        conn = ds.getConnection();
        checkTable(conn);
      }
      catch(NamingException e) {
        CreateException re=new CreateException("repository");
        re.initCause(e);
        throw re;
      }
      catch(SQLException e) {
        CreateException re=new CreateException(e.toString());
        re.initCause(e);
        throw re;
      }
      finally{
        // Runs on success as well as failure, so no connection stays open after creation; every
        // later method opens its own.
        ejbRemove();
      }

      // Runs only when table checking succeeded, because both catch blocks rethrow.
      DeploymentConfig dc =Manager.getInstance().getZenvizoServer().getDeploymentConfig();
      if(dc!=null){
        debug=dc.getDebug();
      }
    }
  }

  /**
   * Each of the five tables is looked up first by its upper-case name and then by its lower-case
   * name, because databases differ in the case in which they report table names. A table is
   * created only if neither lookup finds it, and existing tables are never altered.
   */
  private void checkTable(Connection conn) throws SQLException{
    DatabaseMetaData dbmd =conn.getMetaData();
    // Upper-cased once so the product tests below match any case, e.g. "PostgreSQL" becomes
    // "POSTGRESQL" and contains "POSTGRES".
    String prod = dbmd.getDatabaseProductName().toUpperCase();

    ResultSet rs = dbmd.getTables(null,null,"ZENVIZO_TRANSFORM",null);
    if(!rs.next()){
      rs.close();
      rs = dbmd.getTables(null,null,"zenvizo_transform",null);
      if(!rs.next()){

        Statement stmt = conn.createStatement();
        // HSQL and H2 get "create cached table", so the resulting SQL reads "create  cached  table
        // ZENVIZO_TRANSFORM (...)"; other products get "create  table ...".
        StringBuffer sql = new StringBuffer("create ");
        String binary="";

        if(prod.indexOf("HSQL")>=0){
          sql.append(" cached ");
          binary=hsqlBinary;
        }
        else if(prod.indexOf("H2")>=0){
          sql.append(" cached ");
          binary=h2Binary;
        }
        else if(prod.indexOf("MYSQL")>=0){
          binary=mysqlBinary;
        }
        else if(prod.indexOf("ORACLE")>=0){
          binary=oracleBinary;
        }
        else if(prod.indexOf("SYBASE")>=0
                || prod.indexOf("ADAPTIVE")>=0
                || prod.indexOf("MICROSOFT")>=0){
          binary=sybaseBinary;
        }
        else if(prod.indexOf("POSTGRES")>=0){
          binary=postgresBinary;
        }

        sql.append(" table ");
        // The replaced definition is written back to the static field, so later calls and other
        // instances see the text with the binary type already in place.
        transformerTable=StringUtility.replace(transformerTable,"_BLOB_",binary);
        sql.append(transformerTable);
        stmt.executeUpdate(sql.toString());
        stmt.close();

        // Each table creation is committed by itself when auto-commit is off, before the next
        // table is checked.
        if(!conn.getAutoCommit()) conn.commit();
      }
    }
    rs.close();

    rs = dbmd.getTables(null,null,"ZENVIZO_MAPPLET",null);
    if(!rs.next()){
      rs.close();
      rs = dbmd.getTables(null,null,"zenvizo_mapplet",null);
      if(!rs.next()){

        Statement stmt = conn.createStatement();
        StringBuffer sql = new StringBuffer("create ");
        String binary="";

        if(prod.indexOf("HSQL")>=0){
          sql.append(" cached ");
          binary=hsqlBinary;
        }
        else if(prod.indexOf("H2")>=0){
          sql.append(" cached ");
          binary=h2Binary;
        }
        else if(prod.indexOf("MYSQL")>=0){
          binary=mysqlBinary;
        }
        else if(prod.indexOf("ORACLE")>=0){
          binary=oracleBinary;
        }
        else if(prod.indexOf("SYBASE")>=0
                || prod.indexOf("ADAPTIVE")>=0
                || prod.indexOf("MICROSOFT")>=0){
          binary=sybaseBinary;
        }
        else if(prod.indexOf("POSTGRES")>=0){
          binary=postgresBinary;
        }

        sql.append(" table ");
        mappletTable=StringUtility.replace(mappletTable,"_BLOB_",binary);
        sql.append(mappletTable);
        stmt.executeUpdate(sql.toString());
        stmt.close();

        if(!conn.getAutoCommit()) conn.commit();
      }
    }
    rs.close();

    // The parameter table has no binary column, so only the cached keyword depends on the product.
    rs = dbmd.getTables(null,null,"ZENVIZO_MAPPLET_PARAM",null);
    if(!rs.next()){
      rs.close();
      rs = dbmd.getTables(null,null,"zenvizo_mapplet_param",null);
      if(!rs.next()){

        Statement stmt = conn.createStatement();
        StringBuffer sql = new StringBuffer("create ");
        if(prod.indexOf("HSQL")>=0 || prod.indexOf("H2")>=0){
          sql.append(" cached ");
        }
        sql.append(" table ");
        sql.append(mappletParamTable);
        stmt.executeUpdate(sql.toString());
        stmt.close();

        // Default lists are inserted only in the branch that creates the table, so values removed
        // later are not restored on restart.
        PreparedStatement ps = conn.prepareStatement(
        "insert into ZENVIZO_MAPPLET_PARAM values('DATE_FORMAT',?,'1')");
        for(int i=0;i<defaultDateMappletParam.length;i++){
          ps.setString(1,defaultDateMappletParam[i]);
          ps.executeUpdate();
        }
        ps.close();

        // The same statement shape is reused for the second default list, with only the list key
        // changed.
        ps = conn.prepareStatement(
        "insert into ZENVIZO_MAPPLET_PARAM values('MAP_BEHAVIOUR',?,'1')");
        for(int i=0;i<defaultMapMappletParam.length;i++){
          ps.setString(1,defaultMapMappletParam[i]);
          ps.executeUpdate();
        }
        ps.close();

        // A single commit covers the table creation and all 22 default rows (19 date patterns plus
        // 3 map behaviours).
        if(!conn.getAutoCommit()) conn.commit();
      }
    }
    rs.close();

    rs = dbmd.getTables(null,null,"ZENVIZO_MAPPLET_MAPPING",null);
    if(!rs.next()){
      rs.close();
      rs = dbmd.getTables(null,null,"zenvizo_mapplet_mapping",null);
      if(!rs.next()){

        Statement stmt = conn.createStatement();
        StringBuffer sql = new StringBuffer("create ");
        if(prod.indexOf("HSQL")>=0 || prod.indexOf("H2")>=0){
          sql.append(" cached ");
        }
        sql.append(" table ");
        sql.append(mappletMappingTable);
        stmt.executeUpdate(sql.toString());
        stmt.close();

        if(!conn.getAutoCommit()) conn.commit();
      }
    }
    rs.close();

    // The message metadata table gets the same binary-type substitution as the transformer and
    // mapplet tables.
    rs = dbmd.getTables(null,null,"ZENVIZO_MSGMETA",null);
    if(!rs.next()){
      rs.close();
      rs = dbmd.getTables(null,null,"zenvizo_msgmeta",null);
      if(!rs.next()){

        Statement stmt = conn.createStatement();
        StringBuffer sql = new StringBuffer("create ");
        String binary="";

        if(prod.indexOf("HSQL")>=0){
          sql.append(" cached ");
          binary=hsqlBinary;
        }
        else if(prod.indexOf("H2")>=0){
          sql.append(" cached ");
          binary=h2Binary;
        }
        else if(prod.indexOf("MYSQL")>=0){
          binary=mysqlBinary;
        }
        else if(prod.indexOf("ORACLE")>=0){
          binary=oracleBinary;
        }
        else if(prod.indexOf("SYBASE")>=0
                || prod.indexOf("ADAPTIVE")>=0
                || prod.indexOf("MICROSOFT")>=0){
          binary=sybaseBinary;
        }
        else if(prod.indexOf("POSTGRES")>=0){
          binary=postgresBinary;
        }

        sql.append(" table ");
        metaTable=StringUtility.replace(metaTable,"_BLOB_",binary);
        sql.append(metaTable);
        stmt.executeUpdate(sql.toString());
        stmt.close();

        if(!conn.getAutoCommit()) conn.commit();
      }
    }
    rs.close();
  }

  /**
   * The lock is held while the manager reloads, so qualifier reads and writes in this class wait
   * until the reload is finished.
   */
  protected void reloadDE(){
    try{
      lock();
      if(!standalone){
        Manager.getInstance().reloadDE();
      }
    }
    finally{
      unlock();
    }
  }

  /**
   * Stores one message qualifier: it is converted by Updater.update outside the lock, then the
   * update and the save run under the lock.
   */
  public void put(String jndix,String jndii,Object obj) throws RemoteException, ResourceException{
if(debug) System.err.println("==> DomDE put("+jndix+","+jndii+")");
    // The object must be a MessageQualifier; any other type fails this cast before anything is
    // stored.
    MessageQualifier mq = (MessageQualifier) obj;
    try{
      // Any failure in Updater.update is wrapped in a RemoteException that keeps the cause, and
      // nothing reaches the message manager.
      obj = (Updater.update(mq,jndix));
    }
    catch (Exception x){
      throw new RemoteException(x.toString(),x);
    }

    try{
      lock();
      // Filled by DomMessageManager.update with the items that need saving, then passed to
      // saveMessageQualifiers.
      ArrayList toSave = new ArrayList();
      // Wrapped in one-element arrays so the single put can use the same batch update as
      // putSorted.
      String[] akey = new String[1];
      akey[0]=jndix;
      String[] aname = new String[1];
      aname[0]=jndii;
      MessageQualifier[] amq = new MessageQualifier[1];
      amq[0]=(MessageQualifier) obj;
      ((DomMessageManager) getMessageManager()).update(
        akey,aname,amq,toSave);
      saveMessageQualifiers(toSave);
    }
    finally{
      unlock();
    }
  }

  /**
   * Stores a batch after reordering it so that qualifiers referenced by other qualifiers in the
   * batch are written first. The jndix and jndii arrays must be at least as long as obj.
   */
  public void put(String[] jndix,String[] jndii, MessageQualifier[] obj) throws RemoteException, ResourceException{
    // Entries are keyed by key and name joined with a form-feed character. A duplicate pair keeps
    // its first position but takes the later qualifier; for example A,B,A' becomes A',B.
    LinkedHashMap<String,MessageQualifier> map = new LinkedHashMap<String,MessageQualifier>();
    for(int i=0;i<obj.length;i++){
      String k = jndix[i]+'\f'+jndii[i];
      map.put(k,obj[i]);
    }
    //  check dependence order
    ArrayList<Object[]> l = new ArrayList<Object[]>();
    Iterator<String> it = map.keySet().iterator();
    while(it.hasNext()){
      String entry = it.next();
      MessageQualifier mq = map.get(entry);
      int sep = entry.indexOf('\f');
      String k = entry.substring(0,sep);
      String n = entry.substring(sep+1);
      // addMQ appends dependencies before the entry itself and skips pairs already placed, so each
      // pair appears once in l.
      addMQ(k,n,mq,l,map);
    }
    String[] keys = new String[l.size()];
    String[] names = new String[l.size()];
    MessageQualifier[] mqs = new MessageQualifier[l.size()];
    for(int i=0; i<l.size(); i++){
      Object[] o = l.get(i);
      keys[i] = (String) o[0];
      names[i] = (String) o[1];
      mqs[i] = (MessageQualifier) o[2];
    }
    // The reordered parallel arrays are handed to putSorted, which applies Updater.update and
    // saves them.
    putSorted(keys,names,mqs);
  }

  /**
   * Depth-first ordering: before appending (jndix, jndii, mq) to l, it recursively appends every
   * qualifier in the batch map that this record refers to. Example: in a batch [A, B] where a
   * field of A names B, visiting A first appends B and then A, and the later visit to B returns at
   * once, giving [B, A]. References to pairs that are not in the batch are ignored.
   */
  private void addMQ(String jndix,String jndii,MessageQualifier mq,ArrayList<Object[]> l,Map<String,MessageQualifier> map){
    // A linear scan over the pairs already placed; this early return is what keeps later visits
    // from adding a pair twice.
    for(int i=0; i<l.size(); i++){
      Object[] o = l.get(i);
      if(jndix.equals(o[0]) && jndii.equals(o[1])){
        return;
      }
    }
    if(mq.getRecord() instanceof MessageIndexedRecord){
      MessageIndexedRecord mir = (MessageIndexedRecord) mq.getRecord();
      for(int i=0; i<mir.size(); i++){
        // For indexed records a field refers to another record when its description carries a
        // record key; the key and record name together locate the referenced qualifier in the
        // batch.
        FieldDescription fd = (FieldDescription) mir.getMetaData().get(i);
        if(fd.getRecordKey()!=null){
          String k = fd.getRecordKey();
          String n = fd.getRecordName();
          MessageQualifier mm = map.get(k+'\f'+n);
          if(mm!=null) addMQ(k,n,mm,l,map);
        }
      }
    }
    else if(mq.getRecord() instanceof XMLIndexedRecord){
      // For XML records only direct children that are themselves XML records are checked, using
      // each child's metadata key and record name.
      XMLIndexedRecord xir = (XMLIndexedRecord) mq.getRecord();
      for(int i=0; i<xir.size(); i++){
        if(xir.get(i) instanceof XMLIndexedRecord){
          String k = ((XMLIndexedRecord)xir.get(i)).getMetaData().getRecordKey();
          String n = ((XMLIndexedRecord)xir.get(i)).getRecordName();
          MessageQualifier mm = map.get(k+'\f'+n);
          if(mm!=null) addMQ(k,n,mm,l,map);
        }
      }
    }
    // Appended only after all its references, so the final order puts each referenced qualifier
    // ahead of the qualifier that uses it.
    Object[] o = new Object[3];
    o[0]=jndix;
    o[1]=jndii;
    o[2]=mq;
    l.add(o);
  }

  /**
   * Expects the arrays already in dependency order. Every qualifier is enabled and converted
   * before the lock is taken, and the converted qualifiers replace the elements of the caller's
   * obj array.
   */
  public void putSorted(
  String[] jndix,String[] jndii, MessageQualifier[] obj)
  throws
  RemoteException, ResourceException{
    for(int i=0;i<obj.length;i++){
      // Each qualifier stored through this path is marked enabled; the single put does not make
      // this call.
      obj[i].setEnable(true);
      try{
        // If the conversion fails at index i, the method throws before the lock is taken and
        // nothing is saved, but elements before i have already been replaced and enabled.
        obj[i] = (Updater.update(obj[i],jndix[i]));
      }
      catch (Exception x){
        x.printStackTrace();
        throw new RemoteException(x.toString(),x);
      }
    }

    try{
      lock();
      ArrayList toSave = new ArrayList();
      ((DomMessageManager) getMessageManager()).update(
        jndix,jndii,obj,toSave);
      saveMessageQualifiers(toSave);
    }
    finally{
      unlock();
    }
  }

  /**
   * Same result as getResolved.
   */
  public Object get(String jndix,String jndii) throws RemoteException, ResourceException{
    return getResolved(jndix,jndii);
  }

  public Object getResolved(String jndix,String jndii) throws RemoteException, ResourceException{
    try{
      lock();
      // The message manager is queried with the name first and the key second, under the lock.
      return getMessageManager().getMessageQualifier(jndii,jndix);
    }
    finally{
      unlock();
    }
  }

  /**
   * With no key, jndii is treated as the document text itself and coloured as XML, falling back to
   * htmlize if colouring fails. With a key, the stored qualifier is converted back with
   * Updater.regress and its display text is rendered the same way.
   */
  public String displayRecord(String jndix,String jndii) throws RemoteException, ResourceException{
    if(jndix==null){
      try{
        return XmlColor.convert(jndii);
      }
      catch(Exception e){
        return htmlize(jndii);
      }
    }

    Object o = get(jndix,jndii);
    if(o!=null && o instanceof MessageQualifier){
      try{
        o = Updater.regress((MessageQualifier)o);
        return XmlColor.convert(((MessageQualifier)o).display());
      }
      catch(Exception e){
        // Failure in either regress or colouring falls back to htmlize of the display text; if
        // regress failed, the qualifier shown is the unconverted one.
        return htmlize(((MessageQualifier)o).display());
      }
    }
    // A stored object that is not a MessageQualifier is shown through toString, and a missing one
    // gives null.
    return (o==null)?null:o.toString();
  }

  /**
   * Releases the per-call connection opened by the repository methods; in standalone mode the
   * connection is neither closed nor cleared.
   */
  public void ejbRemove(){
    try{
      // Close failures are ignored so that a finally block calling this method cannot replace the
      // exception already being thrown.
      if(!standalone && conn!=null) conn.close();
    }
    catch(Exception x){
    }
    if(!standalone) conn=null;
  }

  public void setEnable(String jndix,boolean enable) throws RemoteException, ResourceException{
  }

//------------------------------------------------------------

  public void setEnable(String jndix,String jndii,boolean enable) throws RemoteException, ResourceException{
  }

  /**
   * Changes only ENABLE and CDATE. Because getTransfo filters on ENABLE='1', disabling a
   * transformer makes getTransformer report it as not found while listTransformer still lists it.
   */
  public void setEnableTransformer(String jndix,String jndii,boolean enable) throws RemoteException, ResourceException{
    try{
      // CDATE holds the current time in milliseconds as a decimal string.
      String date = ""+System.currentTimeMillis();

      if(!standalone){
        DataSource ds = (DataSource) ctx.lookup("java:comp/env/jdbc/repository");
        conn = ds.getConnection();
      }

      ps = conn.prepareStatement(
        "update ZENVIZO_TRANSFORM set ENABLE=?,CDATE=? where NAME=? and MKEY=?");
      ps.setString(1,(enable?"1":"0"));
      ps.setString(2,date);
      ps.setString(3,jndii);
      ps.setString(4,jndix);
      ps.executeUpdate();
      ps.close();

      if(!conn.getAutoCommit()) conn.commit();

    }
    catch(Exception e){
      ResourceException re = new ResourceException(e.getMessage());
      re.initCause(e);
      throw re;
    }
    finally{
      ejbRemove();
    }
  }

//------------------------------------------------------------

  public void removeTransformer(String jndix,String jndii) throws RemoteException, ResourceException{
    // The class name must be read and unloaded before the row is deleted, because it is looked up
    // from that row. removeTransformerClass opens and closes its own connection, so a fresh one is
    // opened below.
    removeTransformerClass(jndix,jndii);
    try{
      if(!standalone){
        DataSource ds = (DataSource) ctx.lookup("java:comp/env/jdbc/repository");
        conn = ds.getConnection();
      }
      ps = conn.prepareStatement(
        "delete from ZENVIZO_TRANSFORM where NAME=? and MKEY=?");
      ps.setString(1,jndii);
      ps.setString(2,jndix);
      ps.executeUpdate();
      ps.close();
      if(!conn.getAutoCommit()) conn.commit();
    }
    catch(Exception e){
      ResourceException re = new ResourceException(e.getMessage());
      re.initCause(e);
      throw re;
    }
    finally{
      ejbRemove();
    }
  }

  /**
   * Unloads the transformer class named in the stored row from the database class loader. It does
   * nothing when the zenvizo.base system property is missing, and it prints and swallows every
   * failure, including a missing row.
   */
  private void removeTransformerClass(String key,String name){
    String zenvizoBase = System.getProperty("zenvizo.base");
    if(zenvizoBase==null) return;

    try{
      if(!standalone){
        DataSource ds = (DataSource) ctx.lookup("java:comp/env/jdbc/repository");
        conn = ds.getConnection();
      }
      ps = conn.prepareStatement(
        "select CLASS from ZENVIZO_TRANSFORM where MKEY=? and NAME=?");
      ps.setString(1,key);
      ps.setString(2,name);
      rs=ps.executeQuery();
      // The not-found exception is caught by the catch below, printed and discarded, so removal of
      // the row still goes ahead in the callers.
      if(!rs.next()){
        rs.close();
        ps.close();
        throw new EJBException("transformer "+name+"/"+key+" not found");
      }
      else{
        String cn = rs.getString(1);
        rs.close();
        ps.close();
        // Converts the dotted class name into the slash form given to the class loader manager,
        // e.g. "a.b.Transform" becomes "a/b/Transform".
        cn = cn.replace('.','/');
        if (!standalone) {
          Manager.getInstance().getDBClassLoaderManager().remove(cn);
        }
      }
    }
    catch(Exception e){
      e.printStackTrace();
    }
    finally{
      ejbRemove();
    }
  }

  public void removeTransformerKey(String jndix) throws RemoteException, ResourceException{
    // Lists the names before deleting, because listTransformer and each removeTransformerClass
    // call open and close their own connections. A null result (no rows) skips the unloading step.
    Map map = listTransformer(jndix);
    if(map!=null){
      Iterator it = map.keySet().iterator();
      while(it.hasNext()){
        String name = (String) it.next();
        removeTransformerClass(jndix,name);
      }
    }

    // A single delete removes every transformer row under the key, whatever its ENABLE state.
    try{
      if(!standalone){
        DataSource ds = (DataSource) ctx.lookup("java:comp/env/jdbc/repository");
        conn = ds.getConnection();
      }
      ps = conn.prepareStatement(
        "delete from ZENVIZO_TRANSFORM where MKEY=?");
      ps.setString(1,jndix);
      ps.executeUpdate();
      ps.close();
      if(!conn.getAutoCommit()) conn.commit();
    }
    catch(Exception e){
      ResourceException re = new ResourceException(e.getMessage());
      re.initCause(e);
      throw re;
    }
    finally{
      ejbRemove();
    }
  }

  /**
   * Builds a sorted map from key to enabled flag. Several rows share a key, so the flag of the
   * last row read for that key wins; e.g. rows (K,'1') then (K,'0') give K=false.
   */
  public Map listTransformerKeys() throws RemoteException, ResourceException{
    try{
      if(!standalone){
        DataSource ds = (DataSource) ctx.lookup("java:comp/env/jdbc/repository");
        conn = ds.getConnection();
      }

      ps = conn.prepareStatement(
        "select MKEY,ENABLE from ZENVIZO_TRANSFORM");
      rs = ps.executeQuery();
      int c=0;
      TreeMap map = new TreeMap();
      while(rs.next()){
        String n = rs.getString(1);
        String v = rs.getString(2);
        // Any ENABLE value other than "1", including null, counts as disabled.
        map.put(n,new Boolean("1".equals(v)));
        c++;
      }
      rs.close();
      ps.close();

      // An empty table gives null rather than an empty map; mapToArray passes that null on.
      return (c==0)?null:map;
    }
    catch(Exception e){
      ResourceException re = new ResourceException(e.getMessage());
      re.initCause(e);
      throw re;
    }
    finally{
      ejbRemove();
    }
  }

  /**
   * Returns a sorted map from transformer name to enabled flag for one key, or null when the key
   * has no rows.
   */
  public Map listTransformer(String jndix) throws RemoteException, ResourceException{
    try{
      if(!standalone){
        DataSource ds = (DataSource) ctx.lookup("java:comp/env/jdbc/repository");
        conn = ds.getConnection();
      }

      ps = conn.prepareStatement(
        "select NAME,ENABLE from ZENVIZO_TRANSFORM where MKEY=?");
      ps.setString(1,jndix);
      rs = ps.executeQuery();
      int c=0;
      TreeMap map = new TreeMap();
      while(rs.next()){
        String n = rs.getString(1);
        String v = rs.getString(2);
        map.put(n,new Boolean("1".equals(v)));
        c++;
      }
      rs.close();
      ps.close();

      return (c==0)?null:map;
    }
    catch(Exception e){
      ResourceException re = new ResourceException(e.getMessage());
      re.initCause(e);
      throw re;
    }
    finally{
      ejbRemove();
    }
  }

  /**
   * Inserts or replaces the serialized transformer definition; an update keeps the existing ENABLE
   * value, while an insert starts enabled.
   */
  public void putTransformer(String jndix,String jndii,TransformerDefinition td) throws RemoteException, ResourceException{
    String date = ""+System.currentTimeMillis();
    try{
      if(!standalone){
        DataSource ds = (DataSource) ctx.lookup("java:comp/env/jdbc/repository");
        conn = ds.getConnection();
      }

      // exist ?
      ps = conn.prepareStatement(checkExistTransfo);
      // Key and name bind to the MKEY and NAME placeholders of checkExistTransfo, in that order.
      ps.setString(1,jndix);
      ps.setString(2,jndii);
      rs=ps.executeQuery();
      if(!rs.next()){
        rs.close();
        ps.close();

        ps = conn.prepareStatement(insertTransfo);
        ps.setString(1,jndix);
        ps.setString(2,jndii);
        ps.setString(3,td.getTransformerClassName());
        ps.setString(4,date);
        // CONFIG is "1" only when the definition has a configuration and no mapping; for example a
        // configuration together with a mapping gives "0".
        String config = "1";
        if(td.getConfiguration()==null || td.getMapping()!=null){
          config="0";
        }
        ps.setString(5,config);
        ps.setBytes(6,Serialization.getByteBuffer(td));
      }
      else{
        rs.close();
        ps.close();

        // The update binds the columns first and the key and name last, matching the order of the
        // placeholders in updateTransfo.
        ps = conn.prepareStatement(updateTransfo);
        ps.setString(1,td.getTransformerClassName());
        ps.setString(2,date);
        String config = "1";
        if(td.getConfiguration()==null || td.getMapping()!=null){
          config="0";
        }
        ps.setString(3,config);
        ps.setBytes(4,Serialization.getByteBuffer(td));
        ps.setString(5,jndix);
        ps.setString(6,jndii);
      }

      // Runs whichever statement, insert or update, was prepared in the branch above.
      ps.executeUpdate();
      ps.close();

      // Transformer and post-processor bytecode are registered with the class loader manager only
      // outside standalone mode, and before the commit below.
      if(!standalone){
        if(td.getTransformerClassContent()!=null){
          Manager.getInstance().getDBClassLoaderManager().
            put(td.getTransformerClassName(),td.getTransformerClassContent());
        }
        if(td.getPostProcessorClassContent()!=null){
          Manager.getInstance().getDBClassLoaderManager().
            put(td.getPostProcessor(),td.getPostProcessorClassContent());
        }
      }

      if(!conn.getAutoCommit()) conn.commit();

    }
    catch(Exception e){
      e.printStackTrace();
      ResourceException re = new ResourceException(e.toString());
      re.initCause(e);
      throw re;
    }
    finally{
      ejbRemove();
    }
  }

  /**
   * Splits at the first slash, so "key/name/x" gives key "key" and name "name/x"; a string with no
   * slash fails with StringIndexOutOfBoundsException.
   */
  public void putTransformer(String jndi,TransformerDefinition td) throws RemoteException, ResourceException{
    int slash = jndi.indexOf("/");
    putTransformer(jndi.substring(0,slash),jndi.substring(slash+1),td);
  }

  public TransformerDefinition getTransformer(String jndix,String jndii) throws RemoteException, ResourceException{
    try{
      if(!standalone){
        DataSource ds = (DataSource) ctx.lookup("java:comp/env/jdbc/repository");
        conn = ds.getConnection();
      }

      ps = conn.prepareStatement(getTransfo);
      ps.setString(1,jndix);
      ps.setString(2,jndii);
      rs=ps.executeQuery();
      // A missing or disabled row throws EJBException, which the catch below wraps in a
      // ResourceException.
      if(!rs.next()){
        rs.close();
        ps.close();
        throw new EJBException("transformer "+jndix+"/"+jndii+" not found");
      }
      else{
        byte[] buff = rs.getBytes(1);
        rs.close();
        ps.close();
        return (TransformerDefinition)Serialization.getBufferedObject(buff);
      }
    }
    catch(Exception e){
      ResourceException re = new ResourceException(e.toString());
      re.initCause(e);
      throw re;
    }
    finally{
      ejbRemove();
    }
  }

  /**
   * Uses the same first-slash split as the one-string putTransformer.
   */
  public TransformerDefinition getTransformer(String jndi) throws RemoteException, ResourceException{
    int slash = jndi.indexOf("/");
    return getTransformer(jndi.substring(0,slash),jndi.substring(slash+1));
  }

  /**
   * Counts all transformer rows, enabled or not; with no result row the count stays 0.
   */
  public int countTransformers() throws RemoteException, ResourceException{
    try{
      if(!standalone){
        DataSource ds = (DataSource) ctx.lookup("java:comp/env/jdbc/repository");
        conn = ds.getConnection();
      }
      ps = conn.prepareStatement("select count (*) from ZENVIZO_TRANSFORM");
      rs = ps.executeQuery();
      int n=0;
      if(rs.next()){
        n = rs.getInt(1);
      }
      rs.close();
      ps.close();
      return n;
    }
    catch(Exception e){
      ResourceException re = new ResourceException(e.getMessage());
      re.initCause(e);
      throw re;
    }
    finally{
      ejbRemove();
    }
  }

//------------------------------------------------------------

  public void putMapplet(String category,String jndix,String jndii,MappletDefinition mp) throws RemoteException, ResourceException{
    // The system category is served by SystemMappletManager and cannot be written, so the call
    // returns without storing anything.
    if("system".equals(category)) return;
    // CDATE holds the current time in milliseconds as a decimal string.
    String date = ""+System.currentTimeMillis();

    try{
      if(!standalone){
        DataSource ds = (DataSource) ctx.lookup("java:comp/env/jdbc/repository");
        conn = ds.getConnection();
      }

      // Holds the class bytes while they are removed from the definition, so the stored MDEF
      // contains no bytecode; they are put back after the commit.
      byte[] mcc = null;
      if(mp.getMappletClassContent()!=null){
        mcc = mp.getMappletClassContent();
        // The class is registered under its package-qualified name, e.g. package "p" and class "M"
        // give "p.M".
        String className = mp.getPackageName()+'.'+mp.getClassName();
        // Outside standalone mode the bytecode goes to the class loader manager and a reload is
        // forced for "key/name".
        if(!standalone){
          Manager.getInstance().getDBClassLoaderManager().
            put(className,mp.getMappletClassContent());
          Manager.getInstance().getDBClassLoaderManager().
            forceReload(jndix+'/'+jndii);
        }
        // Must run before the definition is serialized below. If a later step throws, the content
        // is not restored and the definition passed in keeps it as null.
        mp.setMappletClassContent(null);
      }

      // exist ?
      ps = conn.prepareStatement("select MDEF from ZENVIZO_MAPPLET where MCAT=? AND MKEY=? AND NAME=?");
      // Any row for the category, key and name counts as existing, whatever its ENABLE value.
      ps.setString(1,category);
      ps.setString(2,jndix);
      ps.setString(3,jndii);
      rs=ps.executeQuery();
      if(!rs.next()){
        rs.close();
        ps.close();

        ps = conn.prepareStatement(
        "insert into ZENVIZO_MAPPLET (MCAT,MKEY,NAME,CDATE,ENABLE,MDEF) values(?,?,?,?,'1',?)");
        ps.setString(1,category);
        ps.setString(2,jndix);
        ps.setString(3,jndii);
        ps.setString(4,date);
        ps.setBytes(5,Serialization.getByteBuffer(mp));
      }
      else{
        rs.close();
        ps.close();
        ps = conn.prepareStatement(
        "update ZENVIZO_MAPPLET set CDATE=?,MDEF=? where MCAT=? and MKEY=? and NAME=?");
        ps.setString(1,date);
        ps.setBytes(2,Serialization.getByteBuffer(mp));
        ps.setString(3,category);
        ps.setString(4,jndix);
        ps.setString(5,jndii);
      }
      // Runs the prepared insert or update; an update refreshes CDATE and MDEF but leaves ENABLE
      // unchanged.
      ps.executeUpdate();
      ps.close();

      if(!conn.getAutoCommit()) conn.commit();

      if(mcc!=null) mp.setMappletClassContent(mcc);
    }
    catch(Exception e){
      e.printStackTrace();
      ResourceException re = new ResourceException(e.toString());
      re.initCause(e);
      throw re;
    }
    finally{
      ejbRemove();
    }
  }

  /**
   * Splits "category/key/name" at the first two slashes, so "c/k/n/m" gives name "n/m". A string
   * with fewer than two slashes fails with StringIndexOutOfBoundsException.
   */
  public void putMapplet(String jndi,MappletDefinition mp) throws RemoteException, ResourceException{
    int i1 = jndi.indexOf("/");
    int i2 = jndi.indexOf("/",i1+1);
    putMapplet(jndi.substring(0,i1),jndi.substring(i1+1,i2),jndi.substring(i2+1),mp);
  }

  public MappletDefinition getMapplet(String category,String jndix,String jndii) throws RemoteException, ResourceException{
    // System mapplets come from SystemMappletManager and never from the database.
    if("system".equals(category)){
      return systemMappletManager.getMapplet(jndix,jndii);
    }

    try{
      if(!standalone){
        DataSource ds = (DataSource) ctx.lookup("java:comp/env/jdbc/repository");
        conn = ds.getConnection();
      }

      ps = conn.prepareStatement(getMapplet);
      ps.setString(1,category);
      ps.setString(2,jndix);
      ps.setString(3,jndii);
      rs=ps.executeQuery();
      // A missing or disabled mapplet raises EJBException, which the catch below turns into a
      // ResourceException.
      if(!rs.next()){
        rs.close();
        ps.close();
        throw new EJBException("mapplet "+category+"/"+jndix+"/"+jndii+" not found");
      }
      else{
        byte[] buff  = rs.getBytes(1);
        rs.close();
        ps.close();
        return (MappletDefinition)Serialization.getBufferedObject(buff);
      }
    }
    catch(Exception e){
      ResourceException re = new ResourceException(e.toString());
      re.initCause(e);
      throw re;
    }
    finally{
      ejbRemove();
    }
  }

  /**
   * Uses the same two-slash split as the one-string putMapplet.
   */
  public MappletDefinition getMapplet(String jndi) throws RemoteException, ResourceException{
    int i1 = jndi.indexOf("/");
    int i2 = jndi.indexOf("/",i1+1);
    return getMapplet(jndi.substring(0,i1),jndi.substring(i1+1,i2),jndi.substring(i2+1));
  }

  /**
   * System mapplets cannot be enabled or disabled; for other categories only ENABLE and CDATE
   * change.
   */
  public void setEnableMapplet(String category,String jndix,String jndii,boolean enable) throws RemoteException, ResourceException{
    if("system".equals(category)){
      return;
    }
    try{
      String date = ""+System.currentTimeMillis();

      if(!standalone){
        DataSource ds = (DataSource) ctx.lookup("java:comp/env/jdbc/repository");
        conn = ds.getConnection();
      }

      ps = conn.prepareStatement(
        "update ZENVIZO_MAPPLET set ENABLE=?, CDATE=? where MCAT=? and MKEY=? and NAME=?");
      ps.setString(1,(enable?"1":"0"));
      ps.setString(2,date);
      ps.setString(3,category);
      ps.setString(4,jndix);
      ps.setString(5,jndii);
      ps.executeUpdate();
      ps.close();

      if(!conn.getAutoCommit()) conn.commit();

    }
    catch(Exception e){
      ResourceException re = new ResourceException(e.getMessage());
      re.initCause(e);
      throw re;
    }
    finally{
      ejbRemove();
    }
  }

  /**
   * System mapplets cannot be removed; for other categories the row is deleted whether it is
   * enabled or not.
   */
  public void removeMapplet(String category,String jndix,String jndii) throws RemoteException, ResourceException{
    if("system".equals(category)){
      return;
    }
    try{
      if(!standalone){
        DataSource ds = (DataSource) ctx.lookup("java:comp/env/jdbc/repository");
        conn = ds.getConnection();
      }

      ps = conn.prepareStatement(
        "delete from ZENVIZO_MAPPLET where MCAT=? and MKEY=? and NAME=?");
      ps.setString(1,category);
      ps.setString(2,jndix);
      ps.setString(3,jndii);
      ps.executeUpdate();
      ps.close();
      if(!conn.getAutoCommit()) conn.commit();
    }
    catch(Exception e){
      ResourceException re = new ResourceException(e.getMessage());
      re.initCause(e);
      throw re;
    }
    finally{
      ejbRemove();
    }
  }

  /**
   * Deletes every mapplet under the key within one category; the system category is left alone.
   */
  public void removeMappletKey(String category,String jndix) throws RemoteException, ResourceException{
    if("system".equals(category)){
      return;
    }
    try{
      if(!standalone){
        DataSource ds = (DataSource) ctx.lookup("java:comp/env/jdbc/repository");
        conn = ds.getConnection();
      }

      ps = conn.prepareStatement(
        "delete from ZENVIZO_MAPPLET where MCAT=? and MKEY=?");
      ps.setString(1,category);
      ps.setString(2,jndix);
      ps.executeUpdate();
      ps.close();
      if(!conn.getAutoCommit()) conn.commit();
    }
    catch(Exception e){
      ResourceException re = new ResourceException(e.getMessage());
      re.initCause(e);
      throw re;
    }
    finally{
      ejbRemove();
    }
  }

  /**
   * System mapplets are counted by SystemMappletManager; a null category counts every database
   * row, and a named one counts only its rows.
   */
  public int countMapplets(String category) throws RemoteException, ResourceException{
    if("system".equals(category)){
      return systemMappletManager.countMapplets();
    }
    try{
      if(!standalone){
        DataSource ds = (DataSource) ctx.lookup("java:comp/env/jdbc/repository");
        conn = ds.getConnection();
      }
      if(category!=null){
        ps = conn.prepareStatement("select count (*) from ZENVIZO_MAPPLET where MCAT=?");
        ps.setString(1,category);
      }
      else{
        ps = conn.prepareStatement("select count (*) from ZENVIZO_MAPPLET");
      }
      rs = ps.executeQuery();
      int n=0;
      if(rs.next()){
        n = rs.getInt(1);
      }
      rs.close();
      ps.close();
      return n;
    }
    catch(Exception e){
      ResourceException re = new ResourceException(e.getMessage());
      re.initCause(e);
      throw re;
    }
    finally{
      ejbRemove();
    }
  }

  /**
   * Unlike the other list methods this never returns null: "system" is always present, and the
   * sorted map removes repeated category values.
   */
  public Map listMappletCategories() throws RemoteException, ResourceException{
    try{
      if(!standalone){
        DataSource ds = (DataSource) ctx.lookup("java:comp/env/jdbc/repository");
        conn = ds.getConnection();
      }

      ps = conn.prepareStatement("select MCAT from ZENVIZO_MAPPLET");
      rs = ps.executeQuery();
      TreeMap map = new TreeMap();
      map.put("system",Boolean.TRUE);
      while(rs.next()){
        String n = rs.getString(1);
        map.put(n,Boolean.TRUE);
      }
      rs.close();
      ps.close();

      return map;
    }
    catch(Exception e){
      ResourceException re = new ResourceException(e.getMessage());
      re.initCause(e);
      throw re;
    }
    finally{
      ejbRemove();
    }
  }

  /**
   * Returns the distinct keys in sorted order (the map removes repeats), over all categories when
   * category is null, or null when no rows match.
   */
  public Map listMappletKeys(String category) throws RemoteException, ResourceException{
    if("system".equals(category)){
      return systemMappletManager.listMappletKeys();
    }
    try{
      if(!standalone){
        DataSource ds = (DataSource) ctx.lookup("java:comp/env/jdbc/repository");
        conn = ds.getConnection();
      }
      if(category!=null){
        ps = conn.prepareStatement("select MKEY from ZENVIZO_MAPPLET where MCAT=?");
        ps.setString(1,category);
      }
      else{
        ps = conn.prepareStatement("select MKEY from ZENVIZO_MAPPLET");
      }
      rs = ps.executeQuery();
      int c=0;
      TreeMap map = new TreeMap();
      while(rs.next()){
        String n = rs.getString(1);
        map.put(n,Boolean.TRUE);
        c++;
      }
      rs.close();
      ps.close();

      return (c==0)?null:map;
    }
    catch(Exception e){
      ResourceException re = new ResourceException(e.getMessage());
      re.initCause(e);
      throw re;
    }
    finally{
      ejbRemove();
    }
  }

  /**
   * Returns a sorted map from mapplet name to enabled flag, or null when the category and key have
   * no rows.
   */
  public Map listMapplets(String category,String jndix) throws RemoteException, ResourceException{
  if("system".equals(category)){
    return systemMappletManager.listMapplets(jndix);
  }
  try{
      if(!standalone){
        DataSource ds = (DataSource) ctx.lookup("java:comp/env/jdbc/repository");
        conn = ds.getConnection();
      }
      ps = conn.prepareStatement("select NAME,ENABLE from ZENVIZO_MAPPLET where MCAT=? and MKEY=?");
      ps.setString(1,category);
      ps.setString(2,jndix);
      rs = ps.executeQuery();
      int c=0;
      TreeMap map = new TreeMap();
      while(rs.next()){
        String n = rs.getString(1);
        String v = rs.getString(2);
        map.put(n,new Boolean("1".equals(v)));
        c++;
      }
      rs.close();
      ps.close();

      return (c==0)?null:map;
    }
    catch(Exception e){
      ResourceException re = new ResourceException(e.getMessage());
      re.initCause(e);
      throw re;
    }
    finally{
      ejbRemove();
    }
  }

//------------------------------------------------------------

  public String[] listLists() throws RemoteException, ResourceException{
    // Lists the parameter list keys, always starting with the pseudo-list "MAPPING_KEYS", which
    // getList answers from the mapping table instead.
    try{
      if(!standalone){
        DataSource ds = (DataSource) ctx.lookup("java:comp/env/jdbc/repository");
        conn = ds.getConnection();
      }
      ps = conn.prepareStatement(
        "select distinct MKEY from ZENVIZO_MAPPLET_PARAM");
      rs = ps.executeQuery();
      ArrayList l = new ArrayList();
      l.add("MAPPING_KEYS");
      while(rs.next()){
        l.add(rs.getString(1));
      }
      rs.close();
      ps.close();

      return (String[]) l.toArray(new String[l.size()]);
    }
    catch(Exception e){
      ResourceException re = new ResourceException(e.getMessage());
      re.initCause(e);
      throw re;
    }
    finally{
      ejbRemove();
    }
  }

  public String[] getList(String key) throws RemoteException, ResourceException{
    // The pseudo-list returns the mapping keys; any other key reads ZENVIZO_MAPPLET_PARAM.
    if("MAPPING_KEYS".equals(key)){
      return listMappletMappings();
    }
    try{
      if(!standalone){
        DataSource ds = (DataSource) ctx.lookup("java:comp/env/jdbc/repository");
        conn = ds.getConnection();
      }
      ps = conn.prepareStatement(
        "select VALUE from ZENVIZO_MAPPLET_PARAM where MKEY=?");
      ps.setString(1,key);
      rs = ps.executeQuery();
      ArrayList l = new ArrayList();
      while(rs.next()){
        l.add(rs.getString(1));
      }
      rs.close();
      ps.close();

      // An unknown key gives an empty array, not null.
      return (String[]) l.toArray(new String[l.size()]);
    }
    catch(Exception e){
      ResourceException re = new ResourceException(e.getMessage());
      re.initCause(e);
      throw re;
    }
    finally{
      ejbRemove();
    }
  }

  /**
   * Deletes every value of the list whether enabled or not.
   */
  public void removeList(String key) throws RemoteException, ResourceException{
    try{
      if(!standalone){
        DataSource ds = (DataSource) ctx.lookup("java:comp/env/jdbc/repository");
        conn = ds.getConnection();
      }
      ps = conn.prepareStatement(
        "delete from ZENVIZO_MAPPLET_PARAM where MKEY=?");
      ps.setString(1,key);
      ps.executeUpdate();
      ps.close();
      if(!conn.getAutoCommit()) conn.commit();
    }
    catch(Exception e){
      ResourceException re = new ResourceException(e.getMessage());
      re.initCause(e);
      throw re;
    }
    finally{
      ejbRemove();
    }
  }

  /**
   * Replaces the whole list: the old values are deleted and the new ones inserted, all enabled.
   */
  public void putList(String key,String[] values) throws RemoteException, ResourceException{
    try{
      if(!standalone){
        DataSource ds = (DataSource) ctx.lookup("java:comp/env/jdbc/repository");
        conn = ds.getConnection();
      }

      ps = conn.prepareStatement(
        "delete from ZENVIZO_MAPPLET_PARAM where MKEY=?");
      ps.setString(1,key);
      ps.executeUpdate();
      ps.close();

      ps = conn.prepareStatement(
        "insert into ZENVIZO_MAPPLET_PARAM values(?,?,'1')");
      ps.setString(1,key);
      // A value repeated in the array breaks the (MKEY, VALUE) primary key, and the method then
      // throws ResourceException after the delete has already run.
      for(int i=0;i<values.length;i++){
        ps.setString(2,values[i]);
        ps.executeUpdate();
      }
      ps.close();

      if(!conn.getAutoCommit()) conn.commit();
    }
    catch(Exception e){
      ResourceException re = new ResourceException(e.getMessage());
      re.initCause(e);
      throw re;
    }
    finally{
      ejbRemove();
    }
  }

  /**
   * Distinct mapping keys in the order the database returns them; an empty table gives an empty
   * array.
   */
  public String[] listMappletMappings() throws RemoteException, ResourceException{
    try{
      if(!standalone){
        DataSource ds = (DataSource) ctx.lookup("java:comp/env/jdbc/repository");
        conn = ds.getConnection();
      }
      ps = conn.prepareStatement(
        "select distinct MKEY from ZENVIZO_MAPPLET_MAPPING");
      rs = ps.executeQuery();
      ArrayList l = new ArrayList();
      while(rs.next()){
        l.add(rs.getString(1));
      }
      rs.close();
      ps.close();

      return (String[]) l.toArray(new String[l.size()]);
    }
    catch(Exception e){
      ResourceException re = new ResourceException(e.getMessage());
      re.initCause(e);
      throw re;
    }
    finally{
      ejbRemove();
    }
  }

  /**
   * Returns one String[2] of {INPUT, OUTPUT} for each mapping row, e.g. rows (K,"a","1") and
   * (K,"b","2") give [{"a","1"},{"b","2"}].
   */
  public Object[] getMappletMapping(String key) throws RemoteException, ResourceException{
    try{
      if(!standalone){
        DataSource ds = (DataSource) ctx.lookup("java:comp/env/jdbc/repository");
        conn = ds.getConnection();
      }
      ps = conn.prepareStatement(
        "select INPUT,OUTPUT from ZENVIZO_MAPPLET_MAPPING where MKEY=?");
      ps.setString(1,key);
      rs = ps.executeQuery();
      ArrayList l = new ArrayList();
      while(rs.next()){
        String[] t = new String[2];
        t[0]=rs.getString(1);
        t[1]=rs.getString(2);
        l.add(t);
      }
      rs.close();
      ps.close();

      return l.toArray();
    }
    catch(Exception e){
      ResourceException re = new ResourceException(e.getMessage());
      re.initCause(e);
      throw re;
    }
    finally{
      ejbRemove();
    }
  }

  /**
   * Deletes every input/output pair under the mapping key.
   */
  public void removeMappletMapping(String key) throws RemoteException, ResourceException{
    try{
      if(!standalone){
        DataSource ds = (DataSource) ctx.lookup("java:comp/env/jdbc/repository");
        conn = ds.getConnection();
      }
      ps = conn.prepareStatement(
        "delete from ZENVIZO_MAPPLET_MAPPING where MKEY=?");
      ps.setString(1,key);
      ps.executeUpdate();
      ps.close();
      if(!conn.getAutoCommit()) conn.commit();
    }
    catch(Exception e){
      ResourceException re = new ResourceException(e.getMessage());
      re.initCause(e);
      throw re;
    }
    finally{
      ejbRemove();
    }
  }

  /**
   * Replaces all pairs under the key; input and output are parallel arrays, and output must be at
   * least as long as input.
   */
  public void putMappletMapping(String key,String[] input,String[] output) throws RemoteException, ResourceException{
    try{
      if(!standalone){
        DataSource ds = (DataSource) ctx.lookup("java:comp/env/jdbc/repository");
        conn = ds.getConnection();
      }

      ps = conn.prepareStatement(
        "delete from ZENVIZO_MAPPLET_MAPPING where MKEY=?");
      ps.setString(1,key);
      ps.executeUpdate();
      ps.close();

      ps = conn.prepareStatement(
        "insert into ZENVIZO_MAPPLET_MAPPING values(?,?,?,'1')");
      // A repeated input breaks the (MKEY, INPUT) primary key and makes the method throw
      // ResourceException after the old pairs were deleted.
      for(int i=0;i<input.length;i++){
        ps.setString(1,key);
        ps.setString(2,input[i]);
        ps.setString(3,output[i]);
        ps.executeUpdate();
      }
      ps.close();

      if(!conn.getAutoCommit()) conn.commit();
    }
    catch(Exception e){
      ResourceException re = new ResourceException(e.getMessage());
      re.initCause(e);
      throw re;
    }
    finally{
      ejbRemove();
    }
  }

  /**
   * Turns each map entry into an Object[2] of {key, value} in the map's iteration order, which is
   * sorted for the TreeMaps built above; null becomes null.
   */
  private Object[] mapToArray(Map m){
    if(m==null) return null;
    Object[] o = new Object[m.size()];
    int idx=0;
    Iterator it = m.keySet().iterator();
    while(it.hasNext()){
      Object k = it.next();
      o[idx]=new Object[2];
      ((Object[])o[idx])[0]=k;
      ((Object[])o[idx])[1]=m.get(k);
      idx++;
    }
    return o;
  }

//------------------------------------------------------------------------------
// aliases

  public void putAsBytes(String jndix,String jndii,
    byte[] b1,byte[] b2,byte[] b3,byte[] b4,byte[] b5,
    byte[] b6,byte[] b7,byte[] b8,byte[] b9,byte[] b10)
    throws RemoteException, ResourceException{
// These byte-array methods take an object split into ten parts, combine them with
// ByteArray.agregate, rebuild the object with Serialization.getBufferedObject and delegate.
if(debug) System.err.println("==> DomDE putAsBytes("+jndix+","+jndii+")");

    try{
      Object o = Serialization.getBufferedObject(ByteArray.agregate(b1,b2,b3,b4,b5,b6,b7,b8,b9,b10));
      // put casts the rebuilt object to MessageQualifier, so any other type fails there.
      put(jndix,jndii,o);
    }
    catch(Exception e){
      // Every failure, including RemoteException and ResourceException from put, is rethrown as a
      // RemoteException carrying only the message text.
      throw new RemoteException(e.toString());
    }
  }

  /**
   * The rebuilt object must be a MessageQualifier array; it goes through put, so it is reordered
   * by dependency before saving.
   */
  public void putAsBytes(String[] jndix,String[] jndii,
    byte[] b1,byte[] b2,byte[] b3,byte[] b4,byte[] b5,
    byte[] b6,byte[] b7,byte[] b8,byte[] b9,byte[] b10)
    throws RemoteException, ResourceException{
    try{
      MessageQualifier[] o = (MessageQualifier[])Serialization.getBufferedObject(ByteArray.agregate(b1,b2,b3,b4,b5,b6,b7,b8,b9,b10));
      put(jndix,jndii,o);
    }
    catch(Exception e){
      throw new RemoteException(e.toString());
    }
  }

  /**
   * Serializes whatever get returns and wraps the bytes in a ByteArray.
   */
  public ByteArray getAsBytes(String jndix,String jndii)
    throws RemoteException, ResourceException{
    try{
      return new ByteArray(Serialization.getByteBuffer(get(jndix,jndii)));
    }
    catch(Exception e){
      throw new RemoteException(e.toString());
    }
  }

  /**
   * The array forms of the listing methods pass each map through mapToArray, so a null map gives a
   * null array.
   */
  public Object[] listKeysAsArray()
    throws RemoteException, ResourceException{
    return mapToArray(listKeys());
  }

  public Object[] listAsArray(String jndix)
    throws RemoteException, ResourceException{
    return mapToArray(list(jndix));
  }

  /**
   * The parts must rebuild a Properties object, which is passed to the inherited putFixedValues.
   */
  public void putFixedValuesAsBytes(String jndix,String jndii,
    byte[] b1,byte[] b2,byte[] b3,byte[] b4,byte[] b5,
    byte[] b6,byte[] b7,byte[] b8,byte[] b9,byte[] b10)
    throws RemoteException, ResourceException{
    try{
      Properties p = (Properties)Serialization.getBufferedObject(ByteArray.agregate(b1,b2,b3,b4,b5,b6,b7,b8,b9,b10));
      putFixedValues(jndix,jndii,p);
    }
    catch(Exception e){
      throw new RemoteException(e.toString());
    }
  }

  /**
   * The parts must rebuild a Properties object, which is passed to the inherited
   * removeFixedValues.
   */
  public void removeFixedValuesAsBytes(String jndix,String jndii,
    byte[] b1,byte[] b2,byte[] b3,byte[] b4,byte[] b5,
    byte[] b6,byte[] b7,byte[] b8,byte[] b9,byte[] b10)
    throws RemoteException, ResourceException{
    try{
      Properties p = (Properties)Serialization.getBufferedObject(ByteArray.agregate(b1,b2,b3,b4,b5,b6,b7,b8,b9,b10));
      removeFixedValues(jndix,jndii,p);
    }
    catch(Exception e){
      throw new RemoteException(e.toString());
    }
  }

  /**
   * Same as getAsBytes, since get only delegates to getResolved.
   */
  public ByteArray getResolvedAsBytes(String jndix,String jndii)
  throws RemoteException, ResourceException{
    try{
      byte[] buff = Serialization.getByteBuffer(getResolved(jndix,jndii));
      return new ByteArray(buff);
    }
    catch(Exception e){
      throw new RemoteException(e.toString());
    }
  }

  /**
   * The parts must rebuild a TransformerDefinition; a wrong type fails the cast and comes back as
   * a RemoteException.
   */
  public void putTransformerAsBytes(String jndix,String jndii,byte[] b1,byte[] b2,byte[] b3,byte[] b4,byte[] b5,byte[] b6,byte[] b7,byte[] b8,byte[] b9,byte[] b10)
    throws RemoteException, ResourceException{
    try{
      TransformerDefinition td = (TransformerDefinition)Serialization.getBufferedObject(ByteArray.agregate(b1,b2,b3,b4,b5,b6,b7,b8,b9,b10));
      putTransformer(jndix,jndii,td);
    }
    catch(Exception e){
      throw new RemoteException(e.toString());
    }
  }

  /**
   * The jndi string follows the same first-slash split as putTransformer(String,
   * TransformerDefinition).
   */
  public void putTransformerAsBytes(String jndi,byte[] b1,byte[] b2,byte[] b3,byte[] b4,byte[] b5,byte[] b6,byte[] b7,byte[] b8,byte[] b9,byte[] b10)
    throws RemoteException, ResourceException{
    try{
      TransformerDefinition td = (TransformerDefinition)Serialization.getBufferedObject(ByteArray.agregate(b1,b2,b3,b4,b5,b6,b7,b8,b9,b10));
      putTransformer(jndi,td);
    }
    catch(Exception e){
      throw new RemoteException(e.toString());
    }
  }

  /**
   * A missing or disabled transformer comes back as a RemoteException wrapping the message of the
   * ResourceException.
   */
  public ByteArray getTransformerAsBytes(String jndix,String jndii)
  throws RemoteException, ResourceException{
    try{
      return new ByteArray(Serialization.getByteBuffer(getTransformer(jndix,jndii)));
    }
    catch(Exception e){
      throw new RemoteException(e.toString());
    }
  }

  public ByteArray getTransformerAsBytes(String jndi)
  throws RemoteException, ResourceException{
    try{
      return new ByteArray(Serialization.getByteBuffer(getTransformer(jndi)));
    }
    catch(Exception e){
      throw new RemoteException(e.toString());
    }
  }

  /**
   * Sorted pairs of {key, enabled flag}, or null when the transformer table is empty.
   */
  public Object[] listTransformerKeysAsArray()
  throws RemoteException, ResourceException{
    return mapToArray(listTransformerKeys());
  }

  public Object[] listTransformerAsArray(String jndix)
  throws RemoteException, ResourceException{
    return mapToArray(listTransformer(jndix));
  }

  /**
   * The parts must rebuild a MappletDefinition; writes to the system category are ignored by
   * putMapplet.
   */
  public void putMappletAsBytes(String category,String jndix,String jndii,byte[] b1,byte[] b2,byte[] b3,byte[] b4,byte[] b5,byte[] b6,byte[] b7,byte[] b8,byte[] b9,byte[] b10)
    throws RemoteException, ResourceException{
    try{
      MappletDefinition td = (MappletDefinition)Serialization.getBufferedObject(ByteArray.agregate(b1,b2,b3,b4,b5,b6,b7,b8,b9,b10));
      putMapplet(category,jndix,jndii,td);
    }
    catch(Exception e){
      throw new RemoteException(e.toString());
    }
  }

  public void putMappletAsBytes(String jndi,byte[] b1,byte[] b2,byte[] b3,byte[] b4,byte[] b5,byte[] b6,byte[] b7,byte[] b8,byte[] b9,byte[] b10)
    throws RemoteException, ResourceException{
    try{
      MappletDefinition td = (MappletDefinition)Serialization.getBufferedObject(ByteArray.agregate(b1,b2,b3,b4,b5,b6,b7,b8,b9,b10));
      putMapplet(jndi,td);
    }
    catch(Exception e){
      throw new RemoteException(e.toString());
    }
  }

  /**
   * System mapplets are serialized from SystemMappletManager's definition; others come from the
   * enabled database row.
   */
  public ByteArray getMappletAsBytes(String category,String jndix,String jndii)
  throws RemoteException, ResourceException{
    try{
      return new ByteArray(Serialization.getByteBuffer(getMapplet(category,jndix,jndii)));
    }
    catch(Exception e){
      throw new RemoteException(e.toString());
    }
  }

  public ByteArray getMappletAsBytes(String jndi)
  throws RemoteException, ResourceException{
    try{
      return new ByteArray(Serialization.getByteBuffer(getMapplet(jndi)));
    }
    catch(Exception e){
      throw new RemoteException(e.toString());
    }
  }

  /**
   * Always includes the pair {"system", true}, because listMappletCategories adds it.
   */
  public Object[] listMappletCategoriesAsArray()
  throws RemoteException, ResourceException{
    return mapToArray(listMappletCategories());
  }

  public Object[] listMappletKeysAsArray(String category)
  throws RemoteException, ResourceException{
    return mapToArray(listMappletKeys(category));
  }

  /**
   * Pairs of {mapplet name, enabled flag} in sorted name order, or null when nothing matches.
   */
  public Object[] listMappletsAsArray(String category,String jndix)
  throws RemoteException, ResourceException{
    return mapToArray(listMapplets(category,jndix));
  }
}

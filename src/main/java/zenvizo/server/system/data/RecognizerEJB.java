/*
 * Session bean behind the Recognizer calls: it delegates recognition and record lookup to a
 * MessageManager, and parsing and formatting to MessageUtility. ejbCreate must run first, because
 * every recognition call dereferences mm, which holds the MessageQualifier map.
 * recognizeAndExtract chains recognize, getIndexedRecord, cloneIndexedRecord, getMappedRecord and
 * extract. extract calls back into recognizeAndExtract for each field of a record that asks for
 * field recognition, which builds nested records. Duplicate detection hashes the message with MD5
 * and keeps one timed row per hash and key in the ZENVIZO_MSGCHK table, through a connection from
 * the jdbc/repository DataSource.
 */
package zenvizo.server.system.data;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.TextMessage;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.Record;
import javax.sql.DataSource;

import zenvizo.connector.DelegateCon;
import zenvizo.connector.FieldDescription;
import zenvizo.connector.MessageIndexedRecord;
import zenvizo.connector.MessageMappedRecord;
import zenvizo.connector.ObjectIndexedRecordImpl;
import zenvizo.connector.PropertyIndexedRecordImpl;
import zenvizo.connector.XMLIndexedRecord;
import zenvizo.connector.cci.MsgIndexedRecord;
import zenvizo.connector.cci.MsgMappedRecord;
import zenvizo.connector.cci.PropertyIndexedRecord;
import zenvizo.connector.data.AbstractManagerRepository;
import zenvizo.connector.data.DBManagerRepository;
import zenvizo.connector.data.FSManagerRepository;
import zenvizo.connector.data.ManagerRepository;
import zenvizo.connector.data.MessageManager;
import zenvizo.connector.data.MessageQualifier;
import zenvizo.convert.MessageUtility;
import zenvizo.jms.FSQueue;
import zenvizo.jms.FSTopic;
import zenvizo.util.Serialization;
import zenvizo.util.StringUtility;

/**
 * Implementation of the Recognizer interface
 */
public class RecognizerEJB implements SessionBean {
  /**
   * When non-null, closeConnection leaves connections open instead of closing them.
   */
  protected Connection connection;
  SessionContext sessionContext;
  /**
   * Holds the qualifier map and the iterator and writer class names; it is filled once by
   * ejbCreate.
   */
  protected MessageManager mm;
  /**
   * Stays null if the first InitialContext creation fails; the fallback path in ejbCreate creates
   * it again before any lookup.
   */
  InitialContext ctx;

  /**
   * A shared manager is preferred; a private repository is loaded only when reflection fails, for
   * example the NullPointerException from mgrClass being null in standalone mode.
   */
  public void ejbCreate() throws CreateException {
    try{
      ctx = new InitialContext();
    } catch(NamingException ne){ 
    }

    if(mm==null) {
      try {
        Class mgrClass=null;
        // in standalone mode mgrClass stays null and the repository is loaded below
        if(System.getProperty("zenvizo.connector.standalone") == null && System.getProperty("zenvizo.standalone") == null) {
          mgrClass=Class.forName("zenvizo.server.Manager");
        }
        // Takes the shared MessageManager from the zenvizo.server.Manager singleton by reflection.
        // Any failure here falls back to loading a private repository, and only if that also fails
        // does creation throw.
        Method mt=mgrClass.getMethod("getInstance",(Class[])null);
        Object mgr=mt.invoke(null,(Object[])null);
        mt=mgrClass.getMethod("getMessageManager",(Class[])null);
        mm=(MessageManager)mt.invoke(mgr,(Object[])null);
      } catch(Exception e) {
        StringUtility.ZenvizoThrowable(e).printStackTrace();
        try {
          ctx = new InitialContext();
          loadMessageManager();
        } catch(Exception e2) {
          e2.printStackTrace();
          CreateException cex= new CreateException(e2.getMessage());
          cex.initCause(e2);
          throw cex;
        }
      }
    }
  }
  /**
   * Factory hooks that let a subclass supply its own manager or repository types.
   */
  protected MessageManager createMessageManager() {
    return new MessageManager();
  }
  protected ManagerRepository createManagerRepository(Connection c) {
    return new DBManagerRepository(c);
  }
  protected ManagerRepository createManagerRepository(String repository) {
    return new FSManagerRepository(repository);
  }

  /**
   * A new pooled connection is taken on every call, and callers release it through
   * closeConnection.
   */
  protected Connection getConnection() throws Exception {
    DataSource ds=(DataSource)ctx.lookup("java:comp/env/jdbc/repository");
    return ds.getConnection();
  }
  protected void closeConnection(Connection con) throws SQLException {
    // A connection is closed only while the connection field is null.
    if(connection == null) {
      con.close();
    }
  }
  protected String getRepositoryDir() throws Exception {
    return (String)ctx.lookup("java:comp/env/repository");
  }
  protected boolean getDebug() throws Exception {
    return ((Boolean)ctx.lookup("java:comp/env/traced")).booleanValue();
  }

  /**
   * A database-backed repository is tried first; any failure, including a failed DataSource
   * lookup, switches to a file-system repository at the directory named by
   * java:comp/env/repository.
   */
  private void loadMessageManager() throws Exception {
    System.err.println("RecognizerEJB.loadMessageManager");

    mm=createMessageManager();
    ManagerRepository mr=null;
    try{
      mr=createManagerRepository(getConnection());
    }catch(Exception e) {
      String repository=getRepositoryDir();
      mr=createManagerRepository(repository);
    }
    // Debug output is optional: a missing or non-Boolean "traced" entry is swallowed and leaves
    // debugging off.
    try {
      if(getDebug()) {
        ((AbstractManagerRepository)mr).setDebugWriter(new PrintWriter(System.err,true));
        ((AbstractManagerRepository)mr).setDebug(true);
      }
    } catch(Exception e) {}
    mm.setManagerRepository(mr);
    // The qualifier map must be read after setManagerRepository so the manager is fully wired
    // before recognition starts.
    mm.setMap(mr.readMessageQualifier());
  }
  public void ejbActivate(){}
  public void ejbPassivate(){}
  public void ejbRemove(){}
  public void setSessionContext(SessionContext sessionContext) {
    this.sessionContext = sessionContext;
  }
  
  public MessageIterator getMessageIterator(Object message,String key) throws RemoteException {
    // A null or empty key skips the manager and uses the built-in iterator.
    if(key == null || key.length() == 0) {
      return new MessageIteratorImpl(message);
    }
    String mi=mm.getMessageIterator(key);
    try {
      // The iterator class configured for the key is instantiated by its no-argument constructor;
      // any failure, such as an unknown class name, falls back to DefaultMessageIterator.
      MessageIterator mt=(MessageIterator)Class.forName(mi).newInstance();
      mt.setMessage(message);
      return mt;
    } catch(Exception e) {
      System.err.println("Error in MessageIterator ["+mi+"]");
      e.printStackTrace();
      return new DefaultMessageIterator(message);
    }
  }

  public MessageWriter getMessageWriter(String key) throws RemoteException {
    String mws=null;
    try {
      mws=mm.getMessageWriter(key);
      // Any lookup or instantiation failure yields a DefaultMessageWriter delimited by the
      // platform line separator, so callers always get a writer.
      return (MessageWriter)Class.forName(mws).newInstance();
    } catch(Exception e) {
      System.err.println("Recognizer: MessageWriter ["+mws+"] not found for key ["+key+"]");
      DefaultMessageWriter dmw=new DefaultMessageWriter();
      dmw.setDelimiter(System.getProperty("line.separator"));
      return dmw;
    }
  }
  public String recognize(Object data,String key) throws MissingResourceException, RemoteException {
    // A null result means no qualifier of this key accepted the data, and that is reported as
    // MissingResourceException rather than returning null.
    MessageQualifier mq=mm.verify(data,key);
    if(mq == null) {
      throw new MissingResourceException("no MessageQualifier found in key "+key+" for msg ["+data+"]","java.lang.String",key);
    }
    return mq.getName();
  }
  public IndexedRecord getIndexedRecord(String name,String key) throws MissingResourceException, RemoteException {
    // A null or empty name returns a fresh empty record whose kind getEmptyRecord picks from the
    // key, with no qualifier lookup.
    if(name == null || name.length()==0) {
      return getEmptyRecord(key);
    }
    MessageQualifier mq=mm.getMessageQualifier(name,key);
    if(mq == null) {
      throw new MissingResourceException(name+": MessageQualifier not found in key "+key,"java.lang.String",key);
    }
    // Every branch returns the record object held by the qualifier itself, not a copy;
    // recognizeAndExtract clones it before filling.
    if(mq.getRecord() instanceof MessageIndexedRecord) {
      return (MessageIndexedRecord)mq.getRecord();
    } else if(mq.getRecord() instanceof ObjectIndexedRecordImpl) {
      return (ObjectIndexedRecordImpl)mq.getRecord();
    } else if(mq.getRecord() instanceof PropertyIndexedRecordImpl) {
      return (PropertyIndexedRecordImpl)mq.getRecord();
    } else if(mq.getRecord() instanceof XMLIndexedRecord) {
      return (XMLIndexedRecord)mq.getRecord();
    } else {
      return mq.getRecord();
    }
  }
  public MappedRecord getMappedRecord(String name,String key) throws MissingResourceException, RemoteException {
    IndexedRecord ir=getIndexedRecord(name,key);
    return getMappedRecord(ir);
  }
  protected MappedRecord getMappedRecord(IndexedRecord ir) throws MissingResourceException, RemoteException {
    // Wraps the indexed record in the mapped form matching its concrete type; any other type
    // yields null.
    if(ir instanceof MessageIndexedRecord) {
      return DelegateCon.createMessageMappedRecord((MessageIndexedRecord)ir);
    } else if(ir instanceof ObjectIndexedRecordImpl) {
      return DelegateCon.createObjectMappedRecord((ObjectIndexedRecordImpl)ir);
    } else if(ir instanceof PropertyIndexedRecordImpl) {
      return DelegateCon.createPropertyMappedRecord((PropertyIndexedRecordImpl)ir);
    } else if(ir instanceof XMLIndexedRecord) {
      return DelegateCon.createXMLMappedRecord((XMLIndexedRecord)ir);
    }
    return null;
  }
  private IndexedRecord getEmptyRecord(String key) {
    // Matching is case-insensitive, so "XML" or "Xml" also gives an XML record; any other key,
    // including null, gives a message record.
    if("xml".equalsIgnoreCase(key)) {
      return DelegateCon.createXMLIndexedRecord();
    }
    else if("object".equalsIgnoreCase(key)) {
      return DelegateCon.createObjectIndexedRecord();
    }
    else if("property".equalsIgnoreCase(key)) {
      return DelegateCon.createPropertyIndexedRecord();
    }

    return DelegateCon.createMessageIndexedRecord();
  }

  protected IndexedRecord cloneIndexedRecord(IndexedRecord ir) throws MissingResourceException, RemoteException {
    try {
      // After a shallow clone, each nested record element is replaced by a realClone copy, so
      // extraction fills a copy and not records shared with the qualifier; a
      // CloneNotSupportedException yields null.
      IndexedRecord record = (IndexedRecord)ir.clone();
      for(int i=0;i<record.size();i++) {
        Object o=record.get(i);
        if(o instanceof MessageIndexedRecord) {
          record.set(i,DelegateCon.realClone((MessageIndexedRecord)o));
        } else if(o instanceof ObjectIndexedRecordImpl) {
          record.set(i,DelegateCon.realClone((ObjectIndexedRecordImpl)o));
        } else if(o instanceof PropertyIndexedRecord) {
          record.set(i,DelegateCon.realClone((PropertyIndexedRecordImpl)o));
        }
      }
      return record;
    } catch(CloneNotSupportedException e) {
      return null;
    }
  }

  public MappedRecord recognizeAndExtract(Object message, String key) throws MissingResourceException, ParseException, UnsupportedEncodingException, RemoteException {
    return recognizeAndExtract(message,key,(Properties)null,null,null);
  }
  public MappedRecord recognizeAndExtract(Object message, String key, Properties prop) throws MissingResourceException, ParseException, UnsupportedEncodingException, RemoteException {
    return recognizeAndExtract(message,key,prop,null,null);
  }
  private MappedRecord recognizeAndExtract(Object message, String key, Properties prop, String[] sep, String recordName) throws MissingResourceException, ParseException, UnsupportedEncodingException, RemoteException {
    String recName=recognize(message,key);
    IndexedRecord ir=getIndexedRecord(recName,key);
    // Only these record kinds are cloned; an XMLIndexedRecord is filled as returned by
    // getIndexedRecord.
    if(ir instanceof MessageIndexedRecord || ir instanceof ObjectIndexedRecordImpl || ir instanceof PropertyIndexedRecord)
    {
      ir=cloneIndexedRecord(ir);
    }
    // sep comes from extract's nested recognition: the parent's separators minus the first level,
    // overriding the nested record's own.
    if(ir instanceof MessageIndexedRecord && sep != null)
    {
      ((MessageIndexedRecord)ir).getMetaData().setSeparator(sep);
    }
    MappedRecord mp=getMappedRecord(ir);
    if(prop == null) {
      prop=new Properties();
    }
    // Default validator is stored in the caller's Properties object when one was passed, so it
    // persists after the call.
    if(prop.getProperty("validator") == null) {
      prop.put("validator","allows-supplementary-fields");
    }

    // recordName is set only on nested calls from extract. If a field is recognized as its own
    // parent record under the same key, extracting it would recurse again without end, so this
    // throws instead. Example: fields of record "A" with key "K" are recognized as "A" with key
    // "K".
    if(recordName != null && recordName.equals(recName) && mp instanceof MessageMappedRecord)
    {
      if(key.equals(((MessageMappedRecord)mp).getMetaData().getKey()))
      {
        throw new MissingResourceException("Recursive search of record '"+recordName+"' in key '"+key+"'",recordName,key);
      }
    }
    extract(message,mp,prop);
    return mp;
  }
  public Record extract(Object data, Record rec) throws MissingResourceException, ParseException, UnsupportedEncodingException, RemoteException {
    return extract(data,rec,(Properties)null);
  }
  public Record extract(Object data, Record rec, Properties p) throws MissingResourceException, ParseException, UnsupportedEncodingException, RemoteException {
    // MessageUtility fills the record first; nested recognition below then works on the values it
    // extracted.
    Record record =MessageUtility.extract(data,rec,p);

    
    MsgIndexedRecord mir=null;
    if(record instanceof MsgMappedRecord) {
      mir=((MsgMappedRecord)record).getIndexedRecord();
    } else if(record instanceof MsgIndexedRecord) {
      mir=(MsgIndexedRecord)record;
    }
    if(mir != null) {
      // Field recognition runs only when the metadata asks for it, and the flag is cleared
      // afterwards so a second extract on the same record does not recognize its fields again.
      if(mir.getMetaData().getRecognizeFields()) {
        String[] newSep=null;
        String[] sep=mir.getMetaData().getSeparator();
        // Shifts separators down one level: {";", ",", ":"} becomes {",", ":"} for the nested
        // records. A single separator leaves newSep null, so nested records keep their own.
        if(sep != null && sep.length>1) {
          newSep=new String[sep.length-1];
          for(int i=0;i<sep.length-1;i++) {
            newSep[i]=sep[i+1];
          }
        }
        for(int i=0;i<mir.size();i++) {
          Object rawData=mir.get(i);
          try {
            // With no key in the metadata, fields stay as raw values.
            if(mir.getMetaData().getKey() != null) {
              Record r=recognizeAndExtract(rawData, mir.getMetaData().getKey(),p,newSep,mir.getRecordName());
              mir.set(i,r);
              // update FieldDescription JavaType and Name
              String type=r.getClass().getName();
              // Both the Msg* interfaces and the concrete classes are recorded under the concrete
              // class name in the field description.
              if(r instanceof MessageIndexedRecord || r instanceof MsgIndexedRecord) {
                type="zenvizo.connector.MessageIndexedRecord";
              } else if(r instanceof MessageMappedRecord || r instanceof MsgMappedRecord) {
                type="zenvizo.connector.MessageMappedRecord";
              }
              ((FieldDescription)mir.getMetaData().get(i)).setJavaType(type);
              ((FieldDescription)mir.getMetaData().get(i)).setName(r.getRecordName());
            }
          }
          catch(MissingResourceException e) {
            // A field that matches no qualifier aborts the whole extract unless the property
            // ignore-missing-resource is "true", in which case it keeps its raw value.
            if(p == null || !"true".equals(p.getProperty("ignore-missing-resource"))) {
              throw e;
            }
          }
          catch(ParseException e) {
            throw e;
          }
          catch(UnsupportedEncodingException e) {
            throw e;
          }
          catch(Throwable e) {
            // Any other failure is only logged, and the field keeps its raw value.
            System.err.println("RecognizerEJB: raw "+i+" throws "+e.getClass().getName()+" : "+e.getMessage());
            e.printStackTrace();
          }
        }
        // Reached only when no exception escaped the loop; after a rethrow the flag stays set.
        mir.getMetaData().setRecognizeFields(false);
      }
    }
    return record;

  }
  public String formatString(Record rec) throws MissingResourceException, IllegalArgumentException, UnsupportedEncodingException, RemoteException {
    return formatString(rec,null);
  }
  public String formatString(Record rec, Properties p) throws MissingResourceException, IllegalArgumentException, UnsupportedEncodingException, RemoteException {
    return MessageUtility.formatString(rec,p);
  }
  public byte[] formatBytes(Record rec) throws MissingResourceException, IllegalArgumentException, UnsupportedEncodingException, RemoteException {
    return formatBytes(rec,null);
  }
  public byte[] formatBytes(Record rec, Properties p) throws MissingResourceException, IllegalArgumentException, UnsupportedEncodingException, RemoteException {
    return MessageUtility.formatBytes(rec,p);
  }
  /**
   * Deletes every row for this content hash and key. Errors are printed, not thrown, so the caller
   * cannot tell whether the delete happened.
   */
  public void resetDuplicate(Object message,String key)  throws RemoteException {
    Connection conn=null;
    PreparedStatement ps=null;
    try {
      String md5=getMdId(message);
      conn=getConnection();
      ps=conn.prepareStatement("delete from ZENVIZO_MSGCHK where MD5=? and MKEY=?");
      ps.setString(1,md5);
      ps.setString(2,key);
      ps.executeUpdate();
      ps.close();
      if(!conn.getAutoCommit()) {
        conn.commit();
      }
    } catch(Exception e) {
      e.printStackTrace();
    } finally {
      closeQuietly(ps,conn);
    }
  }
  public boolean isDuplicate(Object message,String key,long timeout)  throws RemoteException
  {
    return isDuplicate(message,key,timeout,false);
  }
  /**
   * When the message is a JMS Message, the queue or topic name and the FileName and ParentName
   * string properties are collected for storage. Other objects store nulls. Any exception,
   * including a null JMS destination, makes the method return false, that is, not a duplicate.
   */
  public boolean isDuplicate(Object message,String key,long timeout,boolean update)  throws RemoteException {

    try {
      String destination=null;
      String fileName=null;
      String directory=null;
      if(message instanceof Message) {
        if(((Message)message).getJMSDestination() instanceof FSQueue) {
          destination=((FSQueue)((Message)message).getJMSDestination()).getQueueName();
        } else if(((Message)message).getJMSDestination() instanceof FSTopic) {
          destination=((FSTopic)((Message)message).getJMSDestination()).getTopicName();
        } else {
          destination=((Message)message).getJMSDestination().toString();
        }
        fileName=((Message)message).getStringProperty("FileName");
        directory=((Message)message).getStringProperty("ParentName");
      }
      return isDuplicate(message,key,timeout,destination,fileName,directory,update);
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    return false;
  }
  /**
   * One row per MD5 and key marks a message as seen until VALIDITY. Example with timeout 60000: a
   * first call at now 1000 inserts VALIDITY 61000 and returns false. A call at 30000 finds the row
   * and returns true. A call at 70000 first purges the row, then inserts a new one and returns
   * false. A row whose VALIDITY equals now is neither purged nor matched. Any failure returns
   * false.
   */
  public boolean isDuplicate(Object message,String key,long timeout,String destination,String fileName,String directory,boolean update)  
    throws RemoteException {
    Connection conn=null;
    PreparedStatement ps=null;
    try {
      String md5=getMdId(message);
      conn=getConnection();
      long now=System.currentTimeMillis();
      // purge expired entries first
      ps=conn.prepareStatement("delete from ZENVIZO_MSGCHK where VALIDITY<?");
      ps.setLong(1,now);
      ps.executeUpdate();
      ps.close();
      ps=conn.prepareStatement("select NBMESS,VALIDITY from ZENVIZO_MSGCHK where MD5=? and MKEY=? and VALIDITY>?");
      ps.setString(1,md5);
      ps.setString(2,key);
      ps.setLong(3,now);
      ResultSet rs=ps.executeQuery();
      if(rs.next()) {
        int nb=rs.getInt(1);
        long val=rs.getLong(2);
        rs.close();
        ps.close();
        // The UPDATE matches on VALIDITY as well, so only the row just read is incremented.
        if(update) {
          ps=conn.prepareStatement("update ZENVIZO_MSGCHK set NBMESS=? where MD5=? and MKEY=? and VALIDITY=?");
          ps.setInt(1,nb+1);
          ps.setString(2,md5);
          ps.setString(3,key);
          ps.setLong(4,val);
          ps.executeUpdate();
          ps.close();
        }
        if(!conn.getAutoCommit()) {
          conn.commit();
        }
        return true;
      }
      rs.close();
      ps.close();
      ps=conn.prepareStatement("insert into ZENVIZO_MSGCHK (MD5,MKEY,VALIDITY,TIMEOUT,DESTINATION,FILENAME,DIRECTORY,NBMESS) values(?,?,?,?,?,?,?,?)");
      ps.setString(1,md5);
      ps.setString(2,key);
      // Validity is absolute epoch milliseconds; the relative timeout is stored too.
      ps.setLong(3,now+timeout);
      ps.setLong(4,timeout);
      ps.setString(5,destination);
      ps.setString(6,fileName);
      ps.setString(7,directory);
      ps.setInt(8,1);
      ps.executeUpdate();
      ps.close();
      if(!conn.getAutoCommit()) {
        conn.commit();
      }
    } catch(Exception e) {
      e.printStackTrace();
    } finally {
      closeQuietly(ps,conn);
    }
    return false;
  }
  /**
   * Each close is attempted separately, so a failure closing the statement still lets the
   * connection close.
   */
  private void closeQuietly(PreparedStatement ps,Connection conn) {
    try {
      if(ps != null) {
        ps.close();
      }
    } catch(SQLException e) {
      e.printStackTrace();
    }
    try {
      if(conn != null) {
        closeConnection(conn);
      }
    } catch(SQLException e) {
      e.printStackTrace();
    }
  }
  /**
   * Produces the lowercase hex MD5 of the message content, always 32 characters.
   */
  private String getMdId(Object message) throws Exception
  {
    MessageDigest md=MessageDigest.getInstance("MD5");
    byte[] id=null;
    if(message instanceof TextMessage) {
      // The text is encoded with the platform default charset, so the same text can hash
      // differently under different JVM charsets.
      id=md.digest(((TextMessage)message).getText().getBytes());
    } else if(message instanceof BytesMessage) {
      byte[] buff=new byte[4096];
      int len=-1;
      // Reads the body in 4096-byte chunks until readBytes returns -1. This advances the message's
      // read position, so the body is left at its end.
      while((len=((BytesMessage)message).readBytes(buff))>0) {
        md.update(buff,0,len);
      }
      id=md.digest();
    } else if(message instanceof String) {
      id=md.digest(((String)message).getBytes());
    } else if(message instanceof byte[]) {
      id=md.digest((byte[])message);
    } else {
      // Any other object is hashed through its serialized bytes.
      id=md.digest(Serialization.getByteBuffer(message));
    }
    StringBuffer sb=new StringBuffer();
    for(int i=0;id!=null && i<id.length;i++) {
      // Masking with 0xff turns the signed byte into 0 to 255; for example, byte -1 becomes "ff",
      // and byte 10 becomes "a", padded below to "0a".
      String str=Integer.toString((int)id[i]&0xff,16);
      if(str.length()==1)
      {
        sb.append("0");
      }
      sb.append(str);
    }
    return sb.toString();
  }

  }

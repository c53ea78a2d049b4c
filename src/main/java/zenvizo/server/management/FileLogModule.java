/*
 * Exposes a file log's configuration and lifecycle as a JMX MBean. The constructor builds the
 * MBeanInfo with three read-write attributes (file, rotateSize, keepLog) and the rotate and view
 * operations, then registers an ObjectName and stores it back on the LogWriterConfig. Each
 * attribute getter scans the config's ConfigProperty array under a read lock. Each setter changes
 * that array under a write lock, saves the server configuration, and pushes the value into the
 * running FileLog held as the config's content. start, stop and rotate act on that FileLog
 * directly, and view reads the log file from disk and returns the last matching events.
 */
package zenvizo.server.management;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ObjectName;

import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.server.deploy.runtime.LogWriterConfig;
import zenvizo.server.log.FileLog;
import zenvizo.server.log.LogEvent;
import zenvizo.server.log.LogFileIterator;

import tyrex.concurrency.LockMode;
import tyrex.concurrency.LockNotHeldException;
import tyrex.concurrency.LockSet;

/**
 * The management module for a file log.
 */
public class FileLogModule extends StateManagement
{
  /**
   * Looked up from manager under the name "config". Getters take it in Read mode and setters in
   * Write mode, inside the per-instance synchronized monitor, and setters release it before
   * rethrowing a failure.
   */
  LockSet configLock = manager.getLock( "config" );

  /**
   * Declared readable and writable and not is-style; the names match the getFile/setFile,
   * getRotateSize/setRotateSize and getKeepLog/setKeepLog pairs below.
   */
  static final MBeanAttributeInfo[] attrFLM = {
    new MBeanAttributeInfo( "file", "java.lang.String",
      LocalizedMessages.getString( "FileLog.attr.file" ), true, true, false ),
    new MBeanAttributeInfo( "rotateSize", "java.lang.Integer",
      LocalizedMessages.getString( "FileLog.attr.rotateSize" ), true, true, false ),
    new MBeanAttributeInfo( "keepLog", "java.lang.Boolean",
      LocalizedMessages.getString( "FileLog.attr.keepLog" ), true, true, false )
  };

  /**
   * Upper bound on the events view returns; a request of 0, a negative count or anything above
   * this is served as 100.
   */
  static final int MAX_VIEW_SIZE = 100;


  /**
   * Creates the management module for the specified LogWriterConfig.
   */
  public FileLogModule( MObjectRegistration mor, LogWriterConfig lc, int seq )
  {
    super( mor );
    setTarget(lc);

    MBeanAttributeInfo[] attr = createAttributeArray( attrFLM );
    MBeanConstructorInfo[] constr = new MBeanConstructorInfo[1];
    // Describes the first public constructor found by reflection; this class declares one, the
    // (MObjectRegistration, LogWriterConfig, int) constructor.
    constr[0] = new MBeanConstructorInfo( "", getClass().getConstructors()[0] );
    // TODO what about multiple constructors?
    MBeanOperationInfo[] operFLM = new MBeanOperationInfo[2];
    // rotate takes no parameters and is declared as ACTION because it acts on the running FileLog
    // rather than returning data.
    operFLM[0] = new MBeanOperationInfo( "rotate",
      LocalizedMessages.getString( "FileLog.oper.rotate" ), new MBeanParameterInfo[0], "java.lang.Void",
      MBeanOperationInfo.ACTION );
    // The four parameter descriptions follow the order of view's arguments: size, then event name,
    // level and module, which view receives as name, level and source.
    MBeanParameterInfo[] pi = new MBeanParameterInfo[4];
    pi[0] = new MBeanParameterInfo( "size", "java.lang.Integer",
      LocalizedMessages.getString( "FileLog.para.viewSize" ) );
    pi[1] = new MBeanParameterInfo( "eventName", "java.lang.String",
      LocalizedMessages.getString( "FileLog.para.eventName" ) );
    pi[2] = new MBeanParameterInfo( "eventLevel", "java.lang.String",
      LocalizedMessages.getString( "FileLog.para.level" ) );
    pi[3] = new MBeanParameterInfo( "eventModule", "java.lang.String",
      LocalizedMessages.getString( "FileLog.para.module" ) );
    // view is declared as INFO because it only reads events and hands them back as a LogEvent
    // array.
    operFLM[1] = new MBeanOperationInfo( "view",
      LocalizedMessages.getString( "FileLog.oper.view" ), pi, "zenvizo.server.log.LogEvent[]",
      MBeanOperationInfo.INFO );
    MBeanOperationInfo[] oper = createOperationArray( operFLM );
    // The config's own description is preferred; the localized default is used only when none is
    // set.
    String descr = lc.getDescription();
    if ( descr == null ) {
      descr = LocalizedMessages.getString( "FileLog.descr" );
    }
    MBeanInfo mbi = new MBeanInfo( getClass().getName(), descr,
      attr, constr, oper, new MBeanNotificationInfo[0] );
    super.configure( mbi );
    // A failure recorded by configure aborts construction: the trace is printed, the error is
    // logged for this server, and the constructor throws.
    if ( introspectionError != null ) {
      introspectionError.printStackTrace();
      logIntrospectionError( serverName, "FileLog" );
      throw new IllegalArgumentException( introspectionError.toString() );
    }
    // Builds domain:j2eeType=FileLogModule,name=<config name>/<seq>,J2EEServer=<server>; for a
    // config named server with seq 2 the name key reads server/2.
    StringBuffer sb = new StringBuffer( domainName );
    sb.append( ':' ).append( "j2eeType=FileLogModule,name=" );
    sb.append( lc.getName() ).append( '/' );
    sb.append( Integer.toString( seq ) ).append( ",J2EEServer=" );
    sb.append( serverName );
    try {
      // ObjectName rejects a malformed string, such as one with characters not allowed in a key
      // value; that error is logged and rethrown as IllegalArgumentException.
      setName( new ObjectName( sb.toString() ) );
    } catch ( Exception x ) {
      logNameError( x );
      throw new IllegalArgumentException( x.toString() );
    }
    // Stores the final name on the config only after setName has succeeded.
    lc.setObjectName( getName() );
  }


  // Attribute file

  public synchronized String getFile()
  {
    // Returns the value of the first property named file, or null when the config has no such
    // property.
    LogWriterConfig lc = (LogWriterConfig) target;
    configLock.lock( LockMode.Read );
    ConfigProperty[] cp = lc.getConfigProperty();
    String file = null;
    for ( int i = 0; i < cp.length; i ++ ) {
      if ( "file".equals( cp[i].getConfigPropertyName() ) ) {
        file = (String) cp[i].getConfigPropertyValue();
        break;
      }
    }
    // A LockNotHeldException on release is ignored, so the getter still returns the value it read.
    try { configLock.unlock( LockMode.Read ); } catch ( LockNotHeldException x ) { }
    return file;
  }


  /**
   * Only an existing file property is updated; if the config has none, nothing is saved or applied
   * and the call returns quietly.
   */
  public synchronized void setFile( String file )
  {
    LogWriterConfig lc = (LogWriterConfig) target;
    configLock.lock( LockMode.Write );
    ConfigProperty[] cp = lc.getConfigProperty();
    for ( int i = 0; i < cp.length; i ++ ) {
      if ( "file".equals( cp[i].getConfigPropertyName() ) ) {
        cp[i].setConfigPropertyValue( file );
        // The server configuration is saved before the running FileLog is switched, so if save
        // throws, the live log keeps its old file while the in-memory property already holds the
        // new one.
        try {
          manager.getZenvizoServer().save();
          ((FileLog)lc.getContent()).setFile( file );
        } catch ( Exception x ) {
          // errors are reported to the caller after the lock is released
          try { configLock.unlock( LockMode.Write ); } catch ( LockNotHeldException y ) { }
          // Any failure reaches the JMX caller as IllegalStateException carrying only the message
          // text of the original exception.
          throw new IllegalStateException( x.toString() );
        }
        break;
      }
    }
    try { configLock.unlock( LockMode.Write ); } catch ( LockNotHeldException x ) { }
  }


  // Attribute rotateSize

  public synchronized int getRotateSize()
  {
    LogWriterConfig lc = (LogWriterConfig) target;
    configLock.lock( LockMode.Read );
    ConfigProperty[] cp = lc.getConfigProperty();
    Integer rs = null;
    for ( int i = 0; i < cp.length; i ++ ) {
      if ( "rotateSize".equals( cp[i].getConfigPropertyName() ) ) {
        rs = (Integer) cp[i].getConfigPropertyValue();
        break;
      }
    }
    try { configLock.unlock( LockMode.Read ); } catch ( LockNotHeldException x ) { }
    // A missing property reads as 0, a value setRotateSize itself never stores because it rejects
    // anything below 1000.
    if ( rs != null ) {
      return rs.intValue();
    } else {
      return 0;
    }
  }


  public synchronized void setRotateSize( int rs )
  {
    // Sizes below 1000 are rejected before any lock is taken: 999 throws IllegalArgumentException
    // with message 999, while 1000 is accepted.
    if ( rs < 1000 )
      throw new IllegalArgumentException( Integer.toString( rs ) );
    LogWriterConfig lc = (LogWriterConfig) target;
    configLock.lock( LockMode.Write );
    ConfigProperty[] cp = lc.getConfigProperty();
    boolean found = false;
    for ( int i = 0; i < cp.length; i ++ ) {
      if ( "rotateSize".equals( cp[i].getConfigPropertyName() ) ) {
        cp[i].setConfigPropertyValue( new Integer( rs ) );
        found = true;
        break;
      }
    }
    // When no rotateSize property exists yet, one is appended: a config with 3 properties gets a
    // new 4-entry array with rotateSize at index 3, which replaces the old array on the config.
    if ( !found ) {
      ConfigProperty upd = new ConfigProperty();
      upd.setConfigPropertyName( "rotateSize" );
      upd.setConfigPropertyType( "java.lang.Integer" );
      upd.setConfigPropertyValue( new Integer( rs ) );
      ConfigProperty[] cp2 = new ConfigProperty[cp.length + 1];
      System.arraycopy( cp, 0, cp2, 0, cp.length );
      cp2[cp.length] = upd;
      lc.setConfigProperty( cp2 );
    }
    // Saving and applying happen only after the in-memory config holds the new value, still under
    // the write lock.
    try {
      manager.getZenvizoServer().save();
      ((FileLog)lc.getContent()).setRotateSize( rs );
    } catch ( Exception x ) {
      // errors are reported to the caller after the lock is released
      try { configLock.unlock( LockMode.Write ); } catch ( LockNotHeldException y ) { }
      throw new IllegalStateException( x.toString() );
    }
    try { configLock.unlock( LockMode.Write ); } catch ( LockNotHeldException x ) { }
  }

  // Attribute keepLog

  public synchronized boolean getKeepLog()
  {
    LogWriterConfig lc = (LogWriterConfig) target;
    configLock.lock( LockMode.Read );
    ConfigProperty[] cp = lc.getConfigProperty();
    Boolean val = null;
    for ( int i = 0; i < cp.length; i ++ ) {
      if ( "keepLog".equals( cp[i].getConfigPropertyName() ) ) {
        val = (Boolean) cp[i].getConfigPropertyValue();
        break;
      }
    }
    try { configLock.unlock( LockMode.Read ); } catch ( LockNotHeldException x ) { }
    // An absent keepLog property reads as false.
    if ( val != null )
      return val.booleanValue();
    else
      return false;
  }


  /**
   * Uses the same update-or-append steps as setRotateSize, with no range check because any boolean
   * is accepted; the value is stored as a Boolean.
   */
  public synchronized void setKeepLog( boolean val )
  {
    LogWriterConfig lc = (LogWriterConfig) target;
    configLock.lock( LockMode.Write );
    ConfigProperty[] cp = lc.getConfigProperty();
    boolean found = false;
    for ( int i = 0; i < cp.length; i ++ ) {
      if ( "keepLog".equals( cp[i].getConfigPropertyName() ) ) {
        cp[i].setConfigPropertyValue( new Boolean( val ) );
        found = true;
        break;
      }
    }
    if ( !found ) {
      ConfigProperty upd = new ConfigProperty();
      upd.setConfigPropertyName( "keepLog" );
      upd.setConfigPropertyType( "java.lang.Boolean" );
      upd.setConfigPropertyValue( new Boolean( val ) );
      ConfigProperty[] cp2 = new ConfigProperty[cp.length + 1];
      System.arraycopy( cp, 0, cp2, 0, cp.length );
      cp2[cp.length] = upd;
      lc.setConfigProperty( cp2 );
    }
    try {
      manager.getZenvizoServer().save();
      ((FileLog)lc.getContent()).setKeepLog( val );
    } catch ( Exception x ) {
      // errors are reported to the caller after the lock is released
      try { configLock.unlock( LockMode.Write ); } catch ( LockNotHeldException y ) { }
      throw new IllegalStateException( x.toString() );
    }
    try { configLock.unlock( LockMode.Write ); } catch ( LockNotHeldException x ) { }
  }


  /**
   * Starts the managed component.
   */
  public synchronized void start()
    throws Exception
  {
    // Only a STOPPED or FAILED module can start; starting a RUNNING one throws with that state's
    // name as the message.
    if ( state != STOPPED && state != FAILED ) {
      throw new IllegalStateException( stateNames[state] );
    }
      LogWriterConfig lc = (LogWriterConfig) target;
      ((FileLog)lc.getContent()).start();
      // The state becomes RUNNING only after FileLog.start returns, so a start that throws leaves
      // the previous state.
      state = RUNNING;
  }


  /**
   * Starts the managed component and all it's children.
   */
  public synchronized void startRecursive()
    throws Exception
  {
    // No children are started here; this just delegates to start.
    start();
  }


  /**
   * Stops the managed component.
   */
  public synchronized void stop()
    throws Exception
  {
    // Only a RUNNING module can be stopped; any other state throws with its name as the message,
    // and the state is set to STOPPED only after FileLog.stop returns.
    if ( state != RUNNING ) {
      throw new IllegalStateException( stateNames[state] );
    }
      LogWriterConfig lc = (LogWriterConfig) target;
      ((FileLog)lc.getContent()).stop();
      state = STOPPED;
  }

  /**
   * Rotates the running FileLog directly, without taking the config lock or checking the state.
   */
  public synchronized void rotate()
  {
    LogWriterConfig lc = (LogWriterConfig) target;
    ((FileLog)lc.getContent()).rotate();
  }

  /**
   * Returns the most recent matching log events.
   * @param sz The maximum number of events, limited to MAX_VIEW_SIZE
   * @param name The event name (optional)
   * @param level The event level (optional)
   * @param source The event source (optional)
   * @return An array of log events, or null if there are none
   */
  public LogEvent[] view( Integer sz, String name, String level, String source )
  {
    // The requested count is clamped into 1..100: 0 or -5 give 100, 250 gives 100, and 20 stays
    // 20.
    int size = sz.intValue();
    if ( size <= 0 ) {
      size = MAX_VIEW_SIZE;
    } else if ( size > MAX_VIEW_SIZE ) {
      size = MAX_VIEW_SIZE;
    }
    // view itself is not synchronized; only this read of the file name runs under the monitor and
    // the read lock.
    String lname = getFile();
    File file = new File( lname );
    // A relative name is resolved against zenvizoBase. A bare name such as server.log becomes
    // <base>/logs/server.log, while a name with a separator, such as a/server.log, becomes
    // <base>/a/server.log. Without zenvizoBase the name is left as given.
    if ( !file.isAbsolute() ) {
      String zenvizoBase = DeployDescriptor.zenvizoBase;
      if ( zenvizoBase != null ) {
        StringBuffer lsb = new StringBuffer( zenvizoBase );
        if ( lname.indexOf( File.separatorChar ) < 0 )
          lsb.append( File.separatorChar ).append( "logs" );
        lsb.append( File.separatorChar ).append( lname );
        lname = lsb.toString();
      }
    }
    Properties drop = new Properties();
    drop.put( "object", "MEJB" );
    try {
      // name, level and source are passed straight through, followed by two nulls and the drop
      // properties.
      Iterator it = new LogFileIterator( lname, name, level, source, null, null, drop );
      LinkedList list = new LinkedList();
      // Keeps a sliding window of the newest entries: with size 3 and five matches, each add past
      // three drops the oldest, leaving matches 3, 4 and 5 in file order.
      while ( it.hasNext() ) {
        list.add( it.next() );
        if ( list.size() > size ) {
          list.removeFirst();
        }
      }
      int num = list.size();
      // No matches returns null rather than an empty array.
      if ( num <= 0 )
        return null;
      LogEvent[] events = new LogEvent[ num ];
      for ( int i = 0; i < num; i ++ ) {
        // Each entry is cast to String and parsed by the LogEvent constructor; the output stays
        // oldest first.
        events[i] = new LogEvent( (String) list.get( i ) );
      }
      return events;
    } catch ( Exception x ) {
      // Any failure while reading or parsing is printed and reported as null, the same result as
      // having no events.
      x.printStackTrace();
      return null;
    }
  }
}

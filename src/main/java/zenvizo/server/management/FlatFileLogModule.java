/*
 * Exposes a file log's configuration and lifecycle as a JMX MBean, like FileLogModule but without
 * event viewing. The constructor declares three read-write attributes and the rotate operation,
 * registers an ObjectName under j2eeType=FlatFileLogModule and stores it on the LogWriterConfig.
 * Getters read the config's ConfigProperty array under the manager's "config" lock in Read mode.
 * Setters change the array in Write mode, save the server configuration, and then push the value
 * into the running FileLog that is the config's content. start, stop and rotate act on that
 * FileLog, and view returns null.
 */
package zenvizo.server.management;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ObjectName;

import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.LogWriterConfig;
import zenvizo.server.log.FileLog;
import zenvizo.server.log.LogEvent;

import tyrex.concurrency.LockMode;
import tyrex.concurrency.LockNotHeldException;
import tyrex.concurrency.LockSet;

/**
 * The management module for a flat file log.
 */
public class FlatFileLogModule extends StateManagement
{
  /**
   * Getters take this lock in Read mode and setters in Write mode, inside the synchronized
   * monitor; setters release it before rethrowing a failure.
   */
  LockSet configLock = manager.getLock( "config" );

  /**
   * Each attribute is readable, writable and not is-style, and its name matches a get/set pair
   * below.
   */
  static final MBeanAttributeInfo[] attrFLM = {
    new MBeanAttributeInfo( "file", "java.lang.String",
      LocalizedMessages.getString( "FileLog.attr.file" ), true, true, false ),
    new MBeanAttributeInfo( "rotateSize", "java.lang.Integer",
      LocalizedMessages.getString( "FileLog.attr.rotateSize" ), true, true, false ),
    new MBeanAttributeInfo( "keepLog", "java.lang.Boolean",
      LocalizedMessages.getString( "FileLog.attr.keepLog" ), true, true, false )
  };

  static final int MAX_VIEW_SIZE = 100;


  /**
   * Creates the management module for the specified LogWriterConfig.
   */
  public FlatFileLogModule( MObjectRegistration mor, LogWriterConfig lc, int seq )
  {
    super( mor );
    setTarget(lc);

    MBeanAttributeInfo[] attr = createAttributeArray( attrFLM );
    MBeanConstructorInfo[] constr = new MBeanConstructorInfo[1];
    // Describes the first public constructor found by reflection, the only one this class
    // declares.
    constr[0] = new MBeanConstructorInfo( "", getClass().getConstructors()[0] );
    // TODO what about multiple constructors?
    MBeanOperationInfo[] operFLM = new MBeanOperationInfo[1];
    // rotate is the only operation placed in the MBeanInfo, declared as ACTION with no parameters.
    operFLM[0] = new MBeanOperationInfo( "rotate",
      LocalizedMessages.getString( "FileLog.oper.rotate" ), new MBeanParameterInfo[0], "java.lang.Void",
      MBeanOperationInfo.ACTION );
    MBeanParameterInfo[] pi = new MBeanParameterInfo[4];
    pi[0] = new MBeanParameterInfo( "size", "java.lang.Integer",
      LocalizedMessages.getString( "FileLog.para.viewSize" ) );
    pi[1] = new MBeanParameterInfo( "eventName", "java.lang.String",
      LocalizedMessages.getString( "FileLog.para.eventName" ) );
    pi[2] = new MBeanParameterInfo( "eventLevel", "java.lang.String",
      LocalizedMessages.getString( "FileLog.para.level" ) );
    pi[3] = new MBeanParameterInfo( "eventModule", "java.lang.String",
      LocalizedMessages.getString( "FileLog.para.module" ) );
    // The operation list passed on holds rotate alone, so view is not declared as an MBean
    // operation.
    MBeanOperationInfo[] oper = createOperationArray( operFLM );
    String descr = lc.getDescription();
    if ( descr == null ) {
      descr = LocalizedMessages.getString( "FileLog.descr" );
    }
    MBeanInfo mbi = new MBeanInfo( getClass().getName(), descr,
      attr, constr, oper, new MBeanNotificationInfo[0] );
    super.configure( mbi );
    // A failure recorded by configure is printed, logged under FlatFileLog, and aborts
    // construction with IllegalArgumentException.
    if ( introspectionError != null ) {
      introspectionError.printStackTrace();
      logIntrospectionError( serverName, "FlatFileLog" );
      throw new IllegalArgumentException( introspectionError.toString() );
    }
    // With a config named server and seq 1, the key part reads
    // j2eeType=FlatFileLogModule,name=server/1,J2EEServer=<server>.
    StringBuffer sb = new StringBuffer( domainName );
    sb.append( ':' ).append( "j2eeType=FlatFileLogModule,name=" );
    sb.append( lc.getName() ).append( '/' );
    sb.append( Integer.toString( seq ) ).append( ",J2EEServer=" );
    sb.append( serverName );
    try {
      // A string ObjectName cannot parse is logged and turned into IllegalArgumentException, so
      // the config never receives a name.
      setName( new ObjectName( sb.toString() ) );
    } catch ( Exception x ) {
      logNameError( x );
      throw new IllegalArgumentException( x.toString() );
    }
    // The name is written back to the config only after setName has succeeded.
    lc.setObjectName( getName() );
  }


  // Attribute file

  public synchronized String getFile()
  {
    // Returns the first file property's value, or null when the config has none.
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
    // A LockNotHeldException on release is swallowed so the value read is still returned.
    try { configLock.unlock( LockMode.Read ); } catch ( LockNotHeldException x ) { }
    return file;
  }


  /**
   * Only an existing file property is changed; without one, nothing is saved or applied and no
   * error is raised.
   */
  public synchronized void setFile( String file )
  {
    LogWriterConfig lc = (LogWriterConfig) target;
    configLock.lock( LockMode.Write );
    ConfigProperty[] cp = lc.getConfigProperty();
    for ( int i = 0; i < cp.length; i ++ ) {
      if ( "file".equals( cp[i].getConfigPropertyName() ) ) {
        cp[i].setConfigPropertyValue( file );
        // The configuration is saved first; if save throws, the running FileLog is not switched,
        // though the in-memory property already holds the new name.
        try {
          manager.getZenvizoServer().save();
          ((FileLog)lc.getContent()).setFile( file );
        } catch ( Exception x ) {
          // errors are reported to the caller after the lock is released
          try { configLock.unlock( LockMode.Write ); } catch ( LockNotHeldException y ) { }
          // Failures are rethrown as RuntimeException with the original exception as the cause,
          // keeping its stack trace for the caller.
          throw new RuntimeException( x.toString(), x );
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
    // A missing property reads as 0.
    if ( rs != null ) {
      return rs.intValue();
    } else {
      return 0;
    }
  }


  public synchronized void setRotateSize( int rs )
  {
    // Values below 1000 are refused before locking, for example 500 throws
    // IllegalArgumentException with message 500.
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
    // A missing rotateSize is appended as a new Integer property: two existing properties become a
    // three-entry array with rotateSize last.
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
    // Runs only after the config array holds the new value, still under the write lock.
    try {
      manager.getZenvizoServer().save();
      ((FileLog)lc.getContent()).setRotateSize( rs );
    } catch ( Exception x ) {
      // errors are reported to the caller after the lock is released
      try { configLock.unlock( LockMode.Write ); } catch ( LockNotHeldException y ) { }
      throw new RuntimeException( x.toString(), x );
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
   * Follows the same update-or-append steps as setRotateSize without a range check, storing the
   * value as a Boolean.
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
      throw new RuntimeException( x.toString(), x );
    }
    try { configLock.unlock( LockMode.Write ); } catch ( LockNotHeldException x ) { }
  }


  /**
   * Starts the managed component.
   */
  public synchronized void start()
    throws Exception
  {
    // Only STOPPED or FAILED may start; any other state throws with its name as the message.
    if ( state != STOPPED && state != FAILED ) {
      throw new IllegalStateException( stateNames[state] );
    }
      LogWriterConfig lc = (LogWriterConfig) target;
      ((FileLog)lc.getContent()).start();
      // Set only after FileLog.start returns, so a failing start leaves the state unchanged.
      state = RUNNING;
  }


  /**
   * Starts the managed component and all it's children.
   */
  public synchronized void startRecursive()
    throws Exception
  {
    // Delegates to start; nothing else is started.
    start();
  }


  /**
   * Stops the managed component.
   */
  public synchronized void stop()
    throws Exception
  {
    // Only RUNNING may stop; the state becomes STOPPED only after FileLog.stop returns.
    if ( state != RUNNING ) {
      throw new IllegalStateException( stateNames[state] );
    }
      LogWriterConfig lc = (LogWriterConfig) target;
      ((FileLog)lc.getContent()).stop();
      state = STOPPED;
  }

  /**
   * Rotates the running FileLog directly, with no state check and no config lock.
   */
  public synchronized void rotate()
  {
    LogWriterConfig lc = (LogWriterConfig) target;
    ((FileLog)lc.getContent()).rotate();
  }

  /**
   * Viewing log events is not supported for flat file logs.
   * @return Always null
   */
  public LogEvent[] view( Integer sz, String name, String level, String source )
  {
    // The log file is never read; the arguments are ignored.
    return null;
  }
}

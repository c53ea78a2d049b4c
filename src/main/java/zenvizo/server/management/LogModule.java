/*
 * Exposes the server's logger configuration as a JMX MBean and creates one child MBean for each
 * configured log writer. The constructor builds the MBean metadata, names itself under the server
 * and stores that name in the LogConfig. It then walks the writer configs, registering children
 * into the logWriters map keyed by ObjectName. start, startRecursive and stop drive the manager's
 * logger and move the inherited state, while remove unregisters the children the map recorded.
 */
package zenvizo.server.management;

import java.util.HashMap;
import java.util.Iterator;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;

import zenvizo.server.deploy.runtime.LogConfig;
import zenvizo.server.deploy.runtime.LogWriterConfig;
import zenvizo.server.log.ExecLog;
import zenvizo.server.log.FileLog;
import zenvizo.server.log.FlatFileLog;
import zenvizo.server.log.JdbcLog;
import zenvizo.server.log.MailLog;

import tyrex.concurrency.LockSet;

/**
 * MBean class to provide management of a ZenviZo logger module.
 *
 */
public class LogModule
    extends StateManagement
{


    /**
     * Maps each child's ObjectName to its registered ManagedObject; getLogWriters exposes the keys
     * and remove unregisters the values, and exec writers never appear here.
     */
    HashMap             logWriters;
    /**
     * As a field initializer this runs after super( mor ) returns, so it reads whatever manager
     * the superclass constructor has set.
     */
    LockSet             configLock = manager.getLock( "config" );



    /**
     * The single attribute is readable, not writable, and not an "is" getter, matching
     * getLogWriters.
     */
    static final MBeanAttributeInfo[]  attrLM = {
	new MBeanAttributeInfo( "logWriters", "javax.management.ObjectName[]",
				LocalizedMessages.getString( "LogModule.attr.logWriters" ),
				true, false, false )
    };


    public LogModule( MObjectRegistration mor, LogConfig lc )
    {
	super( mor );
	setTarget( lc );
	MBeanAttributeInfo[]   attr   = createAttributeArray( attrLM );
	MBeanConstructorInfo[] constr = new MBeanConstructorInfo[ 1 ];
	MBeanOperationInfo[]   oper   = null;
	String                 descr;

	// getConstructors returns only public constructors, and this class declares one, so index 0 is
	// the constructor above.
	constr[ 0 ] = new MBeanConstructorInfo( "", getClass().getConstructors()[ 0 ] );
	oper = createOperationArray( oper );
	descr = lc.getDescription();
	if ( descr == null )
	    descr = LocalizedMessages.getString( "LogModule.descr" );
	MBeanInfo mbi = new MBeanInfo( getClass().getName(), descr, attr, constr, oper,
				       new MBeanNotificationInfo[ 0 ] );
	super.configure( mbi );
	// An error recorded during configure aborts construction before the name is set or any writer
	// is registered.
	if ( introspectionError != null ) {
	    introspectionError.printStackTrace();
	    logIntrospectionError( serverName, "LogModule" );
	    throw new IllegalArgumentException( introspectionError.toString() );
	}
	// For domain "D" and server "S" this gives "D:j2eeType=LogModule,name=default,J2EEServer=S";
	// the fixed name allows one such MBean per server name.
	StringBuffer sb = new StringBuffer( domainName );
	sb.append( ':' ).append( "j2eeType=LogModule,name=default" );
	sb.append( ",J2EEServer=" ).append( serverName );
	try {
	    setName( new ObjectName( sb.toString() ) );
	} catch ( Exception x ) {
	    logNameError( x );
	    throw new IllegalArgumentException( x.toString() );
	}
	lc.setObjectName( getName() );
	// The map must exist before registerWriters, which fills it.
	logWriters = new HashMap();
	registerWriters( lc );
    }


    /**
     * The array order follows HashMap iteration, not the config order; with no managed writers it
     * is empty.
     */
    public synchronized ObjectName[] getLogWriters()
	{
	ObjectName[] lw;
	int          i;
	Iterator     it;

	lw = new ObjectName[ logWriters.size() ];
	i = 0;
	it = logWriters.keySet().iterator();
	while ( it.hasNext() ) {
	    lw[ i ] = (ObjectName) it.next();
	    ++i;
	}
	return lw;
    }


    /**
     * Allowed only from STOPPED or FAILED; it passes false to startLogger, where startRecursive
     * passes true, and sets RUNNING only if startLogger returns normally.
     */
    public synchronized void start()
	throws Exception
    {
	if ( state != STOPPED  &&  state != FAILED )
	    throw new IllegalStateException( stateNames[ state ] );
	manager.getLogger().startLogger( false );
	state = RUNNING;
    }


    public synchronized void startRecursive()
	throws Exception
    {
	if ( state != STOPPED  &&  state != FAILED )
	    throw new IllegalStateException( stateNames[ state ] );
	manager.getLogger().startLogger( true );
	state = RUNNING;
    }


    /**
     * Allowed only from RUNNING; state becomes STOPPED only if stopLogger returns normally.
     */
    public synchronized void stop()
	throws Exception
    {
	if ( state != RUNNING )
	    throw new IllegalStateException( stateNames[ state ] );
	manager.getLogger().stopLogger( true );
	state = STOPPED;
    }


    synchronized void remove()
    {
	Iterator it;

	it = logWriters.values().iterator();
	while ( it.hasNext() ) {
	    mObjectRegistration.unregister( (ManagedObject) it.next() );
	}
    }


    /**
     * The order of the instanceof tests decides which branch wins when a writer matches several
     * types: ManagedObject first, then FlatFileLog, ExecLog, FileLog, JdbcLog and MailLog; content
     * of any other type is skipped.
     */
    private void registerWriters( LogConfig lc )
    {
	LogWriterConfig[] lwc;
	int               i;
	FlatFileLogModule lwff;
	FileLogModule     lwf;
	JdbcLogModule     lwj;
	MailLogModule     lwm;
	Object            log;
	ManagedObject     mo;

	lwc = lc.getLogWriterConfig();
	for ( i = 0 ; i < lwc.length ; ++i ) {
	    log = lwc[ i ].getContent();
	    if ( log instanceof ManagedObject ) {
		mo = (ManagedObject) log;
		mObjectRegistration.register( mo );
		// register logs a duplicate name and returns instead of throwing, and the entry is put
		// into the map either way.
		logWriters.put( mo.getName(), mo );
	    } else if ( log instanceof FlatFileLog ) {
		// The loop index is passed as the sequence number, so two writers sharing a config name
		// still get distinct ObjectNames.
		lwff = new FlatFileLogModule( mObjectRegistration, lwc[ i ], i );
		mObjectRegistration.register( lwff );
		logWriters.put( lwff.getName(), lwff );
	    } else if ( log instanceof ExecLog ) {
		// exec logs get no management module
	    } else if ( log instanceof FileLog ) {
		lwf = new FileLogModule( mObjectRegistration, lwc[ i ], i );
		mObjectRegistration.register( lwf );
		logWriters.put( lwf.getName(), lwf );
	    } else if ( log instanceof JdbcLog ) {
		lwj = new JdbcLogModule( mObjectRegistration, lwc[ i ], i );
		mObjectRegistration.register( lwj );
		logWriters.put( lwj.getName(), lwj );
	    } else if ( log instanceof MailLog ) {
		lwm = new MailLogModule( mObjectRegistration, lwc[ i ], i );
		mObjectRegistration.register( lwm );
		logWriters.put( lwm.getName(), lwm );
	    } 
	}
    }

}

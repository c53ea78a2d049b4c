/*
 * Exposes one mail log writer as a JMX MBean whose four string attributes are stored in the writer
 * config's property list. Reads hold the shared "config" lock in read mode. Setters hold it in
 * write mode while they update the config, save the server configuration and then push the value
 * to the live MailLog. start and stop forward to the MailLog held as the config content and move
 * the inherited state.
 */
package zenvizo.server.management;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.ObjectName;

import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.LogWriterConfig;
import zenvizo.server.log.MailLog;

import tyrex.concurrency.LockMode;
import tyrex.concurrency.LockNotHeldException;
import tyrex.concurrency.LockSet;

/**
 * Management module for the mail logging facilities.
 *
 */
public class MailLogModule
    extends StateManagement
{


    /**
     * Looked up under the same "config" name that LogModule uses.
     */
    LockSet configLock = manager.getLock( "config" );

    /**
     * Each attribute is readable and writable, matching the getter and setter pairs below and the
     * property names used in the config.
     */
    static final MBeanAttributeInfo[]  attrFLM = {
	new MBeanAttributeInfo( "smtpHost", "java.lang.String",
			       LocalizedMessages.getString( "MailLog.attr.smtpHost" ),
			       true, true, false ),
	new MBeanAttributeInfo( "from", "java.lang.String",
			       LocalizedMessages.getString( "MailLog.attr.from" ),
			       true, true, false ),
	new MBeanAttributeInfo( "to", "java.lang.String",
			       LocalizedMessages.getString( "MailLog.attr.to" ),
			       true, true, false ),
	new MBeanAttributeInfo( "subject", "java.lang.String",
			       LocalizedMessages.getString( "MailLog.attr.subject" ),
			       true, true, false )
    };

    public MailLogModule( MObjectRegistration mor, LogWriterConfig lc, int seq )
    {
	super( mor );
	setTarget( lc );
	MBeanAttributeInfo[]    attr  = createAttributeArray( attrFLM );
	MBeanConstructorInfo[] constr = new MBeanConstructorInfo[ 1 ];
	String                 descr;

	// The single public constructor declared here is index 0.
	constr[ 0 ] = new MBeanConstructorInfo( "", getClass().getConstructors()[ 0 ] );
	descr = lc.getDescription();
	if ( descr == null )
	    descr = LocalizedMessages.getString( "MailLog.descr" );
	// No operations are declared, only attributes.
	MBeanInfo mbi = new MBeanInfo( getClass().getName(), descr, attr, constr, null,
				       new MBeanNotificationInfo[ 0 ] );
	super.configure( mbi );
	if ( introspectionError != null ) {
	    introspectionError.printStackTrace();
	    logIntrospectionError( serverName, "MailLog" );
	    throw new IllegalArgumentException( introspectionError.toString() );
	}
	// Config name "mail", seq 2, domain "D" and server "S" give
	// "D:j2eeType=MailLogModule,name=mail/2,J2EEServer=S".
	StringBuffer sb = new StringBuffer( domainName );
	sb.append( ':' ).append( "j2eeType=MailLogModule,name=" );
	sb.append( lc.getName() ).append( '/' );
	sb.append( Integer.toString( seq ) ).append( ",J2EEServer=" );
	sb.append( serverName );
	try {
	    setName( new ObjectName( sb.toString() ) );
	} catch ( Exception x ) {
	    logNameError( x );
	    throw new IllegalArgumentException( x.toString() );
	}
	lc.setObjectName( getName() );
    }


    public synchronized String getSmtpHost()
    {
	return getStringProperty( "smtpHost" );
    }


    public synchronized String getFrom()
    {
	return getStringProperty( "from" );
    }


    public synchronized String getTo()
    {
	return getStringProperty( "to" );
    }


    public synchronized String getSubject()
    {
	return getStringProperty( "subject" );
    }



    /**
     * Returns the value of the first property with a matching name, or null if none matches; a
     * LockNotHeldException on unlock is ignored.
     */
    private String getStringProperty( String name )
    {
	LogWriterConfig lc = (LogWriterConfig) target;
	ConfigProperty  cp[];
	String          value;
	int             i;

	configLock.lock( LockMode.Read );
	cp = lc.getConfigProperty();
	value = null;
	for ( i = 0 ; i < cp.length ; ++i ) {
	    if ( name.equals( cp[ i ].getConfigPropertyName() ) ) {
		value = (String) cp[ i ].getConfigPropertyValue();
		break;
	    }
	}
	try {
	    configLock.unlock( LockMode.Read );
	} catch ( LockNotHeldException x ) { }
	return value;
    }


    /**
     * Order: change the config property, save the server config, then update the live MailLog, all
     * under the write lock. Any exception from save or the live update is rethrown as an
     * IllegalStateException once the write lock is released. If save throws, the live log keeps
     * its old value while the in-memory config already holds the new one.
     */
    public synchronized void setSmtpHost( String smtpHost )
    {
	configLock.lock( LockMode.Write );
	setStringProperty( "smtpHost", smtpHost );
	try {
	    manager.getZenvizoServer().save();
	    ((MailLog) ((LogWriterConfig) target).getContent()).setSmtpHost( smtpHost );
	} catch ( Exception x ) {
	    throw new IllegalStateException( x.toString() );
	} finally {
	    try {
		configLock.unlock( LockMode.Write );
	    } catch ( LockNotHeldException x ) { }
	}
    }


    /**
     * Same lock, save and live-update order and failure handling as setSmtpHost.
     */
    public synchronized void setFrom( String from )
    {
	configLock.lock( LockMode.Write );
	setStringProperty( "from", from );
	try {
	    manager.getZenvizoServer().save();
	    ((MailLog) ((LogWriterConfig) target).getContent()).setFrom( from );
	} catch ( Exception x ) {
	    throw new IllegalStateException( x.toString() );
	} finally {
	    try {
		configLock.unlock( LockMode.Write );
	    } catch ( LockNotHeldException x ) { }
	}
    }


    /**
     * Same lock, save and live-update order and failure handling as setSmtpHost.
     */
    public synchronized void setTo( String to )
    {
	configLock.lock( LockMode.Write );
	setStringProperty( "to", to );
	try {
	    manager.getZenvizoServer().save();
	    ((MailLog) ((LogWriterConfig) target).getContent()).setTo( to );
	} catch ( Exception x ) {
	    throw new IllegalStateException( x.toString() );
	} finally {
	    try {
		configLock.unlock( LockMode.Write );
	    } catch ( LockNotHeldException x ) { }
	}
    }



    /**
     * Same lock, save and live-update order and failure handling as setSmtpHost.
     */
    public synchronized void setSubject( String subject )
    {
	configLock.lock( LockMode.Write );
	setStringProperty( "subject", subject );
	try {
	    manager.getZenvizoServer().save();
	    ((MailLog) ((LogWriterConfig) target).getContent()).setSubject( subject );
	} catch ( Exception x ) {
	    throw new IllegalStateException( x.toString() );
	} finally {
	    try {
		configLock.unlock( LockMode.Write );
	    } catch ( LockNotHeldException x ) { }
	}
    }


    /**
     * Takes no lock itself; every caller holds the write lock. It updates the first matching
     * property in place, or else appends a new java.lang.String property in a copy one element
     * longer. For example, three properties with no "to" become four, with "to" last.
     */
    private void setStringProperty( String name, String value )
    {
	LogWriterConfig lc = (LogWriterConfig) target;
	ConfigProperty  cp[];
	ConfigProperty  upd;
	ConfigProperty  cp2[];
	int             i;
	boolean         found;

	cp = lc.getConfigProperty();
	found = false;
	for ( i = 0 ; i < cp.length ; ++i ) {
	    if ( name.equals( cp[ i ].getConfigPropertyName() ) ) {
		found = true;
		cp[ i ].setConfigPropertyValue( value );
		found = true;
		break;
	    }
	}
	if ( ! found ) {
	    upd = new ConfigProperty();
	    upd.setConfigPropertyName( name );
	    upd.setConfigPropertyType( "java.lang.String" );
	    upd.setConfigPropertyValue( value );
	    cp2 = new ConfigProperty[ cp.length + 1 ];
	    System.arraycopy( cp, 0, cp2, 0, cp.length );
	    cp2[ cp.length ] = upd;
	    lc.setConfigProperty( cp2 );
	}
    }



    /**
     * Allowed only from STOPPED or FAILED; state becomes RUNNING only after MailLog.start returns.
     */
    public synchronized void start()
	throws Exception
    {
	if ( state != STOPPED  &&  state != FAILED )
	    throw new IllegalStateException( stateNames[ state ] );
	LogWriterConfig lc = (LogWriterConfig) target;
	((MailLog) lc.getContent()).start();
	state = RUNNING;
    }


    public synchronized void startRecursive()
	throws Exception
    {
	// A mail writer has no child modules, so the recursive start is the plain start.
	start();
    }


    public synchronized void stop()
	throws Exception
    {
	// Allowed only from RUNNING; state becomes STOPPED only after MailLog.stop returns.
	if ( state != RUNNING )
	    throw new IllegalStateException( stateNames[ state ] );
	LogWriterConfig lc = (LogWriterConfig) target;
	((MailLog) lc.getContent()).stop();
	state = STOPPED;
    }


}

/*
 * Owns this server's JMX MBeanServer and is the path through which management objects are
 * registered and unregistered. The constructor creates an MBeanServer named after the domain, and
 * register() then builds and registers the J2EEDomain and J2EEServer roots. Registered objects
 * that implement UpdateListener are also kept in a synchronized map by ObjectName, and updated()
 * routes each event to the listener it names. createObjectName builds and assigns names for
 * applications, connectors and JDBC resources, while dump renders the MBean tree as nested tagged
 * text.
 */
package zenvizo.server.management;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import zenvizo.server.Manager;
import zenvizo.server.deploy.runtime.EnterpriseApplication;
import zenvizo.server.deploy.runtime.JdbcResource;
import zenvizo.server.deploy.runtime.JdbcXaResource;
import zenvizo.server.deploy.runtime.NamedDescription;
import zenvizo.server.deploy.runtime.RtConnector;
import zenvizo.util.LogRecord;

/**
 * This class is responsible to register all the management objects.
 *
 */
public class MObjectRegistration
    implements UpdateListener
{


    Manager         manager;
    PrintWriter     logWriter;
    /**
     * This shared record is refilled by log(); logNameError fetches its own record from the
     * manager instead.
     */
    LogRecord       logRecord;
    MBeanServer     mBeanServer;
    J2EEDomain      domain;
    J2EEServer      jserv;
    /**
     * A synchronized map from ObjectName to UpdateListener, filled by register and emptied by
     * unregister and tryUnregister.
     */
    Map             listeners;
    String          domainName;
    String          serverName;


    public MObjectRegistration( Manager mgr )
    {
	manager    = mgr;
	logWriter  = manager.getLogWriter();
	logRecord  = manager.getLogRecord();
	domainName = manager.getZenvizoServer().getDomainName();
	serverName = manager.getZenvizoServer().getName();
	try {
	    // If creation fails, the error is logged, no exception escapes, and mBeanServer stays
	    // null.
	    mBeanServer = MBeanServerFactory.createMBeanServer( domainName );
	} catch ( Exception x ) {
	    logRecord.fill( "fatal-error", "manager.management-error" );
	    logRecord.setError( x );
	    logWriter.print( logRecord );
	    logWriter.flush();
	}
	listeners = Collections.synchronizedMap( new HashMap() );
    }



    /**
     * Initiate the registrations.
     */

    public void register()
    {
	// on tracks the object currently being registered, so a failure is logged under its name; it
	// is still null if the J2EEDomain constructor throws.
	ObjectName on = null;

	try {
	    domain = new J2EEDomain( this );
	    on = domain.getName();
	    register( domain );
	    jserv = new J2EEServer( this );
	    on = jserv.getName();
	    // The server is attached to the domain before it is registered itself.
	    domain.addJ2EEServer( jserv );
	    register( jserv );
	} catch ( Exception x ) {
	    x.printStackTrace();
	    log( on, x );
	}
    }



    public Manager getManager()
    {
	return manager;
    }


    public MBeanServer getMBeanServer()
    {
	return mBeanServer;
    }

    
    public void register( ManagedObject obj )
    {
	ObjectName on = obj.getName();

	// A duplicate name is logged and ignored rather than thrown, so callers carry on.
	if ( mBeanServer.isRegistered( on ) ) {
	    InstanceAlreadyExistsException mx = new InstanceAlreadyExistsException( "already registered:"
										    + on.toString() );
	    log( on, mx );
	    mx.printStackTrace();
	    return;
	}
	// The listener is added before registerMBean and removed again if registration throws, so the
	// map keeps no entry for a failed registration.
	if ( obj instanceof UpdateListener )
	    listeners.put( on, obj );
	try {
	    mBeanServer.registerMBean( obj, on );
	} catch ( Exception x ) {
	    log( on, x );
	    listeners.remove( on );
	}
    }


    public void unregister( ManagedObject obj )
    {
	// A null object is ignored; registration failures are logged, not thrown.
	if ( obj == null )
	    return;
	ObjectName on = obj.getName();

	if ( obj instanceof UpdateListener )
	    listeners.remove( on );
	try {
	    mBeanServer.unregisterMBean( on );
	} catch ( Exception x ) {
	    log( on, x );
	}
    }


    /**
     * Like unregister, but without the null check and with every error silently discarded.
     */
    public void tryUnregister( ManagedObject obj )
    {
	ObjectName on = obj.getName();

	if ( obj instanceof UpdateListener )
	    listeners.remove( on );
	try {
	    mBeanServer.unregisterMBean( on );
	} catch ( Exception x ) {
	}
    }



    /**
     * An event whose listener name is not in the map raises IllegalArgumentException instead of
     * being dropped.
     */
    public void updated( UpdateEvent evt )
    {
	UpdateListener ul = (UpdateListener) listeners.get( evt.getListenerName() );

	evt.getType();
	if ( ul == null )
	    throw new IllegalArgumentException( evt.getListenerName().toString() );
	ul.updated( evt );
    }


    J2EEDomain getJ2EEDomain()
    {
	return domain;
    }

    public J2EEServer getJ2EEServer()
    {
	return jserv;
    }



    /**
     * Unrecognized types return null. Each branch stores the new name on the object, and a
     * malformed name is logged and rethrown as IllegalArgumentException.
     */
    public ObjectName createObjectName( Object obj )
    {
	ObjectName name = null;

	if ( obj instanceof EnterpriseApplication ) {
	    EnterpriseApplication ea = (EnterpriseApplication) obj;
	    StringBuffer          sn = new StringBuffer( domainName );
	    sn.append( ":j2eeType=J2EEApplication,name=" );
	    // Colons would break the ObjectName syntax inside a key value, so they become '|'; for
	    // example, the path "c:/apps/x" becomes "c|/apps/x".
	    sn.append( ea.getUnixPath().replace( ':', '|' ) ).append( '/' );
	    sn.append( NamedDescription.fixName( ea.getApplicationName() ) );
	    sn.append( ",J2EEServer=" ).append( serverName );
	    try {
		name = new ObjectName( sn.toString() );
	    } catch ( Exception x ) {
		logNameError( x );
		throw new IllegalArgumentException( x.toString() );
	    }
	    ea.setObjectName( name );
	} else if ( obj instanceof RtConnector ) {
	    RtConnector rt = (RtConnector) obj;
	    StringBuffer sn = new StringBuffer( domainName );
	    sn.append( ":j2eeType=JCAConnectionFactory,name=" );
	    sn.append( rt.getCanonicalJndiName() );
	    sn.append( ",JCAResource=" ).append( rt.getUnixPath().replace( ':', '|' ) );
	    sn.append( ",J2EEServer=" ).append( serverName );
	    try {
		name = new ObjectName( sn.toString() );
	    } catch ( Exception x ) {
		logNameError( x );
		throw new IllegalArgumentException( x.toString() );
	    }
	    rt.setObjectName( name );
	} else if ( obj instanceof JdbcResource ) {
	    JdbcResource  res = (JdbcResource) obj;
	    StringBuffer sn = new StringBuffer( domainName );
	    sn.append( ":j2eeType=JDBCResource,name=" );
	    // The XA check sits inside the JdbcResource branch; for driver "Drv" an XA resource is
	    // named "name=xa-Drv" and any other is named "name=standard-Drv".
	    if ( obj instanceof JdbcXaResource )
		sn.append( "xa-" );
	    else
                sn.append( "standard-" );
            sn.append( res.getDriverName() );
	    sn.append( ",J2EEServer=" ).append( serverName );
	    try {
		name = new ObjectName( sn.toString() );
	    } catch ( Exception x ) {
		logNameError( x );
		throw new IllegalArgumentException( x.toString() );
	    }
	    res.setObjectName( name );

	}

	return name;
    }


    /**
     * Writes through the shared logRecord field; a null on is written as "null".
     */
    private void log( ObjectName on, Exception x )
    {
	logRecord.fill( "fatal-error", "management.registration-error" );
	logRecord.setError( x );
	logRecord.addField( "name", String.valueOf( on ) );
	logWriter.print( logRecord );
	logWriter.flush();
    }


    /**
     * Writes only when fill returns true, using the exception message as the name field.
     */
    private void logNameError( Exception x )
    {
	LogRecord logRecord;

	logRecord = manager.getLogRecord();
	if ( logRecord.fill( "error", "management.name-error" ) ) {
	    logRecord.setError( x );
	    logRecord.addField( "name", x.getMessage() );
	    logWriter.print( logRecord );
	    logWriter.flush();
	}
    }


    /**
     * Only MBeans whose name has the key type=J2EEDomain are dump roots; a query failure appends
     * the exception text instead.
     */
    public String dump()
    {
	StringBuffer sb = new StringBuffer();
	Set          names;
	Iterator     it;

	try {
	    ObjectName dn = new ObjectName( "*:type=J2EEDomain,*" );

	    names = mBeanServer.queryNames( dn, null );
	    it = names.iterator();
	while ( it.hasNext() )
	    dump( (ObjectName) it.next(), sb, "" );
	} catch ( Exception x ) {
	    x.printStackTrace();
	    sb.append( x.toString() );
	}
	return sb.toString();
    }

    /**
     * Attributes holding ObjectName[] are expanded recursively one space deeper, nulls print as
     * null and other values use toString. An exception stops the remaining attributes of that
     * MBean but still closes its element.
     */
    private void dump( ObjectName name, StringBuffer sb, String tab )
    {
	MBeanInfo         moi;
	MBeanAttributeInfo[] atts;
	ObjectName[]         on;
	Object            val;
	String            initab = tab;
	
	sb.append(tab).append('<').append(name.toString()).append(">\n");
	tab = tab + " ";
	try {
	    moi = mBeanServer.getMBeanInfo(name);
	    atts = moi.getAttributes();
	    for (int i = 0; i < atts.length; i++) {
		val = mBeanServer.getAttribute(name, atts[i].getName());
		if (val == null) {
		    sb.append(tab).append('<').append(atts[i].getName());
		    sb.append(">null</").append(atts[i].getName()).append(">\n");
		} else if (val instanceof ObjectName[]) {
		    on = (ObjectName[]) val;
		    for (int j = 0; j < on.length; j++)
			dump(on[j], sb, tab);
		} else {
		    sb.append(tab).append('<').append(atts[i].getName());
		    sb.append(">").append(val.toString()).append("</");
		    sb.append(atts[i].getName()).append(">\n");
		}
	    }
	}
	catch (Exception x) {
	    x.printStackTrace();
	    sb.append(tab).append("<error>").append( x.toString() ).append( "</error>\n" );
	}
	sb.append(initab).append("</").append(name.toString()).append(">\n");
    }


    /**
     * Returns -1 on any failure, including an unknown MBean or a missing or non-Integer state
     * attribute.
     */
    int getState( ObjectName on )
    {
	int state;

	try {
	    state = ((Integer) mBeanServer.getAttribute( on, "state" )).intValue();
	} catch ( Exception x ) {
	    x.printStackTrace();
	    state = -1;
	}
	return state;
    }

}

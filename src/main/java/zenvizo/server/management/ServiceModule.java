/*
 * Represents a deployed service jar as a JMX J2EEModule and keeps one ServiceBean child per
 * service in it. The constructor sets the given state first, then configures and names the module
 * and writes that name back onto the jar. It then creates a child for each RtService, and each
 * child starts in the module's state. Children live in the services map keyed by ObjectName, and
 * updated adds or drops them on deployment events. start touches only the module's own state,
 * while startRecursive and stop also walk the children, and reload passes the jar to
 * manager.updateJar.
 */
package zenvizo.server.management;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ObjectName;

import zenvizo.server.deploy.runtime.EnterpriseApplication;
import zenvizo.server.deploy.runtime.ObjectNaming;
import zenvizo.server.deploy.runtime.RtServerObject;
import zenvizo.server.deploy.runtime.RtService;
import zenvizo.server.deploy.runtime.RtServiceJar;

import tyrex.concurrency.LockSet;

public class ServiceModule
    extends J2EEModule
    implements UpdateListener
{

    /**
     * Child ServiceBeans keyed by their ObjectName; createService adds entries and updated removes
     * them.
     */
    HashMap services;

    LockSet configLock;

    static final MBeanAttributeInfo[] attrSrv =
    {
        new MBeanAttributeInfo( "services", "javax.management.ObjectName[]",
                                LocalizedMessages.getString ("serviceModule.attr.services"), true, false, false ),

    };

    static final MBeanOperationInfo[] operReload =
    {
        new MBeanOperationInfo( "reload", LocalizedMessages.getString ("ServiceModule.oper.reload"),
                                new MBeanParameterInfo[0], "java.lang.Void",
                                MBeanOperationInfo.ACTION )
    };

    public ServiceModule( MObjectRegistration mor, RtServiceJar rjar, int state )
    {
        super( mor );
        // Set first because createService copies the module's state onto each child created at the
        // end of the constructor.
        setState( state );
        configLock = manager.getLock( "config" );

        setTarget( rjar );
        MBeanAttributeInfo[] attr = createAttributeArray( attrSrv );
        MBeanConstructorInfo[] constr = new MBeanConstructorInfo[] 
        { 
            new MBeanConstructorInfo( "", getClass().getConstructors()[0] ) 
        };
        MBeanOperationInfo[] oper = createOperationArray( operReload );
        String descr = rjar.getServiceJar().getDescription();
        if (descr==null) descr = "";
        MBeanInfo mbi = new MBeanInfo( getClass().getName(),descr, attr, constr, oper, new MBeanNotificationInfo[0] );

        super.configure( mbi );
        String path = rjar.getUnixPath();
        if( introspectionError != null )
        {
            introspectionError.printStackTrace();
            logIntrospectionError(this.serverName, "ServiceModule:" + path);
            throw new IllegalArgumentException( introspectionError.toString() );
        }

        StringBuffer sb = new StringBuffer( domainName );
        sb.append( ':' ).append( "j2eeType=ServiceModule,name=" );
        // For path "C:/apps/mail.jar" and module id "mail" the name key becomes
        // "C|/apps/mail.jar/mail", since ObjectName values cannot hold an unquoted ':'.
        sb.append( path.replace( ':', '|' ) ).append( '/' ).append( rjar.getModuleId() );
        EnterpriseApplication ea = rjar.getEnterpriseApplication();
        if( ea != null )
        {
            sb.append( ",J2EEApplication=" ).append( ea.getUnixPath().replace( ':', '|' ) ).append( '/' ).append( fixName( ea.getApplicationName() ) );
        }

        sb.append( ",J2EEServer=" ).append( this.serverName );

        try
        {
            setName( new ObjectName( sb.toString() ) );
        }
        catch( Exception x )
        {
            logNameError( x );
            throw new IllegalArgumentException( x.toString() );
        }

        rjar.setObjectName (getName());

        services = new HashMap();

        RtService[] srv = rjar.getRtService();

        // A service whose bean cannot be built is printed and skipped, so the other services still
        // get children.
        for( int i = 0; i < srv.length; i++ )
        {
            try
            {
                createService( srv[i] );
            }
            catch( Exception x )
            {
                x.printStackTrace();
            }
        }
    }

    public synchronized String getDeployementDescriptor()
    {
        return "";
    }

    public synchronized void start()throws Exception
    {
        // Only the module's state changes; no child is started.
        if (this.state!=STOPPED && this.state!=FAILED)
            throw new IllegalStateException (stateNames[this.state]);
        this.state = RUNNING;
    }

    /**
     * The module enters state 1 before any child starts. Each failure is kept, and the last one
     * wins. The method throws only when no child started and at least one failed.
     */
    public synchronized void startRecursive()throws Exception
    {
        if (this.state!=STOPPED && this.state!=FAILED)
            throw new IllegalStateException (stateNames[this.state]);
        Iterator it =  services.values().iterator ();
        boolean started = false;
        Exception last = null;
        this.state = RUNNING;
        while (it.hasNext ())
        {
            try
            {
                ServiceBean sb = (ServiceBean)it.next ();
                sb.start ();
                started = true;
            }
            catch (Exception e)
            {
                // Each failure is also stored in error, and the module stays RUNNING even when the
                // method throws. With services A failing and B starting, started is true, nothing
                // is thrown and error holds A's failure; with no services at all, nothing is
                // thrown.
                error = e;
                last = e;
            }
        }
        if (!started && last != null)
            throw last;
    }

    public synchronized void stop()throws Exception
    {
        if (this.state!=RUNNING)
            throw new IllegalStateException (stateNames[this.state]);
        // Mirrors startRecursive, except that failures are printed and the state becomes STOPPED
        // after the loop whatever the children did. If every child fails, the last failure is
        // thrown after that state change; with no children nothing is thrown.
        Iterator it =  services.values().iterator ();
        boolean stopped = false;
        Exception last = null;
        while (it.hasNext ())
        {
            try{
                ServiceBean sb = (ServiceBean)it.next ();
                sb.stop ();
                stopped = true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                error = e;
                last = e;
            }
        }
        this.state = STOPPED;
        if (!stopped && last != null)
            throw last;
    }

    public synchronized ObjectName[] getServices()
    {
        // Keys are copied in HashMap iteration order, which is not sorted.
        ObjectName on[] = new ObjectName[services.size()];

        int i = 0;

        Iterator it = services.keySet().iterator();

        while (it.hasNext())
        {
            Object obj = it.next();

            on[i] = (ObjectName)obj;

            i++;
        }

        return on;
    }

    synchronized void remove()
    {
        int i = 0;
        // Unregisters each child; the map keeps its entries.
        Iterator it = services.entrySet().iterator();

        while (it.hasNext())
        {
            Map.Entry e = (Map.Entry)it.next();
            ManagedObject mo = (ManagedObject)e.getValue();
            this.mObjectRegistration.unregister(mo);
            i++;
        }
    }

    public synchronized void updated( UpdateEvent evt )
    {
        int type = evt.getType();
        ObjectNaming src = (ObjectNaming)evt.getSource();

        // A FAILED event still creates and registers a child so the service is visible, then marks
        // it FAILED with the event detail.
        if( type == UpdateEvent.CREATED || type == UpdateEvent.FAILED )
        {
            ServiceBean mo = createService( (RtService)src );
            if (type == UpdateEvent.FAILED && mo != null)
            {
                mo.setState(FAILED);
                mo.setFailure(evt.getDetail());
            }
        }
        else if( type == UpdateEvent.REMOVED )
        {
            // The key is the object name that ServiceBean's constructor stored on the RtService;
            // an unknown name removes nothing and unregisters nothing.
            ManagedObject mo = (ManagedObject)services.remove( ( (RtServerObject)src ).getObjectName() );
            if( mo != null )
            {
                this.mObjectRegistration.unregister(mo);
            }
        }
    }

    private ServiceBean createService( RtService srv )
    {
        ServiceBean mbean = new ServiceBean(mObjectRegistration, srv);
        ObjectName on = mbean.getName();
        // The child takes the module's current state and is registered before it enters the map,
        // so a throwing registration leaves the map unchanged.
        mbean.setState(state);
        this.mObjectRegistration.register(mbean);
        services.put(on, mbean);
        return mbean;
    }

    /**
     * Jars whose name contains zenvizo/server/system are refused. Update failures are printed and
     * rethrown.
     */
    public synchronized void reload() throws Exception
    {

        RtServiceJar old = (RtServiceJar)target;
        String jarPath = old.getName();
        // A plain substring test, so "apps/zenvizo/server/system/x.jar" is refused; the check runs
        // before any update is attempted.
        if (jarPath.indexOf("zenvizo/server/system") != -1)
            throw new IllegalArgumentException("System Application");
        try
        {
            RtServiceJar upd = (RtServiceJar)manager.updateJar(old);
            if (upd != null)
            {
            }
        } catch (Exception x)
        {
            x.printStackTrace();
            throw x;
        }
    }

}

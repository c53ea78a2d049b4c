/*
 * Represents a deployed resource adapter module as a JMX J2EEModule. The constructor names the
 * module and adds a J2EEApplication key when the connector belongs to an enterprise application.
 * It then creates one ResourceAdapter for the same JCAResource, stores it by object name and
 * registers it. start is unsupported. startRecursive, stop and reload act on the JCAResource's
 * managed connection factories, while setState pushes a STOPPED state down to the adapter.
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
import zenvizo.server.deploy.runtime.NamedDescription;
import zenvizo.server.deploy.runtime.RtConnector;

import tyrex.concurrency.LockSet;

public class ResourceAdapterModule
    extends J2EEModule
{
    /**
     * Adapters keyed by their ObjectName; the constructor adds the single entry.
     */
    HashMap resourceAdapters;

    /**
     * Creation time of this object in milliseconds since the epoch.
     */
    long startTime = System.currentTimeMillis();
    LockSet configLock;

    static final MBeanAttributeInfo[] attrCon =
    {
        new MBeanAttributeInfo( "resourceAdapters", "javax.management.ObjectName[]",
                                LocalizedMessages.getString ("RAModule.attr.resourceAdapters"), true, false, false ),

    };
    static final MBeanOperationInfo[] operReload =
    {
        new MBeanOperationInfo( "reload", LocalizedMessages.getString ("RAModule.oper.reload"),
                                new MBeanParameterInfo[0], "java.lang.Void",
                                MBeanOperationInfo.ACTION )
    };

    JCAResource jcaResource;

    public ResourceAdapterModule( MObjectRegistration mor, final JCAResource jca )
    {
        super( mor );
        super.target = jca.getTarget();
        jcaResource = jca;
        RtConnector rtc = (RtConnector) target;
        MBeanAttributeInfo[] attr = createAttributeArray( attrCon );
        MBeanConstructorInfo[] constr = new MBeanConstructorInfo[] 
        { 
            new MBeanConstructorInfo( "", getClass().getConstructors()[0] ) 
        };
        MBeanOperationInfo[] oper = createOperationArray( operReload );
        String descr = rtc.getConnector().getDescription();
        if (descr==null) descr = "";

        MBeanInfo mbi = new MBeanInfo( getClass().getName(), descr, attr, constr, oper, new MBeanNotificationInfo[0] );

        super.configure( mbi );
        if( introspectionError != null )
        {
            introspectionError.printStackTrace();
            logIntrospectionError(this.serverName, "ResourceAdapterModule:" + rtc.getName());
            throw new IllegalArgumentException( introspectionError.toString() );
        }

        StringBuffer sb = new StringBuffer( domainName );

        sb.append( ":j2eeType=ResourceAdapterModule,name=" );
        // ObjectName values cannot hold an unquoted ':', so a path like "C:/apps/mail.rar" becomes
        // "C|/apps/mail.rar".
        sb.append( rtc.getUnixPath().replace( ':', '|' ) );
        EnterpriseApplication ea = rtc.getEnterpriseApplication();
        // A standalone connector has no enterprise application, so the key is omitted. Otherwise
        // the key is the application's path with the same colon replacement, a '/', and the fixed
        // application name.
        if( ea != null )
            sb.append( ",J2EEApplication=" ).append( ea.getUnixPath().replace( ':', '|' ) ).append( '/' ).append( NamedDescription.fixName( ea.getApplicationName() ) );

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

        // The adapter is built only after this module's name is set, and the map entry is made
        // before registration.
        ResourceAdapter ra = new ResourceAdapter(mObjectRegistration, jca);
        resourceAdapters = new HashMap();
        ObjectName on = ra.getName();
        resourceAdapters.put(on, ra);

        ra.setName(on);
        this.mObjectRegistration.register(ra);
    }

    public void setState(int st)
    {
        super.setState(st);
        // Only STOPPED is passed down to the adapters; other states change the module alone.
        if (st == STOPPED)
        {
            Iterator it = resourceAdapters.values().iterator();
            while (it.hasNext())
            {
                ((ResourceAdapter)it.next()).setState(st);
            }
        }
    }

    public synchronized String getDeployementDescriptor()
    {
        return "";
    }

    public synchronized ObjectName[] getResourceAdapters()
    {
        // Copies the keys in HashMap iteration order, which is not sorted.
        ObjectName on[] = new ObjectName[resourceAdapters.size()];

        Iterator it = resourceAdapters.keySet().iterator();
        int i = 0;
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
        // Unregisters each adapter; the map keeps its entries.
        Iterator it = resourceAdapters.entrySet().iterator();

        while (it.hasNext())
        {
            Map.Entry e = (Map.Entry) it.next();
            ManagedObject mo = (ManagedObject)e.getValue();
            this.mObjectRegistration.unregister(mo);
            i++;
        }
    }

    public synchronized void start()throws Exception
    {
        // Modules are started through startRecursive; this method always throws.
        throw new UnsupportedOperationException("start");
    }

    public synchronized void startRecursive()throws Exception
    {
        // Allowed only from STOPPED or FAILED. Factories start in array order; if one throws, the
        // rest are not started and the state stays as it was.
        if (this.state!=STOPPED && this.state!=FAILED)
            throw new IllegalStateException (stateNames[this.state]);

        JCAManagedConnectionFactory[] mcf = jcaResource.getManagedConnectionFactoryObjects ();
        for (int i=0;i<mcf.length;i++)
        {
            mcf[i].start();
        }
        this.state=RUNNING;
    }

    public synchronized void stop()throws Exception
    {
        // Allowed only from RUNNING; a throwing factory ends the loop and leaves the state
        // RUNNING.
        if (this.state!=RUNNING)
            throw new IllegalStateException (stateNames[this.state]);

        JCAManagedConnectionFactory[] mcf = jcaResource.getManagedConnectionFactoryObjects ();
        for (int i=0;i<mcf.length;i++)
        {
            mcf[i].stop();
        }
        this.state=STOPPED;
    }

    public synchronized void reload()throws Exception
    {
        // No state check; each factory is reloaded in array order and the module state does not
        // change.
        JCAManagedConnectionFactory[] mcf = jcaResource.getManagedConnectionFactoryObjects ();
        for (int i=0;i<mcf.length;i++)
        {
            mcf[i].reload();
        }
    }
}

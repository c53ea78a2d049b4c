/*
 * Represents a resource adapter as a J2EE resource MBean that groups its JCA connection factories,
 * keyed by JNDI name in a synchronized map. Each JCAConnectionFactory adds itself while it is
 * being constructed. removeConnectionFactory drops the entry and unregisters that factory's
 * companion. startRecursive starts every factory before marking the resource RUNNING, whereas
 * start changes only this object's state. stop stops every factory and then marks the resource
 * STOPPED.
 */
package zenvizo.server.management;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;

import zenvizo.server.deploy.runtime.RtConnector;

/**
 * This class implements the JCA resource definition.
 */

public class JCAResource extends J2EEResource
{
    /**
     * SERVICE RELATED
     */
    static final MBeanAttributeInfo[] attrJCA =
    {
        new MBeanAttributeInfo("connectionFactories",
                               "javax.management.ObjectName[]",
                                LocalizedMessages.getString("jcaResource.attr.connectionFactories"),
                               true, false, false),
    };

    /**
     * Maps each JNDI name to its JCAConnectionFactory. The constructor wraps it with
     * Collections.synchronizedMap, so iterating its views requires holding the map's lock.
     */
    Map connectionFactories;
    /**
     * Stays null until setResourceAdapterModule is called.
     */
    ResourceAdapterModule ram;
  
    /**
     * Public constructor
     */
    public JCAResource (MObjectRegistration mor, RtConnector rtc)
    {
        super (mor);
        target = rtc;
        MBeanAttributeInfo[] attr = createAttributeArray (attrJCA);
        MBeanConstructorInfo[] constr = new MBeanConstructorInfo[1];
        constr[0] = new MBeanConstructorInfo ("", 
                                         super.getClass().getConstructors()[0]);
        MBeanOperationInfo[] oper = createOperationArray (null);
        // The description comes from the connector definition, not from any one factory.
        String descr = rtc.getConnector().getDescription();
        if (descr == null) descr = "";
        MBeanInfo mbi = new MBeanInfo (super.getClass().getName(),
                                       descr, attr, constr, oper,
                                       new MBeanNotificationInfo[0]);
        super.configure (mbi);
        // A metadata error stops construction before the map or the name is created.
        if (introspectionError != null)
        {
            introspectionError.printStackTrace();
            logIntrospectionError(serverName, "JCAResource:" + rtc.getName());
            throw new IllegalArgumentException (introspectionError.toString());
        }
        connectionFactories =
            Collections.synchronizedMap (new HashMap());
        StringBuffer sb = new StringBuffer (domainName);
        sb.append(":j2eeType=JCAResource,name=");
        // An unquoted ObjectName value may not contain ':', so the path's colons become '|'. For
        // example, "C:/apps/ra" becomes "C|/apps/ra". The same value fills both the name and
        // ResourceAdapter keys.
        sb.append(rtc.getUnixPath().replace(':', '|'));
        sb.append(",J2EEServer=").append (serverName);
        sb.append(",ResourceAdapter=").append (rtc.getUnixPath().replace(':', '|'));
        try
        {
           setName (new ObjectName (sb.toString()));
        }
        catch (Exception x) {
            // Any failure building the ObjectName is logged and rethrown, so the resource is never
            // left without a name.
            logNameError(x);
            throw new IllegalArgumentException (x.toString());
        }
    }

    /**
     * Return the list of connection Factories.
     * @return an array of <code>ObjectName</code> value
     */
    public ObjectName[] getConnectionFactories()
    {
        ArrayList lst = new ArrayList();
        // A synchronizedMap must be locked by hand while it is iterated, or a concurrent put or
        // remove could break the iteration.
        synchronized (connectionFactories) {
            Iterator it = connectionFactories.values().iterator();
            while (it.hasNext()) {
                JCAConnectionFactory cf = (JCAConnectionFactory) it.next();
                lst.add (cf.getName());
            }
        }
        // An empty map gives a zero-length array, not null.
        return
                    ((ObjectName[]) lst.toArray (new ObjectName[0]));
    }

    /**
     * Add this connection factory to the connection Factories.
     * @param cf a <code>JCAConnectionFactory</code> object.
     */
    void addConnectionFactory (JCAConnectionFactory cf)
    {
        // Putting a factory under an existing JNDI name replaces the earlier entry.
        connectionFactories.put (cf.getJndiName(), cf);
    }

    /**
     * Remove specified connection Factory.
     * @param jndi the jndi name of the connection factory.
     */
    JCAConnectionFactory removeConnectionFactory(String jndi)
    {
        // The JNDI name must be present in the map, because the removed value is used at once.
        JCAConnectionFactory cf = (JCAConnectionFactory)
                                  connectionFactories.remove (jndi);
        cf.remove();
        return cf;
    }

    /**
     * Sets the resource adapter module
     */
    void setResourceAdapterModule (ResourceAdapterModule mod)
    {
        ram = mod;
    }

    /**
     * Returns the resource adapter module
     */
    ResourceAdapterModule getResourceAdapterModule()
    {
        return ram;
    }

    /**
     * Returns the number of connectionFactories.
     */
    int getConnectionFactoriesNumber()
    {
        return connectionFactories.size();
    }

    /**
     * Return the managed connection factories of all the connection factories.
     * @return an array of <code>JCAManagedConnectionFactory</code>
     */
    JCAManagedConnectionFactory[] getManagedConnectionFactoryObjects()
    {
        ArrayList lst = new ArrayList();
        Iterator it = connectionFactories.values().iterator();
        while (it.hasNext()) {
            JCAConnectionFactory cf = (JCAConnectionFactory) it.next();
            lst.add (cf.getManagedConnectionFactoryObject());
        }
        return
                ((JCAManagedConnectionFactory[])
                 lst.toArray (new JCAManagedConnectionFactory[0]));
    }

    /**
     * Change Service State.
     *
     * @exception Exception Can be thrown.
     */
    public synchronized void start()
        throws Exception
    {
        // Only this object's state changes; the factories keep their own states.
        state = RUNNING;
    }


    /**
     * Change Service State and its connectionFactories'state.
     *
     * @exception Exception Can be thrown.
     */
    public synchronized void startRecursive()
        throws Exception
    {
        // Factories start in map order. If one throws, for example because its enterprise
        // application is not running, the rest are skipped and the resource is not marked RUNNING.
        Iterator it = connectionFactories.values().iterator();
        while (it.hasNext()) {
            JCAConnectionFactory cf = (JCAConnectionFactory) it.next();
            cf.start();
        }
        start();
    }

    /**
     * Change Service State and its connectionFactories'state.
     *
     * @exception Exception Can be thrown.
     */
    public synchronized void stop()
        throws Exception
    {
        // If any factory's stop throws, the loop ends and the resource keeps its previous state.
        Iterator it = connectionFactories.values().iterator();
        while (it.hasNext()) {
            JCAConnectionFactory cf = (JCAConnectionFactory) it.next();
            cf.stop();
        }
        state = STOPPED;
    }
}

/*
 * Exposes a deployed connector's connection factory as a JMX managed object, with attributes for
 * its managed connection factory and its live pooled connections, and operations to close one
 * connection or reload the definition. The constructor builds the MBean metadata and takes its
 * object name from the runtime connector. It then creates and registers a companion
 * JCAManagedConnectionFactory and adds itself to the parent JCAResource under its JNDI name. start
 * and stop enable or disable the connector through the manager and set the companion's state to
 * match. getConnections and closeConnection both identify a pooled connection as "jndiName/slot",
 * so a name from the first is accepted by the second.
 */
package zenvizo.server.management;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ObjectName;
import javax.resource.spi.ManagedConnection;

import zenvizo.connector.AbstractManagedConnection;
import zenvizo.connector.DelegateCon;
import zenvizo.connector.manager.ConnectionPool;
import zenvizo.server.deploy.runtime.EnterpriseApplication;
import zenvizo.server.deploy.runtime.RtConnector;
import zenvizo.server.system.management.RAConnection;
import zenvizo.util.LogRecord;

/**
 * This class implements the JCA connection factory definition.
 */

public class JCAConnectionFactory extends StateManagement
{
    /**
     * SERVICE RELATED
     */
    static final MBeanAttributeInfo[] attrCF =
    {
        new MBeanAttributeInfo("managedConnectionFactory",
                               "javax.management.ObjectName",
                                LocalizedMessages.getString("CF.attr.managedConnectionFactory"),
                               true, false, false),
        new MBeanAttributeInfo("connections",
                               "zenvizo.server.system.management.RAConnection[]",
                                LocalizedMessages.getString("CF.attr.connections"),
                               true, false, false),
    };

    /**
     * Jndi name
     */
    String jndiName;

    /**
     * The resource we belong to
     */
    JCAResource jcaResource;

    /**
     * The managed connection factory.
     */
    JCAManagedConnectionFactory managedConnectionFactory;

    /**
     * Public constructor
     */
    public JCAConnectionFactory
    (MObjectRegistration mor,
     JCAResource jca,
     RtConnector rtc)
    {
        super (mor);
        jcaResource     = jca;
        // target holds the RtConnector that later methods cast back. It is set before the
        // companion is built because that constructor takes its own target from cf.getTarget().
        target          = rtc;
        // Both entries in attrCF are readable but not writable; the three booleans are isReadable,
        // isWritable and isIs.
        MBeanAttributeInfo[] attr = createAttributeArray (attrCF);
        MBeanConstructorInfo[] constr = new MBeanConstructorInfo[1];
        // super.getClass() is the runtime class, so the constructor descriptor comes from the
        // first public constructor that reflection reports for the actual class.
        constr[0] = new MBeanConstructorInfo ("", 
                                         super.getClass().getConstructors()[0]);
        // Two operations are advertised: closeConnection, which takes one String name, and reload,
        // which takes none. Both are ACTION operations returning java.lang.Void.
        MBeanOperationInfo[] opCF = new MBeanOperationInfo[2];
        MBeanParameterInfo[] pi = new MBeanParameterInfo[1];
        pi[0] = new MBeanParameterInfo ("name", "java.lang.String",
                                        LocalizedMessages.getString("CF.para.conname"));
        opCF[0] = new MBeanOperationInfo ("closeConnection",
                                          LocalizedMessages.getString("CF.oper.closeConnection"),
                                          pi, "java.lang.Void", 
                                          MBeanOperationInfo.ACTION);

        opCF[1] = new MBeanOperationInfo ("reload", 
                                          LocalizedMessages.getString("CF.oper.reload"),
                                          new MBeanParameterInfo[0],
                                          "java.lang.Void",
                                          MBeanOperationInfo.ACTION);

        MBeanOperationInfo[] oper = createOperationArray (opCF);
        String descr = rtc.getDescription();
        // A missing description becomes an empty string, so the MBeanInfo always carries non-null
        // text.
        if (descr == null) descr = "";
        MBeanInfo mbi = new MBeanInfo (super.getClass().getName(),
                                       descr, attr, constr, oper,
                                       new MBeanNotificationInfo[0]);
        super.configure (mbi);
        // jndiName is read before the error check because the log message below includes it.
        jndiName = rtc.getCanonicalJndiName();
        // If metadata configuration left an error, the constructor fails before naming or
        // registering anything, so the companion factory is never created.
        if (introspectionError != null)
        {
            introspectionError.printStackTrace();
            logIntrospectionError(serverName, "ConnectionFactory:" + jndiName);
            throw new IllegalArgumentException (introspectionError.toString());
        }
        // Unlike the companion, which composes its own name, this object reuses the name already
        // held by the runtime connector.
        setName (rtc.getObjectName());

        // Create and register the ManagedConnectionFactory
        managedConnectionFactory =
            new JCAManagedConnectionFactory (mor, this);
        // The companion is registered through the same registration object; remove() later
        // unregisters it.
        mor.register (managedConnectionFactory);
        // This must come last because the parent map is keyed by getJndiName(), which is only set
        // above. A second factory with the same JNDI name replaces the earlier entry.
        jca.addConnectionFactory (this);
    }

    /**
     * Return the JCA resource Object name.
     * @return an <code>ObjectName</code> value
     */
    ObjectName getJcaResource()
    {
        return jcaResource.getName();
    }

    /**
     * Return the jndi name.
     * @return a <code>String</code> value
     */
    String getJndiName()
    {
        return jndiName;
    }


    /**
     * Change the jcaConnectionFactory state : enable it.
     *
     * @exception Exception Can be thrown.
     */
    public synchronized void start()
        throws Exception
    {
        // Repeated starts while running do nothing, so enableConnector and the log entry run once
        // per transition.
        if (state == RUNNING) return;

        // Check the parent enterprise application state
        RtConnector rtc = (RtConnector) target;
        EnterpriseApplication ea = rtc.getEnterpriseApplication();
        // A connector that belongs to an enterprise application can start only when that
        // application's registered state is RUNNING. A connector with no application skips this
        // check.
        if (ea != null)
        {
            ObjectName on = ea.getObjectName();
            int st = mObjectRegistration.getState (on);
            if (st != RUNNING)
                throw new IllegalStateException (LocalizedMessages.getString("ERR.ea-stopped"));
        }
        // If enabling throws, neither this object nor its companion is marked RUNNING.
        manager.enableConnector ((RtConnector) target);
        // The companion's state is set directly rather than through its start(), which would call
        // back into this method.
        managedConnectionFactory.setState (RUNNING);
        state = RUNNING;

        LogRecord logRecord = manager.getLogRecord();
        PrintWriter logWriter = manager.getLogWriter();
        // The record is printed and flushed only when fill returns true.
        if (logRecord.fill("info", "manager.start-jca"))
        {
            logRecord.addField ("name", ((RtConnector) target).getName());
            logWriter.print (logRecord);
            logWriter.flush();
        }
    }


    /**
     * Change the jcaConnectionFactory state : enable it.
     *
     * @exception Exception Can be thrown.
     */
    public synchronized void startRecursive()
        throws Exception
    {
        // There are no child objects to start, so starting recursively is the same as start().
        start();
    }

    /**
     * Change the jcaConnectionFactory state : disable it.
     *
     * @exception Exception Can be thrown.
     */
    public synchronized void stop()
        throws Exception
    {
        // Unlike start, there is no guard on the current state. Stopping an already stopped
        // factory still calls disableConnector and logs again.
        manager.disableConnector ((RtConnector) target);
        managedConnectionFactory.setState (STOPPED);
        state = STOPPED;

        LogRecord logRecord = manager.getLogRecord();
        PrintWriter logWriter = manager.getLogWriter();
        if (logRecord.fill("info", "manager.stop-jca"))
        {
            logRecord.addField ("name", ((RtConnector) target).getName());
            logWriter.print (logRecord);
            logWriter.flush();
        }
    }
    //
    // SERVICE RELATED
    //

    /**
     * Return the <code>managedConnectionFactory</code> attribute
     *
     * @return the <code>ObjectName</code> of the managed connection factory.
     */
    public ObjectName getManagedConnectionFactory1()
    {
        return managedConnectionFactory.getName();
    }

    /**
     * Return the managed connection factory to be used by the ejb JCA
     * container.
     *
     * @return a <code>JCAManagedConnectionFactory</code> object.
     */
    JCAManagedConnectionFactory getManagedConnectionFactoryObject()
    {
        return managedConnectionFactory;
    }

    /**
     * Forces the connection factory to reload itself from its
     * meta-data definition.
     */
    public void reload()
        throws Exception
    {
        // The companion asks the manager to update the connector from its RtConnector.
        managedConnectionFactory.reload();
    }

    /**
     * Returns the connections of this connector.
     * @return a <code>RAConnection[]</code> with  connections list.
     * @see zenvizo.server.system.management.RAConnection
     * @see zenvizo.connector.manager.ConnectionPool
     */
    public RAConnection[] getConnections()
    {
        // which is fixed to "all", so both the available and the used loops always run.
        String which = "all";
        
        // A connector the manager no longer knows yields null rather than an empty array.
        if (manager.getConnector (jndiName) == null)
            return null;
        // target is refreshed on every call, so the pool lookup uses whatever RtConnector the
        // manager currently holds for this JNDI name.
        target = manager.getConnector (jndiName);
        ConnectionPool pool = (ConnectionPool)
            manager.getPool(((RtConnector) target).getManagedConnectionFactory());
        ArrayList inst = new ArrayList();
        if (pool != null)
        {
            Iterator avail = pool.available();
            Iterator used = pool.used();

            if (which.equals("available") || which.equals("all"))
            {

                while (avail.hasNext())
                {
                    Object mc = avail.next();
                    // The slot comes from the connection itself when it is an
                    // AbstractManagedConnection, otherwise from the pool's mapping. For example,
                    // jndiName "eis/Foo" with slot 3 gives "eis/Foo/3".
                    StringBuffer sb = new StringBuffer (jndiName);
                    sb.append ('/');
                    if (mc instanceof AbstractManagedConnection) {
                        AbstractManagedConnection amc = (AbstractManagedConnection) mc;
                        sb.append (Integer.toString (amc.getSlotNumber()));
                    } else {
                        sb.append (Integer.toString (pool.getMappedSlot(mc)));
                    }
                    // Available connections are built with a null iterator and 0; used ones below
                    // get the execution-threads iterator and 1.
                    RAConnection rac = new RAConnection (sb.toString(), (ManagedConnection) mc, null, 0);
                    inst.add (rac);
                }
            }
            if (which.equals("used") || which.equals("all"))
            {
                while  (used.hasNext())
                {
                    Object mc = used.next();
                    StringBuffer sb = new StringBuffer (jndiName);
                    sb.append ('/');
                    if (mc instanceof AbstractManagedConnection) {
                        AbstractManagedConnection amc = (AbstractManagedConnection) mc;
                        sb.append (Integer.toString (amc.getSlotNumber()));
                    } else {
                        sb.append (Integer.toString (pool.getMappedSlot(mc)));
                    }
                    // A fresh iterator is fetched for each used connection, so no two RAConnection
                    // objects share one that another has already consumed.
                    Iterator it = manager.getPoolManager().executionThreadsIterator();
                    RAConnection rac = new RAConnection (sb.toString(), (ManagedConnection) mc, it, 1);
                    inst.add (rac);
                }
            }
        }
        // No pool, or a pool with no connections, also yields null rather than a zero-length
        // array.
        if (inst.size() == 0)
            return null;
        return (RAConnection[]) inst.toArray (new RAConnection[inst.size()]);
    }

    /**
     * Closes the given connection. The name starts with a slot number
     * (as returned by <code>getConnections()</code>).
     * @param name a <code>String</code> can be found with a <code>getConnections()</code>
     */
    public void closeConnection(String name)
    {
        String cn = name;
        // The JNDI prefix is optional, and anything after the first ':' is ignored. "eis/Foo/3",
        // "3" and "3:x" all select slot 3.
        if (name.startsWith (jndiName + "/"))
            cn = name.substring (jndiName.length() + 1);
        StringTokenizer st = new StringTokenizer (cn, ":");
        String ss = st.nextToken();
        int slot=-1;

        try
        {
            // A non-numeric slot is reported as IllegalArgumentException naming the full input.
            slot = Integer.parseInt (ss);
        }
        catch (Exception x)
        {
            throw new IllegalArgumentException ("No such connection:" + name);
        }

        if (manager.getConnector (jndiName) == null)
            throw new IllegalArgumentException ("No such connection:" + name);
        target = manager.getConnector (jndiName);
        ConnectionPool pool = (ConnectionPool)
            manager.getPool(((RtConnector) target).getManagedConnectionFactory());
        if (pool != null)
        {
            Object mc = null;

            // Available connections are searched first; a match is destroyed and the method
            // returns without looking at used ones.
            Iterator avail = pool.available();
            while (avail.hasNext())
            {
                mc = avail.next();
                if (mc instanceof AbstractManagedConnection) {
                    AbstractManagedConnection amc = (AbstractManagedConnection) mc;
                    if (amc.getSlotNumber() == slot) break;
                } else {
                    if (pool.getMappedSlot(mc) == slot) break;
                }
                // mc is cleared on each non-match, so it is null after a full pass. Without this,
                // the last connection visited would be destroyed.
                mc = null;
            }
            if (mc != null) {
                pool.destroy(mc);
                return;
            }

            Iterator used = pool.used();
            while (used.hasNext())
            {
                mc = used.next();
                if (mc instanceof AbstractManagedConnection) {
                    AbstractManagedConnection amc = (AbstractManagedConnection) mc;
                    if (amc.getSlotNumber() == slot) break;
                } else {
                    if (pool.getMappedSlot(mc) == slot) break;
                }
                mc = null;
            }
            if (mc != null)
            {
                // The match is reported on standard error.
                System.err.println ("FOUND USED:" + mc);
                if (mc instanceof AbstractManagedConnection) {
                    AbstractManagedConnection amc = (AbstractManagedConnection) mc;
                    // A used AbstractManagedConnection gets its force-stop flag set before it is
                    // destroyed.
                    DelegateCon.setForceStop (amc, true);
                    pool.destroy(mc);
                    return;
                } else {
                    // last resort ...
                    pool.destroy(mc);
                    // Any other connection type is still destroyed, but the caller then gets
                    // UnsupportedOperationException naming its class.
                    throw new UnsupportedOperationException(mc.getClass().getName());
                }
            }
        }

        // Reached when no pool exists or no available or used connection has the slot.
        throw new IllegalArgumentException ("No such connection:" + name);
    }

    /**
     * Remove this object.
     */
    synchronized void remove()
    {
        // Called from JCAResource.removeConnectionFactory after the map entry is dropped; only the
        // companion factory is unregistered here.
        mObjectRegistration.unregister (managedConnectionFactory);
    }
}

package zenvizo.server.management;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ObjectName;

import zenvizo.manager.AbstractPool;
import zenvizo.server.deploy.runtime.RtConnector;

/**
 * This class implements the JCAManagedConnectionFactory definition.
 */

public class JCAManagedConnectionFactory extends StateManagement
{
    /**
     * The jndi name of the connector.
     */
    String jndiName;

    /**
     * ConnectionFactory we belong to.
     */
    JCAConnectionFactory jcaConnectionFactory;

    /**
     * attributes
     */
    static final MBeanAttributeInfo[] attrCon =
    {
        new MBeanAttributeInfo("persistence",
                               "java.lang.Integer",
                                LocalizedMessages.getString("MCF.attr.persistence"),
                               true, true, false),
        new MBeanAttributeInfo("waitTime",
                               "java.lang.Integer",
                                LocalizedMessages.getString("MCF.attr.waitTime"),
                               true, true, false),
        new MBeanAttributeInfo("maxConnections",
                               "java.lang.Integer",
                                LocalizedMessages.getString("MCF.attr.maxConnections"),
                               true, true, false),
    };

    /**
     * operations 
     */

    static final MBeanOperationInfo[] operReload =
    {
        new MBeanOperationInfo("reload",
                                LocalizedMessages.getString("MCF.oper.reload"),
                                new MBeanParameterInfo[0],
                                "java.lang.Void",
                                MBeanOperationInfo.ACTION),
    };

    /**
     * Public constructor
     */
    public JCAManagedConnectionFactory
    (MObjectRegistration mor,
     JCAConnectionFactory cf)
    {
        super(mor);
        jcaConnectionFactory = cf;
        // This object is built inside the parent's constructor after the parent set its target, so
        // the RtConnector cast below holds.
        target               = cf.getTarget();
        MBeanAttributeInfo[] attr = createAttributeArray (attrCon);
        MBeanConstructorInfo[] constr = new MBeanConstructorInfo[1];
        constr[0] = new MBeanConstructorInfo ("", 
                                         super.getClass().getConstructors()[0]);
        // reload is the only operation. The three attributes are readable and writable.
        MBeanOperationInfo[] oper = createOperationArray (operReload);

        RtConnector rtc = (RtConnector) target;
        String descr = rtc.getDescription();
        if (descr == null) descr = "";
        MBeanInfo mbi = new MBeanInfo (super.getClass().getName(),
                                       descr, attr, constr, oper,
                                       new MBeanNotificationInfo[0]);
        super.configure (mbi);
        jndiName = rtc.getCanonicalJndiName();
        // Construction aborts the same way as in the parent when configure reports an
        // introspection error.
        if (introspectionError != null)
        {
            introspectionError.printStackTrace();
            logIntrospectionError(serverName, "ManagedConnectionFactory:" + jndiName);
            throw new IllegalArgumentException (introspectionError.toString());
        }
        // Name form: domain:j2eeType=JCAManagedConnectionFactory,name=<jndi>,J2EEServer=<server>.
        // A JNDI name that ObjectName rejects, such as one containing ',' or '=', makes the
        // constructor throw IllegalArgumentException.
        StringBuffer sb = new StringBuffer (domainName);
        sb.append(":j2eeType=JCAManagedConnectionFactory,name=");
        sb.append (jndiName);
        sb.append(",J2EEServer=").append (serverName);
        try
        {
            setName (new ObjectName (sb.toString()));
        }
        catch (Exception x) {
            logNameError(x);
            throw new IllegalArgumentException (x.toString());
        }
    }

    /**
     * Returns the persistence setting of the connector.
     * @return a <code>Integer</code> 
     */
    public synchronized Integer getPersistence ()
    {
        return new Integer (((RtConnector) target).getPersistence());
    }

    /**
     * Sets the persistence setting of the connector and the lease of its pool.
     * @param p a <code>Integer</code> 
     */
    public synchronized void setPersistence (Integer p)
    {
        int val = p.intValue();
        // Negative values are ignored with no change and no exception. A null p throws
        // NullPointerException.
        if (val < 0) return;
        ((RtConnector) target).setPersistence (val);
        // The runtime connector keeps the value even with no pool. A live pool also gets it as its
        // lease.
        AbstractPool pool = manager.getPool
                            (((RtConnector) target).getManagedConnectionFactory());
        if (pool != null) pool.setLease (val);
    }

    /**
     * Returns the waiting timeout of the connector.
     * @return a <code>Integer</code> 
     */
    public synchronized Integer getWaitTime ()
    {
        return new Integer (((RtConnector) target).getWaitConnection());
    }

    /**
     * Sets the waiting timeout of the connector.
     * @param p a <code>Integer</code> 
     */
    public synchronized void setWaitTime (Integer p)
    {
        int val = p.intValue();
        if (val < 0) return;
        ((RtConnector) target).setWaitConnection (val);
        AbstractPool pool = manager.getPool
                            (((RtConnector) target).getManagedConnectionFactory());
        // A live pool gets the same value as its wait timeout.
        if (pool != null) pool.setWaitTimeout (val);
    }

    /**
     * Returns the maximum number of connections.
     * @return a <code>Integer</code> 
     */
    public synchronized Integer getMaxConnections ()
    {
        return new Integer (((RtConnector) target).getMaxConnections());
    }

    /**
     * Sets the maximum number of connections.
     * @param p an <code>Integer</code> 
     */
    public synchronized void setMaxConnections (Integer p)
    {
        int val = p.intValue();
        if (val < 0) return;
        ((RtConnector) target).setMaxConnections (val);
        AbstractPool pool = manager.getPool
                            (((RtConnector) target).getManagedConnectionFactory());
        // A live pool gets the same value as its maximum.
        if (pool != null) pool.setMaximum (val);
    }

    /**
     * Change the jcaManagedConnectionFactory state : enable it.
     *
     * @exception Exception Can be thrown.
     */
    public synchronized void start()
        throws Exception
    {
        // The parent also sets this state through setState. State is set again here, so it is 1
        // even when the parent returned early because it was already started.
        jcaConnectionFactory.start();
        state = RUNNING;
    }

    /**
     * Change the jcaManagedConnectionFactory state : enable it.
     *
     * @exception Exception Can be thrown.
     */
    public synchronized void startRecursive()
        throws Exception
    {
        start();
    }

    /**
     * Change the jcaManagedConnectionFactory state : disable it.
     *
     * @exception Exception Can be thrown.
     */
    public synchronized void stop()
        throws Exception
    {
        // The parent disables the connector and sets this state. State 3 is set again here after
        // the parent returns.
        jcaConnectionFactory.stop();
        state = STOPPED;
    }

    /**
     * Forces the managedConnectionFactory to reload itself from its
     * meta-data definition.
     */
    public synchronized void reload ()
        throws Exception
    {
        RtConnector old = (RtConnector) target;
        // The manager updates the connector from the current runtime definition, and target is
        // kept as it is.
        manager.updateConnector (old);
    }
}

/*
 * Exposes a JDBC data source as a state-managed MBean linked to the JDBCDriver it was created
 * with. The constructor builds the metadata and composes an object name from the source's JNDI
 * name, the server name and whether the resource is XA or standard, then writes that name back
 * onto the JdbcSource. start enables the source through the manager only when the parent JDBC
 * resource's registered state is RUNNING. stop disables it only when it is running.
 */
package zenvizo.server.management;

import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;

import zenvizo.server.deploy.runtime.JdbcSource;
import zenvizo.server.deploy.runtime.JdbcXaResource;

/**
 * This class implements the JDBCDataSource definition.
 */

public class JDBCDataSource extends StateManagement
{
    /**
     * The single read-only attribute is served by getJdbcDriver as the driver's ObjectName.
     */
    static final MBeanAttributeInfo[] attrJDBCDataSource =
    {
        new MBeanAttributeInfo("jdbcDriver",
                               "javax.management.ObjectName",
                                LocalizedMessages.getString("JDBCDataSource.attr.jdbcDriver"),
                                true, false, false),
    };
    static Map drivers = new HashMap();

    /**
     * Driver of this data source.
     */
    JDBCDriver jdbcDriver;

    /**
     * Public constructor
     */
    public JDBCDataSource (MObjectRegistration mor, JDBCDriver drv, JdbcSource jdbc)
    {
        super (mor);
        target        = jdbc;
        jdbcDriver    = drv;
        MBeanAttributeInfo[] attr = createAttributeArray(attrJDBCDataSource);
        MBeanConstructorInfo[] constr = new MBeanConstructorInfo[1];
        constr[0] = new MBeanConstructorInfo ("", 
                                              super.getClass().getConstructors()[0]);
        MBeanOperationInfo[] oper = createOperationArray (null);
        String descr = jdbc.getDescription();
        if (descr == null) descr = "";

        MBeanInfo mbi = new MBeanInfo (super.getClass().getName(), descr, attr, constr,
                                       oper, new MBeanNotificationInfo[0]);
        super.configure (mbi);

        if (introspectionError != null)
        {
            introspectionError.printStackTrace();
            // The description may be empty, in which case the message reads just "JDBCDataSource".
            logIntrospectionError(serverName, "JDBCDataSource" + descr);
            throw new IllegalArgumentException (introspectionError.toString());
        }
        StringBuffer sn = new StringBuffer (domainName);
        sn.append(":j2eeType=JDBCDataSource,name=");
        sn.append (jdbc.getJndiName()).append(",J2EEServer=");
        sn.append (serverName);
        sn.append (",JDBCResource=");
        // For example, JNDI name "jdbc/Orders" on server "srv1" with an XA resource gives
        // "<domain>:j2eeType=JDBCDataSource,name=jdbc/Orders,J2EEServer=srv1,JDBCResource=xa".
        if (jdbc.getResource() instanceof JdbcXaResource)
            sn.append ("xa");
        else
            sn.append ("standard");
        try
        {
            setName (new ObjectName (sn.toString()));
        }
        catch (Exception x)
        {
            logNameError(x);
            throw new IllegalArgumentException (x.toString());
        }
        // The name is stored on the JdbcSource only after setName has succeeded.
        jdbc.setObjectName (getName());

    }


    //
    // SERVICE RELATED
    //

    /**
     * Change the data source state : enable it.
     *
     * @exception Exception Can be thrown.
     */
    public synchronized void start()
        throws Exception
    {
        // A repeated start while running is a no-op.
        if (state == RUNNING) return;

        // Check the parent jdbc resource state
        ObjectName on = jdbcDriver.getJdbcResource().getObjectName();
        // The parent resource is found through the driver, and its state is read from the
        // registration rather than from the driver object.
        int st = mObjectRegistration.getState (on);
        if (st != RUNNING)
            throw new IllegalStateException (LocalizedMessages.getString("ERR.parent-stopped"));
        // state becomes RUNNING only if enabling does not throw.
        manager.enableJdbcDataSource((JdbcSource) target);
        state = RUNNING;
    }


    /**
     * Change the data source state : enable it.
     *
     * @exception Exception Can be thrown.
     */
    public synchronized void startRecursive()
        throws Exception
    {
        start();
    }

    /**
     * Change the data source state : disable it.
     *
     * @exception Exception Can be thrown.
     */
    public synchronized void stop()
        throws Exception
    {
        // Stopping a source that is not running does nothing, so disableJdbcDataSource is not
        // called twice.
        if (state != RUNNING) return;
        manager.disableJdbcDataSource((JdbcSource) target);
        state = STOPPED;
    }

    //
    // SERVICE RELATED
    //
    /**
     * Return the jdbc driver object name.
     * @return an <code>ObjectName</code> value
     */
    public synchronized ObjectName getJdbcDriver()
    {
        return jdbcDriver.getName();
    }
}

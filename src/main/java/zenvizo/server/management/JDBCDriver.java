/*
 * Exposes the driver of a JDBC resource as a managed object with no attributes and no operations
 * of its own. The driver name serves as the MBeanInfo description and as the name key, giving
 * "<domain>:j2eeType=JDBCDriver,name=<driver>,J2EEServer=<server>". getJdbcResource lets
 * JDBCDataSource.start reach the parent resource and check its registered state.
 */
package zenvizo.server.management;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;

import zenvizo.server.deploy.runtime.JdbcResource;

/**
 * This class implements the JDBCDriver definition.
 */

public class JDBCDriver extends ManagedObject
{
    /**
     * The name of the driver.
     */
    String driver;

    /**
     * Public constructor
     */
    public JDBCDriver (MObjectRegistration mor, JdbcResource res)
    {
        super (mor);
        target = res;
        // The driver name is read first because it is used for the description, the error message
        // and the object name.
        driver = res.getDriverName();
        MBeanAttributeInfo[] attr = createAttributeArray(null);
        MBeanConstructorInfo[] constr = new MBeanConstructorInfo[1];
        constr[0] = new MBeanConstructorInfo ("", 
            super.getClass().getConstructors()[0]);
        MBeanOperationInfo[] oper = createOperationArray (null);
        MBeanInfo mbi = new MBeanInfo (super.getClass().getName(), 
                                       driver, attr, constr, oper,
                                       new MBeanNotificationInfo[0]);
        super.configure (mbi);
        // A metadata error aborts construction before any name is set.
        if (introspectionError != null)
        {
            introspectionError.printStackTrace();
            logIntrospectionError(serverName, "JDBCDriver" + driver);
            throw new IllegalArgumentException (introspectionError.toString());
       
        }
        StringBuffer sn = new StringBuffer (domainName);
        sn.append(":j2eeType=JDBCDriver,name=");
        sn.append (driver).append(",J2EEServer=");
        sn.append (serverName);
        try
        {
           setName (new ObjectName (sn.toString()));
        }
        catch (Exception x)
        {
            // A driver name that makes an invalid ObjectName is logged and turned into
            // IllegalArgumentException.
            logNameError(x);
            throw new IllegalArgumentException (x.toString());
        }
    }

    //
    // SERVICE RELATED
    //

    /**
     * Get the value of jdbcResource.
     * @return value of jdbcResource.
     */
    JdbcResource getJdbcResource()
    {
        // target always holds the JdbcResource passed to the constructor, so this cast cannot
        // fail.
        return (JdbcResource) target;
    }
}

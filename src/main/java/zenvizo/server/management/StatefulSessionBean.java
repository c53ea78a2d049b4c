/*
 * Builds the JMX description and ObjectName for one stateful session bean and links the name back
 * to its runtime EJB. The constructor runs superclass setup, assembles and applies the MBeanInfo,
 * stops on any introspection error, then composes and sets the name. A failure at either check
 * ends construction with an IllegalArgumentException, so no half-named MBean is returned.
 */
package zenvizo.server.management;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;

import zenvizo.server.deploy.runtime.RtEjb;

/**
 * JMX management for a Stateful SessionsBean.
 */
public class StatefulSessionBean
    extends SessionBean
{
    /**
     * Creates a new StatefulSessionBean MBean using an RtEjb object as a target.
     */
    public StatefulSessionBean( MObjectRegistration mor, RtEjb ejb )
    {
        super( mor, ejb );

        // Passing null adds no bean-specific attributes or operations beyond those the superclass
        // contributes.
        MBeanAttributeInfo[] attr = createAttributeArray( null );
        MBeanConstructorInfo[] constr = new MBeanConstructorInfo[1];
        constr[0] = new MBeanConstructorInfo("", getClass().getConstructors()[0]);
        MBeanOperationInfo[] oper = createOperationArray( null );
        String descr = ejb.getServerObject().getDescription();
        // The deployment description becomes the MBean description, with "Stateful" used when none
        // is given.
        if( descr == null ) descr = "Stateful";
        MBeanInfo mbi = new javax.management.MBeanInfo( getClass().getName(),
            descr, attr, constr, oper, new MBeanNotificationInfo[0] );

        super.configure( mbi );
        // jndiName is read before the error check so that the log entry can name the failing bean.
        jndiName = ejb.getJndiName();
        if( introspectionError != null )
        {
            introspectionError.printStackTrace();
            logIntrospectionError( serverName, "SessionBean:" + jndiName );
            throw new IllegalArgumentException( introspectionError.toString() );
        }

        // Register ObjectName.
        StringBuffer sb = new StringBuffer( domainName );
        sb.append( ":j2eeType=StatefulSessionBean,name=" );
        sb.append( fixName( jndiName ) );
        sb.append( ",J2EEServer=" ).append( serverName );
        // ObjectName values may not contain an unquoted colon, so a path such as C:/apps/shop.jar
        // becomes C|/apps/shop.jar before the slash and module id are appended.
        String ejbModule = ejb.getRtJar().getUnixPath().replace(':','|');
        sb.append( ",EJBModule=" ).append( ejbModule ).append('/').append( ejb.getRtJar().getModuleId() );

        try { setName( new ObjectName( sb.toString() ) ); }
        catch( Exception x )
        {
            logNameError( x );
            throw new IllegalArgumentException( x.toString() );
        }

        // The runtime EJB keeps this name, and the pool is keyed by the same JNDI name.
        ejb.setObjectName( getName() );
        poolName = jndiName;
    }
}

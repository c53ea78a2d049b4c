/*
 * Exposes one deployed service as a JMX ServiceBean, a BusinessObject with no extra attributes or
 * operations. The constructor configures the MBeanInfo and names the bean after its JNDI name and
 * owning service jar. It then writes that name back onto the RtService and sets the pool name and
 * the filter.
 */
package zenvizo.server.management;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;

import zenvizo.server.deploy.runtime.RtService;

public class ServiceBean
    extends BusinessObject
{

    public ServiceBean( MObjectRegistration mor, RtService srv )
    {
        super( mor, srv );
        MBeanAttributeInfo[] attr = createAttributeArray( null );
        MBeanConstructorInfo[] constr = new MBeanConstructorInfo[] 
        { 
            new MBeanConstructorInfo( "", getClass().getConstructors()[0] ) 
        };
        MBeanOperationInfo[] oper = createOperationArray( null );
        String descr = srv.getServerObject().getDescription();
        if (descr == null) descr = "Service";
        MBeanInfo mbi = new MBeanInfo( getClass().getName(), descr,attr, constr, oper, new MBeanNotificationInfo[0] );

        super.configure( mbi );
        // jndiName is set before the error check because the log message below uses it.
        jndiName = srv.getJndiName();

        if( introspectionError != null )
        {
            introspectionError.printStackTrace();
            logIntrospectionError(this.serverName, "ServiceBean:" + jndiName);
            throw new IllegalArgumentException( introspectionError.toString() );
        }

        StringBuffer sb = new StringBuffer( domainName );
        sb.append( ":j2eeType=ServiceBean,name=" );
        sb.append( fixName( this.jndiName ) );
        sb.append( ",J2EEServer=" ).append( this.serverName );

        // A jar at "C:/apps/mail.jar" with module id "mail" gives
        // ServiceModule=C|/apps/mail.jar/mail; the colon is replaced because ObjectName values
        // cannot hold an unquoted ':'.
        String srvModule = srv.getRtJar().getUnixPath().replace( ':', '|' );
        sb.append( ",ServiceModule=" ).append( srvModule ).append( '/' ).append( srv.getRtJar().getModuleId() );
        try
        {
            setName( new ObjectName( sb.toString() ) );
        }
        catch( Exception x )
        {
            logNameError( x );
            throw new IllegalArgumentException( x.toString() );
        }

        // ServiceModule.updated later finds this bean in its map through the name stored here when
        // the service is removed.
        srv.setObjectName (getName());
        poolName = "jb-service";
        filter = this.jndiName;

    }

}

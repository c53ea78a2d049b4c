/*
 * Exposes a JCA resource's connector as a JMX ResourceAdapter managed object. The constructor
 * takes its target from the JCAResource, which must be an RtConnector. From it the constructor
 * reads the canonical JNDI name and the description, configures the MBeanInfo and sets an object
 * name tied to the connector's module. Lifecycle calls delegate to the JCAResource and then record
 * the new state.
 */
package zenvizo.server.management;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;

import zenvizo.server.deploy.runtime.RtConnector;

public class ResourceAdapter
    extends StateManagement
{
    static final MBeanAttributeInfo[] attrRA =
    {
        new MBeanAttributeInfo( "jcaResource", "javax.management.ObjectName",
                                LocalizedMessages.getString ("RA.attr.jcaResource"), true, false, false ),
        new MBeanAttributeInfo( "jndiName", "java.lang.String",
                                LocalizedMessages.getString ("RA.attr.jndiName"), true, false, false ),
        new MBeanAttributeInfo( "connections", "zenvizo.server.system.management.RAConnection[]",
                                LocalizedMessages.getString ("RA.attr.connections"), true, false, false ),
    };

    JCAResource jcaResource;
    String jndiName;

    public ResourceAdapter( MObjectRegistration mor, JCAResource jca )
    {
        super( mor );
        super.target = jca.getTarget();
        jcaResource = jca;
        // Any other target type makes this cast throw ClassCastException before the MBean is
        // configured.
        RtConnector rtc = (RtConnector) target;
        jndiName = rtc.getCanonicalJndiName();
        MBeanAttributeInfo[] attr = createAttributeArray( attrRA );
        MBeanConstructorInfo[] constr = new MBeanConstructorInfo[] 
        { 
            new MBeanConstructorInfo( "", getClass().getConstructors()[0] ) 
        };
        MBeanOperationInfo[] oper = createOperationArray( null );

        String descr = rtc.getConnector().getDescription();
        // A connector without a description gets an empty string.
        if (descr==null) descr = "";
        MBeanInfo mbi = new MBeanInfo( getClass().getName(), descr, attr, constr, oper, new MBeanNotificationInfo[0] );

        super.configure( mbi );
        if( introspectionError != null )
        {
            introspectionError.printStackTrace();
            logIntrospectionError(this.serverName, "ResourceAdapter:" + rtc.getName());
            throw new IllegalArgumentException( introspectionError.toString() );
        }

        // For unix path "/apps/mail.rar", module "mail" and server "s1" this yields
        // "<domain>:j2eeType=ResourceAdapter,name=/apps/mail.rar,J2EEServer=s1,ResourceAdapterModule=mail".
        StringBuffer sb = new StringBuffer( domainName );
        sb.append( ":j2eeType=ResourceAdapter,name=" );
        sb.append( rtc.getUnixPath() );
        sb.append( ",J2EEServer=" ).append( this.serverName );
        sb.append( ",ResourceAdapterModule=" ).append( rtc.getName() );
        try
        {
            setName( new ObjectName( sb.toString() ) );
        }
        catch( Exception x )
        {
            logNameError( x );
            throw new IllegalArgumentException( x.toString() );
        }
    }

    public String getJndiName()
    {
        return jndiName;
    }

    public ObjectName getJcaResource()
    {
        // Returns the JCAResource's own object name, not this adapter's.
        return jcaResource.getName();
    }

    public synchronized void stop()throws Exception
    {
        // Stopping is allowed only from RUNNING; any other state throws with that state's name.
        if (this.state!=RUNNING)
            throw new IllegalStateException (stateNames[this.state]);
        jcaResource.stop ();
        this.state = STOPPED;
    }

    public synchronized void startRecursive()throws Exception
    {
        // No state check is made here, unlike start; the state becomes RUNNING once
        // jcaResource.start returns.
        jcaResource.start ();
        this.state = RUNNING;
    }

    public synchronized void start()throws Exception
    {
        // Starting is allowed only from STOPPED or FAILED; if jcaResource.start throws, the state
        // is left unchanged.
        if (this.state!=STOPPED && this.state!=FAILED)
            throw new IllegalStateException (stateNames[this.state]);
        jcaResource.start ();
        this.state = RUNNING;
    }

}

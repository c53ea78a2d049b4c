/*
 * Exposes a deployed message-driven bean as a management bean. The constructor merges three
 * descriptive attributes with the common ones, runs configure, builds the JMX ObjectName from the
 * domain, JNDI name, server and module path, and hands that name back to the RtMessageDriven
 * description. The getters read the destination, connection factory and resource adapter by
 * casting target to RtMessageDriven.
 */
package zenvizo.server.management;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;

import zenvizo.server.MDBPool;
import zenvizo.server.deploy.runtime.RtMessageDriven;

/**
 * Implementation of the zenvizo J2EE Server Message Driven Bean management
 */
public class MessageDrivenBean extends EJB
{
/**
 * common attribute available for all MessageDrivenBean
 */
static final MBeanAttributeInfo[] attrMDB=
{
	new MBeanAttributeInfo("destination","java.lang.String",
		LocalizedMessages.getString("MDB.attr.destination"), true, true, false),
	new MBeanAttributeInfo("connectionFactory","java.lang.String",
		LocalizedMessages.getString("MDB.attr.connectionFactory"),true, false, false),
	new MBeanAttributeInfo("resourceAdapter","java.lang.String",
		LocalizedMessages.getString("MDB.attr.resourceAdapter"),true, false, false)
};



/**
 * MessageDrivenBean specific constructor, do not use directly
 *
 * @param mor ZENVIZO MObjectRegistration instance
 *
 */
public MessageDrivenBean(MObjectRegistration mor, RtMessageDriven md)
{
	super(mor,md);

// merge attributes from ManagedObject and this object
	MBeanAttributeInfo attr[]=createAttributeArray(attrMDB);


	// getConstructors()[0] is this class's single public constructor.
	MBeanConstructorInfo[] constr=
	{
		new MBeanConstructorInfo("",getClass().getConstructors()[0])
	};

// merge operations from ManagedObject and this object
	MBeanOperationInfo[] oper=createOperationArray(null);

	// A missing description falls back to a fixed text, so MBeanInfo always gets one.
	String descr=md.getServerObject().getDescription();
	if(descr==null) descr="Message driven";

// get MBeanInfo
	MBeanInfo mbi=new MBeanInfo(getClass().getName(),descr,
		attr,constr,oper,new MBeanNotificationInfo[0]);

	super.configure(mbi);
	
	// Assigned before the error check because the log entry below includes it.
	jndiName=md.getJndiName();

	if(introspectionError!=null)
	{
		introspectionError.printStackTrace();
		logIntrospectionError(serverName,"MessageDrivenBean:"+jndiName);
		throw new IllegalArgumentException(introspectionError.toString());
	}

	StringBuffer sb=new StringBuffer(domainName);
	sb.append(":j2eeType=MessageDrivenBean,name=");
	sb.append(jndiName);
	sb.append(",J2EEServer=").append(serverName);
	// Colons are not allowed in an unquoted ObjectName value, so they become '|'; for example a
	// drive prefix C: becomes C|.
	String ejbModule=md.getRtJar().getUnixPath().replace(':','|');
	sb.append(",EJBModule=").append(ejbModule);

	try
	{
		setName(new ObjectName(sb.toString()));
	}
	catch(Exception x)
	{
		logNameError(x);
		throw  new IllegalArgumentException(x.toString()+"["+sb.toString()+"]");
	}
	// The runtime description receives the same name, so both sides refer to one ObjectName.
	md.setObjectName(getName());

	poolName=jndiName;
// a disabled pool leaves this bean in the stopped state
	Object pool=manager.getPool(poolName);
	// Only an MDBPool carries an enabled flag; a missing pool or a pool of another type leaves the
	// state as the superclass set it.
	if(pool!=null && pool instanceof MDBPool)
	{
		MDBPool mdb=(MDBPool)pool;
		if(!mdb.isEnabled()) state=STOPPED;
	}
}


public String getConnectionFactory()
{
	RtMessageDriven md=(RtMessageDriven)target;
	return md.getConnectionFactory();
}


public String getDestination()
{
	RtMessageDriven md=(RtMessageDriven)target;
	return md.getDestination();
}


public String getResourceAdapter()
{
	RtMessageDriven md=(RtMessageDriven)target;
	return md.getResourceAdapter();
}


}

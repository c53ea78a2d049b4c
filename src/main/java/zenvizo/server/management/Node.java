/*
 * Publishes the host this server runs on as a management bean with read-only hardware, operating
 * system and IP address attributes and no operations. The constructor runs configure, reads the
 * node name from the manager, and names the bean
 * domain:j2eeType=Node,name=<node>,J2EEServer=<server>. The getters read JVM system properties or
 * resolve the node name, and they cache the operating system string and the address list after the
 * first call.
 */
package zenvizo.server.management;

import java.net.InetAddress;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;

/**
 * Implementation of the zenvizo Node management
 */
public class Node extends ManagedObject
{

	/**
	 * Host name taken from the manager; it serves both as the name key and for the address lookup.
	 */
	String node;
	String osType;
	String[] ipAddresses;



/**
 * common attribute available for all Node
 */
static final MBeanAttributeInfo[] attrNode =
{
	new MBeanAttributeInfo("hardwareType","java.lang.String",
		LocalizedMessages.getString("Node.attr.hardwareType"), true, false, false),
	new MBeanAttributeInfo("osType","java.lang.String",
		LocalizedMessages.getString("Node.attr.osType"), true, false, false),
	new MBeanAttributeInfo("ipAddresses","java.lang.String[]",
		LocalizedMessages.getString("Node.attr.ipAddresses"), true, false, false)
};



/**
 * Node specific constructor, do not use directly
 *
 * @param mor ZENVIZO MObjectRegistration instance
 *
 */
public Node(MObjectRegistration mor)
{
	super(mor);

	String descr=LocalizedMessages.getString("Node.descr");

// merge attributes from ManagedObject and this object
	MBeanAttributeInfo attr[]=createAttributeArray(attrNode);

	MBeanConstructorInfo[] constr=
	{
		new MBeanConstructorInfo("",getClass().getConstructors()[0])
	};

	// Node declares no operations of its own and does not merge subOper, so invoke finds nothing
	// to call.
	MBeanOperationInfo[] oper=new MBeanOperationInfo[0];


// get MBeanInfo
	MBeanInfo mbi=new MBeanInfo(getClass().getName(),descr,
		attr,constr,oper,new MBeanNotificationInfo[0]);

	super.configure(mbi);
	
	// Read before the error check so the log entry can name the node.
	node=manager.getNode();

	if(introspectionError!=null)
	{
		introspectionError.printStackTrace();
		logIntrospectionError(node,"Node");
		throw new IllegalArgumentException(introspectionError.toString());
	}

	StringBuffer sn=new StringBuffer(domainName);
	sn.append(":j2eeType=Node,name=").append(node);
	sn.append(",J2EEServer=").append(serverName);

	try
	{
		setName(new ObjectName(sn.toString()));
	}
	catch(Exception x)
	{
		logNameError(x);
		throw  new IllegalArgumentException(x.toString());
	}
}


public String getHardwareType()
{
	// Read on every call rather than cached.
	return System.getProperty("os.arch");
}


public String getOsType()
{
	if(osType==null)
	{
		StringBuffer sb = new StringBuffer(System.getProperty("os.name"));
		sb.append(' ').append(System.getProperty("os.version"));
		// Example: an os.name of Linux and an os.version of 5.15 give "Linux 5.15".
		osType=sb.toString();
	}
	return osType;
}


public String[] getIpAddresses()
{
	if(ipAddresses==null)
	{
		try
		{
			// Every address the name resolves to is kept, in resolver order. If resolution fails
			// the result is an empty array, and because that array is cached too, the lookup is
			// not retried.
			InetAddress ip[]=InetAddress.getAllByName(node);
			ipAddresses=new String[ip.length];
			for(int i=0;i<ip.length;i++) ipAddresses[i]=ip[i].getHostAddress();
		}
		catch(Exception x)
		{
			ipAddresses=new String[0];
		}
	}
	return ipAddresses;
}


}

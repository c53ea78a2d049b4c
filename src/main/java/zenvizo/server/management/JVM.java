/*
 * Management bean describing the JVM the server runs in. It publishes four read-only attributes:
 * the Java version, vendor and VM name read from system properties, and the node reported by the
 * manager. Its object name is built from java.home, passed through fixName, together with the
 * server name.
 */
package zenvizo.server.management;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;

public class JVM
	extends ManagedObject
{
	static final MBeanAttributeInfo[] attrJVM =
	{
		new MBeanAttributeInfo("javaVersion", "java.lang.String",
							   LocalizedMessages.getString("JVM.attr.javaVersion"), true, false, false),
		new MBeanAttributeInfo("javaVendor", "java.lang.String",
							   LocalizedMessages.getString("JVM.attr.javaVendor"), true, false, false),
		new MBeanAttributeInfo("javaName", "java.lang.String",
							   LocalizedMessages.getString("JVM.attr.javaName"), true, false, false),
		new MBeanAttributeInfo("node", "java.lang.String",
							   LocalizedMessages.getString("JVM.attr.node"), true, false, false)
	};

	public JVM(MObjectRegistration mor)
	{
		super(mor);
		String descr = LocalizedMessages.getString("JVM.descr");
		MBeanAttributeInfo[] attr = createAttributeArray(attrJVM);

		MBeanConstructorInfo[] constr = new MBeanConstructorInfo[1];
		constr[0] = new MBeanConstructorInfo("", this.getClass().getConstructors()[0]);

		// The bean declares no operations, only attributes.
		MBeanInfo mbi = new MBeanInfo(getClass().getName(), descr, attr, constr, new MBeanOperationInfo[0],
									  new MBeanNotificationInfo[0]);
		super.configure(mbi);
		if (introspectionError != null)
		{
			introspectionError.printStackTrace();
			// The raw java.home path is used as the log label instead of the server name.
			logIntrospectionError(System.getProperty("java.home"), "JVM");
			throw new IllegalArgumentException(introspectionError.toString());
		}

		// build the JVM's object name
		StringBuffer sn = new StringBuffer(domainName);
		sn.append(":j2eeType=JVM,name=");
		// java.home is passed through fixName before it is used as the name value. The raw path
		// appears only in the introspection log.
		sn.append(fixName(System.getProperty("java.home")));
		sn.append(",J2EEServer=").append(serverName);
		try
		{
			setName(new ObjectName(sn.toString()));
		}
		catch (Exception x)
		{
			logNameError(x);
			throw new IllegalArgumentException(x.toString());
		}
	}

	public String getJavaVersion()
	{
		// Each getter reads its property on every call, so the attribute reflects the current
		// system property value.
		return System.getProperty("java.version");
	}

	public String getJavaVendor()
	{
		return System.getProperty("java.vendor");
	}

	public String getJavaName()
	{
		return System.getProperty("java.vm.name");
	}

	public String getNode()
	{
		// The node value comes from the manager rather than from a system property.
		return manager.getNode();
	}
}

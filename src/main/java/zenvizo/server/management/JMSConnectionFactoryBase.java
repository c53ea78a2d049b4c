/*
 * Management bean for one connection factory of a JMS resource. The constructor decides between
 * queue and topic from the factory type, builds an MBeanInfo with no extra attributes, and
 * composes an object name from the domain, factory name, resource name and server name. start and
 * stop enable or disable the owning resource under this factory's name through the manager and
 * switch state between RUNNING and STOPPED. A start while running, or a stop while not running, is
 * rejected.
 */
package zenvizo.server.management;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;

import zenvizo.server.deploy.runtime.Jms;
import zenvizo.server.deploy.runtime.JmsConnectionFactory;

public class JMSConnectionFactoryBase
	extends StateManagement
{
	// data fields
	Jms resource;
	String name;

	public JMSConnectionFactoryBase(MObjectRegistration mor, Jms res, JmsConnectionFactory cf)
	{
		super(mor);
		target = cf;
		resource = res;
		name = cf.getName();

		boolean queue = false;
		// Any type containing "Queue", such as "QueueConnectionFactory", counts as a queue; every
		// other type is treated as a topic.
		if (cf.getType().indexOf("Queue") != -1)
		{
			queue = true;
		}

		MBeanAttributeInfo[] attr = createAttributeArray(null);
		MBeanConstructorInfo[] constr = new MBeanConstructorInfo[1];
		constr[0] = new MBeanConstructorInfo("", this.getClass().getConstructors()[0]);
		MBeanOperationInfo[] oper = createOperationArray(null);

		String descr = null;
		descr = cf.getDescription();
		if (descr == null)
		{
			descr = LocalizedMessages.getString("JMSConnectionFactory.descr");
		}
		MBeanInfo mbi = new MBeanInfo(getClass().getName(), descr, attr, constr, oper,
									  new MBeanNotificationInfo[0]);
		super.configure(mbi);
		if (introspectionError != null)
		{
			introspectionError.printStackTrace();
			if (queue)
			{
				logIntrospectionError(serverName, "Queue:" + cf.getName());
			}
			else
			{
				logIntrospectionError(serverName, "Topic:" + cf.getName());
			}
			throw new IllegalArgumentException(introspectionError.toString());
		}

		// For example, domain "d", factory "cf1", resource "jms1" and server "s1" give
		// "d:j2eeType=JMSQueueConnectionFactory,name=cf1,JMSResource=jms1,J2EEServer=s1". The
		// values are appended unquoted, so a name that ObjectName cannot parse makes the
		// constructor throw IllegalArgumentException.
		StringBuffer sn = new StringBuffer(domainName);
		if (queue)
		{
			sn.append(":j2eeType=JMSQueueConnectionFactory,name=");
		}
		else
		{
			sn.append(":j2eeType=JMSTopicConnectionFactory,name=");
		}
		sn.append(cf.getName()).append(",JMSResource=");
		sn.append(resource.getName());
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

		// The factory starts out STOPPED if either the resource or the factory itself is not
		// auto-enabled; otherwise the state set by the superclass is kept.
		if (!resource.getAutoEnable() || !cf.getAutoEnable())
		{
			setState(STOPPED); // configured but not started
		}
	}

	public synchronized void start()
		throws Exception
	{
		if (state == RUNNING)
		{
			// The exception message is the current state's name.
			throw new IllegalStateException(stateNames[state]);
		}
		// The manager is called before state changes, so if enabling throws, the bean keeps its
		// previous state.
		manager.enableJmsResource(resource, name);
		state = RUNNING; // running
	}

	public synchronized void startRecursive()
		throws Exception
	{
		// A connection factory has no child beans, so a recursive start is the same as start.
		start();
	}

	public synchronized void stop()
		throws Exception
	{
		if (state != RUNNING)
		{
			throw new IllegalStateException(stateNames[state]);
		}
		manager.disableJmsResource(resource, name);
		state = STOPPED; // stopped
	}
}

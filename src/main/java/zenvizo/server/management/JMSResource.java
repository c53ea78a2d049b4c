/*
 * Management bean for a JMS resource that owns one child bean for each configured connection
 * factory and each destination. The constructor builds the children, stores them in two maps keyed
 * by their object names and registers each one. startRecursive and stop visit every child, swallow
 * individual failures, and throw IllegalStateException only when no child accepted the call.
 * getState is computed from the children instead of being stored, and destroy unregisters all
 * children and empties both maps.
 */
package zenvizo.server.management;

import java.util.HashMap;
import java.util.Iterator;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;

import zenvizo.server.deploy.runtime.Jms;
import zenvizo.server.deploy.runtime.JmsConnectionFactory;
import zenvizo.server.deploy.runtime.JmsDestination;

public class JMSResource
	extends J2EEResource
{
	// attributes
	static final MBeanAttributeInfo[] attrJms =
	{
		new MBeanAttributeInfo("connectionFactories", "javax.management.ObjectName[]",
							   LocalizedMessages.getString("JMS.attr.conFact"), true, false, false),
		new MBeanAttributeInfo("destinations", "javax.management.ObjectName[]",
							   LocalizedMessages.getString("JMS.attr.dest"), true, false, false)
	};

	HashMap connectionFactories;
	HashMap destinations;

	public JMSResource(MObjectRegistration mor, Jms res)
	{
		super(mor);
		target = res;
		// Two read-only attributes, the factory and destination name lists, are added to the
		// common ones.
		MBeanAttributeInfo[] attr = createAttributeArray(attrJms);
		MBeanConstructorInfo[] constr = new MBeanConstructorInfo[1];
		constr[0] = new MBeanConstructorInfo("", this.getClass().getConstructors()[0]);
		MBeanOperationInfo[] oper = createOperationArray(null);

		connectionFactories = new HashMap();
		destinations = new HashMap();

		String descr = null;
		descr = res.getDescription();
		// The configured description wins; the localized default is used only when the resource
		// has none.
		if (descr == null) descr = LocalizedMessages.getString("JMS.descr");
		MBeanInfo mbi = new MBeanInfo(getClass().getName(), descr, attr, constr, oper,
									  new MBeanNotificationInfo[0]);
		super.configure(mbi);
		if (introspectionError != null)
		{
			introspectionError.printStackTrace();
			logIntrospectionError(serverName, "JMS:" + res.getName());
			throw new IllegalArgumentException(introspectionError.toString());
		}

		StringBuffer sn = new StringBuffer(domainName);
		sn.append(":j2eeType=JMSResource,name=");
		sn.append(res.getName()).append(",J2EEServer=");
		sn.append(serverName);
		try
		{
			setName(new ObjectName(sn.toString()));
		}
		catch (Exception x)
		{
			logNameError(x);
			throw new IllegalArgumentException(x.toString());
		}

		res.getAutoEnable();
		// Null arrays are allowed and simply add no children of that kind.
		JmsConnectionFactory[] cf = res.getJmsConnectionFactory();
		if (cf != null)
		{
			for (int i = 0; i < cf.length; i++)
			{
				JMSConnectionFactoryBase mcf = new JMSConnectionFactoryBase(mor, res, cf[i]);
				// Children are keyed by their object name, which is what getConnectionFactories
				// and getDestinations return.
				connectionFactories.put(mcf.getName(),mcf);
				mObjectRegistration.register(mcf);
			}
		}
		JmsDestination[] dest = res.getJmsDestination();
		if (dest != null)
		{
			for (int i = 0; i < dest.length; i++)
			{
				JMSDestinationBase mdest = new JMSDestinationBase(mor, res, dest[i]);
				destinations.put(mdest.getName(), mdest);
				mObjectRegistration.register(mdest);
			}
		}
	}

	public synchronized void start()
		throws Exception
	{
		throw new UnsupportedOperationException("start");
	}

	public synchronized void startRecursive()
		throws Exception
	{
		Iterator it = connectionFactories.values().iterator();
		// didit becomes true as soon as any single child starts. For example, with two factories
		// and one destination all already running, every start throws, didit stays false, and the
		// method ends with IllegalStateException.
		boolean didit = false;

		while (it.hasNext())
		{
			try
			{
				((JMSConnectionFactoryBase)it.next()).start();
				didit = true;
			}
			catch (Exception x)
			{ // could not start this connection factory; just go on
			}
		}
		it = destinations.values().iterator();
		while (it.hasNext())
		{
			try
			{
				((JMSDestinationBase)it.next()).start();
				didit = true;
			}
			catch (Exception x)
			{ // could not start this destination; just go on
			}
		}
		if (!didit)
		{
			// The message reports that nothing could be moved into RUNNING, usually because every
			// child was already running or failed.
			throw new IllegalStateException("RUNNING");
		}
	}

	public synchronized void stop()
		throws Exception
	{
		Iterator it = connectionFactories.values().iterator();
		boolean didit = false;

		while (it.hasNext())
		{
			try
			{
				((JMSConnectionFactoryBase)it.next()).stop();
				didit = true;
			}
			catch (Exception x)
			{ // could not stop this connection factory; just go on
				// Unlike startRecursive, a child that fails to stop has its stack trace printed.
				x.printStackTrace();
			}
		}
		it = destinations.values().iterator();
		while (it.hasNext())
		{
			try
			{
				((JMSDestinationBase)it.next()).stop();
				didit = true;
			}
			catch (Exception x)
			{ // could not stop this destination; just go on
				x.printStackTrace();
			}
		}
		if (!didit)
		{
			// Thrown only when no child stopped, for example when every child was already stopped.
			throw new IllegalStateException("STOPPED");
		}
	}

	public synchronized ObjectName[] getConnectionFactories()
	{
		// Entries appear in HashMap iteration order, not in configuration order.
		ObjectName[] on = new ObjectName[connectionFactories.size()];

		Iterator it = connectionFactories.keySet().iterator();
		int i = 0;
		while (it.hasNext())
		{
			Object obj = it.next();
			on[i] = (ObjectName) obj;
			i++;
		}
		return on;
	}

	public synchronized ObjectName[] getDestinations()
	{
		ObjectName[] on = new ObjectName[destinations.size()];

		Iterator it = destinations.keySet().iterator();
		int i = 0;
		while (it.hasNext())
		{
			Object obj = it.next();
			on[i] = (ObjectName) obj;
			i++;
		}
		return on;
	}

	// running (1) if any child is running, else stopped (3)
	public int getState()
	{
		// The method returns as soon as one running child is found. With no children, or only
		// stopped or failed ones, the result is 3. It is not synchronized and reads the maps
		// without taking the lock.
		Iterator it = connectionFactories.values().iterator();
		while (it.hasNext())
		{
			if (((JMSConnectionFactoryBase)it.next()).getState() == RUNNING)
			{
				return 1;
			}
		}
		it = destinations.values().iterator();
		while (it.hasNext())
		{
			if (((JMSDestinationBase)it.next()).getState() == RUNNING)
			{
				return 1;
			}
		}
		return 3;
	}

	synchronized void destroy()
	{
		// Only the children are unregistered here; this bean's own registration is left to the
		// caller.
		Iterator it = connectionFactories.values().iterator();
		JMSConnectionFactoryBase cf;
		while (it.hasNext())
		{
			cf = (JMSConnectionFactoryBase)it.next();
			mObjectRegistration.unregister(cf);
		}
		connectionFactories.clear();
		it = destinations.values().iterator();
		JMSDestinationBase dest;
		while (it.hasNext())
		{
			dest = (JMSDestinationBase)it.next();
			mObjectRegistration.unregister(dest);
		}
		destinations.clear();
	}
}

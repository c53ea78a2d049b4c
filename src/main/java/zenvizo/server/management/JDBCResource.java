/*
 * Exposes a deployed JDBC resource as a management bean. The constructor builds its MBeanInfo from
 * one read-only attribute, takes its object name from the registration object and registers a
 * companion driver bean. Datasource beans are not built at construction. They arrive through
 * updated events: a bean is created and registered for each created or failed source and
 * unregistered on removal, and jdbcDataSources is kept keyed by object name. startRecursive and
 * stop walk that map, ignore per-datasource failures and then set the resource's own state, while
 * a plain start is refused.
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

import zenvizo.server.deploy.runtime.JdbcResource;
import zenvizo.server.deploy.runtime.JdbcSource;
import zenvizo.server.deploy.runtime.JdbcXaResource;

public class JDBCResource
	extends J2EEResource
	implements UpdateListener
{
	// attributes
	static final MBeanAttributeInfo[] attrJDBC =
	{
		new MBeanAttributeInfo("jdbcDataSources", "javax.management.ObjectName[]",
							   LocalizedMessages.getString("JDBC.attr.jdbcDataSources"), true, false, false)
	};

	// data fields
	String type;

	/** the driver MBean */
	JDBCDriver driver;

	/** the JDBC datasource MBeans managed by this resource, keyed by object name */
	HashMap jdbcDataSources = new HashMap();

	public JDBCResource(MObjectRegistration mor, JdbcResource res)
	{
		super(mor);
		target = res;
		MBeanAttributeInfo[] attr = createAttributeArray(attrJDBC);
		MBeanConstructorInfo[] constr = new MBeanConstructorInfo[1];
		// The class declares one public constructor, so index 0 is the constructor being
		// described.
		constr[0] = new MBeanConstructorInfo("", this.getClass().getConstructors()[0]);
		MBeanOperationInfo[] oper = createOperationArray(null);

		// The chosen label feeds both the description, for example "XA " plus the localized text,
		// and the "JDBC:XA" tag used when introspection fails.
		if (res instanceof JdbcXaResource)
		{
			type = "XA";
		}
		else
		{
			type = "Standard";
		}

		String descr = type + " " + LocalizedMessages.getString("JDBC.descr");

		MBeanInfo mbi = new MBeanInfo(getClass().getName(), descr, attr, constr, oper,
									  new MBeanNotificationInfo[0]);
		super.configure(mbi);
		// configure reports problems through introspectionError instead of throwing, so the
		// constructor checks it and aborts before a name is set or the driver is registered.
		if (introspectionError != null)
		{
			introspectionError.printStackTrace();
			logIntrospectionError(serverName, "JDBC:" + type);
			throw new IllegalArgumentException(introspectionError.toString());
		}

		try
		{
			setName(mObjectRegistration.createObjectName(res));
		}
		catch (Exception x)
		{
			logNameError(x);
			throw new IllegalArgumentException(x.toString());
		}

		// register the driver MBean
		driver = new JDBCDriver(mor, res);
		// Every datasource bean created later in updated is handed this same driver instance.
		mor.register(driver);
	}

	public synchronized void start()
		throws Exception
	{
		throw new UnsupportedOperationException("start");
	}

	public synchronized void startRecursive()
		throws Exception
	{
		Iterator it = jdbcDataSources.values().iterator();

		// The state becomes RUNNING before any child is tried, so it stays RUNNING even when the
		// map is empty or every datasource fails to start.
		state = RUNNING; // running
		while (it.hasNext())
		{
			try
			{
				((JDBCDataSource)it.next()).start();
			}
			catch (Exception x)
			{ // could not start this datasource; just go on
			}
		}
	}

	public synchronized void stop()
		throws Exception
	{
		Iterator it = jdbcDataSources.values().iterator();

		while (it.hasNext())
		{
			try
			{
				((JDBCDataSource)it.next()).stop();
			}
			catch (Exception x)
			{ // could not stop this datasource; just go on
			}
		}
		// STOPPED is set once all datasources have been tried, whatever their individual outcomes.
		state = STOPPED; // stopped
	}

	public synchronized ObjectName[] getJdbcDataSources()
	{
		ObjectName[] on = new ObjectName[jdbcDataSources.size()];

		// With no datasources the zero-length array is returned at once.
		if (on.length == 0)
		{ // empty array
			return on;
		}
		Iterator it = jdbcDataSources.keySet().iterator();
		int i = 0;
		while (it.hasNext())
		{
			Object obj = it.next();
			on[i] = (ObjectName) obj;
			i++;
		}
		return on;
	}

	synchronized void remove()
	{
		// Only the driver bean is unregistered here; datasource beans in jdbcDataSources are not
		// touched.
		mObjectRegistration.unregister(driver);
	}

	// implementation of UpdateListener
	public void updated(UpdateEvent evt)
	{
		// This local type holds the event kind and hides the XA/Standard field of the same name.
		int type = evt.getType();
		JdbcSource src = (JdbcSource)evt.getSource();

		// 1: added, 6: failed, 2: deleted
		if (type == UpdateEvent.CREATED || type == UpdateEvent.FAILED)
		{
			JDBCDataSource sou = new JDBCDataSource(mObjectRegistration, driver, src);
			// The event's state is applied first; a FAILED event then overrides it and records the
			// event detail as the failure.
			sou.setState(evt.getState());
			if (type == UpdateEvent.FAILED)
			{
				sou.setState(FAILED); // failed
				sou.setFailure(evt.getDetail());
			}
			// Registration runs outside the lock, and only the map update is synchronized.
			mObjectRegistration.register(sou);
			synchronized (this)
			{
				jdbcDataSources.put(sou.getName(), sou);
			}
		}
		else if (type == UpdateEvent.REMOVED)
		{
			JDBCDataSource jdbc;
			synchronized (this)
			{
				// Removal looks the bean up by src.getObjectName(), so this name must equal the
				// sou.getName() used as the key when it was added. If the name is absent, jdbc is
				// null and that null is what unregister receives.
				jdbc = (JDBCDataSource)jdbcDataSources.remove(src.getObjectName());
			}
			mObjectRegistration.unregister(jdbc);
		}
	}
}

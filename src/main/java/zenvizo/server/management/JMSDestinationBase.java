/*
 * Management bean for one JMS destination of a JMS resource. The constructor picks queue or topic
 * from the destination type, builds an MBeanInfo with no extra attributes, and derives an object
 * name from the domain, destination name, resource name and server name. start and stop enable or
 * disable the resource under this destination's name through the manager, switch state between
 * RUNNING and STOPPED, and then write an info record to the manager's log. A start while running,
 * or a stop while not running, throws IllegalStateException.
 */
package zenvizo.server.management;

import java.io.PrintWriter;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;

import zenvizo.server.deploy.runtime.Jms;
import zenvizo.server.deploy.runtime.JmsDestination;
import zenvizo.util.LogRecord;

public class JMSDestinationBase
	extends StateManagement
{
	// data fields
	Jms resource;
	String name;

	public JMSDestinationBase(MObjectRegistration mor, Jms res, JmsDestination dest)
	{
		super(mor);
		target = dest;
		resource = res;
		name = dest.getName();

		boolean queue = false;
		// A type containing "Queue" selects the queue naming and log tag; anything else is handled
		// as a topic.
		if (dest.getType().indexOf("Queue") != -1)
		{
			queue = true;
		}

		MBeanAttributeInfo[] attr = createAttributeArray(null);
		MBeanConstructorInfo[] constr = new MBeanConstructorInfo[1];
		constr[0] = new MBeanConstructorInfo("", this.getClass().getConstructors()[0]);
		MBeanOperationInfo[] oper = createOperationArray(null);

		String descr = null;
		descr = dest.getDescription();
		if (descr == null)
		{
			descr = LocalizedMessages.getString("JMSDestination.descr");
		}
		MBeanInfo mbi = new MBeanInfo(getClass().getName(), descr, attr, constr, oper,
									  new MBeanNotificationInfo[0]);
		super.configure(mbi);
		if (introspectionError != null)
		{
			introspectionError.printStackTrace();
			if (queue)
			{
				logIntrospectionError(serverName, "Queue:" + dest.getName());
			}
			else
			{
				logIntrospectionError(serverName, "Topic:" + dest.getName());
			}
			throw new IllegalArgumentException(introspectionError.toString());
		}

		// With domain "d", destination "q1", resource "jms1" and server "s1", the queue form is
		// "d:j2eeType=JMSQueueDestination,name=q1,JMSResource=jms1,J2EEServer=s1". A name that
		// ObjectName rejects ends construction with IllegalArgumentException.
		StringBuffer sn = new StringBuffer(domainName);
		if (queue)
		{
			sn.append(":j2eeType=JMSQueueDestination,name=");
		}
		else
		{
			sn.append(":j2eeType=JMSTopicDestination,name=");
		}
		sn.append(dest.getName()).append(",JMSResource=");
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

		// Only the resource's auto-enable flag is consulted here; the destination has no flag of
		// its own in this check.
		if (!resource.getAutoEnable())
		{
			setState(STOPPED); // configured but not started
		}
	}

	public synchronized void start()
		throws Exception
	{
		// Starting an already running destination fails, and the exception message is the state
		// name.
		if (state == RUNNING) throw new IllegalStateException(stateNames[state]);
		// If enabling throws, the state is left unchanged and nothing is logged.
		manager.enableJmsResource(resource, name);
		state = RUNNING; // running

		LogRecord logRecord = manager.getLogRecord();
		PrintWriter logWriter = manager.getLogWriter();
		// fill decides whether the record is written. When it returns false the start still
		// stands, but no log line appears.
		if (logRecord.fill("info", "manager.start-jms"))
		{
			logRecord.addField("name", name);
			logWriter.print(logRecord);
			logWriter.flush();
		}
	}

	public synchronized void startRecursive()
		throws Exception
	{
		// A destination has no child beans, so a recursive start reduces to start.
		start();
	}

	public synchronized void stop()
		throws Exception
	{
		// Only a running destination can be stopped; STOPPED or any other state throws with that
		// state's name.
		if (state != RUNNING) throw new IllegalStateException(stateNames[state]);
		manager.disableJmsResource(resource, name);
		state = STOPPED; // stopped

		LogRecord logRecord = manager.getLogRecord();
		PrintWriter logWriter = manager.getLogWriter();
		// The log record uses the same fill-then-write pattern as start, under the stop message
		// key.
		if (logRecord.fill("info", "manager.stop-jms"))
		{
			logRecord.addField("name", name);
			logWriter.print(logRecord);
			logWriter.flush();
		}
	}
}

/*
 * Runs one message-driven bean on its own daemon thread as a JMS ServerSession. start wakes the
 * thread, which runs the session; onMessage takes each message, sets fresh ids, acknowledges it in
 * auto modes and hands it to execute. execute finds the bean method, installs the runtime
 * environment, delegates to MDBContainer.execute and reports the outcome through fireStateChanged:
 * 1 to continue, 2 once removed, 3 on failure. The constructor registers itself with the container
 * and blocks until the worker thread is running; quit ends the loop and closes the session.
 */
package zenvizo.server;

import java.lang.reflect.Method;
import java.rmi.NoSuchObjectException;

import javax.ejb.EJBException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ServerSession;
import javax.jms.Session;
import javax.naming.Context;

import zenvizo.jms.FSObjectMessage;
import zenvizo.jms.MailMessage;
import zenvizo.server.deploy.MessageDriven;
import zenvizo.server.deploy.runtime.RtMessageDriven;
import zenvizo.transaction.TxContext;

class MDBExecution extends Execution implements ServerSession, MessageListener, Runnable
{
	Session session;
	MessageDriven bean;
	RtMessageDriven rtBean;
	MDBContainer container;
	String name;
	static volatile int seq;
	Thread thread;
	private boolean ready = false;
	private volatile boolean quit = false;
	private volatile boolean started = false;
	boolean autoAck = false;	
		
	MDBExecution(RtMessageDriven rt, Session sess, MDBContainer cont) throws Exception
	{
		bean = (MessageDriven)rt.getServerObject();
		rtBean = rt;
		name = rt.getJndiName();
		
		// With the Required attribute the message is never acknowledged before running; otherwise
		// the Auto- and Dups-ok modes acknowledge it first.
		String transAttr = rtBean.getTransAttribute("Remote.onMessage(javax.jms.Message)");
		
		if ("Required".equals(transAttr))
			autoAck = false;
		else
		{
			String ack = bean.getAcknowledgeMode();
			
			if ("Auto-acknowledge".equals(ack) || "Dups-ok-acknowledge".equals(ack))
				autoAck = true;
		}

		session = sess;
		container = cont;
		execContext = container.getExecutionContext();
		container.setExecution(this);
		serverTrace = mgr.getServerTrace();
		
		thread = new Thread(this);
		StringBuffer sb = new StringBuffer(name);
		
		// The sequence wraps to 0 at Integer.MAX_VALUE, giving thread names such as "name-0",
		// "name-1".
		if (seq == Integer.MAX_VALUE)
			seq = 0;
			
		sb.append('-').append(Integer.toString(seq++));
		thread.setName(sb.toString());
		thread.setDaemon(true);
		thread.start();
		
		// Polls in 100 ms steps until run sets started; run notifies this object, not the thread,
		// so the timed wait is what ends each step.
		synchronized (thread)
		{
			while (! started)
			{
				try				
				{
					thread.wait(100);
				}
				catch (InterruptedException ie) {}
			}
		}
	}

	public Session getSession()
	{
		return session;
	}
	
	/**
	 * Setting ready under the lock means a start that comes before run reaches wait is not lost;
	 * run clears it after waking.
	 */
	public void start()
	{
		synchronized (this)
		{
			ready = true;
			this.notify();
		}
	}

	public void run()
	{
		// The transaction context is created on the worker thread with the user and password of
		// the execution context.
		txContext = new TxContext();
		txContext.setProtocol("mdb");
		txContext.setContext(execContext);
		txContext.setUser(execContext.getUserName());
		txContext.setPassword(execContext.getPassword());
		
		execContext.setExecution(this);
		execContext.setSessHead(true);
		
		while (! quit)
		{
			synchronized (this)
			{
				started = true;
				
				this.notifyAll();
				
				// Wakes on start or quit; quit's interrupt is swallowed here and the loop rechecks
				// quit.
				while (! ready && ! quit)
				{
					try				
					{
						this.wait();				
					}
					catch (InterruptedException ie) {}
				}
				
				ready = false;
			}
			
			if (! quit)
			{
				session.run();
				container.fireStateChanged(1);
			}
		}
	}
	
	/**
	 *  Execute a message-driven bean method.
	 */						  	
	public synchronized void onMessage(Message msg)
	{
		try
		{
			// Fetches the current registration by JNDI name for each message; if none is found,
			// the previous one is kept.
			rtBean = (RtMessageDriven)mgr.getRtServerObject(name);
			bean = (MessageDriven)rtBean.getServerObject();
		}
		catch (NoSuchObjectException nsx) {}  
		
		// One new id per message is shared by the transaction and execution contexts.
		String sid = mgr.getUniqueExecutionId();
		txContext.setSessId(sid);
		execContext.setSessId(sid);
		
		String met = "onMessage(javax.jms.Message)";
		Object[] pars = new Object[1];
		pars[0] = msg;
		
		if (autoAck)
		{
			try
			{
				msg.acknowledge();
			}
			catch (JMSException x)
			{
				x.printStackTrace();
			}
		}
				
		execute(met, pars);
	}
	
	void execute(String methodSign, Object[] params)
	{
		StringBuffer srv = new StringBuffer(name);
		srv.append('.').append(methodSign);
		
		txContext.setContext(execContext);
		execContext.resetLogFields();
		execContext.setService(srv.toString());
									
		try
		{
			// The FileName property is logged as "processing"; a missing property or a non-Message
			// argument is ignored.
			String arg = ((Message)params[0]).getStringProperty("FileName");
			execContext.addLogField("processing", arg);
		}
		catch (Exception x) {}
									
		logCall(execContext, "mdb", container, params);
		
		Context environment = null;
		
		try
		{
			mgr.checkDevLicense(bean);
		
			environment = mgr.getEnvironment(rtBean);
			executionTrace = traceCall(container, execContext);
			execContext.setExecutionTrace(executionTrace);
			
			Method method = null;
						
			// Only "ejbRemove()" selects the remove method; every other signature runs the
			// on-message method.
			if (methodSign.equals("ejbRemove()"))
				method = bean.getRemoveMethod();
			else
				method = bean.getOnMessageMethod();
	
			if (method == null)
				throw new EJBException(new NoSuchMethodException(methodSign));

			// From here methodSign is the container's form, which the "Remote.onMessage" checks
			// below match.
			methodSign = Container.getSignature(method);

			try
			{
				// A NullPointerException here, for example with no pool manager, is ignored.
				mgr.getPoolManager().updateApplicationThread(container);
			}
			catch (NullPointerException npx) {}
				
			if (environment != null)
			{
				environment = mgr.setRuntimeEnvironment(environment, rtBean);
				traceEnvironment(environment);
			}
			
			setContextClassLoader();
			container.execute(methodSign, method, params, execContext);			
			
			try
			{
				// After success, mail attachments are removed when the message carries a
				// MailMessage.
				if (methodSign.equals("Remote.onMessage(javax.jms.Message)") && params[0] instanceof FSObjectMessage)
				{
					if (((FSObjectMessage)params[0]).getObject() instanceof MailMessage)
						((MailMessage)((FSObjectMessage)params[0]).getObject()).removeAttachments();
				}
			}
			catch (Throwable ttt)
			{
				ttt.printStackTrace();
			}
			
			txContext.setContext(null);			
			end(environment);
			logEnd(execContext, null, "mdb", container, null);
			
			if (container.isRemoved())
				container.fireStateChanged(2);
			else
				container.fireStateChanged(1);
		}
		catch (Throwable x)
		{
			// On failure, attachments are removed only when the message was acknowledged before
			// running, and state 3 is reported.
			try
			{
				if (autoAck && methodSign.equals("Remote.onMessage(javax.jms.Message)") && params[0] instanceof FSObjectMessage)
					if (((FSObjectMessage)params[0]).getObject() instanceof MailMessage)
						((MailMessage)((FSObjectMessage)params[0]).getObject()).removeAttachments();
			}
			catch (Throwable ttt)
			{
				ttt.printStackTrace();
			}
			
			txContext.setContext(null);
			end(environment);
			logEnd(execContext, x, "mdb", container, null);
			container.fireStateChanged(3);
		}
	}
	
	public void quit()
	{
		// Repeated calls do nothing; the interrupt wakes the worker, and a failed session close is
		// ignored.
		if (quit)
			return;
			
		quit = true;
		thread.interrupt();
		
		try
		{
			session.close();
		}
		catch (JMSException e) {}
	}
	
	boolean isQuitted()
	{
		return quit;
	}
}

/*
 * Hosts one message-driven bean instance and drives its life cycle through execute. The first call
 * gives the bean this object as its context and runs the create method; later calls run the
 * requested method inside a transaction context, and a signature containing ejbRemove moves the
 * state to REMOVED. The outcome is tied to the JMS session of the paired MDBExecution: failures
 * roll back a transacted session, while success either acknowledges the message itself or commits.
 * The SessionSynchronization callbacks record methodType, which execute reads to decide on commit.
 * Transacted calls rely on setExecution having been called first.
 */
package zenvizo.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.security.Principal;
import java.util.EventObject;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.ejb.SessionSynchronization;
import javax.jms.Message;
import javax.naming.Context;
import javax.transaction.Status;

import zenvizo.server.deploy.MessageDriven;
import zenvizo.server.deploy.runtime.RtMessageDriven;
import zenvizo.util.DebugTrace;

class MDBContainer extends BeanContainer implements MessageDrivenContext, SessionSynchronization
{
	MDBExecution execution;
	/**
	 * Makes setMessageDrivenContext run once per bean instance; reset clears it so a new instance
	 * gets its context again.
	 */
	boolean contextSet = false;
	/**
	 * When true, failures roll back and successes may commit the execution's JMS session.
	 */
	boolean transacted;
	/**
	 * When false on a non-transacted container, execute acknowledges the message itself after a
	 * successful call.
	 */
	boolean autoAck;
	
	MDBContainer(RtMessageDriven rtso, boolean trans) throws Exception
	{
		setRtServerObject(rtso);
		
		MessageDriven md = (MessageDriven)rtso.getServerObject();
	
		// The bean class is loaded by name through the deploying jar's class loader.
		target = md.getJar().getClassLoader().loadClass(md.getEjbClass()).newInstance();
		sessionIdentity = "M";
		transacted = trans;
		autoAck = rtso.getAutoAck();
	}
	
	/**
	 * Returns to state INITIAL with a fresh bean instance. Any Throwable, including class loading
	 * errors, makes it return false.
	 */
	boolean reset()
	{
		state = INITIAL;
		contextSet = false;
	
		try				
		{
			// If loading or instantiating fails, state is still INITIAL but target keeps the
			// previous instance.
			target = application.getJar().getClassLoader().loadClass(((MessageDriven)application).getEjbClass()).newInstance();
			
			return true;
		}
		catch (Throwable th)
		{
			return false;
		}
	}
	
	void setExecution(MDBExecution ex)
	{
		execution = ex;
	}
	
	MDBExecution getExecution()
	{
		return execution;
	}
	
	public MessageDrivenBean getBean()
	{
		return (MessageDrivenBean)target;
	}
	
	/** 
	 *  Execute a message-driven bean method.
	 */
	public synchronized Object execute(String ms, Method method, Object[] par, ExecutionContext ec) throws Exception
	{
		// Once removed, the container refuses every further call.
		if (state == REMOVED)
			throw new NoSuchObjectException(name);
			
		executions++;
		execContext.setObjectHandler(getObjectHandler());
		Method create = null;
		
		try
		{
			// While the context is being set, this phase makes setRollbackOnly and getRollbackOnly
			// throw.
			methodType = MET_SESSION_CONTEXT;
			
			if (! contextSet)
				((MessageDrivenBean)target).setMessageDrivenContext(this);

			contextSet = true;
	
			if (state == INITIAL)
			{
				// An ejbRemove arriving before the bean was ever created only marks it REMOVED;
				// neither create nor the remove method runs.
				if (ms.indexOf("ejbRemove()") != -1)
				{
					state = REMOVED;
					
					return null;
				}
				
				methodType = MET_EJB_CREATE;
										
				create = ((MessageDriven)application).getCreateMethod();
					
				// This NoSuchMethodException is caught by the Exception handler below, so the
				// instance is also discarded.
				if (create == null)
					throw new NoSuchMethodException("ejbCreate()");
					
				methodType = MET_EJB_CREATE;						
				create.invoke(target, (Object[])null);
				
				state = CREATED;
				methodType = 0;
			}
		}
		catch (InvocationTargetException itx)
		{
			// A failure while setting the context or creating marks the instance for discard and
			// is rethrown with the create method as reference.
			discard = true;
			
			throwRightException(itx.getTargetException(), create);
		}
		catch (Exception x)
		{
			discard = true;
			
			x.printStackTrace();
			throwRightException(x, create);
		}			

		if (startListener != null)
			startListener.started(new EventObject(this));

		methodSign = ms;
		methodType = 0;
		
		// Matching is by substring, and the state becomes REMOVED before the method runs, so the
		// instance takes no later call even if the remove method throws.
		if (methodSign.indexOf("ejbRemove") != -1)
		{
			methodType = MET_EJB_REMOVE;
			state = REMOVED;
		}
		
		boolean transactionCtx = false;
			
		// Every call other than ejbRemove reaches this point with MET_BUSINESS, and only those
		// calls get a transaction context.
		if (methodType == 0)
			methodType = MET_BUSINESS;
		
		boolean txContext = false;
		
		if (methodType == MET_BUSINESS)
		{
			txContext = true;	
			
			DebugTrace.time("SessionContainer-setTransactionContext");
				
			try
			{
				// If the transaction context cannot be set, the method is not invoked and the
				// session is not rolled back.
				setTransactionContext(method);
			}
			catch (Exception x)
			{
				throw x;
			}
		}
		
		DebugTrace.time("SessionContainer-invoke");
		
		Message message = null;
		// Kept for later acknowledgement; stays null when the first argument is missing or not a
		// Message.
		if (par != null && par.length > 0 && par[0] != null && par[0] instanceof Message)
			message = (Message)par[0];
		
		try
		{
			// Each failure branch below keeps one order: end the transaction context with the
			// cause if one was set up, otherwise discard the instance; then roll back a transacted
			// session. A failure in either step replaces the exception that is thrown.
			method.invoke(target, par);
		}
		catch (InvocationTargetException itx)
		{
			System.err.println("========================================");
			System.err.println("MDBContainer-InvocationTargetException transacted " + transacted + " " + this);
			itx.printStackTrace();
			System.err.println("========================================");
			
			// The bean's own exception is unwrapped and passed to throwRightException with the
			// business method.
			Throwable x = itx.getTargetException();
			
			if (txContext)
			{
				try
				{
					endTransactionContext(method, x);
				}
				catch (Throwable tcx)
				{
					x = tcx;
				}
			}
			else
				discard = true;
				
			if (transacted)
			{
				try
				{
					execution.getSession().rollback();
				}
				catch (Exception rbx)
				{
					x = rbx;
				}
			}
	
			throwRightException(x, method);
		}
		catch (IllegalArgumentException iax)
		{
			Exception x = iax;
			
			if (txContext)
			{
				try
				{
					endTransactionContext(method, x);
				}
				catch (Exception tcx)
				{
					x = tcx;
				}
			}
			else
				discard = true;
				
			if (transacted)
			{
				try
				{
					execution.getSession().rollback();
				}
				catch (Exception rbx)
				{
					System.err.println("MDBContainer.rollback-failed(2)");
					x = rbx;
				}
			}
	
			throw x;
		}
		catch (IllegalAccessException iaex)
		{
			Exception x = iaex;
			
			if (txContext)
			{
				try
				{
					endTransactionContext(method, x);
				}
				catch (Exception tcx)
				{
					x = tcx;
				}
			}
			else
				discard = true;
				
			if (transacted)
			{
				try
				{
					execution.getSession().rollback();
				}
				catch (Exception rbx)
				{
					System.err.println("MDBContainer.rollback-failed(3)");
					x = rbx;
				}
			}
	
			throw x;
		}
		catch (Throwable th)
		{
			Exception x = null;
			
			if (th instanceof Exception)
				x = (Exception)th;
			else
			{
				// A non-Exception Throwable, such as an Error, is wrapped in IllegalStateException
				// with the original as cause, since execute declares only Exception.
				x = new IllegalStateException(th.toString());
				x.initCause(th);
			}
			
			if (txContext)
			{
				try
				{
					endTransactionContext(method, x);
				}
				catch (Exception tcx)
				{
					x = tcx;
				}
			}
			else
				discard = true;
				
			if (transacted)
			{
				try
				{
					execution.getSession().rollback();
				}
				catch (Exception rbx)
				{
					System.err.println("MDBContainer.rollback-failed(3)");
					x = rbx;
				}
			}
	
			throw x;
		}
		
		DebugTrace.time("SessionContainer-endTransactionContext");
		try
		{
			// A false result from ending the context rolls back a transacted session and returns
			// at once, so neither acknowledgement nor commit happens.
			if (txContext && ! endTransactionContext(method, null) && transacted)
			{
				try
				{
					execution.getSession().rollback();
				}
				catch (Exception rbx)
				{
					System.err.println("MDBContainer.rollback-failed(4)");
					throw rbx;
				}
	
				return null;			
			}
		}
		catch (Exception x)
		{
			// An exception from ending the context rolls back a transacted session before it is
			// rethrown.
			if (transacted)
			{
				try
				{
					execution.getSession().rollback();
				}
				catch (Exception rbx)
				{
					System.err.println("MDBContainer.rollback-failed(5)");
					throw rbx;
				}
			}
	
			throw x;
		}		
	
		// The message is acknowledged only after a successful call; a failed acknowledgement is
		// logged and the call still succeeds.
		if (! transacted && ! autoAck)
		{
			try
			{
				if (message != null)
					message.acknowledge();
			}
			catch (Exception ackx)
			{
				System.err.println("MDBContainer.acknowledge-failed()");
			}
		}
		else if (transacted && (methodType == MET_AFTER_COMPLETION || (! (target instanceof SessionSynchronization) && methodType == MET_BUSINESS)))
		{
			// Commits when afterCompletion ran while the context was ended, or when the bean lacks
			// SessionSynchronization and the call was a business method.
			try
			{
				execution.getSession().commit();
			}
			catch (Exception rbx)
			{
				System.err.println("MDBContainer.commit-failed()");
				throw rbx;
			}
		}
		
		return null;
	}
		
		
	/**
	 * No caller identity, home or roles are provided to message-driven beans.
	 */
	public Principal	getCallerPrincipal()
	{		
		return null;
	}
	
	public EJBHome getEJBHome()
	{
		return null;
	}
	
	public boolean isCallerInRole(String roleName)
	{
		return false;
	}
	
	/**
	 * Throws IllegalStateException while methodType is MET_SESSION_CONTEXT, with no current transaction, for a
	 * transType of TX_BEAN, or when the method's attribute is TX_SUPPORTS.
	 */
	public void setRollbackOnly() throws IllegalStateException
	{
		if (methodType == MET_SESSION_CONTEXT)
			throw new IllegalStateException();

		if (currentTx == null)
			throw new IllegalStateException("No transaction context");
			
		if (transType == TX_BEAN)
			throw new IllegalStateException("Bean transaction type");

		if (getTransAttribute(methodSign) == TX_SUPPORTS)
			throw new IllegalStateException("Supports transaction attribute");
	
		try
		{
			// Any failure from the transaction becomes an IllegalStateException carrying only its
			// text.
			currentTx.setRollbackOnly();
		}
		catch (Exception x)
		{
			throw new IllegalStateException(x.toString());
		}
	}
	
	/**
	 * Same guards as setRollbackOnly; true only when the transaction status is
	 * STATUS_MARKED_ROLLBACK.
	 */
	public boolean getRollbackOnly() throws IllegalStateException
	{
		if (methodType == MET_SESSION_CONTEXT)
			throw new IllegalStateException();

		if (currentTx == null)
			throw new IllegalStateException("No transaction context");
			
		if (transType == TX_BEAN)
			throw new IllegalStateException("Bean transaction type");

		if (getTransAttribute(methodSign) == TX_SUPPORTS)
			throw new IllegalStateException("Supports transaction attribute");
	
		try
		{
			return currentTx.getStatus() == Status.STATUS_MARKED_ROLLBACK;
		}
		catch (Exception x)
		{
			throw new IllegalStateException(x.toString());
		}
	}
	
	/**
	 *  Beginning of "SessionSynchronization" methods
	 */
	
	public void afterBegin() throws EJBException, RemoteException
	{
		// The cast below throws ClassCastException if the bean does not implement
		// SessionSynchronization.
		methodType = MET_AFTER_BEGIN;
		
		((SessionSynchronization)target).afterBegin();
	}
	
	public void beforeCompletion() throws EJBException, RemoteException
	{
		// Off the application thread, the environment of this bean is installed while the bean
		// runs, and unset after.
		Context environment = null;
		if (! isApplicationThread())
		{
			// The environment is removed afterwards only when one was installed here.
			environment = manager.getEnvironment(rtServerObject);
		}
		
		methodType = MET_BEFORE_COMPLETION;
		
		try
		{
			((SessionSynchronization)target).beforeCompletion();
		}
		finally
		{
			if (environment != null)
				manager.unsetEnvironment();
		}
	}
	
	public void afterCompletion(boolean commited) throws EJBException, RemoteException
	{			
		// MET_AFTER_COMPLETION is what lets execute commit a transacted session.
		methodType = MET_AFTER_COMPLETION;

		((SessionSynchronization)target).afterCompletion(commited);
	}
}

/*
 * Holds the state of one call as it moves through the server: caller principal and subject, target
 * server object, authorization result and permission, EJB home and object, the Execution, the
 * trace and extra log fields. clear() resets most of it so the instance can be reused. setService
 * passes call names through the Manager's mapping before storing them. setTxId binds the thread to
 * a transaction id kept in TxContext.
 */
package zenvizo.server;

import java.security.Principal;
import java.util.Properties;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.security.auth.Subject;
import javax.transaction.NotSupportedException;

import zenvizo.convert.JavaXML;
import zenvizo.manager.ExecutionThreadContext;
import zenvizo.server.deploy.ServerObject;
import zenvizo.server.deploy.runtime.RtServerObject;
import zenvizo.server.log.ExecutionTrace;
import zenvizo.transaction.TxContext;
import zenvizo.transaction.TxId;

/**
 *  Information attached to a thread of execution.
 */
public class ExecutionContext
	extends SimpleExecutionContext
{
	/**
	 * Values for permission: it starts as PERM_UNCHECKED, changes only through setPermission, and
	 * clear() sets it back.
	 */
	public final int PERM_UNCHECKED = 0;
	public final int PERM_GRANTED = 1;
	public final int PERM_REFUSED = -1;

	Principal callerPrincipal;
	Subject subject;
	public transient ServerObject serverObject;
	ServerObject application;
	public transient RtServerObject rtServerObject;
	Exception authorizationError;
	String specifiedIdentity;
	EJBHome ejbHome;
	EJBObject ejbObject;
	int permission = PERM_UNCHECKED;
	ExecutionTrace executionTrace;
        Execution execution;
	Properties logFields = new Properties();


	ExecutionContext()
	{}



	/**
	 * ejbHome, ejbObject, execution and serverObject are not reset here and keep their values
	 * across clear().
	 */
	@Override
	void clear()
	{
            super.clear();
            this.application = null;
            this.rtServerObject = null;
            this.authorizationError = null;
            callerPrincipal = null;
            this.subject = null;
            this.specifiedIdentity = null;
            this.permission = PERM_UNCHECKED;
            this.executionTrace = null;
            logFields.clear();
	}


        /**
         * Sets the service name after mapping the call.
         */
        @Override
        void setService(String call)
        {
            call = Manager.getInstance().getMappedCall(call);

            super.setService(call);
        }
        
	@Override
	public String toString()
	{
		// Renders the whole context as XML text without class comments, Java encodings or an XML
		// header.
		JavaXML jconv = new JavaXML();
		jconv.setFormat("class-comments=false");
		jconv.setFormat("allow-java-encodings=false");
		jconv.setFormat("xml-header=false");
		return (String) jconv.convert(this, null);
	}


	public Principal getCallerPrincipal()
	{
		return callerPrincipal;
	}


	public void setCallerPrincipal(Principal v)
	{
		this.callerPrincipal = v;
	}


	public Subject getSubject()
	{
		return this.subject;
	}


	public void setSubject(Subject v)
	{
		this.subject = v;
	}


	public void setSpecifiedIdentity(String v)
	{
		this.specifiedIdentity = v;
	}


	public void setRtServerObject(RtServerObject v)
	{
		this.rtServerObject = v;
		// application is taken from the runtime object, so v must not be null; getServerObject
		// returns this value.
		this.application = v.getServerObject();
	}


	public void setAuthorizationError(Exception e)
	{
		this.authorizationError = e;
	}


	public void setPermission(int p)
	{
		this.permission = p;
	}


	public int getPermission()
	{
		return this.permission;
	}


	public String getSpecifiedIdentity()
	{
		return specifiedIdentity;
	}


	public ServerObject getServerObject()
	{
		return application;
	}


	public RtServerObject getRtServerObject()
	{
		return rtServerObject;
	}


	@Override
	public void setObjectHandler(String id)
	{
		objectHandler = id;
	}


	@Override
	public String getObjectHandler()
	{
		return objectHandler;
	}


	public Exception getAuthorizationError()
	{
		return authorizationError;
	}


	public void setEJBHome(EJBHome h)
	{
		ejbHome = h;
	}


	public EJBHome getEJBHome()
	{
		return ejbHome;
	}


	public void setEJBObject(EJBObject o)
	{
		ejbObject = o;
	}


	public EJBObject getEJBObject()
	{
		return ejbObject;
	}


	void setExecution(Execution o)
	{
            execution = o;
	}


	Execution getExecution()
	{
            return execution;
	}

	void setExecutionTrace(ExecutionTrace tr)
	{
		this.executionTrace = tr;
	}


	public ExecutionTrace getExecutionTrace()
	{
		return executionTrace;
	}


	///////////////////////////////////////////
	// Methods for transaction contexts only //
	///////////////////////////////////////////


	@Override
	void setTxId(String id)
		throws NotSupportedException
	{
		// With no TxId on the thread, a new one is created for id with the server transaction
		// manager and installed. An equal id already on the thread is accepted unchanged.
		TxId myId = TxContext.get();

		if (myId != null)
		{
			if (! myId.equals(id))
			{
                            // A different id is only accepted if it is the
                            // container's suspended transaction.
                            ExecutionThreadContext etc = 
                                Manager.getInstance().getExecutionThreadContext();
                            Container cont = (Container) etc.getContainer();
                            TxId suspTxId = cont.getSuspendedTxId();
                            // Any other id, including one arriving while nothing is suspended, is
                            // rejected as a nested transaction.
                            if (suspTxId == null || ! suspTxId.equals(id))
                                throw new NotSupportedException("nested");
			}
		}
		else
		{
			myId = new TxId(Manager.getInstance().getServerTxManager(), id);
			new TxContext().set(myId);
		}
	}

	void addLogField(String label, String value)
	{
		// A repeated label replaces the earlier value.
		logFields.setProperty(label, value);
	}


	void resetLogFields()
	{
		logFields.clear();
	}


	Properties getLogFields()
	{
		return logFields;
	}
}

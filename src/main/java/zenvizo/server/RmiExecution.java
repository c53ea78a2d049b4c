package zenvizo.server;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.rmi.AccessException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;
import java.security.AccessControlException;
import java.util.ArrayList;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;
import javax.naming.Context;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.xml.rpc.handler.MessageContext;

import zenvizo.client.ClientLazyCollection;
import zenvizo.manager.LicenseException;
import zenvizo.server.deploy.Bean;
import zenvizo.server.deploy.Session;
import zenvizo.server.deploy.runtime.RtEjb;
import zenvizo.sql.LazyCollection;
import zenvizo.sql.LazyIterator;
import zenvizo.transaction.TxContext;
import zenvizo.util.LogRecord;

/**
 * Server side remote object of a bean instance. Calls run on the calling
 * thread (an RMI thread, or the server's own for timed and delegated
 * calls), with the caller's values that the thread's TxContext holds.
 */
abstract public class RmiExecution extends Execution implements EJBObject {
	protected Bean bean;
	protected RtEjb rtso;
	protected EJBHome home;
	protected String name;
	protected Object handle;
	protected String protocol;
	LoginContext logCtx;
	/**
	 * Session id of the calls; read by DelegateSrv after a call.
	 */
	String sessid;
	MessageContext messageContext;

	protected RmiExecution() {
	}

	/**
	 * The home may be null (delegated and timed calls).
	 */
	protected void initialize(EJBHome h, RtEjb b) throws Exception {
		if (protocol == null)
			protocol = "timer";
		home = h;
		rtso = b;
		bean = (Bean) rtso.getServerObject();
		name = rtso.getJndiName();
		handle = name;
		execContext = new ExecutionContext();
		execContext.setRtServerObject(rtso);
		execContext.setOs(Thread.currentThread().toString());
	}

	/**
	 * Runs a bean method. "touchZenvizoEjb" only keeps the bean instance alive.
	 *
	 * @param met the method signature, e.g. "write(byte[],int,int)"
	 * @param params the arguments
	 * @return the method's result, converted by endExecute
	 */
	public synchronized Object execute(String met, Object[] params) throws Exception {
		serverTrace = mgr.getServerTrace();
		if (sessid == null) {
			sessid = TxContext.getSessId();
			if (sessid == null)
				sessid = mgr.getUniqueExecutionId();
		}
		StringBuffer call = new StringBuffer(name);
		call.append('.').append(met);
		execContext.setExecution(this);
		execContext.setClientAddress(getClientHost());
		execContext.setService(call.toString());
		execContext.setProtocol(protocol);
		execContext.setSessId(sessid);
		execContext.setEJBHome(home);
		execContext.setEJBObject(this);
		txContext = new TxContext();
		txContext.setSessId(sessid);
		txContext.setProtocol(protocol);
		BeanContainer container = null;
		Context environment = null;
		try {
			if ("touchZenvizoEjb".equals(met)) {
				// keep-alive: the instance is taken and released, nothing runs
				container = (BeanContainer) mgr.getSession(new Object[] {handle, protocol, execContext, rtso});
				container.fireStateChanged(1);
				handle = getSessionHandler(container);
				return null;
			}
			if ((TxContext.getUser() == null || "".equals(TxContext.getUser()))
				&& ("timer".equals(protocol) || "iiop".equals(protocol) || "web".equals(protocol))) {
				// Timed calls come from the scheduler with no caller, IIOP calls carry none and web
				// service calls (JrmpWebsvc, whose proxy in the Axis web app calls over JRMP) an empty
				// one: they run under the generic identity of their type, as message-driven deliveries do.
				execContext.setUserName(mgr.getGenericUser(protocol));
				execContext.setPassword(mgr.getGenericPassword(protocol));
			}
			else {
				execContext.setUserName(TxContext.getUser());
				execContext.setPassword(TxContext.getPassword());
			}
			txContext.setContext(execContext);
			if (logCtx == null) {
				logCtx = authenticate(execContext);
				subject = logCtx.getSubject();
			}
			setCallerPrincipal(execContext, logCtx.getSubject());
			checkPermission(execContext, subject);
			Object ret = null;
			if (bean instanceof Session && ((Session) bean).isStateless() && "ejbRemove()".equals(execContext.getMethod())) {
				logCall(execContext, protocol, null, null);
				logEnd(execContext, null, protocol, container, null);
				return ret;
			}
			environment = mgr.getEnvironment(rtso);
			container = (BeanContainer) mgr.getSession(new Object[] {handle, protocol, execContext, rtso});
			if (messageContext != null && container instanceof SessionContainer)
				((SessionContainer) container).setMessageContext(messageContext);
			logCall(execContext, protocol, container, params);
			mgr.setSubject(subject);
			setContextClassLoader();
			executionTrace = traceCall(container, execContext);
			execContext.setExecutionTrace(executionTrace);
			String methodSign = execContext.getMethod();
			Method method = bean.getMethod(methodSign);
			if (method == null)
				throw new EJBException(new NoSuchMethodException(methodSign));
			if (environment != null) {
				environment = mgr.setRuntimeEnvironment(environment, rtso);
				traceEnvironment(environment);
			}
			ret = container.execute(methodSign, method, params, execContext);
			Object result = ret;
			ret = endExecute(container, method.getName(), ret);
			logEnd(execContext, null, protocol, container, result);
			end(environment);
			// 2: removed, 1: released
			if (container.isRemoved())
				container.fireStateChanged(2);
			else
				container.fireStateChanged(1);
			handle = getSessionHandler(container);
			return ret;
		}
		catch (SecurityException sec) {
			handle = getSessionHandler(container);
			if (execContext.authorizationError == null)
				execContext.authorizationError = sec;
			end(environment);
			processSecurityException(execContext);
		}
		catch (java.security.GeneralSecurityException sec) {
			handle = getSessionHandler(container);
			if (execContext.authorizationError == null)
				execContext.authorizationError = sec;
			end(environment);
			processSecurityException(execContext);
		}
		catch (Exception e) {
			handle = getSessionHandler(container);
			Exception failure = processException(execContext, e, container);
			end(environment);
			throw failure;
		}
		return null;
	}

	/**
	 * A stateful session keeps the handler of its instance, so later calls
	 * reach the same instance.
	 */
	Object getSessionHandler(BeanContainer container) {
		if (container instanceof SessionContainer && ((SessionContainer) container).isStateful())
			handle = container.getObjectHandler();
		return handle;
	}

	/**
	 * Maps the error to a message and throws it as an AccessException.
	 */
	private void processSecurityException(ExecutionContext context) throws AccessException {
		String msg;
		Exception error = context.authorizationError;
		if (error instanceof AccessControlException)
			msg = LogRecord.getServerString("security.permission-denied");
		else if (error instanceof NoSuchObjectException)
			msg = LogRecord.getServerString("security.bad-service");
		else if (error instanceof FailedLoginException)
			msg = LogRecord.getServerString("security.bad-user");
		else if (error instanceof LoginException)
			msg = LogRecord.getServerString("security.auhentication-error");
		else if (error instanceof LicenseException)
			msg = LogRecord.getServerString("security.license-overflow");
		else
			msg = LogRecord.getServerString("security.credential-error");
		logSecurityError(context, msg, error, protocol);
		throw new AccessException(msg, error);
	}

	/**
	 * Releases or discards the container after a failure; an instance that
	 * is gone makes this object unusable, so it is unexported.
	 */
	private Exception processException(ExecutionContext context, Exception exc, Container container) {
		if (container == null && exc instanceof NoSuchObjectException) {
			logError(context, exc, protocol, container);
			unexport();
			return exc;
		}
		logEnd(context, exc, protocol, container, null);
		// 3: discarded, 1: released
		if (container != null) {
			if (container.isDiscardable()) {
				container.fireStateChanged(3);
				unexport();
			}
			else if (exc instanceof NoSuchObjectException) {
				container.fireStateChanged(3);
				unexport();
			}
			else {
				container.fireStateChanged(1);
			}
		}
		return exc;
	}

	/**
	 * A lazy collection returned by a session bean goes to the client as a
	 * ClientLazyCollection: the first page, then the rest through an
	 * exported SessRemoteLazyIterator.
	 */
	protected Object endExecute(BeanContainer container, String met, Object ret) throws Exception {
		if (!(ret instanceof LazyCollection))
			return ret;
		LazyCollection lc = (LazyCollection) ret;
		int fetchSize = lc.getFetchSize();
		LazyIterator it = (LazyIterator) lc.iterator();
		ArrayList first = new ArrayList();
		for (int i = 0; i < fetchSize && it.hasNext(); i++)
			first.add(it.next());
		if (!it.hasNext()) {
			it.close();
			return new ClientLazyCollection(null, first);
		}
		SessRemoteLazyIterator sri = new SessRemoteLazyIterator(it, fetchSize, protocol, this);
		try {
			sri.export();
		}
		catch (RemoteException x) {
			it.close();
			throw x;
		}
		return new ClientLazyCollection(sri, first);
	}

	abstract void unexport();

	abstract InetAddress getClientHost();

	/**
	 * Attaches this object to the stateful instance of the given handler,
	 * e.g. "sessid/ejb/Cart#B"; later calls run in that session.
	 */
	public EJBObject createFromHandleKey(String key) {
		handle = key;
		String base = Container.getObjectBaseHandler(key);
		if (base != null)
			sessid = base;
		return this;
	}

	/**
	 * Web service calls: the message context handed to the session bean.
	 */
	public void setMessageContext(Object mc) throws RemoteException {
		messageContext = (MessageContext) mc;
	}

	public EJBHome getEJBHome() throws RemoteException {
		return home;
	}

	public Handle getHandle() throws RemoteException {
		return new StubHandle((EJBObject) RemoteObject.toStub(this));
	}

	public Object getPrimaryKey() throws RemoteException {
		throw new RemoteException(name + ": session bean");
	}

	/**
	 * Compares handles: for stateless beans the handle is the JNDI name, so
	 * all objects of one bean are identical.
	 */
	public boolean isIdentical(EJBObject obj) throws RemoteException {
		if (obj == null)
			return false;
		if (obj instanceof RmiExecution)
			return handle.equals(((RmiExecution) obj).handle);
		try {
			return RemoteObject.toStub(this).equals(obj);
		}
		catch (NoSuchObjectException x) {
			return false;
		}
	}

	public void remove() throws RemoteException, RemoveException {
		try {
			execute("ejbRemove()", null);
		}
		catch (RemoveException x) {
			throw x;
		}
		catch (RemoteException x) {
			throw x;
		}
		catch (EJBException x) {
			throw x;
		}
		catch (Exception x) {
			throw new EJBException(x);
		}
		finally {
			unexport();
		}
	}

	/**
	 * Handle holding the stub of the object.
	 */
	static class StubHandle implements Handle, Serializable {
		EJBObject stub;

		StubHandle(EJBObject stub) {
			this.stub = stub;
		}

		public EJBObject getEJBObject() throws RemoteException {
			return stub;
		}
	}
}

/*
 * Runs a deployed service class inside an EJB-style container. The constructor loads and
 * instantiates the service class through the jar's class loader and hands it this container as its
 * EJB context. execute wraps the first parameter, an AcpExchange, in a conversation chosen by the
 * execution context's OS and passes it to the target. It ends the transaction context on failure,
 * or after success while the exchange is still open. methodType records the current phase: the
 * rollback methods check it, and the SessionSynchronization callbacks set it before forwarding to
 * the target.
 */
package zenvizo.server;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.EventObject;

import javax.ejb.EJBContext;
import javax.ejb.EJBException;
import javax.ejb.SessionSynchronization;
import javax.ejb.TimerService;
import javax.naming.Context;
import javax.transaction.Status;

import zenvizo.server.deploy.Service;
import zenvizo.server.deploy.runtime.RtService;

class ServiceContainer extends Container implements EJBContext, SessionSynchronization {

    static final String methodName = "execute"; 

    ServiceContainer(RtService rtso, ExecutionContext ec) throws Exception {
        super(rtso);
        // The service class needs an accessible no-argument constructor and must implement
        // AcpObject, as the cast below requires.
        target = application.getJar().getClassLoader().loadClass(((Service)application).getServiceClass()).newInstance();
        execContext = ec;
        // Marks the context-setting phase, so setRollbackOnly and getRollbackOnly throw if they
        // are called from inside setEJBContext.
        methodType = MET_SESSION_CONTEXT;
        ((AcpObject)target).setEJBContext(this);
        sessionIdentity = "S";
    }

    public Object execute(String methodSignature, Method method, Object[] pars, ExecutionContext ctx) throws Exception {

        executions++;
        // pars[0] must be an AcpExchange; no other element of pars is read.
        AcpExchange acp = (AcpExchange)pars[0];

        setExecutionContext(ctx);
        if (startListener != null) startListener.started(new EventObject(this));

        execContext.setObjectHandler(getObjectHandler());

        // From here on the target runs in the business phase; the synchronization callbacks later
        // overwrite methodType with their own phase.
        methodType = MET_BUSINESS;
        try {
          String os = execContext.getOs();
          // Only the exact value "clu6" selects Lu62Conversation; any other OS value, including
          // null, gets ConversationImpl.
          if ("clu6".equals(os)) {
            ((AcpObject)target).execute(new Lu62Conversation(acp, this));
          } else { 
            ((AcpObject)target).execute(new ConversationImpl(acp, this));
          }
        }
        catch (Exception x) {
            endTransactionContext(method, x);
            throw x;
        }
        catch (Throwable x) {
            endTransactionContext(method, x);
            if (x instanceof Exception) throw new EJBException((Exception)x);
            // A throwable that is not an Exception, such as an Error, is reported as an
            // EJBException that carries only its text.
            throw new EJBException(x.toString());
        }
        // When the exchange was closed during execute, the transaction context is not ended here.
        if (acp.closed == false) {
            endTransactionContext(method, null);
        }
        return null;
    }

    boolean isRemoved() {
        // A service container reports itself as removed on every check.
        return true;
    }

    public void setRollbackOnly() throws IllegalStateException {
        if (methodType == MET_SESSION_CONTEXT) throw new IllegalStateException();
        if (currentTx == null) throw new IllegalStateException("No transaction context");
        if (transType == TX_BEAN) throw new IllegalStateException("Bean transaction type");
        // The transaction attribute is looked up under the name "execute", the method that every
        // service call goes through here.
        if (getTransAttribute("execute") == TX_SUPPORTS) throw new IllegalStateException("Supports transaction attribute");
        try {
            currentTx.setRollbackOnly();
        }
        catch (Exception x) {
            throw new IllegalStateException(x.toString());
        }
    }

    public boolean getRollbackOnly() throws IllegalStateException {
        if (methodType == MET_SESSION_CONTEXT) throw new IllegalStateException();
        if (currentTx == null) throw new IllegalStateException("No transaction context");
        if (transType == TX_BEAN) throw new IllegalStateException("Bean transaction type");
        if (getTransAttribute("execute") == TX_SUPPORTS) throw new IllegalStateException("Supports transaction attribute");
        try {
            // Returns true only for STATUS_MARKED_ROLLBACK; any other status, including committed
            // or rolled back, gives false.
            return currentTx.getStatus() == Status.STATUS_MARKED_ROLLBACK;
        }
        catch (Exception x) {
            throw new IllegalStateException(x.toString());
        }
    }

    public void afterBegin() throws EJBException, RemoteException {
        methodType = MET_AFTER_BEGIN;
        ((SessionSynchronization)target).afterBegin();
    }

    public void beforeCompletion() throws EJBException, RemoteException {
        Context enc = null;
        if (isApplicationThread() == false) {
            // On a thread other than the application thread, the environment of this object is
            // installed while the bean runs, and unset after.
            enc = manager.getEnvironment(rtServerObject);
        }
        methodType = MET_BEFORE_COMPLETION;
        try {
            ((SessionSynchronization)target).beforeCompletion();
        }
        finally {
            // Unset only when it was set above, so the environment of the application thread is
            // left untouched.
            if (enc != null) manager.unsetEnvironment();
        }
    }

    public void afterCompletion(boolean commited) throws EJBException, RemoteException {
        methodType = MET_AFTER_COMPLETION;
        ((SessionSynchronization)target).afterCompletion(commited);
    }

    public TimerService getTimerService() throws IllegalStateException {
        // Services have no timer service, so every call fails.
        throw new IllegalStateException("service");
    }
}

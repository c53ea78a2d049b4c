/*
 * Hosts one stateful or stateless session bean instance and runs each business or lifecycle call
 * on it. execute admits one call at a time and creates a stateless bean on first use by setting
 * its context and invoking ejbCreate(). It treats ejbCreate and ejbRemove as lifecycle phases, and
 * wraps business methods in a transaction context set before the reflective call and ended after
 * it. methodType records the current phase, which getEJBObject checks. inExecution and
 * messageContext are cleared on every exit path. The SessionSynchronization callbacks forward to
 * the bean unless the container has been removed.
 */
package zenvizo.server;

import java.io.InvalidObjectException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.EventObject;

import javax.ejb.EJBException;
import javax.ejb.EJBObject;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.ejb.SessionSynchronization;
import javax.transaction.Status;
import javax.xml.rpc.handler.MessageContext;

import zenvizo.server.deploy.Session;
import zenvizo.server.deploy.runtime.RtEjb;
import zenvizo.util.DebugTrace;

public class SessionContainer extends BeanContainer implements SessionContext, SessionSynchronization {

    /** Stateful session bean (true) or Stateless (false) */
    boolean stateful;
    /** Jaxrpc message context */
    MessageContext messageContext;
    /** Already set session context flag */
    transient boolean sessionContextSet = false;

    public SessionContainer() {
    }

    /**
     * Creates the bean instance.
     */
    SessionContainer(RtEjb rtso) throws Exception {
        super(rtso);

        Session s = (Session)rtso.getServerObject();
        // Any session type other than exactly "Stateful" leaves the container stateless.
        if ("Stateful".equals(s.getSessionType())) stateful = true;

        // The bean class needs an accessible no-argument constructor.
        target = s.getJar().getClassLoader().loadClass(s.getEjbClass()).newInstance();
        sessionIdentity = "B";
    }

    public Object execute(String methodSignature, Method method, Object[] params, ExecutionContext ctx) throws Exception {

        DebugTrace.time("SessionContainer-execute");

        // Checking and setting inExecution under the lock stops two threads from both entering;
        // executions also counts the calls rejected here.
        synchronized (this) {
            executions++;
            if (inExecution) throw new EJBException("Concurrent execution not allowed");
            inExecution = true;
        }
        methodSign = methodSignature;
        setExecutionContext(ctx);
        Method create = null;
        try {
            // Stateless bean not created yet: set the context and call ejbCreate() first
            if (stateful == false && state == INITIAL && methodSign.startsWith("ejbCreate") == false) {
                methodType = MET_SESSION_CONTEXT;
                ((SessionBean)target).setSessionContext(this);
                sessionContextSet = true;
                
                methodType = MET_EJB_CREATE;
                create = ((Session)application).getMethod("ejbCreate()");
                // A stateless bean without ejbCreate() fails here; the Throwable branch below
                // wraps the failure in an EJBException.
                if (create == null) throw new NoSuchMethodException("ejbCreate()");
                create.invoke(target, (Object[])null);
                state = CREATED;
            } 
        } catch (InvocationTargetException itx) {
            messageContext = null; inExecution = false;
            // Unlike the other failure branches, this one does not set discard.
            throwRightException(itx.getTargetException(), create);
        } catch (IllegalArgumentException iax) {
            discard = true; inExecution = false; messageContext = null;
            throw new EJBException(new InvalidObjectException(iax.getMessage()));
        } catch (IllegalAccessException iaex) {
            discard = true; inExecution = false; messageContext = null;
            throw new EJBException(iaex);
        } catch (Throwable th) {
            // The instance is discarded only for throwables that do not count as checked for the
            // create method.
            if (isChecked(th, create) == false) discard = true;
            inExecution = false; messageContext = null;
            if (th instanceof Exception) throw new EJBException((Exception)th);
            throw new EJBException(th.toString());
        }
        if (startListener != null) startListener.started(new EventObject(this));

        // A removed instance rejects every later call, including a second ejbRemove, after the
        // start listener has been notified.
        if (state == REMOVED) {
            inExecution = false;
            throw new NoSuchObjectException(name);
        }

        execContext.setObjectHandler(getObjectHandler());

        methodType = 0;
        // The state is set to REMOVED before the bean runs, so a failing ejbRemove still leaves
        // the instance removed.
        if (methodSign.startsWith("ejbRemove")) {
            state = REMOVED;
            methodType = MET_EJB_REMOVE;
        }

        // Stateful beans, and stateless beans entering through ejbCreate, get their context here
        // on the first call.
        if (sessionContextSet == false) {
            methodType = MET_SESSION_CONTEXT;
            ((SessionBean)target).setSessionContext(this);
            sessionContextSet = true;
            methodType = 0;
        }

        if (methodSign.startsWith("ejbCreate")) {
            // A repeated create: a stateful bean rejects it, while a stateless bean already
            // created on first use returns null without running the bean; for example, a business
            // call followed by ejbCreate takes this path.
            if (state == CREATED) {
                if (stateful) {
                    inExecution = false;
                    messageContext = null;
                    throw new EJBException(new IllegalStateException("created"));
                }
                inExecution = false;
                messageContext = null;
                return null;
            }
            methodType = MET_EJB_CREATE;
        }

        boolean transactionCtx = false;

        // Only business calls get a transaction context; methodType is nonzero for ejbCreate and
        // ejbRemove, so they run without one.
        if (methodType == 0) {
            DebugTrace.time("SessionContainer-setTransactionContext");
            methodType = MET_BUSINESS;
            try {
                setTransactionContext(method);
                transactionCtx = true;
            } catch (Exception x) {
                inExecution = false;
                messageContext = null;
                throw x;
            }
        }
        Object ret = null;
        DebugTrace.time("SessionContainer-invoke");
        try {
            ret = method.invoke(target, params);
        } catch (InvocationTargetException itx) {
            if (transactionCtx) {
                // The transaction is ended with the bean's own exception before that exception is
                // rethrown.
                endTransactionContext(method, itx.getTargetException());
            }
            messageContext = null; inExecution = false;
            throwRightException(itx.getTargetException(), method);
        } catch (IllegalArgumentException iax) {
            if (transactionCtx) endTransactionContext(method, iax);
            discard = true; inExecution = false; messageContext = null;
            throw new EJBException(new InvalidObjectException(iax.getMessage()));
        } catch (IllegalAccessException iaex) {
            if (transactionCtx) endTransactionContext(method, iaex);
            discard = true; inExecution = false; messageContext = null;
            throw new EJBException(iaex);
        } catch (Throwable th) {
            if (transactionCtx) endTransactionContext(method, th);
            else if (isChecked(th, method) == false) discard = true;
            inExecution = false; messageContext = null;
            if (th instanceof Exception) throw new EJBException((Exception)th);
            throw new EJBException(th.toString());
        }

        if (transactionCtx) {
            DebugTrace.time("SessionContainer-endTransactionContext");
            endTransactionContext(method, null);
        }

        // CREATED is set only after ejbCreate returns normally, so a failed create leaves the
        // state unchanged.
        if (methodType == MET_EJB_CREATE) {
            state = CREATED;
        }

        // Cleared on success as on every error path, so the next call is admitted and does not see
        // this call's message context.
        inExecution = false;
        messageContext = null;

        return ret;
    }
    
    void setMessageContext(MessageContext context) {
        // execute clears this on every exit, so it stays valid only for the call that follows.
        messageContext = context;
    }
    
    SessionBean getBean() {
        return (SessionBean)target;
    }

    public boolean isStateful() {
        return stateful;
    }

    Session getSession() {
        return (Session)application;
    }

    public EJBObject getEJBObject() throws IllegalStateException {
        // Refused while setSessionContext runs, when methodType is MET_SESSION_CONTEXT.
        if (methodType == MET_SESSION_CONTEXT) throw new IllegalStateException();
        if (target == null) throw new IllegalStateException();
        return execContext.getEJBObject();
    }

    public void setRollbackOnly() throws IllegalStateException {
        if (currentTx == null) throw new IllegalStateException("No transaction context");
        if (transType == TX_BEAN) throw new IllegalStateException("Bean transaction type");
        // The attribute is looked up for the signature of the method currently executing.
        if (getTransAttribute(methodSign) == TX_SUPPORTS) throw new IllegalStateException("Supports transaction attribute");
        try {
            currentTx.setRollbackOnly();
        }
        catch (Exception x) {
            throw new IllegalStateException(x.toString());
        }
    }

    public boolean getRollbackOnly() throws IllegalStateException {
        if (currentTx == null) throw new IllegalStateException("No transaction context");
        if (transType == TX_BEAN) throw new IllegalStateException("Bean transaction type");
        if (getTransAttribute(methodSign) == TX_SUPPORTS) throw new IllegalStateException("Supports transaction attribute");
        try {
            return currentTx.getStatus() == Status.STATUS_MARKED_ROLLBACK;
        }
        catch (Exception x) {
            throw new IllegalStateException(x.toString());
        }
    }

    public MessageContext getMessageContext() throws IllegalStateException {
        // Available only while a call that was given a message context is running; at any other
        // time this throws.
        if (messageContext == null) throw new IllegalStateException();
        return messageContext;
    }

    public void afterBegin() throws EJBException, RemoteException {
        // Callbacks after ejbRemove fail with NoSuchObjectException carrying the bean's name.
        if (state == REMOVED) throw new NoSuchObjectException(name);
        methodType = MET_AFTER_BEGIN;
        ((SessionSynchronization)target).afterBegin();
    }

    public void beforeCompletion() throws EJBException, RemoteException {
        if (state == REMOVED) throw new NoSuchObjectException(name);
        methodType = MET_BEFORE_COMPLETION;
        try {
            ((SessionSynchronization)target).beforeCompletion();
        } catch (Throwable e) {
            throw e;
        }
    }

    public void afterCompletion(boolean commited) throws EJBException, RemoteException {
        if (state == REMOVED) throw new NoSuchObjectException(name);
        methodType = MET_AFTER_COMPLETION;
        ((SessionSynchronization)target).afterCompletion(commited);
    }

    public int hashCode() {
        // The hash comes from the object handler; equals defers to isEquivalent, which must agree
        // with it for hashed collections to work.
        return getObjectHandler().hashCode();
    }

    public boolean equals(Object o) {
        return isEquivalent(o);
    }
}

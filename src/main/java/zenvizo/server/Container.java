package zenvizo.server;

import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.security.Identity;
import java.security.Principal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NoSuchElementException;
import java.util.Properties;

import javax.ejb.EJBContext;
import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.MessageDrivenBean;
import javax.ejb.SessionSynchronization;
import javax.ejb.TimerService;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.resource.ResourceException;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionRequiredException;
import javax.transaction.TransactionRolledbackException;
import javax.transaction.UserTransaction;
import javax.transaction.xa.XAResource;

import zenvizo.connector.AbstractManagedConnection;
import zenvizo.connector.manager.ConnectionPool;
import zenvizo.manager.AbstractPool;
import zenvizo.manager.ContainerResources;
import zenvizo.manager.ExecutionThreadContext;
import zenvizo.manager.StateEvent;
import zenvizo.manager.TimeStampedObject;
import zenvizo.server.concurrency.Lock;
import zenvizo.server.concurrency.Mode;
import zenvizo.server.deploy.MessageDriven;
import zenvizo.server.deploy.ServerObject;
import zenvizo.server.deploy.Service;
import zenvizo.server.deploy.Session;
import zenvizo.server.deploy.runtime.RoleMap;
import zenvizo.server.deploy.runtime.RtServerObject;
import zenvizo.server.log.ExecutionTrace;
import zenvizo.server.resource.ApplicationLicense;
import zenvizo.server.resource.ConnectionWrap;
import zenvizo.server.transaction.TransactionImpl;
import zenvizo.server.transaction.TransactionManagerImpl;
import zenvizo.server.transaction.TransactionalObject;
import zenvizo.transaction.TxContext;
import zenvizo.transaction.TxId;
import zenvizo.util.LogRecord;

/**
 * Base class for containers.
 * It implements method from the TransactionalObject interface
 * and defines the transactionnal behaviour with its subclasses :
 * it maintains the transaction information used for execution 
 * (current or suspended transaction), method execution, 
 * setting, enlistment and deenlistment of resources and connectors 
 */

public abstract class Container extends ContainerUtility implements EJBContext, Status, TransactionalObject, 
Serializable, ContainerResources, TimeStampedObject {

    /**
     * These values must match the integers stored in transactionAttributes.
     */
    final static int TX_NOT_SUPPORTED = 0;
    final static int TX_SUPPORTS = 1;
    final static int TX_REQUIRED = 2;
    final static int TX_REQUIRES_NEW = 3;
    final static int TX_MANDATORY = 4;
    final static int TX_NEVER = 5;

    final static int TX_CONTAINER = 0;
    final static int TX_BEAN = 1;

    final static int MET_SESSION_CONTEXT = 1;
    final static int MET_EJB_CREATE = 2;
    final static int MET_EJB_REMOVE = 3;
    final static int MET_EJB_FIND = 4;
    final static int MET_EJB_ACTPASS = 5;
    final static int MET_BUSINESS = 6;
    final static int MET_AFTER_BEGIN = 7;
    final static int MET_BEFORE_COMPLETION = 8;
    final static int MET_AFTER_COMPLETION = 9;
    final static int MET_EJB_LOAD = 12;
    final static int MET_EJB_STORE = 13;
    final static int MET_EJB_POST_CREATE = 14;

    public final static int LOCAL_TX_BEGIN = 0;
    public final static int LOCAL_TX_COMMIT = 1;
    public final static int LOCAL_TX_ROLLBACK = 2;

    /**
     * This maps descriptor attribute names to the TX_ codes above, so the values must stay equal
     * to those constants. An empty attribute counts as NotSupported.
     */
    static HashMap transactionAttributes = new HashMap();
    static {
        transactionAttributes.put("NotSupported", new Integer("0"));
        transactionAttributes.put("", new Integer("0"));
        transactionAttributes.put("Supports", new Integer("1"));
        transactionAttributes.put("Required", new Integer("2"));
        transactionAttributes.put("RequiresNew", new Integer("3"));
        transactionAttributes.put("Mandatory", new Integer("4"));
        transactionAttributes.put("Never", new Integer("5"));
    }

    transient ServerObject application;
    transient ExecutionTrace executionTrace;
    Object target;
    String name;
    int transType;
    transient int methodType;
    transient TransactionManagerImpl transactionManager;
    transient Manager manager;
    transient TransactionImpl suspendedTx;
    transient TransactionImpl currentTx;
    transient PrintWriter logWriter;
    transient LogRecord logRecord;
    
    /** true if current method execution has started a transaction */
    transient boolean started = false;
    
    /** true if current method is in a local or global transaction */
    transient boolean beginTx = false;
    
    /** true if the container must not be reused afterwards */
    transient boolean discard = false;

    /** true if container is executing a method or a call back */
    transient volatile boolean inExecution;

    /** Map of connectors used by this container */
    transient HashMap connectors;

    /** List of resources (connections) used by this container */
    transient LinkedList resources;

    /** List of local beans created during this execution */
    transient LinkedList localEjbs;

    /** Map of XA resources used by this transaction */
    transient HashMap xaResources;

    /** list of locks (concurrent beans only) */
    transient HashSet locks;
 
    /** list of state changed listeners */
    transient LinkedList listeners;
    
    /** list of allocated or active application licenses */
    transient LinkedList licenses;
    
    /** Listener used to notify container manager with container 
        identification */
    transient StartListener startListener;
   
    /** container execution context */
    transient ExecutionContext execContext;

    /** contains creation time in milliseconds since January 1, 1970 */
    transient long creationTime;
    
    /** number of completed executions */
    transient long executions;

    /** server object deployment information */
    transient RtServerObject rtServerObject;
    
    /** change which triggered a StateChangeEvent */
    int stateChange;

    /** handler of SessionBean used for invocation (execution id/container name) */
    String handler;

    /** identity of the session, appended to the object handler */
    String sessionIdentity;


    String objectBaseHandler;
    String objectHandler;

    /** current invoked method */
    String currentMethod;

    /** default persistence = 1 minute */
    public final static int DEFAULT_PERSISTENCE = 60000;
    
    /** persistence in milli-seconds used to set an alarm for this container 
        string _executionId@containerName, when an execution terminated
        persistence <= 0 ==> DEFAULT_PERSISTENCE */
    int persistence = DEFAULT_PERSISTENCE;
    
    /** true if container has just been created and is not in pool */
    boolean virgin = true;

    /** true to stop persistent state life attached to a stateful bean */
    volatile boolean mustStop = false;
    
    /** timer service attached to this container */
    TimerServiceImpl timerService;

    /**
     * Default constructor
     */

    public Container() {
        manager = Manager.getInstance();
        transactionManager = manager.getTransactionManager();
        listeners = new LinkedList();
    }

    Container(RtServerObject o) {
        this();
        setRtServerObject(o);
    }

    public String getName() {
       return name;
    }

    /**
     * Initializes the container from its runtime deployment information
     * @param rtso Server object's runtime deployment descriptor
     */

    void setRtServerObject(RtServerObject rtso) {
        rtServerObject = rtso;
        application = rtso.getServerObject();
        // Only a positive persistence overrides the one-minute default.
        int p = rtso.getPersistence();
        if (p > 0) persistence = p;

        name = rtso.getJndiName();
        creationTime = System.currentTimeMillis();
        // This must follow the assignment of application, because getTransType reads it.
        transType = getTransType();
        // This id is reserved as the first execution id and returned once by getExecutionId.
        objectBaseHandler = manager.getUniqueExecutionId();
    }

    public RtServerObject getRtServerObject() {
        return rtServerObject;
    }

    /**
     * Returns the enterprise application a container belongs to
     * @return enterprise application a container belongs to
     */

    public Object getEnterpriseApplication() {
        return rtServerObject.getRtJar().getEnterpriseApplication();
    }
    

    /**
     * Returns creation time (pooled creation)
     * @return creation time in milliseconds since January 1, 1970 
     */
    
    public long getCreationTime() {
        return creationTime;
    }

    /**
     * Returns number of completed executions
     * @return executions completed
     */

    public long getExecutions() {
        return executions;
    }

    /**
     * Returns current transaction if any (monitoring only)
     * @return current transaction or null
     */
    
    public String getTransaction() {
        if (currentTx != null) {
            // The text is the transaction id, a space, then the status name; for example, tid 17
            // gives "17 " followed by the status name.
            StringBuffer sb = new StringBuffer(Long.toString(currentTx.getTxId().getTid()));
            sb.append(' ').append(currentTx.getStatusName());
            return sb.toString();
        }
        return null;
    }

    /**
     * Returns associated server object
     * @return server object
     */

    public ServerObject getServerObject() {
        return application;
    }
        
    /**
     * Sets methodType field, required for invocation control
     * @param t Method type
     */
    
    void setMethodType(int t) {
        methodType = t;
    }

    /**
     * Sets ExecutionContext
     * @param ec Execution context
     */
 
    void setExecutionContext(ExecutionContext ec) {
        execContext = ec;
    }

    /**
     * Returns ExecutionContext of this container
     * @return execution context
     */

    public ExecutionContext getExecutionContext() {
        return execContext;
    }

    /**
     * sets an execution trace of this container
     * @param tr execution trace generated by monitoring
     */

    void setExecutionTrace(ExecutionTrace tr) {
        executionTrace = tr;
    }
    
    /**
     * Returns execution trace if any (monitoring)
     * @return execution trace
     */
    
    ExecutionTrace getExecutionTrace() {
        return executionTrace;
    }

    /**
     * Returns an integer corresponding to a method transactional attribute
     * @param mt Method name suitable for a log record
     * @return transaction attribute or TX_NOT_SUPPORTED if none is defined
     */
 
    int getTransAttribute(String mt) {
        // An unknown attribute name gets no map entry, and the resulting exception, like any other
        // here, yields TX_NOT_SUPPORTED.
        try {
            return ((Integer) transactionAttributes.get(rtServerObject.getTransAttribute(mt))).intValue();
        } catch (Exception x) {
            return TX_NOT_SUPPORTED;
        }
    }
   
    /** 
     * Returns an integer corresponding to the transaction attribute
     * of the bean (Bean or Container)
     * @return transaction type
     */
    
    int getTransType() {
        // Only the exact value "Bean" selects bean-managed transactions. Any other value, or
        // another kind of server object, is container-managed.
        if (application instanceof Session &&
                "Bean".equals(((Session) application).getTransactionType()))
            return TX_BEAN;
        else if (application instanceof Service &&
                "Bean".equals(((Service) application).getTransactionType()))
            return TX_BEAN;
        else if (application instanceof MessageDriven &&
                "Bean".equals(((MessageDriven) application).getTransactionType()))
            return TX_BEAN;
        else return TX_CONTAINER;
    }

    /**
     * Terminates and commits pending transaction if any
     * (started during method invocation)
     * @param method Context method 
     * @param error Checked or unchecked exception 
     *        (declared or runtime or error detected in 
     *        container runtime code)
     * @return commit status
     */

    boolean endTransactionContext(Method method, Throwable error)
        throws Exception {

        String mt = currentMethod;
        int status = STATUS_UNKNOWN;
        TxContext txContext = new TxContext();
        Exception activeLocalTransaction = null;
        boolean commited = true;

        // If the status cannot be read it stays STATUS_UNKNOWN, which is treated like an active
        // transaction below.
        if (currentTx != null) {
            try {
                status = currentTx.getStatus();
            } catch (SystemException x) {
            }
        }

        // Bean-managed transactions are never committed here, since the bean ends them itself. The
        // container only rolls back when an unchecked error occurred, or when a stateless session,
        // service or message-driven bean returns with its transaction still open.
        if (transType == TX_BEAN) {
            boolean stateles = (application instanceof Session && 
                        ((Session) application).isStateless()) || 
                         (application instanceof Service);
            // The local-transaction check runs only for stateless sessions and services that
            // returned without error. Its result is thrown at the very end, after the flags are
            // reset and the caller's transaction is resumed, so the container is left consistent.
            if (stateles && error == null) {
                activeLocalTransaction = checkLocalTransactions();
            }
            if (currentTx != null) {
                if (status != STATUS_COMMITTED && status != STATUS_ROLLEDBACK) {
                    // An error whose type the method does not declare rolls back the bean's
                    // transaction. It also resumes the caller's suspended transaction and marks
                    // the container as not reusable before failing the call.
                    if (error != null && ! isChecked(error, method)) {
                        log("transaction.rollbackonly", mt, error);
                        try {
                            commited = false;
                            currentTx.rollback();
                            manageLocalTransactions(LOCAL_TX_ROLLBACK);
                        } catch (Exception x) {
                            log("transaction.rollback-error", mt, x);
                        }
                        delistResources();
                        if (suspendedTx != null) {
                            transactionManager.resume(suspendedTx);
                            suspendedTx = null;
                        }
                        discard = true;
                        inExecution = false;
                        started = false;
                        throw new RemoteException("", error);
                    }
                    else if (stateles || target instanceof MessageDrivenBean) {
                        log("transaction.tx-not-completed", mt, null);
                        try {
                            commited = false;
                            currentTx.rollback();
                            manageLocalTransactions(LOCAL_TX_ROLLBACK);
                        } catch (Exception x) {
                            log("transaction.rollback-error", mt, x);
                        }
                        delistResources();
                        txContext.set(null);
                        currentTx = null;
                        if (suspendedTx != null) {
                            transactionManager.resume(suspendedTx);
                            suspendedTx = null;
                        }
                        started = false;
                        beginTx = false;
                        discard = true;
                        inExecution = false;
                        throw new RemoteException("transaction.tx-not-completed");
                    }
                }
            }
        }
            
        else if (transType == TX_CONTAINER) {
            // started is set only when this call began the transaction (Required with no incoming
            // transaction, or RequiresNew), so only those transactions are committed or rolled
            // back here.
            if (started) { // a transaction has been started by current method
                if (error != null && ! isChecked(error, method)) {
                    discard = true;
                    log("transaction.rollbackonly", mt, error);
                }
                // The transaction is committed unless the call failed with an undeclared error or
                // the transaction was marked rollback-only. If the commit or the local commits
                // fail, timer changes are rolled back, because manageLocalTransactions did not get
                // to commit them.
                if (! discard && status != STATUS_MARKED_ROLLBACK) {
                    try {
                        currentTx.commit();
                        manageLocalTransactions(LOCAL_TX_COMMIT);
                    } catch (Exception x) {
                        log("transaction.commit-error", mt, x);
                        discard = true;
                        inExecution = false;
                        if (timerService != null)
                            timerService.rollback();
                        throw new RemoteException(x.toString(), x);
                    }
                    delistResources();
                    txContext.set(null);
                    currentTx = null;
                }

                else {
                    try {
                        commited = false;
                        currentTx.rollback();
                        manageLocalTransactions(LOCAL_TX_ROLLBACK);
                    } catch (Exception x) {
                        log("transaction.rollback-error", mt, x);
                        if (! discard) {
                            discard = true;
                            inExecution = false;
                            throw new RemoteException(x.toString(),x);
                        }
                    }
                    delistResources();
                    txContext.set(null);
                    currentTx = null;
                    if (discard) {
                        started = false;
                        beginTx = false;
                        if (suspendedTx != null) {
                            transactionManager.resume(suspendedTx);
                            suspendedTx = null;
                        }
                        inExecution = false;
                        throw new RemoteException(error.toString(), error);
                    }
                }
            } else if (currentTx != null ) { 
                if (error != null && ! isChecked(error, method)) {
                    discard = true;
                    log("transaction.rollbackonly", mt, error);
                    try {
                        commited = false;
                        currentTx.rollback();
                        manageLocalTransactions(LOCAL_TX_ROLLBACK);
                    } catch (Exception x) {
                        log("transaction.rollback-error", mt, x);
                    }
                    delistResources();
                    txContext.set(null);
                    currentTx = null;
                    inExecution = false;
                    throw new TransactionRolledbackException(error.toString());
                }
            }
        }

        // This is the common exit for every path that did not throw above. The caller's suspended
        // transaction is always resumed before returning or rethrowing.
        started = false;
        beginTx = false;
        if (suspendedTx != null) {
            transactionManager.resume(suspendedTx);
            suspendedTx = null;
        }
        // Undeclared errors that reach this point (no transaction, or a stateful bean-managed one)
        // are rethrown as is if they are RuntimeExceptions and wrapped otherwise. Declared
        // exceptions fall through to a normal return.
        if (error != null && ! isChecked(error, method)) {
            discard = true;
            inExecution = false;
            if (error instanceof RuntimeException)
                throw (RuntimeException) error;
            else throw new RemoteException(error.toString(), error);
        }
        // Stateless sessions keep no transaction after the call
        if (application instanceof Session &&
            ((Session) application).getSessionType().equals("Stateless"))
            currentTx = null;
        inExecution = false;
        if (activeLocalTransaction != null)
            throw activeLocalTransaction;
        return commited;
    }

    /**
     * Sets a transaction context associated to current thread
     * for method execution
     * @param method Method being invoked
     */

    void setTransactionContext(Method method)
	    throws Exception {
        try {
            TxId txId = TxContext.get();
            setTransactionContext(method, txId);
        } catch (ClassNotFoundException x) {
            // prints the class path of the current thread
            ClassLoaderFactory.printThreadClassPath();
            throw x;
        }
    }

    /**
     * Sets a transaction context
     * @param method Method being invoked
     * @param txId matching existing transaction id of current thread or null
     *        if none (if the bean has a transaction attribute which forces 
     *        transaction creation (Required or RequiresNew), a new transaction
     *        is started
     */

    void setTransactionContext(Method method, TxId txId)
	    throws Exception {

        // The fields are transient, so they are null after deserialization (the Container
        // constructor does not run then) and are restored lazily.
        if (manager == null)
            manager = Manager.getInstance();
        if (transactionManager == null)
            transactionManager = manager.getTransactionManager();

        String mt = getSignature(method);
        currentMethod = mt;

        TxContext txContext = new TxContext();
        // A bean-managed bean never runs in its caller's transaction. An incoming one is
        // suspended, and only one suspended transaction is held at a time. A txId equal to the
        // suspended one or to the bean's own current transaction is accepted; any other txId is
        // rejected.
        if (transType == TX_BEAN) {
            if (txId != null) {
                if (suspendedTx == null) {
                    suspendedTx = (TransactionImpl) transactionManager.suspend();
                    txContext.set(null);
                }
                else if (suspendedTx.getTxId().equals(txId)) {
                    txContext.set(null);
                }
                else {
                    if (currentTx != null && currentTx.getTxId().equals(txId))
                        ;
                    else throw new InvalidTransactionException();
                }
            }
            // This re-binds the bean's own open transaction to the executing thread.
            // IllegalStateException means the thread already has another transaction, reported as
            // "nested".
            if (currentTx != null) {
                try {
                    transactionManager.setTransaction(currentTx.getTxId());
                } catch (IllegalStateException x) {
                    throw new NotSupportedException("nested");
                }
            }
        }
        else if (transType == TX_CONTAINER) {
            int s = getTransAttribute(mt);
            switch (s) {
                // Only one caller transaction can be held suspended. A second, different incoming
                // transaction is rejected instead of overwriting it.
                case TX_NOT_SUPPORTED:
                // this transaction is suspended during method execution
                    if (txId != null) {
                        if (suspendedTx == null) {
                            suspendedTx = (TransactionImpl) transactionManager.suspend();
                        }
                        else if (! suspendedTx.getTxId().equals(txId)) {
                             throw new InvalidTransactionException();
                        }
                        txContext.set(null);
                    }
                    break;
                // Supports joins the thread's existing transaction but leaves started false, so
                // endTransactionContext never commits it.
                case TX_SUPPORTS:
                // execute in no transaction if no current transaction
                    if (txId != null) {
                        if (currentTx == null) {
                            manageLocalTransactions(LOCAL_TX_BEGIN);
                            transactionManager.addInvolvedBean(this);
                            currentTx = (TransactionImpl) transactionManager.getTransaction();
                            beginTx = true;
                            if (target instanceof SessionSynchronization) 
                                registerSynchronization(mt);
                        }
                        else checkTransaction();
                    }
                    break;
                case TX_REQUIRED:
                // this transaction is created if no transaction exists
                    if (txId == null) {
                        started = true;
                        transactionManager.begin();
                        manageLocalTransactions(LOCAL_TX_BEGIN);
                        transactionManager.addInvolvedBean(this);
                        currentTx = (TransactionImpl) transactionManager.getTransaction();
                        beginTx = true;
                        if (target instanceof SessionSynchronization) 
                            registerSynchronization(mt);
		        }
		        else if (currentTx == null) {
                        try {
                            transactionManager.setTransaction(txId);
                        } catch (IllegalStateException x) {
                            throw new NotSupportedException("nested");
                        }
		                transactionManager.addInvolvedBean(this);
                        manageLocalTransactions(LOCAL_TX_BEGIN);
		                currentTx = (TransactionImpl) transactionManager.getTransaction();
                        beginTx = true;
                        if (target instanceof SessionSynchronization) 
                            registerSynchronization(mt);
		        }
		        else checkTransaction();
                    break;
                case TX_REQUIRES_NEW:
                // this transaction is created and started immediately
                    if (txId != null) {
                        // Re-entering with the transaction this container already started keeps
                        // it, and no new one is begun. A different incoming transaction cannot be
                        // nested and is rejected.
                        if (currentTx != null) {
                            if (! currentTx.getTxId().equals(txId))
                                throw new InvalidTransactionException();
                            break;
                        }
                        else {
                            if (suspendedTx == null) {
                                suspendedTx = (TransactionImpl) transactionManager.suspend();
                                txContext.set(null);
                            }
                        }
                    }
                    // The global transaction is begun before the local transactions so that they
                    // start together, and before getTransaction so currentTx is the new one.
                    transactionManager.begin();
                    manageLocalTransactions(LOCAL_TX_BEGIN);
                    transactionManager.addInvolvedBean(this);
                    currentTx = (TransactionImpl) transactionManager.getTransaction();
                    started = true;
                    beginTx = true;
                    if (target instanceof SessionSynchronization)
                            registerSynchronization(mt);
                    break;
                // this transaction must be created by a superior bean
                case TX_MANDATORY:
                    // Mandatory requires the caller to supply the transaction; it is never started
                    // here.
                    if (txId == null) {
                        String msg = "transaction.tx-mandatory";
                        log(msg, mt, null);
                        throw new TransactionRequiredException(msg);
                    }
                    else if (currentTx == null) {
                        try {
                            transactionManager.setTransaction(txId);
                        } catch (IllegalStateException x) {
                            throw new NotSupportedException("nested");
                        }
                        transactionManager.addInvolvedBean(this);
                        manageLocalTransactions(LOCAL_TX_BEGIN);
                        currentTx = (TransactionImpl) transactionManager.getTransaction();
                        beginTx = true;
                        if (target instanceof SessionSynchronization)
                            registerSynchronization(mt);
                    }
                    else checkTransaction();
                    break;
                case TX_NEVER:
                // this method must not be encapsulated into a transaction
                    if (txId != null) {
                        String msg = "transaction.tx-never";
                        log(msg, mt, null);
                        throw new RemoteException(msg);
                    }
            	    break;
                default:
                    // this should never happen
                    // if the DD has been collected and verified
                    log("transaction.bad-attr", mt, null);
                    throw new RemoteException("transaction.bad-attr");
            }
        }
        // This runs after currentTx is settled so that every XA resource still marked "no" is
        // enlisted in it.
        enlistResources();
    }

    /**
     * When currentTx is already set, the thread must still carry that same transaction; any other
     * one is reported as "nested".
     */
    private void checkTransaction() 
            throws Exception {
       if (! currentTx.getTxId().equals(TxContext.get()))
            throw new NotSupportedException("nested");
    }

    /**
     * Sets current transaction explicitely when using UserTransactions
     * for bean managed transaction beans
     * @param t Current transaction
     */
   
    public void setCurrentTransaction(Transaction t) {
        // Clearing the transaction resets the enlisted marks, so the resources are enlisted again
        // with the next UserTransaction.
        currentTx = (TransactionImpl) t;
        if (t == null)
            resetXAResources();
    }

    /**
     * Posts a log record
     * @param error error description
     * @param mt Method name
     * @param x Exception associated or null
     */

    void log(String error, String mt, Throwable x) {
	    if (logRecord == null) {
	        if (manager == null)
		        manager = Manager.getInstance();
	        logRecord = manager.getLogRecord();
	        logWriter = manager.getLogWriter();
	    }

	    logRecord.fill("error", error);
	    logRecord.addField("name", name);
	    // execContext must be set before anything is logged.
	    logRecord.addField("id", execContext.getExecution().toString());
        String sid = TxContext.getSessId();
        if (sid != null)
                logRecord.addField("sess-id", sid);
        // Services are logged without a method field.
        if (! (application instanceof Service))
            logRecord.addField("method", mt);
	    logRecord.setError(x);
	    logWriter.print(logRecord);
	    logWriter.flush();
    }

    /**
     * Describes if the exception thrown is checked
     * @param x Throwable
     * @param met Method of the bean
     * @return true if the exception is an instance of checked exception 
     *         type for this method
     */

    boolean isChecked(Throwable x, Method met) {
        // Superclasses count, so a method declaring IOException treats FileNotFoundException as
        // checked. A RuntimeException also counts as checked if the method declares it.
        Class[] extypes = met.getExceptionTypes();
        int i;
        for (i = 0; i < extypes.length; i++) {
	        if (extypes[i].isInstance(x))
	            return true;
        }
        return false;
    }

    public TxId getSuspendedTxId()
	    throws IllegalStateException {
        if (suspendedTx != null)
            return suspendedTx.getTxId();
        else
            return null;
    }

    boolean isDiscardable() {
        return discard;
    }

    public Object getTarget() {
        return target;
    }

    private void registerSynchronization(String mt) 
            throws Exception {
        try {
            currentTx.registerSynchronization((SessionSynchronization) this);
        } catch (Exception x) {
            log("transaction.rollbackonly", mt, x);
            discard = true;
            if (x instanceof RemoteException)
                throw (RemoteException) x;
            else throw new RemoteException(x.toString(), x);
        }
    }

    /**
     * This is true only on the thread the manager recorded for this container's execution.
     */
    boolean isApplicationThread() {
        if (manager == null)
            manager = Manager.getInstance();
        ExecutionThreadContext eth = manager.getExecutionThreadContext(this);
        if (eth == null)
            return false;
        else return Thread.currentThread().equals(eth.getThread());
    }

    /**
     * Diassociates container resources from current transaction
     */

    public void delistResources() {
        resetXAResources();
    }

    /** 
     * Enlists all XA resources of this container with current transaction 
     */

    public void enlistResources()
	    throws RollbackException, IllegalStateException, SystemException {
	// xaResources maps each XA resource to "no" (not yet enlisted in the current transaction) or
	// "ok" (enlisted). Only "no" entries are enlisted, so calling this again is harmless.
	if (currentTx != null && xaResources != null) {
	    try {
                Iterator it = xaResources.keySet().iterator();
                while (it.hasNext()) {
                    XAResource xar = (XAResource) it.next();
		    if ("ok".equals(xaResources.get(xar))) 
		        continue;
                    currentTx.enlistResource(xar);
		    xaResources.put(xar, "ok");
                }
	    } catch (RollbackException x) {
            logEnlist(x);
		    throw x;
	    } catch (IllegalStateException x) {
            logEnlist(x);
		    throw x;
	    } catch (SystemException x) {
            logEnlist(x);
		    throw x;
	    }
	}
    }

    /**
     * Delists an XA resource from current transaction
     * @param xar XAresource to be delisted
     * @param flag delist flag passed to the transaction
     */

    public void delistResource(XAResource xar, int flag)
	    throws IllegalStateException, SystemException {
	// The resource is removed from the map so that later enlistResources calls do not enlist it
	// again.
	if (currentTx != null) {
            xaResources.remove(xar);
	    currentTx.delistResource(xar, flag);
	}
    }

    void logEnlist(Exception x) {

	if (logRecord == null) {
		if (manager == null)
			manager = Manager.getInstance();
		logRecord = manager.getLogRecord();
		logWriter = manager.getLogWriter();
	}

        logRecord.fill("error", "manager.enlist-error");
        logRecord.addField("name", name);
        logRecord.addField("id", execContext.getExecution().toString());
        String sid = TxContext.getSessId();
        if (sid != null)
	    logRecord.addField("sess-id", sid);
        logRecord.setError(x);
        logWriter.print(logRecord);
        logWriter.flush();
    }

    /**
     * Adds a used connection to the list of container's connectors
     * @param mc managed connection used
     * @param cp its associated pool
     */

    public void addConnector(Object mc, AbstractPool cp) {
    	// Before a new connector is recorded, entries whose connection was freed (state 1 or 2)
    	// are dropped. State 0 means still in use.
    	if (connectors == null)
	    connectors = new HashMap();
        else {
            Iterator it = connectors.entrySet().iterator();
            while (it.hasNext()) {
	        Entry ent = (Entry) it.next();
	        RAConnectionContext cs = (RAConnectionContext) ent.getValue();
	        if (cs.state != RAConnectionContext.CONNECTION_ACTIVE)
		    it.remove();
            }
	}
	connectors.put(mc, new RAConnectionContext(cp));
    }

    /**
     * Marks a connector as no longer allocated when its connection is closed
     * @param mc managed connection to free
     * @param flag 0 sets CONNECTION_CLOSED, any other value sets CONNECTION_BROKEN
     */

    public void removeConnector(Object mc, int flag) {
         // mc must have been registered by addConnector. Both freed states are treated alike by
         // releaseResources, which only cleans up CONNECTION_ACTIVE.
         RAConnectionContext cs = (RAConnectionContext) connectors.get(mc);
         if (flag == 0)
             cs.state = RAConnectionContext.CONNECTION_CLOSED;
         else cs.state = RAConnectionContext.CONNECTION_BROKEN;
    }

    /**
     * Adds a used resource to the list of container's resources
     * @param res resource used
     */

    public void addResource(Object res) {
	// Application licenses are kept in their own list and released on state changes, not with the
	// connections.
	if (res instanceof ApplicationLicense) {
            addAppliLicense(res);
	    return;
	}
 	if (resources == null) {
	    resources = new LinkedList();
        }
        else {
            // Closed JDBC connections and wrappers are pruned on each add. Other resource types
            // stay until releaseResources. A connection whose isClosed fails is kept.
            Iterator it = resources.iterator();
            while (it.hasNext()) {
		Object pr = it.next();
		if (pr instanceof Connection) {
		    Connection con = (Connection) pr;
		    try {
			if (con.isClosed()) it.remove();
		    }
		    catch (SQLException x) {;}
		}
		else if (pr instanceof ConnectionWrap) {
		    ConnectionWrap con = (ConnectionWrap) pr;
		    if (con.isClosed()) it.remove();
		}
	    }
        }
        resources.add(res);
    }

    /**
     * Adds a used XA resource to the list of container's XA resources
     * @param res XA resource used
     */

    public void addXAResource(Object res) {
	if (xaResources == null) {
	    xaResources = new HashMap();
        }
	// A new or re-added resource is marked "no", so the next enlistResources enlists it even if it
	// had been enlisted before.
	xaResources.put(res, "no");
    }

    /**
     * Adds a local bean to the list of newly localy created beans
     * @param ejb bean used
     */

    public void addLocalEjb(Object ejb) {
	if (localEjbs == null) {
	    localEjbs = new LinkedList();
        }
        else {
            // Every entry must be a LocalExecution. Dead ones are pruned so the list only grows
            // with live beans.
            Iterator it = localEjbs.iterator();
            while (it.hasNext()) {
	        Object res = it.next();
		LocalExecution lc = (LocalExecution) res;
		if (! lc.isAlive()) {
                    it.remove();
		}
	    }
        }
        localEjbs.add(ejb);
    }

    /**
     * Associates a local transaction with the container
     * @param lt Local transaction
     * @param mc managed connection
     */

    public void addLocalTransaction(LocalTransaction lt, Object mc)
	    throws ResourceException {
	RAConnectionContext cs;
	// mc must already be registered by addConnector. If a global transaction is running, the local
	// one begins now to follow it; otherwise it begins with the next LOCAL_TX_BEGIN.
	cs = (RAConnectionContext) connectors.get(mc);
	cs.localTransaction = lt;
	if (currentTx != null)
	    lt.begin();
    }

    /**
     * Adds a lock used by a concurrent bean
     */

    public void addLock(Object lock) {
         if (locks == null) {
             locks = new HashSet();
         }
         else {
             // Locks that are no longer held (getLocked returns null) are pruned before the new
             // one is added.
             Iterator it = locks.iterator();
             while (it.hasNext()) {
                 Lock lck = (Lock) it.next();
                 Mode locked = lck.getLocked();
                 if (locked == null)
                     it.remove();
             }
         }
         locks.add(lock);
    }
    
    /** 
     * Adds an ApplicationLicense to the list of allocated licences
     * @param lic ApplicationLicense
     */
    
    private void addAppliLicense(Object lic) {
       if (licenses == null) {
               licenses = new LinkedList();
       }
       licenses.add(lic);
    }

    /**
     * Resets appli licences allocated to the container
     */

    public void resetAppliLicense() {
        // Each license is released and removed, so a second call does nothing.
        if (licenses != null) {
            Iterator it = licenses.iterator();
            while (it.hasNext()) {
                ApplicationLicense al = (ApplicationLicense) it.next();
            	    al.release();
            	    it.remove();
            }
	    }
    }

    /**
     * This only resets the "ok" marks to "no" so the next transaction enlists every resource
     * again. Nothing is delisted from a transaction here.
     */
    private void resetXAResources() {
        if (xaResources != null) {
            Iterator it = xaResources.keySet().iterator();
            while (it.hasNext()) {
            	XAResource xar = (XAResource) it.next();
            	if ("ok".equals(xaResources.get(xar)))
                    xaResources.put(xar, "no");
	        }
	    }
    }

    /**
     * Frees all managed connections which have not been freed by the application
     * Frees resources :
     * - closes and logs JDBC connections still open
     * - logs other resources
     */

    public void releaseResources() {
	
        if (connectors != null) {
	        Iterator it = connectors.entrySet().iterator();
            while (it.hasNext()) {
                Entry ent = (Entry) it.next();
	        RAConnectionContext cs = (RAConnectionContext) ent.getValue();
		// Only connectors still in use (CONNECTION_ACTIVE) were not freed by the application; they are
		// logged and handed back to their pool.
		if (cs.state == RAConnectionContext.CONNECTION_ACTIVE) {
	            ManagedConnection mc = (ManagedConnection) ent.getKey();
            	    logUnreleased("manager.resource-unreleased", mc.getClass().getName());
	            cs.pool.doCleanup(mc);
		}
            }
	        connectors.clear();
        }

	if (resources != null) {
            Iterator it = resources.iterator();

            while (it.hasNext()) {
            	Object res = it.next();
            	try {
                    if (res instanceof Connection) {
                        Connection con = (Connection) res;
                        if (! con.isClosed()) {
                    	    logUnreleased("manager.resource-unreleased", res.toString());
                            con.close();
                        }
                    }
		    else if (res instanceof ConnectionWrap) {
                        ConnectionWrap con = (ConnectionWrap) res;
                        if (! con.isClosed()) {
                    	    logUnreleased("manager.resource-unreleased", res.getClass().getName());
                            con.close();
                        }
		    }
		    else
                        logUnreleased("manager.resource-unreleased", res.getClass().getName());
            	} catch (Exception x) {
                    logUnreleased("manager.resource-unreleased", res.getClass().getName());
            	}
            }
            resources.clear();
	}

        // During server shutdown the local beans are neither destroyed nor cleared.
        if (localEjbs != null && ! Manager.shutdown) {
            Iterator it = localEjbs.iterator();
            while (it.hasNext()) {
            	Object res = it.next();
            	try {
		    LocalExecution lc = (LocalExecution) res;
		    if (lc.isAlive())
		        lc.destroy();
		} catch (Exception x) { }
            }
            localEjbs.clear();
	}
        if (locks != null) {
            Iterator it = locks.iterator();
            while (it.hasNext()) {
                Lock lck = (Lock) it.next();
                Mode locked = lck.getLocked();
                // Locks still held are unlocked and logged, with the lock mode read before
                // unlocking. Failures are ignored so that the other locks are still released.
                if (locked != null) {
            	        try {
                            lck.unlock();
                            logUnreleased("manager.lock-unreleased", locked.toString());
                        }
                        catch (Exception x) { }
                }
            }
            locks.clear();
        }
        resetAppliLicense();
    }

    /**
     * Checks if there is some active local transaction
     * @return exception (RemoteException) if pending local transaction exists
     */
 
    public Exception checkLocalTransactions() {
        if (connectors != null) {
            Iterator it = connectors.entrySet().iterator();
            while (it.hasNext()) {
                Entry ent = (Entry) it.next();
                RAConnectionContext cs = (RAConnectionContext) ent.getValue();
                ManagedConnection mc = (ManagedConnection) ent.getKey();
                // Only the first connector with an active local transaction is reported. The
                // exception is returned, not thrown, so the caller decides when to raise it.
                if (cs.pool.isLocalTransactionActive(mc)) {
                    String msg = LogRecord.getServerString("transaction.local-active");
                    logLocalActive(mc);
                    return new RemoteException(msg);
                }
            }
        }
        return null;
    }

    /**
     * Returns iterator over resource adapter connectors opened within
     * this execution
     * @return iterator over connectors (should not be modified)
     */

    public Iterator connectors() {
        if (connectors == null)
            connectors = new HashMap();
        // The iterator runs over a copy, so later addConnector pruning does not disturb it.
        return ((Map) connectors.clone()).keySet().iterator();
    }
 
    /**
     * Returns list of resource adapter connectors opened within
     * this execution (monitoring)
     * @return list of connectors
     */

    public List connectorsName() {
        // Each entry reads "resource-adapter" followed by the pool key and slot number; for
        // example, pool key "pool" and slot 3 give "resource-adapter pool/3".
        ArrayList list = new ArrayList();
        if (connectors == null)
            return list;
        Map con = (Map) connectors.clone();
        Iterator it = con.keySet().iterator();
        while (it.hasNext()) {
            ManagedConnection mc = (ManagedConnection) it.next();
            ConnectionPool pool = ((RAConnectionContext) con.get(mc)).pool;
            StringBuffer sb = new StringBuffer("resource-adapter ");
            sb.append((String) pool.getKey());
            sb.append('/');
            if (mc instanceof AbstractManagedConnection) {
                AbstractManagedConnection amc = (AbstractManagedConnection) mc;
                sb.append(Integer.toString(amc.getSlotNumber()));
            }
            else
                sb.append(Integer.toString(pool.getMappedSlot(mc)));
            list.add(sb.toString());
        }
        return list;
    }

    /**
     * Returns iterator over JDBC connections opened within
     * this execution (JDBC specific code)
     * @return iterator over connections (should not be modified)
     */

    public Iterator resources() {
        if (resources == null)
            resources = new LinkedList();
        // The caller iterates over a copy, so later pruning or additions do not affect it.
        List allRes = (List) resources.clone();
        return allRes.iterator();
    }
 
    /** 
     * Returns list of JDBC connections and XA resources (also represents database connections)
     * which have been opened in this container (monitoring)
     */

    public List resourcesName() {
        List res = null;
        if (resources != null)
            res = (List) resources.clone();
        List xres = null;
        if (xaResources != null)
            xres = new ArrayList(xaResources.keySet());
        ArrayList list = new ArrayList();
        if (res != null) {
            Iterator it = res.iterator();
            while (it.hasNext()) {
                StringBuffer sb = new StringBuffer("jdbc ");
                sb.append(it.next().getClass().getName());
                list.add(sb.toString());
            }
        }
        if (xres != null) {
            Iterator it = xres.iterator();
            while (it.hasNext()) {
                StringBuffer sb = new StringBuffer("jdbc-xa ");
                sb.append(it.next().getClass().getName());
                list.add(sb.toString());
            }
        }
        return list;
    }

    /**
     * Applies an operation to all local transactions and the timer service
     * @param oper Local transaction operation
     */

    public void manageLocalTransactions(int oper)
	    throws ResourceException {
        // An unknown operation code is ignored. A failure in one local transaction stops the loop,
        // and the timer service is then not reached.
        if (connectors != null) {
            Iterator it = connectors.entrySet().iterator();
            while (it.hasNext()) {
                Entry ent = (Entry) it.next();
                RAConnectionContext cs = (RAConnectionContext) ent.getValue();
                if (cs.localTransaction != null) {
                    switch (oper) {
                        case LOCAL_TX_BEGIN:
                            cs.localTransaction.begin();
                            break;
                        case LOCAL_TX_COMMIT:
                            cs.localTransaction.commit();
                            break;
                        case LOCAL_TX_ROLLBACK:
                            cs.localTransaction.rollback();
                    }
                }
            }
        }
        // The timer service has nothing to begin; it only follows commit and rollback.
        if (timerService != null) {
            if (oper == LOCAL_TX_COMMIT)
                timerService.commit();
            else if (oper == LOCAL_TX_ROLLBACK)
                timerService.rollback();
        }
    }

    private void logUnreleased(String code, String what) {

        if (logRecord == null) {
            if (manager == null)
                manager = Manager.getInstance();
            logRecord = manager.getLogRecord();
            logWriter = manager.getLogWriter();
        }

        logRecord.fill(code);
        logRecord.addField("used-by", rtServerObject.getJndiName());
        logRecord.addField("resource", what);
        logRecord.addField("name", name);
        logRecord.addField("id", execContext.getExecution().toString());
        String sid = TxContext.getSessId();
        if (sid != null)
                         logRecord.addField("sess-id", sid);
        logWriter.print(logRecord);
        logWriter.flush();
    }

    private void logLocalActive(Object mc) {
	
	if (logRecord == null) {
		if (manager == null)
			manager = Manager.getInstance();
		logRecord = manager.getLogRecord();
		logWriter = manager.getLogWriter();
	}

        logRecord.fill("transaction.local-active");
        logRecord.addField("used-by", application.toString());
        logRecord.addField("resource", mc.toString());
        logRecord.addField("name", name);
        logRecord.addField("id", execContext.getExecution().toString());
        String sid = TxContext.getSessId();
        if (sid != null)
	    logRecord.addField("sess-id", sid);
        logWriter.print(logRecord);
        logWriter.flush();
    }

    /**
     * Logs connectors being used and not freed
     */

     void logUsedConnectors(LogRecord logRecord) {
        // Only connectors still in use (state 0) are written to the given record.
        if (connectors != null) {
	        Iterator it = connectors.entrySet().iterator();
            while (it.hasNext()) {
                Entry ent = (Entry) it.next();
	        RAConnectionContext cs = (RAConnectionContext) ent.getValue();
		if (cs.state == RAConnectionContext.CONNECTION_ACTIVE) {
	            ManagedConnection mc = (ManagedConnection) ent.getKey();
		    logRecord.addField("owns-ra", mc.toString());
		}
            }
        }
     }
    
     /**
      * Returns persistence interval
      * @return persistence time
      */ 
  
    int getPersistence() {
        return persistence;
    }

    /** 
     * Sets object base handler for handler generation
     * @param h object base handler
     */

    void setObjectBaseHandler(String h) {
        objectBaseHandler = h;
        objectHandler = null;
    }
    
    /**
     * Returns object base handler for stateful session and service
     * @return object base handler
     */

    public String getObjectBaseHandler() {
        return objectBaseHandler;
    }
    
    /**
     * Sets the session identity used for handler generation
     * @param s session identity
     */

    void setSessionIdentity(String s) {
        sessionIdentity = s;
        objectHandler = null;
    }
    
    /**
     * Returns client side object handler
     * @return object handler
     */

    public String getObjectHandler() {
        // The handler is cached until the base handler or the session identity changes. For
        // example, base "x1", name "Acct" and identity "42" give "x1/Acct#42", and a null identity
        // appends "null".
        if (objectHandler == null) {
            StringBuffer sb = new StringBuffer(objectBaseHandler);
            sb.append('/').append(getName()).append('#');
            sb.append(sessionIdentity);
            objectHandler = sb.toString();
        }
        return objectHandler;
    }

    /**
     * Determines if a system object handler corresponds to an application
     * stateful or service, by comparing names and object handlers
     * @param o stateful or service object to compare to
     * @return true if both designate the same object
     */
     
    public boolean isEquivalent(Object o) {
        if (o == null)
            return false;
        // A String is taken to be an object handler and compared directly. A container must match
        // both name and handler.
        if (o instanceof String)
            return o.equals(getObjectHandler());
        if ( ! (o instanceof Container))
            return false;
        Container aa = (Container) o;
        if ( ! aa.getName().equals(getName()))
            return false;
        return getObjectHandler().equals(aa.getObjectHandler());
    }
    

    /**
     * Returns execution id assigned to this execution
     * with a trick to avoid useless Manager call
     * (virgin container)
     * @return execution id
     */

    public String getExecutionId() {
        // The first call returns the id reserved in setRtServerObject, which saves a Manager call.
        // Every later call requests a fresh id.
        if (virgin) {
            virgin = false;
            return objectBaseHandler;
        }
        else {
            if (manager == null)
                manager = Manager.getInstance();
            return manager.getUniqueExecutionId();
        }
    }

    /**
     * Returns class name followed by the client object handler
     * @return class name and object handler
     */
 
    public String toString() {
        StringBuffer sb = new StringBuffer(getClass().getName());
        sb.append('@').append(getObjectHandler());
        return sb.toString();
    }
    
    /** 
     * Adds a state changed listener to the listeners list
     * @param l listener
     */
    
    void addStateChangedListener(StateChangedListener l) {
       if (listeners == null) {
           listeners = new LinkedList();
       }
       listeners.add(l);
    }

    /**
     * Removes the last state changed listener
     */
    
    void removeStateChangedListener() {
       if (listeners == null) {
           listeners = new LinkedList();
       }
       // Calls must pair with addStateChangedListener, because removeLast on an empty list throws
       // NoSuchElementException.
       listeners.removeLast();
    }

    /**
     * Notifies listeners of a state change (passing state)
     * @param state state the container is switching to 
     */
    
    public synchronized void fireStateChanged(int state) {
        stateChange = state;
        // A stateful session moving to state 1 keeps its licenses; every other transition releases
        // them.
        if (state == 1 &&
           application instanceof Session &&
               ! ((Session) application).isStateless()) {
           ;
        }
        else {
            resetAppliLicense();
        }
        if (listeners == null) {
           listeners = new LinkedList();
        }
        // Only the most recently added listener is notified. With no listener, nothing happens.
        try {
            StateChangedListener listen = (StateChangedListener) listeners.getLast();
            if (listen != null)
                listen.stateChanged(new StateEvent(state, this));
        }
        catch (NoSuchElementException x) { }
    }

    int getStateChange() {
        return stateChange;
    }

    /** 
     * Adds a start listener for container manager registration
     * @param sl StartListener
     */
    
    void addStartListener(StartListener sl) {
       startListener = sl;
    }

    protected void throwRightException(Throwable x, Method met)
        throws Exception {
        // Exceptions declared by the method are rethrown unchanged, and EJBException passes
        // through as is. Any other exception is wrapped. Errors are printed and replaced by an
        // EJBException carrying only their text.
        Class[] extypes = met.getExceptionTypes();
        int i;
        for (i = 0; i < extypes.length; i++) {
	        if (extypes[i].isInstance(x))
	            throw (Exception) x;
        }
        if (x instanceof EJBException)
            throw (EJBException) x;
        else if (x instanceof Exception)
            throw new EJBException((Exception) x);
        x.printStackTrace();
        throw new EJBException(x.toString());
    }

    abstract Object execute(String methodName, Method objectMethod, Object[] args, ExecutionContext execContext)
            throws Exception;

    abstract boolean isRemoved();

    /**
     * Returns mustStop flag
     * @return flag 
     */

    public boolean getMustStop() {
        return mustStop; 
    }
  
    /**
     * set mustStop flag
     * @param how flag 
     */
 
    public void setMustStop(boolean how) {
        mustStop = how; 
    }

// interface EJBContext

    public EJBHome getEJBHome() {
        return execContext.getEJBHome();
    }

    /**
     * Returns calling client's principal (same caller if there is no propagation)
     * @return client's principal 
     */

    public Principal getCallerPrincipal() {
        // The caller is not available during setSessionContext or ejbActivate/ejbPassivate, nor in
        // ejbCreate/ejbRemove of a stateless session.
        if (methodType == MET_SESSION_CONTEXT || methodType == MET_EJB_ACTPASS)
            throw new IllegalStateException();
        else if ((methodType == MET_EJB_CREATE || methodType == MET_EJB_REMOVE) &&
            application instanceof Session && ((Session) application).isStateless()) {
            throw new IllegalStateException();
        }
        else
            return execContext.getCallerPrincipal();
   }

    /**
     * Sees if calling client has specified role
     * @param roleName
     * @return true if role is (still) valid
     */

    public boolean isCallerInRole(String roleName) {
        if (methodType == MET_SESSION_CONTEXT || methodType == MET_EJB_ACTPASS)
            throw new IllegalStateException("setSessionContext()");
        else if ((methodType == MET_EJB_CREATE || methodType == MET_EJB_REMOVE) &&
            application instanceof Session && ((Session) application).isStateless()) {
            throw new IllegalStateException();
        }
        else {
        	    // A missing role map means no caller is in any role. Otherwise the caller must be
        	    // listed under an entry with the requested role name.
        	    RoleMap[] rm = rtServerObject.getRtJar().getEnterpriseApplication().getRoleMap();
        	    if (rm == null) return false;
        	    String callerName = getCallerPrincipal().getName();
        	    for (int i = 0; i < rm.length; i++) {
        	        if (roleName.equals(rm[i].getRoleName()) &&
        	            rm[i].hasUser(callerName))
        	           return true;
        	    }
        	    return false;
        }
    }

    public UserTransaction getUserTransaction()
	    throws IllegalStateException {
	    // Container-managed sessions and services may not obtain a UserTransaction, and none is
	    // available during setSessionContext.
	    if (application instanceof Session &&
	        "Container".equals(((Session) application).getTransactionType()))
	            throw new IllegalStateException("Container");
        if (application instanceof Service &&
	        "Container".equals(((Service) application).getTransactionType()))
	            throw new IllegalStateException("Container");
        if (methodType == MET_SESSION_CONTEXT)
            throw new IllegalStateException("setSessionContext()");
	    try {
            Context ctx = new InitialContext();
            return (UserTransaction) ctx.lookup("java:/comp/UserTransaction");
        } catch (Exception x) { throw new IllegalStateException(x.toString()); }
    }	

    /**
     * @deprecated 
     * <p>This method was deprecated in the EJB 1.1 specification.
     * It is not supported.
     */
    public Identity getCallerIdentity() {
	    return null;
    }

    /**
     * @deprecated 
     * <p>This method was deprecated in the EJB 1.1 specification.
     * It is not supported.
     */
    public boolean isCallerInRole(Identity role) {
	    return false;
    }

    /**
     * Accesses to the environment defined in the DD
     * (not implemented)
     * @return Environment properties
     */

    public Properties getEnvironment() {
        return null;
    }

    /**
     * Returns the TimerServce interface for managing timers
     * @return timer service for this bean
     */
    
    public TimerService getTimerService() 
            throws IllegalStateException {
        // The timer service is created on first use; until then manageLocalTransactions has no
        // timer to commit or roll back.
        if (timerService == null)
            timerService = new TimerServiceImpl(this);
        return timerService;
	}

    public EJBLocalObject getEJBLocalObject() {
	    return null;
    }
    
    public EJBLocalHome getEJBLocalHome() {
	    return null;
	}

// methods delegated to the bean instance (subclasses)

	public abstract boolean getRollbackOnly()
		throws IllegalStateException;

	public abstract void setRollbackOnly()
		throws IllegalStateException;
}

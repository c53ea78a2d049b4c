/*
 * Implements the JTA TransactionManager on top of a ServerTxManager by keeping one TransactionImpl
 * per TxId and finding the current one through the id bound in TxContext. begin creates the
 * transaction on the manager and binds its id. commit and rollback delegate to that
 * TransactionImpl and then release the id, which drops the transaction and clears the current
 * transaction of every bean recorded for it. suspend moves the transaction and its beans out of
 * the active maps into the suspended map and unbinds the context; resume moves them back. Methods
 * that read or change transactionById, txIdByBean or suspended are synchronized on the manager.
 */
package zenvizo.server.transaction;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import zenvizo.transaction.TxContext;
import zenvizo.transaction.TxId;

/**
 * Simple TransactionManager impl.
 */
public class TransactionManagerImpl implements TransactionManager
{
    // lease passed when creating a transaction
    static final int LEASE = 120;

    // the server job of this impl
    ServerTxManager txManager;

    /**
     * Maps each exposed object to the ServerTxManager; the constructor enters the manager itself,
     * and addRemoteExposure enters the others.
     */
    HashMap remoteExposures;

    // suspended txs
    HashMap suspended;

    // active transactions by id
    WeakHashMap transactionById;

    // tx id by bean. used for clearing the current transaction
    WeakHashMap txIdByBean;

    // seconds that setTransactionTimeout, called outside a transaction, gave a thread's next begin
    ThreadLocal timeouts = new ThreadLocal();

    public TransactionManagerImpl(ServerTxManager tm)
    {
	remoteExposures = new HashMap();
	this.txManager = tm;
	remoteExposures.put(txManager, txManager);
	this.transactionById = new WeakHashMap();
	this.txIdByBean = new WeakHashMap();
	suspended = new HashMap();
    }

    public void addRemoteExposure(Object rem)
    {
	remoteExposures.put(rem, txManager);
    }

    /**
     * Attaches an existing id, which must be a TxId, to the current context. A different id
     * already bound raises IllegalStateException; the same id again is accepted, and a
     * TransactionImpl is created only the first time the id is seen.
     */
    public synchronized void setTransaction(Object id)
    {
	// check tx and id coexist
	if (TxContext.get() != null) {
	    if (!TxContext.get().equals(id))
		throw new IllegalStateException();
	} else
	    {
		TxContext context = new TxContext();
		context.set((TxId)id);
	    }

	if (transactionById.get(id) != null)
	    return;

	Transaction t = new TransactionImpl((TxId)id, this.txManager);
	transactionById.put(id, t);
    }

    public synchronized Transaction getTransaction()
    {
	TxId id = TxContext.get();
	if (id == null)
	    return null;
	Transaction t = (Transaction)this.transactionById.get(id);

	// A bound id with no TransactionImpl in the map is reported as NullPointerException rather
	// than as null.
	if (t==null)
	    throw new NullPointerException("Transaction");

	return t;
    }

    public synchronized Transaction suspend() throws SystemException
    {
	TxId id = TxContext.get();
	if (id == null)
	    return null;
	// If the bound id has no TransactionImpl, tx is null and tx.suspend() throws
	// NullPointerException.
	TransactionImpl tx = (TransactionImpl)this.transactionById.get(id);
	tx.suspend();

	HashMap txbeans = new HashMap();
	// Beans bound to this id are moved out through the iterator's remove, which avoids
	// ConcurrentModificationException, and kept with the transaction so resume can bind them
	// again.
	Iterator it = this.txIdByBean.keySet().iterator();
	while(it.hasNext()) {
	    Object key = it.next();
	    Object val = txIdByBean.get(key);
	    if(val.equals(id)) {
		it.remove();
		txbeans.put(key,val);
	    }
	}
	// Keyed by the TransactionImpl object itself, so only that same object can later be resumed.
	this.suspended.put(tx, txbeans);

	this.transactionById.remove(id);

	TxContext context = new TxContext();
	context.set(null);

	return tx;
    }

    /**
     * Accepts only objects returned by suspend() and not resumed since; anything else raises
     * InvalidTransactionException.
     */
    public synchronized void resume(Transaction tobj)
	throws InvalidTransactionException, IllegalStateException, SystemException
    {
	Map txbeans = (Map)this.suspended.remove(tobj);
	if(txbeans==null)
	    throw new InvalidTransactionException();

	((TransactionImpl)tobj).resume();
	TxId id = ((TransactionImpl)tobj).getTxId();

	// Beans detached at suspend are bound to the id again before the context is rebound.
	this.txIdByBean.putAll(txbeans);
	this.transactionById.put(id, tobj);

	TxContext context = new TxContext();
	context.set(id);
    }

    /**
     * One transaction per context: nesting is refused. The lease is the timeout set before, if
     * any, else LEASE.
     */
    public synchronized void begin() throws NotSupportedException, SystemException
    {
	if(TxContext.get()!=null)
	    throw new NotSupportedException("nested transactions");
	try {
	    // The per-thread timeout is consumed here, so it applies to this begin only. Example:
	    // setTransactionTimeout(30) outside a transaction, then begin creates with 30; the next
	    // begin uses LEASE, 120.
	    Integer timeout = (Integer)timeouts.get();
	    timeouts.remove();
	    TxId id = this.txManager.create(timeout == null ? LEASE : timeout.intValue());
	    TransactionImpl t = new TransactionImpl(id, this.txManager);
	    this.transactionById.put(id, t);
            TxContext context = new TxContext();
            context.set(id);
	} catch(RemoteException rex) {
	    throw new SystemException(rex.toString());
	}
    }

    public void commit()
	throws RollbackException, HeuristicMixedException,
	       HeuristicRollbackException, 
	       SecurityException, IllegalStateException, SystemException
    {
	TxId id = TxContext.get();
	if (id == null)
	    throw new IllegalStateException("Inactive");

        // Whatever commit ends with, the thread is no longer bound to the transaction.
        try {
            getTransaction().commit();
        }
        finally {
            release(id);
        }
    }

    public void rollback()
	throws IllegalStateException, SecurityException, SystemException
    {
	TxId id = TxContext.get();
	if (id == null)
	    throw new IllegalStateException("Inactive");

        // As for commit, a failed rollback still unbinds the thread.
        try {
            getTransaction().rollback();
        }
        finally {
            release(id);
        }
    }

    public void setRollbackOnly()
	throws IllegalStateException, SystemException
    {
	TxId id = TxContext.get();
	if (id == null)
	    throw new IllegalStateException("Inactive");

        getTransaction().setRollbackOnly();
    }

    public int getStatus() throws SystemException
    {
	TxId id = TxContext.get();
	if (id == null)
	    return javax.transaction.Status.STATUS_NO_TRANSACTION;

	return getTransaction().getStatus();
    }

    /**
     * Sets the lease of the current transaction; without one, of the next that this thread
     * begins (0: LEASE).
     */
    public void setTransactionTimeout(int seconds) throws SystemException
    {
	TxId id = TxContext.get();
	if (id == null) {
	    timeouts.set(seconds == 0 ? null : new Integer(seconds));
	    return;
	}

	((TransactionImpl)getTransaction()).setTransactionTimeout(seconds);
    }

    public synchronized boolean addInvolvedBean(TransactionalObject bean)
    {
	TxId id = TxContext.get();
	if (id == null)
	    throw new IllegalStateException("Inactive");

	// A bean already bound to any transaction, not only the current one, is refused with false.
	if(this.txIdByBean.get(bean)!=null)
	    return false;
	txIdByBean.put(bean,id);
	return true;
    }

    public synchronized boolean removeInvolvedBean(TransactionalObject bean)
    {
	return (this.txIdByBean.remove(bean)!=null);
    }

    /**
     * Drops the id's transaction, calls setCurrentTransaction(null) on each bean bound to it and
     * removes that binding, then unbinds the context. Suspended transactions are not in these
     * maps, so their beans are untouched.
     */
    public synchronized void release(TxId id)
    {
	this.transactionById.remove(id);
	for(Iterator it=txIdByBean.keySet().iterator(); it.hasNext();) {
	    TransactionalObject txB = (TransactionalObject)it.next();
	    Object val = txIdByBean.get(txB);
	    if(val.equals(id)) {
		txB.setCurrentTransaction(null);
		it.remove();
	    }
	}

	TxContext context = new TxContext();
	context.set(null);

    }

    /**
     * Returns an XML representation of this transaction manager.
     *
     * @return an XML representation of this transaction manager
     */
    public synchronized String dump(String what)
    {
	// Lists each suspended transaction with the beans saved at suspend, then each active
	// transaction with the beans whose bound id equals its key; transaction texts are the
	// multi-line output of TransactionImpl.toString.
	StringBuffer sb = new StringBuffer("<server-tx-manager>\n");
	sb.append("\t<tx-manager>").append(txManager.toString()).append("</tx-manager>\n");
	for(Iterator it=suspended.keySet().iterator(); it.hasNext();) {
	    Object tx= it.next();
	    Map beans = (Map)suspended.get(tx);
	    sb.append("\t<suspended transaction=").append(tx.toString()).append(">\n");
	    for(Iterator iit=beans.keySet().iterator(); iit.hasNext();) {
		Object bean = iit.next();
		sb.append("\t\t<bean>").append(bean.toString()).append("</bean>\n");
	    }
	    sb.append("\t</suspended>\n");
	}
	for(Iterator it=transactionById.keySet().iterator(); it.hasNext();) {
	    Object key = it.next();
	    Object tx = transactionById.get(key);
	    sb.append("\t<active transaction=").append(tx.toString()).append(">\n");
	    for(Iterator iit=txIdByBean.keySet().iterator(); iit.hasNext();) {
		Object bean = iit.next();
		Object id = txIdByBean.get(bean);
		if(id.equals(key)) {
		    sb.append("\t\t<bean>").append(bean.toString()).append("</bean>\n");
		}
	    }
	    sb.append("\t</active>\n");
	}
	sb.append("</server-tx-manager>\n");
	return sb.toString();
    }
}

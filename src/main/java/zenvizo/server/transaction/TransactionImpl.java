/*
 * Adapts a transaction held by a ServerTxManager to the JTA Transaction interface, turning CORBA
 * CosTransactions exceptions and status codes into their javax.transaction counterparts. Each
 * enlisted XAResource gets a TxResourceImpl registered with the manager, plus an AdapterEntry
 * holding its Xid and the last XA flag used. enlistResource, delistResource, suspend and resume
 * read that flag to choose between TMNOFLAGS, TMJOIN, TMRESUME and TMSUSPEND. Completion and
 * status calls go to the manager after checking the suspended flag and that a TxId is bound in
 * TxContext. TxResourceImpl calls remove when a branch finishes, which takes it out of the
 * resource map.
 */
package zenvizo.server.transaction;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;

import javax.ejb.SessionSynchronization;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import zenvizo.transaction.TxContext;
import zenvizo.transaction.TxId;

import org.omg.CORBA.INVALID_TRANSACTION;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;
import org.omg.CosTransactions.HeuristicHazard;
import org.omg.CosTransactions.HeuristicMixed;
import org.omg.CosTransactions.Inactive;
import org.omg.CosTransactions.SynchronizationUnavailable;

/**
 * A quick hack to change exceptions to javax..
 */
public class TransactionImpl implements Transaction,
				      Status
{
    // from transaction service
    TxId id;

    int brid = 0;

    // ref to the tx manager (SVC)
    ServerTxManager txManager;

    ServerTxManager remoteManager;

    // keep track if we've been suspended
    boolean suspended;

    // used to refer to resource manager
    Object resourceManager;
    Object synchroManager;

    // enlisted resources and registered synchronizations
    HashMap xaResources;
    /**
     * Keys are Synchronization or SessionSynchronization objects; values are empty AdapterEntry
     * instances that only mark a key as registered.
     */
    HashMap synchros;

    /**
     * Starts unsuspended with empty maps; nothing is registered with tm until a resource or
     * synchronization is enlisted.
     */
    TransactionImpl(TxId id, ServerTxManager tm)
    {
	this.id = id;
	this.txManager = tm;

	xaResources = new HashMap();
	synchros = new HashMap();
    }

    /**
     * this is for the map
     */
    class AdapterEntry
    {
	/**
	 * Branch id created by TxResourceImpl; the same Xid is reused for every later start or end on
	 * this resource.
	 */
	Xid xid;
	/**
	 * The TxResourceImpl registered with the manager; null in the placeholder entries kept for
	 * synchronizations.
	 */
	Object adapter;
	/**
	 * Last XA flag passed to start or end for this branch. TMSUSPEND makes the next enlistResource
	 * resume the branch; any other value makes it a join that returns false.
	 */
	int flag;

	AdapterEntry(Xid xid, Object adapter)
	{
	    this.xid = xid;
	    this.adapter = adapter;
	}
    }

    /**
     * Rejects calls while suspended. Returns false for a resource that is already joined, or when
     * there is no txManager; true only after a new branch is registered and started, or a
     * suspended one is resumed.
     */
    public boolean enlistResource(XAResource xar)
	throws RollbackException, IllegalStateException, SystemException
    {
	if (this.suspended)
	    throw new IllegalStateException("Inactive");

	//Enlisting the resource

	Xid xid=null;
	// The start flag comes from the entry's last flag. Example: after delistResource(xar,
	// TMSUSPEND) or suspend(), the flag is TMSUSPEND, so this becomes TMRESUME; after
	// delistResource(xar, TMSUCCESS) it becomes TMJOIN and the method returns false without
	// calling start.
	AdapterEntry aentry=(AdapterEntry)xaResources.get(xar);
	int flag;
	if(aentry!=null) {
	    xid = aentry.xid;
	    if(aentry.flag == XAResource.TMSUSPEND)
		flag = XAResource.TMRESUME;
	    else
		flag = XAResource.TMJOIN;
	} else {
	    flag = XAResource.TMNOFLAGS;
	}
    
	if (flag==XAResource.TMJOIN) 
	    return false; // resource is already enlisted... this is ok
	boolean result = false;
	try {

	    // With no txManager neither branch runs, result stays false and the resource is neither
	    // recorded nor started.
	    if(txManager!=null && flag==XAResource.TMRESUME) {
		// A suspended branch is resumed under its existing adapter and Xid.
		result = true;
	    } else if(txManager!=null) {
		// Registering the resource to the Coordinator
		TxResourceImpl lxar = null;
		try {
		    // An XAException while building the adapter becomes a SystemException before anything
		    // is registered or recorded.
		    lxar = new TxResourceImpl(id, xar, this);
		} catch (XAException e) {
		    SystemException sex = new SystemException(e.toString());
		    sex.initCause(e);
		    throw sex;
		}
		xid=lxar.getXid();

		// Registration comes before the map entry and start; if it throws Inactive or
		// RemoteException, the resource is never recorded or started.
		txManager.register_resource(lxar);
		result = true;
		
		aentry = new AdapterEntry(xid, lxar);
	    }

	    // The entry is stored before start so that the XAException handler below can remove it
	    // again; the flag is recorded only after start succeeds.
	    if (result) {
		xaResources.put(xar, aentry);
		xar.start(xid, flag);
		aentry.flag = flag;
	    }
      
	    return result;

	} catch (Inactive ex) {
	    SystemException sex = new SystemException(ex.toString());
	    sex.initCause(ex);
	    throw sex;
	} catch (RemoteException ex) {
	    xaResources.remove(xar);
	    SystemException sex = new SystemException(ex.toString());
	    sex.initCause(ex);
	    throw sex;
	} catch (XAException ex) {
	    xaResources.remove(xar);
	    SystemException sex = new SystemException(ex.toString());
	    sex.initCause(ex);
	    throw sex;
	}
    }
  
    public boolean delistResource(XAResource xar, int flag)
	throws IllegalStateException, SystemException
    {
	if (this.suspended)
	    throw new IllegalStateException("Inactive");
	// A resource never enlisted, or already removed when its branch finished, gives false.
	AdapterEntry aentry=(AdapterEntry)xaResources.get(xar);
	
	if (aentry == null)
	    return false;
    
	Xid xid = aentry.xid;
	// Storing the delist flag lets a later enlistResource resume a branch ended with TMSUSPEND; if
	// end fails the entry is dropped, so the next enlist starts a new branch.
	aentry.flag = flag;
    
	try {
	    xar.end(xid, flag);
	    return true;
	} catch (XAException ex) {
	    xaResources.remove(xar);
	    SystemException sex = new SystemException(ex.toString());
	    sex.initCause(ex);
	    throw sex;
	}
    }
    
    /**
     * Ends each recorded branch with TMSUSPEND; a second call while suspended does nothing. A
     * resource whose end throws is skipped and keeps its old flag, so resume will not restart it.
     */
    synchronized void suspend()
    {
	if (suspended)
	    return;
	suspended = true;
	for(Iterator it=xaResources.keySet().iterator(); it.hasNext();)
	    try {
		XAResource xar=(XAResource)it.next();
		AdapterEntry aentry=(AdapterEntry)xaResources.get(xar);
		xar.end(aentry.xid, XAResource.TMSUSPEND);
		aentry.flag = XAResource.TMSUSPEND;
	    } catch (Exception ex) {
		continue;
	    }
    }

    /**
     * Restarts with TMRESUME only branches whose flag is TMSUSPEND; failures are skipped, and the
     * transaction leaves the suspended state even if some restarts failed.
     */
    synchronized void resume()
    {
	if (!suspended)
	    return;
	for(Iterator it=xaResources.keySet().iterator(); it.hasNext();)
	    try {
		XAResource xar=(XAResource)it.next();
		AdapterEntry aentry=(AdapterEntry)xaResources.get(xar);
		if (aentry.flag == XAResource.TMSUSPEND) {
		    xar.start(aentry.xid, XAResource.TMRESUME);
		    aentry.flag = XAResource.TMRESUME;
		}
	    } catch (Exception ex) {
		continue;
	    }
	suspended = false;
    }

    /**
     * A second registration of the same object is ignored. The map entry is added only after the
     * manager accepts it, so a failed registration can be retried; Inactive becomes
     * IllegalStateException, other failures SystemException.
     */
    public void registerSynchronization(Synchronization sync)
	throws RollbackException, IllegalStateException, SystemException
    {
	// Check if tx active?
	if (this.suspended)
	    throw new IllegalStateException("Inactive");

	AdapterEntry aentry = (AdapterEntry)synchros.get(sync);
	if(aentry!=null)
	    return; // its registered
    
	try {
	    aentry = new AdapterEntry(null, null);
	    txManager.register_synchronization(sync);
	    synchros.put(sync, aentry);
	    return;
	} catch (RemoteException ex) {
	    SystemException sex = new SystemException(ex.toString());
	    sex.initCause(ex);
	    throw sex;
	} catch (Inactive ex) {
	    throw new IllegalStateException("Inactive");
	} catch (SynchronizationUnavailable ex) {
	    SystemException sex = new SystemException(ex.toString());
	    sex.initCause(ex);
	    throw sex;
	}
    }

    /**
     * Same duplicate check, ordering and exception mapping as the Synchronization overload; both
     * kinds share the synchros map.
     */
    public void registerSynchronization(SessionSynchronization sync)
	throws RollbackException, IllegalStateException, SystemException
    {
	if (this.suspended)
	    throw new IllegalStateException("Inactive");

	AdapterEntry aentry = (AdapterEntry)synchros.get(sync);
	if(aentry!=null)
	    return; // its registered
    
	try {
	    aentry = new AdapterEntry(null, null);
	    txManager.register_synchronization(sync);
	    synchros.put(sync, aentry);
	    return;
	} catch (RemoteException ex) {
	    SystemException sex = new SystemException(ex.toString());
	    sex.initCause(ex);
	    throw sex;
	} catch (Inactive ex) {
	    throw new IllegalStateException("Inactive");
	} catch (SynchronizationUnavailable ex) {
	    SystemException sex = new SystemException(ex.toString());
	    sex.initCause(ex);
	    throw sex;
	}
    }

    @Override
    public void commit()
	throws RollbackException, HeuristicMixedException,
	       HeuristicRollbackException, 
	       SecurityException, IllegalStateException, SystemException
    {
	if (this.suspended)
	    throw new IllegalStateException("Suspended");
	
	// Only checks that some TxId is bound in TxContext, not that it equals this transaction's id.
	TxId id = TxContext.get();
	if (id == null)
	    throw new IllegalStateException("Inactive");

	// HeuristicMixed maps to HeuristicMixedException, HeuristicHazard to
	// HeuristicRollbackException, INVALID_TRANSACTION to IllegalStateException and
	// TRANSACTION_ROLLEDBACK to RollbackException; the final Throwable catch wraps anything else
	// as SystemException with its cause.
	try {
	    txManager.commit(false);
	} catch (HeuristicMixed ex) {
	    throw new HeuristicMixedException(ex.getMessage());
	} catch (HeuristicHazard ex) {
	    throw new HeuristicRollbackException(ex.getMessage());
	} catch (INVALID_TRANSACTION ex) {
	    throw new IllegalStateException(ex.toString());
	} catch (TRANSACTION_ROLLEDBACK ex) {
	    ex.printStackTrace();
	    throw new RollbackException();
	} catch (Throwable ex) {
	    ex.printStackTrace();
	    SystemException sex = new SystemException(ex.toString());
	    sex.initCause(ex);
	    throw sex;
	}
    }

    @Override
    public void rollback()
	throws IllegalStateException, SecurityException, SystemException
    {
	if (this.suspended)
	    throw new IllegalStateException("Suspended");
	
	TxId id = TxContext.get();
	if (id == null)
	    throw new IllegalStateException("Inactive");

	try {
	    txManager.rollback();
	} catch (Throwable ex) {
	    SystemException sex = new SystemException(ex.toString());
	    sex.initCause(ex);
	    throw sex;
	}
    }

    @Override
    public void setRollbackOnly()
	throws IllegalStateException, SystemException
    {
	if (this.suspended)
	    throw new IllegalStateException("Suspended");
	
	TxId id = TxContext.get();
	if (id == null)
	    throw new IllegalStateException("Inactive");

	try {
	    txManager.rollback_only();
	} catch (Throwable ex) {
	    SystemException sex = new SystemException(ex.toString());
	    sex.initCause(ex);
	    throw sex;
	}
    }

    @Override
    public int getStatus() throws SystemException
    {
	// A suspended transaction, or a context with no bound TxId, reports STATUS_NO_TRANSACTION
	// without asking the manager.
	if (this.suspended)
	    return javax.transaction.Status.STATUS_NO_TRANSACTION;
	
	TxId id = TxContext.get();
	if (id == null)
	    return javax.transaction.Status.STATUS_NO_TRANSACTION;

	try {
	    // Each of the ten CosTransactions codes maps to the matching javax.transaction.Status
	    // constant; any other code gives STATUS_UNKNOWN, and a failed query becomes
	    // SystemException.
	    switch(txManager.get_status()) {
	    case org.omg.CosTransactions.Status._StatusActive:
		return javax.transaction.Status.STATUS_ACTIVE;
	    case org.omg.CosTransactions.Status._StatusMarkedRollback:
		return javax.transaction.Status.STATUS_MARKED_ROLLBACK;
	    case org.omg.CosTransactions.Status._StatusPrepared:
		return javax.transaction.Status.STATUS_PREPARED;
	    case org.omg.CosTransactions.Status._StatusCommitted:
		return javax.transaction.Status.STATUS_COMMITTED;
	    case org.omg.CosTransactions.Status._StatusRolledBack:
		return javax.transaction.Status.STATUS_ROLLEDBACK;
	    case org.omg.CosTransactions.Status._StatusUnknown:
		return javax.transaction.Status.STATUS_UNKNOWN;
	    case org.omg.CosTransactions.Status._StatusNoTransaction:
		return javax.transaction.Status.STATUS_NO_TRANSACTION;
	    case org.omg.CosTransactions.Status._StatusPreparing:
		return javax.transaction.Status.STATUS_PREPARING;
	    case org.omg.CosTransactions.Status._StatusCommitting:
		return javax.transaction.Status.STATUS_COMMITTING;
	    case org.omg.CosTransactions.Status._StatusRollingBack:
		return javax.transaction.Status.STATUS_ROLLING_BACK;
	    }
	    return javax.transaction.Status.STATUS_UNKNOWN;
	} catch (Throwable ex) {
	    SystemException sex = new SystemException(ex.toString());
	    sex.initCause(ex);
	    throw sex;
	}
    }

    /**
     * Same checks and mapping as getStatus, but yields the constant's name, and any failure gives
     * STATUS_UNKNOWN instead of throwing.
     */
    public String getStatusName()
    {
	if (this.suspended)
	    return "STATUS_NO_TRANSACTION";
	
	TxId id = TxContext.get();
	if (id == null)
	    return "STATUS_NO_TRANSACTION";

	try {
	    switch(txManager.get_status()) {
	    case org.omg.CosTransactions.Status._StatusActive:
		return "STATUS_ACTIVE";
	    case org.omg.CosTransactions.Status._StatusMarkedRollback:
		return "STATUS_MARKED_ROLLBACK";
	    case org.omg.CosTransactions.Status._StatusPrepared:
		return "STATUS_PREPARED";
	    case org.omg.CosTransactions.Status._StatusCommitted:
		return "STATUS_COMMITTED";
	    case org.omg.CosTransactions.Status._StatusRolledBack:
		return "STATUS_ROLLEDBACK";
	    case org.omg.CosTransactions.Status._StatusUnknown:
		return "STATUS_UNKNOWN";
	    case org.omg.CosTransactions.Status._StatusNoTransaction:
		return "STATUS_NO_TRANSACTION";
	    case org.omg.CosTransactions.Status._StatusPreparing:
		return "STATUS_PREPARING";
	    case org.omg.CosTransactions.Status._StatusCommitting:
		return "STATUS_COMMITTING";
	    case org.omg.CosTransactions.Status._StatusRollingBack:
		return "STATUS_ROLLING_BACK";
	    }
	    return "STATUS_UNKNOWN";
	} catch (Throwable ex) {
	    return "STATUS_UNKNOWN";
	}
    }

    /**
     * TxResourceImpl calls this when a branch is finished (read-only prepare, completed commit or
     * rollback, forget), so the branch is no longer suspended, resumed or listed.
     */
    public void remove(XAResource xar)
    {
	xaResources.remove(xar);
    }

    public void remove(SessionSynchronization sync)
    {
	synchros.remove(sync);
    }

    /**
     * Sets the transactional timeout.
     *
     * @param to the new timeout
     */
    public void setTransactionTimeout (int to) throws SystemException
    {
	try {
	    txManager.set_transaction_timeout(to);
	} catch (Throwable t) {
	    SystemException sex = new SystemException(t.toString());
	    sex.initCause(t);
	    throw sex;
	}
    }

    public TxId getTxId()
    {
	return id;
    }

    /**
     * Returns an XML representation of this transaction.
     *
     * @return an XML representation of this transaction
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
	// Built by hand with no escaping: suspended flag, numeric tid, the proxy only when present,
	// then one element per enlisted resource with Xid, adapter and numeric XA flag, then each
	// registered synchronization.
	StringBuffer sb = new StringBuffer("<transaction>\n");
	String stid = Long.toString(id.getTid());
	sb.append("\t<suspended>").append(suspended).append("</suspended>\n");
	sb.append("\t<tid>").append(stid).append("</tid>\n");
	if(id.getTxProxy()!=null)
	    sb.append("\t<tx-proxy>").append(id.getTxProxy().toString()).append("</tx-proxy>\n");
	
	for(Iterator it=xaResources.keySet().iterator();it.hasNext();) {
	    sb.append("\t<xa-resource>\n");
	    XAResource xar = (XAResource)it.next();
	    AdapterEntry ae = (AdapterEntry)xaResources.get(xar);
	    sb.append("\t\t<xid>").append(ae.xid).append("</xid>\n");
	    sb.append("\t\t<adapter>").append(ae.adapter).append("</adapter>\n");
	    sb.append("\t\t<flag>").append(ae.flag).append("</flag>\n");

	    sb.append("\t</xa-resource>\n");
	}
	for(Iterator it=synchros.keySet().iterator();it.hasNext();) {
	    // holds both Synchronization and SessionSynchronization objects
	    Object ss = it.next();
	    sb.append("\t<syncronization>").append(ss.toString()).append("</syncronization>\n");
	}
	sb.append("</transaction>\n");

	return sb.toString();
    }
}

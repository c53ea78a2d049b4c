package zenvizo.server.transaction;

import java.rmi.RemoteException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import zenvizo.transaction.TxId;

import oracle.jdbc.xa.OracleXAResource;
import oracle.jdbc.xa.OracleXid;

import org.omg.CosTransactions.HeuristicCommit;
import org.omg.CosTransactions.HeuristicHazard;
import org.omg.CosTransactions.HeuristicMixed;
import org.omg.CosTransactions.HeuristicRollback;
import org.omg.CosTransactions.NotPrepared;

/**
 * Implementazione del registrazione di un TxResource.
 */
public class TxResourceImpl implements TxResource
{
    /**
     * One adapter per enlisted XAResource, with the Xid used for every XA call on that branch.
     */
    TxId tx;
    Xid xid; 
    XAResource xar;
    
    // used in order to tell the tx service that this resource is no
    // more needed from the colletcion of txmanager's resources
    TransactionImpl transaction; 
    /**
     * True once prepare() has called end(), so commit and rollback do not end the branch a second
     * time.
     */
    boolean ended = false;

    TxResourceImpl(TxId id, XAResource xar, TransactionImpl ti) 
	throws XAException
    {
	tx = id;
	this.xar = xar;
	transaction=ti;

	// Oracle resources get an OracleXid carrying the same format id, global id and branch
	// qualifier as the XidImpl used for other resources.
	if(xar instanceof OracleXAResource) {
	    XidImpl myxid = new XidImpl(tx);
	    xid = new OracleXid(myxid.getFormatId(), 
				       myxid.getGlobalTransactionId(),
				       myxid.getBranchQualifier());
	}
	else
	    xid = new XidImpl(tx);
    }

    public Xid getXid()
    {
	return xid;
    }

    /**
     * This interface must be implemented by resources in order to support
     * two phase commiting.
     *
     * @return VoteCommit when transaction work data are ready for commit.
     * @return VoteRollback when a rollback is required.
     * @return VoteReadOnly when rollback is sufficient.
     *
     * @exception HeuristicMixed Some updates are corruption or deadlock prone
     * @exception HeuristicHazard When an internal commit is done but an external commit is needed
     * @exception RemoteException RMI exception
     */
    @Override
    public int prepare() throws HeuristicMixed, HeuristicHazard, RemoteException
    {
	// Set before end(), so even a failed end() is not repeated by a later commit or rollback.
	ended=true;
	try {
	    xar.end(xid, XAResource.TMSUCCESS);
	    int vote = xar.prepare(xid);

	    // prepare() returns XA_OK or XA_RDONLY; anything other than XA_OK is treated as read-only.
	    if(vote==XAResource.XA_OK)
		return VoteCommit;

	    // ritorno dopo aver fatto una rimozione dal transaction service
	    transaction.remove(xar); 
	    return VoteReadOnly;
	} catch(XAException ex) {
	    // XA_RDONLY raised as an exception is also a read-only vote. Other heuristic codes become
	    // HeuristicHazard, and the rest become RemoteException, with the resource kept.
	    switch(ex.errorCode) {
	    case XAException.XA_HEURMIX:
		throw new HeuristicMixed();
	    case XAException.XA_RDONLY:
		transaction.remove(xar); 
		return VoteReadOnly;
	    case XAException.XA_HEURCOM:
	    case XAException.XA_HEURHAZ:
	    case XAException.XA_HEURRB:
		throw new HeuristicHazard();
	    default:
		throw new RemoteException(ex.toString());
	    }
	}
    }

    /**
     * This interface must be implemented by resources in order to support
     * rollback after a commit_one_phase error.
     *
     * @exception HeuristicMixed Some updates are corruption or deadlock prone
     * @exception HeuristicHazard When an internal commit is done but an external commit is needed
     * @exception HeuristicCommit Tells commit done when rollback required 
     * @exception RemoteException RMI exception
     */
    @Override
    public void rollback() throws HeuristicCommit, HeuristicMixed,
				  HeuristicHazard, RemoteException
    {
	try {  
	    // A branch never prepared is ended with TMFAIL before rollback.
	    if(!ended) 
		xar.end(xid, XAResource.TMFAIL);
	    xar.rollback(xid);
	} catch(XAException ex) {
	    // The resource is removed whether or not rollback succeeds.
	    transaction.remove(xar); // finished even in error

	    // Heuristic rollback and XA_RB* codes mean the branch was rolled back; other errors are
	    // reported to the caller.
	    switch(ex.errorCode) {
	    case XAException.XA_HEURMIX:
		throw new HeuristicMixed();
	    case XAException.XA_HEURCOM:
		throw new HeuristicCommit();
	    case XAException.XA_HEURHAZ:
		throw new HeuristicHazard();
	    case XAException.XA_HEURRB:
		break;
	    default:
		if(ex.errorCode >= XAException.XA_RBBASE && ex.errorCode <= XAException.XA_RBEND)
		    break;
		throw new RemoteException(ex.toString());
	    }
	}
	// finished
	transaction.remove(xar); 
    }
    /**
     * This interface must be implemented by resources in order to support
     * commit after a prepare.
     *
     * @exception HeuristicRollback rollback needed in a commit
     * @exception HeuristicMixed Some updates are corruption or deadlock prone
     * @exception HeuristicHazard When an internal commit is done but an external commit is needed
     * @exception RemoteException RMI exception
     */
    @Override
    public void commit() throws NotPrepared, HeuristicRollback,
				HeuristicMixed, HeuristicHazard, RemoteException
    {
	try {
	    if(!ended)
		xar.end(xid, XAResource.TMSUCCESS);
	    // Second phase of two-phase commit; XAER_PROTO means the branch was not prepared.
	    xar.commit(xid, false);
	} catch(XAException ex) {
	    switch(ex.errorCode) {
	    case XAException.XAER_PROTO:
		throw new NotPrepared();
	    case XAException.XA_HEURMIX:
		throw new HeuristicMixed();
	    case XAException.XA_HEURRB:
		throw new HeuristicRollback();
	    case XAException.XA_HEURHAZ:
		throw new HeuristicHazard();
	    default:
		throw new RemoteException(ex.toString());
	    }
	}
	// Removed only on success; after an error the resource stays enlisted.
	transaction.remove(xar); 
    }
    /**
     * This interface must be implemented by resources in order to support
     * one phase commit regardless of a previous prepare.
     *
     * @exception HeuristicHazard When an internal commit is done but an external commit is needed
     * @exception RemoteException RMI exception
     */
    @Override
    public void commit_one_phase() throws HeuristicHazard, RemoteException
    {
	try {  
	    if(!ended)
		xar.end(xid, XAResource.TMSUCCESS);
	    // One-phase commit: every heuristic outcome is reported as HeuristicHazard.
	    xar.commit(xid, true);
	} catch(XAException ex) {
	    switch(ex.errorCode) {
	    case XAException.XA_HEURMIX:
	    case XAException.XA_HEURRB:
	    case XAException.XA_HEURHAZ:
		throw new HeuristicHazard();
	    default:
		throw new RemoteException(ex.toString());
	    }
	}
	transaction.remove(xar); 
    }
    /**
     * This interface must be implemented by resources in order to allow
     * transaction forgetting. This shall be supported only by the Recoverable
     * Resource Management Service.
     *
     * @exception RemoteException RMI exception
     */
    @Override
    public void forget() throws RemoteException
    {
	transaction.remove(xar); 
    }

    /**
     * This interface is used by the client to know in case of logging
     * in a recoverable resource management service.
     */
    @Override
    public String getKey() throws RemoteException
    {
	// Always null.
	return null;
    }

    @Override
    public void finalize()
    {
	// Removing a key that is already absent does nothing, so this repeat after commit or rollback
	// has no effect.
	transaction.remove(xar); // doppio tentativo di rimozione
    }
}

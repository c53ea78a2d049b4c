/*
 * Session bean that carries out user-transaction requests by delegating to the transaction manager
 * taken from the Manager singleton in ejbCreate, which must therefore run before any business
 * method. create begins a transaction, applies the timeout and returns the current TxId from
 * TxContext; the other methods forward to the same manager, with getStatus and
 * setTransactionTimeout translating IllegalStateException.
 */
package zenvizo.server.system.transaction;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;

import zenvizo.manager.ExecutionThreadContext;
import zenvizo.server.Container;
import zenvizo.server.Manager;
import zenvizo.server.transaction.TransactionManagerImpl;
import zenvizo.transaction.TxContext;
import zenvizo.transaction.TxId;

public class UserTxBean implements SessionBean {
    SessionContext sessionContext;
    Manager manager;
    
    TransactionManagerImpl txManager;

	public UserTxBean() {}

	public void ejbCreate() {
        manager=Manager.getInstance();
        txManager=manager.getTransactionManager();
	}

	public void ejbActivate() {}

	public void ejbPassivate() {}

	public void ejbRemove() {}

	public void setSessionContext(SessionContext sessionContext) {
			this.sessionContext = sessionContext;
	}
    

	public TxId create(long timeout) {
		try {
			txManager.begin();
            // The long timeout is narrowed to int, so values beyond int range wrap: 4294967326
            // becomes 30.
            txManager.setTransactionTimeout((int)timeout);
            //TxContext has a TxId for current user tx
            return TxContext.get();
		} catch (Exception x) {
			// Only the exception's text is kept; the cause itself is not attached to the
			// EJBException.
			throw new EJBException(x.toString());
		}
	}    

    public void commit() 
        throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException, IllegalStateException, SecurityException {
		txManager.commit();
    }
    
    public void rollback() 
        throws SystemException, IllegalStateException, SecurityException {
        txManager.rollback();
    }
    
    public void setRollbackOnly() throws SystemException, IllegalStateException {
        txManager.setRollbackOnly();
    }
    
    public int getStatus() throws SystemException{
        int stat;
        try{
            stat=txManager.getStatus();
        } catch (IllegalStateException x){
            // Having no transaction is reported as a status rather than an error.
            stat=Status.STATUS_NO_TRANSACTION;
        }
        return stat;
    }
    
    public void setTransactionTimeout(int sec) throws SystemException {
        try {
            txManager.setTransactionTimeout(sec);
        } catch(IllegalStateException x) {
            throw  new SystemException(x.toString());
        }
    }
    
    /**
     * Binds the container's suspended TxId, taken from the current execution thread context, to
     * the TxContext; unsetTxId clears it again.
     */
    private void setTxId() throws IllegalStateException{
        ExecutionThreadContext etc=manager.getExecutionThreadContext();
        Container cont=(Container)etc.getContainer();
        
        //take the suspended txId from the container
        new TxContext().set(cont.getSuspendedTxId());
    }
    
    private void unsetTxId(){
        new TxContext().set(null);
    }
}

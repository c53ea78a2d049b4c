package zenvizo.transaction;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;

/**
 * Completes the transaction of the calling thread's TxContext, in the server or through a remote
 * bean.
 */
public interface TxProxy extends Remote {

    void commit()
        throws RollbackException, HeuristicMixedException, HeuristicRollbackException,
               SystemException, IllegalStateException, SecurityException, RemoteException;

    int getStatus() throws SystemException, RemoteException;

    void rollback() throws SystemException, IllegalStateException, SecurityException, RemoteException;

    void setRollbackOnly() throws SystemException, IllegalStateException, RemoteException;

    /**
     * @param seconds the timeout; 0 restores the default
     */
    void setTransactionTimeout(int seconds) throws SystemException, RemoteException;
}

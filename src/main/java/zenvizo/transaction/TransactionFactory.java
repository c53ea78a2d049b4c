package zenvizo.transaction;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Begins transactions for a UserTransactionImpl.
 */
public interface TransactionFactory extends Remote {

    /**
     * Begins a transaction.
     *
     * @param timeout the timeout in seconds, 0 or less for the default
     * @return the TxId of the new transaction
     */
    Object create(long timeout) throws RemoteException;
}

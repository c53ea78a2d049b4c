package zenvizo.server.transaction;

import javax.transaction.Transaction;

/**
 * Object that can be told its current transaction.
 */
public interface TransactionalObject
{
    /**
     * Called with null when the transaction this object took part in is released.
     */
    void setCurrentTransaction(Transaction tx);
}

/*
 * In-process TxProxy that forwards each call unchanged to the TransactionManagerImpl given at
 * construction. It adds no state or checks of its own, so status, rollback-only, commit, rollback
 * and timeout calls act on whatever that manager treats as the current transaction.
 */
package zenvizo.server.transaction;

import java.rmi.RemoteException;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;

import zenvizo.transaction.TxProxy;

public class LocalTxProxy implements TxProxy
{
  /**
   * Set once by the constructor; a null manager fails only at the first forwarded call.
   */
  TransactionManagerImpl txManager;

  public LocalTxProxy(TransactionManagerImpl txm)
  {
    txManager = txm;
  }

	public int getStatus() throws SystemException, RemoteException
  {
    return txManager.getStatus();
  }
	public void setRollbackOnly() throws SystemException, IllegalStateException, RemoteException
  {
    txManager.setRollbackOnly();
  }
	public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException, IllegalStateException, SecurityException, RemoteException
  {
    txManager.commit();
  }

	public void rollback() throws SystemException, IllegalStateException, SecurityException, RemoteException
  {
    txManager.rollback();
  }
	public void setTransactionTimeout(int sec) throws SystemException, RemoteException
  {
    txManager.setTransactionTimeout(sec);
  }

}

/*
 * Declares the server-side transaction operations: creating a transaction, querying its status,
 * hash and name, registering resources and synchronizations, marking it rollback-only, committing
 * or rolling back, recovery through replay_completion, and setting a timeout. Apart from create,
 * dump and replay_completion, no method takes a transaction id, so ServerTxManagerImpl resolves
 * the target from TxContext.
 */
package zenvizo.server.transaction;

import java.rmi.RemoteException;

import javax.ejb.SessionSynchronization;
import javax.transaction.Synchronization;

import zenvizo.transaction.TxId;

import org.omg.CosTransactions.Inactive;
import org.omg.CosTransactions.SynchronizationUnavailable;

public interface ServerTxManager
{

  TxId create(long timeout) throws RemoteException;
  String dump( String u) throws RemoteException;

  int get_status() throws RemoteException;
  int hash_transaction() throws RemoteException;
  /**
   * ServerTxManagerImpl returns its kernel from register_resource.
   */
  Object register_resource( TxResource resource ) throws Inactive, RemoteException;
  /**
   * In ServerTxManagerImpl, this and both unregister_synchronization overloads throw
   * UnsupportedOperationException.
   */
  void unregister_resource( TxResource resource ) throws Inactive, RemoteException;
  void register_synchronization( Synchronization sync ) throws Inactive, SynchronizationUnavailable, RemoteException;
  void unregister_synchronization( Synchronization sync ) throws Inactive, SynchronizationUnavailable, RemoteException;
  void register_synchronization( SessionSynchronization sync ) throws Inactive, SynchronizationUnavailable, RemoteException;
  void unregister_synchronization( SessionSynchronization sync ) throws Inactive, SynchronizationUnavailable, RemoteException;
  void rollback_only() throws Inactive, RemoteException;
  String get_transaction_name() throws RemoteException;
  void commit(boolean report_heuristics) throws org.omg.CosTransactions.HeuristicMixed, org.omg.CosTransactions.HeuristicHazard, RemoteException;
  void rollback() throws RemoteException;
  int replay_completion(TxResource resource) throws org.omg.CosTransactions.NotPrepared, RemoteException;
  /**
   * Unlike the other operations, this one declares no RemoteException.
   */
  void set_transaction_timeout(long seconds);


}

package zenvizo.server.transaction;

import java.rmi.RemoteException;

import org.omg.CosTransactions.HeuristicCommit;
import org.omg.CosTransactions.HeuristicHazard;
import org.omg.CosTransactions.HeuristicMixed;
import org.omg.CosTransactions.HeuristicRollback;
import org.omg.CosTransactions.NotPrepared;

/**
 * Adapter from javax.transaction.XAResource to a well-behaved
 * CORBA Object with exceptions, known to the Coordinator.
 */
public interface TxResource
{
  // vote commit retValue from prepare()
  static final int VoteCommit = 0;
  /**
   * Vote codes returned by prepare(). TxResourceImpl returns only VoteCommit or VoteReadOnly and
   * throws instead of voting rollback.
   */
  static final int VoteRollback = 1;
  /**
   * Before returning this vote, TxResourceImpl removes the resource from its transaction, so that
   * branch expects no commit or rollback.
   */
  static final int VoteReadOnly = 2;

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
  int prepare() throws HeuristicMixed, HeuristicHazard, RemoteException;

  /**
   * This interface must be implemented by resources in order to support
   * rollback after a commit_one_phase error.
   *
   * @exception HeuristicMixed Some updates are corruption or deadlock prone
   * @exception HeuristicHazard When an internal commit is done but an external commit is needed
   * @exception HeuristicCommit Tells commit done when rollback required 
   * @exception RemoteException RMI exception
   */
  void rollback() throws HeuristicCommit, HeuristicMixed, 
                         HeuristicHazard, RemoteException;
  /**
   * This interface must be implemented by resources in order to support
   * commit after a prepare.
   *
   * @exception HeuristicRollback rollback needed in a commit
   * @exception HeuristicMixed Some updates are corruption or deadlock prone
   * @exception HeuristicHazard When an internal commit is done but an external commit is needed
   * @exception RemoteException RMI exception
   * @exception NotPrepared commit without prepare
   */
  void commit() throws NotPrepared, HeuristicRollback, HeuristicMixed, HeuristicHazard, RemoteException;

  /**
   * This interface must be implemented by resources in order to support
   * one phase commit regardless of a previous prepare.
   *
   * @exception HeuristicHazard When an internal commit is done but an external commit is needed
   * @exception RemoteException RMI exception
   */
  void commit_one_phase() throws HeuristicHazard, RemoteException;
  /**
   * This interface must be implemented by resources in order to allow
   * transaction forgetting. This shall be supported only by the Recoverable
   * Resource Management Service.
   *
   * @exception RemoteException RMI exception
   */
  void forget() throws RemoteException;

  /**
   * This interface is used by the client to know in case of logging
   * in a recoverable resource management service.
   */
  String getKey() throws RemoteException;
}

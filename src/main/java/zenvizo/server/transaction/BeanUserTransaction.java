/*
 * Transaction demarcation for a bean, built on UserTransactionImpl: it acts as its own local
 * TransactionFactory and fills in the begin and completion hooks that tie the transaction to the
 * container of the current execution thread. beforeBegin asks that container whether a new
 * transaction is allowed, postBegin registers and enlists it, and postComplete reports the outcome
 * back. create starts a transaction on the Manager's TransactionManagerImpl and returns its TxId.
 */
package zenvizo.server.transaction;

import java.rmi.RemoteException;

import javax.transaction.SystemException;

import zenvizo.manager.ExecutionThreadContext;
import zenvizo.server.Container;
import zenvizo.server.Manager;
import zenvizo.transaction.TransactionFactory;
import zenvizo.transaction.TxContext;
import zenvizo.transaction.TxId;
import zenvizo.transaction.UserTransactionImpl;

public class BeanUserTransaction extends UserTransactionImpl implements TransactionFactory
{
//--=========================---------------------------
// member variables
//--=========================---------------------------
  Manager mgr;

//--=========================---------------------------
// member functions
//--=========================---------------------------

  public BeanUserTransaction()
  {
    super("");
    // The Manager singleton is captured once, while each hook reads the container from the
    // per-thread execution context at call time.
    mgr = Manager.getInstance();
  }

  /**
   * Returning this routes local transaction creation to create below.
   */
  protected TransactionFactory getLocalFactory() { return this; }

  protected void beforeBegin() throws SystemException
  {
    ExecutionThreadContext ctx = mgr.getExecutionThreadContext();
    Container cont = (Container) ctx.getContainer();
    // checkLocalTransactions reports a problem by returning an Exception rather than throwing it,
    // and only its message is kept in the SystemException.
    Exception x = cont.checkLocalTransactions();
    if( x != null )
      throw new SystemException( x.getMessage() );
  }
  protected void postBegin() throws SystemException
  {
    TransactionManagerImpl transactionManager = mgr.getTransactionManager();
    ExecutionThreadContext ctx = mgr.getExecutionThreadContext();
    TransactionalObject obj = (TransactionalObject) ctx.getContainer();
    // The steps run in this order: register the container, call
    // manageLocalTransactions(LOCAL_TX_BEGIN), attach the current transaction, then enlist
    // resources. A failure in a later step does not undo the earlier ones.
    transactionManager.addInvolvedBean(obj);
    try
    {
      ((Container)obj).manageLocalTransactions(Container.LOCAL_TX_BEGIN);
    }
    catch( Exception x)
    {
      throw new SystemException( x.toString() );
    }
    TransactionImpl tx = (TransactionImpl)transactionManager.getTransaction();
    obj.setCurrentTransaction( tx );
    Container cont = (Container) ctx.getContainer();
    try
    {
      cont.enlistResources();
    }
    catch( Exception x )
    {
      throw new SystemException( x.toString() );
    }
  }
  protected void postComplete(boolean how) throws SystemException
  {
    ExecutionThreadContext ctx = mgr.getExecutionThreadContext();
    Container cont = (Container) ctx.getContainer();
    try
    {
      // A true outcome maps to LOCAL_TX_COMMIT and false maps to LOCAL_TX_ROLLBACK.
      if( how )
        cont.manageLocalTransactions(Container.LOCAL_TX_COMMIT);
      else
        cont.manageLocalTransactions(Container.LOCAL_TX_ROLLBACK);
    }
    catch( Exception x )
    {
      throw new SystemException( x.toString() );
    }
  }

  public Object create(long to) throws RemoteException
  {
    TransactionManagerImpl transactionManager = mgr.getTransactionManager();
    try
    {
      transactionManager.begin();
      // The timeout is narrowed from long to int, so only values within int range pass through
      // unchanged.
      transactionManager.setTransactionTimeout( (int)to);
      TxId txId = TxContext.get();
      // The TxId that TxContext holds after begin is given the Manager's TxProxy and a URL before
      // it is returned.
      txId.setTxProxy( mgr.getTxProxy() );
      txId.setUrl( "" );
      return txId;
    }
    catch( Exception x )
    {
      // Any failure, including one from begin, surfaces as a RemoteException with the original as
      // cause, which matches the factory's throws clause.
      throw new RemoteException( x.toString(), x );
    }
  }
}

/*
 * Server-side ServerTxManager that delegates to a TxManagerKernel, which addresses transactions by
 * numeric id. create asks the kernel for a new id and tags the returned TxId with a URL chosen by
 * the calling thread's group. Most other operations read the id of the thread's current
 * transaction from TxContext, trace it through DebugTrace and pass it to the kernel with their
 * arguments. replay_completion and dump do not consult TxContext, and the unregister operations
 * are rejected.
 */
package zenvizo.server.transaction;

import java.rmi.RemoteException;

import zenvizo.server.Manager;
import zenvizo.transaction.TxContext;
import zenvizo.transaction.TxId;
import zenvizo.util.DebugTrace;

public class ServerTxManagerImpl
implements ServerTxManager
{
//--=========================---------------------------
// member variables
//--=========================---------------------------
  TxManagerKernel txManager;

//--=========================---------------------------
// member functions
//--=========================---------------------------
  public ServerTxManagerImpl(TxManagerKernel mgr )
  throws RemoteException
  {
    DebugTrace.method();
    // The kernel is the only state; all calls share it and it is never replaced.
    txManager = mgr;
  }

  public zenvizo.transaction.TxId create(long to) throws java.rmi.RemoteException
  {
    DebugTrace.method();
    long tid = txManager.create(to);
    // The prefixes are tested in order, so a group named RMI-Worker gets the rmi uid, a LOCAL
    // group leaves url null, and any unmatched name such as main falls through to the iiop uid.
    String gn = Thread.currentThread().getThreadGroup().getName();
    String url = null;
    if( gn.startsWith( "ACP" ) )
      url = Manager.getInstance().getUid("acp");
    else if( gn.startsWith( "RMI" ))
      url = Manager.getInstance().getUid("rmi");
    else if( gn.startsWith( "LOCAL" ))
      ; // nothing
    else
      url = Manager.getInstance().getUid("iiop");

    // The proxy slot of the TxId is left null here.
    return new TxId(tid,null,url );
  }
  public int get_status() throws java.rmi.RemoteException
  {
    // This needs a TxId already bound to the thread in TxContext; the kernel is queried with its
    // tid.
    long tid = TxContext.get().getTid();
    DebugTrace.method( Long.toString( tid ) );
    return txManager.get_status(tid);
  }
  public int hash_transaction() throws java.rmi.RemoteException
  {
    long tid = TxContext.get().getTid();
    DebugTrace.method( Long.toString( tid ) );
    return txManager.hash_transaction(tid);
  }
  public Object register_resource( TxResource resource ) throws org.omg.CosTransactions.Inactive, java.rmi.RemoteException
  {
    long tid = TxContext.get().getTid();
    DebugTrace.method( Long.toString( tid ) );
    txManager.register_resource(tid, resource);
    // The caller receives the kernel itself rather than a per-resource registration object.
    return txManager;
  }
  public void unregister_resource( TxResource resource ) throws org.omg.CosTransactions.Inactive, java.rmi.RemoteException
  {
    // Removing a resource is rejected with an unchecked exception instead of Inactive.
    throw new UnsupportedOperationException();
  }

  public void register_synchronization( javax.transaction.Synchronization sync ) throws org.omg.CosTransactions.Inactive, org.omg.CosTransactions.SynchronizationUnavailable, java.rmi.RemoteException
  {
    long tid = TxContext.get().getTid();
    DebugTrace.method( Long.toString( tid ) );
    txManager.register_synchronization(tid, sync);
  }
  public void unregister_synchronization( javax.transaction.Synchronization sync ) throws org.omg.CosTransactions.Inactive, org.omg.CosTransactions.SynchronizationUnavailable, java.rmi.RemoteException
  {
    throw new UnsupportedOperationException();
  }

  public void register_synchronization( javax.ejb.SessionSynchronization sync ) throws org.omg.CosTransactions.Inactive, org.omg.CosTransactions.SynchronizationUnavailable, java.rmi.RemoteException
  {
    long tid = TxContext.get().getTid();
    DebugTrace.method( Long.toString( tid ) );
    txManager.register_synchronization(tid, sync);
  }
  public void unregister_synchronization( javax.ejb.SessionSynchronization sync ) throws org.omg.CosTransactions.Inactive, org.omg.CosTransactions.SynchronizationUnavailable, java.rmi.RemoteException
  {
    throw new UnsupportedOperationException();
  }

  public void rollback_only() throws org.omg.CosTransactions.Inactive, java.rmi.RemoteException
  {
    long tid = TxContext.get().getTid();
    DebugTrace.method( Long.toString( tid ) );
    txManager.rollback_only(tid);
  }
  public String get_transaction_name() throws java.rmi.RemoteException
  {
    long tid = TxContext.get().getTid();
    DebugTrace.method( Long.toString( tid ) );
    // The name is this object's toString() followed by the kernel's name for the transaction.
    return new String(toString()+txManager.get_transaction_name(tid));
  }

  public void commit(boolean report_heuristics)
  throws org.omg.CosTransactions.HeuristicMixed,
         org.omg.CosTransactions.HeuristicHazard,
         java.rmi.RemoteException
  {
    long tid = TxContext.get().getTid();
    DebugTrace.method( Long.toString( tid ) );
    txManager.commit(tid, report_heuristics);
  }
  public void rollback() throws java.rmi.RemoteException
  {
    long tid = TxContext.get().getTid();
    DebugTrace.method( Long.toString( tid ) );
    txManager.rollback(tid);
  }

  public int replay_completion(TxResource rr) throws org.omg.CosTransactions.NotPrepared, java.rmi.RemoteException
  {
    // Works from the resource alone, so it can run on a thread that has no current transaction.
    return txManager.replay_completion(rr);
  }

  public void set_transaction_timeout( long seconds )
  {
    long tid = TxContext.get().getTid();
    DebugTrace.method( Long.toString( tid ) );
    txManager.set_transaction_timeout(tid,seconds);
  }
  public String dump(String unused) throws java.rmi.RemoteException
  {
    // The argument is ignored, and the kernel's toString() is the whole dump.
    return txManager.toString();
  }
}

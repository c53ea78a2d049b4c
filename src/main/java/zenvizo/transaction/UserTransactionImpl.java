package zenvizo.transaction;

import java.io.Serializable;
import java.rmi.Naming;
import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import zenvizo.server.system.transaction.UserTxHome;
import zenvizo.server.system.transaction.UserTxHomeAcpStub;

/**
 * UserTransaction handed to clients by value. begin asks a TransactionFactory for a new TxId and
 * makes it the thread's transaction; commit, rollback and the rest go through the TxId's TxProxy.
 * The factory is the UserTx bean found from the uid: an RMI url of its home, or the acp url of
 * the server.
 */
public class UserTransactionImpl implements UserTransaction, Remote, Serializable {

    /**
     * JNDI name of the UserTx bean, appended to the uid when it is an acp url.
     */
    static final String ACP_NAME = "UserTransaction";

    String uid;

    /**
     * Timeout in seconds of the transactions begun from now; 0 for the default.
     */
    int timeout = 0;

    transient TransactionFactory factory;

    public UserTransactionImpl(String uid) {
        this.uid = uid;
    }

    /**
     * A factory in this VM, or null to look one up by uid.
     */
    protected TransactionFactory getLocalFactory() {
        return null;
    }

    protected void beforeBegin() throws SystemException {
    }

    protected void postBegin() throws SystemException {
    }

    /**
     * Called once the transaction is over, with true if it committed.
     */
    protected void postComplete(boolean committed) throws SystemException {
    }

    public void begin() throws NotSupportedException, SystemException {
        if (TxContext.get() != null) {
            throw new NotSupportedException("nested transactions");
        }
        beforeBegin();
        TransactionFactory f = getFactory();
        TxId id;
        try {
            id = (TxId) f.create(timeout);
        } catch (RemoteException x) {
            throw systemException(x);
        }
        // A remote factory is also the proxy that completes its transactions.
        if (id.getTxProxy() == null && f instanceof TxProxy) {
            id.setTxProxy((TxProxy) f);
        }
        new TxContext().set(id);
        postBegin();
    }

    public void commit()
        throws RollbackException, HeuristicMixedException, HeuristicRollbackException,
               SecurityException, IllegalStateException, SystemException
    {
        TxProxy proxy = getTxProxy();
        boolean committed = false;
        try {
            proxy.commit();
            committed = true;
        } catch (RemoteException x) {
            throw systemException(x);
        } finally {
            new TxContext().set(null);
            postComplete(committed);
        }
    }

    public void rollback() throws IllegalStateException, SecurityException, SystemException {
        TxProxy proxy = getTxProxy();
        try {
            proxy.rollback();
        } catch (RemoteException x) {
            throw systemException(x);
        } finally {
            new TxContext().set(null);
            postComplete(false);
        }
    }

    public void setRollbackOnly() throws IllegalStateException, SystemException {
        try {
            getTxProxy().setRollbackOnly();
        } catch (RemoteException x) {
            throw systemException(x);
        }
    }

    public int getStatus() throws SystemException {
        if (TxContext.get() == null) {
            return Status.STATUS_NO_TRANSACTION;
        }
        try {
            return getTxProxy().getStatus();
        } catch (RemoteException x) {
            throw systemException(x);
        }
    }

    /**
     * Applies to the current transaction, if any, and to those begun afterwards.
     */
    public void setTransactionTimeout(int seconds) throws SystemException {
        timeout = seconds;
        if (TxContext.get() != null) {
            try {
                getTxProxy().setTransactionTimeout(seconds);
            } catch (RemoteException x) {
                throw systemException(x);
            }
        }
    }

    TxProxy getTxProxy() {
        TxId id = TxContext.get();
        if (id == null) {
            throw new IllegalStateException("no transaction");
        }
        TxProxy proxy = id.getTxProxy();
        if (proxy == null) {
            throw new IllegalStateException("transaction " + id + " was not begun here");
        }
        return proxy;
    }

    TransactionFactory getFactory() throws SystemException {
        TransactionFactory f = getLocalFactory();
        if (f != null) {
            return f;
        }
        if (factory == null) {
            factory = lookupFactory();
        }
        return factory;
    }

    /**
     * Finds the home of the UserTx bean from the uid and creates a bean.
     */
    TransactionFactory lookupFactory() throws SystemException {
        try {
            UserTxHome home;
            if (uid.startsWith("acp:")) {
                home = new UserTxHomeAcpStub(uid + ACP_NAME);
            } else {
                home = (UserTxHome) Naming.lookup(uid);
            }
            return home.create();
        } catch (Exception x) {
            throw systemException(x);
        }
    }

    static SystemException systemException(Throwable x) {
        SystemException sx = new SystemException(x.toString());
        sx.initCause(x);
        return sx;
    }
}

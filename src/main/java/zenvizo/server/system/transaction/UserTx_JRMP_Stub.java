/*
 * Client-side RMI stub that forwards each UserTx and EJBObject call over a RemoteRef. A static
 * initializer resolves one reflective Method per remote operation. The transaction calls come from
 * zenvizo.transaction.TxProxy, create comes from TransactionFactory, and the bean calls come from
 * javax.ejb.EJBObject. Every call method hands its Method, its boxed arguments and a fixed
 * operation hash to ref.invoke, then unboxes or casts the reply. Runtime exceptions and each
 * method's declared checked exceptions pass through unchanged, and any other checked exception is
 * wrapped in UnexpectedException.
 */
package zenvizo.server.system.transaction;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;

public final class UserTx_JRMP_Stub extends RemoteStub implements UserTx, EJBObject {
    /**
     * An explicit serial version, so the serialization identity of the stub does not depend on the
     * default value computed from the class shape.
     */
    private static final long serialVersionUID = 2;

    /**
     * One cached Method per remote operation, all filled once by the static initializer and read
     * by the matching call method, so each call hands ref.invoke the interface method it stands
     * for.
     */
    private static Method $method_commit_0;
    private static Method $method_create_1;
    private static Method $method_getEJBHome_2;
    private static Method $method_getHandle_3;
    private static Method $method_getPrimaryKey_4;
    private static Method $method_getStatus_5;
    private static Method $method_isIdentical_6;
    private static Method $method_remove_7;
    private static Method $method_rollback_8;
    private static Method $method_setRollbackOnly_9;
    private static Method $method_setTransactionTimeout_10;

    // lazily resolved interface classes
    static Class class$zenvizo$transaction$TxProxy;
    /**
     * Like the TxProxy field above, this holds the Class once class$ has loaded it, so later
     * lookups in the static initializer reuse it instead of calling Class.forName again.
     */
    static Class class$zenvizo$transaction$TransactionFactory;
    static Class class$javax$ejb$EJBObject;

    static {
        // Each lookup uses the cached Class if it is set, otherwise it loads the class through
        // class$ and stores it in the same expression. getMethod is given the exact parameter
        // types (none, long.class, int.class or EJBObject) because it matches signatures exactly
        // and throws NoSuchMethodException on any mismatch.
        try {
            $method_commit_0 = (class$zenvizo$transaction$TxProxy != null ? class$zenvizo$transaction$TxProxy
                    : (class$zenvizo$transaction$TxProxy = class$("zenvizo.transaction.TxProxy"))).getMethod("commit");
            $method_create_1 = (class$zenvizo$transaction$TransactionFactory != null
                    ? class$zenvizo$transaction$TransactionFactory
                    : (class$zenvizo$transaction$TransactionFactory = class$("zenvizo.transaction.TransactionFactory")))
                    .getMethod("create", long.class);
            $method_getEJBHome_2 = (class$javax$ejb$EJBObject != null ? class$javax$ejb$EJBObject
                    : (class$javax$ejb$EJBObject = class$("javax.ejb.EJBObject"))).getMethod("getEJBHome");
            $method_getHandle_3 = (class$javax$ejb$EJBObject != null ? class$javax$ejb$EJBObject
                    : (class$javax$ejb$EJBObject = class$("javax.ejb.EJBObject"))).getMethod("getHandle");
            $method_getPrimaryKey_4 = (class$javax$ejb$EJBObject != null ? class$javax$ejb$EJBObject
                    : (class$javax$ejb$EJBObject = class$("javax.ejb.EJBObject"))).getMethod("getPrimaryKey");
            $method_getStatus_5 = (class$zenvizo$transaction$TxProxy != null ? class$zenvizo$transaction$TxProxy
                    : (class$zenvizo$transaction$TxProxy = class$("zenvizo.transaction.TxProxy"))).getMethod("getStatus");
            // isIdentical needs the EJBObject Class twice, once as the declaring type and once as
            // the parameter type; by the second evaluation the field is already filled.
            $method_isIdentical_6 = (class$javax$ejb$EJBObject != null ? class$javax$ejb$EJBObject
                    : (class$javax$ejb$EJBObject = class$("javax.ejb.EJBObject")))
                    .getMethod("isIdentical",
                    class$javax$ejb$EJBObject != null ? class$javax$ejb$EJBObject
                    : (class$javax$ejb$EJBObject = class$("javax.ejb.EJBObject")));
            $method_remove_7 = (class$javax$ejb$EJBObject != null ? class$javax$ejb$EJBObject
                    : (class$javax$ejb$EJBObject = class$("javax.ejb.EJBObject"))).getMethod("remove");
            $method_rollback_8 = (class$zenvizo$transaction$TxProxy != null ? class$zenvizo$transaction$TxProxy
                    : (class$zenvizo$transaction$TxProxy = class$("zenvizo.transaction.TxProxy"))).getMethod("rollback");
            $method_setRollbackOnly_9 = (class$zenvizo$transaction$TxProxy != null ? class$zenvizo$transaction$TxProxy
                    : (class$zenvizo$transaction$TxProxy = class$("zenvizo.transaction.TxProxy")))
                    .getMethod("setRollbackOnly");
            $method_setTransactionTimeout_10 = (class$zenvizo$transaction$TxProxy != null
                    ? class$zenvizo$transaction$TxProxy
                    : (class$zenvizo$transaction$TxProxy = class$("zenvizo.transaction.TxProxy")))
                    .getMethod("setTransactionTimeout", int.class);
        }
        catch (NoSuchMethodException e) {
            // A missing method is turned into an Error, so the stub class fails to initialize
            // rather than being left usable with a null Method.
            throw new NoSuchMethodError("stub class initialization failed");
        }
    }

    // constructors
    public UserTx_JRMP_Stub(RemoteRef remoteRef) {
        // The RemoteRef kept by RemoteStub becomes this.ref, which every call method uses to reach
        // the remote object.
        super(remoteRef);
    }

    /**
     * Loads a class by name and rethrows ClassNotFoundException as NoClassDefFoundError, which is
     * unchecked, so it can be called inside the static initializer whose catch handles only
     * NoSuchMethodException.
     */
    static Class class$(String string) {
        try {
            return Class.forName(string);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    public void commit() throws IllegalStateException, SecurityException, RemoteException, HeuristicMixedException, HeuristicRollbackException, RollbackException, SystemException {
        // The catch order matters: RuntimeException and the declared checked types must come
        // before the final Exception catch, otherwise they would be rewrapped as unexpected.
        try {
            // No-argument operations pass null as the argument array; the long is the method hash
            // that RemoteRef.invoke takes to identify the operation.
            this.ref.invoke(this, $method_commit_0, null, 8461082169793485964L);
            return;
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (RemoteException e) {
            throw e;
        }
        catch (HeuristicMixedException e) {
            throw e;
        }
        catch (HeuristicRollbackException e) {
            throw e;
        }
        catch (RollbackException e) {
            throw e;
        }
        catch (SystemException e) {
            throw e;
        }
        catch (Exception e) {
            // Reached only for a checked exception that is not in commit's throws clause; it is
            // wrapped with the original as cause, so callers still see a RemoteException subtype.
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public Object create(long l) throws RemoteException {
        try {
            // The long argument is boxed for the argument array, and the reply is returned as a
            // plain Object, whatever the remote factory produced.
            Object object = this.ref.invoke(this, $method_create_1, new Object[]{new Long(l)}, 4638436025306766938L);
            return object;
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public EJBHome getEJBHome() throws RemoteException {
        try {
            // The reply is cast to EJBHome; a reply of another type raises ClassCastException,
            // which the RuntimeException catch passes through unchanged.
            EJBHome eJBHome = (EJBHome)this.ref.invoke(this, $method_getEJBHome_2, null, 3163754803894080547L);
            return eJBHome;
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public Handle getHandle() throws RemoteException {
        try {
            // Cast to Handle, with the same pass-through for a failed cast.
            Handle handle = (Handle)this.ref.invoke(this, $method_getHandle_3, null, -1299374689989208114L);
            return handle;
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public Object getPrimaryKey() throws RemoteException {
        try {
            Object object = this.ref.invoke(this, $method_getPrimaryKey_4, null, 4840115071604865751L);
            return object;
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public int getStatus() throws RemoteException, SystemException {
        try {
            Object object = this.ref.invoke(this, $method_getStatus_5, null, 5311013277333051704L);
            // The Integer reply is auto-unboxed, so a null reply throws NullPointerException,
            // which then passes through as a RuntimeException.
            return (Integer)object;
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (RemoteException e) {
            throw e;
        }
        catch (SystemException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public boolean isIdentical(EJBObject eJBObject) throws RemoteException {
        try {
            // The other EJBObject is sent as the only argument, so it must be marshallable by RMI;
            // the Boolean reply is unboxed on return.
            Object object = this.ref.invoke(this, $method_isIdentical_6, new Object[]{eJBObject}, -5909123752501984271L);
            return (Boolean)object;
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public void remove() throws RemoteException, RemoveException {
        try {
            // RemoveException gets its own pass-through catch because remove declares it.
            this.ref.invoke(this, $method_remove_7, null, -5013858639939630501L);
            return;
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (RemoteException e) {
            throw e;
        }
        catch (RemoveException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public void rollback() throws IllegalStateException, SecurityException, RemoteException, SystemException {
        try {
            // Uses the same null-argument invocation as commit; among the checked exceptions only
            // SystemException is passed through, since rollback declares no heuristic exceptions.
            this.ref.invoke(this, $method_rollback_8, null, -2202008398766919932L);
            return;
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (RemoteException e) {
            throw e;
        }
        catch (SystemException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public void setRollbackOnly() throws IllegalStateException, RemoteException, SystemException {
        try {
            this.ref.invoke(this, $method_setRollbackOnly_9, null, -4928963686903508737L);
            return;
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (RemoteException e) {
            throw e;
        }
        catch (SystemException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public void setTransactionTimeout(int n) throws RemoteException, SystemException {
        try {
            // The timeout is boxed as Integer with no range check here, so it reaches the remote
            // side exactly as given.
            this.ref.invoke(this, $method_setTransactionTimeout_10, new Object[]{new Integer(n)}, 4224649676415310948L);
            return;
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (RemoteException e) {
            throw e;
        }
        catch (SystemException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
}

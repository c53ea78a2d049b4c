/*
 * Client-side proxy for the recovery home. Every home method forwards its arguments through the
 * RemoteRef inherited from RemoteStub and casts the reply to its declared return type. A static
 * initializer resolves one reflective Method per remote operation when the class loads, and each
 * call passes that Method with a fixed long to RemoteRef.invoke. Failures are sorted the same way
 * in every method: runtime exceptions and the declared exceptions pass through unchanged, and any
 * other checked exception becomes an UnexpectedException.
 */
package zenvizo.server.system.recovery;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.RemoveException;

import zenvizo.server.ObjectHandle;

public final class RecoveryHome_JRMP_Stub extends RemoteStub implements RecoveryHome, ObjectHandle, EJBHome, Remote {

    private static final long serialVersionUID = 2L;

    private static Method $method_create_0;

    private static Method $method_createFromHandleKey_1;

    private static Method $method_getEJBMetaData_2;

    private static Method $method_getHomeHandle_3;

    private static Method $method_remove_4;

    private static Method $method_remove_5;
    /**
     * These caches hold Class objects and are null until the initializer first needs them;
     * lookupClass then fills each one, so EJBHome, for example, is loaded by name once and reused
     * for four Method lookups.
     */
    static Class recoveryHomeClass;
    static Class objectHandleClass;
    static Class objectClass;
    static Class ejbHomeClass;
    static Class handleClass;

    static {
        try {
            // Each ternary reuses the cached Class when it is set, and otherwise loads the class
            // by name and stores it in the same expression.
            $method_create_0 = (recoveryHomeClass != null ? recoveryHomeClass : (recoveryHomeClass = lookupClass("zenvizo.server.system.recovery.RecoveryHome")))
                    .getMethod("create");
            $method_createFromHandleKey_1 = (objectHandleClass != null ? objectHandleClass : (objectHandleClass = lookupClass("zenvizo.server.ObjectHandle")))
                    .getMethod("createFromHandleKey", new Class[]{(objectClass != null ? objectClass : (objectClass = lookupClass("java.lang.Object")))});
            $method_getEJBMetaData_2 = (ejbHomeClass != null ? ejbHomeClass : (ejbHomeClass = lookupClass("javax.ejb.EJBHome"))).getMethod("getEJBMetaData");
            $method_getHomeHandle_3 = (ejbHomeClass != null ? ejbHomeClass : (ejbHomeClass = lookupClass("javax.ejb.EJBHome"))).getMethod("getHomeHandle");
            $method_remove_4 = (ejbHomeClass != null ? ejbHomeClass : (ejbHomeClass = lookupClass("javax.ejb.EJBHome"))).getMethod("remove", new Class[]{(objectClass != null ? objectClass : (objectClass = lookupClass("java.lang.Object")))});
            // The two remove overloads differ only in parameter type, Object versus Handle, so
            // each needs its own Method; the Java overload chosen at the call site decides which
            // one is sent.
            $method_remove_5 = (ejbHomeClass != null ? ejbHomeClass : (ejbHomeClass = lookupClass("javax.ejb.EJBHome"))).getMethod("remove", new Class[]{(handleClass != null ? handleClass : (handleClass = lookupClass("javax.ejb.Handle")))});
        } catch (NoSuchMethodException e) {
            // A missing method becomes an Error during class initialization, so the stub class
            // cannot be used at all instead of failing later on a single call.
            throw new NoSuchMethodError("stub class initialization failed");
        }
    }

    /**
     * The RemoteRef passed in carries the connection that every call below goes through.
     */
    public RecoveryHome_JRMP_Stub(RemoteRef ref) {
        super(ref);
    }

    /**
     * A missing class surfaces as NoClassDefFoundError, which also aborts the static initializer.
     */
    static Class lookupClass(String class_name) {
        try {
            return Class.forName(class_name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    public Recovery create() throws RemoteException, CreateException {
        try {
            // There are no arguments, so null goes as the argument array. A reply of the wrong
            // type raises ClassCastException, which the RuntimeException branch rethrows
            // unchanged.
            Object object = ref.invoke(this, $method_create_0, (Object[]) null, 6445625836978848029L);
            return (Recovery) object;
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (CreateException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public EJBObject createFromHandleKey(Object key) throws RemoteException {
        try {
            // The key travels as the single argument. This method declares only RemoteException,
            // so any other checked exception from invoke is wrapped below.
            Object object = ref.invoke(this, $method_createFromHandleKey_1, new Object[]{key}, -6910462528416958147L);
            return (EJBObject) object;
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public EJBMetaData getEJBMetaData() throws RemoteException {
        try {
            Object object = ref.invoke(this, $method_getEJBMetaData_2, (Object[]) null, 6217030353865232067L);
            return (EJBMetaData) object;
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public HomeHandle getHomeHandle() throws RemoteException {
        try {
            Object object = ref.invoke(this, $method_getHomeHandle_3, (Object[]) null, -8748260460775500658L);
            return (HomeHandle) object;
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public void remove(Object key) throws RemoteException, RemoveException {
        try {
            // The reply of invoke is ignored because remove returns nothing. RemoveException,
            // which remove declares, keeps its own type.
            ref.invoke(this, $method_remove_4, new Object[]{key}, 4460578865329725433L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (RemoveException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public void remove(Handle handle) throws RemoteException, RemoveException {
        try {
            // This works like the Object overload; only the Method and the long that goes with it
            // differ.
            ref.invoke(this, $method_remove_5, new Object[]{handle}, 1121126102706750000L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (RemoveException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
}

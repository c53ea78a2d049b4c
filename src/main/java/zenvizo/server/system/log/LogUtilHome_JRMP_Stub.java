/*
 * Client-side RMI stub for LogUtilHome: each home method calls ref.invoke on the inherited
 * RemoteRef with a reflected Method, the argument array and a fixed long constant for that
 * operation, then casts the result. The Method objects are looked up once in the static
 * initializer, using Class fields that are filled on first use and shared by later lookups.
 * Runtime exceptions and the declared checked exceptions are rethrown; any other checked exception
 * is wrapped in UnexpectedException.
 */
package zenvizo.server.system.log;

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

/**
 * RMI Stub class for the remote home interface of a bean.
 */
public final class LogUtilHome_JRMP_Stub
    extends RemoteStub
    implements LogUtilHome, ObjectHandle, EJBHome, Remote
{
    /**
     * Method descriptors for all methods in the remote home interface.
     */
    private static Method createMethod;
    private static Method createFromHandleKeyMethod;
    private static Method getEJBMetaDataMethod;
    private static Method getHomeHandleMethod;
    private static Method removeKeyMethod;
    private static Method removeHandleMethod;

    /**
     * Class objects filled the first time a lookup in the static block needs them, so each class
     * is loaded once and reused by the following lookups.
     */
    static Class logUtilHomeClass;

    static Class objectHandleClass;

    static Class objectClass;

    static Class ejbHomeClass;

    static Class handleClass;

    static {
        // A missing method turns into NoSuchMethodError, so a mismatch between this stub and the
        // interfaces fails when the class is first initialized, not on a later call.
        try {
            createMethod = (logUtilHomeClass != null ? logUtilHomeClass :
                (logUtilHomeClass=classForName("zenvizo.server.system.log.LogUtilHome"))
                ).getMethod("create", new Class [] { });

            createFromHandleKeyMethod = (objectHandleClass != null ? objectHandleClass :
                (objectHandleClass=classForName("zenvizo.server.ObjectHandle"))
                ).getMethod("createFromHandleKey", new Class [] {
                    objectClass != null ? objectClass :
                    (objectClass = classForName("java.lang.Object")) });

            getEJBMetaDataMethod = (ejbHomeClass != null ? ejbHomeClass :
                (ejbHomeClass = classForName("javax.ejb.EJBHome"))
                ).getMethod("getEJBMetaData", new Class [] { });

            getHomeHandleMethod = (ejbHomeClass != null ? ejbHomeClass :
                (ejbHomeClass = classForName("javax.ejb.EJBHome"))
                ).getMethod("getHomeHandle", new Class [] { });

            // EJBHome has two remove methods, told apart by parameter type: Object for a primary
            // key here and Handle in the next lookup.
            removeKeyMethod = (ejbHomeClass != null ? ejbHomeClass :
                (ejbHomeClass = classForName("javax.ejb.EJBHome"))
                ).getMethod("remove", new Class [] {
                    objectClass != null ? objectClass :
                    (objectClass = classForName("java.lang.Object")) });

            removeHandleMethod = (ejbHomeClass != null ? ejbHomeClass :
                (ejbHomeClass = classForName("javax.ejb.EJBHome"))
                ).getMethod("remove", new Class [] {
                    handleClass != null ? handleClass :
                    (handleClass = classForName("javax.ejb.Handle")) });
        }
        catch (NoSuchMethodException e) {
            throw new NoSuchMethodError(
                "stub class initialization failed");
        }
    }

    public LogUtilHome_JRMP_Stub(RemoteRef ref) {
        super(ref);
    }

    /**
     * Auxiliary to map class name string to Class object
     */
    static Class classForName(String className) {
        // Converts ClassNotFoundException into the unchecked NoClassDefFoundError, so the static
        // initializer needs no catch for it.
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    public zenvizo.server.system.log.LogUtil create(
    )
        throws
            java.rmi.RemoteException,
            javax.ejb.CreateException {
        try {
            // create takes no arguments, so the parameter array is null; each method passes its
            // own long constant alongside its Method.
            Object result = ref.invoke(
                this,
                createMethod,
                null,
                -8253864653959574149L);

            // A result of another type fails here with ClassCastException, which the
            // RuntimeException branch rethrows.
            return (LogUtil) result;
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (RemoteException e) {
            throw e;
        }
        catch (CreateException e) {
            throw e;
        }
        catch (Exception e) {
            // Checked exceptions that create does not declare cannot be thrown as they are, so
            // they are wrapped in UnexpectedException.
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public javax.ejb.EJBObject createFromHandleKey(
        java.lang.Object p0
    )
        throws
            java.rmi.RemoteException {
        try {
            // The single argument is sent in a one-element array, and the result is cast to
            // EJBObject.
            Object result = ref.invoke(
                this,
                createFromHandleKeyMethod,
                new Object [] { p0 },
                -6910462528416958147L);

            return (EJBObject) result;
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

    public javax.ejb.EJBMetaData getEJBMetaData(
    )
        throws
            java.rmi.RemoteException {
        try {
            Object result = ref.invoke(
                this,
                getEJBMetaDataMethod,
                null,
                6217030353865232067L);

            return (EJBMetaData) result;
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

    public javax.ejb.HomeHandle getHomeHandle(
    )
        throws
            java.rmi.RemoteException {
        try {
            Object result = ref.invoke(
                this,
                getHomeHandleMethod,
                null,
                -8748260460775500658L);

            return (HomeHandle) result;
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

    public void remove(
        java.lang.Object p0
    )
        throws
            java.rmi.RemoteException,
            javax.ejb.RemoveException {
        try {
            // Removal by key returns nothing, so only exceptions carry information back;
            // RemoveException is rethrown as declared.
            ref.invoke(
                this,
                removeKeyMethod,
                new Object [] { p0 },
                4460578865329725433L);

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

    public void remove(
        javax.ejb.Handle p0
    )
        throws
            java.rmi.RemoteException,
            javax.ejb.RemoveException {
        try {
            // Same as the remove above, but sent through removeHandleMethod, which takes a Handle.
            ref.invoke(
                this,
                removeHandleMethod,
                new Object [] { p0 },
                1121126102706750000L);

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

    private static final long serialVersionUID = 2L;
}

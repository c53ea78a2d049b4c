/*
 * Client-side proxy for a Recovery bean. Every call, whether an EJBObject method or one of the two
 * recovery operations, goes through the inherited RemoteRef together with a reflective Method and
 * a fixed long. The static initializer resolves those Methods once, reusing cached Class objects
 * so that EJBObject, Recovery and String are each looked up by name at most once. Primitive long
 * arguments are boxed into Long before they enter the argument array. Runtime and declared
 * exceptions reach the caller unchanged, and any other checked exception is wrapped in
 * UnexpectedException.
 */
package zenvizo.server.system.recovery;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;

public final class Recovery_JRMP_Stub extends RemoteStub implements Recovery, EJBObject {

    private static final long serialVersionUID = 2L;

    private static Method $method_getEJBHome_0;

    private static Method $method_getHandle_1;

    private static Method $method_getPrimaryKey_2;

    private static Method $method_isIdentical_3;

    private static Method $method_remove_4;

    private static Method $method_removeRecovery_5;

    private static Method $method_setTimer_6;
    /**
     * Each cache stays null until the initializer first needs it; lookupClass fills it, and later
     * lookups reuse it.
     */
    static Class ejbObjectClass;
    static Class recoveryClass;
    static Class stringClass;

    static {
        try {
            $method_getEJBHome_0 = (ejbObjectClass != null ? ejbObjectClass : (ejbObjectClass = lookupClass("javax.ejb.EJBObject")))
                    .getMethod("getEJBHome");
            $method_getHandle_1 = (ejbObjectClass != null ? ejbObjectClass : (ejbObjectClass = lookupClass("javax.ejb.EJBObject")))
                    .getMethod("getHandle");
            $method_getPrimaryKey_2 = (ejbObjectClass != null ? ejbObjectClass : (ejbObjectClass = lookupClass("javax.ejb.EJBObject")))
                    .getMethod("getPrimaryKey");
            // isIdentical takes an EJBObject, so the same cached class serves as both the
            // declaring type and the parameter type.
            $method_isIdentical_3 = (ejbObjectClass != null ? ejbObjectClass : (ejbObjectClass = lookupClass("javax.ejb.EJBObject")))
                    .getMethod("isIdentical", new Class[]{(ejbObjectClass != null ? ejbObjectClass : (ejbObjectClass = lookupClass("javax.ejb.EJBObject")))});
            $method_remove_4 = (ejbObjectClass != null ? ejbObjectClass : (ejbObjectClass = lookupClass("javax.ejb.EJBObject")))
                    .getMethod("remove");
            // Primitive parameters are matched with long.class because getMethod needs exact
            // parameter types; Long.class would not find the method and would end in
            // NoSuchMethodError.
            $method_removeRecovery_5 = (recoveryClass != null ? recoveryClass : (recoveryClass = lookupClass("zenvizo.server.system.recovery.Recovery")))
                    .getMethod("removeRecovery", new Class[]{(stringClass != null ? stringClass : (stringClass = lookupClass("java.lang.String"))), long.class, long.class});
            $method_setTimer_6 = (recoveryClass != null ? recoveryClass : (recoveryClass = lookupClass("zenvizo.server.system.recovery.Recovery")))
                    .getMethod("setTimer", new Class[]{(stringClass != null ? stringClass : (stringClass = lookupClass("java.lang.String"))), long.class, long.class, long.class});
        } catch (NoSuchMethodException e) {
            // A lookup failure becomes an Error during class initialization, so the stub class
            // cannot be used at all instead of failing on each call.
            throw new NoSuchMethodError("stub class initialization failed");
        }
    }

    public Recovery_JRMP_Stub(RemoteRef ref) {
        super(ref);
    }

    /**
     * A missing class surfaces as NoClassDefFoundError, which also stops the static initializer.
     */
    static Class lookupClass(String class_name) {
        try {
            return Class.forName(class_name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    public EJBHome getEJBHome() throws RemoteException {
        try {
            // No arguments are sent, so the argument array is null. A reply of another type raises
            // ClassCastException, which the RuntimeException branch rethrows unchanged.
            Object object = ref.invoke(this, $method_getEJBHome_0, (Object[]) null, 3163754803894080547L);
            return (EJBHome) object;
        } catch (RuntimeException e) {
            // RuntimeException and RemoteException must be caught ahead of Exception; otherwise
            // they would be wrapped as undeclared.
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public Handle getHandle() throws RemoteException {
        try {
            Object object = ref.invoke(this, $method_getHandle_1, (Object[]) null, -1299374689989208114L);
            return (Handle) object;
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public Object getPrimaryKey() throws RemoteException {
        try {
            // The key is returned uncast, as whatever object the reply holds.
            Object object = ref.invoke(this, $method_getPrimaryKey_2, (Object[]) null, 4840115071604865751L);
            return object;
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public boolean isIdentical(EJBObject obj) throws RemoteException {
        try {
            Object object = ref.invoke(this, $method_isIdentical_3, new Object[]{obj}, -5909123752501984271L);
            // The reply arrives boxed and is unboxed here. A reply that is not a Boolean raises
            // ClassCastException, and a null reply raises NullPointerException; both are rethrown
            // unchanged by the RuntimeException branch.
            return ((Boolean) object).booleanValue();
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public void remove() throws RemoteException, RemoveException {
        try {
            // RemoveException is the only checked type besides RemoteException that remove
            // declares, so it alone gets its own pass-through branch.
            ref.invoke(this, $method_remove_4, (Object[]) null, -5013858639939630501L);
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

    public void removeRecovery(String cFile, long nKey, long lMin) throws RemoteException {
        try {
            // The arguments follow the Method's parameter list: String, long, long. For example,
            // nKey 42 and lMin 0 are sent as Long 42 and Long 0.
            ref.invoke(this, $method_removeRecovery_5, new Object[]{cFile, new Long(nKey), new Long(lMin)}, 7969295973152139583L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public void setTimer(String cFile, long nKey, long lFreq, long lLastRun) throws RemoteException {
        try {
            // The four arguments go in declared order. removeRecovery and setTimer declare only
            // RemoteException, so any other checked exception from invoke becomes an
            // UnexpectedException.
            ref.invoke(this, $method_setTimer_6, new Object[]{cFile, new Long(nKey), new Long(lFreq), new Long(lLastRun)}, -204940284003425991L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
}

/*
 * Client-side remote proxy for the BpmproxyHome home interface. Each call goes through the
 * inherited RemoteRef, passing the reflective Method, the argument array and a fixed long that
 * identifies the method to the remote side. The static initializer resolves every Method once,
 * when the class loads, and caches the Class objects it looks up in static fields. Each stub
 * method rethrows unchecked exceptions and its declared checked exceptions unchanged, and wraps
 * any other exception in UnexpectedException.
 */
package zenvizo.server.system.proxy;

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

public final class BpmproxyHome_JRMP_Stub extends RemoteStub implements BpmproxyHome, ObjectHandle, EJBHome, Remote {
	private static final long serialVersionUID=2;
	private static Method  $method_create_0;
	private static Method  $method_createFromHandleKey_1;
	private static Method  $method_getEJBMetaData_2;
	private static Method  $method_getHomeHandle_3;
	/**
	 * The two remove Methods are the EJBHome overloads taking Object and Handle, kept apart so
	 * each overload reaches its matching remote method.
	 */
	private static Method  $method_remove_4;
	private static Method  $method_remove_5;

    /**
     * The remote reference given here carries every call this stub makes; the stub holds no other
     * instance state.
     */
    public BpmproxyHome_JRMP_Stub(RemoteRef ref) {
		super(ref);
    }

	/**
	 * Turns a missing class into NoClassDefFoundError, an Error, so the static initializer needs
	 * no ClassNotFoundException handling and a failed lookup aborts class loading.
	 */
	static Class classForName(String s)   {
		try {
			return Class.forName(s);
		} catch(ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}
	/**
	 * Lazily filled caches shared by the initializer, so javax.ejb.EJBHome and java.lang.Object
	 * are each looked up by name only once.
	 */
	static Class bpmproxyHomeClass;
	static Class objectHandleClass;
	static Class objectClass;
	static Class ejbHomeClass;
	static Class handleClass;

	public Bpmproxy create() throws RemoteException, CreateException   {
		try {
			// With no arguments, null is passed as the argument array; a reply that is not a
			// Bpmproxy ends in ClassCastException.
			return (Bpmproxy)ref.invoke(this, $method_create_0, null, -3195107829235128691L);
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
			// Only exceptions that are neither unchecked nor declared by create get here; wrapping
			// them keeps the declared throws clause true.
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}

	public EJBObject createFromHandleKey(java.lang.Object arg0) throws RemoteException   {
		try {
			// The single argument is sent in a one-element array, so RMI must be able to marshal
			// it.
			return (EJBObject)ref.invoke(this, $method_createFromHandleKey_1, new Object[] { arg0 }, -6910462528416958147L);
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

	public EJBMetaData getEJBMetaData() throws RemoteException   {
		try {
			return (EJBMetaData)ref.invoke(this, $method_getEJBMetaData_2, null, 6217030353865232067L);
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

	public HomeHandle getHomeHandle() throws RemoteException   {
		try {
			return (HomeHandle)ref.invoke(this, $method_getHomeHandle_3, null, -8748260460775500658L);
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

	public void remove(java.lang.Object arg0) throws RemoteException, RemoveException   {
		try {
			ref.invoke(this, $method_remove_4, new Object[] { arg0 }, 4460578865329725433L);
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

	public void remove(Handle arg0) throws RemoteException, RemoveException   {
		try {
			ref.invoke(this, $method_remove_5, new Object[] { arg0 }, 1121126102706750000L);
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


	static {
		try {
			$method_create_0 = (bpmproxyHomeClass != null ? bpmproxyHomeClass : (bpmproxyHomeClass = classForName("zenvizo.server.system.proxy.BpmproxyHome"))).getMethod("create", new Class[] {});
			// createFromHandleKey is looked up on ObjectHandle, not BpmproxyHome, with
			// java.lang.Object as its parameter type.
			$method_createFromHandleKey_1 = (objectHandleClass != null ? objectHandleClass : (objectHandleClass = classForName("zenvizo.server.ObjectHandle"))).getMethod("createFromHandleKey", new Class[] { objectClass != null ? objectClass : (objectClass = classForName("java.lang.Object")) });
			$method_getEJBMetaData_2 = (ejbHomeClass != null ? ejbHomeClass : (ejbHomeClass = classForName("javax.ejb.EJBHome"))).getMethod("getEJBMetaData", new Class[] {});
			$method_getHomeHandle_3 = (ejbHomeClass != null ? ejbHomeClass : (ejbHomeClass = classForName("javax.ejb.EJBHome"))).getMethod("getHomeHandle", new Class[] {});
			$method_remove_4 = (ejbHomeClass != null ? ejbHomeClass : (ejbHomeClass = classForName("javax.ejb.EJBHome"))).getMethod("remove", new Class[] { objectClass != null ? objectClass : (objectClass = classForName("java.lang.Object")) });
			$method_remove_5 = (ejbHomeClass != null ? ejbHomeClass : (ejbHomeClass = classForName("javax.ejb.EJBHome"))).getMethod("remove", new Class[] { handleClass != null ? handleClass : (handleClass = classForName("javax.ejb.Handle")) });
		} catch (NoSuchMethodException e)   {
			throw new NoSuchMethodError("stub class initialization failed");
		}
	}
}

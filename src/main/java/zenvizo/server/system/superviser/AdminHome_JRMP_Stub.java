/*
 * Client proxy for AdminHome over Java RMI. Each method forwards its arguments to RemoteRef.invoke
 * along with a reflected Method and a fixed long that identifies that method, then casts the
 * result to the declared return type. The static initializer resolves all six Method objects once
 * when the class loads, and a missing method makes class initialization fail with
 * NoSuchMethodError. RuntimeExceptions and the checked exceptions a method declares pass through
 * unchanged, and any other checked exception becomes an UnexpectedException.
 */
package zenvizo.server.system.superviser;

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

public final class AdminHome_JRMP_Stub extends RemoteStub implements AdminHome, ObjectHandle, EJBHome, Remote {
	private static final long serialVersionUID = 2;
                
	/**
	 * Reflected targets for RemoteRef.invoke. The numeric suffix only keeps names apart, so
	 * entries 4 and 5 are the two remove overloads, taking Object and Handle.
	 */
	private static Method $method_create_0;
	private static Method $method_createFromHandleKey_1;
	private static Method $method_getEJBMetaData_2;
	private static Method $method_getHomeHandle_3;
	private static Method $method_remove_4;
	private static Method $method_remove_5;

	/**
	 * Class caches that start as null and are filled on first use inside the static initializer,
	 * so each class is looked up at most once.
	 */
	static Class adminHomeClass;
	static Class objectHandleClass;

	static Class objectClass;
	static Class ejbHomeClass;
	static Class handleClass;
        
	static {
		try {
			// An empty parameter array selects the no-argument create.
			$method_create_0 = (adminHomeClass != null ? adminHomeClass : (adminHomeClass = loadClass("zenvizo.server.system.superviser.AdminHome"))).getMethod("create", new Class[] {});
			$method_createFromHandleKey_1 = (objectHandleClass != null ? objectHandleClass : (objectHandleClass = loadClass("zenvizo.server.ObjectHandle"))).getMethod("createFromHandleKey", new Class[] {objectClass != null ? objectClass : (objectClass = loadClass("java.lang.Object"))});
			$method_getEJBMetaData_2 = (ejbHomeClass != null ? ejbHomeClass : (ejbHomeClass = loadClass("javax.ejb.EJBHome"))).getMethod("getEJBMetaData", new Class[] {});
			$method_getHomeHandle_3 = (ejbHomeClass != null ? ejbHomeClass : (ejbHomeClass = loadClass("javax.ejb.EJBHome"))).getMethod("getHomeHandle", new Class[] {});
			// EJBHome overloads remove, so the parameter type array picks the primary-key version
			// here and the Handle version on the next line.
			$method_remove_4 = (ejbHomeClass != null ? ejbHomeClass : (ejbHomeClass = loadClass("javax.ejb.EJBHome"))).getMethod("remove", new Class[] {objectClass != null ? objectClass : (objectClass = loadClass("java.lang.Object"))});
			$method_remove_5 = (ejbHomeClass != null ? ejbHomeClass : (ejbHomeClass = loadClass("javax.ejb.EJBHome"))).getMethod("remove", new Class[] {handleClass != null ? handleClass : (handleClass = loadClass("javax.ejb.Handle"))});
		} catch (NoSuchMethodException $x) {
			throw new NoSuchMethodError("stub class initialization failed");
		}
	}
        
	public AdminHome_JRMP_Stub(RemoteRef ref) {
		super(ref);
	}
        
	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError, keeping the lookup's message. An
	 * Error is needed because the static initializer catches only NoSuchMethodException.
	 */
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException $x) {
			throw new NoClassDefFoundError($x.getMessage());
		}
	}
        
	public Admin create() throws RemoteException, CreateException {

		try {
			// The long is the method hash RemoteRef.invoke sends to identify the operation.
			Object $result = ref.invoke(this, $method_create_0, null, -7512204014165615474L);
			return (Admin) $result;
		} catch (RuntimeException $x) {
			throw $x;
		} catch (RemoteException $x) {
			throw $x;
		} catch (CreateException $x) {
			throw $x;
		} catch (Exception $x) {
			throw new UnexpectedException("undeclared checked exception", $x);
		}
	}
                
	/**
	 * Sends the handle key as the only argument and expects the remote home to return the matching
	 * EJBObject.
	 */
	public EJBObject createFromHandleKey(Object handlekey) throws RemoteException {
		try {
			Object $result = ref.invoke(this, $method_createFromHandleKey_1, new Object[] {handlekey}, -6910462528416958147L);
			return (EJBObject) $result;
		} catch (RuntimeException $x) {
			throw $x;
		} catch (RemoteException $x) {
			throw $x;
		} catch (Exception $x) {
			throw new UnexpectedException("undeclared checked exception", $x);
		}
	}
               
	public EJBMetaData getEJBMetaData() throws RemoteException {
		try {
			Object $result = ref.invoke(this, $method_getEJBMetaData_2, null, 6217030353865232067L);
			return (EJBMetaData) $result;
		} catch (RuntimeException $x) {
			throw $x;
		} catch (RemoteException $x) {
			throw $x;
		} catch (Exception $x) {
			throw new UnexpectedException("undeclared checked exception", $x);
		}
	}
               
	public HomeHandle getHomeHandle() throws RemoteException {
		try {
			Object $result = ref.invoke(this, $method_getHomeHandle_3, null, -8748260460775500658L);
			return (HomeHandle) $result;
		} catch (RuntimeException $x) {
			throw $x;
		} catch (RemoteException $x) {
			throw $x;
		} catch (Exception $x) {
			throw new UnexpectedException("undeclared checked exception", $x);
		}
	}
               
	public void remove(Object primarykey) throws RemoteException, RemoveException {
		try {
			// The result is ignored because remove returns void, and RemoveException is rethrown
			// as is.
			ref.invoke(this, $method_remove_4, new Object[] {primarykey}, 4460578865329725433L);
		} catch (RuntimeException $x) {
			throw $x;
		} catch (RemoteException $x) {
			throw $x;
		} catch (RemoveException $x) {
			throw $x;
		} catch (Exception $x) {
			throw new UnexpectedException("undeclared checked exception", $x);
		}
	}
        
	public void remove(Handle handle) throws RemoteException, RemoveException {
		try {
			// Same handling as the primary-key overload, but the Handle itself is sent.
			ref.invoke(this, $method_remove_5, new Object[] {handle}, 1121126102706750000L);
		} catch (RuntimeException $x) {
			throw $x;
		} catch (RemoteException $x) {
			throw $x;
		} catch (RemoveException $x) {
			throw $x;
		} catch (Exception $x) {
			throw new UnexpectedException("undeclared checked exception", $x);
		}
	}
        
}

/*
 * Client proxy for JWTConnectionManagementHome over Java RMI: every home method forwards to the
 * RemoteRef given at construction, passing a reflected Method, its arguments and a fixed operation
 * number. The static initialiser looks up all seven Method objects once, and each call reuses
 * them, so a failed lookup stops the class from initialising rather than failing a single call.
 * All methods share one exception pattern: runtime and declared exceptions propagate, and any
 * other exception becomes an UnexpectedException.
 */
package zenvizo.server.system.jwt;

import java.rmi.server.RemoteStub;

public final class JWTConnectionManagementHome_JRMP_Stub extends RemoteStub implements zenvizo.server.system.jwt.JWTConnectionManagementHome,zenvizo.server.ObjectHandle,javax.ejb.EJBHome,java.rmi.Remote
{
	private static final long serialVersionUID = 2;
	/**
	 * Method handles resolved in the static block; the numeric suffix keeps the overloaded create
	 * and remove handles apart.
	 */
	private static java.lang.reflect.Method $method_create_0;
	private static java.lang.reflect.Method $method_create_1;
	private static java.lang.reflect.Method $method_createFromHandleKey_2;
	private static java.lang.reflect.Method $method_getEJBMetaData_3;
	private static java.lang.reflect.Method $method_getHomeHandle_4;
	private static java.lang.reflect.Method $method_remove_5;
	private static java.lang.reflect.Method $method_remove_6;

    /* Declaration of classe variables */
	static Class jwtHomeClass;
	/**
	 * Class caches filled on first use inside the static block, so each class name goes through
	 * loadClass at most once there.
	 */
	static Class stringClass;
	static Class objectHandleClass;
	static Class objectClass;
	static Class ejbHomeClass;
	static Class handleClass;


	// constructors
	public JWTConnectionManagementHome_JRMP_Stub(java.rmi.server.RemoteRef ref)
	{
		super(ref);
	}

	static {
		try {
			// getMethod must find exactly these parameter lists on the named interface; a mismatch
			// raises NoSuchMethodException, which is turned into NoSuchMethodError below.
			$method_create_0 =
				( (jwtHomeClass != null) ? jwtHomeClass :  (jwtHomeClass = loadClass("zenvizo.server.system.jwt.JWTConnectionManagementHome"))).getMethod("create",new java.lang.Class[] {
				});
			$method_create_1 =
				( (jwtHomeClass != null) ? jwtHomeClass :  (jwtHomeClass = loadClass("zenvizo.server.system.jwt.JWTConnectionManagementHome"))).getMethod("create",new java.lang.Class[] {
					( (stringClass != null) ? stringClass :  (stringClass = loadClass("java.lang.String"))),
					( (stringClass != null) ? stringClass :  (stringClass = loadClass("java.lang.String")))
				});
			// createFromHandleKey is resolved on ObjectHandle and the last four on EJBHome, so
			// each Method passed to invoke comes from the interface that declares it.
			$method_createFromHandleKey_2 =
				( (objectHandleClass != null) ? objectHandleClass :  (objectHandleClass = loadClass("zenvizo.server.ObjectHandle"))).getMethod("createFromHandleKey",new java.lang.Class[] {
					( (objectClass != null) ? objectClass :  (objectClass = loadClass("java.lang.Object")))
				});
			$method_getEJBMetaData_3 =
				( (ejbHomeClass != null) ? ejbHomeClass :  (ejbHomeClass = loadClass("javax.ejb.EJBHome"))).getMethod("getEJBMetaData",new java.lang.Class[] {
				});
			$method_getHomeHandle_4 =
				( (ejbHomeClass != null) ? ejbHomeClass :  (ejbHomeClass = loadClass("javax.ejb.EJBHome"))).getMethod("getHomeHandle",new java.lang.Class[] {
				});
			$method_remove_5 =
				( (ejbHomeClass != null) ? ejbHomeClass :  (ejbHomeClass = loadClass("javax.ejb.EJBHome"))).getMethod("remove",new java.lang.Class[] {
					( (objectClass != null) ? objectClass :  (objectClass = loadClass("java.lang.Object")))
				});
			$method_remove_6 =
				( (ejbHomeClass != null) ? ejbHomeClass :  (ejbHomeClass = loadClass("javax.ejb.EJBHome"))).getMethod("remove",new java.lang.Class[] {
					( (handleClass != null) ? handleClass :  (handleClass = loadClass("javax.ejb.Handle")))
				});
		} catch (java.lang.NoSuchMethodException e) {
			// Throwing an Error here aborts class initialisation, so no instance can run with an
			// unset Method field.
			throw new java.lang.NoSuchMethodError(
				"stub class initialization failed");
		}
	}

	//loading class
	static Class loadClass(String def){

		try{
			// Class.forName uses this class's loader; a missing class becomes
			// NoClassDefFoundError, an Error, so it escapes the NoSuchMethodException catch and
			// also aborts initialisation.
			return Class.forName(def);
		}catch(ClassNotFoundException f){
			throw new NoClassDefFoundError(f.getMessage());
		}
	}

	// implementation of create()
	public zenvizo.server.system.jwt.JWTConnectionManagement create()
		throws java.rmi.RemoteException, javax.ejb.CreateException
	{
		try {
			// No-argument methods pass a null argument array; the long is the operation number
			// RemoteRef.invoke takes, and the reply is cast to the declared return type.
			Object $result = ref.invoke(this, $method_create_0, null, -4604956358118449021L);
			return ((zenvizo.server.system.jwt.JWTConnectionManagement) $result);
		} catch (java.lang.RuntimeException e) {
			throw e;
		} catch (java.rmi.RemoteException e) {
			throw e;
		} catch (javax.ejb.CreateException e) {
			throw e;			
		} catch (java.lang.Exception e) {
			// Only RuntimeException and the declared checked exceptions are rethrown as they are;
			// any other checked exception from invoke is wrapped, since this signature cannot
			// declare it.
			throw new java.rmi.UnexpectedException(
				"undeclared checked exception", e);
		}
	}

	// implementation of create(java.lang.String, java.lang.String)
	public zenvizo.server.system.jwt.JWTConnectionManagement create(java.lang.String jwtServer, java.lang.String jwtAdmin)
		throws java.rmi.RemoteException, javax.ejb.CreateException
	{
		try {
			// Arguments go in declaration order, matching the two String parameters of
			// $method_create_1.
			Object $result = ref.invoke(this, $method_create_1, new java.lang.Object[] {
				jwtServer,
				jwtAdmin}, -4131207160122516270L);
			return ((zenvizo.server.system.jwt.JWTConnectionManagement) $result);
		} catch (java.lang.RuntimeException e) {
			throw e;
		} catch (java.rmi.RemoteException e) {
			throw e;
		} catch (javax.ejb.CreateException e) {
			throw e;			
		} catch (java.lang.Exception e) {
			throw new java.rmi.UnexpectedException(
				"undeclared checked exception", e);
		}
	}

	// implementation of createFromHandleKey(java.lang.Object)
	public javax.ejb.EJBObject createFromHandleKey(java.lang.Object key)
		throws java.rmi.RemoteException
	{
		try {
			Object $result = ref.invoke(this, $method_createFromHandleKey_2, new java.lang.Object[] {
				key}, -6910462528416958147L);
			return ((javax.ejb.EJBObject) $result);
		} catch (java.lang.RuntimeException e) {
			throw e;
		} catch (java.rmi.RemoteException e) {
			// createFromHandleKey declares only RemoteException, so a checked exception such as
			// CreateException from the server reaches the caller wrapped as UnexpectedException.
			throw e;
		} catch (java.lang.Exception e) {
			throw new java.rmi.UnexpectedException(
				"undeclared checked exception", e);
		}
	}

	// implementation of getEJBMetaData()
	public javax.ejb.EJBMetaData getEJBMetaData()
		throws java.rmi.RemoteException
	{
		try {
			Object $result = ref.invoke(this, $method_getEJBMetaData_3, null, 6217030353865232067L);
			return ((javax.ejb.EJBMetaData) $result);
		} catch (java.lang.RuntimeException e) {
			throw e;
		} catch (java.rmi.RemoteException e) {
			throw e;
		} catch (java.lang.Exception e) {
			throw new java.rmi.UnexpectedException(
				"undeclared checked exception", e);
		}
	}

	// implementation of getHomeHandle()
	public javax.ejb.HomeHandle getHomeHandle()
		throws java.rmi.RemoteException
	{
		try {
			// Results are fetched from the server on every call; this stub caches nothing.
			Object $result = ref.invoke(this, $method_getHomeHandle_4, null, -8748260460775500658L);
			return ((javax.ejb.HomeHandle) $result);
		} catch (java.lang.RuntimeException e) {
			throw e;
		} catch (java.rmi.RemoteException e) {
			throw e;
		} catch (java.lang.Exception e) {
			throw new java.rmi.UnexpectedException(
				"undeclared checked exception", e);
		}
	}

	// implementation of remove(java.lang.Object)
	public void remove(java.lang.Object key)
		throws java.rmi.RemoteException, javax.ejb.RemoveException
	{
		try {
			// remove returns nothing, so the invoke result is ignored; RemoveException is rethrown
			// alongside RemoteException.
			ref.invoke(this, $method_remove_5, new java.lang.Object[] {
				key}, 4460578865329725433L);
		} catch (java.lang.RuntimeException e) {
			throw e;
		} catch (java.rmi.RemoteException e) {
			throw e;
		} catch (javax.ejb.RemoveException e) {
			throw e;			
		} catch (java.lang.Exception e) {
			throw new java.rmi.UnexpectedException(
				"undeclared checked exception", e);
		}
	}

	// implementation of remove(javax.ejb.Handle)
	public void remove(javax.ejb.Handle handle)
		throws java.rmi.RemoteException, javax.ejb.RemoveException
	{
		try {
			// This overload takes a Handle and uses $method_remove_6, so invoke gets the Method
			// with the Handle parameter rather than the Object one.
			ref.invoke(this, $method_remove_6, new java.lang.Object[] {
				handle}, 1121126102706750000L);
		} catch (java.lang.RuntimeException e) {
			throw e;
		} catch (java.rmi.RemoteException e) {
			throw e;
		} catch (javax.ejb.RemoveException e) {
			throw e;			
		} catch (java.lang.Exception e) {
			throw new java.rmi.UnexpectedException(
				"undeclared checked exception", e);
		}
	}
}

/*
 * Forwards calls on the preference bean's home over RMI. Each method passes its arguments to the
 * inherited RemoteRef together with a reflective Method and a fixed long operation hash, and casts
 * the remote result to the declared type. The Method objects are resolved once in the static
 * initializer, before any call can run. Runtime exceptions and each method's declared checked
 * exceptions reach the caller as thrown; any other checked exception is wrapped in an
 * UnexpectedException.
 */
package zenvizo.server.system.jwt;

import javax.ejb.CreateException;
import javax.ejb.RemoveException;

/**
 * Remote interface implementation.
 *
 * Stub generation package for rmic.
 */
public final class JWTPrefManagementHome_JRMP_Stub
		extends java.rmi.server.RemoteStub
		implements zenvizo.server.system.jwt.JWTPrefManagementHome, zenvizo.server.ObjectHandle, javax.ejb.EJBHome, java.rmi.Remote
{
	// Constructors
	public JWTPrefManagementHome_JRMP_Stub(java.rmi.server.RemoteRef r)
	{
		super(r);
	}

	// Remote method declarations
	public zenvizo.server.system.jwt.JWTPrefManagement create()
			throws java.rmi.RemoteException, CreateException
	{
		try {
			// No argument array is sent because create takes no parameters; the result is cast to
			// the bean's remote interface.
			return (zenvizo.server.system.jwt.JWTPrefManagement) ref.invoke(this,createMethod,null,7677454996591324982L);
		}
		catch (RuntimeException e) { throw e; }
		catch (java.rmi.RemoteException e) { throw e; }
		catch (CreateException e) { throw e; }
		catch (Exception e) { throw new java.rmi.UnexpectedException("undeclared checked exception", e); }
	}

	public javax.ejb.EJBObject createFromHandleKey(Object k)
			throws java.rmi.RemoteException
	{
		try {
			// The key is sent as the only element of the argument array, matching the single
			// Object parameter createFromHandleKeyMethod was looked up with.
			return (javax.ejb.EJBObject) ref.invoke(this,createFromHandleKeyMethod,new Object[]{k},-6910462528416958147L);
		}
		catch (RuntimeException e) { throw e; }
		catch (java.rmi.RemoteException e) { throw e; }
		catch (Exception e) { throw new java.rmi.UnexpectedException("undeclared checked exception", e); }
	}

	public javax.ejb.EJBMetaData getEJBMetaData()
			throws java.rmi.RemoteException
	{
		try {
			return (javax.ejb.EJBMetaData) ref.invoke(this,getEJBMetaDataMethod,null,6217030353865232067L);
		}
		catch (RuntimeException e) { throw e; }
		catch (java.rmi.RemoteException e) { throw e; }
		catch (Exception e) { throw new java.rmi.UnexpectedException("undeclared checked exception", e); }
	}

	public javax.ejb.HomeHandle getHomeHandle()
			throws java.rmi.RemoteException
	{
		try {
			return (javax.ejb.HomeHandle) ref.invoke(this,getHomeHandleMethod,null,-8748260460775500658L);
		}
		catch (RuntimeException e) { throw e; }
		catch (java.rmi.RemoteException e) { throw e; }
		catch (Exception e) { throw new java.rmi.UnexpectedException("undeclared checked exception", e); }
	}

	public void remove(Object primaryKey)
			throws java.rmi.RemoteException, RemoveException
	{
		try {
			// This remove and the one taking a Handle are told apart by the parameter types of
			// their Method objects: java.lang.Object here, javax.ejb.Handle below.
			ref.invoke(this,removeObjectMethod,new Object[]{primaryKey},4460578865329725433L);
		}
		catch (RuntimeException e) { throw e; }
		catch (java.rmi.RemoteException e) { throw e; }
		catch (RemoveException e) { throw e; }
		catch (Exception e) { throw new java.rmi.UnexpectedException("undeclared checked exception", e); }
	}

	public void remove(javax.ejb.Handle handle)
			throws java.rmi.RemoteException, RemoveException
	{
		try {
			ref.invoke(this,removeHandleMethod,new Object[]{handle},1121126102706750000L);
		}
		catch (RuntimeException e) { throw e; }
		catch (java.rmi.RemoteException e) { throw e; }
		catch (RemoveException e) { throw e; }
		catch (Exception e) { throw new java.rmi.UnexpectedException("undeclared checked exception", e); }
	}

	// Stub initialization
	static Class jwtPrefManagementHomeClass, objectHandleClass, objectClass, ejbHomeClass, handleClass;
	/**
	 * Set once in the static initializer and only read afterwards by the forwarding methods.
	 */
	private static java.lang.reflect.Method createMethod, createFromHandleKeyMethod, getEJBMetaDataMethod, getHomeHandleMethod, removeObjectMethod, removeHandleMethod;
	static {
		try {
			// Each Class field starts null, so the first ternary that needs it loads the class and
			// later ones reuse it; for example javax.ejb.EJBHome is loaded for getEJBMetaData and
			// reused for getHomeHandle and both remove overloads.
			createMethod = (jwtPrefManagementHomeClass != null
			      ? jwtPrefManagementHomeClass
			      : (jwtPrefManagementHomeClass= loadClass("zenvizo.server.system.jwt.JWTPrefManagementHome"))).getMethod("create",new Class[]{});
			// createFromHandleKey is looked up on zenvizo.server.ObjectHandle rather than on the
			// home interface, with one java.lang.Object parameter.
			createFromHandleKeyMethod = (objectHandleClass != null
			      ? objectHandleClass
			      : (objectHandleClass= loadClass("zenvizo.server.ObjectHandle"))).getMethod("createFromHandleKey",new Class[]{objectClass != null
			      ? objectClass
			      : (objectClass= loadClass("java.lang.Object"))});
			getEJBMetaDataMethod = (ejbHomeClass != null
			      ? ejbHomeClass
			      : (ejbHomeClass= loadClass("javax.ejb.EJBHome"))).getMethod("getEJBMetaData",new Class[]{});
			getHomeHandleMethod = (ejbHomeClass != null
			      ? ejbHomeClass
			      : (ejbHomeClass= loadClass("javax.ejb.EJBHome"))).getMethod("getHomeHandle",new Class[]{});
			removeObjectMethod = (ejbHomeClass != null
			      ? ejbHomeClass
			      : (ejbHomeClass= loadClass("javax.ejb.EJBHome"))).getMethod("remove",new Class[]{objectClass != null
			      ? objectClass
			      : (objectClass= loadClass("java.lang.Object"))});
			removeHandleMethod = (ejbHomeClass != null
			      ? ejbHomeClass
			      : (ejbHomeClass= loadClass("javax.ejb.EJBHome"))).getMethod("remove",new Class[]{handleClass != null
			      ? handleClass
			      : (handleClass= loadClass("javax.ejb.Handle"))});
		} catch (NoSuchMethodException e) {
			// A missing method makes class initialization fail with an Error, so the class cannot
			// be used with a null Method.
			throw new NoSuchMethodError("stub class initialization failed");
		}
	}

	static Class loadClass(String clz)
	{
		try { return Class.forName(clz);
		} catch (ClassNotFoundException e) {
			// The checked ClassNotFoundException is turned into NoClassDefFoundError, an unchecked
			// Error that the static initializer passes on without catching.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	private static final long serialVersionUID= 2;
}

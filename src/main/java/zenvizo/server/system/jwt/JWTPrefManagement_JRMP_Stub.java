/*
 * Client-side RMI stub for the preference bean's remote object. Every bean and EJBObject method
 * goes through the inherited RemoteRef, with a Method resolved when the class loads and a fixed
 * long operation hash. Runtime exceptions and declared checked exceptions reach the caller
 * unchanged, and any other checked exception is wrapped in an UnexpectedException. Because the
 * lookups run in the static initializer, a missing class or method makes the class fail to load
 * instead of failing on a call.
 */
package zenvizo.server.system.jwt;

import java.util.ArrayList;

import javax.ejb.RemoveException;

/**
 * Remote interface implementation.
 *
 * Stub generation package for rmic.
 */
public final class JWTPrefManagement_JRMP_Stub
		extends java.rmi.server.RemoteStub
		implements zenvizo.server.system.jwt.JWTPrefManagement, javax.ejb.EJBObject
{
	// Constructors
	public JWTPrefManagement_JRMP_Stub(java.rmi.server.RemoteRef r)
	{
		super(r);
	}

	// Remote method declarations
	public javax.ejb.EJBHome getEJBHome()
			throws java.rmi.RemoteException
	{
		try {
			return (javax.ejb.EJBHome) ref.invoke(this,getEJBHomeMethod,null,3163754803894080547L);
		}
		catch (RuntimeException e) { throw e; }
		catch (java.rmi.RemoteException e) { throw e; }
		catch (Exception e) { throw new java.rmi.UnexpectedException("undeclared checked exception", e); }
	}

	public javax.ejb.Handle getHandle()
			throws java.rmi.RemoteException
	{
		try {
			return (javax.ejb.Handle) ref.invoke(this,getHandleMethod,null,-1299374689989208114L);
		}
		catch (RuntimeException e) { throw e; }
		catch (java.rmi.RemoteException e) { throw e; }
		catch (Exception e) { throw new java.rmi.UnexpectedException("undeclared checked exception", e); }
	}

	public Object getPrimaryKey()
			throws java.rmi.RemoteException
	{
		try {
			return ref.invoke(this,getPrimaryKeyMethod,null,4840115071604865751L);
		}
		catch (RuntimeException e) { throw e; }
		catch (java.rmi.RemoteException e) { throw e; }
		catch (Exception e) { throw new java.rmi.UnexpectedException("undeclared checked exception", e); }
	}

	public boolean isIdentical(javax.ejb.EJBObject obj)
			throws java.rmi.RemoteException
	{
		try {
			// The other object is sent as the only argument, and the Boolean that comes back is
			// unboxed.
			return ((Boolean) ref.invoke(this,isIdenticalMethod,new Object[]{obj},-5909123752501984271L)).booleanValue();
		}
		catch (RuntimeException e) { throw e; }
		catch (java.rmi.RemoteException e) { throw e; }
		catch (Exception e) { throw new java.rmi.UnexpectedException("undeclared checked exception", e); }
	}

	public ArrayList read(String p1, String p2)
			throws java.rmi.RemoteException, WrongArgumentException
	{
		try {
			// p1 and p2 are sent in parameter order, and the result is cast to ArrayList, so a
			// null result reaches the caller as null.
			return (ArrayList) ref.invoke(this, readMethod, new Object[]{p1,p2}, 12832614800438435L);
		}
		catch (RuntimeException e) { throw e; }
		catch (java.rmi.RemoteException e) { throw e; }
		catch (WrongArgumentException e) { throw e; }
		catch (Exception e) { throw new java.rmi.UnexpectedException("undeclared checked exception", e); }
	}

	public void remove()
			throws java.rmi.RemoteException, RemoveException
	{
		try {
			ref.invoke(this,removeMethod,null,-5013858639939630501L);
		}
		catch (RuntimeException e) { throw e; }
		catch (java.rmi.RemoteException e) { throw e; }
		catch (RemoveException e) { throw e; }
		catch (Exception e) { throw new java.rmi.UnexpectedException("undeclared checked exception", e); }
	}

	public void write(String p1, String p2, ArrayList p3)
			throws java.rmi.RemoteException
	{
		try {
			// write returns nothing, so the result of invoke is dropped; p3, the preference list,
			// travels as the third argument.
			ref.invoke(this, writeMethod, new Object[]{p1,p2,p3}, -270417203741203627L);
		}
		catch (RuntimeException e) { throw e; }
		catch (java.rmi.RemoteException e) { throw e; }
		catch (Exception e) { throw new java.rmi.UnexpectedException("undeclared checked exception", e); }
	}

	// Stub initialization
	static Class ejbObjectClass, jwtPrefManagementClass, stringClass, arrayListClass;
	/**
	 * Set once in the static initializer; the long passed with each Method to ref.invoke stays
	 * paired with it in its forwarding method.
	 */
	private static java.lang.reflect.Method getEJBHomeMethod, getHandleMethod, getPrimaryKeyMethod, isIdenticalMethod, readMethod, removeMethod, writeMethod;
	static {
		try {
			// Class fields start null and are filled on first need, so javax.ejb.EJBObject is
			// loaded once here and reused by the other EJBObject lookups.
			getEJBHomeMethod = (ejbObjectClass != null
			      ? ejbObjectClass
			      : (ejbObjectClass= loadClass("javax.ejb.EJBObject"))).getMethod("getEJBHome",new Class[]{});
			getHandleMethod = (ejbObjectClass != null
			      ? ejbObjectClass
			      : (ejbObjectClass= loadClass("javax.ejb.EJBObject"))).getMethod("getHandle",new Class[]{});
			getPrimaryKeyMethod = (ejbObjectClass != null
			      ? ejbObjectClass
			      : (ejbObjectClass= loadClass("javax.ejb.EJBObject"))).getMethod("getPrimaryKey",new Class[]{});
			// isIdentical is looked up with a javax.ejb.EJBObject parameter, which is also the
			// class that declares it.
			isIdenticalMethod = (ejbObjectClass != null
			      ? ejbObjectClass
			      : (ejbObjectClass= loadClass("javax.ejb.EJBObject"))).getMethod("isIdentical",new Class[]{ejbObjectClass != null
			      ? ejbObjectClass
			      : (ejbObjectClass= loadClass("javax.ejb.EJBObject"))});

			// read is resolved with two String parameters; the first ternary loads
			// java.lang.String and the second reuses it.
			readMethod = (jwtPrefManagementClass != null
			      ? jwtPrefManagementClass
			      : (jwtPrefManagementClass= loadClass("zenvizo.server.system.jwt.JWTPrefManagement"))).getMethod("read",new Class[]{stringClass != null
			      ? stringClass
			      : (stringClass= loadClass("java.lang.String")),stringClass != null
			      ? stringClass
			      : (stringClass= loadClass("java.lang.String"))});
			removeMethod = (ejbObjectClass != null
			      ? ejbObjectClass
			      : (ejbObjectClass= loadClass("javax.ejb.EJBObject"))).getMethod("remove",new Class[]{});
			// write is resolved with String, String and ArrayList, the same order in which its
			// stub method sends the arguments.
			writeMethod = (jwtPrefManagementClass != null
			      ? jwtPrefManagementClass
			      : (jwtPrefManagementClass= loadClass("zenvizo.server.system.jwt.JWTPrefManagement"))).getMethod("write",new Class[]{stringClass != null
			      ? stringClass
			      : (stringClass= loadClass("java.lang.String")),stringClass != null
			      ? stringClass
			      : (stringClass= loadClass("java.lang.String")),arrayListClass != null
			      ? arrayListClass
			      : (arrayListClass= loadClass("java.util.ArrayList"))});
		} catch (NoSuchMethodException e) {
			throw new NoSuchMethodError("stub class initialization failed");
		}
	}

	static Class loadClass(String clz)
	{
		try { return Class.forName(clz);
		} catch (ClassNotFoundException e) {
			// The checked ClassNotFoundException is rethrown as NoClassDefFoundError, an Error the
			// static initializer can pass on.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	private static final long serialVersionUID= 2;
}

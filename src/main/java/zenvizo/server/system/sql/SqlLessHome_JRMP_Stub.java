/*
 * Client-side proxy for a remote home object. Each public method forwards its call through the
 * RemoteRef held by RemoteStub, passing a cached reflective Method, the arguments packed into an
 * Object array (or null when there are none) and a fixed long key, then casts the reply to the
 * declared return type. The static initializer resolves all six Method objects once when the class
 * loads, and every call depends on those fields being set. On the way back, runtime exceptions and
 * declared checked exceptions pass through unchanged, and any other checked exception is wrapped
 * in UnexpectedException.
 */
package zenvizo.server.system.sql;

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

public final class SqlLessHome_JRMP_Stub
extends RemoteStub
implements SqlLessHome, ObjectHandle, EJBHome, Remote
{
  private static final long serialVersionUID = 2L;
  private static Method createMethod;
  private static Method createFromHandleKeyMethod;
  private static Method getEJBMetaDataMethod;
  private static Method getHomeHandleMethod;
  private static Method removeByKeyMethod;
  private static Method removeByHandleMethod;
  /**
   * The static initializer fills these Class objects lazily, looking each one up through
   * classForName only while it is still null, so EJBHome is loaded once and reused for the four
   * methods declared on it.
   */
  static Class sqlLessHomeClass;
  static Class objectHandleClass;
  static Class objectClass;
  static Class ejbHomeClass;
  static Class handleClass;

  static
  {
    try
    {
        // create is looked up with no parameter types, matching the zero-argument create()
        // forwarded below.
        createMethod = (sqlLessHomeClass != null
                ? sqlLessHomeClass
                : (sqlLessHomeClass =
                        classForName("zenvizo.server.system.sql.SqlLessHome")))
                        .getMethod("create");
        // createFromHandleKey is resolved on ObjectHandle with a single Object parameter.
        createFromHandleKeyMethod = (objectHandleClass != null
                ? objectHandleClass
                : (objectHandleClass =
                        classForName("zenvizo.server.ObjectHandle")))
                        .getMethod("createFromHandleKey",
                                new Class[]{objectClass != null
                                ? objectClass
                                : (objectClass =
                                        classForName("java.lang.Object"))});
        getEJBMetaDataMethod = (ejbHomeClass != null
                ? ejbHomeClass
                : (ejbHomeClass =
                        classForName("javax.ejb.EJBHome"))).getMethod("getEJBMetaData");
        getHomeHandleMethod = (ejbHomeClass != null
                ? ejbHomeClass
                : (ejbHomeClass =
                        classForName("javax.ejb.EJBHome"))).getMethod("getHomeHandle");
        // The two remove overloads differ only in parameter type, Object here and Handle below, so
        // each cached Method matches exactly one of this class's remove methods.
        removeByKeyMethod = (ejbHomeClass != null
                ? ejbHomeClass
                : (ejbHomeClass =
                        classForName("javax.ejb.EJBHome"))).getMethod("remove",
                                new Class[]{objectClass != null
                                ? objectClass
                                : (objectClass =
                                        classForName("java.lang.Object"))});
        removeByHandleMethod = (ejbHomeClass != null
                ? ejbHomeClass
                : (ejbHomeClass =
                        classForName("javax.ejb.EJBHome"))).getMethod("remove",
                                new Class[]{handleClass != null
                                ? handleClass
                                : (handleClass =
                                        classForName("javax.ejb.Handle"))});
    }
    catch (NoSuchMethodException e)
    {
          // A missing method becomes an Error during class initialization, so the class cannot be
          // used at all, and only this fixed message is kept.
          throw new NoSuchMethodError("stub class initialization failed");
    }
  }

  /**
   * RemoteStub stores the RemoteRef, and every call below uses it as ref.
   */
  public SqlLessHome_JRMP_Stub(RemoteRef ref)
  {
    super(ref);
  }

  static Class classForName(String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e)
    {
      // When thrown from the static initializer, this NoClassDefFoundError carries the lookup
      // message and stops the class from loading.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  public SqlLess create()
	throws RemoteException, CreateException
  {
    try
    {
      // No arguments are sent, so null stands in for the parameter array, and the long is the
      // fixed key that travels with this Method.
      return (SqlLess) ref.invoke(this, createMethod, null, 8670091995898233512L);
    }
    catch (RuntimeException e)
    {
        // The RuntimeException and declared checked catches must come before the general Exception
        // catch, which wraps whatever is left.
        throw e;
    }
    catch (RemoteException e)
    {
        throw e;
    }
    catch (CreateException e)
    {
        throw e;
    }
    catch (Exception e)
    {
        // A checked exception outside create's throws clause is wrapped in UnexpectedException,
        // itself a RemoteException, with the cause attached.
        throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public EJBObject createFromHandleKey(Object id)
	throws RemoteException
  {
    try
    {
      // The single argument goes into a one-element array, and a reply of another type fails the
      // EJBObject cast with ClassCastException, which leaves through the RuntimeException catch.
      return (EJBObject) ref.invoke(this, createFromHandleKeyMethod, new Object[] { id }, -6910462528416958147L);
    }
    catch (RuntimeException e)
    {
        throw e;
    }
    catch (RemoteException e)
    {
        throw e;
    }
    catch (Exception e)
    {
        throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public EJBMetaData getEJBMetaData()
	throws RemoteException
  {
    try
    {
      return (EJBMetaData) ref.invoke(this, getEJBMetaDataMethod, null, 6217030353865232067L);
    }
    catch (RuntimeException e)
    {
        throw e;
    }
    catch (RemoteException e)
    {
        throw e;
    }
    catch (Exception e)
    {
        throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public HomeHandle getHomeHandle()
	throws RemoteException
  {
    try
    {
      return (HomeHandle) ref.invoke(this, getHomeHandleMethod, null, -8748260460775500658L);
    }
    catch (RuntimeException e)
    {
        throw e;
    }
    catch (RemoteException e)
    {
        throw e;
    }
    catch (Exception e)
    {
        throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void remove(Object key)
	throws RemoteException, RemoveException
  {
    try
    {
      // remove returns nothing, so the result of invoke is discarded, and RemoveException passes
      // through as declared.
      ref.invoke(this, removeByKeyMethod, new Object[] { key }, 4460578865329725433L);
    }
    catch (RuntimeException e)
    {
        throw e;
    }
    catch (RemoteException e)
    {
        throw e;
    }
    catch (RemoveException e)
    {
        throw e;
    }
    catch (Exception e)
    {
        throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void remove(Handle handle)
	throws RemoteException, RemoveException
  {
    try
    {
      // Follows the same path as remove(Object) but uses the Method cached for the Handle
      // overload.
      ref.invoke(this, removeByHandleMethod, new Object[] { handle }, 1121126102706750000L);
    }
    catch (RuntimeException e)
    {
        throw e;
    }
    catch (RemoteException e)
    {
        throw e;
    }
    catch (RemoveException e)
    {
        throw e;
    }
    catch (Exception e)
    {
        throw new UnexpectedException("undeclared checked exception", e);
    }
  }
}

/*
 * Client-side RMI stub for PrinterManagementHome: a static initializer resolves one reflective
 * Method per remote operation when the class loads, and each public method hands that Method, its
 * arguments and a fixed long to the inherited RemoteRef. Returned exceptions are sorted the same
 * way in every method: runtime and declared checked exceptions pass through unchanged, and any
 * other checked exception is wrapped in UnexpectedException.
 */
package zenvizo.server.system.printer;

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

public final class PrinterManagementHome_JRMP_Stub extends RemoteStub implements PrinterManagementHome, ObjectHandle, Remote, EJBHome {
/**
 * Fixed so serialized stubs stay compatible; a peer with a different value cannot deserialize this
 * stub.
 */
private static final long serialVersionUID = 2;

/**
 * Set once in the static initializer and shared by every instance and call.
 */
private static java.lang.reflect.Method methodCreate;
private static java.lang.reflect.Method methodCreateFromHandleKey;
private static java.lang.reflect.Method methodGetEJBMetaData;
private static java.lang.reflect.Method methodGetHomeHandle;
private static java.lang.reflect.Method methodRemoveByKey;
private static java.lang.reflect.Method methodRemoveByHandle;

// lazily resolved class references used to look up the remote methods
static Class printerManagementHomeClass;
/**
 * These start null, so each ternary below loads its class on first use and reuses it;
 * ejbHomeClass, for example, is loaded once and used four times.
 */
static Class objectHandleClass;
static Class objectClass;
static Class ejbHomeClass;
static Class handleClass;

static {
  // A missing method makes class initialization fail with NoSuchMethodError, so the stub cannot be
  // used at all.
  try {
    methodCreate = (((printerManagementHomeClass != null) ? printerManagementHomeClass : (printerManagementHomeClass = classForName("zenvizo.server.system.printer.PrinterManagementHome")))).getMethod("create", new Class[] {
    });
    methodCreateFromHandleKey = (((objectHandleClass != null) ? objectHandleClass : (objectHandleClass = classForName("zenvizo.server.ObjectHandle")))).getMethod("createFromHandleKey", new Class[] {
      ((objectClass != null) ? objectClass : (objectClass = classForName("java.lang.Object")))
    });
    methodGetEJBMetaData = (((ejbHomeClass != null) ? ejbHomeClass : (ejbHomeClass = classForName("javax.ejb.EJBHome")))).getMethod("getEJBMetaData", new Class[] {
    });
    methodGetHomeHandle = (((ejbHomeClass != null) ? ejbHomeClass : (ejbHomeClass = classForName("javax.ejb.EJBHome")))).getMethod("getHomeHandle", new Class[] {
    });
    // The two remove overloads differ only by parameter type, Object here and Handle below, so
    // getMethod must be given the exact class.
    methodRemoveByKey = (((ejbHomeClass != null) ? ejbHomeClass : (ejbHomeClass = classForName("javax.ejb.EJBHome")))).getMethod("remove", new Class[] {
      ((objectClass != null) ? objectClass : (objectClass = classForName("java.lang.Object")))
    });
    methodRemoveByHandle = (((ejbHomeClass != null) ? ejbHomeClass : (ejbHomeClass = classForName("javax.ejb.EJBHome")))).getMethod("remove", new Class[] {
      ((handleClass != null) ? handleClass : (handleClass = classForName("javax.ejb.Handle")))
    });
  } catch (NoSuchMethodException e) {
    throw new NoSuchMethodError("stub class initialization failed");
  }
}

/**
 * The RemoteRef kept by RemoteStub is the field every call below invokes through.
 */
public PrinterManagementHome_JRMP_Stub(RemoteRef ref) {
  super(ref);
}

  /**
   * Turns ClassNotFoundException into NoClassDefFoundError, an Error that escapes the
   * initializer's catch of NoSuchMethodException.
   */
  static Class classForName(String _s) {
		try {
			return Class.forName(_s);
		} catch (ClassNotFoundException _e) {
			throw new NoClassDefFoundError(_e.getMessage());
		}
	}

public PrinterManagement create() throws RemoteException, CreateException {
  try {
    return (PrinterManagement)ref.invoke(this, methodCreate, null,  -1067373103127148767L);
  } catch (RuntimeException  e) {
    throw e;
  } catch (RemoteException e) {
    throw e;
  } catch (CreateException e) {
    throw e;
  } catch (Exception e) {
    // UnexpectedException is a RemoteException, so wrapping keeps the result inside the declared
    // throws clause.
    throw new UnexpectedException("undeclared checked exception", e);
  }
}

public EJBObject createFromHandleKey(java.lang.Object key) throws RemoteException {
  try {
    // The single key travels as a one-element argument array; create and the getters pass null
    // instead.
    return (EJBObject)ref.invoke(this, methodCreateFromHandleKey, new java.lang.Object[] {key},  -6910462528416958147L);
  } catch (RuntimeException  e) {
    throw e;
  } catch (RemoteException e) {
    throw e;
  } catch (Exception e) {
    throw new UnexpectedException("undeclared checked exception", e);
  }
}

public EJBMetaData getEJBMetaData() throws RemoteException {
  try {
    return (EJBMetaData)ref.invoke(this, methodGetEJBMetaData, null,  6217030353865232067L);
  } catch (RuntimeException  e) {
    throw e;
  } catch (RemoteException e) {
    throw e;
  } catch (Exception e) {
    throw new UnexpectedException("undeclared checked exception", e);
  }
}

public HomeHandle getHomeHandle() throws RemoteException {
  try {
    return (HomeHandle)ref.invoke(this, methodGetHomeHandle, null,  -8748260460775500658L);
  } catch (RuntimeException  e) {
    throw e;
  } catch (RemoteException e) {
    throw e;
  } catch (Exception e) {
    throw new UnexpectedException("undeclared checked exception", e);
  }
}


public void remove(java.lang.Object key) throws RemoteException, RemoveException {
        try {
          // RemoveException is declared here, so it is rethrown as is rather than wrapped.
          ref.invoke(this, methodRemoveByKey, new java.lang.Object[] {key},  4460578865329725433L);
        } catch (RuntimeException  e) {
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
          ref.invoke(this, methodRemoveByHandle, new Object[] {handle},  1121126102706750000L);
        } catch (RuntimeException  e) {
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

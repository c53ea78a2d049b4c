/*
 * Client-side RMI stub that forwards each home-interface call through a RemoteRef, naming the
 * target by a reflected Method plus a fixed long value passed to invoke. The static initializer
 * resolves all six Method objects when the class loads. It caches each Class in a static field, so
 * classForName runs only for a field that is still null. Every forwarding method packs its
 * arguments into an Object array, or passes null when there are none, and casts the returned
 * value. Runtime, remote and declared checked exceptions are rethrown unchanged; any other checked
 * exception is wrapped in UnexpectedException.
 */
package zenvizo.server.system.data;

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
 * Implements the home, handle and EJBHome interfaces by delegating every call to the RemoteRef
 * inherited from RemoteStub.
 */
public final class DataEngineManagerHome_JRMP_Stub
    extends RemoteStub
    implements DataEngineManagerHome, ObjectHandle, EJBHome, Remote
{
    private static final long serialVersionUID = 2;
    
    /* Method table for class */
    private static Method createMethod;
    private static Method createFromHandleKeyMethod;
    private static Method getEJBMetaDataMethod;
    private static Method getHomeHandleMethod;
    private static Method removeObjectMethod;
    private static Method removeHandleMethod;

    /* Lazily resolved classes used to build the method table */
    static Class dataEngineManagerHomeClass;
    static Class objectHandleClass;
    static Class javaLangObjectClass;
    static Class ejbHomeClass;
    static Class handleClass;

    /*
     * Static initializer to populate method table
     */
    static {
	// Every getMethod call below can throw NoSuchMethodException, which makes class initialization
	// fail as a whole.
	try {
	    // create takes no parameters, so an empty Class array selects the no-argument overload.
	    createMethod =
		((dataEngineManagerHomeClass != null) ? dataEngineManagerHomeClass : 
		 (dataEngineManagerHomeClass =
		  classForName("zenvizo.server.system.data.DataEngineManagerHome"))).getMethod("create", new Class[] {});
	    
	    // The parameter type is java.lang.Object, so the lookup only matches a
	    // createFromHandleKey(Object) signature.
	    createFromHandleKeyMethod = 
		((objectHandleClass != null) ? objectHandleClass : 
		 (objectHandleClass =
		  classForName("zenvizo.server.ObjectHandle"))).getMethod("createFromHandleKey", new Class[] {
		      ((javaLangObjectClass != null) ? javaLangObjectClass : 
		       (javaLangObjectClass = classForName("java.lang.Object")))});
	    
	    
	    getEJBMetaDataMethod =
		((ejbHomeClass != null) ? ejbHomeClass : 
		 (ejbHomeClass =
		  classForName("javax.ejb.EJBHome"))).getMethod("getEJBMetaData", new Class[] {});
	    
	    getHomeHandleMethod =
		((ejbHomeClass != null) ? ejbHomeClass : 
		 (ejbHomeClass =
		  classForName("javax.ejb.EJBHome"))).getMethod("getHomeHandle", new Class[] {});
	    
	    // EJBHome has two remove overloads; passing Object here and Handle below picks a different
	    // Method for each stub method.
	    removeObjectMethod =
		(ejbHomeClass != null ? ejbHomeClass :
		 (ejbHomeClass =
		  classForName("javax.ejb.EJBHome"))).getMethod("remove", new Class[] {
		      (javaLangObjectClass != null ? javaLangObjectClass :
		       (javaLangObjectClass = classForName("java.lang.Object")))});
	    
	    removeHandleMethod =
		(ejbHomeClass != null ? ejbHomeClass :
		 (ejbHomeClass =
		  classForName("javax.ejb.EJBHome"))).getMethod("remove", new Class[] {
		      (handleClass != null ? handleClass :
		       (handleClass = classForName("javax.ejb.Handle")))});
	    
	} catch (NoSuchMethodException e) {
	    // An Error is thrown because a static initializer cannot throw a checked exception, and
	    // the stub class becomes unusable.
	    throw new NoSuchMethodError("stub class initialization failed");
	}
    }

    /*
     * Constructor required for client stub to communicate with the
     * server stub.
     */
    public DataEngineManagerHome_JRMP_Stub(RemoteRef ref) {
        // RemoteStub keeps this reference in its protected ref field, which every forwarding
        // method below invokes through.
        super(ref);
    }

    /**
     * Loads a class by name for the static initializer, turning a
     * ClassNotFoundException into a NoClassDefFoundError.
     */
    static Class classForName(String className) {
        try {
            // Uses the caller's class loader; a missing class becomes NoClassDefFoundError so the
            // initializer can propagate it.
            return Class.forName(className);
        }  catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    public DomDataEngineManager create()
	throws RemoteException, CreateException
    {
	try {
	    // No arguments, so null is passed instead of an empty array; the returned object is cast
	    // to DomDataEngineManager.
	    return (DomDataEngineManager) ref.invoke(this, createMethod, null, -1435275166918086235L);
	} catch (RuntimeException e) {
	    // The catch order matters: the specific types must come before the Exception clause, or
	    // they would be wrapped too.
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (CreateException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public EJBObject createFromHandleKey(Object objectHandle) 
	throws RemoteException
    {
	try {
	    // The single argument is wrapped in a one-element array whose position matches the
	    // Method's parameter list.
	    return (EJBObject) ref.invoke(this, createFromHandleKeyMethod, new Object[] {
		objectHandle}, -6910462528416958147L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public EJBMetaData getEJBMetaData() 
	throws RemoteException
    {
	try {
	    return (EJBMetaData) ref.invoke(this, getEJBMetaDataMethod, null, 6217030353865232067L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public HomeHandle getHomeHandle() 
	throws RemoteException
    {
	try {
	    return (HomeHandle) ref.invoke(this, getHomeHandleMethod, null, -8748260460775500658L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public void remove(Object primaryKey) 
	throws RemoteException, RemoveException
    {
	try {
	    // The primaryKey overload; any result from invoke is discarded because the method is void.
	    ref.invoke(this, removeObjectMethod, new Object[] {
		primaryKey}, 4460578865329725433L);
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

    public void remove(Handle handle) 
	throws RemoteException, RemoveException
    {
	try {
	    // The Handle overload, which shares the signature name remove but uses its own Method and
	    // long value.
	    ref.invoke(this, removeHandleMethod, new Object[] {
		handle}, 1121126102706750000L);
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

/*
 * Client-side RMI proxy for the Recognizer home: each home operation is forwarded through the
 * RemoteRef given to the constructor, and the server's reply is cast to the declared return type.
 * The static initializer runs once per class load and resolves the reflective Method for each of
 * the six operations. It loads the declaring interfaces by name and caches them in static Class
 * fields. Each Method is then handed to RemoteRef.invoke together with a fixed per-operation long.
 * Every method applies the same exception policy: runtime and declared checked exceptions pass
 * through unchanged, and any other checked exception is wrapped in UnexpectedException.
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
 * Client stub for the home interface of a Recognizer object
 */
public final class RecognizerHome_JRMP_Stub
    extends RemoteStub
    implements RecognizerHome, ObjectHandle, EJBHome, Remote
{
    /**
     * Fixed serial version for this serializable stub; a stub serialized with one value cannot be
     * deserialized into a class that declares another.
     */
    private static final long serialVersionUID = 2;
    
    /**
     * Filled only by the static initializer and read by the matching method below; each is the
     * Method object passed to RemoteRef.invoke.
     */
    private static Method $method_create_0;
    private static Method $method_createFromHandleKey_1;
    private static Method $method_getEJBMetaData_2;
    private static Method $method_getHomeHandle_3;
    private static Method $method_remove_4;
    private static Method $method_remove_5;
    /**
     * Null until the first lookup; the conditional expressions below load each interface by name
     * once and reuse it, so EJBHome is loaded a single time for four Method lookups.
     */
    static Class recognizerHomeClass, objectHandleClass, objectClass, ejbHomeClass,
            handleClass;
    static {
        try {
            
            $method_create_0 = (recognizerHomeClass != null ? recognizerHomeClass
                                        : (recognizerHomeClass = loadClass("zenvizo.server.system.data.RecognizerHome"))).getMethod("create", new Class[] {});
            // createFromHandleKey is declared on ObjectHandle, not on the home interface, and
            // takes a single Object parameter.
            $method_createFromHandleKey_1 = (objectHandleClass != null ? objectHandleClass
                                                     : (objectHandleClass = loadClass("zenvizo.server.ObjectHandle"))).getMethod("createFromHandleKey", new Class[] { objectClass != null ? objectClass
                                                       : (objectClass = loadClass("java.lang.Object")) });
            $method_getEJBMetaData_2 = (ejbHomeClass != null ? ejbHomeClass
                                                : (ejbHomeClass = loadClass("javax.ejb.EJBHome"))).getMethod("getEJBMetaData", new Class[] {});
            $method_getHomeHandle_3 = (ejbHomeClass != null ? ejbHomeClass
                                               : (ejbHomeClass = loadClass("javax.ejb.EJBHome"))).getMethod("getHomeHandle", new Class[] {});
            // The two remove overloads are told apart only by parameter type: Object for a primary
            // key and Handle for a handle.
            $method_remove_4 = (ejbHomeClass != null ? ejbHomeClass
                                        : (ejbHomeClass = loadClass("javax.ejb.EJBHome"))).getMethod("remove", new Class[] { objectClass != null ? objectClass
                                        : (objectClass = loadClass("java.lang.Object")) });
            $method_remove_5 = (ejbHomeClass != null ? ejbHomeClass
                                        : (ejbHomeClass = loadClass("javax.ejb.EJBHome"))).getMethod("remove", new Class[] { handleClass != null ? handleClass
                                        : (handleClass = loadClass("javax.ejb.Handle")) });
        } catch (NoSuchMethodException e) {
            // An Error thrown here fails class initialization, so the first use of the stub fails
            // and later uses get NoClassDefFoundError.
            throw new NoSuchMethodError(
                "stub class initialization failed");
        }
    }
    
    /**
     * Constructor
     * @param ref : remote reference
     */
    public RecognizerHome_JRMP_Stub(RemoteRef ref) {
        // RemoteStub keeps the reference in the inherited ref field, and every remote call below
        // goes through that field.
        super(ref);
    }
    /**
     * Load the class
     * @param clsName : name
     * @return Class : loaded
     */
    static Class loadClass(String clsName) {
    	try {
    		return Class.forName(clsName);
    	} catch (ClassNotFoundException e) {
    		// Rethrown as an Error because the static initializer only catches
    		// NoSuchMethodException; a missing interface also aborts class initialization.
    		throw new NoClassDefFoundError(e.getMessage());
    	}
    }
    /**
     * This method must create an instance of a Recognizer
     * @return Recognizer : EJB object interface
     * @throws RemoteException : zenvizo error
     * @throws CreateException : zenvizo creation error
     */
    public Recognizer create() throws RemoteException, CreateException {
        try {
            // The argument array is null because create takes no parameters; the long identifies
            // the operation to RemoteRef.invoke.
            Object result = ref.invoke(this, $method_create_0, null, 1518856439413331916L);
            return ((Recognizer) result);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (CreateException e) {
            throw e;
        } catch (Exception e) {
            // Catch order matters: RuntimeException, RemoteException and CreateException must be
            // caught first so they escape unwrapped. Only the remaining checked exceptions become
            // UnexpectedException, which is itself a RemoteException.
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    /**
     * Interface method implementation
     */
    public EJBObject createFromHandleKey(Object handleKey) throws RemoteException {
        try {
            // The handle key travels as the only element of the argument array. The reply is cast
            // to EJBObject, so a reply of another type gives ClassCastException.
            Object result =
            ref.invoke(this, $method_createFromHandleKey_1,
            new Object[] { handleKey }, -6910462528416958147L);
            return ((EJBObject) result);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    /**
     * Interface method implementation
     */
    public EJBMetaData getEJBMetaData() throws RemoteException {
        try {
            Object result = ref.invoke(this, $method_getEJBMetaData_2, null, 6217030353865232067L);
            return ((EJBMetaData) result);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    /**
     * Interface method implementation
     */
    public HomeHandle getHomeHandle() throws RemoteException {
        try {
            Object result = ref.invoke(this, $method_getHomeHandle_3, null, -8748260460775500658L);
            return ((HomeHandle) result);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    /**
     * Interface method implementation
     */
    public void remove(Object primaryKey) throws RemoteException, RemoveException {
        try {
            // No result is read; success is the absence of an exception, and a RemoveException
            // from the server reaches the caller unchanged.
            ref.invoke(this, $method_remove_4, new Object[] { primaryKey }, 4460578865329725433L);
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
    /**
     * Interface method implementation
     */
    public void remove(Handle handle) throws RemoteException, RemoveException {
        try {
            ref.invoke(this, $method_remove_5, new Object[] { handle }, 1121126102706750000L);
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

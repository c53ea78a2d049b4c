/*
 * Client-side RMI proxy for the management home. Each home call goes through the inherited
 * RemoteRef as a reflective Method plus a fixed long operation hash, and the reply is cast to the
 * declared return type. A static initializer resolves all six Method objects once at class load,
 * through loadClass and the lazily filled Class fields. Runtime exceptions and declared checked
 * exceptions pass through, and any other checked exception is wrapped in UnexpectedException.
 */
package zenvizo.server.system.management;

import java.rmi.Remote;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;

import zenvizo.server.ObjectHandle;

public final class ZenvizoManagementHome_JRMP_Stub
        extends RemoteStub
        implements ZenvizoManagementHome, ObjectHandle, EJBHome, Remote {

    // Internal constants
    private static final long serialVersionUID = 2;

    /**
     * Resolved once in the static initializer and shared by every stub instance. The two remove
     * fields differ only in parameter type, Object versus Handle.
     */
    private static java.lang.reflect.Method $method_create_0;
    private static java.lang.reflect.Method $method_createFromHandleKey_1;
    private static java.lang.reflect.Method $method_getEJBMetaData_2;
    private static java.lang.reflect.Method $method_getHomeHandle_3;
    private static java.lang.reflect.Method $method_remove_4;
    private static java.lang.reflect.Method $method_remove_5;

    /**
     * Each lookup below loads a class only if its field is still null. EJBHome and Object are
     * therefore loaded once, though used several times.
     */
    static Class managementHomeClass;
    static Class objectHandleClass;
    static Class objectClass;
    static Class ejbHomeClass;
    static Class handleClass;

    static {
        // If any lookup fails, the NoSuchMethodException becomes a NoSuchMethodError, so class
        // initialization fails and the stub class cannot be used.
        try {
            // create is looked up on javax.management.j2ee.ManagementHome rather than on
            // ZenvizoManagementHome, and createFromHandleKey is looked up on ObjectHandle.
            $method_create_0 =
                    ( managementHomeClass != null ? managementHomeClass : ( managementHomeClass = loadClass( "javax.management.j2ee.ManagementHome" ) ) ).getMethod( "create", new java.lang.Class[]{} );
            $method_createFromHandleKey_1 =
                    ( objectHandleClass != null ? objectHandleClass : ( objectHandleClass = loadClass( "zenvizo.server.ObjectHandle" ) ) ).getMethod( "createFromHandleKey", new java.lang.Class[]{objectClass != null ? objectClass : ( objectClass = loadClass( "java.lang.Object" ) )} );
            $method_getEJBMetaData_2 =
                    ( ejbHomeClass != null ? ejbHomeClass : ( ejbHomeClass = loadClass( "javax.ejb.EJBHome" ) ) ).getMethod( "getEJBMetaData", new java.lang.Class[]{} );
            $method_getHomeHandle_3 =
                    ( ejbHomeClass != null ? ejbHomeClass : ( ejbHomeClass = loadClass( "javax.ejb.EJBHome" ) ) ).getMethod( "getHomeHandle", new java.lang.Class[]{} );
            $method_remove_4 =
                    ( ejbHomeClass != null ? ejbHomeClass : ( ejbHomeClass = loadClass( "javax.ejb.EJBHome" ) ) ).getMethod( "remove", new java.lang.Class[]{objectClass != null ? objectClass : ( objectClass = loadClass( "java.lang.Object" ) )} );
            $method_remove_5 =
                    ( ejbHomeClass != null ? ejbHomeClass : ( ejbHomeClass = loadClass( "javax.ejb.EJBHome" ) ) ).getMethod( "remove", new java.lang.Class[]{handleClass != null ? handleClass : ( handleClass = loadClass( "javax.ejb.Handle" ) )} );
        } catch ( java.lang.NoSuchMethodException e ) {
            throw new java.lang.NoSuchMethodError(
                    "stub class initialization failed" );
        }
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError with the same message,
     * because the static initializer cannot throw checked exceptions.
     */
    static Class loadClass( String name ) {
        try {
            Class result = Class.forName( name );
            return result;
        } catch ( ClassNotFoundException cnf ) {
            throw new NoClassDefFoundError( cnf.getMessage() );
        }
    }

    /**
     * RemoteStub keeps the given RemoteRef, and every method below calls it as ref.
     */
    public ZenvizoManagementHome_JRMP_Stub( RemoteRef ref ) {
        super( ref );
    }

    // Methods
    public javax.management.j2ee.Management create()
            throws java.rmi.RemoteException,
            javax.ejb.CreateException {
        try {
            // A null params array is passed for this no-argument call. The long is the operation
            // hash that RemoteRef.invoke uses to identify the method.
            Object $result = ref.invoke( this, $method_create_0, null, -5674578305254285188L );
            return ( (javax.management.j2ee.Management) $result );
        } catch ( RuntimeException e ) {
            throw e;
        } catch ( java.rmi.RemoteException e ) {
            throw e;
        } catch ( javax.ejb.CreateException e ) {
            throw e;
        } catch ( Exception e ) {
            throw new UnexpectedException( "undeclared checked exception", e );
        }
    }

    public EJBObject createFromHandleKey( Object key )
            throws java.rmi.RemoteException {
        try {
            // The key goes as a one-element argument array. A reply that is not an EJBObject fails
            // the cast with ClassCastException, which the RuntimeException branch rethrows.
            Object $result = ref.invoke( this, $method_createFromHandleKey_1, new java.lang.Object[]{key}, -6910462528416958147L );
            return ( (EJBObject) $result );
        } catch ( RuntimeException e ) {
            throw e;
        } catch ( java.rmi.RemoteException e ) {
            throw e;
        } catch ( Exception e ) {
            throw new UnexpectedException( "undeclared checked exception", e );
        }
    }

    public EJBMetaData getEJBMetaData()
            throws java.rmi.RemoteException {
        try {
            Object $result = ref.invoke( this, $method_getEJBMetaData_2, null, 6217030353865232067L );
            return ( (EJBMetaData) $result );
        } catch ( RuntimeException e ) {
            throw e;
        } catch ( java.rmi.RemoteException e ) {
            throw e;
        } catch ( Exception e ) {
            throw new UnexpectedException( "undeclared checked exception", e );
        }
    }

    public HomeHandle getHomeHandle()
            throws java.rmi.RemoteException {
        try {
            Object $result = ref.invoke( this, $method_getHomeHandle_3, null, -8748260460775500658L );
            return ( (HomeHandle) $result );
        } catch ( RuntimeException e ) {
            throw e;
        } catch ( java.rmi.RemoteException e ) {
            throw e;
        } catch ( Exception e ) {
            throw new UnexpectedException( "undeclared checked exception", e );
        }
    }

    public void remove( Object primaryKey )
            throws java.rmi.RemoteException,
            javax.ejb.RemoveException {
        try {
            // The reply is discarded. RemoveException is declared, so a removal failure on the
            // server reaches the caller as itself.
            ref.invoke( this, $method_remove_4, new java.lang.Object[]{primaryKey}, 4460578865329725433L );
        } catch ( RuntimeException e ) {
            throw e;
        } catch ( java.rmi.RemoteException e ) {
            throw e;
        } catch ( javax.ejb.RemoveException e ) {
            throw e;
        } catch ( Exception e ) {
            throw new UnexpectedException( "undeclared checked exception", e );
        }
    }

    public void remove( Handle handle )
            throws java.rmi.RemoteException,
            javax.ejb.RemoveException {
        try {
            // Same as remove(Object), but resolved against the Handle overload, so the two calls
            // differ only in their Method and hash.
            ref.invoke( this, $method_remove_5, new java.lang.Object[]{handle}, 1121126102706750000L );
        } catch ( RuntimeException e ) {
            throw e;
        } catch ( java.rmi.RemoteException e ) {
            throw e;
        } catch ( javax.ejb.RemoveException e ) {
            throw e;
        } catch ( Exception e ) {
            throw new UnexpectedException( "undeclared checked exception", e );
        }
    }

}

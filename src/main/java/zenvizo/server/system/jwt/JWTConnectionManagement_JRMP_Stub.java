/*
 * Forwards calls on a JWTConnectionManagement EJB object to a server over RMI. Each business or
 * EJBObject method packs its arguments into an Object array and hands it to the RemoteRef given to
 * the constructor, together with a reflected Method and a fixed long. The static initializer fills
 * the Method fields once, loading the application and EJB interfaces through loadClass and caching
 * each Class in a static field, so class initialization must succeed before any call can run.
 * Replies are cast to the declared return type. Unchecked and declared exceptions pass through,
 * while any other checked exception is wrapped in UnexpectedException.
 */
package zenvizo.server.system.jwt;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.ArrayList;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;

/**
 * Client-side proxy for JWTConnectionManagement: each call is forwarded through the RemoteRef to
 * the server object, and exceptions are sorted into declared ones or UnexpectedException.
 */
public final class JWTConnectionManagement_JRMP_Stub
    extends RemoteStub
    implements JWTConnectionManagement, EJBObject
{
    /**
     * Stub instances are serialized to clients, so both ends must agree on this value.
     */
    private static final long serialVersionUID = 2L;

    /**
     * Each class is loaded once, during static initialization, and the cached value is reused by
     * later lookups.
     */
    static Class jwtConnectionManagementClass;
    /**
     * These fields start null. In the static block, the first ternary that finds a field null
     * calls loadClass and stores the result, and every later ternary for that type reads the
     * stored Class instead of loading it again.
     */
    static Class jwtUserClass;
    static Class jwtConnectionClass;
    static Class stringClass;
    static Class ejbObjectClass;

    /**
     * RemoteStub keeps the RemoteRef in the inherited protected field ref, which every method
     * below calls through. The stub holds no other per-instance state.
     */
    public JWTConnectionManagement_JRMP_Stub(RemoteRef ref) {
        super(ref);
    }

    /**
     * Turns ClassNotFoundException into an Error. The static block only catches
     * NoSuchMethodException, so a missing class fails class initialization.
     */
    static Class loadClass(String str) {
        try {
            // Class.forName uses the class loader that defined this stub, so every interface named
            // in the static block must be visible to that loader.
            return Class.forName(str);
        } catch (ClassNotFoundException ex) {
            // Only the message is carried over, and the ClassNotFoundException itself is not
            // attached as a cause.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * The throws clause must list the same checked exceptions as the interface method, because the
     * catch list below rethrows exactly those unchanged.
     */
    public void createConnection(JWTUser $param_JWTUser_1, JWTConnection $param_JWTConnection_2)
        throws java.lang.IllegalAccessException,
               java.rmi.RemoteException,
               WrongArgumentException
    {
        // The catch order matters. RuntimeException and RemoteException come first so they reach
        // the caller unchanged, then the declared application exceptions follow, and only what
        // remains, a checked exception this method does not declare, is wrapped.
        try {
            // The long identifies the remote method by its signature. Changing a parameter type or
            // name on the interface means the server side no longer recognizes this value.
            Object $result = ref.invoke(this, $method_createConnection_0, new java.lang.Object[] {$param_JWTUser_1, $param_JWTConnection_2}, 6990762175220351195L);
            // For a void method the value that invoke returns is not used.
            return;
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (java.lang.IllegalAccessException e) {
            throw e;
        } catch (WrongArgumentException e) {
            throw e;
        } catch (java.lang.Exception e) {
            // UnexpectedException is itself a RemoteException, so a caller that catches
            // RemoteException also receives these wrapped failures, with the server's exception as
            // the cause.
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    public void deleteConnection(JWTUser $param_JWTUser_1, String $param_String_2)
        throws java.lang.IllegalAccessException,
               java.rmi.RemoteException,
               WrongArgumentException
    {
        try {
            // The arguments are packed as for createConnection, with a String as the second
            // element. A null String is placed in the array as a null element.
            Object $result = ref.invoke(this, $method_deleteConnection_1, new java.lang.Object[] {$param_JWTUser_1, $param_String_2}, 6494382581691593349L);
            return;
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (java.lang.IllegalAccessException e) {
            throw e;
        } catch (WrongArgumentException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    public JWTConnection getConnection(JWTUser $param_JWTUser_1, String $param_String_2)
        throws java.lang.IllegalAccessException,
               java.rmi.RemoteException,
               WrongArgumentException
    {
        try {
            // The cast fails with ClassCastException, passed through as a RuntimeException, if the
            // server returns another type. A null result is returned as null.
            Object $result = ref.invoke(this, $method_getConnection_2, new java.lang.Object[] {$param_JWTUser_1, $param_String_2}, -9120778830803163415L);
            return ((JWTConnection) $result);
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (java.lang.IllegalAccessException e) {
            throw e;
        } catch (WrongArgumentException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * The EJBObject methods declare only RemoteException, and remove also declares
     * RemoveException, so every other checked exception from them is wrapped.
     */
    public EJBHome getEJBHome()
        throws java.rmi.RemoteException
    {
        try {
            // Methods with no parameters pass null rather than an empty array.
            Object $result = ref.invoke(this, $method_getEJBHome_3, null, 3163754803894080547L);
            return ((EJBHome) $result);
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    public Handle getHandle()
        throws java.rmi.RemoteException
    {
        try {
            Object $result = ref.invoke(this, $method_getHandle_4, null, -1299374689989208114L);
            return ((Handle) $result);
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * The result is returned without a cast because the declared type is Object, so whatever key
     * object the server sends reaches the caller as is.
     */
    public Object getPrimaryKey()
        throws java.rmi.RemoteException
    {
        try {
            Object $result = ref.invoke(this, $method_getPrimaryKey_5, null, 4840115071604865751L);
            return $result;
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    public boolean isIdentical(EJBObject $param_EJBObject_1)
        throws java.rmi.RemoteException
    {
        try {
            // The parameter is typed as EJBObject, so another stub like this one can be passed.
            // The comparison itself happens on the server.
            Object $result = ref.invoke(this, $method_isIdentical_6, new java.lang.Object[] {$param_EJBObject_1}, -5909123752501984271L);
            // The server returns a boxed Boolean. A null reply would throw NullPointerException
            // when unboxed.
            return ((java.lang.Boolean) $result).booleanValue();
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Besides the generic cases, only IllegalAccessException is rethrown as is, so any other
     * checked exception from this call is wrapped.
     */
    public ArrayList listConnection(JWTUser $param_JWTUser_1)
        throws java.lang.IllegalAccessException,
               java.rmi.RemoteException
    {
        try {
            Object $result = ref.invoke(this, $method_listConnection_7, new java.lang.Object[] {$param_JWTUser_1}, 2470428899010669842L);
            // The element type is unchecked. Callers cast each entry themselves.
            return ((ArrayList) $result);
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (java.lang.IllegalAccessException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    public void remove()
        throws java.rmi.RemoteException, javax.ejb.RemoveException
    {
        try {
            // RemoveException is declared by EJBObject.remove, so it is rethrown as is rather than
            // wrapped.
            Object $result = ref.invoke(this, $method_remove_8, null, -5013858639939630501L);
            return;
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (javax.ejb.RemoveException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    public void updateConnection(JWTUser $param_JWTUser_1, JWTConnection $param_JWTConnection_2)
        throws java.lang.IllegalAccessException,
               java.rmi.RemoteException,
               WrongArgumentException
    {
        try {
            // The argument packing and exception handling match createConnection, but this call
            // uses its own Method and its own long, which keeps the two operations distinct on the
            // server.
            Object $result = ref.invoke(this, $method_updateConnection_9, new java.lang.Object[] {$param_JWTUser_1, $param_JWTConnection_2}, -5287802202851782221L);
            return;
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (java.lang.IllegalAccessException e) {
            throw e;
        } catch (WrongArgumentException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Each field holds one Method per remote operation, and the numeric suffix pairs it with its
     * stub method. Each is assigned only in the static block below and read only by the matching
     * stub method. They are not final, so nothing else should assign them.
     */
    private static java.lang.reflect.Method $method_createConnection_0;
    private static java.lang.reflect.Method $method_deleteConnection_1;
    private static java.lang.reflect.Method $method_getConnection_2;
    private static java.lang.reflect.Method $method_getEJBHome_3;
    private static java.lang.reflect.Method $method_getHandle_4;
    private static java.lang.reflect.Method $method_getPrimaryKey_5;
    private static java.lang.reflect.Method $method_isIdentical_6;
    private static java.lang.reflect.Method $method_listConnection_7;
    private static java.lang.reflect.Method $method_remove_8;
    private static java.lang.reflect.Method $method_updateConnection_9;

    /**
     * Resolves every remote Method before any stub call can run. getMethod needs each method to be
     * public, with the exact parameter types listed. EJBObject methods are looked up on
     * javax.ejb.EJBObject, not on the application interface.
     */
    static
    {
        try
        {
            // Each line resolves one Method. The nested ternaries read a cached Class field when
            // it is set, and otherwise load the class and store it. For example, this first line
            // loads JWTConnectionManagement, JWTUser and JWTConnection, so the next line only
            // needs to load String.
            $method_createConnection_0 = (((jwtConnectionManagementClass != null) ? jwtConnectionManagementClass : (jwtConnectionManagementClass = loadClass("zenvizo.server.system.jwt.JWTConnectionManagement"))).getMethod("createConnection", new java.lang.Class[] {((jwtUserClass != null) ? jwtUserClass : (jwtUserClass = loadClass("zenvizo.server.system.jwt.JWTUser"))), ((jwtConnectionClass != null) ? jwtConnectionClass : (jwtConnectionClass = loadClass("zenvizo.server.system.jwt.JWTConnection")))}));
            $method_deleteConnection_1 = (((jwtConnectionManagementClass != null) ? jwtConnectionManagementClass : (jwtConnectionManagementClass = loadClass("zenvizo.server.system.jwt.JWTConnectionManagement"))).getMethod("deleteConnection", new java.lang.Class[] {((jwtUserClass != null) ? jwtUserClass : (jwtUserClass = loadClass("zenvizo.server.system.jwt.JWTUser"))), ((stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String")))}));
            // deleteConnection and getConnection share the same parameter types, JWTUser and
            // String, so only the method name tells the two lookups apart.
            $method_getConnection_2 = (((jwtConnectionManagementClass != null) ? jwtConnectionManagementClass : (jwtConnectionManagementClass = loadClass("zenvizo.server.system.jwt.JWTConnectionManagement"))).getMethod("getConnection", new java.lang.Class[] {((jwtUserClass != null) ? jwtUserClass : (jwtUserClass = loadClass("zenvizo.server.system.jwt.JWTUser"))), ((stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String")))}));
            // The empty Class array selects the overload with no parameters. This line is the
            // first to load EJBObject and cache it in ejbObjectClass.
            $method_getEJBHome_3 = (((ejbObjectClass != null) ? ejbObjectClass : (ejbObjectClass = loadClass("javax.ejb.EJBObject"))).getMethod("getEJBHome", new java.lang.Class[] {}));
            $method_getHandle_4 = (((ejbObjectClass != null) ? ejbObjectClass : (ejbObjectClass = loadClass("javax.ejb.EJBObject"))).getMethod("getHandle", new java.lang.Class[] {}));
            $method_getPrimaryKey_5 = (((ejbObjectClass != null) ? ejbObjectClass : (ejbObjectClass = loadClass("javax.ejb.EJBObject"))).getMethod("getPrimaryKey", new java.lang.Class[] {}));
            // isIdentical takes EJBObject itself as its parameter type, so the cached class serves
            // both as the owner of the method and as its one parameter type.
            $method_isIdentical_6 = (((ejbObjectClass != null) ? ejbObjectClass : (ejbObjectClass = loadClass("javax.ejb.EJBObject"))).getMethod("isIdentical", new java.lang.Class[] {((ejbObjectClass != null) ? ejbObjectClass : (ejbObjectClass = loadClass("javax.ejb.EJBObject")))}));
            // By now JWTConnectionManagement and JWTUser are both cached, so this lookup and the
            // update lookup below load nothing new.
            $method_listConnection_7 = (((jwtConnectionManagementClass != null) ? jwtConnectionManagementClass : (jwtConnectionManagementClass = loadClass("zenvizo.server.system.jwt.JWTConnectionManagement"))).getMethod("listConnection", new java.lang.Class[] {((jwtUserClass != null) ? jwtUserClass : (jwtUserClass = loadClass("zenvizo.server.system.jwt.JWTUser")))}));
            // remove is resolved on EJBObject with no parameters. Its declared RemoveException is
            // the reason the stub method has its own catch for that type.
            $method_remove_8 = (((ejbObjectClass != null) ? ejbObjectClass : (ejbObjectClass = loadClass("javax.ejb.EJBObject"))).getMethod("remove", new java.lang.Class[] {}));
            $method_updateConnection_9 = (((jwtConnectionManagementClass != null) ? jwtConnectionManagementClass : (jwtConnectionManagementClass = loadClass("zenvizo.server.system.jwt.JWTConnectionManagement"))).getMethod("updateConnection", new java.lang.Class[] {((jwtUserClass != null) ? jwtUserClass : (jwtUserClass = loadClass("zenvizo.server.system.jwt.JWTUser"))), ((jwtConnectionClass != null) ? jwtConnectionClass : (jwtConnectionClass = loadClass("zenvizo.server.system.jwt.JWTConnection")))}));
        }
        catch (java.lang.NoSuchMethodException e)
        {
            // The original NoSuchMethodException is not attached. The class is then unusable, and
            // later uses get NoClassDefFoundError.
            throw new java.lang.NoSuchMethodError("stub class initialization failed");
        }
    }
}

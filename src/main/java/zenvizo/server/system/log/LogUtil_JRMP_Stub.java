/*
 * Client-side RMI stub for a remote object that offers LogUtil's getAssociatedData query together
 * with the standard EJBObject lifecycle calls. Each public method passes its arguments, a cached
 * reflective Method and that method's hash to the RemoteRef given at construction, then casts the
 * reply to the declared return type. The static initializer resolves the Method objects once, and
 * it must succeed before any call can be made. Every method rethrows runtime and remote exceptions
 * unchanged, and wraps any checked exception it does not declare in UnexpectedException.
 */
package zenvizo.server.system.log;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;

public final class LogUtil_JRMP_Stub
    extends RemoteStub
    implements LogUtil, EJBObject
{

    /**
     * Lazily filled caches for the Class objects that the static initializer looks up by name;
     * each stays null until first needed and is reused afterwards, which is why the repeated
     * EJBObject lookups load the class only once.
     */
    static Class class$zenvizo$server$system$log$LogUtil;

    static Class class$java$lang$String;

    static Class class$javax$ejb$EJBObject;

    /**
     * Serialized forms of the stub stay compatible only while this value is left unchanged.
     */
    private static final long serialVersionUID = 2L;

    /**
     * Reflective handles for the remote calls; the static initializer sets each one once, and
     * invoke uses it to describe the call.
     */
    private static Method $method_getAssociatedData_0;

    private static Method $method_getEJBHome_1;

    private static Method $method_getHandle_2;

    private static Method $method_getPrimaryKey_3;

    private static Method $method_isIdentical_4;

    private static Method $method_remove_5;


    /**
     * The RemoteRef carries the link to the server object, and every call below goes through it as
     * the inherited ref field.
     */
    public LogUtil_JRMP_Stub(RemoteRef ref)
    {
        super(ref);
    }

    public Object[] getAssociatedData(String type, String key, long start, long end)
        throws RemoteException
    {
        try
        {
            // The primitive longs are boxed because invoke takes an Object array; the trailing
            // constant is the method hash used to pick the target method, so it has to match the
            // remote signature (String, String, long, long).
            Object obj = ref.invoke(this, $method_getAssociatedData_0, new Object[] {
                type, key, new Long(start),
                new Long(end)
            }, 6206260223144441898L);
            // A reply of any other type fails here with ClassCastException, which the first catch
            // passes on unchanged.
            return (Object[])obj;
        }
        catch(RuntimeException runtimeexception)
        {
            // Runtime exceptions are caught first so that the general Exception catch below does
            // not wrap them.
            throw runtimeexception;
        }
        catch(RemoteException remoteexception)
        {
            // Transport and server failures reach the caller as the declared RemoteException.
            throw remoteexception;
        }
        catch(Exception exception)
        {
            // Any other checked exception cannot be thrown through this signature, so it is
            // wrapped with the cause kept.
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    public EJBHome getEJBHome()
        throws RemoteException
    {
        try
        {
            // The call takes no arguments, so null is passed instead of an argument array.
            Object obj = ref.invoke(this, $method_getEJBHome_1, null, 3163754803894080547L);
            return (EJBHome)obj;
        }
        catch(RuntimeException runtimeexception)
        {
            throw runtimeexception;
        }
        catch(RemoteException remoteexception)
        {
            throw remoteexception;
        }
        catch(Exception exception)
        {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    public Handle getHandle()
        throws RemoteException
    {
        try
        {
            Object obj = ref.invoke(this, $method_getHandle_2, null, -1299374689989208114L);
            return (Handle)obj;
        }
        catch(RuntimeException runtimeexception)
        {
            throw runtimeexception;
        }
        catch(RemoteException remoteexception)
        {
            throw remoteexception;
        }
        catch(Exception exception)
        {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    public Object getPrimaryKey()
        throws RemoteException
    {
        try
        {
            Object obj = ref.invoke(this, $method_getPrimaryKey_3, null, 4840115071604865751L);
            // The key is returned exactly as received, with no cast.
            return obj;
        }
        catch(RuntimeException runtimeexception)
        {
            throw runtimeexception;
        }
        catch(RemoteException remoteexception)
        {
            throw remoteexception;
        }
        catch(Exception exception)
        {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    public boolean isIdentical(EJBObject ejbobject)
        throws RemoteException
    {
        try
        {
            Object obj = ref.invoke(this, $method_isIdentical_4, new Object[] {
                ejbobject
            }, -5909123752501984271L);
            // The Boolean reply is unboxed; a null reply would raise NullPointerException, which
            // the runtime catch passes on.
            return ((Boolean)obj).booleanValue();
        }
        catch(RuntimeException runtimeexception)
        {
            throw runtimeexception;
        }
        catch(RemoteException remoteexception)
        {
            throw remoteexception;
        }
        catch(Exception exception)
        {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    public void remove()
        throws RemoteException, RemoveException
    {
        try
        {
            // The call returns nothing, so the reply is ignored.
            ref.invoke(this, $method_remove_5, null, -5013858639939630501L);
            return;
        }
        catch(RuntimeException runtimeexception)
        {
            throw runtimeexception;
        }
        catch(RemoteException remoteexception)
        {
            throw remoteexception;
        }
        catch(RemoveException removeexception)
        {
            // Unlike the other methods, remove declares RemoveException, so it passes through
            // before the general wrap.
            throw removeexception;
        }
        catch(Exception exception)
        {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    /**
     * Resolves a class by name through this class's loader and turns a missing class into
     * NoClassDefFoundError, so the failure surfaces as an Error during static initialization.
     */
    static Class class$(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    /**
     * Runs once when the class loads: it fills each Class cache on first need, then looks up all
     * six Method objects.
     */
    static 
    {
        try
        {
            // The parameter types must match LogUtil's declaration exactly: two Strings and two
            // primitive longs (Long.TYPE, not Long).
            $method_getAssociatedData_0 = (class$zenvizo$server$system$log$LogUtil != null ? class$zenvizo$server$system$log$LogUtil : (class$zenvizo$server$system$log$LogUtil = class$("zenvizo.server.system.log.LogUtil"))).getMethod("getAssociatedData", new Class[] {
                class$java$lang$String != null ? class$java$lang$String : (class$java$lang$String = class$("java.lang.String")), class$java$lang$String != null ? class$java$lang$String : (class$java$lang$String = class$("java.lang.String")), Long.TYPE, Long.TYPE
            });
            $method_getEJBHome_1 = (class$javax$ejb$EJBObject != null ? class$javax$ejb$EJBObject : (class$javax$ejb$EJBObject = class$("javax.ejb.EJBObject"))).getMethod("getEJBHome", new Class[0]);
            $method_getHandle_2 = (class$javax$ejb$EJBObject != null ? class$javax$ejb$EJBObject : (class$javax$ejb$EJBObject = class$("javax.ejb.EJBObject"))).getMethod("getHandle", new Class[0]);
            $method_getPrimaryKey_3 = (class$javax$ejb$EJBObject != null ? class$javax$ejb$EJBObject : (class$javax$ejb$EJBObject = class$("javax.ejb.EJBObject"))).getMethod("getPrimaryKey", new Class[0]);
            // isIdentical takes an EJBObject parameter, which is resolved through the same cache.
            $method_isIdentical_4 = (class$javax$ejb$EJBObject != null ? class$javax$ejb$EJBObject : (class$javax$ejb$EJBObject = class$("javax.ejb.EJBObject"))).getMethod("isIdentical", new Class[] {
                class$javax$ejb$EJBObject != null ? class$javax$ejb$EJBObject : (class$javax$ejb$EJBObject = class$("javax.ejb.EJBObject"))
            });
            $method_remove_5 = (class$javax$ejb$EJBObject != null ? class$javax$ejb$EJBObject : (class$javax$ejb$EJBObject = class$("javax.ejb.EJBObject"))).getMethod("remove", new Class[0]);
        }
        catch(NoSuchMethodException nosuchmethodexception)
        {
            // A missing method makes class initialization fail, and any later use of the class
            // then gets NoClassDefFoundError.
            throw new NoSuchMethodError("stub class initialization failed");
        }
    }
}

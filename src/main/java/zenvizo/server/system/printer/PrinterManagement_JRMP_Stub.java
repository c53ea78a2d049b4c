/*
 * Client-side RMI stub that forwards each PrinterManagement and EJBObject call to a remote object
 * through the RemoteRef held by RemoteStub. Each method takes its cached Method and packs its
 * arguments into an array, which is null when there are none. It then calls ref.invoke with a
 * fixed long hash that identifies that method to the server side, and casts or unboxes the result
 * to the declared return type. Runtime and declared checked exceptions pass through unchanged, and
 * any other checked exception is wrapped in UnexpectedException. The static initializer resolves
 * all seven Method objects once, when the class is initialized, and every call depends on that
 * having succeeded.
 */
package zenvizo.server.system.printer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;

import zenvizo.printer.PrintServerConf;

public final class PrinterManagement_JRMP_Stub
    extends RemoteStub
    implements PrinterManagement, EJBObject
{

    /**
     * Class objects cached for the static initializer so that each class name goes through
     * classForName only once; they start null and are filled on first use.
     */
    static Class ejbObjectClass;
    static Class printerManagementClass;
    static Class printServerConfClass;

    /**
     * Wraps the given remote reference; every call on this stub goes through it.
     */
    public PrinterManagement_JRMP_Stub(RemoteRef ref)
    {
        super(ref);
    }

    public EJBHome getEJBHome()
        throws RemoteException
    {
        RemoteRef ref = this.ref;
        Method m = getEJBHomeMethod;
        Object args[] = null;
        // The server side looks the method up by this hash, so it has to stay paired with
        // getEJBHomeMethod; the same holds for the hash in each method below.
        long hash = 3163754803894080547L;
        try
        {
            return (EJBHome)ref.invoke(this, m, args, hash);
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
            // A checked exception not declared by this method is wrapped in UnexpectedException, a
            // RemoteException subtype, so the throws clause still holds.
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    public Handle getHandle()
        throws RemoteException
    {
        RemoteRef ref = this.ref;
        Method m = getHandleMethod;
        Object args[] = null;
        long hash = -1299374689989208114L;
        try
        {
            return (Handle)ref.invoke(this, m, args, hash);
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
        RemoteRef ref = this.ref;
        Method m = getPrimaryKeyMethod;
        Object args[] = null;
        long hash = 4840115071604865751L;
        try
        {
            // The primary key comes back as a plain Object, so no cast is needed.
            return ref.invoke(this, m, args, hash);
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

    public PrintServerConf getPrintServerConf()
        throws IOException, IllegalArgumentException, RemoteException
    {
        RemoteRef ref = this.ref;
        Method m = getPrintServerConfMethod;
        Object args[] = null;
        long hash = 3748364519490335377L;
        try
        {
            return (PrintServerConf)ref.invoke(this, m, args, hash);
        }
        catch(RuntimeException runtimeexception)
        {
            throw runtimeexception;
        }
        catch(IOException ioexception)
        {
            throw ioexception;
        }
        catch(Exception exception)
        {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    public boolean isIdentical(EJBObject obj)
        throws RemoteException
    {
        RemoteRef ref = this.ref;
        Method m = isIdenticalMethod;
        // isIdentical is the only EJBObject call here that takes an argument, so the array holds
        // just the object to compare.
        Object args[] = {
            obj
        };
        long hash = -5909123752501984271L;
        try
        {
            Object result = ref.invoke(this, m, args, hash);
            // The boolean result comes back boxed; a null result would fail the unboxing with a
            // NullPointerException.
            return ((Boolean)result).booleanValue();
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
        RemoteRef ref = this.ref;
        Method m = removeMethod;
        Object args[] = null;
        long hash = -5013858639939630501L;
        try
        {
            // remove returns nothing, so the invoke result is dropped; RemoveException gets its
            // own clause because it is declared but is not a RemoteException.
            ref.invoke(this, m, args, hash);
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
            throw removeexception;
        }
        catch(Exception exception)
        {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    public long setPrintServerConf(PrintServerConf conf)
        throws IOException, IllegalArgumentException, IllegalStateException, RemoteException
    {
        RemoteRef ref = this.ref;
        Method m = setPrintServerConfMethod;
        Object args[] = {
            conf
        };
        long hash = 6503678652909434699L;
        try
        {
            Object result = ref.invoke(this, m, args, hash);
            // The long result comes back boxed as a Long and is unwrapped here.
            return ((Long)result).longValue();
        }
        catch(RuntimeException runtimeexception)
        {
            throw runtimeexception;
        }
        catch(IOException ioexception)
        {
            throw ioexception;
        }
        catch(Exception exception)
        {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    static 
    {
        try
        {
            // Each ternary fills the cached Class field on first use and reuses it afterwards, so
            // javax.ejb.EJBObject is loaded once even though it is named six times in this block.
            getEJBHomeMethod = (ejbObjectClass == null ? (ejbObjectClass = classForName("javax.ejb.EJBObject")) : ejbObjectClass).getMethod("getEJBHome", new Class[0]);
            getHandleMethod = (ejbObjectClass == null ? (ejbObjectClass = classForName("javax.ejb.EJBObject")) : ejbObjectClass).getMethod("getHandle", new Class[0]);
            getPrimaryKeyMethod = (ejbObjectClass == null ? (ejbObjectClass = classForName("javax.ejb.EJBObject")) : ejbObjectClass).getMethod("getPrimaryKey", new Class[0]);
            getPrintServerConfMethod = (printerManagementClass == null ? (printerManagementClass = classForName("zenvizo.server.system.printer.PrinterManagement")) : printerManagementClass).getMethod("getPrintServerConf", new Class[0]);
            // The parameter type list must match the real signature exactly, or getMethod throws
            // NoSuchMethodException; isIdentical takes one EJBObject.
            isIdenticalMethod = (ejbObjectClass == null ? (ejbObjectClass = classForName("javax.ejb.EJBObject")) : ejbObjectClass).getMethod("isIdentical", new Class[] {
                ejbObjectClass == null ? (ejbObjectClass = classForName("javax.ejb.EJBObject")) : ejbObjectClass
            });
            removeMethod = (ejbObjectClass == null ? (ejbObjectClass = classForName("javax.ejb.EJBObject")) : ejbObjectClass).getMethod("remove", new Class[0]);
            setPrintServerConfMethod = (printerManagementClass == null ? (printerManagementClass = classForName("zenvizo.server.system.printer.PrinterManagement")) : printerManagementClass).getMethod("setPrintServerConf", new Class[] {
                printServerConfClass == null ? (printServerConfClass = classForName("zenvizo.printer.PrintServerConf")) : printServerConfClass
            });
        }
        catch(NoSuchMethodException nosuchmethodexception)
        {
            // A missing method becomes an Error, so class initialization fails and the stub cannot
            // be used at all instead of failing later on a call.
            throw new NoSuchMethodError("stub class initialization failed");
        }
    }

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, so a missing class also aborts class
     * initialization; the static initializer itself catches only NoSuchMethodException.
     */
    static Class classForName(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    private static final long serialVersionUID = 2L;
    /**
     * These fields have no initializers, so the values assigned in the static block above survive;
     * adding "= null" here would run after that block and wipe them out.
     */
    private static Method getEJBHomeMethod;
    private static Method getHandleMethod;
    private static Method getPrimaryKeyMethod;
    private static Method getPrintServerConfMethod;
    private static Method isIdenticalMethod;
    private static Method removeMethod;
    private static Method setPrintServerConfMethod;
}

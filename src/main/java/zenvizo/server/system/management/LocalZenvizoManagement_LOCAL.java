/*
 * Implements the local management interface by turning each call into a request for the inherited
 * execute method. Each method builds a string key from its own name and fully qualified parameter
 * types, puts its arguments in an Object array, and passes both to execute. It then casts the
 * returned Object to its declared return type. The class keeps no fields, so calls share no state
 * here and may come in any order. Exceptions follow one pattern throughout: the method's own
 * checked exceptions and EJBException pass through, and everything else is wrapped.
 */
package zenvizo.server.system.management;

import java.rmi.RemoteException;
import java.util.Set;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.j2ee.ListenerRegistration;

import zenvizo.server.LocalExecution;

/**
 * Local proxy for the management bean. Each method hands its method signature and arguments to
 * execute. Declared checked exceptions and EJBException are rethrown unchanged, and anything else
 * is wrapped in an EJBException.
 */
public class LocalZenvizoManagement_LOCAL
    extends LocalExecution
    implements LocalZenvizoManagement 
{
    /**
     * The caller's params array is stored as one element of params_, not spread out, so params_
     * always has four entries. For example, invoke(n, "reload", {a, b}, {"x", "y"}) gives params_
     * = {n, "reload", {a, b}, {"x", "y"}}.
     */
    public java.lang.Object invoke(javax.management.ObjectName name, java.lang.String operation, java.lang.Object[] params, String[] signature) throws MBeanException, InstanceNotFoundException, ReflectionException, RemoteException {
        // The signature string uses fully qualified parameter types with no spaces, and params_
        // holds the arguments in declaration order. Keep both in step with the method's parameter
        // list.
        String methodName = "invoke(javax.management.ObjectName,java.lang.String,java.lang.Object[],java.lang.String[])";        Object[] params_ = new Object[]{name,operation,params,signature};
        // Catch order matters. The specific exceptions and EJBException must come before the final
        // catch. Otherwise an EJBException would be wrapped a second time, and checked exceptions
        // would lose their declared type. A ClassCastException from the result cast lands in the
        // final catch.
        try
        {
            Object ret = execute(methodName,params_);
            // The result is returned uncast, so any object from execute, including null, reaches
            // the caller unchanged.
            return ret;
        }
        catch(MBeanException e)
        {throw e;}
        catch(InstanceNotFoundException e)
        {throw e;}
        catch(ReflectionException e)
        {throw e;}
        catch(RemoteException e)
        {throw e;}
        catch(EJBException e)
        {throw e;}
        catch(Exception e)
        {throw new EJBException(e);}


    }
    public String getDefaultDomain() throws RemoteException {
        // No params_ array is built here, since there are no arguments to carry.
        String methodName = "getDefaultDomain()";        try
        {
            // Methods without arguments pass null, not an empty array.
            Object ret = execute(methodName,null);
            // Casting null succeeds, so a null result is returned as null. A non-String result
            // throws ClassCastException, which the final catch wraps.
            return (String) ret;
        }
        catch(RemoteException e)
        {throw e;}
        catch(EJBException e)
        {throw e;}
        catch(Exception e)
        {throw new EJBException(e);}


    }
    public boolean isRegistered(javax.management.ObjectName name) throws RemoteException {
        // A null name still produces a one-element array holding null, so execute receives an
        // array for every method that takes arguments.
        String methodName = "isRegistered(javax.management.ObjectName)";        Object[] params_ = new Object[]{name};
        try
        {
            Object ret = execute(methodName,params_);
            // A null result makes the unboxing throw NullPointerException. The final catch then
            // turns it into an EJBException rather than returning false.
            return ((Boolean)ret).booleanValue();
        }
        catch(RemoteException e)
        {throw e;}
        catch(EJBException e)
        {throw e;}
        catch(Exception e)
        {throw new EJBException(e);}


    }
    public javax.management.AttributeList getAttributes(javax.management.ObjectName name, java.lang.String[] attributes) throws InstanceNotFoundException, ReflectionException, RemoteException {
        String methodName = "getAttributes(javax.management.ObjectName,java.lang.String[])";        Object[] params_ = new Object[]{name,attributes};
        try
        {
            Object ret = execute(methodName,params_);
            // A null result is returned as null. A result of any other type throws
            // ClassCastException, which ends up wrapped in an EJBException.
            return (javax.management.AttributeList) ret;
        }
        catch(InstanceNotFoundException e)
        {throw e;}
        catch(ReflectionException e)
        {throw e;}
        catch(RemoteException e)
        {throw e;}
        catch(EJBException e)
        {throw e;}
        catch(Exception e)
        {throw new EJBException(e);}


    }
    public javax.management.AttributeList setAttributes(javax.management.ObjectName name, javax.management.AttributeList attributes) throws InstanceNotFoundException, ReflectionException, RemoteException {
        String methodName = "setAttributes(javax.management.ObjectName,javax.management.AttributeList)";        Object[] params_ = new Object[]{name,attributes};
        try
        {
            Object ret = execute(methodName,params_);
            // The list returned is whatever execute produced. The attributes argument is not
            // handed back in its place.
            return (javax.management.AttributeList) ret;
        }
        catch(InstanceNotFoundException e)
        {throw e;}
        catch(ReflectionException e)
        {throw e;}
        catch(RemoteException e)
        {throw e;}
        catch(EJBException e)
        {throw e;}
        catch(Exception e)
        {throw new EJBException(e);}


    }
    public void setAttribute(javax.management.ObjectName name, javax.management.Attribute attribute) throws MBeanException, AttributeNotFoundException, InvalidAttributeValueException, InstanceNotFoundException, ReflectionException, RemoteException {
        String methodName = "setAttribute(javax.management.ObjectName,javax.management.Attribute)";        Object[] params_ = new Object[]{name,attribute};
        // The five JMX exceptions caught below are siblings, and none is a subclass of another.
        // Their order among themselves can change freely. Only the final Exception catch must stay
        // last, or the compiler rejects the unreachable clauses after it.
        try
        {
            // The result of execute is discarded because setAttribute returns nothing.
            execute(methodName,params_);
        }
        catch(MBeanException e)
        {throw e;}
        catch(AttributeNotFoundException e)
        {throw e;}
        catch(InvalidAttributeValueException e)
        {throw e;}
        catch(InstanceNotFoundException e)
        {throw e;}
        catch(ReflectionException e)
        {throw e;}
        catch(RemoteException e)
        {throw e;}
        catch(EJBException e)
        {throw e;}
        catch(Exception e)
        {throw new EJBException(e);}


    }
    public java.lang.Object getAttribute(javax.management.ObjectName name, java.lang.String attribute) throws MBeanException, AttributeNotFoundException, InstanceNotFoundException, ReflectionException, RemoteException {
        String methodName = "getAttribute(javax.management.ObjectName,java.lang.String)";        Object[] params_ = new Object[]{name,attribute};
        try
        {
            Object ret = execute(methodName,params_);
            // Like invoke, the attribute value is returned uncast, so values of any type pass
            // through.
            return ret;
        }
        catch(MBeanException e)
        {throw e;}
        catch(AttributeNotFoundException e)
        {throw e;}
        catch(InstanceNotFoundException e)
        {throw e;}
        catch(ReflectionException e)
        {throw e;}
        catch(RemoteException e)
        {throw e;}
        catch(EJBException e)
        {throw e;}
        catch(Exception e)
        {throw new EJBException(e);}


    }
    public java.lang.Integer getMBeanCount() throws RemoteException {
        String methodName = "getMBeanCount()";        try
        {
            Object ret = execute(methodName,null);
            // Unlike isRegistered, this returns the boxed Integer, so a null result reaches the
            // caller as null instead of failing on unboxing.
            return (java.lang.Integer) ret;
        }
        catch(RemoteException e)
        {throw e;}
        catch(EJBException e)
        {throw e;}
        catch(Exception e)
        {throw new EJBException(e);}


    }
    public javax.management.MBeanInfo getMBeanInfo(javax.management.ObjectName name) throws IntrospectionException, InstanceNotFoundException, ReflectionException, RemoteException {
        String methodName = "getMBeanInfo(javax.management.ObjectName)";        Object[] params_ = new Object[]{name};
        try
        {
            // IntrospectionException is declared only on this method. It is caught first with the
            // other declared exceptions, so it is not wrapped.
            Object ret = execute(methodName,params_);
            return (javax.management.MBeanInfo) ret;
        }
        catch(IntrospectionException e)
        {throw e;}
        catch(InstanceNotFoundException e)
        {throw e;}
        catch(ReflectionException e)
        {throw e;}
        catch(RemoteException e)
        {throw e;}
        catch(EJBException e)
        {throw e;}
        catch(Exception e)
        {throw new EJBException(e);}


    }
    public java.util.Set queryNames(javax.management.ObjectName name, javax.management.QueryExp query) throws RemoteException {
        String methodName = "queryNames(javax.management.ObjectName,javax.management.QueryExp)";        Object[] params_ = new Object[]{name,query};
        try
        {
            Object ret = execute(methodName,params_);
            // Only the Set itself is cast. Its elements are not checked here, so an element of the
            // wrong type shows up only when the caller iterates and casts it.
            return (java.util.Set) ret;
        }
        catch(RemoteException e)
        {throw e;}
        catch(EJBException e)
        {throw e;}
        catch(Exception e)
        {throw new EJBException(e);}


    }
    public ListenerRegistration getListenerRegistry() throws RemoteException {
        String methodName = "getListenerRegistry()";        try
        {
            Object ret = execute(methodName,null);
            // A null result, such as when the target returns no registry, is passed back as null
            // without error.
            return (ListenerRegistration) ret;
        }
        catch(RemoteException e)
        {throw e;}
        catch(EJBException e)
        {throw e;}
        catch(Exception e)
        {throw new EJBException(e);}


    }
    /**
     * The object built by execute is returned as the local interface. CreateException passes
     * through unchanged.
     */
    public LocalZenvizoManagement ejbCreate() throws javax.ejb.CreateException {
        // The result must be a LocalZenvizoManagement. Any other type raises ClassCastException,
        // and the caller sees it as an EJBException, not a CreateException.
        String methodName = "ejbCreate()";        try
        {
            Object ret = execute(methodName,null);
            return (LocalZenvizoManagement) ret;
        }
        catch(CreateException e)
        {throw e;}
        catch(EJBException e)
        {throw e;}
        catch(Exception e)
        {throw new EJBException(e);}


    }

}

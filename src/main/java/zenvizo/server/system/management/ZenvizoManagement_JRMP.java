/*
 * Forwards each management operation to the inherited execute method. The operation is named by a
 * full Java signature string, and its arguments go as an Object array, or null when there are
 * none. The result is cast or unboxed to the declared return type. Failures are sorted the same
 * way in every method: declared checked exceptions, RemoteException and EJBException are rethrown
 * as they are. Anything else, including other runtime exceptions and failed casts, is wrapped in a
 * new EJBException.
 */
package zenvizo.server.system.management;

import zenvizo.server.JrmpExecution;

/**
 * A stub for <code>ZenvizoManagement</code>.
 *
 */
@SuppressWarnings( "unchecked" )
public class ZenvizoManagement_JRMP
        extends JrmpExecution
        implements ZenvizoManagement {

    /**
     * Same as the ObjectName overload below, except that the target is a String. The signature
     * string differs only in that first parameter type, which keeps the two keys apart for
     * execute.
     */
    public Object invoke(
            java.lang.String target, java.lang.String operationName,
            java.lang.Object[] params, java.lang.String[] signature )
            throws javax.management.MBeanException, javax.management.InstanceNotFoundException, javax.management.ReflectionException,
            java.rmi.RemoteException {
        // This string is the only argument that names the operation for execute, and the argument
        // array follows the same parameter order.
        String methodSig = "invoke(java.lang.String,java.lang.String,java.lang.Object[],java.lang.String[])";
        try {
            // params and signature are elements of the outer array, not spread into it, so execute
            // always gets exactly four arguments whatever their lengths.
            Object result = execute( methodSig, new Object[]{target, operationName, params, signature} );
            return result;
        } catch ( Exception e ) {
            // The checked types tested here are unrelated JMX classes, so the order of the
            // instanceof tests does not change which branch fires.
            if ( e instanceof javax.management.MBeanException )
                throw (javax.management.MBeanException) e;
            if ( e instanceof javax.management.InstanceNotFoundException )
                throw (javax.management.InstanceNotFoundException) e;
            if ( e instanceof javax.management.ReflectionException )
                throw (javax.management.ReflectionException) e;
            if ( e instanceof java.rmi.RemoteException )
                throw (java.rmi.RemoteException) e;
            if ( e instanceof javax.ejb.EJBException )
                throw (javax.ejb.EJBException) e;
            // Reached by undeclared checked exceptions and by runtime exceptions other than
            // EJBException. The original is kept as the cause.
            throw new javax.ejb.EJBException( e );
        }
    }

    /**
     * See <code> javax.management.j2ee.Management</code> for a description of this
     * method.
     */
    public Object invoke(
            javax.management.ObjectName name, java.lang.String operationName,
            java.lang.Object[] params, java.lang.String[] signature )
            throws javax.management.InstanceNotFoundException, javax.management.MBeanException, javax.management.ReflectionException,
            java.rmi.RemoteException {
        String methodSig = "invoke(javax.management.ObjectName,java.lang.String,java.lang.Object[],java.lang.String[])";
        try {
            Object result = execute( methodSig, new Object[]{name, operationName, params, signature} );
            return result;
        } catch ( Exception e ) {
            // Tests the same types as the String-target overload in a different order. Since the
            // types are unrelated, each exception ends up the same way.
            if ( e instanceof javax.management.InstanceNotFoundException )
                throw (javax.management.InstanceNotFoundException) e;
            if ( e instanceof javax.management.MBeanException )
                throw (javax.management.MBeanException) e;
            if ( e instanceof javax.management.ReflectionException )
                throw (javax.management.ReflectionException) e;
            if ( e instanceof java.rmi.RemoteException )
                throw (java.rmi.RemoteException) e;
            // EJBException is unchecked and would otherwise fall to the line below, ending up
            // wrapped inside another EJBException. This test keeps it as thrown.
            if ( e instanceof javax.ejb.EJBException )
                throw (javax.ejb.EJBException) e;
            throw new javax.ejb.EJBException( e );
        }
    }

    /**
     * See <code> javax.management.j2ee.Management</code> for a description of this
     * method.
     */
    public java.lang.String getDefaultDomain()
            throws java.rmi.RemoteException {
        String methodSig = "getDefaultDomain()";
        try {
            // The cast makes the null the argument array itself, so execute receives a null array
            // rather than an array holding one null element.
            Object result = execute( methodSig, (Object[]) null );
            // A non-String result raises ClassCastException inside the try, so the caller sees it
            // wrapped in EJBException.
            return (java.lang.String) result;
        } catch ( Exception e ) {
            if ( e instanceof java.rmi.RemoteException )
                throw (java.rmi.RemoteException) e;
            if ( e instanceof javax.ejb.EJBException )
                throw (javax.ejb.EJBException) e;
            throw new javax.ejb.EJBException( e );
        }
    }

    /**
     * See <code> javax.management.j2ee.Management</code> for a description of this
     * method.
     */
    public boolean isRegistered( javax.management.ObjectName name )
            throws java.rmi.RemoteException {
        String methodSig = "isRegistered(javax.management.ObjectName)";
        try {
            Object result = execute( methodSig, new Object[]{name} );
            // Unboxing a null result throws NullPointerException, and a non-Boolean result throws
            // ClassCastException. Both happen inside the try and reach the caller wrapped in
            // EJBException, never as false.
            return ( (Boolean) result ).booleanValue();
        } catch ( Exception e ) {
            if ( e instanceof java.rmi.RemoteException )
                throw (java.rmi.RemoteException) e;
            if ( e instanceof javax.ejb.EJBException )
                throw (javax.ejb.EJBException) e;
            throw new javax.ejb.EJBException( e );
        }
    }

    /**
     * See <code> javax.management.j2ee.Management</code> for a description of this
     * method.
     */
    public javax.management.AttributeList getAttributes(
            javax.management.ObjectName name, java.lang.String[] attributes )
            throws javax.management.InstanceNotFoundException, javax.management.ReflectionException,
            java.rmi.RemoteException {
        String methodSig = "getAttributes(javax.management.ObjectName,java.lang.String[])";
        try {
            // The attributes array is a single element of the argument array, so a null or empty
            // array is forwarded as it is.
            Object result = execute( methodSig, new Object[]{name, attributes} );
            return (javax.management.AttributeList) result;
        } catch ( Exception e ) {
            if ( e instanceof javax.management.InstanceNotFoundException )
                throw (javax.management.InstanceNotFoundException) e;
            if ( e instanceof javax.management.ReflectionException )
                throw (javax.management.ReflectionException) e;
            if ( e instanceof java.rmi.RemoteException )
                throw (java.rmi.RemoteException) e;
            if ( e instanceof javax.ejb.EJBException )
                throw (javax.ejb.EJBException) e;
            throw new javax.ejb.EJBException( e );
        }
    }

    /**
     * See <code> javax.management.j2ee.Management</code> for a description of this
     * method.
     */
    public Object getAttribute(
            javax.management.ObjectName name, java.lang.String attribute )
            throws javax.management.MBeanException, javax.management.AttributeNotFoundException,
            javax.management.InstanceNotFoundException,
            javax.management.ReflectionException, java.rmi.RemoteException {
        String methodSig = "getAttribute(javax.management.ObjectName,java.lang.String)";
        try {
            // The result is returned as the plain Object that execute produced, with no cast, so
            // no result value can fail here.
            Object result = execute( methodSig, new Object[]{name, attribute} );
            return result;
        } catch ( Exception e ) {
            if ( e instanceof javax.management.MBeanException )
                throw (javax.management.MBeanException) e;
            if ( e instanceof javax.management.AttributeNotFoundException )
                throw (javax.management.AttributeNotFoundException) e;
            if ( e instanceof javax.management.InstanceNotFoundException )
                throw (javax.management.InstanceNotFoundException) e;
            if ( e instanceof javax.management.ReflectionException )
                throw (javax.management.ReflectionException) e;
            if ( e instanceof java.rmi.RemoteException )
                throw (java.rmi.RemoteException) e;
            if ( e instanceof javax.ejb.EJBException )
                throw (javax.ejb.EJBException) e;
            throw new javax.ejb.EJBException( e );
        }
    }

    /**
     * See <code> javax.management.j2ee.Management</code> for a description of this
     * method.
     */
    public javax.management.AttributeList setAttributes(
            javax.management.ObjectName name,
            javax.management.AttributeList attributes )
            throws javax.management.InstanceNotFoundException,
            javax.management.ReflectionException,
            java.rmi.RemoteException {
        String methodSig = "setAttributes(javax.management.ObjectName,javax.management.AttributeList)";
        try {
            // Per the throws clause, problems with single attributes cannot arrive as declared
            // exceptions. If thrown as something else, they arrive wrapped in EJBException, as
            // does a non-AttributeList result.
            Object result = execute( methodSig, new Object[]{name, attributes} );
            return (javax.management.AttributeList) result;
        } catch ( Exception e ) {
            if ( e instanceof javax.management.InstanceNotFoundException )
                throw (javax.management.InstanceNotFoundException) e;
            if ( e instanceof javax.management.ReflectionException )
                throw (javax.management.ReflectionException) e;
            if ( e instanceof java.rmi.RemoteException )
                throw (java.rmi.RemoteException) e;
            if ( e instanceof javax.ejb.EJBException )
                throw (javax.ejb.EJBException) e;
            throw new javax.ejb.EJBException( e );
        }
    }

    /**
     * See <code> javax.management.j2ee.Management</code> for a description of this
     * method.
     */
    public void setAttribute(
            javax.management.ObjectName name, javax.management.Attribute attribute )
            throws javax.management.InstanceNotFoundException,
            javax.management.AttributeNotFoundException,
            javax.management.InvalidAttributeValueException,
            javax.management.MBeanException, javax.management.ReflectionException,
            java.rmi.RemoteException {
        String methodSig = "setAttribute(javax.management.ObjectName,javax.management.Attribute)";
        try {
            // The call succeeds when execute returns normally, and no value is handed back to the
            // caller.
            Object result = execute( methodSig, new Object[]{name, attribute} );
        } catch ( Exception e ) {
            // Declares five JMX exceptions, the most in this class, each rethrown unchanged. A new
            // declared type needs both a throws entry and a test here, or it will be wrapped in
            // EJBException.
            if ( e instanceof javax.management.InstanceNotFoundException )
                throw (javax.management.InstanceNotFoundException) e;
            if ( e instanceof javax.management.AttributeNotFoundException )
                throw (javax.management.AttributeNotFoundException) e;
            if ( e instanceof javax.management.InvalidAttributeValueException )
                throw (javax.management.InvalidAttributeValueException) e;
            if ( e instanceof javax.management.MBeanException )
                throw (javax.management.MBeanException) e;
            if ( e instanceof javax.management.ReflectionException )
                throw (javax.management.ReflectionException) e;
            if ( e instanceof java.rmi.RemoteException )
                throw (java.rmi.RemoteException) e;
            if ( e instanceof javax.ejb.EJBException )
                throw (javax.ejb.EJBException) e;
            throw new javax.ejb.EJBException( e );
        }
    }

    /**
     * See <code> javax.management.j2ee.Management</code> for a description of this
     * method.
     */
    public java.util.Set queryNames(
            javax.management.ObjectName name, javax.management.QueryExp query )
            throws java.rmi.RemoteException {
        String methodSig = "queryNames(javax.management.ObjectName,javax.management.QueryExp)";
        try {
            // A null query is forwarded as a null element. The reply is cast to a raw Set, so
            // element types are not checked here.
            Object result = execute( methodSig, new Object[]{name, query} );
            return (java.util.Set) result;
        } catch ( Exception e ) {
            if ( e instanceof java.rmi.RemoteException )
                throw (java.rmi.RemoteException) e;
            if ( e instanceof javax.ejb.EJBException )
                throw (javax.ejb.EJBException) e;
            throw new javax.ejb.EJBException( e );
        }
    }

    /**
     * See <code> javax.management.j2ee.Management</code> for a description of this
     * method.
     */
    public java.lang.Integer getMBeanCount()
            throws java.rmi.RemoteException {
        String methodSig = "getMBeanCount()";
        try {
            // No arguments, so a null array is passed as in getDefaultDomain. The count comes back
            // boxed and is returned without unboxing, so a null reply reaches the caller as null.
            Object result = execute( methodSig, (Object[]) null );
            return (java.lang.Integer) result;
        } catch ( Exception e ) {
            if ( e instanceof java.rmi.RemoteException )
                throw (java.rmi.RemoteException) e;
            if ( e instanceof javax.ejb.EJBException )
                throw (javax.ejb.EJBException) e;
            throw new javax.ejb.EJBException( e );
        }
    }

    /**
     * See <code> javax.management.j2ee.Management</code> for a description of this
     * method.
     */
    public javax.management.MBeanInfo getMBeanInfo(
            javax.management.ObjectName name )
            throws javax.management.IntrospectionException,
            javax.management.InstanceNotFoundException,
            javax.management.ReflectionException,
            java.rmi.RemoteException {
        String methodSig = "getMBeanInfo(javax.management.ObjectName)";
        try {
            Object result = execute( methodSig, new Object[]{name} );
            return (javax.management.MBeanInfo) result;
        } catch ( Exception e ) {
            // IntrospectionException is declared only by this method and is rethrown like the
            // other declared types.
            if ( e instanceof javax.management.IntrospectionException )
                throw (javax.management.IntrospectionException) e;
            if ( e instanceof javax.management.InstanceNotFoundException )
                throw (javax.management.InstanceNotFoundException) e;
            if ( e instanceof javax.management.ReflectionException )
                throw (javax.management.ReflectionException) e;
            if ( e instanceof java.rmi.RemoteException )
                throw (java.rmi.RemoteException) e;
            if ( e instanceof javax.ejb.EJBException )
                throw (javax.ejb.EJBException) e;
            throw new javax.ejb.EJBException( e );
        }
    }

    /**
     * See <code> javax.management.j2ee.Management</code> for a description of this
     * method.
     */
    public javax.management.j2ee.ListenerRegistration getListenerRegistry()
            throws java.rmi.RemoteException {
        String methodSig = "getListenerRegistry()";
        try {
            // The registry is returned as execute produced it, cast to ListenerRegistration.
            // Nothing here registers or removes listeners.
            Object result = execute( methodSig, (Object[]) null );
            return (javax.management.j2ee.ListenerRegistration) result;
        } catch ( Exception e ) {
            if ( e instanceof java.rmi.RemoteException )
                throw (java.rmi.RemoteException) e;
            if ( e instanceof javax.ejb.EJBException )
                throw (javax.ejb.EJBException) e;
            throw new javax.ejb.EJBException( e );
        }
    }

    public javax.management.j2ee.Management ejbCreate()
            throws javax.ejb.CreateException,
            java.rmi.RemoteException {
        String methodSig = "ejbCreate()";
        try {
            // Creation runs through execute like any other operation. CreateException is rethrown
            // unchanged, so the caller can tell a creation failure from other errors.
            Object result = execute( methodSig, (Object[]) null );
            // A result that is not a Management raises ClassCastException inside the try. It is
            // wrapped in EJBException rather than reported as CreateException.
            return (javax.management.j2ee.Management) result;
        } catch ( Exception e ) {
            if ( e instanceof javax.ejb.CreateException )
                throw (javax.ejb.CreateException) e;
            if ( e instanceof java.rmi.RemoteException )
                throw (java.rmi.RemoteException) e;
            if ( e instanceof javax.ejb.EJBException )
                throw (javax.ejb.EJBException) e;
            throw new javax.ejb.EJBException( e );
        }
    }

}

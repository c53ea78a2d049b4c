/*
 * Declares the calls a local client makes to manage MBeans. They read and write attributes by
 * ObjectName, invoke operations, count, query and describe registered MBeans, and fetch the
 * listener registry. A caller gets an instance from LocalZenvizoManagementHome.create and can then
 * make these calls in any order.
 */
package zenvizo.server.system.management;

import java.rmi.RemoteException;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanInfo;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.j2ee.ListenerRegistration;

/**
 * Local view of the same JMX operations as ZenvizoManagement_JRMP, without the String-target invoke
 * overload and without ejbCreate. Each throws clause lists the same exceptions as the remote
 * class, RemoteException included.
 */
public interface LocalZenvizoManagement extends javax.ejb.EJBLocalObject {
     public Object getAttribute(javax.management.ObjectName name, String attribute) 
         throws javax.management.MBeanException, javax.management.AttributeNotFoundException, javax.management.InstanceNotFoundException, javax.management.ReflectionException, RemoteException;
     /**
      * Declares none of the attribute-level exceptions that getAttribute does. Only a missing
      * MBean, a reflection failure or a RemoteException can surface from this call.
      */
     public AttributeList getAttributes(ObjectName name, String[] attributes) 
         throws InstanceNotFoundException, ReflectionException, RemoteException;
     public String getDefaultDomain() throws RemoteException;
     /**
      * Returns the count as a boxed Integer rather than an int, matching the remote class.
      */
     public Integer getMBeanCount() throws RemoteException;
     public MBeanInfo getMBeanInfo(ObjectName name) throws javax.management.IntrospectionException, InstanceNotFoundException, ReflectionException, RemoteException;
     public Object invoke(ObjectName name, String operationName, Object[] params, String[] signature) 
         throws javax.management.MBeanException, InstanceNotFoundException, ReflectionException, RemoteException;
     public boolean isRegistered(ObjectName name) throws RemoteException;
     /**
      * Returns a raw Set, so callers cast each element themselves.
      */
     public Set queryNames(ObjectName name, javax.management.QueryExp query) throws RemoteException;
     public void setAttribute(ObjectName name, Attribute attribute) 
         throws javax.management.MBeanException, javax.management.AttributeNotFoundException, javax.management.InvalidAttributeValueException, InstanceNotFoundException, ReflectionException, RemoteException;
     /**
      * Like getAttributes, declares no per-attribute exceptions, only a missing MBean, a
      * reflection failure or a RemoteException.
      */
     public AttributeList setAttributes(ObjectName name, AttributeList attributes) 
         throws InstanceNotFoundException, ReflectionException, RemoteException;
     public ListenerRegistration getListenerRegistry() 
         throws RemoteException;
 

}

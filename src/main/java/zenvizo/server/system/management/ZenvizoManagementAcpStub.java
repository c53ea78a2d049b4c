/*
 * Client-side proxy that turns each ZenvizoManagement call into a remote request. Each method
 * builds parallel arrays of parameter types and values, hands them with the method name to the
 * inherited execute, and then casts, converts or ignores the reply as the declared return type
 * needs. Only the second constructor stores state: the inherited connection, interaction and
 * record factory, set before any call. Failures follow one pattern: a checked exception the method
 * declares passes through unchanged, and anything else becomes a RemoteException with an empty
 * message and the original as its cause.
 */
package zenvizo.server.system.management;

import java.rmi.RemoteException;
import java.util.Set;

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
import javax.resource.cci.Interaction;

import zenvizo.client.AcpEJBObject;
import zenvizo.client.AcpHomeHandle;
import zenvizo.connector.AcpConnection;
import zenvizo.connector.AcpRecordFactory;

/**
 * ACP client stub for ZenvizoManagement. Every method packs its arguments and forwards them by
 * method name through execute to the URL held by the base class.
 */
public class ZenvizoManagementAcpStub extends AcpEJBObject implements
    ZenvizoManagement {

  /**
   * Leaves the inherited connection, interaction and record factory as AcpEJBObject's constructor
   * sets them.
   */
  public ZenvizoManagementAcpStub(String acpUrl, AcpHomeHandle ahh) {
    super(acpUrl, ahh);
  }

  /**
   * The connection, interaction and record factory fields are inherited; the home stub passes its
   * own here so the bean works over them.
   */
  public ZenvizoManagementAcpStub(String acpUrl, AcpHomeHandle ahh,
      AcpConnection conn, Interaction interact, AcpRecordFactory rfact) {
    // The assignments come after super, so they replace whatever the base constructor put in those
    // fields.
    super(acpUrl, ahh);
    connection = conn;
    this.interact = interact;
    this.rfact = rfact;
  }

  public Object invoke(String name, String operation, Object[] params, String[] signature)
      throws MBeanException, InstanceNotFoundException, ReflectionException,
      RemoteException {
    // The try covers building the arrays as well as the call, but only execute and the return cast
    // can actually throw here.
    try {
      // Types and values are parallel arrays, so c[i] must describe o[i]. The remote side resolves
      // the overload from these types, so a null value still carries its declared type. A String
      // in c[0] selects this overload over the ObjectName one.
      Class c[] = new Class[4];
      Object[] o = new Object[4];
      c[0] = String.class;
      o[0] = name;
      c[1] = String.class;
      o[1] = operation;
      c[2] = Object[].class;
      o[2] = params;
      c[3] = String[].class;
      o[3] = signature;
      return this.execute(getUrl(), "invoke", c, o);
    } catch (Exception ex2) {
      // Declared checked exceptions are rethrown as they are. Everything else, runtime exceptions
      // included, is wrapped in a RemoteException with an empty message, so changing this list
      // changes what callers can catch.
      if (ex2 instanceof MBeanException) {
        throw (MBeanException) ex2;
      } else if (ex2 instanceof InstanceNotFoundException) {
        throw (InstanceNotFoundException) ex2;
      } else if (ex2 instanceof ReflectionException) {
        throw (ReflectionException) ex2;
      } else if (ex2 instanceof RemoteException) {
        throw (RemoteException) ex2;
      } else {
        throw new RemoteException("", ex2);
      }
    }
  }

  /**
   * A null name is still sent typed as ObjectName, so the remote side picks this overload and not
   * the String one.
   */
  public Object invoke(ObjectName name, String operation, Object[] params,
      String[] signature) throws InstanceNotFoundException, MBeanException,
      ReflectionException, RemoteException {
    try {
      Class c[] = new Class[4];
      Object[] o = new Object[4];
      // ObjectName as the first type selects the standard Management overload on the remote side.
      c[0] = ObjectName.class;
      o[0] = name;
      c[1] = String.class;
      o[1] = operation;
      c[2] = Object[].class;
      o[2] = params;
      c[3] = String[].class;
      o[3] = signature;
      return this.execute(getUrl(), "invoke", c, o);
    } catch (Exception ex2) {
      // InstanceNotFoundException, MBeanException and ReflectionException are sibling JMException
      // subclasses, so the order of these checks does not change which branch runs.
      if (ex2 instanceof InstanceNotFoundException) {
        throw (InstanceNotFoundException) ex2;
      } else if (ex2 instanceof MBeanException) {
        throw (MBeanException) ex2;
      } else if (ex2 instanceof ReflectionException) {
        throw (ReflectionException) ex2;
      } else if (ex2 instanceof RemoteException) {
        throw (RemoteException) ex2;
      } else {
        throw new RemoteException("", ex2);
      }
    }
  }

  /**
   * Only RemoteException is declared here, so any other failure, including a reply that is not a
   * String, reaches the caller wrapped in a RemoteException.
   */
  public String getDefaultDomain() throws RemoteException {
    try {
      // Null types and values tell execute that the call has no arguments.
      return (String) execute(getUrl(), "getDefaultDomain", null, null);
    } catch (Exception ex) {
      if (ex instanceof RemoteException) {
        throw (RemoteException) ex;
      } else {
        throw new RemoteException("", ex);
      }
    }
  }

  /**
   * A null name is still sent with its declared ObjectName type; what it means is up to the remote
   * side.
   */
  public boolean isRegistered(ObjectName name) throws RemoteException {
    try {
      Class c[] = new Class[1];
      Object[] o = new Object[1];
      c[0] = ObjectName.class;
      o[0] = name;
      // The reply arrives as a String. parseBoolean is true only for "true" in any letter case, so
      // null or any other text reads as not registered.
      String obj = (String) execute(getUrl(), "isRegistered", c, o);
      return Boolean.parseBoolean(obj);
    } catch (Exception ex) {
      if (ex instanceof RemoteException) {
        throw (RemoteException) ex;
      } else {
        throw new RemoteException("", ex);
      }
    }
  }

  /**
   * A null reply passes the cast and is returned as null, not as an empty AttributeList.
   */
  public AttributeList getAttributes(ObjectName name, String[] attributes)
      throws InstanceNotFoundException, ReflectionException, RemoteException {
    try {
      Class c[] = new Class[2];
      Object[] o = new Object[2];
      c[0] = ObjectName.class;
      o[0] = name;
      c[1] = String[].class;
      o[1] = attributes;
      // A reply of another type fails the cast with ClassCastException, which the catch below
      // wraps in a RemoteException.
      AttributeList obj = (AttributeList) execute(getUrl(), "getAttributes", c, o);
      return obj;
    } catch (Exception ex) {
      if (ex instanceof InstanceNotFoundException) {
        throw (InstanceNotFoundException) ex;
      } else if (ex instanceof ReflectionException) {
        throw (ReflectionException) ex;
      } else if (ex instanceof RemoteException) {
        throw (RemoteException) ex;
      } else {
        throw new RemoteException("", ex);
      }
    }
  }

  /**
   * The reply is returned uncast, so the caller gets whatever type the remote side sent for the
   * attribute.
   */
  public Object getAttribute(ObjectName name, String attribute) throws MBeanException,
      AttributeNotFoundException, InstanceNotFoundException,
      ReflectionException, RemoteException {
    try {
      Class c[] = new Class[2];
      Object[] o = new Object[2];
      c[0] = ObjectName.class;
      o[0] = name;
      c[1] = String.class;
      o[1] = attribute;
      return execute(getUrl(), "getAttribute", c, o);
    } catch (Exception ex) {
      // AttributeNotFoundException and InstanceNotFoundException are both OperationsException
      // subclasses, but neither extends the other, so each one reaches its own branch.
      if (ex instanceof MBeanException) {
        throw (MBeanException) ex;
      } else if (ex instanceof AttributeNotFoundException) {
        throw (AttributeNotFoundException) ex;
      } else if (ex instanceof InstanceNotFoundException) {
        throw (InstanceNotFoundException) ex;
      } else if (ex instanceof ReflectionException) {
        throw (ReflectionException) ex;
      } else if (ex instanceof RemoteException) {
        throw (RemoteException) ex;
      } else {
        throw new RemoteException("", ex);
      }
    }
  }

  /**
   * The returned list comes from the remote side and can hold fewer attributes than were sent if
   * some could not be set.
   */
  public AttributeList setAttributes(ObjectName name, AttributeList attributes)
      throws InstanceNotFoundException, ReflectionException, RemoteException {
    try {
      Class c[] = new Class[2];
      Object[] o = new Object[2];
      c[0] = ObjectName.class;
      o[0] = name;
      c[1] = AttributeList.class;
      o[1] = attributes;
      AttributeList obj = (AttributeList) execute(getUrl(), "setAttributes", c, o);
      return obj;
    } catch (Exception ex) {
      if (ex instanceof InstanceNotFoundException) {
        throw (InstanceNotFoundException) ex;
      } else if (ex instanceof ReflectionException) {
        throw (ReflectionException) ex;
      } else if (ex instanceof RemoteException) {
        throw (RemoteException) ex;
      } else {
        throw new RemoteException("", ex);
      }
    }
  }

  public void setAttribute(ObjectName name, Attribute attribute)
      throws InstanceNotFoundException, AttributeNotFoundException,
      InvalidAttributeValueException, MBeanException, ReflectionException,
      RemoteException {
    try {
      Class c[] = new Class[2];
      Object[] o = new Object[2];
      c[0] = ObjectName.class;
      o[0] = name;
      c[1] = Attribute.class;
      o[1] = attribute;
      // The reply is ignored; only a thrown exception reports a failure.
      execute(getUrl(), "setAttribute", c, o);
    } catch (Exception ex) {
      // InvalidAttributeValueException is also an OperationsException sibling, so checking it
      // after the not-found cases loses nothing.
      if (ex instanceof InstanceNotFoundException) {
        throw (InstanceNotFoundException) ex;
      } else if (ex instanceof AttributeNotFoundException) {
        throw (AttributeNotFoundException) ex;
      } else if (ex instanceof InvalidAttributeValueException) {
        throw (InvalidAttributeValueException) ex;
      } else if (ex instanceof MBeanException) {
        throw (MBeanException) ex;
      } else if (ex instanceof ReflectionException) {
        throw (ReflectionException) ex;
      } else if (ex instanceof RemoteException) {
        throw (RemoteException) ex;
      } else {
        throw new RemoteException("", ex);
      }
    }
  }

  /**
   * The cast is to a raw Set, so the element types are never checked here; a wrong element type
   * only shows up when the caller reads it.
   */
  public Set queryNames(ObjectName name, QueryExp query) throws RemoteException {
    try {
      Class c[] = new Class[2];
      Object[] o = new Object[2];
      c[0] = ObjectName.class;
      o[0] = name;
      c[1] = QueryExp.class;
      o[1] = query;
      Set obj = (Set) execute(getUrl(), "queryNames", c, o);
      return obj;
    } catch (Exception ex) {
      if (ex instanceof RemoteException) {
        throw (RemoteException) ex;
      } else {
        throw new RemoteException("", ex);
      }
    }
  }

  /**
   * The return type is Integer, so the int result is boxed back on return.
   */
  public Integer getMBeanCount() throws RemoteException {
    try {
      // Casting to Number accepts a reply of any numeric type. For example, a Long 42 becomes 42,
      // but a Long above Integer.MAX_VALUE wraps to a negative int. A null reply throws
      // NullPointerException, which the catch wraps in a RemoteException.
      return ((Number) execute(getUrl(), "getMBeanCount", null, null)).intValue();
    } catch (Exception ex) {
      if (ex instanceof RemoteException) {
        throw (RemoteException) ex;
      } else {
        throw new RemoteException("", ex);
      }
    }
  }

  /**
   * IntrospectionException is checked first, but it is not a supertype of the other declared
   * exceptions, so the order changes nothing.
   */
  public MBeanInfo getMBeanInfo(ObjectName name) throws IntrospectionException,
      InstanceNotFoundException, ReflectionException, RemoteException {
    try {
      Class c[] = new Class[1];
      Object[] o = new Object[1];
      c[0] = ObjectName.class;
      o[0] = name;
      // A null reply passes the cast and reaches the caller as null.
      return (MBeanInfo) execute(getUrl(), "getMBeanInfo", c, o);
    } catch (Exception ex) {
      if (ex instanceof IntrospectionException) {
        throw (IntrospectionException) ex;
      } else if (ex instanceof InstanceNotFoundException) {
        throw (InstanceNotFoundException) ex;
      } else if (ex instanceof ReflectionException) {
        throw (ReflectionException) ex;
      } else if (ex instanceof RemoteException) {
        throw (RemoteException) ex;
      } else {
        throw new RemoteException("", ex);
      }
    }
  }

  /**
   * Null types and values send a call with no arguments. A reply that is not a
   * ListenerRegistration fails the cast and is wrapped in a RemoteException.
   */
  public ListenerRegistration getListenerRegistry() throws RemoteException {
    try {
      return (ListenerRegistration) execute(getUrl(), "getListenerRegistry",
          null, null);
    } catch (Exception ex) {
      if (ex instanceof RemoteException) {
        throw (RemoteException) ex;
      } else {
        throw new RemoteException("", ex);
      }
    }
  }
}

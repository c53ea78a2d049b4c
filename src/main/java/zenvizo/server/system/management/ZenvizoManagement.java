/*
 * Extends the J2EE Management contract with an invoke variant that names the target MBean by a
 * String and may fail with RemoteException.
 */
package zenvizo.server.system.management;

import java.rmi.RemoteException;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.ReflectionException;
import javax.management.j2ee.Management;

public interface ZenvizoManagement extends Management {
  public Object invoke(String name, String operation, Object[] params,
      String[] signature) throws MBeanException, InstanceNotFoundException,
      ReflectionException, RemoteException;
}

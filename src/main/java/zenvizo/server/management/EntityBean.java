/*
 * Describes one entity bean as a JMX managed object. The constructor builds its MBeanInfo and
 * aborts with IllegalArgumentException on an introspection or naming error. It then derives an
 * ObjectName from the JNDI name, server and owning jar, stores that name back on the runtime bean,
 * and sets a pool name.
 */
package zenvizo.server.management;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;

import zenvizo.server.deploy.runtime.RtEjb;

public class EntityBean extends EJB {
  public EntityBean(MObjectRegistration mor, RtEjb ejb) {
    super(mor, ejb);

    // Configure the MBeanInfo
    MBeanAttributeInfo[] attr = createAttributeArray(null);
    MBeanConstructorInfo[] constr = new MBeanConstructorInfo[1];
    constr[0] = new MBeanConstructorInfo("", getClass().getConstructors()[0]);
    MBeanOperationInfo[] oper = createOperationArray(null);
    String descr = ejb.getServerObject().getDescription();
    // A bean without a description is described simply as "Entity".
    if (descr == null) descr = "Entity";
    MBeanInfo mbi = new MBeanInfo(getClass().getName(), descr, attr, constr, oper, new MBeanNotificationInfo[0]);
    super.configure(mbi);
    jndiName = ejb.getJndiName();
    if (introspectionError != null) {
      introspectionError.printStackTrace();
      logIntrospectionError(serverName, "EntityBean:" + jndiName);
      throw new IllegalArgumentException(introspectionError.toString());
    }

    // Set the ObjectName
    StringBuffer sb = new StringBuffer(domainName);
    sb.append(":j2eeType=EntityBean,name=");
    sb.append(fixName(jndiName));
    sb.append(",J2EEServer=").append(serverName);
    String ejbModule = ejb.getRtJar().getUnixPath().replace(':', '|');
    // The EJBModule value uses the same path/module-id form as the module's own name, for example
    // C|/a.jar/2 for path "C:/a.jar" with module id 2.
    sb.append(",EJBModule=").append(ejbModule).append('/').append(ejb.getRtJar().getModuleId());
    try {
      setName(new ObjectName(sb.toString()));
    }
    catch (Exception x) {
      logNameError(x);
      throw new IllegalArgumentException(x.toString());
    }
    ejb.setObjectName(getName());

    // Pool name
    sb = new StringBuffer("*ready*");
    // The pool name is the JNDI name prefixed with "*ready*", for example "*ready*ejb/Order" for
    // JNDI name "ejb/Order".
    sb.append(jndiName);
    poolName = sb.toString();

  }

}

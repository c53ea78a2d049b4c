/*
 * Abstract base for deployed modules that appends a read-only javaVMs attribute to the inherited
 * attribute list; getJavaVMs asks the owning J2EEServer for its JVM names and returns only the
 * first.
 */
package zenvizo.server.management;

import javax.management.MBeanAttributeInfo;
import javax.management.ObjectName;

public abstract class J2EEModule extends J2EEDeployedObject
{
  static final MBeanAttributeInfo[] attrMod=
  {
    new MBeanAttributeInfo("javaVMs","javax.management.ObjectName",LocalizedMessages.getString("EJBModule.attr.javaVMs"),true,false,false),
  };

  public J2EEModule(MObjectRegistration mor)
  {
    super(mor);
    subBAI.add(attrMod);
  }

  public ObjectName getJavaVMs()
  {
    ObjectName[] vms=mObjectRegistration.getJ2EEServer().getJavaVMs();
    return vms[0];
  }

}

/*
 * Abstract JMX base for deployed objects that contributes a deployment-descriptor attribute and a
 * server attribute naming the J2EEServer bean of the object's registration.
 */
package zenvizo.server.management;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;

public abstract class J2EEDeployedObject extends StateManagement
{
  static final MBeanAttributeInfo attrDO[] =
  {
    new MBeanAttributeInfo ("deployementDescriptor",
			    "java.lang.String",
			    LocalizedMessages.getString ("common.deployed.deployementDescriptor"),
			    true, false, false),
    new MBeanAttributeInfo ("server",
			    "javax.management.ObjectName",
			    "Name of the J2EEServer this object is registered under",
			    true, false, false)
  };

  // M-Bean operations
  static final MBeanOperationInfo operDO[] = {};


	// CONSTRUCTOR

	public J2EEDeployedObject(MObjectRegistration mor)
	{
		// attrDO is stacked onto subBAI right after the parent sets it up, so subclasses add their
		// attributes above it.
		super(mor);
    // Add the attribute array bottom to top
    subBAI.add(attrDO);
	}

	abstract public String getDeployementDescriptor();

  public synchronized ObjectName getServer()
  {
  	// Resolved through the registration on every call rather than cached.
  	return mObjectRegistration.getJ2EEServer().getName();
  }
}

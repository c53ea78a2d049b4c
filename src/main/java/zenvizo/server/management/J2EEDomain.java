/*
 * Exposes a domain-level management bean whose metadata lists two read-only attributes,
 * deployedObjects and servers, built from localized descriptions. Construction configures the
 * bean, points the inherited target at the running ZenvizoServer and names the bean from that
 * server's "domain" object name; a naming failure is logged and stored in error. One J2EEServer is
 * then attached through addJ2EEServer, which fills the single server slot. getDeployedObjects
 * delegates to that server, so addJ2EEServer must be called first. Update events are accepted and
 * ignored.
 */
package zenvizo.server.management;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;

import zenvizo.server.deploy.runtime.ZenvizoServer;

public class J2EEDomain extends ManagedObject implements UpdateListener
{
  /**
   * Holds exactly one entry; it is allocated only when introspection and naming succeed, and
   * addJ2EEServer fills it.
   */
  ObjectName[] servers;
  J2EEServer j2eeServer;

  static final MBeanAttributeInfo[] attrDomain=
  {
    new MBeanAttributeInfo("deployedObjects","javax.management.ObjectName[]",LocalizedMessages.getString("J2EEDomain.attr.deployedObjects"),true,false,false),
    new MBeanAttributeInfo("servers","javax.management.ObjectName[]",LocalizedMessages.getString("J2EEDomain.attr.servers"),true,false,false),
  };

  public J2EEDomain(MObjectRegistration mor)
  {
    super(mor);

    MBeanInfo mbi;

    String descr=LocalizedMessages.getString("J2EEDomain.descr");
    MBeanAttributeInfo[] attr=createAttributeArray(attrDomain);
    MBeanConstructorInfo[] constr=new MBeanConstructorInfo[1];
    // The bean advertises whichever public constructor reflection lists first; this class declares
    // one.
    constr[0]=new MBeanConstructorInfo("",getClass().getConstructors()[0]);

    mbi=new MBeanInfo(getClass().getName(),descr,attr,constr,new MBeanOperationInfo[]{},new MBeanNotificationInfo[]{});
    super.configure(mbi);

    ZenvizoServer js=manager.getZenvizoServer();

    target=js;

    if (introspectionError!=null)
    {
      introspectionError.printStackTrace();
      logIntrospectionError(domainName,"J2EEDomain");
    }
    else
    {
      try
      {
        setName(js.getObjectName("domain"));
      }
      catch (Exception x)
      {
        logNameError(x);
        error=x;
        // Returning here skips allocating servers, so the domain stays unnamed with error set.
        return;
      }

      servers=new ObjectName[1];
    }
  }

  public void updated(UpdateEvent upd)
  {
  }

  /**
   * Overwrites the single slot, so a second call replaces the first server rather than adding one.
   */
  public void addJ2EEServer(J2EEServer srv)
  {
    j2eeServer=srv;
    servers[0]=j2eeServer.getName();
  }

  public ObjectName[] getDeployedObjects()
  {
    return j2eeServer.getDeployedObjects();
  }

  public ObjectName[] getServers()
  {
    return servers;
  }
}

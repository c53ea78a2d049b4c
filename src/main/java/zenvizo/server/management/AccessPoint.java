/*
 * Wraps either a server configuration or an object registry as a management object whose only
 * attribute is a read-only url. Each constructor takes the description and a protocol tag from the
 * concrete type of its argument, with a localized default when the description is missing. The
 * shared initialize step looks up the URL for that protocol, builds the MBeanInfo, configures the
 * object and gives it a JMX name keyed by the protocol and server. Start and stop do no work
 * beyond checking, and for start changing, the inherited state.
 */
package zenvizo.server.management;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;

import zenvizo.server.deploy.runtime.AcpServerConfig;
import zenvizo.server.deploy.runtime.CosObjectRegistry;
import zenvizo.server.deploy.runtime.ObjectRegistry;
import zenvizo.server.deploy.runtime.RmiObjectRegistry;
import zenvizo.server.deploy.runtime.ServerConfig;

/**
 * AccessPoint manageable object.
 * It represents a server configuration or an object registry.
 * It supplies only the <b>URL</b> attribute.
 */

public class AccessPoint extends StateManagement
{
   /**
    * Description placed in the MBeanInfo; when the wrapped object has none, a localized default
    * for its kind is used instead.
    */
   String descr;
   String url;
   /**
    * Protocol tag ("acp", "rmi" or "iiop") used both to fetch the URL from the manager and as the
    * name key of the object name.
    */
   String proto;

   /**
    * One attribute, readable but not writable and not an "is" getter, served by getUrl.
    */
   static final MBeanAttributeInfo[] attrAPoint =
   {
        new MBeanAttributeInfo("url","java.lang.String",
                        LocalizedMessages.getString("AccessPoint.attr.url"),
                        true,false,false),
   };

   public AccessPoint(MObjectRegistration mor, ServerConfig srv)
   {
      super(mor);
      descr = srv.getDescription();
      if(descr == null)
         descr = LocalizedMessages.getString("AccessPoint.acp.descr");
      if(srv instanceof AcpServerConfig)
         proto = "acp";
      initialize(srv);
   }

   public AccessPoint(MObjectRegistration mor, ObjectRegistry or)
   {
      super(mor);
      descr = or.getDescription();
      if(or instanceof RmiObjectRegistry)
      {
         proto = "rmi";
         if(descr == null)
            descr = LocalizedMessages.getString("AccessPoint.rmi.descr");
      }
      else if(or instanceof CosObjectRegistry)
      {
         proto = "iiop";
         if(descr == null)
            descr = LocalizedMessages.getString("AccessPoint.iiop.descr");
      }
      initialize(or);
   }

// common code
   private void initialize(Object object)
   {
// url
      url = manager.getUid(proto);

      setTarget(object);
// info
      MBeanAttributeInfo[] attr = createAttributeArray(attrAPoint);
      MBeanConstructorInfo[] constr = new MBeanConstructorInfo[1];
      // Constructor info is taken from the first entry that reflection returns, and
      // getConstructors gives no guaranteed order between the two constructors.
      constr[0] = new MBeanConstructorInfo("", getClass().getConstructors()[0]);
      MBeanOperationInfo[] oper = createOperationArray(null);
      MBeanInfo mbi = new MBeanInfo(getClass().getName(), descr,
                                    attr, constr, oper, new MBeanNotificationInfo[0]);
// start object
      super.configure(mbi);

      // An introspection failure from configure is printed, logged under the server name and
      // "AccessPoint-<proto>", and rethrown so the constructor fails.
      if(introspectionError != null)
      {
         introspectionError.printStackTrace();
         logIntrospectionError(serverName,"AccessPoint-"+proto);
         throw new IllegalArgumentException(introspectionError.toString());
      }

// set name.
      StringBuffer sb = new StringBuffer(domainName);
      // For example, domain "d", protocol "rmi" and server "s" give
      // "d:j2eeType=AccessPoint,name=rmi,J2EEServer=s".
      sb.append(':').append("j2eeType=AccessPoint,name=");
      sb.append(proto).append(",J2EEServer=");
      sb.append(serverName);
      try
      {
         setName(new ObjectName(sb.toString()));
      }
      catch(Exception x)
      {
         // A malformed name is logged and turned into an IllegalArgumentException, so the
         // constructor fails here as well.
         logNameError(x);
         throw new IllegalArgumentException(x.toString());
      }
   }

   public String getUrl()
   {
      return url;
   }

   @Override
   public synchronized void start()
      throws Exception
   {
      // Start is allowed only from STOPPED or FAILED; any other state is reported by its name in
      // the exception.
      if((state != STOPPED) && (state != FAILED))
         throw new IllegalStateException(stateNames[state]);
      state = RUNNING;
   }

   @Override
   public synchronized void startRecursive()
      throws Exception
   {
      // Nothing sits beneath an access point, so the recursive start is the same as start.
      start();
   }

   @Override
   public synchronized void stop()
      throws Exception
   {
      // Stop only checks that the state is RUNNING and throws with the state name otherwise.
      if(state != RUNNING)
         throw new IllegalStateException(stateNames[state]);
   }
}

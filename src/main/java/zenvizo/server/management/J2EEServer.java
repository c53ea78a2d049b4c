/*
 * Exposes the running server as a management bean and keeps the registry of managed objects built
 * from runtime update events. The constructor builds metadata from the attribute and operation
 * tables, names the bean and registers one JVM object. updated dispatches on event type and source
 * class, creating, registering, indexing or removing applications, connector resources and their
 * factories, JDBC and JMS resources, access points, and the log, print and scheduler modules. The
 * synchronized maps feed the name getters through getObjectNames, which flattens the nested
 * resources map. Trace settings are read and written under the shared "config" lock.
 */
package zenvizo.server.management;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ObjectName;

import zenvizo.scheduler.QuartzServer;
import zenvizo.server.deploy.runtime.AcpServerConfig;
import zenvizo.server.deploy.runtime.EnterpriseApplication;
import zenvizo.server.deploy.runtime.JdbcResource;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.server.deploy.runtime.Jms;
import zenvizo.server.deploy.runtime.LogConfig;
import zenvizo.server.deploy.runtime.ObjectRegistry;
import zenvizo.server.deploy.runtime.PrintServerConfig;
import zenvizo.server.deploy.runtime.RtConnector;
import zenvizo.server.deploy.runtime.ServerConfig;

import tyrex.concurrency.LockMode;
import tyrex.concurrency.LockNotHeldException;
import tyrex.concurrency.LockSet;

public class J2EEServer extends StateManagement implements UpdateListener
{
  static final int SPECIFIC_ATTRS=10;

  static final String serverVendor="Sample Labs www.samplelabs.example / www.appserver.example";
  static final String serverVersion="3.0";
  /**
   * Maps a category key ("jdbcDataSources", "jcaResources" or "jmsResources") to its sub-map, so
   * getResources lists the names of the objects in every sub-map.
   */
  Map resources;
  /**
   * Keyed by each JDBCResource's ObjectName.
   */
  Map jdbcDataSources;
  /**
   * Keyed by the Jms runtime name, not an ObjectName; listing still works because getObjectNames
   * reads sub-map values.
   */
  Map jmsResources;
  /**
   * Keyed by the connector's Unix path; one JCAResource per path can hold several connection
   * factories.
   */
  Map jcaResources;
  /**
   * Keyed by ObjectName. getObjectNames returns these keys directly and would treat any other key
   * as a nested map, so every key here must be an ObjectName.
   */
  Map deployedObjects;
  Map accessPoints;
  LogModule logModule;
  PrintServerModule prtModule;
  QuartzScheduler quartzScheduler;
  ObjectName[] nodes;
  ObjectName[] javaVMs;
  ObjectName logger;
  /**
   * Shared lock named "config" from the manager; the trace getters take it in read mode and
   * setTraceLevel in write mode.
   */
  LockSet configLock=manager.getLock("config");

  static int acpServer=0;
  static int unkServer=0;

  /**
   * Only traceLevel is writable. serverVersion and version share a description key, and getVersion
   * returns the same value as getServerVersion.
   */
  static final MBeanAttributeInfo[] attrSrv=
  {
    new MBeanAttributeInfo("deployedObjects","javax.management.ObjectName[]",LocalizedMessages.getString("J2EEServer.attr.deployedObjects"),true,false,false),
    new MBeanAttributeInfo("resources","javax.management.ObjectName[]",LocalizedMessages.getString("J2EEServer.attr.resources"),true,false,false),
    new MBeanAttributeInfo("licenseServer","java.lang.String",LocalizedMessages.getString("J2EEServer.attr.license"),true,false,false),
    new MBeanAttributeInfo("temporaryLicense","java.lang.String",LocalizedMessages.getString("J2EEServer.attr.temporary-license"),true,false,false),
    new MBeanAttributeInfo("licenseCategory","java.lang.String",LocalizedMessages.getString("J2EEServer.attr.category"),true,false,false),
    new MBeanAttributeInfo("serverVersion","java.lang.String",LocalizedMessages.getString("J2EEServer.attr.version"),true,false,false),
    new MBeanAttributeInfo("serverName","java.lang.String",LocalizedMessages.getString("J2EEServer.attr.name"),true,false,false),
    new MBeanAttributeInfo("serverDomain","java.lang.String",LocalizedMessages.getString("J2EEServer.attr.domain"),true,false,false),
    new MBeanAttributeInfo("zenvizoBase","java.lang.String",LocalizedMessages.getString("J2EEServer.attr.base"),true,false,false),
    new MBeanAttributeInfo("javaVMs","javax.management.ObjectName[]",LocalizedMessages.getString("J2EEServer.attr.javaVMs"),true,false,false),
    new MBeanAttributeInfo("serverVendor","java.lang.String",LocalizedMessages.getString("J2EEServer.attr.serverVendor"),true,false,false),
    new MBeanAttributeInfo("accessPoints","javax.management.ObjectName[]",LocalizedMessages.getString("J2EEServer.attr.serverAccessPoints"),true,false,false),
    new MBeanAttributeInfo("logger","javax.management.ObjectName",LocalizedMessages.getString("J2EEServer.attr.logger"),true,false,false),
    new MBeanAttributeInfo("traceFile","java.lang.String",LocalizedMessages.getString("J2EEServer.attr.traceFile"),true,false,false),
    new MBeanAttributeInfo("version","java.lang.String",LocalizedMessages.getString("J2EEServer.attr.version"),true,false,false),
    new MBeanAttributeInfo("traceLevel","java.lang.Integer",LocalizedMessages.getString("J2EEServer.attr.traceLevel"),true,true,false),
  };

  /**
   * Both operations take no parameters and are served by reconfigure and reloadDE below.
   */
  static final MBeanOperationInfo[] operSrv=
  {
    new MBeanOperationInfo("reconfigure",LocalizedMessages.getString("J2EEServer.reconfig.descr"),new MBeanParameterInfo[]{},"java.lang.Void",MBeanOperationInfo.ACTION),
    new MBeanOperationInfo("reloadDE",LocalizedMessages.getString("J2EEServer.reloadDE.descr"),new MBeanParameterInfo[]{},"java.lang.Void",MBeanOperationInfo.ACTION),
  };

  public J2EEServer(MObjectRegistration mor)
  {
    super(mor);
    // Synchronized wrappers let getObjectNames lock each map while iterating, as the
    // synchronizedMap contract requires, while updated() changes them from other threads.
    deployedObjects=Collections.synchronizedMap(new HashMap());
    resources=Collections.synchronizedMap(new HashMap());
    jdbcDataSources=Collections.synchronizedMap(new HashMap());
    jcaResources=Collections.synchronizedMap(new HashMap());
    jmsResources=Collections.synchronizedMap(new HashMap());
    // Sub-maps are stored by reference, so later puts into jdbcDataSources, jcaResources or
    // jmsResources show up through resources.
    resources.put("jdbcDataSources",jdbcDataSources);
    resources.put("jcaResources",jcaResources);
    resources.put("jmsResources",jmsResources);
    accessPoints=Collections.synchronizedMap(new HashMap());

    MBeanInfo mbi;

    ZenvizoServer js=manager.getZenvizoServer();

    target=js;

    MBeanAttributeInfo[] attr=createAttributeArray(attrSrv);
    MBeanConstructorInfo[] constr=new MBeanConstructorInfo[1];
    constr[0]=new MBeanConstructorInfo("",getClass().getConstructors()[0]);
    MBeanOperationInfo[] oper=createOperationArray(operSrv);


    // The bean description comes from the server runtime rather than a localized string.
    mbi=new MBeanInfo(getClass().getName(),js.getDescription(),attr,constr,oper,new MBeanNotificationInfo[]{});
    super.configure(mbi);

    if (introspectionError!=null)
    {
      introspectionError.printStackTrace();
      logIntrospectionError(serverName,"J2EEServer");
    }
    else
    {
      try
      {
        // Named from the runtime's "server" object name; on failure the error is recorded and no
        // JVM object is created.
        setName(js.getObjectName("server"));
      }
      catch (Exception x)
      {
        logNameError(x);
        error=x;
        return;
      }

      // Create JVMs node

      javaVMs=new ObjectName[1];

      try
      {
        // One JVM is modelled. If construction or getName throws, javaVMs[0] stays null; if only
        // register throws, the name is kept. Either way the exception is swallowed.
        JVM jvm=new JVM(mObjectRegistration);

        javaVMs[0]=jvm.getName();
        mObjectRegistration.register(jvm);
      }
      catch (Exception x)
      {
      }
    }
  }

  /**
   * The source's runtime class picks the managed-object type, and the event type picks create,
   * remove, rebuild or record handling; any other event type is ignored.
   */
  public void updated(UpdateEvent evt)
  {
    int type=evt.getType();
    Object src=evt.getSource();
    ManagedObject mo=null;
    ManagedObject amo;

    // 1: creation, 6: creation error
    if ((type==UpdateEvent.CREATED) || (type==UpdateEvent.FAILED))
    {
      if (src instanceof EnterpriseApplication)
      {
        EnterpriseApplication ea=(EnterpriseApplication) src;
        J2EEApplication app=new J2EEApplication(mObjectRegistration,ea);

        // A failed creation still registers the application, marked FAILED with the event detail
        // as its failure, so the failure stays visible through management.
        if (type==UpdateEvent.FAILED)
        {
          app.setState(FAILED);
          app.setFailure(evt.getDetail());
        }
        else
        {
          app.setState(evt.getState());
        }

        deployedObjects.put(app.getName(),app);
        mObjectRegistration.register(app);
      }
      else if (src instanceof RtConnector)
      {
        RtConnector rtc=(RtConnector) src;
        ResourceAdapterModule con=null;
        // Several connection factories can share one connector path. The resource and its
        // ResourceAdapterModule are created only for the first event on a path; each later event
        // only adds a factory.
        JCAResource jca=(JCAResource) jcaResources.get(rtc.getUnixPath());

        if (jca==null)
        {
          jca=new JCAResource(mObjectRegistration,rtc);
          // The resource always takes the event state, even on FAILED; only the module records the
          // failure.
          jca.setState(evt.getState());
          jcaResources.put(rtc.getUnixPath(),jca);
          mObjectRegistration.register(jca);

          con=new ResourceAdapterModule(mObjectRegistration,jca);

          if (type==UpdateEvent.FAILED)
          {
            con.setState(FAILED);
            con.setFailure(evt.getDetail());
          }
          else
          {
            con.setState(evt.getState());
          }
          jca.setResourceAdapterModule(con);
          deployedObjects.put(con.getName(),con);
          mObjectRegistration.register(con);
        }

        // A factory is created for every connector event, including failed ones and those that
        // reuse an existing resource.
        JCAConnectionFactory cf=new JCAConnectionFactory(mObjectRegistration,jca,rtc);
        cf.setState(evt.getState());
        mObjectRegistration.register(cf);
      }
      else if (src instanceof JdbcResource)
      {
        JdbcResource res=(JdbcResource) src;
        // Keyed by its ObjectName, which the REMOVED branch recomputes from the runtime object
        // with createObjectName.
        JDBCResource jdbcRes=new JDBCResource(mObjectRegistration,res);
        mObjectRegistration.register(jdbcRes);
        jdbcDataSources.put(jdbcRes.getName(),jdbcRes);

        if (type==UpdateEvent.FAILED)
        {
          jdbcRes.setState(FAILED);
          jdbcRes.setFailure(evt.getDetail());
        }
        else
        {
          jdbcRes.setState(evt.getState());
        }
      }
      else if (src instanceof Jms)
      {
        Jms res=(Jms) src;
        JMSResource jmsRes=new JMSResource(mObjectRegistration,res);
        mObjectRegistration.register(jmsRes);
        // Keyed by the runtime name, which is what the REMOVED branch looks up.
        jmsResources.put(res.getName(),jmsRes);

        if (type==UpdateEvent.FAILED)
        {
          jmsRes.setState(FAILED);
          jmsRes.setFailure(evt.getDetail());
        }
        else
        {
          jmsRes.setState(evt.getState());
        }
      }
      else if ((src instanceof ServerConfig) || (src instanceof ObjectRegistry))
      {
        if (src instanceof AcpServerConfig)
        {
          ServerConfig srv=(ServerConfig) src;

          mo=new AccessPoint(mObjectRegistration,srv);
        }
        else if (src instanceof ObjectRegistry)
        {
          // Registry sources also become access points, through the AccessPoint constructor that
          // takes an ObjectRegistry.
          ObjectRegistry or=(ObjectRegistry) src;

          mo=new AccessPoint(mObjectRegistration,or);
        }

        // Access points are keyed by ObjectName and listed directly by getAccessPoints. Another
        // server configuration has none.
        if (mo != null)
        {
          accessPoints.put(mo.getName(),mo);
          mObjectRegistration.register(mo);
        }
      }
      else if (src instanceof LogConfig)
      {
        logModule=new LogModule(mObjectRegistration,(LogConfig) src);
        // tryUnregister runs before register, so a log module recreated by a later creation event
        // can take the name again; the print module below follows the same sequence.
        mObjectRegistration.tryUnregister(logModule);
        mObjectRegistration.register(logModule);
      }
      else if (src instanceof PrintServerConfig)
      {
        prtModule=new PrintServerModule(mObjectRegistration,(PrintServerConfig) src);
        // Only a FAILED event sets state and failure here; a successful creation leaves the
        // module's state as constructed.
        if (type==UpdateEvent.FAILED)
        {
          prtModule.setState(FAILED);
          prtModule.setFailure(evt.getDetail());
        }

        mObjectRegistration.tryUnregister(prtModule);
        mObjectRegistration.register(prtModule);
      }
      else if (src instanceof QuartzServer)
      {
        // The scheduler is built from the registration alone; the QuartzServer source is not
        // passed in.
        quartzScheduler=new QuartzScheduler(mObjectRegistration);
        mObjectRegistration.register(quartzScheduler);
      }
    }
    // 2: deletion
    else if (type==UpdateEvent.REMOVED)
    {
      if (src instanceof EnterpriseApplication)
      {
        EnterpriseApplication ea=(EnterpriseApplication) src;

        // Only the map entry is removed here; the shared unregister step at the end of this branch
        // does the rest. The runtime's ObjectName must equal the name the J2EEApplication was
        // stored under, or nothing is found.
        mo=(ManagedObject) deployedObjects.remove(ea.getObjectName());
      }
      else if (src instanceof RtConnector)
      {
        RtConnector rtc=(RtConnector) src;

        JCAResource jca=(JCAResource) jcaResources.get(rtc.getUnixPath());
        // The factory is found by canonical JNDI name within the resource for this connector path.
        JCAConnectionFactory cf=jca.removeConnectionFactory(rtc.getCanonicalJndiName());
        mObjectRegistration.unregister(cf);

        // When the last factory goes, the resource, its map entry and its ResourceAdapterModule
        // are removed together, mirroring how all three are created with the first factory.
        if (jca.getConnectionFactoriesNumber()==0)
        {
          mObjectRegistration.unregister(jca);
          jcaResources.remove(rtc.getUnixPath());

          ResourceAdapterModule ram=(ResourceAdapterModule) deployedObjects.remove(jca.getResourceAdapterModule().getName());
          ram.remove();
          mObjectRegistration.unregister(ram);
          // mo stays null, so the common unregister step does nothing more for connectors;
          // everything was unregistered above.
          mo=null;
        }
      }
      else if (src instanceof JdbcResource)
      {
        JdbcResource res=(JdbcResource) src;
        // Rebuilds the ObjectName that served as the key when the resource was added.
        ObjectName ron=mObjectRegistration.createObjectName(res);

        JDBCResource jdbcMO=(JDBCResource) jdbcDataSources.remove(ron);
        jdbcMO.remove();
        mo=jdbcMO;
      }
      else if (src instanceof Jms)
      {
        Jms jms=(Jms) src;

        JMSResource res=(JMSResource) jmsResources.remove(jms.getName());
        // JMS resources are destroyed rather than removed before the common unregister step.
        res.destroy();
        mo=res;
      }
      else if (src instanceof ServerConfig)
      {
      }
      else if (src instanceof PrintServerConfig)
      {
        // The print module is unregistered without a remove call, unlike the log and scheduler
        // modules.
        mo=prtModule;
        prtModule=null;
      }
      else if (src instanceof LogConfig)
      {
        if (logModule!=null)
        {
          logModule.remove();
          mo=logModule;
          logModule=null;
        }
      }
      else if (src instanceof QuartzServer)
      {
        quartzScheduler.remove();
        mo=quartzScheduler;
        quartzScheduler=null;
      }

      // Every branch that sets mo relies on this step for unregistration.
      if (mo!=null)
      {
        mObjectRegistration.unregister(mo);
      }
    }
    // 3: reconfiguration
    else if (type==UpdateEvent.UPDATED)
    {
      // Only scheduler reconfiguration is handled: the old scheduler is removed and unregistered,
      // then a fresh one is registered; updates from other sources are ignored.
      if (src instanceof QuartzServer)
      {
        quartzScheduler.remove();
        mObjectRegistration.unregister(quartzScheduler);
        quartzScheduler=new QuartzScheduler(mObjectRegistration);
        mObjectRegistration.register(quartzScheduler);
      }
    }
    // 7: managed object added, carried in the event detail
    else if (type==UpdateEvent.KEEP_RECORD)
    {
      // The event detail carries an already built managed object, stored among the deployed
      // objects under its name and registered.
      amo=(ManagedObject) evt.getDetail();

      deployedObjects.put(amo.getName(),amo);
      mObjectRegistration.register(amo);
    }
    // 8: managed object removed, carried in the event detail
    else if (type==UpdateEvent.DELETE_RECORD)
    {
      amo=(ManagedObject) evt.getDetail();
      // Reverse of KEEP_RECORD: unregister, then drop the map entry by name.
      mObjectRegistration.unregister(amo);
      deployedObjects.remove(amo.getName());
    }
  }

  /**
   * Reads the version key from version.properties on the class path on every call. A missing
   * resource makes load fail on the null stream; the catch swallows it, and the empty Properties
   * falls back to the serverVersion constant, as does a file without the key.
   */
  public synchronized String getServerVersion()
  {
    Properties prop=null;

    try
    {
      InputStream in=getClass().getClassLoader().getResourceAsStream("zenvizo/server/version.properties");
      prop=new Properties();
      try
      {
        prop.load(in);
      }
      finally
      {
        if (in!=null)
        {
          in.close();
        }
      }
    }
    catch (Throwable t)
    {
    }

    if ((prop==null) || (prop.getProperty("version")==null))
    {
      return serverVersion;
    }
    else
    {
      return prop.getProperty("version");
    }
  }

  public synchronized String getZenvizoBase()
  {
    return System.getProperty("zenvizo.base");
  }

  public synchronized String getServerName()
  {
    // The zenvizo.name system property takes precedence over the configured name.
    if (System.getProperty("zenvizo.name")!=null)
    {
      return System.getProperty("zenvizo.name");
    }
    else
    {
      return ((ZenvizoServer) target).getName();
    }
  }

  public synchronized String getServerDomain()
  {
    return ((ZenvizoServer) target).getDomainName();
  }

  /**
   * Returns null while a temporary license is active, meaning a user count above zero, and
   * otherwise the manager's license server URL; getTemporaryLicense covers the other case.
   */
  public synchronized String getLicenseServer()
  {
    if (manager.getTemporaryLicense()>0)
    {
      return null;
    }

    return manager.getLicenseServerUrl();
  }

  public synchronized String getTemporaryLicense()
  {
    if (manager.getTemporaryLicense()>0)
    {
      // Produces text such as "Temporary license for 25 users until yyyy/MM/dd", with the expiry
      // built from getTemporaryLicenseTime as epoch milliseconds.
      SimpleDateFormat sdf=new SimpleDateFormat("yyyy/MM/dd");

      return "Temporary license for "+manager.getTemporaryLicense()+" users until "+sdf.format(new Date(manager.getTemporaryLicenseTime()));
    }
    else
    {
      return null;
    }
  }

  public synchronized String getLicenseCategory()
  {
    return manager.getLicenseCategory();
  }

  /**
   * Returns the one-element array set in the constructor; J2EEModule reads its first slot.
   */
  public synchronized ObjectName[] getJavaVMs()
  {
    return javaVMs;
  }

  public synchronized ObjectName[] getDeployedObjects()
  {
    return getObjectNames(deployedObjects);
  }

  public synchronized ObjectName[] getResources()
  {
    return getObjectNames(resources);
  }

  public synchronized ObjectName[] getAccessPoints()
  {
    return getObjectNames(accessPoints);
  }

  public String getServerVendor()
  {
    return serverVendor;
  }

  /**
   * Keys are either ObjectNames, which are taken as they are, or category keys whose values are
   * sub-maps of managed objects, from which each getName is taken. For resources this yields the
   * name of every JDBC, JCA and JMS object; an empty map yields an empty array.
   */
  private ObjectName[] getObjectNames(Map map)
  {
    ArrayList lst=new ArrayList();

    // Locking the map and then each sub-map follows the synchronizedMap rule for iteration and
    // keeps concurrent updated() calls from changing them mid-walk.
    synchronized (map)
    {
      Iterator it=map.keySet().iterator();

      while (it.hasNext())
      {
        Object o=it.next();
        if (o instanceof ObjectName)
        {
          lst.add(o);
        }
        else
        {
          // Map of maps

          Map sub=(Map) map.get(o);

          synchronized (sub)
          {
            Iterator its=sub.values().iterator();

            while (its.hasNext())
            {
              ManagedObject mo=(ManagedObject) its.next();

              lst.add(mo.getName());
            }
          }
        }
      }
    }

    ObjectName[] on=new ObjectName[lst.size()];
    return (ObjectName[]) lst.toArray(on);
  }

  public String getTraceFile()
  {
    String trace=null;

    // The read lock excludes setTraceLevel's write lock while the value is read; a
    // LockNotHeldException on release is ignored.
    configLock.lock(LockMode.Read);

    trace=manager.getZenvizoServer().getTrace();

    try
    {
      configLock.unlock(LockMode.Read);
    }
    catch (LockNotHeldException x)
    {
    }

    return trace;
  }

  public String getVersion()
  {
    return getServerVersion();
  }

  public int getTraceLevel()
  {
    int traceLevel=0;

    configLock.lock(LockMode.Read);

    traceLevel=manager.getZenvizoServer().getTraceLevel();

    try
    {
      configLock.unlock(LockMode.Read);
    }
    catch (LockNotHeldException x)
    {
    }

    return traceLevel;
  }

  /**
   * Under the write lock, stores the level on the runtime and turns tracing off for 0 and on for
   * any other value, negatives included; the configuration is saved after the lock is released.
   */
  public void setTraceLevel(int l) throws Exception
  {
    configLock.lock(LockMode.Write);

    ZenvizoServer js=manager.getZenvizoServer();
    js.setTraceLevel(l);

    if (l==0)
    {
      manager.getServerTrace().enableTrace(false);
    }
    else
    {
      manager.getServerTrace().enableTrace(true);
    }

    try
    {
      configLock.unlock(LockMode.Write);
    }
    catch (LockNotHeldException x)
    {
    }

    manager.getZenvizoServer().save();
  }

  public ObjectName getLogger()
  {
    // Reads the field once, so a concurrent removal that sets logModule to null between the check
    // and getName cannot cause a null dereference.
    LogModule lm=logModule;
    return (lm==null) ? null : lm.getName();
  }

  /**
   * Reloads the configuration through the manager, then requests garbage collection and
   * finalization, printing each step to standard error.
   */
  public synchronized void reconfigure()
  {
    manager.configure();

    System.err.println("System.gc()");
    System.gc();
    System.err.println("System.runFinalization()");
    System.runFinalization();
  }

  public synchronized void reloadDE()
  {
    manager.reloadDE();
  }

  /**
   * start and startRecursive do nothing, while stop ends the whole JVM with exit status 0.
   */
  public synchronized void start() throws Exception
  {
  }

  public synchronized void startRecursive() throws Exception
  {
  }

  public synchronized void stop() throws Exception
  {
    System.exit(0);
  }

  /**
   * Looks up deployedObjects by ObjectName; returns null for an unknown name.
   */
  Object getDeployedObject(ObjectName on)
  {
    return deployedObjects.get(on);
  }

  public QuartzScheduler getQuartzScheduler()
  {
    return quartzScheduler;
  }
}

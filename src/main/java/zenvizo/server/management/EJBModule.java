/*
 * Exposes a deployed EJB jar as a JMX managed object, and creates, registers and tracks one child
 * managed object for each session, entity and message-driven bean in it, keyed by ObjectName in
 * the ejbs map. The constructor builds the MBeanInfo and derives the module's ObjectName from the
 * jar path, module id and enclosing application, then registers the children. startRecursive and
 * stop walk the same map to start or stop each child and then set this module's state. After
 * construction, updated() handles child create, fail and remove events, and failed() marks an
 * already registered message-driven child as failed.
 */
package zenvizo.server.management;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ObjectName;

import zenvizo.server.DelegateSrv;
import zenvizo.server.deploy.Bean;
import zenvizo.server.deploy.Entity;
import zenvizo.server.deploy.ServerObject;
import zenvizo.server.deploy.Session;
import zenvizo.server.deploy.runtime.EnterpriseApplication;
import zenvizo.server.deploy.runtime.RtEjb;
import zenvizo.server.deploy.runtime.RtEjbJar;
import zenvizo.server.deploy.runtime.RtMessageDriven;
import zenvizo.server.deploy.runtime.RtServerObject;
import zenvizo.util.LogRecord;

import tyrex.concurrency.LockSet;

public class EJBModule extends J2EEModule implements UpdateListener {

  /** Beans. Uses ObjectNames as keys. */
  HashMap ejbs;

  /** Lock for config changes. */
  LockSet configLock;

  // ---------------------------------------------------------------------------

  /** JMX: "ejbs" */
  static final MBeanAttributeInfo attrEjb[] =
      {new MBeanAttributeInfo("ejbs", "javax.management.ObjectName[]", LocalizedMessages.getString("EJBModule.attr.ejbs"), true, false, false)
      };

  /** JMX: "reload" */
  static final MBeanOperationInfo operReload[] = {
      new MBeanOperationInfo("reload", LocalizedMessages.getString("EJBModule.oper.reload"), new MBeanParameterInfo[0], "java.lang.Void", MBeanOperationInfo.ACTION)};

  // ---------------------------------------------------------------------------

  J2EEApplication j2EEApplication;

  // ---------------------------------------------------------------------------

  /** Constructor for local use. */
  public EJBModule(MObjectRegistration mor, RtEjbJar rjar, int st) {
    super(mor);
    // The initial state is set before any child is created, because each create method passes this
    // module's state on to the new child.
    setState(st);

    configLock = manager.getLock("config");
    setTarget(rjar);

    // Configure the MBeanInfo
    MBeanAttributeInfo[] attr = createAttributeArray(attrEjb);
    MBeanConstructorInfo[] constr = new MBeanConstructorInfo[1];
    // Reflection lists only public constructors, and this class has exactly one, so entry 0 is
    // that constructor.
    constr[0] = new MBeanConstructorInfo("", getClass().getConstructors()[0]);
    MBeanOperationInfo[] oper = createOperationArray(operReload);
    String descr = rjar.getEjbJar().getDescription();
    // A jar without a description gets an empty string instead.
    if (descr == null) descr = "";
    MBeanInfo mbi = new MBeanInfo(getClass().getName(), descr, attr, constr, oper, new MBeanNotificationInfo[0]);
    super.configure(mbi);
    String path = rjar.getUnixPath();
    // configure() may record an introspection error; construction then logs it and aborts, so no
    // name is set and no children are registered.
    if (introspectionError != null) {
      introspectionError.printStackTrace();
      logIntrospectionError(serverName, "EJBModule:" + path);
      throw new IllegalArgumentException(introspectionError.toString());
    }

    // Set the ObjectName
    StringBuffer sb = new StringBuffer(domainName);
    sb.append( ':').append("j2eeType=EJBModule,name=");
    // A colon separates the domain from the key properties in an ObjectName, so colons in the path
    // become '|'; for example, path "C:/apps/x.jar" with module id 3 gives name=C|/apps/x.jar/3.
    sb.append(path.replace(':', '|')).append('/').append(rjar.getModuleId());
    EnterpriseApplication ea = rjar.getEnterpriseApplication();
    // The J2EEApplication key is added only when the jar belongs to an enterprise application.
    if (ea != null) {
      sb.append(",J2EEApplication=").append(ea.getUnixPath().replace(':', '|')).append('/');
      sb.append(fixName(ea.getApplicationName()));
    }
    sb.append(",J2EEServer=").append(serverName);
    // A name that ObjectName cannot parse is logged and turned into an IllegalArgumentException.
    try {
      setName(new ObjectName(sb.toString()));
    }
    catch (Exception x) {
      logNameError(x);
      throw new IllegalArgumentException(x.toString());
    }
    rjar.setObjectName(getName());

    // The map must exist before the loops below, because each create method puts its child into
    // it.
    ejbs = new HashMap();

    // Register EJBs
    RtEjb[] eb = rjar.getRtEjb();
    if (eb != null) {
      for (int i = 0; i < eb.length; i++) {
        // Every bean that is not an Entity is registered as a session bean.
        Bean bean = (Bean) eb[i].getServerObject();
        if (bean instanceof Entity) {
          // A failure for one bean is printed and skipped, so the remaining beans are still
          // registered.
          try {
            createEntity(eb[i]);
          }
          catch (Exception x) {
            x.printStackTrace();
          }
        }
        else {
          try {
            createSession(eb[i]);
          }
          catch (Exception x) {
            x.printStackTrace();
          }
        }
      }
    }

    // Register MDBs
    RtMessageDriven[] md = rjar.getRtMessageDriven();
    if (md != null) {
      for (int i = 0; i < md.length; i++) {
        try {
          createMessageDriven(md[i]);
        }
        catch (Exception x) {
          x.printStackTrace();
        }
      }
    }
  }

  // ---------------------------------------------------------------------------

  void setJ2EEApplication(J2EEApplication j2ea) {
    // startRecursive refuses to run while this is still null.
    j2EEApplication = j2ea;
  }

  // ---------------------------------------------------------------------------

  /** JMX: Return Deployment Descriptor. */
  @Override
  public synchronized String getDeployementDescriptor() {
    return "";
  }

  /** JMX: Return J2EEServer. */
  @Override
  public synchronized ObjectName getServer() {
    return mObjectRegistration.getJ2EEServer().getName();
  }

  /** JMX: Return JavaVMs. */
  public synchronized ObjectName getJavaVM() {
    ObjectName[] vms = mObjectRegistration.getJ2EEServer().getJavaVMs();
    // Only the first JavaVM of the server is reported.
    return vms[0];
  }

  /** JMX: start(), invalid. */
  @Override
  public synchronized void start()
      throws Exception {
    // Starting this module on its own is refused; startRecursive is the supported way.
    throw new UnsupportedOperationException("start");
  }

  /** JMX: startRecursive(). */
  @Override
  public synchronized void startRecursive()
      throws Exception {
    Exception error = null;
    int i;
    String jarPath = ((RtEjbJar) target).getName();

    // Jars whose name contains the system path can be neither started nor stopped through JMX.
    if (jarPath.indexOf("zenvizo/server/system") != -1)
      throw new IllegalArgumentException("System Module");
    // only from stopped (3) or failed (4)
    if (state != STOPPED && state != FAILED)
      throw new IllegalStateException(stateNames[state]);
    // parent application must be running (1) or starting (0)
    if (j2EEApplication != null && (j2EEApplication.state == RUNNING || j2EEApplication.state == STARTING))
      ;
    else
      throw new IllegalStateException(LocalizedMessages.getString("ERR.parent-stopped"));

    Iterator it = ejbs.values().iterator();
    boolean started = false;
    // The module is marked running before its children start, and it stays running unless no child
    // started and at least one threw.
    state = RUNNING;
    i = 0;

    while (it.hasNext()) {
      try {
        EJB ejb = (EJB) it.next();
        ejb.start();
        started = true;
        RtServerObject o = (RtServerObject) ejb.getTarget();
        // Start-on-boot beans whose EJB class or one of its superclasses declares
        // javax.ejb.TimedObject get ejbTimeout invoked once with a null Timer.
        if(o.getStartOnBoot()){
          try{
            // The bean class is loaded through the jar's own class loader so that it resolves
            // against the deployed classes.
            ClassLoader cl = o.getServerObject().getJar().getClassLoader();
            boolean found = false;
            if( o.getServerObject() instanceof Bean){
              String ejbClass = ((Bean)o.getServerObject()).getEjbClass();
              Class c = cl.loadClass(ejbClass);
              // Walks the superclass chain but checks only the interfaces each class names
              // directly, so a match is found only where TimedObject itself is listed.
              for (; c!=null && !found; c=c.getSuperclass()){
              Class[] interfaces = c.getInterfaces();
              for (int ii=0; interfaces!=null && ii<interfaces.length;ii++ ){
                if ( interfaces[ii].getName().equals("javax.ejb.TimedObject") ){
                  found = true;
                  break;
                }
              }
              }
            }
            if( found ){
              Object[] params = new Object[] { null };
              // ejbTimeout is invoked with a null Timer; element 1 of the result is treated as a
              // Throwable from the call and is printed.
              Object[] ret = DelegateSrv.executeRmiExecution(o,null,"ejbTimeout(javax.ejb.Timer)",null, params, null);
              if( ret[1] != null ) {
                ((Throwable)ret[1]).printStackTrace();
              }
            }
          }catch(Throwable t){
            t.printStackTrace();
          }
        }
      }
      catch (Exception x) {
        System.err.println("START-EJB MODULE " + x);
        // Only the last exception is kept for the rethrow below.
        error = x;
      }
      i++;
    }
    // Example: with three children where two throw and one starts, the module stays RUNNING and
    // nothing is thrown. A module with no children also stays RUNNING, because error is still
    // null.
    if (!started && error != null) {
      state = FAILED;
      throw error;
    }

    LogRecord logRecord = manager.getLogRecord();
    PrintWriter logWriter = manager.getLogWriter();
    // The log entry is written only when fill reports that the record was filled.
    if (logRecord.fill("info", "manager.start-ejbjar")) {
      logRecord.addField("name", jarPath);
      logWriter.print(logRecord);
      logWriter.flush();
    }

  }

  /** JMX: stop(). */
  @Override
  public synchronized void stop()
      throws Exception {
    Exception error = null;
    int i;
    String jarPath = ((RtEjbJar) target).getName();

    if (jarPath.indexOf("zenvizo/server/system") != -1)
      throw new IllegalArgumentException("System Module");
    // Only a running module can be stopped.
    if (state != RUNNING)
      throw new IllegalStateException(stateNames[state]);

    Iterator it = ejbs.values().iterator();
    boolean stopped = false;
    i = 0;
    while (it.hasNext()) {
      try {
        EJB ejb = (EJB) it.next();
        ejb.stop();
        stopped = true;
      }
      catch (Exception x) {
        x.printStackTrace();
        error = x;
      }
      i++;
    }
    // The state becomes STOPPED even when every child failed to stop; in that case the last error
    // is rethrown and no log entry is written.
    state = STOPPED;
    if (!stopped && error != null) {
      throw error;
    }

    LogRecord logRecord = manager.getLogRecord();
    PrintWriter logWriter = manager.getLogWriter();
    if (logRecord.fill("info", "manager.stop-ejbjar")) {
      logRecord.addField("name", jarPath);
      logWriter.print(logRecord);
      logWriter.flush();
    }

  }

  /** JMX: Return ObjectNames of EJB Objects. */
  public synchronized ObjectName[] getEjbs() {
    // The order of the names follows HashMap iteration and is unspecified.
    ObjectName[] on = new ObjectName[ejbs.size()];
    Iterator it = ejbs.keySet().iterator();
    int i = 0;
    while (it.hasNext()) {
      Object obj = it.next();
      on[i] = (ObjectName) obj;
      i++;
    }
    return on;
  }

  /** JMX: reload(). */
  public synchronized void reload()
      throws Exception {
    RtEjbJar old = (RtEjbJar) target;
    String jarPath = old.getName();
    if (jarPath.indexOf("zenvizo/server/system") != -1)
      throw new IllegalArgumentException("System Application");

    try {
      RtEjbJar upd = (RtEjbJar) manager.updateJar(old);
      // A null result from updateJar leaves the current target in place and returns without
      // reporting an error.
      if (upd == null) return; // Failed
      System.err.println("System.gc()");
      System.gc();
      System.err.println("System.runFinalization()");
      System.runFinalization();

      // The target is swapped only after the update has succeeded.
      target = upd;
    }
    catch (Exception x) {
      x.printStackTrace();
      throw x;
    }
  }

  // ---------------------------------------------------------------------------

  /** Local remove to avoid jmx */
  synchronized void remove() {
    // Each child is unregistered, but its entry stays in ejbs.
    Iterator it = ejbs.entrySet().iterator();
    int i = 0;
    while (it.hasNext()) {
      ManagedObject mo = (ManagedObject) ((Map.Entry) it.next()).getValue();
      mObjectRegistration.unregister(mo);
      i++;
    }
  }

  // ---------------------------------------------------------------------------

  /** UpdateListener: If invoked, a child was updated. */
  @Override
  public synchronized void updated(UpdateEvent evt) {
    int type = evt.getType();
    RtServerObject src = (RtServerObject) evt.getSource();
    switch (type) {
      // CREATED and FAILED both build and register a child; the create methods replace any child
      // already stored under the same name.
      case UpdateEvent.CREATED:
      case UpdateEvent.FAILED:
        EJB mo = null;
        if (src instanceof RtEjb) {
          ServerObject so = ((RtEjb) src).getServerObject();
          if (so instanceof Entity) {
            mo = createEntity((RtEjb) src);
          }
          else {
            mo = createSession((RtEjb) src);
          }
        }
        else if (src instanceof RtMessageDriven) {
          mo = createMessageDriven((RtMessageDriven) src);
        }
        // type 6 registers the child as failed
        if (type == UpdateEvent.FAILED && mo != null) {
          mo.setState(FAILED);
          mo.setFailure(evt.getDetail());
        }
        break;

      case UpdateEvent.REMOVED:
        // An unknown name makes remove return null, and the event is then ignored.
        EJB ejb = (EJB) ejbs.remove(src.getObjectName());
        if (ejb != null) {
          mObjectRegistration.unregister(ejb);
        }
        break;
    }
  }

  /** Create a Session Bean. */
  private SessionBean createSession(RtEjb rt) {
    SessionBean mbean = null;
    Session ses = (Session) rt.getServerObject();
    // Only the exact string "Stateful" gives a stateful bean; every other value, including null,
    // gives a stateless one.
    if ("Stateful".equals(ses.getSessionType()))
      mbean = new StatefulSessionBean(mObjectRegistration, rt);
    else
      mbean = new StatelessSessionBean(mObjectRegistration, rt);
    mbean.setState(state);
    ObjectName on = mbean.getName();;
    // When the name is already in the map, unregistration is requested before registering again,
    // and put then replaces the old map entry.
    if (ejbs.get(on) != null) mObjectRegistration.unregister(mbean);
    mObjectRegistration.register(mbean);
    ejbs.put(on, mbean);
    return mbean;
  }

  /** Create an Entity Bean. */
  private EntityBean createEntity(RtEjb ent) {
    EntityBean mbean = new EntityBean(mObjectRegistration, ent);
    ObjectName on = mbean.getName();
    if (ejbs.get(on) != null) mObjectRegistration.unregister(mbean);
    mbean.setState(state);
    mObjectRegistration.register(mbean);
    ejbs.put(on, mbean);
    return mbean;
  }

  /** Create a Message Driven Bean. */
  private MessageDrivenBean createMessageDriven(RtMessageDriven md) {
    MessageDrivenBean mbean = new MessageDrivenBean(mObjectRegistration, md);
    ObjectName on = mbean.getName();
    if (ejbs.get(on) != null) mObjectRegistration.unregister(mbean);
    mbean.setState(state);
    mObjectRegistration.register(mbean);
    ejbs.put(on, mbean);
    return mbean;
  }

  /** Marks a registered Message Driven Bean as failed. */
  synchronized void failed(RtServerObject rt, Object detail) {
    // Only message-driven beans are handled; any other runtime object is ignored.
    if (rt instanceof RtMessageDriven) {
      RtMessageDriven rtm = (RtMessageDriven) rt;
      StringBuffer sb = new StringBuffer(domainName);
      // The child's name is rebuilt from JNDI name, server and jar path, and it must equal the key
      // the child was stored under for the lookup to succeed.
      sb.append(":j2eeType=MessageDrivenBean,name=");
      sb.append(rtm.getJndiName());
      sb.append(",J2EEServer=").append(serverName);
      String ejbModule = rt.getRtJar().getUnixPath().replace(':', '|');
      sb.append(",EJBModule=").append(ejbModule);
      try {
        ObjectName mdbName = new ObjectName(sb.toString());
        MessageDrivenBean mdb = (MessageDrivenBean) ejbs.get(mdbName);
        // When no child has that name, get returns null, and the resulting NullPointerException is
        // caught and printed below.
        mdb.setState(FAILED);
        mdb.setFailure(detail);
      }
      catch (Exception x) {
        x.printStackTrace();
      }
    }
  }

}

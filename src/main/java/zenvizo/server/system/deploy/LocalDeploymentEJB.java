/*
 * Stages, builds and installs deployable modules (enterprise archives, resource adapters, web
 * services, libraries and class folders) under the zenvizo.base folder, and edits the server's XML
 * configuration files. A client calls startCommand to resolve the installed path and the depot
 * file and to open a stream. It then moves bytes with available and read, or with write, and
 * finishes with endCommand, which explodes the depot into the installed path and runs the deploy
 * or undeploy routine for the module's type. The configuration setters compare lastModified
 * stamps, back up the current object, save the new one and reload the configuration; between
 * beginTransaction and endTransaction they queue the object instead, and a commit replays the
 * queue in order. The deploy routines update modules.xml, web context descriptors, JeeFS queues
 * and gateways and resources.xml, and reach the running server through the Manager singleton and
 * the J2EE management bean.
 */
package zenvizo.server.system.deploy;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.jms.JMSException;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;
import zenvizo.adt.ADTContext;
import zenvizo.adt.ADTServer;
import zenvizo.connector.convert.BytesHash;
import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLJava;
import zenvizo.jms.gw.GatewayDefinition;
import zenvizo.jms.gw.HttpEndpointDefinition;
import zenvizo.jms.gw.HttpGwUtil;
import zenvizo.jms.server.conf.JmsServer;
import zenvizo.jms.server.conf.QueueDefinition;
import zenvizo.license.LicenseServerConfig;
import zenvizo.process.Storage;
import zenvizo.scheduler.QuartzServerConfig;
import zenvizo.server.Manager;
import zenvizo.server.deploy.Application;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.Module;
import zenvizo.server.deploy.ServiceRef;
import zenvizo.server.deploy.Web;
import zenvizo.server.deploy.WebApp;
import zenvizo.server.deploy.runtime.DeployedModules;
import zenvizo.server.deploy.runtime.DeployedObject;
import zenvizo.server.deploy.runtime.DeploymentConfig;
import zenvizo.server.deploy.runtime.EnterpriseApplication;
import zenvizo.server.deploy.runtime.FailOverConfig;
import zenvizo.server.deploy.runtime.Group;
import zenvizo.server.deploy.runtime.JakartaContext;
import zenvizo.server.deploy.runtime.JakartaEjb;
import zenvizo.server.deploy.runtime.JakartaRsc;
import zenvizo.server.deploy.runtime.JdbcResource;
import zenvizo.server.deploy.runtime.JdbcSource;
import zenvizo.server.deploy.runtime.JdbcXaResource;
import zenvizo.server.deploy.runtime.Jms;
import zenvizo.server.deploy.runtime.JmsDestination;
import zenvizo.server.deploy.runtime.JrmpServerConfig;
import zenvizo.server.deploy.runtime.LoginConfigEntry;
import zenvizo.server.deploy.runtime.Principals;
import zenvizo.server.deploy.runtime.QuartzConfig;
import zenvizo.server.deploy.runtime.Resources;
import zenvizo.server.deploy.runtime.RtConnector;
import zenvizo.server.deploy.runtime.RtEjb;
import zenvizo.server.deploy.runtime.RtEjbJar;
import zenvizo.server.deploy.runtime.RtEjbRef;
import zenvizo.server.deploy.runtime.RtJar;
import zenvizo.server.deploy.runtime.RtMessageDriven;
import zenvizo.server.deploy.runtime.RtResourceEnvRef;
import zenvizo.server.deploy.runtime.RtResourceRef;
import zenvizo.server.deploy.runtime.RtServerObject;
import zenvizo.server.deploy.runtime.RtWar;
import zenvizo.server.deploy.runtime.ServiceResource;
import zenvizo.server.deploy.runtime.User;
import zenvizo.server.deploy.runtime.ZenvizoEa;
import zenvizo.server.deploy.runtime.ZenvizoRa;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.server.management.WebContainer;
import zenvizo.server.security.ExternalModule;
import zenvizo.server.security.ManageableModule;
import zenvizo.server.security.ZenvizoModule;
import zenvizo.server.system.management.LocalZenvizoManagement;
import zenvizo.server.system.management.LocalZenvizoManagementHome;
import zenvizo.tools.JakartaManager;
import zenvizo.tools.WebsvcsCliGen;
import zenvizo.tools.WebsvcsSrv;
import zenvizo.util.FastObjectLoader;
import zenvizo.util.FileContent;
import zenvizo.util.FileExistsException;
import zenvizo.util.FileUtility;
import zenvizo.util.JarUtility;
import zenvizo.util.LogRecord;
import zenvizo.util.StringUtility;
import zenvizo.util.URLParser;

/**
 * Stateful session bean. The current object, command, depot path, open streams and transaction
 * queue are kept between calls, so startCommand must run before the work that uses them.
 * <p>
 * Session Bean of the server.
 * Specifically, this bean will deploy/undeploy different component according to parameters: ears, ras, etc.
 * <p>
 * This is a Session EJB bean,
 * which main method is to deploy/undeploy applications.
 * <p>
 * <code>DeploymentEJB</code> deploys and undeploys modules and manages the server configuration.
 * <p>
 * Session bean that reads and writes the server's configuration files under the directory in the
 * zenvizo.base system property. Each setter uses the lastModified stamp as an optimistic lock, and
 * while inTransaction is set, it records the change instead of writing it.
 * <p>
 * Session bean that applies deployment changes: invokes lifecycle operations on J2EE applications,
 * and adds or removes an application's JeeFS queues, gateways and server resources.
 */
public class LocalDeploymentEJB implements SessionBean, DeploymentOperation {

  // Variables
  /**
   * This stays -1 until a command is set. endCommand ignores every value other than 0 to 4.
   */
  private int command = -1;
  /**
   * Object of the current command. startCommand sets its name and rewrites its path to the
   * absolute installed location; the deploy routines later rewrite the path again into the form
   * stored in modules.xml.
   */
  private DeployedObject deployedObject;

  /**
   * Absolute depot archive path of the current command, using platform separators. startCommand
   * builds it, endTransaction restores it from the queue, and the deploy-ear command sets it to
   * the archive it is given.
   */
  String depot;
  /**
   * Paths of conf/principals.xml, conf/server.xml and conf/modules.xml under the Manager's home
   * folder. initialize sets them, and the setters save to them.
   */
  String principalsPath;
  String zenvizoServerPath;
  String modulesPath;
  /**
   * Folder names relative to zenvizo.base for web service, connector and application modules; each
   * is used both for the installed path and for the depot path.
   */
  String webserviceDir = "websvcs-res";
  String connectorDir = "connectors";
  String applicationDir = "apps";

  /**
   * Size of the single download buffer; each available call reads at most this many bytes.
   */
  static final int MAX_SIZE = 8192;
  /**
   * Count returned by the last input.read in available. read hands back the whole buffer, so this
   * count is the only record of how many of its bytes are valid.
   */
  int bufferRead = 0;
  byte buffer[] = new byte[MAX_SIZE];

  /**
   * zenvizoBase comes from the zenvizo.base system property, and every temp and lib path is
   * built from it. It must be set before createRar or the list methods run.
   * Read once per instance; an unset property makes every derived path start with "null".
   */
  String zenvizoBase = System.getProperty("zenvizo.base");
  /**
   * Taken from the zenvizo.home property; install-files and discover-zenvizo explode archives into
   * it. initialize builds the conf paths from Manager.getZenvizoHome instead.
   */
  String zenvizoHome = System.getProperty("zenvizo.home");
  /**
   * Set by initialize to zenvizo.base plus /tomcat, with platform separators; web context
   * descriptors are written to and removed from its webapps folder.
   */
  String jakartaPath = null;
  /**
   * Default RMI port. initialize replaces it with the JRMP portNumber property, or with the port
   * of its url property, whichever comes first. It is used in jbrmi links and in the business
   * process lookup.
   */
  String zenvizoRmiPort = "1099";
  /**
   * Explosion folder set by checkApplication; getApplicationEis reads connector descriptors below
   * it, so the value only means something during a checkApplication call.
   */
  String tmpDir;

  /**
   * Timestamp pattern for backup file names; backupJar parses the same pattern back to find
   * archives older than the configured age.
   */
  SimpleDateFormat backupDate = new SimpleDateFormat("yyyyMMdd-HHmmss");

  /**
   * Both flags come from the server's DeploymentConfig in initialize. debug traces the operations
   * to standard error, and verbose traces the streaming calls.
   */
  boolean debug = false;
  boolean verbose = false;

  /**
   * Depot streams. output is open from a PUT or UPDATE startCommand until endCommand, and input
   * from a GET or LIST startCommand until endCommand. Being transient, they are not part of
   * passivated state, and ejbActivate only rebuilds the Manager-derived fields.
   */
  transient FileOutputStream output;
  transient FileInputStream input;
  /**
   * Manager singleton and its log writer and log record, fetched again by initialize on create and
   * on activation.
   */
  transient Manager manager;
  transient LogRecord logRecord;
  transient PrintWriter logWriter;
  /**
   * JNDI context created in initialize. log looks up the client host through it; if creation
   * failed it stays null, and the lookup then fails inside log's own catch.
   */
  transient Context ctx;

  /**
   * Current time in milliseconds as a string, set by beginTransaction; endTransaction rejects any
   * other id.
   */
  String transactionId;
  /**
   * Working folder zenvizo.base/depot/<id>. startCommand places depot files below it while
   * inTransaction is set, and endTransaction deletes it.
   */
  File transactionDir;
  /**
   * While true, the setters and a PUT or UPDATE endCommand queue their object instead of applying
   * it.
   */
  boolean inTransaction;
  /**
   * Queued objects. The entry at the same index in transactionName is null for the plain setters,
   * a login config name for named principals, or the depot path for a deployed object, so the two
   * lists must always grow together.
   */
  ArrayList transaction;
  ArrayList transactionName;


  /**
   * Container callback; it loads paths and settings through initialize before any business method
   * runs.
   */
  public void ejbCreate() {
    initialize();
    if (debug)
      System.err.println("==> DeploymentEJB.ejbCreate() at " + new Date().toString());
  }

  /**
   * Runs initialize again, because the Manager, log and context fields are transient and are not
   * restored after passivation.
   */
  public void ejbActivate() {
    initialize();
    if (debug)
      System.err.println("==> DeploymentEJB.ejbActivate()");
  }

  public void ejbPassivate() {
    if (debug)
      System.err.println("==> DeploymentEJB.ejbPassivate()");
  }

  public void ejbRemove() {
    if (debug)
      System.err.println("==> DeploymentEJB.ejbRemove()");
  }

  /**
   * The session context is not kept; nothing in the bean reads it.
   */
  public void setSessionContext(SessionContext sessionContext) {
  }


  /**
   * initialize EJB.
   */
  private void initialize() {
    // Everything here is read from the Manager singleton, so the Manager must be configured before
    // the bean is created.
    manager = Manager.getInstance();
    logWriter = manager.getLogWriter();
    logRecord = manager.getLogRecord();

    // Example: a home of /srv/z gives /srv/z/conf/principals.xml on Unix.
    StringBuffer sb = new StringBuffer(manager.getZenvizoHome());
    sb.append(File.separatorChar).append("conf");
    sb.append(File.separatorChar).append("principals.xml");
    principalsPath = sb.toString();

    // Same conf folder, this time ending in a separator, so server.xml and modules.xml can be
    // appended to it directly.
    sb = new StringBuffer(manager.getZenvizoHome());
    sb.append(File.separatorChar).append("conf").append(File.separatorChar);
    zenvizoServerPath = sb.toString() + "server.xml";
    modulesPath = sb.toString() + "modules.xml";

    // Concatenating a null zenvizoBase yields "null/tomcat" rather than throwing; replace only
    // swaps the separators to the platform's.
    try {
      jakartaPath = zenvizoBase + "/tomcat";
      jakartaPath = jakartaPath.replace('/', File.separatorChar);
    } catch (Exception ignore) {}

    // The first matching property wins. A portNumber of 1199 gives "1199"; a url property whose
    // port is 2099 gives "2099". Any exception, such as a missing JRMP config, keeps the default
    // 1099.
    try {
      ConfigProperty[] cf = manager.getZenvizoServer().getJrmpServerConfig().getConfigProperty();
      for ( int k=0; cf!=null && k<cf.length; k++ ) {
	if ( "portNumber".equals(cf[k].getConfigPropertyName()) ) {
	  zenvizoRmiPort = cf[k].getConfigPropertyValue().toString();
	  break;
	} else if ( "url".equals(cf[k].getConfigPropertyName()) ) {
	  URLParser url = new URLParser((String)cf[k].getConfigPropertyValue());
	  zenvizoRmiPort = Integer.toString(url.getPort());
	  break;
	}
      }
    } catch (Exception ignore) { }

    // If InitialContext fails, ctx stays null; log then records no client host, because its lookup
    // throws inside its own try.
    try {
      ctx = new InitialContext();
    } catch (Exception ignore) { }

    // Without a DeploymentConfig, debug and verbose both stay false.
    DeploymentConfig dc= manager.getZenvizoServer().getDeploymentConfig();
    if ( dc != null ) {
      debug = dc.getDebug();
      verbose = dc.getVerbose();
    }
  }


  /**
   **************************************************************************
   *                                                                        *
   * Transaction methods                                                    *
   *                                                                        *
   ************************* ************************************************
   */
  public String beginTransaction()
    throws IllegalArgumentException, RemoteException {

    // Generate the id
    transactionId = "" + System.currentTimeMillis();
    // The id doubles as the name of the working folder, zenvizo.base/depot/<id>.
    if ( debug )
      System.err.println("==> DeploymentEJB.beginTransaction("+transactionId+")");
    
    // The working directory
    StringBuffer sb = new StringBuffer(zenvizoBase);
    // startCommand builds depot paths below this folder while the transaction is open; mkdirs
    // creates the depot folder too if it is missing.
    sb.append(File.separator).append("depot");
    sb.append(File.separator).append(transactionId);
    transactionDir = new File(sb.toString());
    transactionDir.mkdirs();

    // Make a few directories
    File sdir = new File(transactionDir, "conf"); sdir.mkdirs();
    // The conf, apps and connector subfolders are created up front; startCommand's own mkdirs
    // creates any other parent folder a depot path needs.
    sdir = new File(transactionDir, "apps"); sdir.mkdirs();
    sdir = new File(transactionDir, "connector"); sdir.mkdirs();

    // The queues are replaced, so a second beginTransaction discards anything queued under the
    // first id.
    inTransaction = true;
    transaction = new ArrayList();
    transactionName = new ArrayList();

    return transactionId;
  }


  /**
   * Closes the transaction opened by beginTransaction. With "commit", the queue is replayed in
   * order through the same setters, now with inTransaction false so they write; any other cmd
   * discards the queue. The map holds, per applied kind, its new lastModified, or an md5 string
   * for named principals, or an empty string for a deployed object keyed by its name. Once the id
   * matches, the working folder is removed in every case.
   */
  public Map endTransaction(String id, String cmd)
    throws IllegalArgumentException, RemoteException {
    if ( debug )
      System.err.println("==> DeploymentEJB.endTransaction("+id+","+cmd+") starting...");
    // A null or stale id throws before any state changes, so the transaction stays open.
    if ( id==null || !id.equals(transactionId) )
      throw new IllegalArgumentException(id+": bad transaction id");

    // Cleared before the replay so that the setters and endCommand write, instead of queuing
    // again.
    inTransaction = false;
    Object o;
    long t;
    Map map = new HashMap();
    if ( "commit".equals(cmd) ) {
      try {
	// The first exception stops the replay; the entries after it are not applied, but the working
	// folder is still removed and the partial map is returned.
	for ( int i=0; i<transaction.size(); i++ ) {
	  o = transaction.get(i);
	  if ( o instanceof ZenvizoServer ) {
	    t = setZenvizoServer((ZenvizoServer)o);
	    map.put("ZenvizoServer", new Long(t));
	  } else if ( o instanceof Principals ) {
	    // A null name marks an entry from the unnamed setter; a non-null name is the login config
	    // entry passed to setPrincipals(String, Principals).
	    if ( transactionName.get(i) == null ) {
	      t = setPrincipals((Principals)o);
	      map.put("Principals", new Long(t));
	    } else {
	      String ts = setPrincipals((String)transactionName.get(i),
					(Principals)o);
	      map.put("Principals-"+transactionName.get(i), ts);
	    }
	  } else if ( o instanceof Resources ) {
	    t = setResources((Resources)o);
	    map.put("Resources", new Long(t));
	  } else if ( o instanceof LicenseServerConfig ) {
	    t = setLicenseConfig((LicenseServerConfig)o);
	    map.put("LicenseServerConfig", new Long(t));
	  } else if ( o instanceof JmsServer ) {
	    t = setJmsServerConfig((JmsServer)o);
	    map.put("JmsServer", new Long(t));
	  } else if ( o instanceof QuartzServerConfig ) {
	    t = setQuartzServerConfig((QuartzServerConfig)o);
	    map.put("QuartzServerConfig", new Long(t));
	  } else if ( o instanceof FailOverConfig ) {
	    t = setFailOverConfig((FailOverConfig)o);
	    map.put("FailOverConfig", new Long(t));
	  } else if ( o instanceof DeployedObject ) {
	    // The queued name holds the depot path
	    deployedObject = (DeployedObject)o;
	    // endCommand works on the fields set by startCommand, so they are restored from the queued
	    // entry first.
	    depot = (String)transactionName.get(i);
	    // PUT sends endCommand into its commit branch, which backs up, explodes the queued depot
	    // into the object's installed path and deploys it by type.
	    command = PUT;
	    endCommand("commit");
	    // The key is the object's name and the value is empty, because endCommand returns nothing.
	    map.put(deployedObject.getName(), "");
	  }
	}
      } catch (Exception e) {
	e.printStackTrace();
      }
    }

    // Remove the directory
    FileUtility.RemoveDirectory(transactionDir);
    // Removing the working folder also deletes the depot files under it, so the queued depot paths
    // no longer point at anything after this.
    transactionDir = null;

    if ( debug )
      System.err.println("==> DeploymentEJB.endTransaction("+id+","+cmd+") COMPLETED");
    return map;
  }


  /*----------------------------- Utility ---------------------------------*/

  void addTransaction(Object o) {
    // Queues with a null name, which endTransaction reads as an unnamed setter entry.
    addTransaction(null, o);
  }

  /**
   * Add the given object to the transaction queue. A DeployedObject
   * is copied (type, name and path only) before it is queued.
   * @param name
   * @param o
   */
  void addTransaction(String name, Object o) {

    // A fresh object holding only type, name and path is queued, so later edits to the caller's
    // object do not reach the queued entry. The version and any other field are not carried over.
    if ( o instanceof DeployedObject ) {
      
      DeployedObject dob = new DeployedObject();
      dob.setType(((DeployedObject)o).getType());
      dob.setName(((DeployedObject)o).getName());
      dob.setPath(((DeployedObject)o).getPath());

      transaction.add(dob);
    } else
      transaction.add(o);
    // A name is added for every entry, objects included, so that the index still pairs each object
    // with its name.
    transactionName.add(name);
  }


  /**
   **************************************************************************
   *                                                                        *
   * Operation methods                                                      *
   *                                                                        *
   ************************* ************************************************
   */

  /**
   * Prepares the given command on the deployed object: resolves its
   * installed path and its depot file and opens the depot as needed.
   *
   * @param mod
   * @param cmd
   *
   * @throws IllegalArgumentException
   * @throws IOException
   * @throws RemoteException
   * @throws FileNotFoundException
   */
  public void startCommand(DeployedObject mod, String cmd)
    throws IllegalArgumentException, FileNotFoundException, RemoteException,
	   IOException {

    if ( debug )
      System.err.println("==> DeploymentEJB.startCommand '"+cmd+"' on DeployedObject "
			 +mod.toString());
    // The given object becomes the bean's current object; its name and path are rewritten below
    // and used by every later call until the next startCommand.
    deployedObject = mod;
    // Reset first, so an unknown command leaves -1 and the streaming methods reject calls.
    command = -1;
    String suffix = null;

    // command becomes the position of cmd in operationName; the checks and the switch below
    // compare that position with GET, PUT, UPDATE, LIST, GENERATE and SCAN.
    for ( int i=0; i<operationName.length; i++ )
      if ( operationName[i].equals(cmd) ) {
	command = i;
	break;
      }

    if ( command < 0 )
      throw new IllegalArgumentException(cmd+": unknown command");

    // Special cases for web services

    if ( "webservice".equals(mod.getType()) && command == GENERATE ) {

      // For a webservice GENERATE, the object's path is taken as a WSDL URL, and client code is
      // generated under zenvizo.base/tmp. No depot path is built and no stream is opened.
      String path;
      ServiceResource sr;
      ServiceRef sref;
      try {
	// Build the wsdl based source code
	sr = new ServiceResource();
	sr.setWsdlUrl(mod.getPath());
	sr.setName(mod.getName());

	// Read from the system property directly; if zenvizo.base is unset, the StringBuffer
	// constructor throws, and the catch turns that into an IOException.
	StringBuffer sb = new StringBuffer(System.getProperty("zenvizo.base"));
	sb.append(File.separator); sb.append("tmp");
	path = sb.toString();
	sref = new ServiceRef();
	sr.setServiceRef(sref);
	WebsvcsCliGen gen = new WebsvcsCliGen();
	gen.generate(sr, path, true);
      } catch(Exception e) {
	e.printStackTrace();
	// Any generator failure is reported as an IOException carrying the original exception's text.
	throw new IOException(e.toString());
      }
      return;
    } else if ( "webservice".equals(mod.getType()) && command == SCAN ) {

      // SCAN only asks the web container to rescan its web applications; failures are printed and
      // ignored, and the object is left unchanged.
      try {
	// Force a new scan
	WebContainer wc = Manager.getInstance().getWebContainer();
	wc.scanWebApps();
      } catch(Throwable t) {
	t.printStackTrace();
      }
      return;
    }

    // Check the arguments
    String s = deployedObject.getName();
    // When only a path is given, the name is the path without one known folder prefix; for example
    // "file:apps/shop" gives "shop". Any other path is used whole as the name.
    if ( s == null ) {
      // It can be that the name is only defined in path.
      s = deployedObject.getPath();
      if ( s == null )
	throw new IllegalArgumentException("Neither name nor path defined in DeployedObject");
      if ( s.startsWith("apps/") )
	s = s.substring(5);
      else if ( s.startsWith("file:apps/") )
	s = s.substring(10);
      else if ( s.startsWith("connectors/") )
	s = s.substring(11);
      else if ( s.startsWith("file:connectors/") )
	s = s.substring(16);
      else if ( s.startsWith("websvcs-res/") )
	s = s.substring(12);
      else if ( s.startsWith("file:websvcs-res/") )
	s = s.substring(17);
      deployedObject.setName(s);
    }

    int pos;
    // s keeps only the text before the first dot for the installed name, so "shop.ear" gives
    // "shop". A dot at position 0 leaves the name whole.
    if ( (pos=s.indexOf('.')) > 0 )
      s = s.substring(0, pos);

    // Build the path in common area
    StringBuffer sb = new StringBuffer(zenvizoBase.replace(File.separatorChar, '/'));
    // baseDir is zenvizo.base with forward slashes and a trailing slash; the installed path is
    // built below it and must stay inside it.
    if ( !sb.toString().endsWith("/") )
      sb.append("/");
    String baseDir = sb.toString();
    String appDir = null;
    // The suffix defaults to .jar and becomes .ear for applications and .rar for resource
    // adapters. It names the depot file and, for library types, the installed file.
    suffix = ".jar";
    if ( deployedObject.getType().equals("application") ) {
      sb.append(applicationDir);
      // For applications, an explicit path overrides the folder derived from the name, once
      // "file:" and "apps/" are removed; "file:apps/shop" gives "shop". appDir stays null when no
      // path was given.
      appDir = deployedObject.getPath();
      if ( appDir != null ) {
        if ( appDir.startsWith("file:") )
          appDir = appDir.substring(5);
	if ( appDir.startsWith("apps/") )
	  appDir = appDir.substring(5);
	s = appDir;
      }
      suffix = ".ear";
    } else if ( deployedObject.getType().equals("resourceAdapter") ) {
      sb.append(connectorDir);
      suffix = ".rar";
    } else if ( deployedObject.getType().equals("webservice") ) {
      sb.append(webserviceDir);
    } else if ( deployedObject.getType().equals("library") )
      sb.append("common/lib");
    else if ( deployedObject.getType().equals("slibrary") )
      sb.append("shared/lib");
    else if ( deployedObject.getType().equals("classes") )
      sb.append("common/classes");
    else if ( deployedObject.getType().equals("sclasses") )
      sb.append("shared/classes");
    else
      throw new IllegalArgumentException(deployedObject.getType()+": unsupported type");
    // Class folder types install into the shared classes folder itself, so no name segment is
    // added; every other type gets "/name".
    if ( !deployedObject.getType().equals("classes") && !deployedObject.getType().equals("sclasses") )
      sb.append("/").append(s);
    // A non-empty version is appended as "-version"; name shop with version 2 gives apps/shop-2.
    if ( deployedObject.getVersion() != null && deployedObject.getVersion().length() != 0 ) {
      sb.append("-"); sb.append(deployedObject.getVersion());
    }
    // Only library and slibrary add the suffix to the installed path, since they install as single
    // jar files; library util.jar with version 1 becomes common/lib/util-1.jar.
    if ( deployedObject.getType().endsWith("library") )
      sb.append(suffix);
    // Rejects names or paths that would canonicalize outside zenvizoBase, for example ones using
    // "..".
    checkInside(baseDir, sb.toString());
    // From here on, the object's path is the absolute installed location, which endCommand
    // explodes into and backupJar archives.
    deployedObject.setPath(sb.toString());

    // Build the path in depot
    if ( inTransaction ) {
      // Inside a transaction, the depot lives under the transaction folder, so endTransaction's
      // cleanup removes it; otherwise it is zenvizo.base/depot/.
      sb = new StringBuffer(transactionDir.getAbsolutePath());
    } else {
      sb = new StringBuffer(zenvizoBase.replace(File.separatorChar, '/'));
      if ( !sb.toString().endsWith("/") )
	sb.append("/");
      sb.append("depot/");
    }
    // depotBase is the containment root for the depot path: the parent of the transaction folder,
    // or the depot folder itself.
    String depotBase = inTransaction ? transactionDir.getParent() : sb.toString();
    // The depot name uses the full object name, dot included, rather than the trimmed s;
    // applications use appDir instead.
    String nn = deployedObject.getName();
    if ( deployedObject.getType().equals("application") ) {
      sb.append(applicationDir);
      nn = appDir;
    } else if ( deployedObject.getType().equals("resourceAdapter") )
      sb.append(connectorDir);
    else if ( deployedObject.getType().equals("webservice") )
      sb.append(webserviceDir);
    else if ( deployedObject.getType().equals("library") )
      sb.append("common/lib");
    else if ( deployedObject.getType().equals("slibrary") )
      sb.append("shared/lib");
    else if ( deployedObject.getType().equals("classes") )
      sb.append("common/classes");
    else if ( deployedObject.getType().equals("sclasses") )
      sb.append("shared/classes");
    sb.append("/").append(nn);
    if ( deployedObject.getVersion() != null && deployedObject.getVersion().length() != 0 ) {
      sb.append("-"); sb.append(deployedObject.getVersion());
    }
    // Non-library types always get the suffix, so "shop" becomes apps/shop.ear. Libraries get .jar
    // only when the name does not already end with it, so "util.jar" with no version stays
    // common/lib/util.jar.
    if ( !deployedObject.getType().equals("library") && 
	 !deployedObject.getType().equals("slibrary") )
      sb.append(suffix);
    else if ( !deployedObject.getName().endsWith(suffix) )
      sb.append(suffix);

    // For dos path
    depot = sb.toString().replace('/', File.separatorChar);
    // The depot path is checked before any folder is created or any file is opened, so a path that
    // canonicalizes outside the depot root throws first.
    checkInside(depotBase, depot);
    File depotFile = new File(depot);
    File directory = depotFile.getParentFile();
    // Parent folders are created so that the stream or archive writers below can create the depot
    // file.
    directory.mkdirs();
    if ( debug ) {
      System.err.println("\tdepot="+depot);
      System.err.println("\tDeployedObject: "+deployedObject.toString());
    }

    // If the file exists, create a backup before the content is lost.
    if ( depotFile.exists() ) {
      // The previous depot content is copied to <name>.old. A PUT or UPDATE endCommand that is not
      // a commit renames it back, restoring the earlier upload.
      File backup = new File(directory, depotFile.getName()+".old");
      try {
	FileUtility.CopyFile(depotFile, backup, true);
      } catch (FileExistsException neverThrownBernard) { }
    }

    // Open the depot according to the command
    switch ( command ) {
    // GET packs the installed source into the depot and opens it for download through available
    // and read.
    case GET:
    {
      // Create the directory path to src
      sb = new StringBuffer(zenvizoBase.replace(File.separatorChar, '/'));
      if ( !sb.toString().endsWith("/") )
	sb.append("/");
      nn = deployedObject.getName();
      if ( deployedObject.getType().equals("application") ) {
	sb.append(applicationDir);
	nn = appDir;
      } else if ( deployedObject.getType().equals("resourceAdapter") )
	sb.append(connectorDir);
      else if ( deployedObject.getType().equals("webservice") )
	sb.append(webserviceDir);
      else if ( deployedObject.getType().equals("library") )
	sb.append("common/lib");
      else if ( deployedObject.getType().equals("slibrary") )
	sb.append("shared/lib");
      else if ( deployedObject.getType().equals("classes") )
	sb.append("common/classes");
      else if ( deployedObject.getType().equals("sclasses") )
	sb.append("shared/classes");
      sb.append("/").append(nn);

      // If the assembly is a directory then create the ear/rar
      String dir = sb.toString();
      // The source directory is checked against zenvizoBase like the installed path.
      checkInside(baseDir, dir);
      File d = new File(dir);
      // A missing source throws IllegalArgumentException. Library types may be a plain file; every
      // other type must be a folder.
      if ( !d.exists() )
	throw new IllegalArgumentException(dir+": does not exists");

      // Is it an directory description?
      if (!deployedObject.getType().endsWith("library") && !d.isDirectory())
 	throw new IllegalArgumentException(dir+": not a directory");

      // The root directory ends with a slash
      String rootDir = dir;
      // A trailing slash is added because the create methods append "META-INF/..." directly to
      // this root.
      if ( !rootDir.endsWith("/") )
	rootDir += "/";
      if ( deployedObject.getType().equals("application") )
	createEar(deployedObject.getName(), rootDir, depot);
      else if ( deployedObject.getType().equals("resourceAdapter") )
	createRar(deployedObject.getName(), rootDir, depot);
      else if ( deployedObject.getType().equals("webservice") ) {
	createWebService(deployedObject.getName(), rootDir, depot);
      } else if ( deployedObject.getType().equals("library") )
	createLibrary(deployedObject.getName(), rootDir, depot);
      else if ( deployedObject.getType().equals("slibrary") )
	createLibrary(deployedObject.getName(), rootDir, depot);
      else if ( deployedObject.getType().equals("classes") )
	createClasses(deployedObject.getName(), rootDir, depot);
      else if ( deployedObject.getType().equals("sclasses") )
	createClasses(deployedObject.getName(), rootDir, depot);

      // Open the depot
      input = new FileInputStream(depot);
      break;
    }
    // PUT and UPDATE open the depot for writing. This truncates the earlier content, which the
    // .old copy above still holds, and the client then streams bytes in through write.
    case PUT:
    case UPDATE:
      File f = new File(deployedObject.getPath());

      // Create the file if it does not exist
      output = new FileOutputStream(depot);
      break;
    // LIST writes a text file of jar names or class folder names into the depot and opens it for
    // download; other types write nothing before the depot is opened.
    case LIST:
    {
      if ( deployedObject.getType().equals("library") ) {
	listLibrary("common", depot);
      } else if ( deployedObject.getType().equals("slibrary") ) {
	listLibrary("shared", depot);
      } else if ( deployedObject.getType().equals("classes") )
	listClasses("common", depot);
      else if ( deployedObject.getType().equals("sclasses") )
	listClasses("shared", depot);

      // Open the depot
      input = new FileInputStream(depot);
      break;
    }	
    // Other commands, such as DELETE, only resolve the paths here; endCommand does the work.
    default:
      break;
    }
    if ( debug )
      System.err.println("==> DeploymentEJB.startCommand ended...");
  }

  /**
   * Compares canonical paths, so "..", "." and symbolic links are resolved first; the path may
   * equal the base or lie below it. For example, base /b and path /b/../c canonicalize to /b and
   * /c, and /c does not start with "/b/", so the call throws IllegalArgumentException.
   */
  private static void checkInside(String base, String path) throws IOException {
    String b = new File(base).getCanonicalPath();
    String p = new File(path).getCanonicalPath();
    // Appending the separator stops a sibling such as /base2 from passing as if it were inside
    // /base.
    String prefix = b.endsWith(File.separator) ? b : b + File.separator;
    if ( !p.equals(b) && !p.startsWith(prefix) )
      throw new IllegalArgumentException(path+": outside of "+base);
  }

  /**
   * Builds an .ear at dest from the exploded application folder root, which ends with a slash. A
   * business process application is left unbuilt, and dest is not written. With
   * META-INF/application.xml, the folder is copied to a unique temp folder, .fld files are
   * dropped, each EJB, connector and web module folder is packed into its own archive, and then
   * the temp folder is packed. Without it, root is packed as is.
   */
  private void createEar(String name, String root, String dest) throws IOException {
    if ( debug )
      System.err.println("==> DeploymentEJB.createEar("+name+","+root+","+dest+")");
    // Check if the jea descriptor is present
    try {
      String jeaf = root+"/META-INF/zenvizo-ea.xml";
      jeaf = jeaf.replace('/', File.separatorChar);
      // Check the stream content
      String xmlJea = new String(FileContent.getContent(jeaf));
      ZenvizoEa jea = (ZenvizoEa)(new XMLJava()).convert(xmlJea, new ZenvizoEa());
      // A business process returns here without writing dest. A missing or unreadable descriptor
      // only prints a trace, and the build goes on.
      if ( jea.getBusinessProcess() != null ) {
	System.err.println("\tis process, do nothing...");
	return;
      }
    } catch (Exception ignore) {
      ignore.printStackTrace();
    }

    String s = root+"META-INF/application.xml";
    File app = new File(s.replace('/', File.separatorChar));
    if ( app.exists() && app.isFile() ) {
      // Check the stream content
      byte buff[] = FileContent.getContent(app);
      Application application = (Application)(new XMLJava()).convert(buff, new Application());

      StringBuffer sb = new StringBuffer(zenvizoBase.replace(File.separatorChar, '/'));
      if ( !sb.toString().endsWith("/") )
	sb.append("/");
      // The temp folder is zenvizo.base/tmp/<name>-<hex time>/, so repeated builds of one name use
      // different folders.
      sb.append("tmp").append("/").append(name);
      sb.append("-").append(Long.toHexString(System.currentTimeMillis())).append("/");
      String tmpDir = sb.toString();

      File tmp = new File(tmpDir.replace('/', File.separatorChar));
      // Any leftover file or folder with the same name is removed first, so the copy starts empty.
      if ( tmp.exists() && tmp.isFile() )
	tmp.delete();
      else if ( tmp.exists() && tmp.isDirectory() )
	FileUtility.RemoveDirectory(tmp, true);

      File fp = new File(root.replace('/', File.separatorChar));

      try {
	// Packing and deleting module folders happen on this copy, so root itself is never changed.
	FileUtility.CopyDir(fp, tmp, true, true);
      } catch (FileExistsException fee) {
      }

      // Remove all *.fld files
      ArrayList fileList = new ArrayList();
      // .fld files are removed from the copy only; createRar filters them out of its copy in the
      // same way.
      listFileOnly(tmpDir, fileList);
      for ( int i=0; i<fileList.size(); i++ ) {
	s = (String)fileList.get(i);
	if ( s.endsWith(".fld") )
	  FileUtility.DeleteFile(s);
      }

      int pos;
      String n, dir;
      Module module[] = application.getModule();
      // Each module archive is rebuilt from a folder of the same base name: ejb entry shop-ejb.jar
      // is packed from folder shop-ejb, and an entry with no dot gets ".jar" added. The folder is
      // deleted after packing, so it is not packed again inside the outer archive.
      for ( int i=0; i<module.length; i++ )
	if ( (n=module[i].getEjb()) != null ) {
	  // Archive
	  if ( (pos=n.indexOf('.')) > 0 )
	    s = n.substring(0, pos);
	  else
	    s = n;
	  dir = tmpDir + s;
	  if ( n.indexOf('.') == -1 )
	    n += ".jar";
	  archiveDir(dir, tmpDir + n);
	  FileUtility.RemoveDirectory(new File(dir.replace('/', File.separatorChar)), true);

	} else if ( (n=module[i].getConnector()) != null ) {
	  // Archive as rar
	  if ( (pos=n.indexOf('.')) > 0 )
	    s = n.substring(0, pos);
	  else
	    s = n;
	  dir = tmpDir + s;
	  if ( n.indexOf('.') == -1 )
	    n += ".rar";
	  // Connector modules go through createRar, so that their zenvizo-ra.xml repository folders
	  // are packed as well.
	  createRar(s, dir, tmpDir + n);
	  FileUtility.RemoveDirectory(new File(dir.replace('/', File.separatorChar)), true);

	} else if ( (module[i].getWeb()) != null &&
		    module[i].getWeb().getWebUri() != null ) {
	  // Web modules keep their declared web-uri as the archive name, with no default suffix added.
	  Web web = module[i].getWeb();
	  if ( (pos=web.getWebUri().indexOf('.')) > 0 )
	    s = web.getWebUri().substring(0, pos);
	  else
	    s = web.getWebUri();
	  dir = tmpDir + s;
	  archiveDir(dir, tmpDir + web.getWebUri());
	  FileUtility.RemoveDirectory(new File(dir.replace('/', File.separatorChar)), true);
	}
      // The outer archive is built last, once each module folder has been replaced by its archive.
      archiveDir(tmpDir, dest);
      FileUtility.RemoveDirectory(new File(tmpDir.replace('/', File.separatorChar)), true);

    } else {
      // Without application.xml, the folder is packed as is.
      archiveDir(root, dest);
    }
  }

		/**
		 * Builds a resource adapter archive at dest from root. With META-INF/zenvizo-ra.xml, it
		 * copies every non-.fld file into a unique temp folder, packs each connector's repository
		 * folder into <repository>.jar and removes that folder, then packs the temp folder.
		 * Without the descriptor, root is packed directly. It is called from startCommand and, for
		 * connector modules, from createEar.
		 */
		private void createRar(String name,String root,String dest)throws IOException
			{
			if(debug) System.err.println("==> DeploymentEJB.createRar("+name+","+root+","+dest+")");
			//check whether this module is a zenvizo resourceAdaptor
				String jraName = root + "/META-INF/zenvizo-ra.xml";
				File raf = new File(jraName.replace('/',File.separatorChar));
				// Without zenvizo-ra.xml the directory is archived as is, with no temp copy.
				if(!raf.exists() || !raf.isFile())
				{
					//build a rar file as EJB specs
					archiveDir(root,dest);
					return;
				}
				byte buff[] = FileContent.getContent(raf);
				// The descriptor is parsed before the copy, because its connector list drives the
				// repository packing below.
				ZenvizoRa jra = (ZenvizoRa) (new XMLJava()).convert(buff,new ZenvizoRa());
				StringBuffer sb = new StringBuffer(zenvizoBase.replace(File.separatorChar, '/'));
				if (!sb.toString().endsWith("/"))
					sb.append("/");
				sb.append("tmp/" + name);
				sb.append("-" + Long.toHexString(System.currentTimeMillis()));
				sb.append("/");
				String tmpDir = sb.toString();
				File tmp = new File(tmpDir.replace('/',File.separatorChar));
				if(tmp.exists() && tmp.isFile()){ tmp.delete(); }
				else if(tmp.exists() && tmp.isDirectory()){FileUtility.RemoveDirectory(tmp,true);}
				tmp.mkdirs();
				//copy root to tmpDir without fld file
				ArrayList src = new ArrayList();
				listFileOnly(root,src);
				for(int i=0;i<src.size();i++)
				{
					String s = (String) src.get(i);
					if(s.endsWith(".fld"))continue;
					// d is the file's path relative to root: root /b/x/ and file
					// /b/x/META-INF/ra.xml give META-INF/ra.xml, which is then placed under
					// tmpDir.
					String d = s.substring(root.length());
					if (d.startsWith(File.separator))
						d = d.substring(File.separator.length());
					d = tmpDir + d;
					File des = new File(d.replace('/',File.separatorChar));
					File parent = des.getParentFile();
					if (!parent.exists())
						parent.mkdirs();
					FileUtility.CopyFile(s,d);
				}
				//build jar from rt connectors
				for(int i=0;jra.getRtConnector()!=null && i<jra.getRtConnector().length;i++)
				{
					// A connector's repository property names a folder in the copy; repository
					// lib/impl packs tmp/.../lib/impl into lib/impl.jar beside it, and the folder
					// is then deleted. A null or empty repository is skipped.
					String rep = (String) jra.getRtConnector()[i].getConfigPropertyValue("repository");
					if(rep != null && rep.length() > 0)
					{
						String n,dir=tmpDir+rep;
						n = dir + ".jar";
						ArrayList fileList = new ArrayList();
						listFileOnly(dir.replace('/',File.separatorChar),fileList);
						JarUtility.CreateJar(n.replace('/',File.separatorChar),fileList,tmpDir);
						FileUtility.RemoveDirectory(new File(dir.replace('/',File.separatorChar)),true);
					}
				}
				//jar the directory
				archiveDir(tmpDir,dest);
				//cleaning tmp dir
				FileUtility.RemoveDirectory(new File(tmpDir.replace('/',File.separatorChar)),true);
			}

		/**
		 * Packs every file under root into a jar at dest, passing root's parent to CreateJar.
		 * Unlike archiveDir, no zenvizo-*.jar filter is applied.
		 */
		private void createWebService(String name,String root,String dest)throws IOException
			{
				//build a jar
				if(debug) System.err.println("==> DeploymentEJB.createWebService("+name+","+root+","+dest+")");
				root = root.replace('/',File.separatorChar);
				dest = dest.replace('/',File.separatorChar);
				ArrayList fileList = new ArrayList();
				listFileOnly(root,fileList);
				File rt = new File(root);
				JarUtility.CreateJar(dest,fileList,rt.getParent());
			}

		/**
		 * Copies the library file itself into the depot; root is the source path as startCommand
		 * passes it. Errors are printed only in debug mode, and the depot keeps whatever it held
		 * before.
		 */
		private void createLibrary(String name,String root,String dest)throws IOException
			{
				//copy library jar
				if(debug) System.err.println("==> DeploymentEJB.createLibrary("+name+","+root+","+dest+")");
				try
				{
					FileUtility.CopyFile(root,dest);
				}
				catch(Exception e)
				{
					if(debug) e.printStackTrace();
				}
			}

		/**
		 * Writes the names of the .jar files in zenvizo.base/<where>/lib to dest, one per line. A
		 * missing folder gives an empty file, because listFiles then returns null.
		 */
		private void listLibrary(String where,String dest)throws IOException
			{
				//Put libraries jar file names in a temp txt dest file
				if(debug) System.err.println("==> DeploymentEJB.listLibrary("+where+","+dest+")");
				// PrintWriter does not throw on write errors, so only opening dest can throw here.
				PrintWriter out = new PrintWriter(new FileOutputStream(dest));
				File dir = new File(zenvizoBase + File.separator + where + File.separator + "lib");
				File list[] = dir.listFiles();
				for(int i=0;list!=null && i<list.length;i++)
					if(list[i].isFile() && list[i].getName().endsWith(".jar")) out.println(list[i].getName());
				out.close();
			}

		/**
		 * Packs a class folder into a jar at dest, passing the folder's parent to CreateJar;
		 * failures are printed only in debug mode.
		 */
		private void createClasses(String name,String dir,String dest)throws IOException
			{
				//build a jar from directory
				if(debug) System.err.println("==> DeploymentEJB.createClasses("+name+","+dir+","+dest+")");
				try
				{
					dir = dir.replace('/',File.separatorChar);
					dest = dest.replace('/',File.separatorChar);
					ArrayList fileList = new ArrayList();
					listFileOnly(dir,fileList);
					File fd = new File(dir);
					JarUtility.CreateJar(dest,fileList,fd.getParent());
				}
				catch(Exception e)
				{
					if(debug) e.printStackTrace();
				}
			}

		/**
		 * Writes the names of the subfolders of zenvizo.base/<where>/classes, except META-INF, one
		 * per line; plain files are not listed.
		 */
		private void listClasses(String where,String dest)throws IOException
			{
				//Put class directory names in a temp txt dest file
				if(debug) System.err.println("==> DeploymentEJB.listClasses("+where+","+dest+")");
				PrintWriter out = new PrintWriter(new FileOutputStream(dest));
				File dir = new File(zenvizoBase + File.separator + where + File.separator + "classes");
				File list[] = dir.listFiles();
				for(int i=0;list!=null && i<list.length;i++)
					if(list[i].isDirectory() && !list[i].getName().equals("META-INF"))
						out.println(list[i].getName());
				out.close();
			}

		/**
		 * Packs every file under dir into dest, skipping any file named zenvizo-*.jar at any
		 * depth, and passes dir as CreateJar's base. It is used for ear, rar, module and backup
		 * archives.
		 */
		private void archiveDir(String dir,String dest)throws IOException
			{
				if(debug) System.err.println("==> DeploymentEJB.archiveDir("+dir+","+dest+")");
				//publish the content of a directory in a jar file.
				dir = dir.replace('/',File.separatorChar);
				dest = dest.replace('/',File.separatorChar);
				ArrayList fileList = new ArrayList();
				listFileOnly(dir,fileList);
				ArrayList l = new ArrayList();
				for(int i=0;i<fileList.size();i++)
				{
					File f = new File((String)fileList.get(i));
					// zenvizo-*.jar files are never put into the archive.
					if(f.getName().startsWith("zenvizo-") && f.getName().endsWith(".jar")) continue;
					l.add(fileList.get(i));
				}
				JarUtility.CreateJar(dest,l,dir);
			}

		/**
		 * Appends to l the path of every plain file under dir, depth first; folders themselves are
		 * not added. A missing or unreadable dir adds nothing, because listFiles then returns
		 * null.
		 */
		private void listFileOnly(String dir,ArrayList l)
			{
				File files[] = (new File(dir)).listFiles();
				// The trailing separator is dropped so that joined paths have no doubled
				// separator; /a/ and x give /a/x.
				if(dir.endsWith(File.separator)){dir = dir.substring(0,dir.length()-1);}
				for(int i=0;files!=null && i<files.length;i++)
				{
					String s = dir+File.separator+files[i].getName();
					if(files[i].isDirectory()){listFileOnly(s,l);}
					else l.add(s);
				}
			}

		/**
		 * Checks an uploaded application before it is committed. It closes the upload stream,
		 * explodes the depot into zenvizo.base/tmp/<depot name>, explodes the connector modules,
		 * then walks every auto-enabled EJB jar in zenvizo-ea.xml and collects one message per
		 * missing connection factory, destination, adapter or referenced resource. It returns null
		 * when nothing is missing, and also when there is no application.xml, no enterprise
		 * application, or a business process.
		 */
		public String[] checkApplication()throws IllegalArgumentException,RemoteException,IOException
			{
				if(debug) System.err.println("==> DeploymentEJB.checkApplication: on DeployedObject "+deployedObject.toString()+" at depot "+depot);
				// The upload must be complete first: the stream is flushed and closed so that the
				// exploded copy sees every byte.
				if(output != null){output.flush();output.close();}
				File depotFile = new File(depot);
				// tmpDir keeps the depot file name, so shop.ear explodes into tmp/shop.ear;
				// getApplicationEis reads from this field.
				tmpDir = zenvizoBase + File.separator + "tmp" + File.separator + depotFile.getName();
				JarUtility.ExplodeJar(depot,tmpDir);
				//get the application.xml
				String s = tmpDir + "/META-INF/application.xml";
				File app = new File(s.replace('/',File.separatorChar));
				if(app.exists() && app.isFile())
				{
					byte buff[] = FileContent.getContent(app);
					Application application = (Application) (new XMLJava()).convert(buff,new Application());
					Module module[] = application.getModule();
					for(int i=0;module!=null && i<module.length;i++)
					{
						if((s=module[i].getConnector())!=null)
						{
							int pos;
							if((pos=s.indexOf('.'))>0)s=s.substring(0,pos);
							// A connector entry shop-ra.rar is exploded into folder shop-ra and
							// the archive is deleted, so getApplicationEis finds
							// shop-ra/META-INF/zenvizo-ra.xml.
							File jarFile = new File(tmpDir + "/" + module[i].getConnector());
							String dir = tmpDir + "/" + s;
							// Entries whose archive or folder canonicalizes outside tmpDir, such
							// as a connector named ../x.rar, are skipped.
							if(!isInside(tmpDir,jarFile) || !isInside(tmpDir,new File(dir.replace('/',File.separatorChar))))
							{
								if(debug) System.err.println("\tconnector module "+module[i].getConnector()+" is outside of "+tmpDir);
								continue;
							}
							JarUtility.ExplodeJar(jarFile.getAbsolutePath(),dir,false);
							jarFile.delete();
						}
					}
					//get zenvizo-ea.xml
					String jeaf = tmpDir + "/META-INF/zenvizo-ea.xml";
					jeaf=jeaf.replace('/',File.separatorChar);
					String xmlJea = (new String(FileContent.getContent(jeaf)));
					ZenvizoEa jea = (ZenvizoEa) (new XMLJava()).convert(xmlJea,new ZenvizoEa()); 
					EnterpriseApplication ea[] = jea.getEnterpriseApplication();
					// A business process is not checked: the temp folder is removed and null is
					// returned.
					if (jea.getBusinessProcess()!=null)
					{
						FileUtility.RemoveDirectory(tmpDir);
						return null;
					}
					// This is a fallback for a zenvizo-ea.xml whose root is a single
					// EnterpriseApplication rather than a ZenvizoEa wrapper.
					if(ea==null)
					{
						if(debug) System.err.println("\tea not found - try EnterpriseApplication");
						ea=new EnterpriseApplication[1];
						ea[0]=(EnterpriseApplication) (new XMLJava()).convert(xmlJea,new EnterpriseApplication());
						jea.setEnterpriseApplication(ea);
					}
					if(ea==null || ea.length==0)
					{
						FileUtility.RemoveDirectory(tmpDir);
						if(debug) System.err.println("\tea not found in "+tmpDir);
						return null;
					}
					//for each EJB
					ArrayList<String> error = new ArrayList<String>();
					for(int i=0;i<ea.length;i++)
					{
						RtEjbJar ejbJar[] = ea[i].getRtEjbJar();
						for(int j=0;ejbJar!=null && j<ejbJar.length;j++)
						{
							//check auto enabled component
							if(ejbJar[j].getAutoEnable() == false)continue;
							//for message driven beans
							RtMessageDriven md[] = ejbJar[j].getRtMessageDriven();
							for(int aa=0;md!=null && aa<md.length;aa++)
							{
								//check connectionFactory
								if(md[aa].getConnectionFactory()==null)
								{
									if(md[aa].getResourceAdapter()==null)
										error.add(ejbJar[j].getName()+"/"+md[aa].getJndiName()+" has no ConnectionFactory nor ResourceAdapter defined");
									else
									{
										// An adapter name is looked up first among the server's
										// connectors, then in the application's own connector
										// descriptors.
										if(checkRA(md[aa].getResourceAdapter()) == false && getApplicationEis(md[aa].getResourceAdapter(),application) == false)
											error.add(ejbJar[j].getName()+"/"+md[aa].getJndiName()+" : ResourceAdapter "+md[aa].getResourceAdapter()+" not defined");
									}
								}
								else
								{
									if(md[aa].getDestination()==null)
										error.add(ejbJar[j].getName()+"/"+md[aa].getJndiName()+" has no Destination defined");
									else
									{
										if(checkJms(md[aa].getConnectionFactory()) == false)
											error.add(ejbJar[j].getName()+"/"+md[aa].getJndiName()+" : ConnectionFactory "+md[aa].getConnectionFactory()+" not defined");
										else if(checkJms(md[aa].getDestination()) == false)
											error.add(ejbJar[j].getName()+"/"+md[aa].getJndiName()+" : Destination "+md[aa].getDestination()+" not defined");
									}
								}
								// Every reference of the bean is checked as well, and each message
								// is prefixed with the jar name and the bean's JNDI name, for
								// example "orders.jar/ejb/Order : jdbc/x: jdbc not defined".
								String tab[];
								//check if all resources are defined
								if((tab=checkResources(md[aa],application,ea)) != null)for(int ii=0;ii<tab.length;ii++)error.add(ejbJar[j].getName()+"/"+md[aa].getJndiName()+" : "+tab[ii]);
							}
							//for sessions beans
							RtEjb bn[] = ejbJar[j].getRtEjb();
							// The RtEjb entries of the jar are checked only for their references.
							for(int aa=0;bn!=null && aa<bn.length;aa++)
							{
								String tab[];
								//check if all resources are defined
								if((tab=checkResources(bn[aa],application,ea)) != null)for(int ii=0;ii<tab.length;ii++)error.add(ejbJar[j].getName()+"/"+bn[aa].getJndiName()+" : "+tab[ii]);
							}
						}
					}
					// In debug mode a failing check keeps the temp folder for inspection;
					// otherwise the folder is removed whatever the result.
					if(debug)
					{
						System.err.println("==> tmpDir="+tmpDir);
						if(error.size()==0)FileUtility.RemoveDirectory(tmpDir);
					}
					else FileUtility.RemoveDirectory(tmpDir);
					// A null return means no message was collected.
					return (error.size()==0)?null:error.toArray(new String[error.size()]);
				}	
				else
				{
					FileUtility.RemoveDirectory(tmpDir);
					if(debug) System.err.println("\tapplication.xml not found in "+tmpDir);
					return null;
				}
			}

		/**
		 * Collects one message per unresolved reference of a bean, and returns null when all of
		 * them resolve. Resource refs are routed by name prefix: jms/ to JMS resources, jdbc/ to
		 * data sources, eis/ to connectors or the application's own adapters; other prefixes are
		 * not checked. Env refs are checked only when named jms/. Every EJB ref must resolve to a
		 * server object or to a bean JNDI name in ea.
		 */
		private String[] checkResources(RtServerObject so,Application application,EnterpriseApplication ea[])
			{
				if(debug) System.err.println("==> DeploymentEJB.checkResources");
				ArrayList<String> l = new ArrayList<String>();
				//check jdbc,eis and jms resources
				RtResourceRef rtResourceRef[] = so.getRtResourceRef();
				if(rtResourceRef!=null)
					for(int i=0;i<rtResourceRef.length;i++)
					{
						// Example: a resource ref jdbc/orders whose JNDI name is jdbc/ordersDS
						// yields "jdbc/ordersDS: jdbc not defined" when the Manager has no data
						// source with that key.
						if(rtResourceRef[i].getResRefName().startsWith("jms/"))
						{
							if(rtResourceRef[i].getJndiName()==null || rtResourceRef[i].getJndiName().length()==0)
								l.add(rtResourceRef[i].getResRefName()+" : JndiName not defined");
							else if(checkJms(rtResourceRef[i].getJndiName()) == false)
								l.add(rtResourceRef[i].getJndiName()+": jms not defined");
						}
						else if(rtResourceRef[i].getResRefName().startsWith("jdbc/"))
						{
							if(rtResourceRef[i].getJndiName()==null || rtResourceRef[i].getJndiName().length()==0)
								l.add(rtResourceRef[i].getResRefName()+" : JndiName not defined");
							else if(checkJdbc(rtResourceRef[i].getJndiName()) == false)
								l.add(rtResourceRef[i].getJndiName()+": jdbc not defined");
						}
						else if(rtResourceRef[i].getResRefName().startsWith("eis/"))
						{
							if(rtResourceRef[i].getJndiName()==null || rtResourceRef[i].getJndiName().length()==0)
								l.add(rtResourceRef[i].getResRefName()+" : JndiName not defined");
							else if(checkRA(rtResourceRef[i].getJndiName()) == false && getApplicationEis(rtResourceRef[i].getJndiName(),application) == false)
								l.add(rtResourceRef[i].getJndiName()+": eis not defined");
						}
					}
				RtResourceEnvRef rtResourceEnvRef[] = so.getRtResourceEnvRef();
				if(rtResourceEnvRef!=null)
					for(int i=0;i<rtResourceEnvRef.length;i++)
					{
						if(rtResourceEnvRef[i].getResourceEnvRefName().startsWith("jms/"))
						{
							if(checkJms(rtResourceEnvRef[i].getJndiName()) == false)l.add(rtResourceEnvRef[i].getJndiName()+": jms not defined");
						}
					}
				RtEjbRef rtEjbRef[] = so.getRtEjbRef();
				if(rtEjbRef!=null)
					for(int i=0;i<rtEjbRef.length;i++)
					{
						// An EJB ref passes if its JNDI name is a server object key or is declared
						// by an RtEjb of this application, so references between beans of the same
						// upload resolve before deployment.
						if(rtEjbRef[i].getJndiName()==null || rtEjbRef[i].getJndiName().length()==0)
							l.add(rtEjbRef[i].getEjbRefName()+" : JndiName not defined");
						else if(checkEjb(rtEjbRef[i].getJndiName())==false && getApplicationEjb(rtEjbRef[i].getJndiName(),ea)==false)
							l.add(rtEjbRef[i].getJndiName()+": ejb not defined");
					}
				return (l.size()==0)?null:l.toArray(new String[l.size()]);
			}

		/**
		 * Canonical containment check used during checkApplication. Unlike checkInside, it returns
		 * false instead of throwing, and the base itself is not counted as inside.
		 */
		private boolean isInside(String base,File f)throws IOException
			{
				String b = new File(base).getCanonicalPath();
				String p = f.getCanonicalPath();
				return p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
			}

		/**
		 * Linear scan of the Manager's connector keys for an exact, case-sensitive match.
		 */
		private boolean checkRA(String jndiName)
			{
				boolean found=false;
				Iterator it = manager.connectorsKeys();
				while(it.hasNext()){String s = (String)it.next();if(jndiName.equals(s)){found=true;break;}}
				if(debug) System.err.println("\tDeploymentEJB.checkRA("+jndiName+") = "+found);
				return found;
			}

		/**
		 * Same scan over the Manager's server object keys.
		 */
		private boolean checkEjb(String jndiName)
			{
				boolean found=false;
				Iterator it = manager.serverObjectsKeys();
				while(it.hasNext()){String s = (String)it.next();if(jndiName.equals(s)){found=true;break;}}
				if(debug) System.err.println("\tDeploymentEJB.checkEjb("+jndiName+") = "+found);
				return found;
			}

		/**
		 * Same scan over the Manager's data source keys.
		 */
		private boolean checkJdbc(String jndiName)
			{
				boolean found=false;
				Iterator it = manager.dataSourcesKeys();
				while(it.hasNext()){String s = (String)it.next();if(jndiName.equals(s)){found=true;break;}}
				if(debug) System.err.println("\tDeploymentEJB.checkJdbc("+jndiName+") = "+found);
				return found;
			}

		/**
		 * Same scan over the Manager's JMS resource keys.
		 */
		private boolean checkJms(String jndiName)
			{
				boolean found=false;
				Iterator it = manager.jmsResourcesKeys();
				while(it.hasNext()){String s = (String)it.next();if(jndiName.equals(s)){found=true;break;}}
				if(debug) System.err.println("\tDeploymentEJB.checkJms("+jndiName+") = "+found);
				return found;
			}

		/**
		 * Searches every RtEjb of every RtEjbJar in ea for the JNDI name; the labelled break
		 * leaves all three loops at the first match.
		 */
		private boolean getApplicationEjb(String jndiName, EnterpriseApplication[] ea)
			{
				boolean found=false;
				l1:
				for(int i=0;i<ea.length;i++)
					if(ea[i].getRtEjbJar() != null)
						for(int j=0;j<ea[i].getRtEjbJar().length;j++)
							if(ea[i].getRtEjbJar()[j].getRtEjb() != null)
								for(int k=0;k<ea[i].getRtEjbJar()[j].getRtEjb().length;k++)
									if(jndiName.equals(ea[i].getRtEjbJar()[j].getRtEjb()[k].getJndiName()))
									{found=true;break l1;}
				if(debug) System.err.println("\tDeploymentEJB.getApplicationEjb("+jndiName+") = "+found);
				return found;
			}

		/**
		 * Looks for an adapter with this JNDI name in the zenvizo-ra.xml of each connector module
		 * that checkApplication exploded under tmpDir, so the result only means something during
		 * that call. Descriptors outside tmpDir, or that fail to read or parse, are skipped.
		 */
		private boolean getApplicationEis(String jndiName,Application application)
			{
				boolean found=false;
				Module module[] = application.getModule();
				for(int i=0;i<module.length;i++)
				{
					String s;
					if((s=module[i].getConnector())!=null)
					{
						int pos;
						// Connector shop-ra.rar is looked up in folder shop-ra, the name
						// checkApplication exploded it into.
						if((pos=s.indexOf('.'))>0)s=s.substring(0,pos);
						try
						{
							String jras = tmpDir + "/" + s + "/META-INF/zenvizo-ra.xml";
							if(!isInside(tmpDir,new File(jras.replace('/',File.separatorChar)))) continue;
							byte buff[] = FileContent.getContent(jras.replace('/',File.separatorChar));
							ZenvizoRa jra = (ZenvizoRa) (new XMLJava()).convert(buff,new ZenvizoRa());
							if(jra.getRtConnector(jndiName)!=null){found=true;break;}
						}
						catch(Exception e){}
					}
				}
				if(debug) System.err.println("\tDeploymentEJB.getApplicationEis("+jndiName+") = "+found);
				return found;
			}

		/**
		 * Finishes the command chosen by startCommand. GET and LIST close the download stream. PUT
		 * and UPDATE close the upload, then either restore the .old copy for any cmd other than
		 * commit or commitProcess, or deploy. For the deploy, non-library types are queued inside
		 * a transaction; outside one they are backed up, pre-checked, exploded over the installed
		 * path and deployed by type, while libraries go straight to deployLibrary. DELETE with a
		 * commit undeploys by type and then removes the installed folder and depot file.
		 */
		public void endCommand(String cmd)throws IllegalArgumentException,RemoteException,IOException
			{
				if(debug) System.err.println("==> DeploymentEJB.endCommand: '"+cmd+"' on DeployedObject "+deployedObject.toString()+" at depot "+depot);
				switch(command)
				{
					case GET:
					case LIST:
						input.close();
						break;
					case PUT:
					case UPDATE:
						// output is set to null once closed, so a repeated endCommand does not
						// close it again.
						if(output != null){output.flush();output.close();output=null;}
						// Any other cmd value restores the .old backup made by startCommand; if
						// there is no backup, the new upload stays in the depot.
						if(!"commit".equals(cmd) && !"commitProcess".equals(cmd))
						{
							File tmp = new File(depot);
							File old = new File(tmp.getParentFile(),tmp.getName()+".old");
							if(old.exists()) old.renameTo(tmp);
						}
						else
						{
							if(!"library".equals(deployedObject.getType()) && !"slibrary".equals(deployedObject.getType()))
							{
								// Queued with the depot path as its name, and the method returns
								// before deploying. endTransaction later replays it as a PUT
								// commit with inTransaction off, which reaches the direct branch
								// below.
								if(inTransaction) {addTransaction(depot,deployedObject);return;}
								else//for modules in direct access
								{
									if(debug) System.err.println("\tendCommand: backupJar("+deployedObject.getPath()+","+depot+")");
									// The current installed folder is archived under
									// zenvizo.base/backup before preDeploy and the removal below
									// change it.
									backupJar(deployedObject.getPath());
									//before deploying a new application
									//we must check it
									preDeploy("commitProcess".equals(cmd));
									try
									{
										File oldfile = new File(deployedObject.getPath());
										// The whole installed folder is removed, so no file from
										// the earlier version survives the explode.
										FileUtility.RemoveDirectory(oldfile);
									}
									catch(Exception ie){}
									JarUtility.ExplodeJar(depot,deployedObject.getPath());
								}
							}
							// Libraries skip the explode and are copied from the depot by
							// deployLibrary; deployClasses only writes a log record.
							if("application".equals(deployedObject.getType()))deployApplication();
							else if("resourceAdapter".equals(deployedObject.getType()))deployConnector(null);
							else if("webservice".equals(deployedObject.getType()))deployWebService();
							else if("library".equals(deployedObject.getType()))deployLibrary("common");
							else if("slibrary".equals(deployedObject.getType()))deployLibrary("shared");
							else if("classes".equals(deployedObject.getType()))deployClasses();
							else if("sclasses".equals(deployedObject.getType())){deployClasses();}
						}
						break;
					// Undeploy happens only on commit or commitProcess; any other cmd leaves
					// everything in place.
					case DELETE:
						if("commit".equals(cmd) || "commitProcess".equals(cmd))
						{
							if("application".equals(deployedObject.getType()))undeployApplication();
							else if("resourceAdapter".equals(deployedObject.getType()))undeployConnector();
							else if("webservice".equals(deployedObject.getType()))undeployWebService();
							else if("library".equals(deployedObject.getType()))undeployLibrary();
							// The installed folder and the depot file are removed only when the
							// installed path still exists; otherwise the depot file is kept.
							File tmp = new File(deployedObject.getPath());
							if(tmp.exists())
							{
								//remove the deployed directory, then the depot file
								FileUtility.RemoveDirectory(tmp);
								tmp = new File(depot);
								tmp.delete();
							}
						}
						break;
				}
			}

	/**
	 * Explodes each repository jar named in META-INF/zenvizo-ra.xml into the connector directory,
	 * which is dir or, when dir is null, the deployed object's path. The exploded jars are then
	 * deleted.
	 */
	private void deployConnector( String dir)throws IOException {
	    String s;
        if (dir == null)
            s=deployedObject.getPath() + "/META-INF/zenvizo-ra.xml";
        else
            s=dir           + "/META-INF/zenvizo-ra.xml";
			
		if (debug)
            System.err.println("==> DeploymentEJB.deployConnector("+dir+") zenvizo-ra="+s);
        File ra = new File(s.replace('/',File.separatorChar));
      
        // s is the connector folder in both modes; repository jars and the zenvizo-*.jar files are
        // resolved inside it.
        s=(dir == null) ? deployedObject.getPath() : dir;
        
        if (ra.exists() && ra.isFile()) {
            byte[] buff = FileContent.getContent(ra);
            ZenvizoRa jra=(ZenvizoRa) new XMLJava().convert(buff, new ZenvizoRa());
            RtConnector[] rtc = jra.getRtConnector();

            // Jars are gathered and deleted only after every connector has been exploded, so two
            // connectors naming the same repository both find its jar; the map also drops
            // duplicate paths.
            HashMap toBeDeleted=new HashMap();
            for (int i=0; rtc != null && i < rtc.length; i++) {
                String repo = (String) rtc[i].getConfigPropertyValue("repository");

                if (repo != null && repo.length() != 0) {
                    String jar = s + File.separator + repo + ".jar";
                    File jarFile=new File(jar);
                    // A jar that is missing, or whose canonical path lies outside the connector
                    // folder (such as repository ../x), is skipped.
                    if (jarFile.exists() && isInside(new File(s), jarFile)) {
                        if (debug)
                            System.err.println("\tdeployConnector jar="+jar+" s="+s);
                        JarUtility.ExplodeJar(jar, s, false);
                        toBeDeleted.put(jar, jarFile);
                    }
                    else {
                        if (debug)
                            System.err.println("\tdeployConnector jar file "+jarFile.getAbsolutePath()+" not found - skipped...");
                    }
                } else {
                    if (debug)
                        System.err.println("\tconnector "+rtc[i].getName()+" : repository null - skipped...");
                }
            }
            Iterator it=toBeDeleted.keySet().iterator();
            while(it.hasNext()) {
                File fp=(File)toBeDeleted.get(it.next());
                fp.delete();
            }
        }
        else {
            if (debug)
                System.err.println("==> DeploymentEJB.deployConnector: ra file "+ra.getAbsolutePath()+" not found");
        }

        // remove unnecessary zenvizo -jars
        File jar = new File(s+File.separator + "zenvizo-connector.jar");
        // The zenvizo-connector, zenvizo-common and zenvizo-license jars are deleted from the top
        // of the connector folder if present.
        if (jar.exists())
            jar.delete();
        jar = new File(s+File.separator + "zenvizo-common.jar");
        if (jar.exists())
            jar.delete();
        jar = new File(s+File.separator + "zenvizo-license.jar");
        if (jar.exists())
            jar.delete();
        
        // Only a standalone connector (dir null) gets a modules.xml entry; connectors inside an
        // application are covered by the application's own entry.
        if (dir == null) {
            if (debug)
                System.err.println("\tdeployedObject: " + deployedObject.toString());

            // update deployed list
            deployedObject.setPath("file:" + connectorDir + "/" + deployedObject.getName());
            // The path is first rewritten to file:connectors/<name>, the key used for the lookup.
            // An existing entry is left as it is, so redeploying does not add a duplicate.
            DeployedModules dm = new DeployedModules(modulesPath);
            DeployedObject obj = dm.getDeployedObject(deployedObject.getPath());
            if (obj == null) {
                dm.addDeployedObject(deployedObject);
                setDeployedModules(dm);
                if (debug)
                    System.err.println("\tadd deployedObject: " + deployedObject.toString());
                
                // Logged only when a new entry was added.
                log("DeployConnector", deployedObject.getUnixPath(), null);
            }
        }
    }

	/**
	 * Static canonical containment check; like isWithin, a file equal to base is not inside,
	 * because the separator is appended first.
	 */
	private static boolean isInside(File base, File f) throws IOException {
        String b = base.getCanonicalPath();
        String p = f.getCanonicalPath();
        if (!b.endsWith(File.separator))
            b = b + File.separator;
        return p.startsWith(b);
    }

	/**
	 * Removes the connector's entry from modules.xml; the files are removed afterwards by
	 * endCommand. The path is set to connectors/<name>, without a file: prefix, for the comparison
	 * below.
	 */
	private void undeployConnector() throws IOException {
        deployedObject.setPath(connectorDir + "/" + deployedObject.getName());
        if (debug)
 			System.err.println("==> DeploymentEJB.undeployConnector: " + deployedObject.toString());

        // update deployed list
        DeployedModules dm = new DeployedModules(modulesPath);
        DeployedObject   obj = dm.getDeployedObject(deployedObject.getPath());
        if (obj != null) {
            // Sized one shorter because the entry was found, so 5 entries give an array of 4; each
            // stored path is compared without its file: prefix.
            DeployedObject[] tab= new DeployedObject[dm.getDeployedObject().length-1];
            int j=0;
            for (int i=0; i < dm.getDeployedObject().length; i++) {
                String s = dm.getDeployedObject()[i].getPath();
                if (debug)
                    System.err.println("\t[" + s + "]");
                if (s.startsWith("file:")) s=s.substring(5);
                if (!s.equals(deployedObject.getPath()))
                    tab[j++]=dm.getDeployedObject()[i];
            }
            dm.setDeployedObject(tab);
            setDeployedModules(dm);
            log("UndeployConnector", deployedObject.getUnixPath(), null);
        }
	}

    /**
     * Set the Exploded jar file(s) location and update the DeployedModule file.
     */

    private void deployApplication() throws IOException
    {
        // ea, jea and jeaf stay null when there is no application.xml; then only the modules.xml
        // entry, the reload and the log steps run.
        EnterpriseApplication[] ea = null;
        // Set when the first enterprise application is a business process with autoEnable off. It
        // is enabled so its deploy method can be called, and disabled again at the end.
        boolean processWasDisabled = false;

        if (debug)
        {
            System.err.println("==> DeploymentEJB.deployApplication()");
            System.err.println("\tgetPath="+deployedObject.getPath());
            System.err.println("\tgetUnixPath="+deployedObject.getUnixPath());
        }

        // get application.xml


        String s=deployedObject.getPath()+"/META-INF/application.xml";
        File app = new File(s.replace('/',File.separatorChar));
        ZenvizoEa jea = null;
        String jeaf = null;
        if (app.exists() && app.isFile())
        {
            byte[] buff = FileContent.getContent(app);

            Application application = (Application)new XMLJava().convert(buff, new Application());

            // get or create zenvizo-ea.xml

            jeaf=deployedObject.getPath()+"/META-INF/zenvizo-ea.xml";
            jeaf = jeaf.replace('/',File.separatorChar);
            // zenvizo-ea.xml is read without a catch, so a failure to read it ends the deploy
            // before modules.xml is touched.
            String xmlJea = new String(FileContent.getContent(jeaf));
            jea = (ZenvizoEa)new XMLJava().convert(xmlJea, new ZenvizoEa());
            ea = jea.getEnterpriseApplication();
            // Same fallback as in checkApplication: a root that is a single EnterpriseApplication
            // is wrapped in a one-element array and attached to jea.
            if (ea == null)
            {
                ea = new EnterpriseApplication[1];
                ea[0]=(EnterpriseApplication)new XMLJava().convert(xmlJea, new EnterpriseApplication());
                ea[0].setDescription(application.getDescription());
                jea.setEnterpriseApplication(ea);
            }

            for (int i=0; i < ea.length; i++)
            {
                if(i==0)
                {
    	            // Only the first enterprise application is checked for this; it is also the
    	            // one whose deploy method is called and that is stopped below.
    	            if (ea[i].getBusinessProcess() && !ea[i].getAutoEnable())
   		            {
                        processWasDisabled = true;
                        ea[i].setAutoEnable(true);
                    }
                }
                ea[i].setDescription(application.getDescription());
                RtJar[] rtj = ea[i].getRtEjbJar();

                // Jar names are rebased onto this deployment by keeping their last path segment;
                // "apps/old/shop-ejb.jar" with unix path P becomes P/shop-ejb.jar. Service jars
                // and wars get the same treatment below.
                for (int j=0; rtj!=null && j<rtj.length; j++)
                {
                    String n = rtj[j].getName();
                    if (n.startsWith("apps/"))
                        n = n.substring(5);
                    int pos; if ((pos=n.lastIndexOf('/'))>0)
                                n=n.substring(pos+1);
                    try{
                        rtj[j].setName(deployedObject.getUnixPath() + "/" + n);
                    }catch(Exception e) { }
                }

                rtj = ea[i].getRtServiceJar();
                for (int j=0; rtj!=null && j<rtj.length; j++)
                {
                    String n = rtj[j].getName();
                    if (n.startsWith("apps/"))
                        n = n.substring(5);
                    int pos; if ((pos=n.lastIndexOf('/'))>0)
                                n=n.substring(pos+1);
                    try{
                        rtj[j].setName(deployedObject.getUnixPath() + "/" + n);
                    }catch(Exception e) { }
                }

                RtWar[] rtw = ea[i].getRtWar();
                for (int j=0; rtw!=null && j<rtw.length; j++)
                {
                    String n = rtw[j].getName();
                    if (n.startsWith("apps/"))
                        n = n.substring(5);
                    int pos; if ((pos=n.lastIndexOf('/'))>0)
                                n=n.substring(pos+1);
                    try{
                        rtw[j].setName(deployedObject.getUnixPath() + "/" + n);
                    }catch(Exception e) { }

                    // copy the listed zenvizo jars into the war's WEB-INF/lib if needed

                    if (rtw[j].getZenvizoJar() != null)
                    {
                        // The war's lib folder is zenvizo.base plus the unix path, the war's name
                        // and WEB-INF/lib. Each listed jar is taken from zenvizo.home/lib first,
                        // then from zenvizo.home/common/lib.
                        StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
                        sb.append(File.separatorChar).append(deployedObject.getUnixPath());
                        sb.append(File.separatorChar).append(n);
                        sb.append(File.separatorChar).append("WEB-INF");
                        sb.append(File.separatorChar).append("lib");
                        File dir = new File(sb.toString());
                        dir.mkdirs();

                        sb = new StringBuilder(System.getProperty("zenvizo.home"));
                        sb.append(File.separatorChar).append("lib");
                        File jbdir = new File(sb.toString());

                        sb = new StringBuilder(System.getProperty("zenvizo.home"));
                        sb.append(File.separatorChar).append("common");
                        sb.append(File.separatorChar).append("lib");
                        File comdir = new File(sb.toString());

                        for (int ii=0; ii < rtw[j].getZenvizoJar().length; ii++)
                        {
                            File src = new File(jbdir, rtw[j].getZenvizoJar()[ii]);
                            // isWithin rejects names such as ../x.jar before the existence check,
                            // so only jars inside the two lib folders are copied.
                            if (isWithin(jbdir, src) && src.exists())
                            {
                                FileUtility.CopyFile(src, dir);
                            }
                            else
                            {
                                src = new File(comdir, rtw[j].getZenvizoJar()[ii]);
                                if (isWithin(comdir, src) && src.exists())
                                {
                                    FileUtility.CopyFile(src, dir);
                                }
                            }
                        }
                    }
                }
            }

            // store zenvizo-ea locations

            JavaXML jx = new JavaXML();
            // The edited descriptor is written back so its runtime jar names point into this
            // deployment; class comments and Java encodings are off, and indentation is 2.
            jx.setFormat("class-comments=false");
            jx.setFormat("allow-java-encodings=false");
            jx.setFormat("indent=2");
            FileWriter jfw = new FileWriter(jeaf);
	        jfw.write((String)jx.convert(jea, null));
            jfw.close();

            // delete zenvizo-ea.fld because it might
            // contain old values now

            int dot = jeaf.lastIndexOf('.');
            // The .fld file beside zenvizo-ea.xml (zenvizo-ea.fld) is deleted so it cannot supply
            // values from before this rewrite.
            if (dot != -1)
            {
                String fld = jeaf.substring(0, dot)+".fld";
                File fldFile = new File (fld);
                if (fldFile.exists())
                {
                    fldFile.delete();
                }
            }

            // for each module, explodejar, etc...

            Module[] module = application.getModule();
            String mf;
            // Connector modules are exploded in place and passed to deployConnector(dir). EJB
            // modules are exploded if their jar is present, and otherwise must already exist as a
            // folder. Web modules are exploded and wired into the web container.
            for (int i=0; i < module.length; i++)
            {
                if ((s=module[i].getConnector()) != null)
                {
                    int pos; if ((pos=s.indexOf('.'))>0)
                                s=s.substring(0,pos);
                    String dir = deployedObject.getPath() + File.separator + s;
                    File jarFile = new File(deployedObject.getPath()+ File.separator + module[i].getConnector());
		            if (jarFile.exists())
                    {
                        JarUtility.ExplodeJar(jarFile.getAbsolutePath(), dir, false);
                        jarFile.delete();
                    }
                    // deployConnector also runs when the archive is absent, treating an existing
                    // folder as already exploded.
                    deployConnector(dir);
                }
                else if ((s=module[i].getEjb()) != null)
                {
                    int pos; if ((pos=s.indexOf('.'))>0)
                                s=s.substring(0,pos);
                    File jarFile = new File(deployedObject.getPath()+ File.separator + module[i].getEjb());
		            if (jarFile.exists())
                    {
                        String dir = deployedObject.getPath() + File.separator + s;
                        JarUtility.ExplodeJar(jarFile.getAbsolutePath(), dir, false);
                        jarFile.delete();
                        // delete the zenvizo folder and content
                        File jbdir = new File(dir+File.separator+"zenvizo");
                        // A zenvizo folder inside the exploded EJB module is removed together with
                        // its content.
                        if (jbdir.isDirectory())
                            FileUtility.RemoveDirectory(jbdir, true);
                    }
                    else
                    {
                        // Without the archive, the exploded folder must exist: shop-ejb.jar
                        // expects folder shop-ejb, and a dotless name expects a folder of that
                        // name; otherwise the deploy stops with an IOException.
                        if (module[i].getEjb().endsWith(".jar"))
                        {
                            File ejbDir = new File(deployedObject.getPath()+ File.separator + module[i].getEjb().substring(0, module[i].getEjb().length()-4));
                            if (!ejbDir.exists() || !ejbDir.isDirectory()) throw new IOException(ejbDir.getAbsolutePath()+" does not exists");
                        }
                        else
                        {
                            File ejbDir = new File(deployedObject.getPath()+ File.separator + module[i].getEjb());
                            if (!ejbDir.exists() || !ejbDir.isDirectory()) throw new IOException(ejbDir.getAbsolutePath()+" does not exists");
                        }
                    }
                }
                else if (module[i].getWeb() != null)
                {
                    s=module[i].getWeb().getWebUri();
                    int pos; if ((pos=s.indexOf('.'))>0)
                                s=s.substring(0,pos);
                    File jarFile = new File(deployedObject.getPath()+ File.separator + module[i].getWeb().getWebUri());
                    String dir = deployedObject.getPath() + File.separator + s;
                    // ExplodeJar's result is kept as a list of File objects, which the cgi step
                    // below walks.
                    ArrayList files = JarUtility.ExplodeJar(jarFile.getAbsolutePath(), dir, false);


                    // create missing web sub-folders if needed

                    String dest = dir+"/WEB-INF/classes";

                    // WEB-INF/classes and WEB-INF/lib are created if missing, because adapter
                    // classes and jars may be copied into them below.
                    File webclasses = new File(dest.replace('/',File.separatorChar));
                    if (!webclasses.exists())
                        webclasses.mkdirs();

                    dest = dir+"/WEB-INF/lib";
                    File weblib = new File(dest.replace('/',File.separatorChar));
                    if (!weblib.exists())
                        weblib.mkdirs();

                    // copy jars if required

                    mf = dir+"/META-INF/MANIFEST.MF";
                    String manifestClassPath = null;
                    File mfFile = new File(mf.replace('/',File.separatorChar));
                    if (mfFile.exists() && mfFile.isFile())
                    {
                        FileInputStream manIn = new FileInputStream(mfFile);
                        Manifest manif = new Manifest(manIn);
                        manIn.close();
                        Attributes attr = manif.getMainAttributes();
                        // Each Class-Path entry of the web module's manifest is resolved against
                        // the application folder, not the web module, and copied into WEB-INF/lib
                        // if it is an existing file inside the application; "lib/util.jar" copies
                        // <app>/lib/util.jar.
                        manifestClassPath = attr.getValue("Class-Path");
                        if (manifestClassPath != null)
                        {
                            StringTokenizer st = new StringTokenizer(manifestClassPath);
                            while(st.hasMoreTokens())
                            {
                                String src = deployedObject.getPath()+"/"+st.nextToken();

                                File jar = new File(src.replace('/',File.separatorChar));
                                File appRoot = new File(deployedObject.getPath().replace('/',File.separatorChar));
                                if (jar.exists() && jar.isFile() && isWithin(appRoot, jar))
                                {
                                    FileUtility.CopyFile(jar, weblib);
                                    if(debug)
                                    {
                                        System.err.println("\t\tcopy  "+jar.getAbsolutePath());
                                        System.err.println("\t\t into "+weblib.getAbsolutePath());
                                    }
                                }
                            }
                        }
                    }

                    // Create XML context

                    JakartaContext jc = new JakartaContext();
                    // The context descriptor's docBase is the exploded web folder, and its path is
                    // the module's context root.
                    jc.setDocBase(dir.replace('/',File.separatorChar));
                    s=module[i].getWeb().getContextRoot();
                    jc.setPath(s);

                    String web;
                    try
                    {
                        web = new String(FileContent.getContent(dir+"/WEB-INF/web.xml"));

                        // populate XML with ejb references

                        WebApp webApp = (WebApp)new XMLJava().convert(web, new WebApp());
                        // Each ejb-ref in web.xml becomes a context EJB entry that points at jbrmi
                        // on localhost and this bean's RMI port. Its link is the JNDI name of the
                        // first matching RtEjbRef in any war's RtWeb, or the placeholder when
                        // nothing matches.
                        for (int j=0; webApp.getEjbRef() != null && j<webApp.getEjbRef().length; j++)
                        {
                            JakartaEjb je = new JakartaEjb();
                            je.setName(webApp.getEjbRef()[j].getEjbRefName());
                            je.setHome(webApp.getEjbRef()[j].getHome());
                            je.setRemote(webApp.getEjbRef()[j].getRemote());
                            je.setType(webApp.getEjbRef()[j].getEjbRefType());

                            // get rtWeb extensions from zenvizo-ea.xml

                            String jndiName = "jb-deployment-ejb-unknown";
                            l1: for (int k=0; ea!=null && k<ea.length; k++)
                            {
                                RtWar[] rw = ea[k].getRtWar();
                                for (int ii=0; rw!=null && ii<rw.length; ii++)
                                {
                                    for (int l=0; rw[ii]!=null && rw[ii].getRtWeb()!=null && l<rw[ii].getRtWeb().getRtEjbRef().length; l++)
                                    {
                                        if (je.getName().equals(rw[ii].getRtWeb().getRtEjbRef()[l].getEjbRefName()))
                                        {
                                            jndiName = rw[ii].getRtWeb().getRtEjbRef()[l].getJndiName();
                                            break l1;
                                        }
                                    }
                                }
                            }
                            je.setUrl("jbrmi://localhost:"+zenvizoRmiPort);
                            je.setEjbLink(jndiName);
                            je.setPrincipal("anonymous");
                            je.setCredentials("");
                            jc.addJakartaEjb(je);
                        }

                        // populate XML with resource references

                        for (int j=0; webApp.getResourceRef() != null && j<webApp.getResourceRef().length; j++)
                        {
                            JakartaRsc jr = new JakartaRsc();
                            jr.setName(webApp.getResourceRef()[j].getResRefName());
                            jr.setType(webApp.getResourceRef()[j].getResType());
                            jr.setAuth(webApp.getResourceRef()[j].getResAuth());

                            boolean found = false;
                            // Resource refs are matched the same way by res-ref-name; an unmatched
                            // one keeps the placeholder location, and found stays false.
                            String location = "ra-location-unknown";
                            l2: for (int k=0; ea!=null && k<ea.length; k++)
                            {
                                RtWar[] rw = ea[k].getRtWar();
                                for (int ii=0; rw!=null && ii<rw.length; ii++)
                                {
                                    for (int l=0; rw[ii]!=null && rw[ii].getRtWeb()!=null && l<rw[ii].getRtWeb().getRtResourceRef().length; l++)
                                    {
                                        if (jr.getName().equals(rw[ii].getRtWeb().getRtResourceRef()[l].getResRefName()))
                                        {
                                            location = rw[ii].getRtWeb().getRtResourceRef()[l].getJndiName();
                                            found = true;
                                            break l2;
                                        }
                                    }
                                }
                            }
                            jr.setLocation(location);
                            jc.addJakartaRsc(jr);

                            // For a resolved CCI connection factory, the location is taken as a
                            // folder under zenvizo.base and its content is copied into the web
                            // module: subfolders except META-INF go to WEB-INF/classes, jars to
                            // WEB-INF/lib, and other files to WEB-INF/classes.
                            if (found && "javax.resource.cci.ConnectionFactory".equals(jr.getType()))
                            {
                                // copy required classes to context

                                StringBuffer sb = new StringBuffer(zenvizoBase);
                                sb.append("/").append(location);

                                File jcadir = new File(sb.toString().replace('/',File.separatorChar));
                                if (jcadir.isDirectory())
                                {
                                    File[] content = jcadir.listFiles();
                                    for (int ii=0; content != null && ii<content.length; ii++)
                                    {
                                        if (content[ii].isDirectory())
                                        {
                                            if (!"META-INF".equals(content[ii].getName()))
                                                FileUtility.CopyDir(content[ii], webclasses, true, true);
                                        }
                                        else if (content[ii].isFile() &&
                                                    content[ii].getName().endsWith(".jar"))
                                            FileUtility.CopyFile(content[ii], weblib);
                                        else if (content[ii].isFile())
                                            FileUtility.CopyFile(content[ii], webclasses);
                                    }
                                }
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        // A missing or malformed web.xml is printed only in debug mode; the
                        // descriptor is still saved with whatever entries were added before the
                        // failure.
                        if(debug)
                            e.printStackTrace();
                    }


                    // save XML

                    s=jc.getPath();
                    // The descriptor file name comes from the context path: /shop/admin becomes
                    // shop_admin.xml in the webapps folder under jakartaPath.
                    if (s.startsWith("/"))
                        s=s.substring(1);
                    s=s.replace('/','_');
                    s=jakartaPath+File.separator+"webapps"+File.separator+s+".xml";
                    String xml = null;

                    // newWebApp is true only when no existing descriptor could be read; jc.save
                    // receives that XML, or null for a new one.
                    boolean newWebApp = false;
                    try
                    {
                        xml = new String(FileContent.getContent(s));
                    }
                    catch(Exception e)
                    {
                        newWebApp = true;
                    }

                    xml = jc.save(xml);
                    try
                    {
                        FileWriter fw = new FileWriter(s);
                        fw.write(xml);
                        fw.close();
                    }
                    catch(Exception e)
                    {
                        if(debug)
                            e.printStackTrace();
                    }

                    // add to web container
                    if (newWebApp)
                    {
                        // Only a new descriptor is added to the web container here.
                        try
                        {
                            WebContainer wc = Manager.getInstance().getWebContainer();
                            wc.addContext(s);
                        }
                        catch(Exception e)
                        {
                            if(debug)
                                e.printStackTrace();
                        }
                    }

                    // remove original war file

                    jarFile.delete();

                    // delete the zenvizo folder and content if we find one

                    File jbdir = new File(dir+File.separator+"zenvizo");
                    // As for EJB modules, the original war and any zenvizo folder are removed from
                    // the exploded web module.
                    if (jbdir.isDirectory())
                        FileUtility.RemoveDirectory(jbdir, true);

                    // if ObjectHandle.class does not exist in the app, add it

                    String oh = dir+"/WEB-INF/classes/zenvizo/server/ObjectHandle.class";
                    // If the web module lacks zenvizo/server/ObjectHandle.class, the class bytes
                    // are copied from the server's own resources into WEB-INF/classes; failures
                    // are printed only in debug mode.
                    File ooh = new File(oh.replace('/',File.separatorChar));
                    if (!ooh.exists())
                    {
                        try
                        {
                            byte[] clazz = FileContent.getResourceContent("zenvizo/server","ObjectHandle.class", null);
                            File parent = ooh.getParentFile();
                            parent.mkdirs();
                            FileOutputStream fos = new FileOutputStream(ooh);
                            fos.write(clazz);
                            fos.close();
                        }
                        catch(Exception e)
                        {
                            if(debug)
                                e.printStackTrace();
                        }
                    }

                    // try to make cgi file executable for Unix
                    String os = System.getProperty("os.name").toUpperCase();
                    // On any platform whose os.name does not start with WINDOWS, each extracted
                    // file whose parent folder name ends with cgi, other than hwt.conf, is set to
                    // mode 755; failures are ignored.
                    if (!os.startsWith("WINDOWS"))
                    {
                        for (int ii=0; ii < files.size(); ii++)
                        {
                            File fp = (File)files.get(ii);
                            if (fp.getParent().endsWith("cgi") && !fp.getName().equals("hwt.conf"))
                            {
                                String[] argv =
                                {"chmod", "755", fp.getAbsolutePath()};
                                try
                                {
                                    Process p = Runtime.getRuntime().exec(argv);
                                    // waitFor makes each chmod finish before the next one starts.
                                    p.waitFor();
                                }
                                catch(Throwable t)
                                {
                                }
                            }
                        }
                    }
                }
            }
        }

        // For a business process, its resources are deployed first, then the application's
        // jeefs.xml and resources.xml are applied using the process name as prefix. Other
        // applications merge both files through the overloads without a name. Errors in either
        // branch are printed only in debug mode.
        if (jea != null && jea.getBusinessProcess() != null)
        {
            try
            {
                // deploy the business process resources
                try
                {
                    Storage storage = new Storage();
                    storage.deployResources(jea.getBusinessProcess().getName(), true, true, debug);
                }
                catch(Exception ex)
                {
                    if(debug)
                        ex.printStackTrace();
                }

                // add jeefs config file if any
                s=deployedObject.getPath()+"/META-INF/jeefs.xml";
                File file = new File(s.replace('/',File.separatorChar));
                if (file.exists())
                    manageJeefs("add", s, jea.getBusinessProcess().getName());

                // add resources config file if any
                s=deployedObject.getPath()+"/META-INF/resources.xml";
                file = new File(s.replace('/',File.separatorChar));
                if (file.exists())
                    manageResources("add", file, jea.getBusinessProcess().getName());
            }
            catch(Throwable t)
            {
                if(debug)
                    t.printStackTrace();
            }
        }
        else if (jea != null)
        {
            try
            {
                // add jeefs config file if any
                s=deployedObject.getPath()+"/META-INF/jeefs.xml";

                File file = new File(s.replace('/',File.separatorChar));
                if (file.exists())
                    manageJeefs(s);

                // add resources config file if any
                s=deployedObject.getPath()+"/META-INF/resources.xml";

                file = new File(s.replace('/',File.separatorChar));
                if (file.exists())
                    manageResources(file);
            }
            catch(Throwable t)
            {
                if(debug)
                    t.printStackTrace();
            }

        }

        // The modules.xml key is file:apps/<rest>; a unix path of file:apps/shop or apps/shop both
        // give file:apps/shop.
        String p = deployedObject.getUnixPath();
        if (p.startsWith("file:"))
            p=p.substring(5);
        if (p.startsWith("apps/"))
            p = p.substring(5);
        deployedObject.setPath("file:"+applicationDir+"/"+p);

        DeployedModules dm = new DeployedModules(modulesPath);
        DeployedObject dobj = dm.getDeployedObject(deployedObject.getPath());
        // Redeploying an application already in the list leaves modules.xml untouched.
        if (dobj==null)
        {
            dm.addDeployedObject(deployedObject);
            setDeployedModules(dm);
        }

        // Try to force zenvizo to reload all applications and alert
        // superviser

        reloadApplication(true);

        // if this is a zenvizo business process, call its 'deploy' method

        if (ea != null && ea[0].getBusinessProcess())
        {
            // A business process gets its deploy method called through RMI on localhost. The JNDI
            // name of the first bean of the first jar is looked up, create is invoked reflectively
            // on the home, and then deploy on the remote.
            EJBObject remote = null;
            String jndiName = null;
            if (debug)
                System.err.println("--> calling BusinessProcess 'deploy' method");
            try
            {
                StringBuilder sb = new StringBuilder("rmi://localhost:");
                sb.append(zenvizoRmiPort).append("/");;
                jndiName = ea[0].getRtEjbJar()[0].getRtEjb()[0].getJndiName();
                if (jndiName.startsWith("ejb/"))
                    jndiName = jndiName.substring(4);
                sb.append(jndiName);

                Object obj = Naming.lookup(sb.toString());
                EJBHome home = (EJBHome)PortableRemoteObject.narrow(obj, EJBHome.class);
                Class hc = home.getClass();
                Method met = hc.getMethod("create", (Class[])null);
                remote = (EJBObject)met.invoke(home, (Object[])null);
                met = remote.getClass().getMethod("deploy", (Class[])null);
                met.invoke(remote, (Object[])null);
                if (debug)
                    System.err.println("--> 'deploy' method called on "+jndiName);
            }
            catch(Exception e)
            {
                if (debug)
                {
                    System.err.println("--> 'deploy' method failed on "+jndiName);
                    e.printStackTrace();
                }
            }
            finally
            {
                // remove is attempted even after a failure; if remote was never set, the resulting
                // exception is ignored.
                try{ remote.remove(); }catch(Exception e){}
            }
        }

        // The process was enabled only so its deploy method could run. It is now stopped,
        // autoEnable is turned off, the descriptor is rewritten with its .fld removed, and the
        // application is reloaded without a supervisor update.
        if (processWasDisabled)
        {
            if (debug)
                System.err.println("--> processWasDisabled...");

            manageApplication(deployedObject.getName(), "stop");

            // disable the start of this process from zenvizo-ea.xml
	        ea[0].setAutoEnable(false);

	        // save back zenvizo-ea.xml
            JavaXML jx = new JavaXML();
            jx.setFormat("class-comments=false");
            jx.setFormat("allow-java-encodings=false");
            jx.setFormat("indent=2");
            FileWriter jfw = new FileWriter(jeaf);
	        jfw.write((String)jx.convert(jea, null));
	        jfw.close();

            // delete zenvizo-ea.fld because it might contain old values now
            int dot = jeaf.lastIndexOf('.');
            if (dot != -1)
            {
                String fld = jeaf.substring(0, dot)+".fld";
                File fldFile = new File (fld);
                if (fldFile.exists())
                {
                    fldFile.delete();
                }
            }

            reloadApplication(false);
        }

        log("DeployApplication", deployedObject.getUnixPath(), null);
        // The supervisor log is refreshed last, after the reload and any stop above.
        if (manager.getLogger().getSuperviserLog() != null)
            manager.getLogger().getSuperviserLog().update();
    }


    /**
     * Canonical containment check in which file must lie strictly below base; base /h/lib and file
     * /h/lib/../x.jar resolve to /h/x.jar, which is rejected.
     */
    private static boolean isWithin(File base, File file) throws IOException
    {
        String b = base.getCanonicalPath();
        if (!b.endsWith(File.separator))
            b = b + File.separator;
        return file.getCanonicalPath().startsWith(b);
    }

   /**
    * Undeploy application.
    */

    private void undeployApplication() throws IOException
    {
        // undeploy
        undeployApplication(deployedObject);

        // update
        if (manager.getLogger().getSuperviserLog() != null)
            manager.getLogger().getSuperviserLog().update();
    }

    /** Undeploy an application. */
    private void undeployApplication(DeployedObject dob) throws IOException {
        if (debug) System.err.println("==> undeployApplication: DeployedObject: " + dob);

        // META-INF is resolved from the entry's path: file:apps/shop becomes
        // zenvizo.base/apps/shop/META-INF, while an absolute path is used as it is.
        String mi = dob.getPath() + "/META-INF";
        if (mi.startsWith("file:")) mi = mi.substring(5);
        if (mi.startsWith("apps")) mi = zenvizoBase + "/" + mi;
        mi = mi.replace('/', File.separatorChar);
        File appDir = new File(mi);

        // Stopping and process cleanup come first. A missing descriptor or failed stop is only
        // printed in debug mode, and the modules.xml and file cleanup below still run.
        try {
            // First, stop application on zenvizo
            boolean ret = manageApplication(dob.getName(), "stop");
            if (debug)
                if (ret)
                    System.err.println("\tapplication stopped");
                else
                    System.err.println("\tcan't stop application (not found ?)");

            // ejb processes undeploy
            File f = new File(appDir, "zenvizo-ea.xml");
            String xmlJea = new String(FileContent.getContent(f));
            ZenvizoEa jea = (ZenvizoEa)new XMLJava().convert(xmlJea, new ZenvizoEa());
            // For a business process, its stored resources, its JeeFS queues and gateways, and its
            // JeeFS destinations in resources.xml are removed by process name.
            if (jea.getBusinessProcess() != null) {
                // remove resources
                Storage storage = new Storage();
                storage.deleteResources(jea.getBusinessProcess().getName());

                // for ejb, undeploy jeefs and remove application resources
                manageJeefs("remove", null, jea.getBusinessProcess().getName());
                manageResources("remove", null, jea.getBusinessProcess().getName());
            }
        } catch (IOException e) {
            if (debug) System.err.println("\t" + e.toString());
        } catch (Exception e) {
            if (debug) e.printStackTrace();
        }

        // remove entry in modules list
        DeployedModules dm = new DeployedModules(modulesPath);
        // The lookup uses the unix path; each stored entry is compared without its file: prefix
        // when the list is rebuilt.
        DeployedObject obj = dm.getDeployedObject(dob.getUnixPath());
        if (debug) System.err.println("\tDeployedObject: " + obj);

        if (obj != null) {
            try {
                // Sized one shorter because the entry was found, and the matching entry is skipped
                // while copying.
                DeployedObject[] tab = new DeployedObject[dm.getDeployedObject().length-1];
                int j=0;
                for (int i=0; i<dm.getDeployedObject().length; i++) {
                    String s = dm.getDeployedObject()[i].getUnixPath();
                    if (s.startsWith("file:")) s = s.substring(5);
                    if (!s.equals(dob.getUnixPath()))
                        tab[j++] = dm.getDeployedObject()[i];
                }
                dm.setDeployedObject(tab);
                setDeployedModules(dm);
                if (debug) System.err.println("\tapplication " + dob.getName() + " removed from modules.xml");
                // log
                log("UndeployApplication", dob.getUnixPath(), null);
                try {
                    // reloadConf re-reads the whole configuration, so the Manager stops listing
                    // the removed module.
                    reloadConf();
                } catch (Exception e) {
                    if (debug) e.printStackTrace();
                }
            } catch (Exception ex) {
                if (debug) ex.printStackTrace();
            }
        } else {
            if (debug) System.err.println("\t" + dob.getName() + " not found for remove in modules.xml");
        }

        // remove web contexts through the tomcat manager
        try {
            // Web contexts are removed through the Tomcat manager, logging in as the first member
            // of the system group with its decrypted password, or with its plain password when no
            // encrypted one is set.
            Group admgrp = Manager.getInstance().getPrincipals().getGroup("system");
            User admin = Manager.getInstance().getPrincipals().getUser(admgrp.getMember()[0]);
            JakartaManager jm = new JakartaManager();
            jm.setUser(admin.getName());
            String pass = admin.getEncryptedPassword();
            if (pass != null)
                pass = admin.decrypt(pass);
            else
                pass = admin.getPassword();
            jm.setPassword(pass);
            jm.setUrl("http://localhost:" + Manager.getInstance().getZenvizoServer().getTomcatConfig().getHttpPort()
                    + "/manager/");
            // application.xml is read from the META-INF folder resolved above, which is deleted
            // only at the end.
            File f = new File(appDir, "application.xml");
            Application application = (Application)new XMLJava().convert(FileContent.getContent(f), new Application());
            Module[] module = application.getModule();
            for (int i=0; i<module.length; i++) {
                if (module[i].getWeb() != null) {
                    String s = module[i].getWeb().getContextRoot();
                    jm.setCommand("remove");
                    jm.setPath(s);
                    try {
                        // A failed remove is ignored, so the descriptor file is still deleted.
                        jm.process();
                    } catch (Exception ignore) {}
                    // remove the context descriptor
                    if (s.startsWith("/")) s = s.substring(1);
                    // Same file name rule as in deployApplication: context /shop becomes
                    // webapps/shop.xml under jakartaPath.
                    s = s.replace('/', '_');
                    s = jakartaPath + "/webapps/" + s + ".xml";
                    f = new File(s);
                    f.delete();
                }
            }
        } catch (IOException e) {
            if (debug) System.err.println("\t" + e.toString());
        } catch (Exception e) {
            if (debug) e.printStackTrace();
        }

        // Only the META-INF folder resolved above is removed here; a DELETE in endCommand removes
        // the installed folder itself.
        if (appDir.exists()) FileUtility.RemoveDirectory(appDir);
    }

    /**
     * Reads service-resource.xml from the installed folder and puts it into the server resources
     * by JNDI name, replacing the entry with that name or appending it. It then saves
     * resources.xml and reloads the configuration. Errors are logged with the exception instead of
     * thrown.
     */
    private void deployWebService() throws IOException {
        if (debug) System.err.println("==> DeploymentEJB.deployWebService: obj=" + deployedObject.getPath());

        String fileName = null;
        // save service-resource in resources.xml and reload configuration
        try {
            // load ServiceResource
            fileName = deployedObject.getPath() + File.separator + "service-resource.xml";
            byte[] buff = FileContent.getContent(fileName);
            ServiceResource sr = (ServiceResource)new XMLJava().convert(buff, new ServiceResource());
            // update Resources
            Resources rsc = manager.getResources();
            ServiceResource[] array=null;
            ServiceResource[] srvres = rsc.getServiceResource();
            if (srvres != null) {
                boolean found=false;
                for (int i=0; i<srvres.length; i++)
                    if (srvres[i].getJndiName().equals(sr.getJndiName())) {
                        srvres[i] = sr;
                        found = true;
                        break;
                    }
                if (!found) {
                    // Appending copies into an array one longer, so 3 entries become 4.
                    array = new ServiceResource[srvres.length + 1];
                    System.arraycopy(srvres, 0, array, 0, srvres.length);
                    array[srvres.length] = sr;
                    rsc.setServiceResource(array);
                }
            } else {
                array = new ServiceResource[1];
                array[0] = sr;
                rsc.setServiceResource(array);
            }
            // save resource and reload
            rsc.save();
            reloadConf();
            // log
            log("DeployWebService", fileName, null);
        } catch (Exception e) {
            if (debug) e.printStackTrace();
            log("DeployWebService", fileName, e);
        }
    }

    /**
     * Removes the service resource whose JNDI name matches the installed service-resource.xml;
     * nothing is saved when there are no service resources or no match.
     */
    private void undeployWebService() throws IOException {
        if (debug) System.err.println("==> DeploymentEJB.undeployWebService: obj=" + deployedObject.getPath());

        String fileName = null;
        // remove service-resource from resources.xml and reload configuration
        try {
            // load ServiceResource
            fileName = deployedObject.getPath() + File.separator + "service-resource.xml";
            byte[] buff = FileContent.getContent(fileName);
            ServiceResource sr = (ServiceResource)new XMLJava().convert(buff, new ServiceResource());
            // update Resources
            Resources rsc = manager.getResources();
            ServiceResource[] array=null;
            ServiceResource[] srvres = rsc.getServiceResource();
            if (srvres == null) return;

            boolean found=false;
            for (int i=0; i<srvres.length; i++)
                if (srvres[i].getJndiName().equals(sr.getJndiName())) {
                    // The two copies skip index i: with 4 entries and a match at 1, entries 0, 2
                    // and 3 form the new array.
                    array = new ServiceResource[srvres.length - 1];
                    System.arraycopy(srvres, 0, array, 0, i);
                    System.arraycopy(srvres, i + 1, array, i, srvres.length - i - 1);
                    found = true;
                    break;
                }
            if (found) {
                rsc.setServiceResource(array);
                // save resource and reload
                rsc.save();
                reloadConf();
                // log
                log("UndeployWebService", fileName, null);
            }
        } catch (Exception e) {
            if (debug) e.printStackTrace();
            log("UndeployWebService", fileName, e);
        }
    }

    /**
     * Copies the uploaded depot jar to zenvizo.base/<where>/lib under the object's name,
     * overwriting any file there; name util.jar with where common gives common/lib/util.jar.
     */
    private void deployLibrary(String where) throws IOException {
        if (debug) System.err.println("==> DeploymentEJB.deployLibrary: obj=" + deployedObject.getName());
        try {
            // copy to lib directory
            String dest = zenvizoBase+"/"+where+"/lib/"+deployedObject.getName();
            File baseDir = new File((zenvizoBase+"/").replace('/', File.separatorChar));
            File libDir = new File((zenvizoBase+"/"+where+"/lib").replace('/', File.separatorChar));
            File destFile = new File(dest.replace('/', File.separatorChar));
            // A name such as ../x.jar resolves outside the lib folder and is refused; the failure
            // is logged, not thrown.
            if (!isInside(baseDir, libDir) || !isInside(libDir, destFile))
                throw new IOException(deployedObject.getName() + ": invalid library location");
            FileUtility.CopyFile(new File(depot), destFile, true);
            // log
            log("DeployLibrary", deployedObject.getName(), null);
        } catch (Exception e) {
            if (debug) e.printStackTrace();
            log("DeployLibrary", deployedObject.getName(), e);
        }
    }

    /**
     * Only writes a log record; the files are removed afterwards by endCommand.
     */
    private void undeployLibrary() throws IOException {
        if (debug) System.err.println("==> DeploymentEJB.undeployLibrary: obj=" + deployedObject.getPath());

        String fileName = null;
        try {
            fileName = deployedObject.getPath() + File.separator + "service-resource.xml";
            log("UndeployLibrary", fileName, null);
        } catch (Exception e) {
            if (debug) e.printStackTrace();
            log("UndeployLibrary", fileName, e);
        }
    }

    /**
     * Only writes a log record for the deployed class folder.
     */
    private void deployClasses() throws IOException {
        if (debug) System.err.println("==> DeploymentEJB.deployClasses: obj=" + deployedObject.getName());
        try {
            // log
            log("DeployClasses", deployedObject.getName(), null);
        } catch (Exception e) {
            if (debug) e.printStackTrace();
            log("DeployClasses", deployedObject.getName(), e);
        }
    }

    // BusinessFacade operations

    /**
     * returns the number of bytes avalaibles
     * @return the number of bytes available to download
     * @exception java.rmi.RemoteException
     * @exception IOException <code>IOException</code>
     * @exception IllegalStateException <code>IllegalStateException</code>
     */
    public int available() throws IllegalStateException, RemoteException, IOException {
        // Streaming works only after a GET or LIST startCommand; any other command throws
        // IllegalStateException.
        if ((command != GET) && (command != LIST)) {
            if (verbose) System.err.println("==> DeploymentEJB.available: command=" + command + " - aborted");
            throw new IllegalStateException();
        }
        // Reads the next chunk into the shared buffer. It may return fewer than MAX_SIZE bytes and
        // returns -1 at the end of the stream, which tells the client to stop.
        bufferRead = input.read(buffer, 0, MAX_SIZE);
        if (verbose) System.err.println("==> DeploymentEJB.available " + bufferRead + " bytes");
        return bufferRead;
    }
    /**
     * returns bytes from server ; every downloading must call available
     * @return the bytes to download
     * @exception java.rmi.RemoteException <code>IOException</code>
     * @exception IllegalStateException <code>IllegalStateException</code>
     * @see #available()
     */
    public byte[] read() throws IllegalStateException, RemoteException, IOException {
        if (verbose) System.err.println("==> DeploymentEJB.read");
        // Returns the whole MAX_SIZE buffer, not a copy of its filled part. Only the first
        // bufferRead bytes from the last available call are valid, and the next available call
        // overwrites them.
        if ((command != GET) && (command != LIST)) throw new IllegalStateException();
        return buffer;
    }
    /**
     * send bytes to the server ; every uploading must call write.
     * @param b the bytes to upload
     * @param off the offset in b
     * @param len the number of bytes to upload
     * @exception java.rmi.RemoteException <code>IOException</code>
     * @exception IllegalStateException <code>IllegalStateException</code>
     */
    public void write(byte[] b, int off, int len) throws IllegalStateException, RemoteException, IOException {
        if (verbose) System.err.println("==> DeploymentEJB.write " + len + " bytes");
        // Only PUT and UPDATE have an open output; each call appends len bytes of b, starting at
        // off, to the depot file.
        if ((command != PUT) && (command != UPDATE)) {
            throw new IllegalStateException(command+": unsupported command");
        }
        output.write(b, off, len);
    }

    // business operations
    public ZenvizoServer getZenvizoServer() throws IllegalArgumentException, RemoteException, IOException {
        if (debug) System.err.println("==> DeploymentEJB.getZenvizoServer");
        return manager.getZenvizoServer();
    }

    /**
     * Optimistic-lock setter. A lastModified of -1 skips the check; any other value must equal the
     * current stamp, or IllegalStateException reports it. Inside a transaction the object is
     * queued and its own stamp returned. Otherwise the current config is backed up, the new one
     * saved to conf/server.xml, the configuration reloaded, and the reloaded stamp returned.
     */
    public long setZenvizoServer(ZenvizoServer js) throws IllegalStateException, IllegalArgumentException, RemoteException, IOException {
        if (debug) System.err.println("==> DeploymentEJB.setZenvizoServer");
        ZenvizoServer zenvizoServer = manager.getZenvizoServer();
        if (js.getLastModified() != -1) {
            if (zenvizoServer.getLastModified() != js.getLastModified()) {
                // Example: a current stamp of 500 and a received 400 give the message "500
                // (received 400)".
                throw new IllegalStateException(""+zenvizoServer.getLastModified()+" (received "+js.getLastModified()+")");
            }
        }
        if (inTransaction) {
            addTransaction(js);
            return js.getLastModified();
        }
        // The backup is written before saving, so the previous content stays under backup/conf
        // even if the save fails.
        backup(zenvizoServer);
        js.setConfigPath(zenvizoServerPath);
        try {
            js.save();
            reloadConf();
            // log
            log("ZenvizoServer", null, null);
            if (debug) System.err.println("\tlastModified="+manager.getZenvizoServer().getLastModified());
            return manager.getZenvizoServer().getLastModified();
        } catch (Exception e) {
            // IllegalArgumentException and IOException pass through unchanged; any other failure
            // is wrapped in a RemoteException with its text.
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException)e;
            if (e instanceof IOException) throw (IOException)e;
            throw new RemoteException(e.toString());
        }
    }

    public String[] getZenvizoServerAsString() throws IllegalArgumentException, RemoteException, IOException {
        if (debug) System.err.println("==> DeploymentEJB.getZenvizoServerAsString");
        // The XML form is split into a string array by StringUtility for transfer;
        // setZenvizoServerAsString joins such an array back before parsing.
        return StringUtility.ToArray(FileUtility.ToXml(getZenvizoServer()));
    }

    public long setZenvizoServerAsString(String[] t) throws IllegalStateException, IllegalArgumentException, RemoteException, IOException {
        if (debug) System.err.println("==> DeploymentEJB.setZenvizoServerAsString");
        String s = StringUtility.ToString(t);
        ZenvizoServer js = (ZenvizoServer)FileUtility.FromXml(s, new ZenvizoServer());
        return setZenvizoServer(js);
    }

    public Principals getPrincipals() throws IllegalArgumentException, RemoteException, IOException {
        if (debug) System.err.println("==> DeploymentEJB.getPrincipals");
        // Every plain password is encrypted and cleared before the principals are returned, so
        // callers only see encrypted passwords.
        Principals p = manager.getPrincipals();
        User[] u = p.getUser();
        if (u != null) {
            for (int i=0; i<u.length; i++) {
                if (u[i].getPassword() != null) {
                    u[i].setEncryptedPassword(u[i].encrypt(u[i].getPassword()));
                    u[i].setPassword(null);
                }
            }
        }
        return p;
    }

    /**
     * Same stamp check and transaction queueing as setZenvizoServer; plain passwords are encrypted
     * and cleared before saving to conf/principals.xml.
     */
    public long setPrincipals(Principals p) throws IllegalStateException, IllegalArgumentException, RemoteException, IOException {
        if (debug) System.err.println("==> DeploymentEJB.setPrincipals");
        Principals principal = manager.getPrincipals();
        if (p.getLastModified() != -1) {
            if (!(principal.getLastModified() == p.getLastModified()))
                throw new IllegalStateException(""+principal.getLastModified());
        }
        if (inTransaction) {
            addTransaction(p);
            return p.getLastModified();
        }
        backup(principal);
        p.setPath(principalsPath);
        User[] u = p.getUser();
        if (u != null) {
            for (int i=0; i<u.length; i++) {
                if (u[i].getPassword() != null) {
                    u[i].setEncryptedPassword(u[i].encrypt(u[i].getPassword()));
                    u[i].setPassword(null);
                }
            }
        }
        try {
            p.save();
            reloadConf();
            // log
            log("Principals", null, null);
            return manager.getPrincipals().getLastModified();
        } catch (Exception e) {
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException)e;
            if (e instanceof IOException) throw (IOException)e;
            throw new RemoteException(e.toString());
        }
    }

    /**
     * Returns the principals of the login config entry with this name. A disabled entry gives
     * null. A ManageableModule supplies its own principals, named and stamped with the md5 of
     * their XML; a ZenvizoModule returns the server's own principals; other module classes are
     * skipped. An unknown name other than system (in any case) throws IllegalArgumentException.
     */
    public Principals getPrincipals(String name) throws IllegalArgumentException, RemoteException, IOException {
        if (debug) System.err.println("==> DeploymentEJB.getPrincipals("+name+")");

        // get config entry
        LoginConfigEntry[] configEntry = Manager.getInstance().getZenvizoServer().getLoginConfigEntry();
        boolean found = false;
        for (int i=0; i<configEntry.length; i++) {
            if (name.equals(configEntry[i].getName())) {
                found = true;
                if (!configEntry[i].getAutoEnable()) return null;
                try {
                    // The login module class is instantiated by name with its no-argument
                    // constructor; any failure, including ClassNotFoundException, becomes
                    // IllegalArgumentException.
                    Object o = Class.forName(configEntry[i].getLoginModuleClass()).newInstance();
                    if (o instanceof ManageableModule) {
                        if (o instanceof ExternalModule)
                            ((ExternalModule)o).setOptions(configEntry[i].getOptions());
                        Principals p = ((ManageableModule)o).getPrincipals();
                        p.setName(name);
                        p.setMd5(getMd5(p));
                        return p;
                    } else if (o instanceof ZenvizoModule) {
                        return getPrincipals();
                    } else {
                        continue;
                    }
                } catch (Exception e) {
                    if (debug) e.printStackTrace();
                    throw new IllegalArgumentException(e.toString());
                }
            }
        }
        if (!found) {
            if ("system".equalsIgnoreCase(name)) {
                return getPrincipals();
            }
            throw new IllegalArgumentException(name+": not found");
        }
        // Reached only when every entry with this name has an unsupported module class.
        return null;
    }

    /**
     * Named counterpart with two optional locks: a non-null md5 must equal the md5 of the current
     * principals, and a positive lastModified must equal their stamp. Inside a transaction the
     * change is queued and the md5 of the new principals returned. Otherwise a ManageableModule
     * stores them and the md5 is returned, while a ZenvizoModule entry, or a missing system entry,
     * saves through setPrincipals and returns its stamp as a string.
     */
    public String setPrincipals(String name, Principals p) throws IllegalStateException, IllegalArgumentException, RemoteException, IOException {
        if (debug) System.err.println("==> DeploymentEJB.setPrincipals("+name+")");

        Principals old = getPrincipals(name);
        if (p.getMd5() != null) {
            if (!p.getMd5().equals(old.getMd5())) {
                throw new IllegalStateException(old.getMd5());
            }
        }
        // Unlike in the unnamed setter, 0 and -1 both skip the stamp check here.
        if (p.getLastModified() > 0) {
            if (old.getLastModified() != p.getLastModified())
                throw new IllegalStateException(""+old.getLastModified());
        }

        if (inTransaction) {
            addTransaction(name, p);
            return getMd5(p);
        }

        // get config entry
        LoginConfigEntry[] configEntry = Manager.getInstance().getZenvizoServer().getLoginConfigEntry();
        boolean found = false;
        for (int i=0; i<configEntry.length; i++) {
            if (name.equals(configEntry[i].getName())) {
                found = true;
                if (!configEntry[i].getAutoEnable()) return null;
                try {
                    Object o = Class.forName(configEntry[i].getLoginModuleClass()).newInstance();
                    if (o instanceof ManageableModule) {
                        if (o instanceof ExternalModule)
                            ((ExternalModule)o).setOptions(configEntry[i].getOptions());
                        ((ManageableModule)o).setPrincipals(p);
                        // log
                        log("Principals", name, null);
                        return getMd5(p);
                    } else if (o instanceof ZenvizoModule) {
                        return ""+setPrincipals(p);
                    } else {
                        throw new IllegalArgumentException(configEntry[i].getLoginModuleClass()+": not supported");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new IllegalArgumentException(e.toString());
                }
            }
        }
        if (!found) {
            if ("system".equalsIgnoreCase(name)) {
                return ""+setPrincipals(p);
            }
            throw new IllegalArgumentException(name+": not found");
        }
        return null;
    }

    /**
     * Hashes a compact XML form of the principals, with no indentation, new lines or class
     * comments, so equal content gives the same BytesHash string.
     */
    private String getMd5(Principals p) {
        JavaXML conv = new JavaXML();
        conv.setFormat("allow-java-encodings=false");
        conv.setFormat("class-comments=false");
        conv.setFormat("indent=0");
        conv.setFormat("new-line=false");
        String xml = (String)conv.convert(p);
        return (String)new BytesHash().convert(xml.getBytes(), null);
    }

    public String[] getPrincipalsAsString() throws IllegalArgumentException, RemoteException, IOException {
        if (debug) System.err.println("==> DeploymentEJB.getPrincipalsAsString");
        return StringUtility.ToArray(FileUtility.ToXml(getPrincipals()));
    }

    public long setPrincipalsAsString(String[] t) throws IllegalStateException, IllegalArgumentException, RemoteException, IOException {
        if (debug) System.err.println("==> DeploymentEJB.setPrincipalsAsString");
        String s = StringUtility.ToString(t);
        Principals p = (Principals)FileUtility.FromXml(s, new Principals());
        return setPrincipals(p);
    }

    public String[] getPrincipalsAsString(String n) throws IllegalArgumentException, RemoteException, IOException {
        if (debug) System.err.println("==> DeploymentEJB.getPrincipalsAsString("+n+")");
        Principals p = getPrincipals(n);
        if (p == null) return null;
        return StringUtility.ToArray(FileUtility.ToXml(p));
    }

    public String setPrincipalsAsString(String n, String[] t) throws IllegalStateException, IllegalArgumentException, RemoteException, IOException {
        if (debug) System.err.println("==> DeploymentEJB.setPrincipalsAsString("+n+")");
        String s = StringUtility.ToString(t);
        Principals p = (Principals)FileUtility.FromXml(s, new Principals());
        return setPrincipals(n, p);
    }

    public DeployedModules getDeployedModules() throws IllegalArgumentException, RemoteException, IOException {
        if (debug) System.err.println("==> DeploymentEJB.getDeployedModules");
        return manager.getDeployedModules();
    }

    /**
     * Saves modules.xml with the same stamp check, backup and reload as the other setters, but
     * with no transaction queueing; the deploy and undeploy routines call it.
     */
    private long setDeployedModules(DeployedModules dm) throws IllegalStateException, IllegalArgumentException, RemoteException, IOException {
        if (debug) System.err.println("==> DeploymentEJB.setDeployedModules("+dm+")");
        DeployedModules deployedModules = manager.getDeployedModules();
        if (dm.getLastModified() != -1) {
            if (!(deployedModules.getLastModified() == dm.getLastModified()))
                throw new IllegalStateException(""+deployedModules.getLastModified());
        }
        backup(deployedModules);
        dm.setConfigPath(modulesPath);
        try {
            dm.save();
            reloadConf();
            // log
            log("DeployedModules", dm.toString(), null);
            return manager.getDeployedModules().getLastModified();
        } catch (Exception e) {
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException)e;
            if (e instanceof IOException) throw (IOException)e;
            throw new RemoteException(e.toString());
        }
    }

    public String[] getDeployedModulesAsString() throws IllegalArgumentException, RemoteException, IOException {
        return StringUtility.ToArray(FileUtility.ToXml(getDeployedModules()));
    }

    public Resources getResources() throws IllegalArgumentException, RemoteException, IOException {
        if (debug) System.err.println("==> DeploymentEJB.getResources");
        return manager.getResources();
    }

    /**
     * Same pattern as setZenvizoServer, except that no path is set: r.save writes to whatever
     * location the object carries.
     */
    public long setResources(Resources r) throws IllegalStateException, IllegalArgumentException, RemoteException, IOException {
        if (debug) System.err.println("==> DeploymentEJB.setResources");
        Resources res = manager.getResources();
        if (r.getLastModified() != -1) {
            if (!(res.getLastModified() == r.getLastModified()))
                throw new IllegalStateException(""+res.getLastModified());
        }
        if (inTransaction) {
            addTransaction(r);
            return r.getLastModified();
        }
        backup(res);
        try {
            r.save();
            reloadConf();
            // log
            log("Resources", null, null);
            return manager.getResources().getLastModified();
        } catch (Exception e) {
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException)e;
            if (e instanceof IOException) throw (IOException)e;
            throw new RemoteException(e.toString());
        }
    }

	public String[] getResourcesAsString()
		throws IllegalArgumentException, RemoteException, IOException {

		if (debug)
			System.err.println("==> DeploymentEJB.getResourcesAsString");
		return StringUtility.ToArray(
			FileUtility.ToXml(
				getResources()));
	}

	public long setResourcesAsString(String[] t)
		throws
			IllegalStateException,
			IllegalArgumentException,
			RemoteException,
			IOException {

		if (debug)
			System.err.println("==> DeploymentEJB.setResourcesAsString");
		String s = StringUtility.ToString(t);
		Resources r =
			(Resources) FileUtility.FromXml(s, new Resources());
		return setResources(r);
	}

	public LicenseServerConfig getLicenseConfig()
		throws IllegalArgumentException, RemoteException, IOException {

		if (debug)
			System.err.println("==> DeploymentEJB.getLicenseConfig");
		ZenvizoServer zenvizoServer = manager.getZenvizoServer();
		// zenvizo.base must be set, because a StringBuffer cannot be built from null. Relative file
		// names from the server config are resolved against it.
		StringBuffer sb = new StringBuffer(System.getProperty("zenvizo.base"));
		// A license file conf/license.xml resolves to zenvizo.base/conf/license.xml; any load
		// failure becomes an IOException carrying the cause's message.
		sb.append(File.separatorChar).append(zenvizoServer.getLicenseConfig().getFile());
		try {
		LicenseServerConfig lsc =
			(LicenseServerConfig) FastObjectLoader.load(sb.toString());
		return lsc;
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Checks the stamp against the file's current content and queues inside a transaction.
	 * Otherwise it backs up the current config, stamps p with the current time, writes its XML
	 * over the license file and asks the license server to reload. The returned value is the
	 * file's modification time, not the stamp written into it.
	 */
	public long setLicenseConfig(LicenseServerConfig p)
		throws IllegalStateException, IllegalArgumentException, RemoteException, IOException {

		if (debug)
			System.err.println("==> DeploymentEJB.setLicenseConfig");

		LicenseServerConfig current = getLicenseConfig();
		if (p.getLastModified() != -1) {
			if (current.getLastModified() != p.getLastModified())
				throw new IllegalStateException("" + current.getLastModified());
		}
		if (inTransaction) {
			addTransaction(p);
			return p.getLastModified();
		}

	    backup(current);
		ZenvizoServer zenvizoServer = manager.getZenvizoServer();
		JavaXML conv = new JavaXML();
		conv.setFormat("allow-java-encodings=false");
		conv.setFormat("class-comments=false");
		// The stamp is set before conversion, so it is part of the written XML.
		p.setLastModified(System.currentTimeMillis());
		String content = (String) conv.convert(p);
		StringBuffer sb = new StringBuffer(System.getProperty("zenvizo.base"));
		sb.append(File.separatorChar).append(zenvizoServer.getLicenseConfig().getFile());
		String fileName = sb.toString();
		BufferedWriter wr = new BufferedWriter(new FileWriter(fileName));
		wr.write(content, 0, content.length());
		wr.close();
		try {
			manager.getLicenseServer().reload();
		} catch (Exception e) {
			// a failed reload is ignored
		}
		File file = new File(fileName);
		log("LicenseConfig", null, null);
		return file.lastModified();
	}

	public String[] getLicenseConfigAsString() throws IllegalArgumentException, RemoteException, IOException {
		return StringUtility.ToArray(FileUtility.ToXml(getLicenseConfig()));
	}

	public long setLicenseConfigAsString(String[] t)
		throws IllegalStateException, IllegalArgumentException, RemoteException, IOException {

		String s = StringUtility.ToString(t);
		LicenseServerConfig lc =
			(LicenseServerConfig) FileUtility.FromXml(s, new LicenseServerConfig());
		return setLicenseConfig(lc);
	}

	public JmsServer getJmsServerConfig() throws IllegalArgumentException, RemoteException, IOException {

		if (debug)
			System.err.println("==> DeploymentEJB.getJmsServerConfig");

		// Loads the JeeFS broker configuration from the FileBrokerConfig path under zenvizo.base;
		// load failures become IOException.
		ZenvizoServer zenvizoServer = manager.getZenvizoServer();
		StringBuffer sb = new StringBuffer(System.getProperty("zenvizo.base"));
		sb.append(File.separatorChar).append(zenvizoServer.getFileBrokerConfig().getPath());
		try {
		return (JmsServer) FastObjectLoader.load(sb.toString());
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Same pattern as setLicenseConfig, but the XML keeps class comments, and the reload is
	 * requested over HTTP from the broker on localhost.
	 */
	public long setJmsServerConfig(JmsServer p)
		throws IllegalStateException, IllegalArgumentException, RemoteException, IOException {

		if (debug)
			System.err.println("==> DeploymentEJB.setJmsServerConfig");

		JmsServer current = getJmsServerConfig();
		if (p.getLastModified() != -1) {
			if (current.getLastModified() != p.getLastModified())
				throw new IllegalStateException("" + current.getLastModified());
		}
		if (inTransaction) {
			addTransaction(p);
			return p.getLastModified();
		}

	    backup(current);
		ZenvizoServer zenvizoServer = manager.getZenvizoServer();
		JavaXML conv = new JavaXML();
		conv.setFormat("allow-java-encodings=false");
		conv.setFormat("class-comments=true");
		p.setLastModified(System.currentTimeMillis());
		String content = (String) conv.convert(p);
		StringBuffer sb = new StringBuffer(System.getProperty("zenvizo.base"));
		sb.append(File.separatorChar).append(zenvizoServer.getFileBrokerConfig().getPath());
		String fileName = sb.toString();
		BufferedWriter wr = new BufferedWriter(new FileWriter(fileName));
		wr.write(content, 0, content.length());
		wr.close();

		try {
			// ask the local JeeFS server over HTTP to reload its configuration
			URL url =
				new URL("http://localhost:" + current.getHttpPort() + "/jeefsCommand.jsp?RELOAD_SERVER=yes");
			// Only the first response line is read and traced. Any failure, such as a refused
			// connection, prints a trace, and the method still returns the file's time.
			URLConnection conn = url.openConnection();
			BufferedReader br =
				new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String status = br.readLine();
			br.close();
			if (debug)
				System.err.println("==> JeeFS http status: " + status);
		} catch (Exception u) {
			u.printStackTrace();
		}
		File file = new File(fileName);
		log("JmsServerConfig", null, null);
		return file.lastModified();
	}

	public String[] getJmsServerConfigAsString() throws IllegalArgumentException, RemoteException, IOException {
		return StringUtility.ToArray(FileUtility.ToXml(getJmsServerConfig()));

	}

	public long setJmsServerConfigAsString(String[] t)
		throws IllegalStateException, IllegalArgumentException, RemoteException, IOException {

		String s = StringUtility.ToString(t);
		JmsServer jms =
			(JmsServer) FileUtility.FromXml(s, new JmsServer());
		return setJmsServerConfig(jms);
	}

	public QuartzServerConfig getQuartzServerConfig()
		throws IllegalArgumentException, RemoteException, IOException {

		if (debug)
			System.err.println("==> DeploymentEJB.getQuartzServerConfig");

		// IllegalArgumentException and IOException are rethrown unchanged; any other exception is
		// wrapped in a RemoteException.
		QuartzConfig quartzConfig =
			manager.getZenvizoServer().getQuartzConfig();
		try {
			return quartzConfig.readQuartzServerConfig();
		} catch (Exception e) {
			if (e instanceof IllegalArgumentException)
				throw (IllegalArgumentException) e;
			else if (e instanceof IOException)
				throw (IOException) e;
			else
				throw new RemoteException(e.toString());
		}
	}

	/**
	 * Reads the current scheduler config first. Here the transaction queueing comes before the
	 * stamp check, and the backup also comes before it. Outside a transaction, the new config is
	 * saved through QuartzConfig, the configuration reloaded, and the stamp read back returned.
	 */
	public long setQuartzServerConfig(QuartzServerConfig qsc)
		throws
			IllegalStateException,
			IllegalArgumentException,
			RemoteException,
			IOException {
		if (debug)
			System.err.println("==> DeploymentEJB.setQuartzServerConfig");

		QuartzConfig quartzConfig =
			manager.getZenvizoServer().getQuartzConfig();
		QuartzServerConfig quartzServerConfig;
		try {
			quartzServerConfig = quartzConfig.readQuartzServerConfig();
		} catch (Exception e) {
			if (e instanceof IllegalArgumentException)
				throw (IllegalArgumentException) e;
			else if (e instanceof IOException)
				throw (IOException) e;
			else
				throw new RemoteException(e.toString());
		}
		if (inTransaction) {
			addTransaction(qsc);
			return qsc.getLastModified();
		}

		backup(quartzServerConfig);
		if (qsc.getLastModified() != -1) {
			if (quartzServerConfig.getLastModified() != qsc.getLastModified())
				throw new IllegalStateException(
					"" + quartzServerConfig.getLastModified());
		}
		try {
			quartzConfig.save(qsc);
			reloadConf();
			log("QuartzServerConfig", null, null);
			return manager
				.getZenvizoServer()
				.getQuartzConfig()
				.readQuartzServerConfig()
				.getLastModified();
		} catch (Exception e) {
			if (e instanceof IllegalArgumentException)
				throw (IllegalArgumentException) e;
			else if (e instanceof IOException)
				throw (IOException) e;
			else
				throw new RemoteException(e.toString());
		}
	}

	public String[] getQuartzServerConfigAsString() throws IllegalArgumentException, RemoteException, IOException {
		return StringUtility.ToArray(FileUtility.ToXml(getQuartzServerConfig()));

	}

	public long setQuartzServerConfigAsString(String[] t)
		throws IllegalStateException, IllegalArgumentException, RemoteException, IOException {

		String s = StringUtility.ToString(t);
		QuartzServerConfig js =
			(QuartzServerConfig) FileUtility.FromXml(s, new QuartzServerConfig());
		return setQuartzServerConfig(js);
	}

	public FailOverConfig getFailOverConfig()
		throws IllegalArgumentException, RemoteException, IOException {

		if (debug)
			System.err.println("==> DeploymentEJB.getFailOverConfig");
		// Returns null when the server names no fail-over file or the file does not exist; a
		// relative name is resolved against zenvizo.base.
		ZenvizoServer zenvizoServer = manager.getZenvizoServer();
		if (zenvizoServer.getFailOverConfig() == null)
			return null;

		File fp = new File(zenvizoServer.getFailOverConfig());
		if (!fp.isAbsolute()) {
			StringBuffer sb = new StringBuffer(System.getProperty("zenvizo.base"));
			sb.append(File.separator).append(zenvizoServer.getFailOverConfig());
			fp = new File(sb.toString());
		}
		if (!fp.exists())
			return null;
		byte[] xml = FileContent.getContent(fp);
		FailOverConfig config =
			(FailOverConfig) (new XMLJava().convert(xml, new FailOverConfig()));
		return config;
	}

	/**
	 * The stamp check applies only when a current fail-over file exists and the stamp is not -1.
	 * When the server has no fail-over file configured, conf/cluster.xml is chosen and registered
	 * through setZenvizoServer before the write.
	 */
	public long setFailOverConfig(FailOverConfig foc)
		throws IllegalStateException, IllegalArgumentException, RemoteException, IOException {
		if (debug)
			System.err.println("==> DeploymentEJB.setFailOverConfig");

		FailOverConfig config = null;
		File fp = null;
		ZenvizoServer zenvizoServer = manager.getZenvizoServer();
		if (zenvizoServer.getFailOverConfig() != null) {
			fp = new File(zenvizoServer.getFailOverConfig().replace('/', File.separatorChar));
			if (!fp.isAbsolute()) {
				StringBuffer sb = new StringBuffer(System.getProperty("zenvizo.base"));
				sb.append(File.separator).append(zenvizoServer.getFailOverConfig().replace('/', File.separatorChar));
				fp = new File(sb.toString());
			}
			if (fp.exists()) {
				byte[] xml = FileContent.getContent(fp);
				config = (FailOverConfig) (new XMLJava().convert(xml, new FailOverConfig()));
			}
		}
		if (foc.getLastModified() != -1){
			if (config != null) {
				if (config.getLastModified() != foc.getLastModified())
					throw new IllegalStateException("" + config.getLastModified());
			}
		}

		if (inTransaction) {
			addTransaction(foc);
			return foc.getLastModified();
		}

		// Stamped after the transaction branch, so a queued object is stamped when endTransaction
		// replays it.
		foc.setLastModified(System.currentTimeMillis());
		if (fp == null) {
			// we need to add the XML file to zenvizo config.
			StringBuffer sb = new StringBuffer(System.getProperty("zenvizo.base"));
			sb.append(File.separator).append("conf");
			sb.append(File.separator).append("cluster.xml");
			fp = new File(sb.toString());
			zenvizoServer.setFailOverConfig("conf/cluster.xml");
			// setZenvizoServer performs its own stamp check, backup, save and reload; the
			// Manager's current object is passed back, so its stamp always matches.
			setZenvizoServer(zenvizoServer);
		}
		try {
			// A FileExistsException from WriteToXml is ignored, and the stamp set above is
			// returned either way.
			FileUtility.WriteToXml(fp, foc);
		} catch (FileExistsException ignore) {
		}
		return foc.getLastModified();
	}

	public String[] getFailOverConfigAsString() throws IllegalArgumentException, RemoteException, IOException {
		FailOverConfig conf = getFailOverConfig();
		if (conf == null)
			return null;
		return StringUtility.ToArray(FileUtility.ToXml(conf));
	}

	public long setFailOverConfigAsString(String[] t)
		throws IllegalStateException, IllegalArgumentException, RemoteException, IOException {

		String s = StringUtility.ToString(t);
		FailOverConfig fc = (FailOverConfig) FileUtility.FromXml(s, new FailOverConfig());
		return setFailOverConfig(fc);
	}

    /**
     * Runs an administrative command by name: enabling or disabling applications or single EJB
     * jars in zenvizo-ea.xml, merging licenses, deploying an .ear file path directly, extracting
     * an archive into zenvizo.home, or installing the discovery bundle. Unknown commands do
     * nothing, and every branch returns null.
     */
    public Object command(Object obj, String command) throws IllegalStateException, IllegalArgumentException,
            RemoteException, IOException
    {
        if(debug) System.err.println("==> DeploymentEJB.command(" + obj + "," + command + ")");

        if("disable-ea".equals(command) || "enable-ea".equals(command) ||
            "disable-ejbjar".equals(command) || "enable-ejbjar".equals(command))
        {
            // enable or disable an Enterprise Application
            String apps=(String)obj;
            // if ejbjar is not null, we only enable / disable this archive
            String ejbjar=null;
            if(command.endsWith("-ejbjar"))
            {
                // For the -ejbjar commands obj is "app/jar", so "shop/shop-ejb.jar" gives app shop
                // and jar shop-ejb.jar. obj must contain a slash; without one the substring call
                // throws StringIndexOutOfBoundsException.
                int pos = apps.indexOf('/');
                ejbjar = apps.substring(pos+1);
                apps = apps.substring(0, pos);
            }
            StringBuffer sb = new StringBuffer(zenvizoBase);
            sb.append("/apps/").append(apps).append("/META-INF/zenvizo-ea.xml");
            String jeaf = sb.toString().replace('/', File.separatorChar);
            File appsDir = new File((zenvizoBase + "/apps").replace('/', File.separatorChar));
            // The descriptor path must canonicalize inside zenvizo.base/apps, so a name such as
            // ../x is refused.
            if(!isInside(appsDir, new File(jeaf)))
                throw new IllegalArgumentException("Invalid application: " + apps);
            String xmlJea = new String(FileContent.getContent(jeaf));
            ZenvizoEa jea = (ZenvizoEa)(new XMLJava()).convert(xmlJea, new ZenvizoEa());
            EnterpriseApplication[] ea = jea.getEnterpriseApplication();
            if(ea==null)
            {
                ea = new EnterpriseApplication[1];
                ea[0] = (EnterpriseApplication)(new XMLJava()).convert(xmlJea, new EnterpriseApplication());
                jea.setEnterpriseApplication(ea);
            }
            for(int i=0 ; i<ea.length ; i++)
            {
                if(ejbjar!=null)
                {
                    RtJar[] rtj = ea[i].getRtEjbJar();
                    for(int j=0 ; rtj!=null && j<rtj.length ; j++)
                    {
                        // In each enterprise application, the first jar whose name ends with the
                        // given text is switched; "ejb.jar" also matches "shop-ejb.jar".
                        if(rtj[j].getName().endsWith(ejbjar))
                        {
                            // enable-* sets autoEnable to true and disable-* to false. Only the
                            // descriptor is rewritten; nothing is reloaded here.
                            rtj[j].setAutoEnable(command.startsWith("enable"));
                            break;
                        }
                    }
                }
                else
                    ea[i].setAutoEnable(command.startsWith("enable"));
            }
            JavaXML jx = new JavaXML();
            jx.setFormat("class-comments=false");
            jx.setFormat("allow-java-encodings=false");
            jx.setFormat("indent=2");
            FileWriter jfw = new FileWriter(jeaf);
            jfw.write((String)jx.convert(jea, null));
            jfw.close();
        }
        else if("add-license".equals(command))
        {
            try {
                // obj is license XML; its licenses are added to conf/license.xml, and the license
                // server reloads. A document without licenses changes nothing, and errors are
                // printed, not thrown.
                LicenseServerConfig tmp = (LicenseServerConfig)(new XMLJava()).convert(
                                (String)obj, new LicenseServerConfig());
                if(tmp.getLicenses()!=null)
                {
                    StringBuilder sb = new StringBuilder(zenvizoBase);
                    sb.append(File.separatorChar).append("conf");
                    sb.append(File.separatorChar).append("license.xml");
                    LicenseServerConfig cur = (LicenseServerConfig)(new XMLJava()).convert(
                            new String(FileContent.getContent(sb.toString())),
                            new LicenseServerConfig());
                    for(int i=0 ; i<tmp.getLicenses().length ; i++)
                    {
                        cur.add(tmp.getLicenses()[i]);
                    }
                    JavaXML j2x = new JavaXML();
                    // Written with the converter's default format, unlike the descriptors written
                    // elsewhere in this bean.
                    String xml = (String)j2x.convert(cur);
                    FileOutputStream fos = new FileOutputStream(sb.toString());
                    fos.write(xml.getBytes());
                    fos.flush();
                    fos.close();
                    if(debug) System.err.println("==> update done");
                    // reload effectively the modification
                    manager.getLicenseServer().reload();
                }
                else if(debug) System.err.println("==> no new license found");
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        else if("deploy-ear".equals(command))
        {
            try {
                // deploy-ear takes the path of an .ear on the server and runs the direct commit
                // path without startCommand. depot is set to the archive, and the name and
                // installed folder come from the archive's zenvizo-ea.xml; backup, preDeploy,
                // removal, explode and deployApplication then follow as in endCommand.
                deployedObject = new DeployedObject();
                File arc = new File((String)obj);
                depot = arc.getAbsolutePath();
                String s = arc.getName();
                int pos;
                if((pos=s.lastIndexOf("."))>0)
                    s = s.substring(0, pos);
                deployedObject.setName(s);
                byte[] content = JarUtility.getContent(arc, "META-INF/zenvizo-ea.xml");
                String xml = new String(content);
                ZenvizoEa jea = (ZenvizoEa)(new XMLJava()).convert(xml, new ZenvizoEa());
                EnterpriseApplication ea = jea.getEnterpriseApplication()[0];
                deployedObject.setName(ea.getApplicationName());
                // The installed folder is the folder part of the first EJB jar name, so
                // apps/shop/shop-ejb.jar gives apps/shop. Both it and the apps folder are relative
                // paths, so the check resolves them against the process's working folder.
                String n = ea.getRtEjbJar()[0].getName();
                int slash = n.lastIndexOf('/');
                if(slash!=-1) n = n.substring(0, slash);
                // the folder that is removed and filled below must lie in the applications folder
                if(!isInside(new File(applicationDir), new File(n)))
                    throw new IllegalArgumentException("Invalid application path: " + n);
                deployedObject.setPath(n);
                deployedObject.setType("application");
                backupJar(deployedObject.getPath());
                preDeploy(true);
                try {
                    File oldfile = new File(deployedObject.getPath());
                    FileUtility.RemoveDirectory(oldfile);
                }
                catch(Exception ie) {}
                JarUtility.ExplodeJar(depot, deployedObject.getPath());
                deployApplication();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        else if("install-files".equals(command))
        {
            // extract files from an archive
            try {
                File archive = new File((String)obj);
                // The archive is exploded into zenvizo.home; failures are printed.
                JarUtility.ExplodeJar(archive.getAbsolutePath(), zenvizoHome);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        else if("discover-zenvizo".equals(command))
        {
            // discover-zenvizo explodes apps/system/zenvizo-discovery.jar into zenvizo.home,
            // copies server.xml, jeefs.xml, resources.xml and principals.xml into the workV3
            // repository conf folder, writes adt-servers.xml for this server and, on the first
            // run, adds a shortcut entry and runs the shortcut maker.
            try {
                // install in local directory
                StringBuilder sb = new StringBuilder(zenvizoBase);
                sb.append(File.separatorChar).append("apps");
                sb.append(File.separatorChar).append("system");
                sb.append(File.separatorChar).append("zenvizo-discovery.jar");
                File archive = new File(sb.toString());
                JarUtility.ExplodeJar(archive.getAbsolutePath(), zenvizoHome);

                // update auto discovery infos
                sb = new StringBuilder(zenvizoHome);
                sb.append(File.separatorChar).append("workV3");
                sb.append(File.separatorChar).append("servers");
                sb.append(File.separatorChar).append("Zenvizo@localhost");
                sb.append(File.separatorChar).append("repository");
                sb.append(File.separatorChar).append("conf");
                File dest = new File(sb.toString());
                // make directories
                dest.mkdirs();

                // install config files: server.xml, jeefs.xml, resources.xml and principals.xml
                sb = new StringBuilder(zenvizoBase);
                sb.append(File.separatorChar).append("conf");
                File conf = new File(sb.toString());
                File src = new File(conf, "server.xml");
                FileUtility.CopyFile(src, dest);
                src = new File(conf, "jeefs.xml");
                FileUtility.CopyFile(src, dest);
                src = new File(conf, "resources.xml");
                FileUtility.CopyFile(src, dest);
                src = new File(conf, "principals.xml");
                FileUtility.CopyFile(src, dest);

                // update ADT configuration files
                User user = manager.getPrincipals().getUser(
                    manager.getPrincipals().getGroup("system").getMember()[0]);
                // The ADT entry connects over rmi to localhost, as the first system group member
                // with their encrypted password. The port must be a numeric portNumber property,
                // or parseInt throws and the branch stops.
                JrmpServerConfig jrmp = manager.getZenvizoServer().getJrmpServerConfig();
                String s = ConfigProperty.getValue("portNumber", jrmp.getConfigProperty()).toString();
                int port = Integer.parseInt(s);
                ADTContext ctx = new ADTContext();
                ADTServer[] srv = new ADTServer[1];
                srv[0] = new ADTServer();
                srv[0].setAddress("localhost");
                srv[0].setAutoConnect(true);
                srv[0].setEncPassword(user.getEncryptedPassword());
                srv[0].setUser(user.getName());
                srv[0].setProtocol("rmi");
                srv[0].setPort(port);
                srv[0].setName("Zenvizo@localhost");
                srv[0].setZenvizoServerName(manager.getZenvizoServer().getName());
                ctx.setADTServers(srv);
                JavaXML j2x = new JavaXML();
                String xml = (String)j2x.convert(ctx);
                // write the file
                sb = new StringBuilder(zenvizoHome);
                sb.append(File.separatorChar).append("workV3");
                sb.append(File.separatorChar).append("servers");
                sb.append(File.separatorChar).append("adt-servers.xml");
                FileOutputStream fos = new FileOutputStream(sb.toString());
                fos.write(xml.getBytes());
                fos.flush();
                fos.close();

                sb = new StringBuilder(zenvizoHome);
                sb.append(File.separatorChar).append("bin");
                File bin = new File(sb.toString());
                // add menu with ZenvizoShortcutMaker.exe
                File sc = new File(bin, "shortcut.conf");
                // shortcut.conf is copied into a temp file, with the ProcessBuilder entry inserted
                // directly after each line starting with readme.txt that is followed by another
                // line. If any line already mentions processbuilder.bat, the copy stops and the
                // temp file is discarded.
                if(sc.exists())
                {
                    String last = null;
                    // first try to update
                    File tmp = File.createTempFile("shortcuf-", ".tmp", bin);
                    FileWriter fw = new FileWriter(tmp);
                    BufferedReader in = new BufferedReader(new FileReader(sc));
                    boolean foundProcessBuilder = false;
                    String line;
                    while((line=in.readLine())!=null)
                    {
                        if(line.indexOf("processbuilder.bat")!=-1) {
                            foundProcessBuilder = true;
                            break;
                        }
                        if(last!=null && last.startsWith("readme.txt"))
                        {
                            // add ProcessBuilder entry after readme.txt
                            fw.write("processbuilder.bat|1. ProcessBuilder.lnk|Tools|0|0||1|0\r\n");
                            last = "processbuilder.bat|1. ProcessBuilder.lnk|Tools|0|0||1|0";
                        }
                        else last = line;
                        fw.write(line);
                        fw.write("\r\n");
                    }
                    fw.close();
                    in.close();
                    if(foundProcessBuilder) tmp.delete();
                    if(foundProcessBuilder==false)
                    {
                        // Only when the entry is new is the temp copy written over shortcut.conf
                        // and the shortcut maker run with -h home, -n server name and -c config
                        // path; the same command line is saved in addmenu.bat.
                        FileUtility.CopyFile(tmp, sc);
                        tmp.delete();

                        // launch external process ZenvizoShortcutMaker.exe
                        File exe = new File(bin, "ZenvizoShortcutMaker.exe");
                        String[] argv = new String[7];
                        argv[0] = exe.getAbsolutePath();
                        argv[1] = "-h";
                        argv[2] = zenvizoHome;
                        argv[3] = "-n";
                        argv[4] = manager.getZenvizoServer().getName();
                        argv[5] = "-c";
                        argv[6] = sc.getAbsolutePath();

                        // save command line in addmenu.bat
                        sb = new StringBuilder();
                        for(int i=0 ; i<argv.length ; i++) {
                            if(i>0) sb.append(" ");
                            sb.append(argv[i]);
                        }
                        System.err.println("Launching command ");
                        System.err.println(sb.toString());
                        fos = new FileOutputStream(new File(bin, "addmenu.bat"));
                        fos.write(sb.toString().getBytes());
                        fos.flush();
                        fos.close();

                        ProcessBuilder proc = new ProcessBuilder(
                            argv[0], argv[1], argv[2], argv[3], argv[4], argv[5], argv[6]);
                        proc.directory(bin);
                        proc.redirectErrorStream(true);
                        // Error output is merged into standard output and echoed to standard error
                        // line by line until the process closes it.
                        Process p = proc.start();
                        in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                        while((line=in.readLine())!=null) System.err.println(line);
                        System.err.println("Process done");
                    }
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    // reload the entire configuration
    private void reloadConf()
    {
        // Re-runs Manager.configure so that every saved file takes effect. Failures are printed
        // only in debug mode, so callers cannot tell that a reload failed.
        try {
            long t = System.currentTimeMillis();
            if(debug) System.err.println("==> DeploymentEJB.reloadConf()");
            Manager.getInstance().configure();
            System.gc();
            if(debug) System.err.println("\treload done in "+(System.currentTimeMillis()-t)+" ms.");
        }
        catch(Exception ex) {
            if(debug) ex.printStackTrace();
        }
    }

    /**
     * Writes the object's XML to zenvizo.base/backup/conf/<lower-case simple class
     * name>-<yyyyMMdd-HHmmss>.xml, so a ZenvizoServer gives zenvizoserver-<stamp>.xml. Two backups
     * of one class in the same second write the same file name. Any failure is swallowed.
     */
    private void backup(Object o)
    {
        if(debug) System.err.println("==> DeploymentEJB.backup("+o.getClass().getName()+")");
        JavaXML conv = new JavaXML();
        conv.setFormat("allow-java-encodings=false");
        conv.setFormat("class-comments=false");
        try {
            String content = (String)conv.convert(o);
            StringBuffer sb = new StringBuffer(
                    zenvizoBase.replace(File.separatorChar, '/'));
            if(!sb.toString().endsWith("/"))
                sb.append("/");
            sb.append("backup/conf/");
            File dir = new File(sb.toString().replace('/', File.separatorChar));
            // create directories tree
            dir.mkdirs();
            // create backup file
            String fileName = o.getClass().getName();
            int pos;
            if((pos=fileName.lastIndexOf('.'))>0)
                fileName = fileName.substring(pos+1);
            // build file name classname-date.xml
            sb = new StringBuffer(fileName.toLowerCase());
            sb.append("-").append(backupDate.format(new Date()));
            sb.append(".xml");
            fileName = sb.toString();
            BufferedWriter wr = new BufferedWriter(new FileWriter(new File(dir, fileName)));
            wr.write(content, 0, content.length());
            wr.close();
            if(debug) System.err.println("\tsaved in "+sb.toString());
        }
        catch(Throwable e) {
            if(debug) e.printStackTrace();
        }
    }

    /**
     * Archives the installed folder at path into zenvizo.base/backup/apps, backup/connectors or
     * backup/jar as <folder name>-<stamp>.ear, .rar or .jar. It then prunes that name's backups
     * using DeploymentConfig: first those older than maxBackupDate milliseconds, then the oldest
     * ones until at most maxBackupNumber remain.
     */
    private void backupJar(String path)
    {
        if(debug) System.err.println("==> DeploymentEJB.backupJar("+path+")");
        File fp = new File(path);
        Date date = new Date();
        String suffix = ".jar";
        // name dependent
        StringBuffer sb = new StringBuffer(zenvizoBase);
        sb.append("/backup/");
        if(deployedObject.getType().equals("application")) {
            sb.append("apps");
            suffix = ".ear";
        }
        else if(deployedObject.getType().equals("resourceAdapter")) {
            sb.append("connectors");
            suffix = ".rar";
        }
        else sb.append("jar");
        // build path backup/type/name-date.suffix
        sb.append("/").append(fp.getName());
        sb.append("-").append(backupDate.format(date));
        sb.append(suffix);
        try {
            String jar = sb.toString().replace('/', File.separatorChar);
            File ff = new File(jar);
            File parent = ff.getParentFile();
            parent.mkdirs();
            archiveDir(path, jar);
            if(debug) System.err.println("\tsaved in "+jar);
            // verify deployement configuration
            DeploymentConfig dc = manager.getZenvizoServer().getDeploymentConfig();
            if(dc!=null) {
                // delete some archives
                File[] list = parent.listFiles();
                // A TreeMap orders the file names; since the stamp is yyyyMMdd-HHmmss, name order
                // is time order, so the first keys are the oldest.
                TreeMap map = new TreeMap();
                for(int i=0 ; list!=null && i<list.length ; i++)
                {
                    if(list[i].getName().startsWith(fp.getName()+"-"))
                        map.put(list[i].getName(), list[i]);
                }
                if(dc.getMaxBackupDate()>0L && map.size()>0)
                {
                    // verify if an archive is older than maxBackupDate
                    long olderDate = System.currentTimeMillis() - dc.getMaxBackupDate();
                    ArrayList l = new ArrayList();
                    for(Iterator it=map.keySet().iterator();it.hasNext();)
                    {
                        String key = (String)it.next();
                        // The stamp is the text after "<name>-". Only a .jar ending is cut before
                        // parsing; for .ear and .rar backups, parse reads the leading stamp and
                        // ignores the suffix after it.
                        String d = key.substring(fp.getName().length()+1);
                        if(d.endsWith(".jar"))
                            d = d.substring(0, d.length()-4);
                        Date date2 = backupDate.parse(d);
                        if(date2.getTime()<olderDate)
                            l.add(map.get(key));
                    }
                    // remove older
                    while(l.size()>0)
                    {
                        if(debug) System.err.println("\tremove older JAR "+l.get(0));
                        map.remove(((File)l.get(0)).getName());
                        ((File)l.get(0)).delete();
                        l.remove(0);
                    }
                }
                // With maxBackupNumber 3 and 5 archives, the two oldest names are deleted.
                if(dc.getMaxBackupNumber()>0 && dc.getMaxBackupNumber()<map.size())
                {
                    // get list of archives
                    ArrayList l = new ArrayList();
                    for(Iterator it=map.keySet().iterator();it.hasNext();)
                    {
                        l.add(map.get(it.next()));
                    }
                    // remove first older
                    while(l.size()>dc.getMaxBackupNumber())
                    {
                        if(debug) System.err.println("\tpurge JAR "+l.get(0));
                        ((File)l.get(0)).delete();
                        l.remove(0);
                    }
                }
            }
        }
        catch(Exception e) {
            if(debug) e.printStackTrace();
        }
    }

    /**
     * Writes an info record of type manager.deploy with the module tag, the optional parameter,
     * the client host when the JNDI lookup finds one, and the exception. Nothing is written when
     * fill returns false. A missing record is created once, with the server's log resource bundle.
     */
    private void log(String module, String param, Exception x)
    {
        if(logRecord==null) {
            logRecord = LogRecord.newInstance();
            LogRecord.setUserBundle("zenvizo.server.LogResources");
        }
        if(logRecord.fill("info", "manager.deploy"))
        {
            logRecord.addField("module", module);
            if(param!=null)
                logRecord.addField("parameter", param);
            String clientHost = null;
            try {
                clientHost = (String)ctx.lookup("java:comp/env/zenvizo/clientHost");
            }
            catch(Exception e) {}
            if(clientHost!=null)
                logRecord.addField("remote-address", clientHost);
            if(x!=null)
                logRecord.setError(x);
            logWriter.print(logRecord);
            logWriter.flush();
        }
    }

    /**
     * Prepares an application redeploy from the depot. It undeploys at most one older application
     * whose name is the new base name, or that base name plus _ and three digits. Then, if the
     * application is already in modules.xml, it removes its web services and, for a business
     * process, stops it and deletes its data, JeeFS queues and gateways and resources.
     * IllegalArgumentException propagates; other failures are printed in debug mode.
     */
    private void preDeploy(boolean fromProcessBuilder)
    {
        if(debug) System.err.println("==> DeploymentEJB.preDeploy("+fromProcessBuilder+") - type="+deployedObject.getType()+" depot="+depot);
        try {
            DeployedModules dm = Manager.getInstance().getDeployedModules();
            if("application".equals(deployedObject.getType()))
            {
                try {
                    String pn = deployedObject.getName();
                    {
                        // A trailing _ plus three characters is cut to get the base name, so
                        // orders_002 gives orders while orders_2 keeps its name.
                        int underscore = pn.lastIndexOf('_');
                        if(underscore>0 && underscore==pn.length()-4)
                            pn = pn.substring(0, pn.length()-4);
                    }
                    DeployedObject dob[] = dm.getDeployedObject();
                    for(int i=0 ; i<dob.length ; i++)
                    {
                        // Entries whose path is zenvizo/server/system are never undeployed.
                        if("application".equals(dob[i].getType()) &&
                            !"zenvizo/server/system".equals(dob[i].getPath()))
                        {
                            String k = dob[i].getName();
                            // The new application's own name is skipped: deploying orders_003
                            // undeploys orders or orders_002, but not orders_backup, and stops
                            // after the first match.
                            if(k!=null && !k.equals(deployedObject.getName()) &&
                                k.startsWith(pn))
                            {
                                if(k.equals(pn))
                                {
                                    undeployApplication(dob[i]);
                                    break;
                                }
                                else if((k.length()==pn.length()+4) &&
                                    (k.charAt(pn.length())=='_') &&
                                    (Character.isDigit(k.charAt(pn.length()+1))) &&
                                    (Character.isDigit(k.charAt(pn.length()+2))) &&
                                    (Character.isDigit(k.charAt(pn.length()+3))))
                                {
                                    if(debug) System.err.println("==> DeploymentEJB.preDeploy: undeployApplication "+dob[i].getName());
                                    undeployApplication(dob[i]);
                                    break;
                                }
                            }
                        }
                    }
                }
                catch(Exception ee) {
                    // an error here is not important so ...
                    ee.printStackTrace();
                }
                // zenvizo-ea.xml is read from the uploaded archive, not from the installed folder,
                // to decide whether the new version is a business process.
                byte[] buff = JarUtility.getContent(depot, "META-INF/zenvizo-ea.xml");
                String xmlJea = new String(buff);
                ZenvizoEa jea = (ZenvizoEa)(new XMLJava()).convert(xmlJea, new ZenvizoEa());
                DeployedObject dobj = dm.getDeployedObject(deployedObject.getUnixPath());
                if(dobj!=null)
                {
                    Object content = dobj.getContent();
                    // The entry's content is cast to an EnterpriseApplication array, and its web
                    // services are undeployed before the installed folder is replaced.
                    EnterpriseApplication ea[] = (EnterpriseApplication[])content;
                    try {
                        WebsvcsSrv websvcsSrv = manager.configureWebsvcsSrv();
                        for(int i=0 ; i<ea.length ; i++)
                        {
                            if(debug) System.err.println("==> WebSrv undeployAll "+ea[i].getApplicationName());
                            websvcsSrv.undeployAll(ea[i]);
                        }
                    }
                    catch(Exception ex) {
                        if(debug) System.err.println(ex.toString());
                    }
                    if(jea.getEnterpriseApplication()[0].getBusinessProcess())
                    {
                        // delete previous BP
                        if(manageApplication(deployedObject.getName(), "stop")) {
                            if(debug) System.err.println("\tapplication stopped");
                        }
                        else if(debug) System.err.println("\tapplication can't be stopped (not found ? / already stopped ?)");
                        // remove BP datas
                        try {
                            Storage storage = new Storage();
                            storage.deleteResources(jea.getBusinessProcess().getName(), true, true, debug);
                        }
                        catch(Exception ex) {
                            if(debug) ex.printStackTrace();
                        }
                        try {
                            manageJeefs("remove", null, jea.getBusinessProcess().getName());
                        }
                        catch(Exception ex) {
                            if(debug) ex.printStackTrace();
                        }
                        try {
                            manageResources("remove", null, jea.getBusinessProcess().getName());
                        }
                        catch(Exception ex) {
                            if(debug) ex.printStackTrace();
                        }
                    }
                }
            }
        }
        catch(java.lang.IllegalArgumentException e) {
            throw e;
        }
        catch(Exception e) {
            if(debug) e.printStackTrace();
        }
    }

    /**
     * Asks the management bean to reload the application by name; if it was found, the web
     * services of each EnterpriseApplication in its modules.xml entry are deployed. The supervisor
     * log is updated when asked and present. Every failure is caught and printed only in debug
     * mode.
     */
    private void reloadApplication(boolean updateSuperviser)
    {
        long t = System.currentTimeMillis();
        try {
            if(debug) System.err.println("==> DeploymentEJB.reloadApplication("+deployedObject.getName()+") ======================");
            // reload the application server part
            if(manageApplication(deployedObject.getName(), "reload"))
            {
                // deploy Web Services part
                DeployedModules dm = manager.getDeployedModules();
                DeployedObject dobj = dm.getDeployedObject(deployedObject.getUnixPath());
                Object content = dobj.getContent();
                EnterpriseApplication ea[] = (EnterpriseApplication[])content;
                WebsvcsSrv websvcsSrv = manager.configureWebsvcsSrv();
                for(int i=0 ; i<ea.length ; i++)
                {
                    if(debug) System.err.println("\tdeploy WebService in "+ea[i].getApplicationName());
                    websvcsSrv.deploy(ea[i]);
                }
            }
            // update superviser part for the reloading process
            if(updateSuperviser && manager.getLogger().getSuperviserLog()!=null)
                manager.getLogger().getSuperviserLog().update();
            if(debug) {
                System.err.println("\treloadApplication done in "+(System.currentTimeMillis()-t)+" ms. ======================");
            }
        }
        catch(Throwable th) {
            if(debug) {
                System.err.println("\treloadApplication failed in "+(System.currentTimeMillis()-t)+" ms. ====================");
                th.printStackTrace();
            }
        }
    }

	/**
	 * Finds the named application in the J2EE management tree and
	 * invokes the given operation on it.
	 * @param appName Name of the application
	 * @param operation Operation to invoke on the application
	 * @return true if the operation was successfully performed
	 */
	private boolean manageApplication(String appName, String operation)
	{
		// Only the part of each name key after its last slash is compared, so apps/shop matches
		// appName shop; the first match is invoked with no parameters.
		if (debug) System.err.println("==> DeploymentEJB.manageApplication("+appName+","+operation+")");
		try
		{
			Context ctx = new InitialContext();
			LocalZenvizoManagementHome home = (LocalZenvizoManagementHome)
			ctx.lookup("java:/comp/env/ejb/mgmt/LocalMEJB");
			LocalZenvizoManagement management = home.create();
			Set names = management.queryNames(
			new ObjectName("*:j2eeType=J2EEApplication,*"), null);
			Iterator it = names.iterator();
			while (it.hasNext())
			{
				ObjectName n = (ObjectName)it.next();
				String s =  n.getKeyProperty("name");
				int slash = s.lastIndexOf('/');
				if (slash != -1) s = s.substring(slash+1);
				if (s.equals(appName))
				{
					if (debug) System.err.println("\t-> invoke("+n+","+operation+")");
					management.invoke(n, operation, null, null);
					return true;
				}
			}
			if (debug)
			{
				System.err.println("\tapplication "+appName+" not found in:");
				Iterator gr = names.iterator();
				while (gr.hasNext())
				{
					ObjectName n = (ObjectName)gr.next();
					String s = n.getKeyProperty("name");
					System.err.println("\t\t["+s+"]");
				}
			}
		}
		catch (Throwable t)
		{
			if (debug) t.printStackTrace();
		}
		return false;
	}

	/**
	 * Adds or removes the JMS queues and gateways of a JeeFS file whose names start with the process prefix.
	 * Gateways are stopped before being removed.
	 * @param op "add" to add the queues and gateways, anything else removes them
	 * @param jeefsFileName Full path of the JeeFS file, or null for the server's conf/jeefs.xml
	 * @param process Name of the zenvizo process whose queues and gateways are managed
	 */
	private void manageJeefs(String op, String jeefsFileName, String process)
	throws Exception
	{
		if (debug) System.err.println("==> DeploymentEJB.manageJeefs("+op+","+jeefsFileName+","+process+")");

		// pn is the process prefix: orders_002 becomes orders_, and orders becomes orders_. Only
		// queues and gateways whose names start with it are touched.
		String pn = process;
		// drop a trailing "_xxx" suffix from the process name
		int underscore = pn.lastIndexOf('_');
		if (underscore>0 && underscore==pn.length()-4)
			pn = pn.substring(0, pn.length() - 4);

		pn+="_";
		
		if (jeefsFileName==null) jeefsFileName = zenvizoBase+"/conf/jeefs.xml";
		
		String xmlJeefs = new String(FileContent.getContent(jeefsFileName.replace('/',File.separatorChar)));
		JmsServer jeefs = (JmsServer)FileUtility.FromXml(xmlJeefs, new JmsServer());
		
		QueueDefinition [] queue = jeefs.getQueueDefinition();
		GatewayDefinition [] gw = jeefs.getGatewayDefinition();

		// For remove, matching gateways are stopped first, before their queues and definitions are
		// removed.
		for (int i=0; gw!=null && i<gw.length; i++)
		{
			if (gw[i].getName().startsWith(pn))
			{
				if ("remove".equals(op))
				{
					try
					{
						if (debug) System.err.println("\t-> stop GW "+gw[i].getName());
						manager.getFsBroker().stopGateway(gw[i].getName());
					}
					catch(JMSException jex)
					{
						if (debug) jex.printStackTrace();
					}
				}
			}
		}

		// add registers a queue only if the broker has no destination with that name; any other op
		// removes it. Broker errors are printed in debug mode, and the loop goes on.
		for (int i=0; queue!=null && i<queue.length; i++)
		{
			if (queue[i].getName().startsWith(pn))
			{
				if ("add".equals(op))
				{
					try
					{
						if (manager.getFsBroker().getDestinationDefinition(queue[i].getName())==null)
						{
							if (debug) System.err.println("\t-> add DD "+queue[i].getName());
							manager.getFsBroker().addDestinationDefinition(queue[i]);
						}
					}
					catch (IllegalArgumentException iax)
					{
						if (debug) System.err.println(iax.toString());
					}
					catch(JMSException jex)
					{
						if (debug) jex.printStackTrace();
					}
				}
				else
				{
					try
					{
						if (debug) System.err.println("\t-> remove DD "+queue[i].getName());
						manager.getFsBroker().removeDestinationDefinition(queue[i].getName());
					}
					catch(JMSException jex)
					{
						if (debug) jex.printStackTrace();
					}
				}
			}
		}

		// HTTP-endpoint gateways are kept in HttpGwUtil's list rather than the broker. add
		// replaces an entry with the same name or appends one, remove deletes it, and the list is
		// set back after each gateway.
		for (int i=0; gw!=null && i<gw.length; i++)
		{
			if (gw[i].getName().startsWith(pn))
			{
				// here : rebuild the http endpoint list
				if (gw[i].getReadFrom() instanceof HttpEndpointDefinition)
				{
					ArrayList<GatewayDefinition> l = HttpGwUtil.getHttpEndpoint();
					boolean found = false;
					// if already in the list replace or remove it, else add it
					for (int j=0; j<l.size();j++)
					{
						if (gw[i].getName().equals(l.get(j).getName()))
						{
							if ("add".equals(op))
							{
								l.set(j, gw[i]);
							}
							else
							{
								l.remove(j);
							}
							found = true;
							break;
						}
					}
					if ("add".equals(op) && !found)
					{
						if (debug) System.err.println("\t-> add GW "+gw[i].getName());
						l.add(gw[i]);
					}
					HttpGwUtil.setHttpEndpoint(l);
				}
				else if ("add".equals(op))
				{
					try
					{
						if (debug) System.err.println("\t-> add GW "+gw[i].getName());
						manager.getFsBroker().addGatewayDefinition(gw[i]);
					}
					catch(JMSException jex)
					{
						if (debug) jex.printStackTrace();
					}
				}
				else
				{
					try
					{
						if (debug) System.err.println("\t-> remove GW "+gw[i].getName());
						manager.getFsBroker().removeGatewayDefinition(gw[i].getName());
					}
					catch(JMSException jex)
					{
						if (debug) jex.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Updates the JMS queues and gateways contained in the JeeFS specified file.
	 * @param jeefsFileName Name of the JeeFS file used to update the server definitions.
	 */
	private void manageJeefs(String jeefsFileName)
	throws Exception
	{
		if (debug) System.err.println("==> DeploymentEJB.manageJeefs("+jeefsFileName+")");

		// Unlike the process form, every queue and gateway in the file is applied, with no name
		// filter and no removal. Queues and broker gateways are added only when absent, and HTTP
		// endpoints are replaced or appended.
		String xmlJeefs = new String(FileContent.getContent(jeefsFileName.replace('/',File.separatorChar)));
		JmsServer jeefs = (JmsServer)FileUtility.FromXml(xmlJeefs, new JmsServer());

		QueueDefinition [] queue = jeefs.getQueueDefinition();
		for (int i=0; queue!=null && i<queue.length; i++)
		{
			try
			{
				if (manager.getFsBroker().getDestinationDefinition(queue[i].getName())==null)
				{
					if (debug) System.err.println("\t-> add DD "+queue[i].getName());
					manager.getFsBroker().addDestinationDefinition(queue[i]);
				}
			}
			catch (IllegalArgumentException iax)
			{
				if (debug) System.err.println(iax.toString());
			}
			catch(JMSException jex)
			{
				if (debug) jex.printStackTrace();
			}
		}

		GatewayDefinition [] gw = jeefs.getGatewayDefinition();
		for (int i=0; gw!=null && i<gw.length; i++)
		{
			try
			{
				// here : rebuild the http endpoint list
				if (gw[i].getReadFrom() instanceof HttpEndpointDefinition)
				{
					ArrayList<GatewayDefinition> l = HttpGwUtil.getHttpEndpoint();
					boolean found = false;
					// if already in the list replace it, else add it
					for (int j=0; j<l.size();j++)
					{
						if (gw[i].getName().equals(l.get(j).getName()))
						{
							l.set(j, gw[i]);
							found = true;
							break;
						}
					}
					
					if (!found)
					{
						if (debug) System.err.println("\t-> add GW "+gw[i].getName());
						l.add(gw[i]);
					}
					HttpGwUtil.setHttpEndpoint(l);
				}
				else
				{
					GatewayDefinition old = null;
					// An existing broker gateway with the same name is kept as it is.
					if ((old=manager.getFsBroker().getGatewayDefinition(gw[i].getName()))==null)
					{
						if (debug) System.err.println("\t-> add GW "+gw[i].getName());
						manager.getFsBroker().addGatewayDefinition(gw[i]);
					}
				}
			}
			catch(Exception ex)
			{
				if (debug) ex.printStackTrace();
			}
		}
	}

	/**
	 * Merges the JDBC, XA, service and JMS resources of the supplied resource definition file
	 * into the server's resources.xml, or removes the process's JeeFS destinations from it.
	 */
	private void manageResources(String op, File resourceFileName, String appName)
	throws Exception
	{
		// The incoming and existing JeeFS destinations are merged into destList, and the other
		// resource kinds are merged into orig in place; doSave records whether anything changed.
		if (debug) System.err.println("==> DeploymentEJB.manageResources("+op+","+resourceFileName+","+appName+")");

		// Create a list of JeeFS and JMS resources to be added
		// Add them in the list of resources defined at server level

		boolean doSave = false;
		Resources newRes = null;
		JmsDestination newQueue[] = null;
		ArrayList<JmsDestination> destList = new ArrayList<JmsDestination>();
		// Only for add with a file: the file's JeeFS destinations seed destList, so they win over
		// same-named destinations already in resources.xml.
		if (resourceFileName!=null && "add".equals(op))
		{
			String xml = new String(FileContent.getContent(resourceFileName));
			newRes = (Resources)new XMLJava().convert(xml, new Resources());
			if (newRes!=null && newRes.getJms("JeeFS")!=null) newQueue = newRes.getJms("JeeFS").getJmsDestination();
			if (newQueue!=null)
			{
				for (int i=0;i<newQueue.length;i++)
				{
					destList.add(newQueue[i]);
					if (debug) System.err.println("\tdestination ["+newQueue[i].getName()+"] added");
				}
			}
		}

		String path = zenvizoBase+"/conf/resources.xml";
		String xmlRes = new String(FileContent.getContent(path.replace('/',File.separatorChar)));
		Resources orig = (Resources)new XMLJava().convert(xmlRes, new Resources());
		JmsDestination queue[] = null;
		if (orig.getJms("JeeFS")!=null) queue = orig.getJms("JeeFS").getJmsDestination();

		// Remove app's JeeFS queues from resources.xml
		if ("remove".equals(op))
		{
			if (queue!=null)
			{
				// remove keeps every JeeFS destination not starting with jms/<lower-case app
				// name>_; app Orders drops jms/orders_in but keeps jms/audit.
				String pq = "jms/"+appName.toLowerCase()+"_"; // jms destinations are in lower case
				for (int i=0;i<queue.length;i++)
				{
					if (!queue[i].getName().startsWith(pq)) destList.add(queue[i]);
					else if (debug) System.err.println("\tdestination ["+queue[i].getName()+"] removed");
				}
				// if there is a difference, build a new list
				if (destList.size()!=queue.length)
				{
					// Saved only when something was dropped, which the size comparison detects.
					queue = destList.toArray(new JmsDestination[destList.size()]);
					orig.getJms("JeeFS").setJmsDestination(queue);
					doSave = true;
				}
			}
		}
		else if ("add".equals(op))
		{
			// Add new queues without duplicating existing ones

			int nbq = (queue==null?0:queue.length);
			// Existing JeeFS destinations are appended after the new ones unless a new one has the
			// same name. With 2 existing, 1 new and no overlap, 3 is compared with 2 and the list
			// is saved.
			for (int i=0; queue!=null && i<queue.length; i++)
			{
				boolean found = false;
				for (int k=0; k<destList.size();k++)
				{
					if (queue[i].getName().equals(destList.get(k).getName()))
					{
						found = true;
						break;
					}
				}
				if (!found)
				{
					if (debug) System.err.println("\tdestination ["+queue[i].getName()+"] kept");
					destList.add(queue[i]);
				}
				else if (debug) System.err.println("\tdestination ["+queue[i].getName()+"] removed");
			}

			if (nbq!=destList.size())
			{
				queue = destList.toArray(new JmsDestination[destList.size()]);
				// The merged list is written back into the existing JeeFS definition of
				// resources.xml.
				orig.getJms("JeeFS").setJmsDestination(queue);
				doSave = true;
			}

			
			// Add JDBC driver resources if they do not already exist
			// Or add datasources defined in existing driver element
			JdbcResource [] newJdbcRes = newRes.getJdbcResource();
			// JDBC resources match by driver. An unknown driver is appended whole; for a known
			// driver, each new source replaces the one with the same JNDI name, keeping its
			// moduleId, or is appended. jdbc/repository is never replaced, so a new source with
			// that name is appended instead.
			JdbcResource [] origJdbcRes = orig.getJdbcResource();
			if (newJdbcRes != null)
			{
				// add all jdbc resources
				if (origJdbcRes == null)
				{
					if (debug) System.err.println("\tJdbcResource ("+newJdbcRes.length+") added");
					orig.setJdbcResource(newJdbcRes);
					doSave = true;
				}
				
				// search 
				else for (int i=0;i<newJdbcRes.length;i++)
				{
					boolean foundDriver = false;
					for (int j=0;j<origJdbcRes.length;j++)
					{
						if (newJdbcRes[i].getDriver().equals(origJdbcRes[j].getDriver()))
						{
							JdbcSource newjs[] = newJdbcRes[i].getJdbcSource();
							if (newjs!=null)
							{
								JdbcSource origjs[] = origJdbcRes[j].getJdbcSource();
								if (origjs==null)
								{
									origJdbcRes[j].setJdbcSource(newjs);
									doSave=true;
								}
								else
								{
									boolean foundJdbc = false;
									for (int k=0;k<newjs.length;k++)
									{
										foundJdbc = false;
										for (int m=0;m<origjs.length;m++)
										{
											// the repository datasource is never replaced
											if (newjs[k].getJndiName().equals(origjs[m].getJndiName())
													&& !"jdbc/repository".equals(origjs[m].getJndiName()))
											{
												String moduleId = origjs[m].getModuleId();
												origjs[m] = newjs[k];
												origjs[m].setModuleId(moduleId);
												foundJdbc = true;
												doSave=true;
												if (debug) System.err.println("\tJdbcSource ["+origjs[m].getJndiName()+"] changed");
												break;
											}
										}
										if (!foundJdbc)
										{
											if (debug) System.err.println("\tJdbcSource ["+newjs[k].getJndiName()+"] added");
											JdbcSource[] tmp = new JdbcSource[origjs.length+1];
											System.arraycopy(origjs, 0, tmp, 0, origjs.length);
											tmp[origjs.length] = newjs[k];
											origJdbcRes[j].setJdbcSource(tmp);
											origjs = tmp;
											doSave = true;
										}
									}
								}
								foundDriver = true;
								break;
							}
						}
					}
					if (!foundDriver)
					{
						if (debug) System.err.println("\tJdbcResource ["+newJdbcRes[i].getDriver()+"] added");
						JdbcResource [] tmp = new JdbcResource[origJdbcRes.length+1];
						System.arraycopy(origJdbcRes,0,tmp,0,origJdbcRes.length);
						tmp[origJdbcRes.length] = newJdbcRes[i];
						orig.setJdbcResource(tmp);
						origJdbcRes = tmp;
						doSave = true;
					}
				}
			}
			// XA resources use the same merge, keyed by driver name, with no exception for
			// jdbc/repository.
			JdbcXaResource newJdbcXaRes[] = newRes.getJdbcXaResource();
			JdbcXaResource origJdbcXaRes[] = orig.getJdbcXaResource();
			if (newJdbcXaRes != null)
			{
				// add all jdbcxa resources
				if (origJdbcXaRes == null)
				{
					orig.setJdbcXaResource(newJdbcXaRes);
					doSave = true;
				}
				
				// search 
				else for (int i=0;i<newJdbcXaRes.length;i++)
				{
					boolean foundDriver = false;
					for (int j=0;j<origJdbcXaRes.length;j++)
					{
						if (newJdbcXaRes[i].getDriverName().equals(origJdbcXaRes[j].getDriverName()))
						{
							JdbcSource newjs[] = newJdbcXaRes[i].getJdbcSource();
							if (newjs!=null)
							{
								JdbcSource origjs[] = origJdbcXaRes[j].getJdbcSource();
								if (origjs==null)
								{
									origJdbcXaRes[j].setJdbcSource(newjs);
									doSave=true;
								}
								else
								{
									boolean foundJdbc = false;
									for (int k=0;k<newjs.length;k++)
									{
										foundJdbc = false;
										for (int m=0;m<origjs.length;m++)
										{
											if (newjs[k].getJndiName().equals(origjs[m].getJndiName()))
											{
												String moduleId = origjs[m].getModuleId();
												origjs[m] = newjs[k];
												origjs[m].setModuleId(moduleId);
												foundJdbc = true;
												doSave=true;
												if (debug) System.err.println("\tXA JdbcSource ["+origjs[m].getJndiName()+"] changed");
												break;
											}
										}
										if (!foundJdbc)
										{
											if (debug) System.err.println("\tXA JdbcSource ["+newjs[k].getJndiName()+"] added");
											JdbcSource[] tmp = new JdbcSource[origjs.length+1];
											System.arraycopy(origjs, 0, tmp, 0, origjs.length);
											tmp[origjs.length] = newjs[k];
											origJdbcXaRes[j].setJdbcSource(tmp);
											origjs = tmp;
											doSave = true;
										}
									}
								}
								foundDriver = true;
								break;
							}
						}
					}
					if (!foundDriver)
					{
						JdbcXaResource [] tmp = new JdbcXaResource[origJdbcXaRes.length+1];
						System.arraycopy(origJdbcXaRes,0,tmp,0,origJdbcXaRes.length);
						tmp[origJdbcXaRes.length] = newJdbcXaRes[i];
						orig.setJdbcXaResource(tmp);
						origJdbcXaRes = tmp;
						doSave=true;
					}
				}
			}

			// Add/Replace service resources
			ServiceResource newSrvRes[] = newRes.getServiceResource();
			// Service resources merge by JNDI name: a match is replaced while keeping its
			// moduleId, and anything else is appended.
			ServiceResource origSrvRes[] = orig.getServiceResource();
			// easy way : iterate
			if (newSrvRes != null)
			{
				if (origSrvRes==null)
				{
					if (debug) System.err.println("\tServiceResource ("+newSrvRes.length+") added");
					orig.setServiceResource(newSrvRes);
					doSave = true;
				}
				else for (int i=0; i<newSrvRes.length; i++)
				{
					boolean found = false;
					for (int j=0; j<origSrvRes.length; j++)
					{
						if (newSrvRes[i].getJndiName().equals(origSrvRes[j].getJndiName()))
						{
							String moduleId = origSrvRes[j].getModuleId();
							origSrvRes[j] = newSrvRes[i];
							origSrvRes[j].setModuleId(moduleId);
							if (debug) System.err.println("\tServiceResource "+newSrvRes[i].getJndiName()+" kept");
							found = true;
							doSave = true;
							break;
						}
					}
					
					// not found : we need to add it
					if (!found)
					{
						if (debug) System.err.println("\tServiceResource "+newSrvRes[i].getJndiName()+" added");
						ServiceResource[] tmp = new ServiceResource[origSrvRes.length+1];
						System.arraycopy(origSrvRes, 0, tmp, 0, origSrvRes.length);
						tmp[origSrvRes.length] = newSrvRes[i];
						orig.setServiceResource(tmp);
						origSrvRes = tmp;
						doSave = true;
					}
				}
			}
		}
		
		// Append the JMS destinations (not JeeFS) to the list of JmsDestination in JMS definitions with same name
		if ("add".equals(op))
		{
			// Non-JeeFS JMS definitions merge by name: destinations with the same name are
			// replaced, new ones are appended, and an unknown JMS definition is appended whole.
			Jms newJmsRes[] = newRes.getJms();
			Jms origJmsRes[] = orig.getJms();
			
			boolean hasJmsRes = false;
			if (newJmsRes!=null)
			{
				for (int i=0; i<newJmsRes.length; i++)
				{
					if (!"JeeFS".equals(newJmsRes[i].getName()))
					{
						hasJmsRes = true;
						break;
					}
				}
			}
			if (hasJmsRes)
			{
				for (int i=0; i<newJmsRes.length; i++)
				{
					if (!"JeeFS".equals(newJmsRes[i].getName()))
					{
						boolean foundJms = false;
						for (int j=0; j<origJmsRes.length; j++)
						{
							if (newJmsRes[i].getName().equals(origJmsRes[j].getName()))
							{
								JmsDestination newqueue[] = newJmsRes[i].getJmsDestination();
								if (newqueue!=null)
								{
									JmsDestination origqueue[] = origJmsRes[j].getJmsDestination();
									if (origqueue==null)
									{
										origJmsRes[j].setJmsDestination(newqueue);
										doSave=true;
									}
									else
									{
										boolean foundDestination = false;
										for (int k=0;k<newqueue.length;k++)
										{
											foundDestination = false;
											for (int m=0;m<origqueue.length;m++)
											{
												if (newqueue[k].getName().equals(origqueue[m].getName()))
												{
													origqueue[m] = newqueue[k];
													foundDestination = true;
													doSave=true;
													if (debug) System.err.println("\tJmsDestination ["+origqueue[m].getName()+"] changed in JMS "+newJmsRes[i].getName());
													break;
												}
											}
											if (!foundDestination)
											{
												if (debug) System.err.println("\tJmsDestination ["+newqueue[k].getName()+"] added in JMS "+newJmsRes[i].getName());
												JmsDestination[] tmp = new JmsDestination[origqueue.length+1];
												System.arraycopy(origqueue, 0, tmp, 0, origqueue.length);
												tmp[origqueue.length] = newqueue[k];
												origJmsRes[j].setJmsDestination(tmp);
												origqueue = tmp;
												doSave = true;
											}
										}
									}
									foundJms = true;
									break;
								}
							}
						}
						if (!foundJms)
						{
							if (debug) System.err.println("\tJms ["+newJmsRes[i].getName()+"] added");
							Jms [] tmp = new Jms[origJmsRes.length+1];
							System.arraycopy(origJmsRes,0,tmp,0,origJmsRes.length);
							tmp[origJmsRes.length] = newJmsRes[i];
							orig.setJms(tmp);
							origJmsRes = tmp;
							doSave = true;
						}
					}
				}
			}
		}
		// If anything changed, save the new definition
		if (doSave)
		{
			// After saving, resources.fld is deleted so it cannot hold values from before this
			// change, and then the configuration is reloaded.
			if (debug) System.err.println("\tsave resources.xml");
			orig.save();
	
			//delete the resources.fld file and re-init properties
			StringBuffer sb = new StringBuffer(zenvizoBase);
			sb.append(File.separatorChar).append("conf");
			sb.append(File.separatorChar).append("resources.fld");
			File fld = new File(sb.toString());
			fld.delete();
	
			reloadConf();
		}
	}

  /**
   * Merges the resources in conf into zenvizoBase/conf/resources.xml. Incoming entries replace
   * existing ones that match by key, and unmatched ones are appended. The file is written and the
   * configuration reloaded only if some step set doSave.
   */
  private void manageResources(File conf)
                       throws Exception
  {
    // Merges in the same order as the add branch of the three-argument form: JeeFS destinations,
    // JDBC, XA, service resources, then other JMS definitions.
    if(debug)
      System.err.println("==> DeploymentEJB.manageResources("+conf+")");

    Resources newRes = null;
    JmsDestination[] newQueue = null;
    ArrayList<JmsDestination> destList = new ArrayList<JmsDestination>();
    if( conf != null )
    {
      String xml = new String(FileContent.getContent(conf));
      newRes = (Resources)new XMLJava().convert(xml,new Resources());
      // add destination
      if( newRes != null && newRes.getJms("JeeFS") != null )
        newQueue = newRes.getJms("JeeFS").getJmsDestination();
      if( newQueue != null )
      {
        for(int i=0;i < newQueue.length;i++)
        {
          destList.add(newQueue[i]);
          if( debug )
            System.err.println("\tdestination ["+newQueue[i].getName()+"] added");
        }
      }
    }
    // The server copy is always read from zenvizo.base/conf/resources.xml and parsed before any
    // merge step.
    String path = zenvizoBase+"/conf/resources.xml";
    String xmlRes = new String(FileContent.getContent(
                               path.replace('/',File.separatorChar)));
    Resources orig = (Resources)new XMLJava().convert(xmlRes,new Resources());

    // merge JeeFS destinations
    JmsDestination queue[] = null;
    boolean doSave = false;
    if( orig.getJms("JeeFS") != null )
      queue = orig.getJms("JeeFS").getJmsDestination();
    // nbq is the JeeFS destination count before merging; after the old destinations not overridden
    // are appended, any difference in size marks a change.
    int nbq = queue == null ? 0 : queue.length;
    for(int i=0;queue != null && i < queue.length;i++)
    {
      boolean found = false;
      for(int ii=0;ii < destList.size();ii++)
        if( queue[i].getName().equals(destList.get(ii).getName()) )
        {
          found = true;
          break;
        }
      if( ! found )
      {
        if( debug )
          System.err.println("\tdestination ["+queue[i].getName()+"] kept");
        destList.add(queue[i]);
      }
      else
      {
        if( debug )
          System.err.println("\tdestination ["+queue[i].getName()+"] removed");
      }
    }
    if( nbq != destList.size() )
    {
      queue = destList.toArray(new JmsDestination[destList.size()]);
      orig.getJms("JeeFS").setJmsDestination(queue);
      doSave = true;
    }

    // add Jdbc
    JdbcResource newJdbcRes[] = newRes.getJdbcResource();
    JdbcResource origJdbcRes[] = orig.getJdbcResource();
    if( newJdbcRes != null )
    {
      if( origJdbcRes == null )
      {
        if( debug )
          System.err.println("\tJdbcResource ("+newJdbcRes.length+") added");
        orig.setJdbcResource(newJdbcRes);
        doSave = true;
      }
      else
        for(int i=0;i < newJdbcRes.length;i++)
        {
          boolean foundDriver = false;
          for(int j=0;j < origJdbcRes.length;j++)
            if( newJdbcRes[i].getDriver().equals(origJdbcRes[j].getDriver()) )
            {
              JdbcSource newjs[] = newJdbcRes[i].getJdbcSource();
              if( newjs != null )
              {
                // add unexisting JdbcSource
                JdbcSource origjs[] = origJdbcRes[j].getJdbcSource();
                if( origjs == null )
                {
                  origJdbcRes[j].setJdbcSource(newjs);
                  doSave = true;
                }
                else
                {
                  boolean foundJdbc = false;
                  for(int ii=0;ii < newjs.length;ii++)
                  {
                    for(int jj=0;jj < origjs.length;jj++)
                    {
                      if( newjs[ii].getJndiName().equals(origjs[jj].getJndiName()) )
                      {
                        // A match on jdbc/repository does not replace it; the search goes on, and
                        // the new source is appended if nothing else matches.
                        if( ! "jdbc/repository".equals(origjs[jj].getJndiName()) )
                        {
                          String moduleId = origjs[jj].getModuleId();
                          origjs[jj] = newjs[ii];
                          origjs[jj].setModuleId(moduleId);
                          foundJdbc = true;
                          doSave = true;
                          if( debug )
                            System.err.println("\tJdbcSource ["+origjs[jj].getJndiName()+"] changed");
                          break;
                        }
                      }
                    }
                    if( ! foundJdbc )
                    {
                      if( debug )
                        System.err.println("\tJdbcSource ["+newjs[ii].getJndiName()+"] added");
                      JdbcSource tmp[] = new JdbcSource[origjs.length+1];
                      System.arraycopy(origjs,0,tmp,0,origjs.length);
                      tmp[origjs.length] = newjs[ii];
                      origJdbcRes[j].setJdbcSource(tmp);
                      origjs = tmp;
                      doSave = true;
                    }
                    // foundJdbc is reset after each new source, so the next one is looked up
                    // afresh.
                    foundJdbc = false;
                  }
                }
                foundDriver = true;
                break;
              }
            }
          if( ! foundDriver )
          {
          	if( debug )
          	  System.err.println("\tJdbcResource ["+newJdbcRes[i].getDriver()+"] added");
            JdbcResource tmp[] = new JdbcResource[origJdbcRes.length+1];
            System.arraycopy(origJdbcRes,0,tmp,0,origJdbcRes.length);
            tmp[origJdbcRes.length] = newJdbcRes[i];
            orig.setJdbcResource(tmp);
            origJdbcRes = tmp;
            doSave = true;
          }
        }
    }

    // add JdbcXa
    JdbcXaResource newJdbcXaRes[] = newRes.getJdbcXaResource();
    JdbcXaResource origJdbcXaRes[] = orig.getJdbcXaResource();
    if( newJdbcXaRes != null )
    {
      if( origJdbcXaRes == null )
      {
        orig.setJdbcXaResource(newJdbcXaRes);
        doSave = true;
      }
      else
        for(int i=0;i < newJdbcXaRes.length;i++)
        {
          boolean foundDriver = false;
          for(int j=0;j < origJdbcXaRes.length;j++)
            if( newJdbcXaRes[i].getDriverName().equals(origJdbcXaRes[j].getDriverName()) )
            {
              JdbcSource newjs[] = newJdbcXaRes[i].getJdbcSource();
              if( newjs != null )
              {
                // add unexisting JdbcSource
                JdbcSource origjs[] = origJdbcXaRes[j].getJdbcSource();
                if( origjs == null )
                {
                  origJdbcXaRes[j].setJdbcSource(newjs);
                  doSave = true;
                }
                else
                {
                  boolean foundJdbc = false;
                  for(int ii=0;ii < newjs.length;ii++)
                  {
                    for(int jj=0;jj < origjs.length;jj++)
                    {
                      if( newjs[ii].getJndiName().equals(origjs[jj].getJndiName()) )
                      {
                        String moduleId = origjs[jj].getModuleId();
                        origjs[jj] = newjs[ii];
                        origjs[jj].setModuleId(moduleId);
                        foundJdbc = true;
                        doSave = true;
                        break;
                      }
                    }
                    if( ! foundJdbc )
                    {
                      JdbcSource tmp[] = new JdbcSource[origjs.length+1];
                      System.arraycopy(origjs,0,tmp,0,origjs.length);
                      tmp[origjs.length] = newjs[ii];
                      origJdbcXaRes[j].setJdbcSource(tmp);
                      origjs = tmp;
                      doSave = true;
                    }
                    foundJdbc = false;
                  }
                }
                foundDriver = true;
                break;
              }
            }
          if( ! foundDriver )
          {
            JdbcXaResource tmp[] = new JdbcXaResource[origJdbcXaRes.length+1];
            System.arraycopy(origJdbcXaRes,0,tmp,0,origJdbcXaRes.length);
            tmp[origJdbcXaRes.length] = newJdbcXaRes[i];
            orig.setJdbcXaResource(tmp);
            origJdbcXaRes = tmp;
            doSave = true;
          }
        }
    }
    
    // add ServiceResource
    ServiceResource newSrvRes[] = newRes.getServiceResource();
    ServiceResource origSrvRes[] = orig.getServiceResource();
    if( newSrvRes != null )
    {
    	if( debug )
    		System.err.println("\tWill add ServiceResource ("+newSrvRes.length+")");
    	if( origSrvRes == null )
    	{
    		if( debug )
    			System.err.println("\tServiceResource ("+newSrvRes.length+") added");
    		orig.setServiceResource(newSrvRes);
    		doSave = true;
    	}
    	else
        for(int i=0;i < newSrvRes.length;i++)
        {
        	boolean found = false;
          for(int j=0;j < origSrvRes.length;j++)
            if( newSrvRes[i].getJndiName().equals(origSrvRes[j].getJndiName()) )
            {
              String moduleId = origSrvRes[j].getModuleId();
              origSrvRes[j] = newSrvRes[i];
              origSrvRes[j].setModuleId(moduleId);
            	if( debug )
            		System.err.println("\tServiceResource "+newSrvRes[i].getJndiName()+" kept");
              found = true;
              doSave = true;
              break;
            }
          if( ! found )
          {
          	if( debug )
          		System.err.println("\tServiceResource "+newSrvRes[i].getJndiName()+" added");
            ServiceResource tmp[] = new ServiceResource[origSrvRes.length+1];
            System.arraycopy(origSrvRes,0,tmp,0,origSrvRes.length);
            tmp[origSrvRes.length] = newSrvRes[i];
            orig.setServiceResource(tmp);
            origSrvRes = tmp;
            doSave = true;
          }
        }
    }
    
    // add Jms
    Jms newJmsRes[] = newRes.getJms();
    Jms origJmsRes[] = orig.getJms();
    boolean hasJmsRes = false;
    if( newJmsRes != null )
      for(int i=0;i < newJmsRes.length;i++)
        if( ! "JeeFS".equals(newJmsRes[i].getName()) )
        {
          hasJmsRes = true;
          break;
        }
    if( hasJmsRes )
    {
      for(int i=0;i < newJmsRes.length;i++)
        if( ! "JeeFS".equals(newJmsRes[i].getName()) )
        {
          boolean foundJms = false;
          for(int j=0;j < origJmsRes.length;j++)
            if( newJmsRes[i].getName().equals(origJmsRes[j].getName()) )
            {
              JmsDestination newqueue[] = newJmsRes[i].getJmsDestination();
              if( newqueue != null )
              {
                // add unexisting Destination
                JmsDestination origqueue[] = origJmsRes[j].getJmsDestination();
                if( origqueue == null )
                {
                  origJmsRes[j].setJmsDestination(newqueue);
                  doSave = true;
                }
                else
                {
                  boolean foundDestination = false;
                  for(int ii=0;ii < newqueue.length;ii++)
                  {
                    for(int jj=0;jj < origqueue.length;jj++)
                    {
                      if( newqueue[ii].getName().equals(origqueue[jj].getName()) )
                      {
                        origqueue[jj] = newqueue[ii];
                        foundDestination = true;
                        doSave = true;
                        if( debug )
                          System.err.println("\tJmsDestination ["+origqueue[jj].getName()+"] changed in JMS "+newJmsRes[i].getName());
                        break;
                      }
                    }
                    if( ! foundDestination )
                    {
                      if( debug )
                        System.err.println("\tJmsDestination ["+newqueue[ii].getName()+"] added in JMS "+newJmsRes[i].getName());
                      JmsDestination tmp[] = new JmsDestination[origqueue.length+1];
                      System.arraycopy(origqueue,0,tmp,0,origqueue.length);
                      tmp[origqueue.length] = newqueue[ii];
                      origJmsRes[j].setJmsDestination(tmp);
                      origqueue = tmp;
                      doSave = true;
                    }
                    foundDestination = false;
                  }
                }
                foundJms = true;
                break;
              }
            }
          if( ! foundJms )
          {
          	if( debug )
              System.err.println("\tJms ["+newJmsRes[i].getName()+"] added");
            Jms tmp[] = new Jms[origJmsRes.length+1];
            System.arraycopy(origJmsRes,0,tmp,0,origJmsRes.length);
            tmp[origJmsRes.length] = newJmsRes[i];
            orig.setJms(tmp);
            origJmsRes = tmp;
            doSave = true;
          }
        }
    }

    // As in the three-argument form, the .fld file is removed and the configuration reloaded only
    // after a save.
    if( doSave )
    {
      if( debug )
        System.err.println("\tsave resources.xml");
      orig.save();

      // delete resources.fld
      StringBuffer sb2 = new StringBuffer(zenvizoBase);
      sb2.append(File.separatorChar).append("conf");
      sb2.append(File.separatorChar).append("resources.fld");
      File fld = new File(sb2.toString());
      fld.delete();

      reloadConf();
    }
  }

}

package zenvizo.server.system.deploy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.Context;
import javax.naming.InitialContext;
import zenvizo.convert.XMLJava;
import zenvizo.jms.server.conf.JmsServer;
import zenvizo.license.LicenseServerConfig;
import zenvizo.scheduler.QuartzServerConfig;
import zenvizo.server.Manager;
import zenvizo.server.deploy.Application;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.Module;
import zenvizo.server.deploy.ServiceRef;
import zenvizo.server.deploy.Web;
import zenvizo.server.deploy.runtime.DeployedObject;
import zenvizo.server.deploy.runtime.DeploymentConfig;
import zenvizo.server.deploy.runtime.FailOverConfig;
import zenvizo.server.deploy.runtime.ZenvizoEa;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.server.deploy.runtime.Principals;
import zenvizo.server.deploy.runtime.Resources;
import zenvizo.server.deploy.runtime.ServiceResource;
import zenvizo.server.management.WebContainer;
import zenvizo.tools.WebsvcsCliGen;
import zenvizo.util.FileContent;
import zenvizo.util.FileExistsException;
import zenvizo.util.FileUtility;
import zenvizo.util.LogRecord;
import zenvizo.util.URLParser;

/**
 * Stateful session bean. The current object, command, depot path, open streams and transaction
 * queue are kept between calls, so startCommand must run before the work that uses them.
 */
public class LocalDeploymentEJB implements SessionBean, DeploymentOperation {

  // Variables
  private int command = -1;
  private DeployedObject deployedObject;

  String depot;
  String principalsPath;
  String zenvizoServerPath;
  String modulesPath;
  String webserviceDir = "websvcs-res";
  String connectorDir = "connectors";
  String applicationDir = "apps";

  static final int MAX_SIZE = 8192;
  int bufferRead = 0;
  byte buffer[] = new byte[MAX_SIZE];

  String zenvizoBase = System.getProperty("zenvizo.base");
  String zenvizoHome = System.getProperty("zenvizo.home");
  String jakartaPath = null;
  String zenvizoRmiPort = "1099";
  String tmpDir;

  SimpleDateFormat backupDate = new SimpleDateFormat("yyyyMMdd-HHmmss");

  boolean debug = false;
  boolean verbose = false;

  transient FileOutputStream output;
  transient FileInputStream input;
  transient Manager manager;
  transient LogRecord logRecord;
  transient PrintWriter logWriter;
  transient Context ctx;

  String transactionId;
  File transactionDir;
  boolean inTransaction;
  ArrayList transaction;
  ArrayList transactionName;


  public void ejbCreate() {
    initialize();
    if (debug)
      System.err.println("==> DeploymentEJB.ejbCreate() at " + new Date().toString());
  }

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

  public void setSessionContext(SessionContext sessionContext) {
  }


  /**
   * initialize EJB.
   */
  private void initialize() {
    // Runs on both create and activate because transient fields are not serialized and are lost on
    // passivation.
    manager = Manager.getInstance();
    logWriter = manager.getLogWriter();
    logRecord = manager.getLogRecord();

    StringBuffer sb = new StringBuffer(manager.getZenvizoHome());
    sb.append(File.separatorChar).append("conf");
    sb.append(File.separatorChar).append("principals.xml");
    principalsPath = sb.toString();

    sb = new StringBuffer(manager.getZenvizoHome());
    sb.append(File.separatorChar).append("conf").append(File.separatorChar);
    zenvizoServerPath = sb.toString() + "server.xml";
    modulesPath = sb.toString() + "modules.xml";

    try {
      jakartaPath = zenvizoBase + "/tomcat";
      jakartaPath = jakartaPath.replace('/', File.separatorChar);
    } catch (Exception ignore) {}

    try {
      // The first "portNumber" or "url" property wins. If neither is present or reading fails, the
      // port stays "1099".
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

    try {
      ctx = new InitialContext();
    } catch (Exception ignore) { }

    // With no deployment config, debug and verbose keep their current values.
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
    if ( debug )
      System.err.println("==> DeploymentEJB.beginTransaction("+transactionId+")");
    
    // The working directory
    StringBuffer sb = new StringBuffer(zenvizoBase);
    sb.append(File.separator).append("depot");
    sb.append(File.separator).append(transactionId);
    transactionDir = new File(sb.toString());
    transactionDir.mkdirs();

    // Make a few directories
    File sdir = new File(transactionDir, "conf"); sdir.mkdirs();
    sdir = new File(transactionDir, "apps"); sdir.mkdirs();
    sdir = new File(transactionDir, "connector"); sdir.mkdirs();

    inTransaction = true;
    transaction = new ArrayList();
    transactionName = new ArrayList();

    return transactionId;
  }


  public Map endTransaction(String id, String cmd)
    throws IllegalArgumentException, RemoteException {
    if ( debug )
      System.err.println("==> DeploymentEJB.endTransaction("+id+","+cmd+") starting...");
    // Only the id from the latest beginTransaction is accepted. A second begin replaces the id and
    // the queue.
    if ( id==null || !id.equals(transactionId) )
      throw new IllegalArgumentException(id+": bad transaction id");

    // This is cleared for every cmd, so after this call nothing is queued any more.
    inTransaction = false;
    Object o;
    long t;
    Map map = new HashMap();
    // Any cmd other than "commit" drops the queue unapplied. The working directory is removed in
    // both cases.
    if ( "commit".equals(cmd) ) {
      try {
	// Entries are applied in queue order. The first exception stops the rest, but entries already
	// applied stay applied, the partial map is still returned and the directory is still removed.
	for ( int i=0; i<transaction.size(); i++ ) {
	  o = transaction.get(i);
	  if ( o instanceof ZenvizoServer ) {
	    t = setZenvizoServer((ZenvizoServer)o);
	    map.put("ZenvizoServer", new Long(t));
	  } else if ( o instanceof Principals ) {
	    // A null name means the default principals, keyed "Principals". A named entry is keyed
	    // "Principals-<name>".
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
	    // endCommand works on the fields set by startCommand, so both are restored from the queued
	    // entry first.
	    depot = (String)transactionName.get(i);
	    endCommand("commit");
	    map.put(deployedObject.getName(), "");
	  }
	}
      } catch (Exception e) {
	e.printStackTrace();
      }
    }

    // Remove the directory
    FileUtility.RemoveDirectory(transactionDir);
    transactionDir = null;

    if ( debug )
      System.err.println("==> DeploymentEJB.endTransaction("+id+","+cmd+") COMPLETED");
    return map;
  }


  /*----------------------------- Utility ---------------------------------*/

  void addTransaction(Object o) {
    addTransaction(null, o);
  }

  /**
   * Add the given object to the transaction queue. A DeployedObject
   * is copied (type, name and path only) before it is queued.
   * @param name
   * @param o
   */
  void addTransaction(String name, Object o) {

    // Only type, name and path are copied, so later changes to the caller's object do not reach
    // the queued entry. The version is not carried over.
    if ( o instanceof DeployedObject ) {
      
      DeployedObject dob = new DeployedObject();
      dob.setType(((DeployedObject)o).getType());
      dob.setName(((DeployedObject)o).getName());
      dob.setPath(((DeployedObject)o).getPath());

      transaction.add(dob);
    } else
      transaction.add(o);
    // Always added, even when null, so transactionName stays index-aligned with transaction.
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
    deployedObject = mod;
    command = -1;
    String suffix = null;

    for ( int i=0; i<operationName.length; i++ )
      if ( operationName[i].equals(cmd) ) {
	command = i;
	break;
      }

    if ( command < 0 )
      throw new IllegalArgumentException(cmd+": unknown command");

    // Special cases for web services

    if ( "webservice".equals(mod.getType()) && command == 5 ) {

      String path;
      ServiceResource sr;
      ServiceRef sref;
      try {
	// Build the wsdl based source code
	sr = new ServiceResource();
	sr.setWsdlUrl(mod.getPath());
	sr.setName(mod.getName());

	StringBuffer sb = new StringBuffer(System.getProperty("zenvizo.base"));
	sb.append(File.separator); sb.append("tmp");
	path = sb.toString();
	sref = new ServiceRef();
	sr.setServiceRef(sref);
	WebsvcsCliGen gen = new WebsvcsCliGen();
	gen.generate(sr, path, true);
      } catch(Exception e) {
	e.printStackTrace();
      }
      return;
    } else if ( "webservice".equals(mod.getType()) && command == 6 ) {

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
    if ( s == null ) {
      // It can be that the name is only defined in path.
      s = deployedObject.getPath();
      if ( s == null )
	throw new IllegalArgumentException("Neither name nor path defined in DeployedObject");
      // The prefix length is cut, e.g. "file:apps/shop" loses 10 characters and becomes "shop".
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
    // Drops the extension only when the dot is not the first character, e.g. "shop.ear" becomes
    // "shop" but ".x" is kept.
    if ( (pos=s.indexOf('.')) > 0 )
      s = s.substring(0, pos);

    // Build the path in common area
    StringBuffer sb = new StringBuffer(zenvizoBase.replace(File.separatorChar, '/'));
    if ( !sb.toString().endsWith("/") )
      sb.append("/");
    String baseDir = sb.toString();
    String appDir = null;
    suffix = ".jar";
    if ( deployedObject.getType().equals("application") ) {
      sb.append(applicationDir);
      appDir = deployedObject.getPath();
      if ( appDir != null ) {
        if ( appDir.startsWith("file:") )
          appDir = appDir.substring(5);
	if ( appDir.startsWith("apps/") )
	  appDir = appDir.substring(5);
	// For applications the path, without "file:" and "apps/", replaces the name in the installed
	// path.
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
    // The class types point at the shared directory itself, with no name appended.
    if ( !deployedObject.getType().equals("classes") && !deployedObject.getType().equals("sclasses") )
      sb.append("/").append(s);
    if ( deployedObject.getVersion() != null && deployedObject.getVersion().length() != 0 ) {
      sb.append("-"); sb.append(deployedObject.getVersion());
    }
    // Only library types get the suffix here, e.g. library "util" version "1.2" gives
    // <base>/common/lib/util-1.2.jar.
    if ( deployedObject.getType().endsWith("library") )
      sb.append(suffix);
    // Rejects names or paths that would canonicalize outside zenvizoBase, for example ones using
    // "..".
    checkInside(baseDir, sb.toString());
    deployedObject.setPath(sb.toString());

    // Build the path in depot
    if ( inTransaction ) {
      sb = new StringBuffer(transactionDir.getAbsolutePath());
    } else {
      sb = new StringBuffer(zenvizoBase.replace(File.separatorChar, '/'));
      if ( !sb.toString().endsWith("/") )
	sb.append("/");
      sb.append("depot/");
    }
    // Inside a transaction the bound is the depot root, the parent of the transaction directory,
    // not the transaction directory itself.
    String depotBase = inTransaction ? transactionDir.getParent() : sb.toString();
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
    // Non-library types always get the suffix, e.g. application "shop" gives depot/apps/shop.ear.
    // Libraries get it only if the name does not already end with ".jar".
    if ( !deployedObject.getType().equals("library") && 
	 !deployedObject.getType().equals("slibrary") )
      sb.append(suffix);
    else if ( !deployedObject.getName().endsWith(suffix) )
      sb.append(suffix);

    // For dos path
    depot = sb.toString().replace('/', File.separatorChar);
    checkInside(depotBase, depot);
    File depotFile = new File(depot);
    File directory = depotFile.getParentFile();
    // Creates missing parent directories so the depot file can be opened below.
    directory.mkdirs();
    if ( debug ) {
      System.err.println("\tdepot="+depot);
      System.err.println("\tDeployedObject: "+deployedObject.toString());
    }

    // If the file exists, create a backup before the content is lost.
    if ( depotFile.exists() ) {
      File backup = new File(directory, depotFile.getName()+".old");
      try {
	FileUtility.CopyFile(depotFile, backup, true);
      } catch (FileExistsException neverThrownBernard) { }
    }

    // Open the depot according to the command
    switch ( command ) {
    // Builds the archive from the installed copy into the depot, then opens the depot for reading.
    case 0:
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
      if ( !d.exists() )
	throw new IllegalArgumentException(dir+": does not exists");

      // Is it an directory description?
      if (!deployedObject.getType().endsWith("library") && !d.isDirectory())
 	throw new IllegalArgumentException(dir+": not a directory");

      // The root directory ends with a slash
      String rootDir = dir;
      // The create methods append relative entries directly to this root, so it must end with "/".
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
    // FileOutputStream creates the depot or truncates it. This is why the backup above is taken
    // first.
    case 1:
    case 2:
      File f = new File(deployedObject.getPath());

      // Create the file if it does not exist
      output = new FileOutputStream(depot);
      break;
    // Writes a listing of the common or shared area into the depot, then opens it for reading.
    case 4:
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
    default:
      break;
    }
    if ( debug )
      System.err.println("==> DeploymentEJB.startCommand ended...");
  }

  /**
   * Both paths are canonicalized first. The path must equal the base or start with base plus
   * separator, so "/x/apps2" does not pass for base "/x/apps".
   */
  private static void checkInside(String base, String path) throws IOException {
    String b = new File(base).getCanonicalPath();
    String p = new File(path).getCanonicalPath();
    String prefix = b.endsWith(File.separator) ? b : b + File.separator;
    if ( !p.equals(b) && !p.startsWith(prefix) )
      throw new IllegalArgumentException(path+": outside of "+base);
  }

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
      // A business process archive is left alone and nothing is written to dest.
      if ( jea.getBusinessProcess() != null ) {
	System.err.println("\tis process, do nothing...");
	return;
      }
    } catch (Exception ignore) {
      ignore.printStackTrace();
    }

    String s = root+"META-INF/application.xml";
    File app = new File(s.replace('/', File.separatorChar));
    // With an application.xml, the modules are packed inside a temporary copy. Without one, root
    // is archived as it is.
    if ( app.exists() && app.isFile() ) {
      // Check the stream content
      byte buff[] = FileContent.getContent(app);
      Application application = (Application)(new XMLJava()).convert(buff, new Application());

      StringBuffer sb = new StringBuffer(zenvizoBase.replace(File.separatorChar, '/'));
      if ( !sb.toString().endsWith("/") )
	sb.append("/");
      sb.append("tmp").append("/").append(name);
      // The hex time keeps copies apart, e.g. name "shop" at 255 ms gives tmp/shop-ff/.
      sb.append("-").append(Long.toHexString(System.currentTimeMillis())).append("/");
      String tmpDir = sb.toString();

      File tmp = new File(tmpDir.replace('/', File.separatorChar));
      // Clears anything left under that name before copying.
      if ( tmp.exists() && tmp.isFile() )
	tmp.delete();
      else if ( tmp.exists() && tmp.isDirectory() )
	FileUtility.RemoveDirectory(tmp, true);

      File fp = new File(root.replace('/', File.separatorChar));

      try {
	FileUtility.CopyDir(fp, tmp, true, true);
      } catch (FileExistsException fee) {
      }

      // Remove all *.fld files
      ArrayList fileList = new ArrayList();
      // .fld files are removed from the copy only. The source root is not touched.
      listFileOnly(tmpDir, fileList);
      for ( int i=0; i<fileList.size(); i++ ) {
	s = (String)fileList.get(i);
	if ( s.endsWith(".fld") )
	  FileUtility.DeleteFile(s);
      }

      int pos;
      String n, dir;
      Module module[] = application.getModule();
      // Each module directory is archived before it is removed, so only the archive stays in the
      // ear. For example, EJB "orders" becomes orders.jar, built from tmp/.../orders.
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
	  // Connector modules go through createRar instead of a plain archive and default to ".rar".
	  createRar(s, dir, tmpDir + n);
	  FileUtility.RemoveDirectory(new File(dir.replace('/', File.separatorChar)), true);

	} else if ( (module[i].getWeb()) != null &&
		    ((Web)module[i].getWeb()).getWebUri() != null ) {
	  Web web = (Web)module[i].getWeb();
	  // The web URI is kept as the archive name. Only the directory name drops the extension.
	  if ( (pos=web.getWebUri().indexOf('.')) > 0 )
	    s = web.getWebUri().substring(0, pos);
	  else
	    s = web.getWebUri();
	  dir = tmpDir + s;
	  archiveDir(dir, tmpDir + web.getWebUri());
	  FileUtility.RemoveDirectory(new File(dir.replace('/', File.separatorChar)), true);
	}
      // The outer archive is built last, after every module directory has been replaced by its
      // archive.
      archiveDir(tmpDir, dest);
      FileUtility.RemoveDirectory(new File(tmpDir.replace('/', File.separatorChar)), true);

    } else {
      archiveDir(root, dest);
    }
  }

}

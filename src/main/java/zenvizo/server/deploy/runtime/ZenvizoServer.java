/*
 * Holds the whole server configuration: naming, tracing, registries, data sources, JMS providers,
 * protocol servers, logging, licensing and other sub-configurations. It is filled from a
 * deployment descriptor file, either by parsing its XML through configure or by loading a stored
 * object through create. save converts the object back to XML with JavaXML and rewrites the file,
 * first keeping the previous version under a ".bakeu" suffix. The static ioLock lets reads run
 * together while a write excludes them. The class also builds cached JMX names for the domain and
 * the server and derives a default server name.
 */
package zenvizo.server.deploy.runtime;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;

import javax.management.ObjectName;

import zenvizo.convert.JavaXML;
import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.server.deploy.Description;
import zenvizo.util.FastObjectLoader;
import zenvizo.util.FileContent;
import zenvizo.util.LoadedObject;

import tyrex.concurrency.LockMode;
import tyrex.concurrency.LockNotHeldException;
import tyrex.concurrency.LockSet;
import tyrex.concurrency.LockSetFactory;
import tyrex.concurrency.engine.TyrexLockSetFactory;

/**
 *Server configuration read from and saved to a deployment descriptor.
*/
  
public class ZenvizoServer extends Description implements ObjectNaming, 
                                            LoadedObject, Serializable {

static final long serialVersionUID = -3998937646524893279L;
/**
 * Set from the file timestamp by configure and to the current time by save.
 */
long lastModified;
public transient long loadTime;

String trace;
String domainName = "zenvizo";
String licenseCategory;
String name;
String stderr;
/**
 * Caches filled on first use by getObjectName.
 */
public transient ObjectName domain, server, objectName;

int traceLevel;
RmiObjectRegistry rmiObjectRegistry;
CosObjectRegistry cosObjectRegistry;
JdbcDataSource[] jdbcDataSource;
Jms[] jms;
AcpServerConfig acpServerConfig;
JrmpServerConfig jrmpServerConfig;
IiopServerConfig iiopServerConfig;
LoginConfigEntry[] loginConfigEntry;
String securityPolicy="security.policy";
LogConfig logConfig;
PrintServerConfig printServerConfig;
LicenseConfig licenseConfig;
QuartzConfig quartzConfig;
FileBrokerConfig fileBrokerConfig;
ExternalConfig[] externalConfig;
TomcatConfig tomcatConfig;
DeploymentConfig deploymentConfig;
String recognizerRepository;
String failOverConfig;

public transient String configPath;
public transient ServerConfig[] serverConfig;

/**
 * One lock set shared by every instance: create and configure take it in read mode and
 * save(String) in write mode, so file reads may overlap but never overlap a write.
 */
public static transient LockSet ioLock;

static {
  LockSetFactory factory = new TyrexLockSetFactory();
  ioLock = factory.create();
}

public ZenvizoServer() { }

public ZenvizoServer(String conf)
 throws IOException {
  configure(conf);
}

public static ZenvizoServer create(String conf) 
  throws IOException {
  // A LockNotHeldException during the unlock below is ignored, so a failed release does not hide
  // the load result or exception.
  ioLock.lock(LockMode.Read);
  ZenvizoServer jbs=null;
  try  {
    jbs = (ZenvizoServer) FastObjectLoader.load(conf);
    // Set after loading so that a later save writes back to the same file.
    jbs.configPath = conf;
  }
  catch(IOException iox) {
    throw iox;
  }
  catch(Exception x) {
    // Non-I/O failures, such as a failed cast, are printed and rethrown as IOException carrying
    // their text.
    x.printStackTrace();
    throw new IOException(x.toString());
  }
  finally {
    try {
      ioLock.unlock(LockMode.Read);
    }
    catch(LockNotHeldException cx) {}
  }
  return jbs;
}

public synchronized void configure(String conf)
  throws IOException {
  // Stored before locking, so the path is kept even when reading or parsing fails.
  configPath = conf;
  ioLock.lock(LockMode.Read);
  try  {
    byte[] xml = FileContent.getContent(conf);
    // Parses the descriptor bytes into this instance's own fields.
    DeployDescriptor.createObject(xml, this);
    lastModified = new File(conf).lastModified();
    loadTime = System.currentTimeMillis();
  }
  catch(IOException iox) {
    throw iox;
  }
  finally {
    try {
      ioLock.unlock(LockMode.Read);
    }
    catch(LockNotHeldException cx) {}
  }
}

public long getLastModified() { return lastModified; }
public void setLastModified(long l) { lastModified = l; }

public String getConfigPath() { return configPath; }
public void setConfigPath(String c) { configPath = c; }

public void setLogConfig(LogConfig l) {
  logConfig = l;
}
public synchronized LogConfig getLogConfig() {
  return logConfig;
}

public void setFileBrokerConfig(FileBrokerConfig l) {
  fileBrokerConfig = l;
}
public synchronized FileBrokerConfig getFileBrokerConfig() {
  return fileBrokerConfig;
}

public void setTomcatConfig(TomcatConfig l) {
  tomcatConfig = l;
}
public synchronized TomcatConfig getTomcatConfig() {
  return tomcatConfig;
}

public void setDeploymentConfig(DeploymentConfig l) {
  deploymentConfig = l;
}
public synchronized DeploymentConfig getDeploymentConfig() {
  return deploymentConfig;
}

public void setTrace(String d) {
  try {
    // A null argument throws inside new String and is swallowed, leaving the previous value; the
    // other string setters below that catch NullPointerException behave the same way.
    trace = new String(d);
  }
  catch(NullPointerException nex) {}
}
public synchronized String getTrace() { return trace; }

public void setDomainName(String d) {
  try {
    domainName= NamedDescription.fixName(d);
  }
  catch(NullPointerException nex) {}
}
public synchronized String getDomainName() { return domainName; }

public void setLicenseCategory(String d) {
  try {
    licenseCategory = new String(d);
  }
  catch(NullPointerException nex) {}
}
public synchronized String getLicenseCategory() { return licenseCategory; }

public void setName(String d) {
  try {
    name = NamedDescription.fixName(d);
  } catch(NullPointerException nex) {}
}
/**
 * When no name is configured, a default of host name, '-', then the zenvizo.base property is built
 * and stored. For example, host app1 with base /opt/jb gives app1-/opt/jb.
 */
public synchronized String getName() { 
  if(name==null) {
    StringBuffer sn = new StringBuffer();
    try {
      name = (String) AccessController.doPrivileged(
	new PrivilegedExceptionAction() {
	  public Object run() throws Exception {
	    InetAddress addr = InetAddress.getLocalHost();   
	    return addr.getHostName();
	  }
	}
      );
    }
    catch(Exception ex) {
      // If the host name lookup fails, the default becomes, for example, localhost-/opt/jb.
      name = "localhost";
    }
    // StringBuffer appends "null" when zenvizo.base is unset, giving for example app1-null.
    sn.append(name).append('-').append(System.getProperty("zenvizo.base")); 
    name = sn.toString();
  }
  return name;
}


public void setStderr(String d) {
  try {
    stderr = new String(d);
  }
  catch(NullPointerException nex) {}
}
public synchronized String getStderr() { return stderr; }

public void setRecognizerRepository(String d) {
  try {
    recognizerRepository = new String(d);
  } catch(NullPointerException nex) {}
}
public synchronized String getRecognizerRepository() { return recognizerRepository; }

public synchronized void setTraceLevel(int l) { 
  traceLevel = l; 
}
public synchronized int getTraceLevel() { return traceLevel; }

public synchronized boolean hasJdbcDataSource(JdbcDataSource jdbc) {
  // Uses JdbcDataSource.equals on each entry; a null array simply yields false.
  for(int i=0; jdbcDataSource != null && i<jdbcDataSource.length; i++) {
    if(jdbcDataSource[i].equals(jdbc)) {
      return true;
    }
  }
  return false;
}

public void setRmiObjectRegistry(RmiObjectRegistry r) {
  rmiObjectRegistry = r;
}
public synchronized RmiObjectRegistry getRmiObjectRegistry() {
  return rmiObjectRegistry;
}

public void setCosObjectRegistry(CosObjectRegistry r) {
  cosObjectRegistry = r;
}
public synchronized CosObjectRegistry getCosObjectRegistry() {
  return cosObjectRegistry;
}

public void setJdbcDataSource(JdbcDataSource[] d) {
  jdbcDataSource = d;
}
public synchronized JdbcDataSource[] getJdbcDataSource() {
  return jdbcDataSource;
}

public void setJms(Jms[] d) {
  // The array is kept as given, and names are filled in place.
  jms = d;
  if(jms != null) {
    for(int i=0; i<jms.length; i++) {
      if(jms[i].getName() == null)
	jms[i].setName(Integer.toString(i));
    }
  }
}
public synchronized Jms[] getJms() {
  return jms;
}

public void setAcpServerConfig(AcpServerConfig p) {
  acpServerConfig = p;
}
public synchronized AcpServerConfig getAcpServerConfig() {
  return acpServerConfig;
}

public void setJrmpServerConfig(JrmpServerConfig p) {
  jrmpServerConfig = p;
}
public synchronized JrmpServerConfig getJrmpServerConfig() {
  return jrmpServerConfig;
}

public void setIiopServerConfig(IiopServerConfig p) {
  iiopServerConfig = p;
}
public synchronized IiopServerConfig getIiopServerConfig() {
  return iiopServerConfig;
}

public synchronized ServerConfig[] getServerConfig() {
  // Builds a fresh array on every call holding only the configured servers, in the order ACP,
  // JRMP, IIOP; with none configured it is empty.
  ArrayList lst = new ArrayList();
  if(acpServerConfig != null)
    lst.add(acpServerConfig);
  if(jrmpServerConfig != null)
    lst.add(jrmpServerConfig);
  if(iiopServerConfig!= null)
    lst.add(iiopServerConfig);
  return (ServerConfig[]) lst.toArray(new ServerConfig[0]);
}

public void setLoginConfigEntry(LoginConfigEntry[] e) {
  loginConfigEntry = e;
}
public synchronized LoginConfigEntry[] getLoginConfigEntry() {
  return loginConfigEntry;
}

public void setLicenseConfig(LicenseConfig e) {
  licenseConfig = e;
}
public synchronized LicenseConfig getLicenseConfig() {
  return licenseConfig;
}

public void setQuartzConfig(QuartzConfig e) {
  quartzConfig = e;
}
public synchronized QuartzConfig getQuartzConfig() {
  return quartzConfig;
}

public void setExternalConfig(ExternalConfig[] e) {
  externalConfig = e;
}
public ExternalConfig[] getExternalConfig() {
  return externalConfig;
}

public void setPrintServerConfig(PrintServerConfig e) {
  printServerConfig = e;
}
public synchronized PrintServerConfig getPrintServerConfig() {
  return printServerConfig;
}

public void setSecurityPolicy(String s) {
  try {
    securityPolicy = new String(s);
  }
  catch(NullPointerException npx) {
    securityPolicy="security.policy";
  }
}
public synchronized String getSecurityPolicy() { return securityPolicy; }

public synchronized void save()
  throws Exception {
  JavaXML conv = new JavaXML();
  // Each setFormat call adds one converter option: Java encodings disallowed and class comments
  // left out.
  conv.setFormat("allow-java-encodings=false");
  conv.setFormat("class-comments=false");
  // Stamped before conversion, so the converter sees the new value.
  lastModified = System.currentTimeMillis();
  String config = (String) conv.convert(this);
  save(config);
}

public void save(String content)
  throws Exception {
  // Write mode waits until no reader holds the lock and blocks new readers until the file is
  // rewritten.
  ioLock.lock(LockMode.Write);
  try  {
    File old = new File(configPath+".bakeu");
    File cur = new File(configPath);
    if(cur.exists()) {
      // The previous backup is deleted first so the current file can be renamed over it; if no
      // current file exists, the old backup is left alone.
      old.delete();
    }
    cur.renameTo(old);
    BufferedWriter wr =
      new BufferedWriter(new FileWriter(configPath));
    try {
      wr.write(content, 0, content.length());
    }
    finally {
      // Closing in finally releases the file even when write fails; the lock is released by the
      // outer finally.
      wr.close();
    }
  }
  finally {
    try {
      ioLock.unlock(LockMode.Write);
    }
    catch(LockNotHeldException cx) {}
  }
}

/*
 *ObjectNaming implementation.
 */

public ObjectName getObjectName() {
  // The default name is the server name, not the domain name.
  return getObjectName("server");
}

/**
 * Each name is built on first request and cached in a transient field, so later changes to
 * domainName or the server name do not change a name already built. Only "domain" and "server" are
 * accepted. Any other argument, or text that ObjectName rejects, raises IllegalArgumentException.
 * With the default domain the result is zenvizo:j2eeType=J2EEDomain,name=zenvizo.
 */
public ObjectName getObjectName(String which) {
  if("domain".equals(which)) {
    if(domain == null) {
      StringBuffer sn = new StringBuffer(domainName);
      sn.append(':').append("j2eeType=J2EEDomain,name="); 
      sn.append(domainName);
      try {
	domain = new ObjectName(sn.toString());
      } catch(Exception x) {
	throw new IllegalArgumentException(sn.toString());
      }
    }
    return domain;
  }
  else if("server".equals(which)) {
    if(server == null) {
      // The zenvizo.name system property takes precedence over the configured or derived server
      // name.
      String n = System.getProperty("zenvizo.name");
      if(n == null)
	n = getName();
      StringBuffer sn = new StringBuffer(domainName);
      sn.append(':').append("j2eeType=J2EEServer,name=").append(n);
      try {
	server = new ObjectName(sn.toString());
      } catch(Exception x) {
	throw new IllegalArgumentException(sn.toString());
      }
    }
    return server;
  }
  else
    throw new IllegalArgumentException(which);
}
/*
 *Cross-reference various components in some places.
 *Sometime we need object A to know something about
 *object B and vice-versa.  This is a perfect place
 *to set up that type of relation.
 */

public void crossReference() {
  // Only the Tomcat configuration takes part, and only when it is present.
  if(tomcatConfig != null)
    tomcatConfig.crossReference();
}

/*
 *LoadedObject
 */
public void setLoadTime(long lt) {
    // Part of LoadedObject; configure also sets this value when it reads the file.
    loadTime = lt;	
}

public long getLoadTime() {
    return loadTime;
}

public String getFailOverConfig() { 
  return failOverConfig; 
}
public void setFailOverConfig(String fc) { 
  failOverConfig = fc; 
}

}

package zenvizo.server.deploy.runtime;

import java.io.File;
import java.io.PrintWriter;
import java.io.Serializable;
import java.rmi.registry.Registry;

import zenvizo.license.server.LicenseServer;

public class LicenseConfig implements Serializable{
  static final long serialVersionUID = -913286543739191125L;
  boolean multicast = true;
  String jndiName;
  public transient String serverUrl;
  String file;
  String multicastInterface;
  int logLevel;
  public transient LicenseServer licenseServer;
  boolean autoEnable;
  boolean forceLocal = false;
  
  public void setJndiName (String name) {
    try {
      jndiName = new String (name);
    }catch (NullPointerException npx) {
      // Keep previously set value
    }
  }
  public String getJndiName () {
    return jndiName;
  }
  
  public void setFile (String fileName) {
    try {
      file = new String (fileName);
    }catch (NullPointerException npx) {
      // Keep previously set value
    }
  }
  public String getFile () {
    return file;
  }
  
  public void setLogLevel (int level) {
    logLevel = level;
  }
  public int getLogLevel () {
    return logLevel;
  }
  
  public void setMulticast (boolean enabled) {
    multicast = enabled;
  }
  public boolean getMulticast () {
    return multicast;
  }
  
  public void setForceLocal (boolean enabled) {
    forceLocal = enabled;
  }
  public boolean getForceLocal () {
    return forceLocal;
  }
  
  public void setMulticastInterface (String iface) {
    try {
      multicastInterface = new String (iface);
    }catch (NullPointerException npx) {
      // Keep previously set value
    }    
  }
  public String getMulticastInterface () {
    return multicastInterface;
  }
  
  public void setAutoEnable (boolean enabled) {
    autoEnable = enabled;
  }
  
  public boolean getAutoEnable () {
    return autoEnable;
  }
  
  public void setLicenseServer (LicenseServer srv) {
    licenseServer = srv;
  }
  
  public LicenseServer getLicenseServer () {
    return licenseServer;
  }
  
  /**
   * If necessary create, install and start a license server.
   * @param rmi prefix of the url of all embedded servers (owned by the same server)
   * @param lw who to send licensing messages too
   * @param level logging level
   * @param reg the running rmi registry
   * @return a local or remote license server
   */
  public LicenseServer createLicenseServer (String rmi, PrintWriter lw, int level, Registry reg) throws Exception {
    // A server is built only when none exists yet and a file is configured. Otherwise the current
    // server is returned, which may be null.
    if (licenseServer == null && file != null) {
      File f = new File (file);
      StringBuffer slf = new StringBuffer ();
      // A relative path is resolved against the zenvizo.base system property. Example: base /opt/jb
      // and file lic.dat give /opt/jb/lic.dat.
      if (!f.isAbsolute ()) {
        slf.append (System.getProperty ("zenvizo.base"));
        slf.append (File.separatorChar);
      }
      slf.append (file);
      // The URL and the registry binding use the same name, so getUrl points at the bound server.
      serverUrl = rmi + "zenvizo/LicenseServer";
      licenseServer = new LicenseServer (slf.toString (), serverUrl, lw, multicast, multicastInterface);
      licenseServer.setLogLevel (level);
      licenseServer.bind ("zenvizo/LicenseServer", reg);
      // The server is marked available only after it is bound in the registry.
      licenseServer.setAvailable ();
    }
    return licenseServer;
  }
  
  /**
   * A locally created server's URL wins over the configured JNDI name.
   */
  public String getUrl () {
    if (serverUrl != null) {
      return serverUrl;
    }
    return jndiName;
  }

  /**
   * Only multicast, jndiName, file and logLevel are compared. The interface, autoEnable,
   * forceLocal and runtime fields are ignored.
   */
  public boolean equals (Object o) {
    if (o == null || o instanceof LicenseConfig == false) {
      return false;
    }
    LicenseConfig lc = (LicenseConfig) o;
    if (multicast != lc.multicast) {
      return false;
    }
    
    boolean eq = (jndiName == null ? lc.jndiName == null : jndiName.equals (lc.jndiName));
    if (eq == false) {
      return false;
    }
    eq = (file == null ? lc.file == null : file.equals (lc.file));
    if (eq == false) {
      return false;
    }
    return logLevel == lc.logLevel;
  }
}

package zenvizo.server.system.printer;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;

import zenvizo.convert.JavaXML;
import zenvizo.printer.AdtPrintServerDef;
import zenvizo.printer.PrintServerConf;
import zenvizo.printer.PrintServerDef;
import zenvizo.server.Manager;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.server.deploy.runtime.PrintServerConfig;
import zenvizo.server.system.management.LocalZenvizoManagement;
import zenvizo.server.system.management.LocalZenvizoManagementHome;

/**
 * This class is an EJB implementation that manages the manipulation
 * of zenvizo printing service.
 */
public class PrinterManagementEJB
  implements SessionBean {

  SessionContext sessionContext;

  Manager manager;
  String  zenvizoServerPath;

  /**
   * Invoked when the bean is created.
   */
  public void ejbCreate() {
    manager = Manager.getInstance();
    // For example, a home of "/opt/j" gives "/opt/j/conf/server.xml" on a system using '/'.
    StringBuffer sb = new StringBuffer(manager.getZenvizoHome());
    sb.append(File.separatorChar).append("conf");
    sb.append(File.separatorChar).append("server.xml");
    zenvizoServerPath = sb.toString();
  }

  /**
   * Called by the container when the instance is activated.
   */
  public void ejbActivate() {}

  /**
   * Called by the container when the instance is passivated.
   */
  public void ejbPassivate() {}

  /**
   * Called by the container when the bean is removed.
   */
  public void ejbRemove() {}

  /**
   * Called with the context of this session bean.
   */
  public void setSessionContext(SessionContext sessionContext) {
    this.sessionContext = sessionContext;
  }


  /**
   * Get the print server definition.
   * @return the PrintServerConf.
   * @exception RemoteException
   *            if the EJB connection fails.
   * @exception IOException
   *            if the printer configuration cannot be accessed or fails.
   */
  public PrintServerConf getPrintServerConf() throws IllegalArgumentException, RemoteException, IOException{
    ZenvizoServer zenvizoServer = manager.getZenvizoServer();
    PrintServerDef psd = zenvizoServer.getPrintServerConfig().getPrintServerDef();
    // With no definition configured, null is returned instead of a configuration.
    if ((psd != null)) {
      // Returns a new AdtPrintServerDef carrying the same field values, so the caller never holds
      // the live definition.
      AdtPrintServerDef apsd = new AdtPrintServerDef();
      apsd.setPrinter(psd.getPrinter());
      apsd.setPrintCommand(psd.getPrintCommand());
      apsd.setPrintFilter(psd.getPrintFilter());
      apsd.setRetry(psd.getRetry());
      apsd.setReadTimeout(psd.getReadTimeout());
      apsd.setTemporaryPath(psd.getTemporaryPath());
      apsd.setConnectionURL(psd.getConnectionURL());
      apsd.setDebug(psd.getDebug());
      apsd.setCharacterSet(psd.getCharacterSet());

      // The timestamp travels with the copy so that setPrintServerConf can detect a change made in
      // between.
      apsd.setLastModified(psd.getLastModified());
      return apsd;
    }

    return null;
  }



  /**
   * Set the print server definition.
   * @param psd the PrintServerConf.
   * @return The last-modified of new configuration.
   * @exception IllegalStateException
   *            if the modification date is an older date.
   * @exception IllegalArgumentException
   *            if the specified name is not valid.
   * @exception RemoteException
   *            if the EJB connection fails.
   * @exception IOException
   *            if the printer configuration cannot be accessed or fails.
   */
  public long setPrintServerConf(PrintServerConf psd)  throws IllegalStateException, IllegalArgumentException, RemoteException, IOException{
    ZenvizoServer zenvizoServer = manager.getZenvizoServer();
    PrintServerConfig psc = zenvizoServer.getPrintServerConfig();

    // validate the last-modified; with no definition yet there is none to compare
    if ((psd.getLastModified() != -1) && (psc.getPrintServerDef() != null) && (psc.getPrintServerDef().getLastModified() != psd.getLastModified())) {
      throw new IllegalStateException(psc.getPrintServerDef().getLastModified() + "");
    }

    // The argument must be an AdtPrintServerDef. Any other PrintServerConf fails here with
    // ClassCastException before anything is changed.
    AdtPrintServerDef apsd = (AdtPrintServerDef) psd;

    // store it
    PrintServerDef curPsd = psc.getPrintServerDef();
    if (curPsd == null) curPsd = new PrintServerDef();
    AdtPrintServerDef oldPsd = (AdtPrintServerDef) getPrintServerConf();
    // The live definition is changed before saving. A failed save below restores the previous
    // values.
    curPsd.setPrinter(apsd.getPrinter());
    curPsd.setPrintCommand(apsd.getPrintCommand());
    curPsd.setPrintFilter(apsd.getPrintFilter());
    curPsd.setRetry(apsd.getRetry());
    curPsd.setReadTimeout(apsd.getReadTimeout());
    curPsd.setTemporaryPath(apsd.getTemporaryPath());
    curPsd.setConnectionURL(apsd.getConnectionURL());
    curPsd.setDebug(apsd.getDebug());
    curPsd.setCharacterSet(apsd.getCharacterSet());
    curPsd.setLastModified(apsd.getLastModified());
    // Replaces the value copied just above with the current time, written into the file.
    curPsd.setLastModified(System.currentTimeMillis());

    JavaXML conv = new JavaXML();  // to save the datastore bean, we use JavaXML
    conv.setFormat("allow-java-encodings=false");
    conv.setFormat("class-comments=false");
    String config = (String) conv.convert(curPsd);
    boolean saved = false;
    try {
      // Saving comes first so that "reconfigure" reloads the new file. If saving fails, no reload
      // is attempted.
      psc.save(config);
      saved = true;

      // invoke "reconfigure" on the server to reload the configuration.
      reloadConf();

      // The reloaded definition's timestamp, the one a later call must send back to pass the check.
      return manager.getZenvizoServer().getPrintServerConfig().getPrintServerDef().getLastModified();
    }
    catch(Exception e) {
      e.printStackTrace();
      if (!saved && oldPsd != null) {
        curPsd.setPrinter(oldPsd.getPrinter());
        curPsd.setPrintCommand(oldPsd.getPrintCommand());
        curPsd.setPrintFilter(oldPsd.getPrintFilter());
        curPsd.setRetry(oldPsd.getRetry());
        curPsd.setReadTimeout(oldPsd.getReadTimeout());
        curPsd.setTemporaryPath(oldPsd.getTemporaryPath());
        curPsd.setConnectionURL(oldPsd.getConnectionURL());
        curPsd.setDebug(oldPsd.getDebug());
        curPsd.setCharacterSet(oldPsd.getCharacterSet());
        curPsd.setLastModified(oldPsd.getLastModified());
      }
      // IllegalArgumentException and IOException pass through. Everything else becomes a
      // RemoteException that keeps only the original's text.
      if (e instanceof IllegalArgumentException) throw (IllegalArgumentException) e;
      if (e instanceof IOException) throw (IOException) e;
      throw new RemoteException(e.toString());
    }
  }


  /**
   * Looks up the local management bean through JNDI and invokes "reconfigure" on the server's
   * object name. Every failure propagates to setPrintServerConf.
   */
  private void reloadConf() throws Exception {
    Context ctx = new InitialContext();
    LocalZenvizoManagementHome home =
      (LocalZenvizoManagementHome) ctx.lookup("java:/comp/env/ejb/mgmt/LocalMEJB");
    LocalZenvizoManagement management = home.create();
    Manager mgr = Manager.getInstance();
    ObjectName on = mgr.getZenvizoServer().getObjectName("server");
    management.invoke(on,"reconfigure",null,null);
  }

}

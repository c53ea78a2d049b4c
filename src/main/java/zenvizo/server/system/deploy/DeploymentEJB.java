/*
 * A session bean that forwards every remote Deployment call to a LocalDeployment it creates when
 * the container calls ejbCreate. ejbCreate looks up the local home under a JNDI name in the
 * component environment, creates the local bean and keeps it in the deployment field, and
 * ejbRemove removes that bean again. Each business method passes its arguments through unchanged
 * and returns the local bean's result or exception, so transaction ids and open upload or download
 * state are held by the local bean, not here. The deployment field is null until ejbCreate
 * succeeds.
 */
package zenvizo.server.system.deploy;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.Context;
import javax.naming.InitialContext;

import zenvizo.jms.server.conf.JmsServer;
import zenvizo.license.LicenseServerConfig;
import zenvizo.scheduler.QuartzServerConfig;
import zenvizo.server.deploy.runtime.DeployedModules;
import zenvizo.server.deploy.runtime.DeployedObject;
import zenvizo.server.deploy.runtime.FailOverConfig;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.server.deploy.runtime.Principals;
import zenvizo.server.deploy.runtime.Resources;

/**
 * Implements SessionBean but not Deployment; its public methods match Deployment's signatures by
 * name and parameters so the container can route remote calls to them.
 */
public class DeploymentEJB
implements SessionBean {
   /**
    * Set by setSessionContext and not read anywhere else in this class.
    */
   SessionContext sessionContext;
   /**
    * The one delegate shared by every business method of this instance; it is null if ejbCreate
    * failed or has not yet run.
    */
   LocalDeployment deployment;

   public DeploymentEJB() { }
   public void ejbCreate()
   throws CreateException {
      // Any failure in the lookup, the cast or create is printed and rethrown as CreateException
      // carrying only the original's toString, so the full stack trace appears only in the printed
      // output.
      try {
         Context ctx = new InitialContext();
         // The cast assumes the environment entry binds a LocalDeploymentHome; anything else
         // raises ClassCastException, which the catch below turns into CreateException.
         LocalDeploymentHome home = (LocalDeploymentHome)
        ctx.lookup("java:/comp/env/ejb/mgmt/LocalDeploy");
         deployment = home.create();
      } catch(Exception x) {
         x.printStackTrace(); throw new CreateException(x.toString());
      }
   }
   /**
    * Activation and passivation do no work of their own here.
    */
   public void ejbActivate() { }
   public void ejbPassivate() { }
   /**
    * Removes the local bean along with this one; any failure, including a NullPointerException
    * when ejbCreate never set deployment, is wrapped in EJBException.
    */
   public void ejbRemove()
   throws EJBException {
      try {
         deployment.remove();
      } catch(Exception x) {
         throw new EJBException(x);
      }
   }
   public void setSessionContext(SessionContext ctx) {
      sessionContext = ctx;
   }

   /**
    * The id comes from the local bean and must be passed back to endTransaction to finish the same
    * transaction.
    */
   public String beginTransaction()
   throws IllegalArgumentException, RemoteException {
      return deployment.beginTransaction();
   }
   /**
    * The message map from the local bean is returned to the caller unchanged.
    */
   public Map endTransaction(String txid, String cmd)
   throws IllegalArgumentException, RemoteException {
      return deployment.endTransaction(txid, cmd);
   }
   /**
    * Opens a transfer that available, read or write continue and endCommand closes; the local bean
    * holds that state between calls, so all of these must reach this same bean instance.
    */
   public void startCommand(DeployedObject mod, String cmdStr)
   throws IllegalArgumentException, FileNotFoundException, RemoteException, IOException {
      deployment.startCommand(mod, cmdStr);
   }
   public String[] checkApplication()
    throws IllegalArgumentException, RemoteException, IOException {
      return deployment.checkApplication();
   }
   public void endCommand(String cmdStr)
   throws IllegalArgumentException, RemoteException, IOException {
      deployment.endCommand(cmdStr);
   }
   /**
    * Download side: callers can check available before fetching the next buffer with read.
    */
   public int available()
   throws IllegalStateException, RemoteException, IOException {
      return deployment.available();
   }
   public byte[] read()
   throws IllegalStateException, RemoteException, IOException {
      return deployment.read();
   }
   /**
    * Upload side: off and len are passed on unchecked, so their range is enforced, if at all, by
    * the local bean.
    */
   public void write(byte[] b, int off, int len)
   throws IllegalStateException, RemoteException, IOException {
      deployment.write(b, off, len);
   }

   public ZenvizoServer getZenvizoServer()
    throws IllegalArgumentException, RemoteException, IOException {
      return deployment.getZenvizoServer();
   }
   /**
    * The long result is passed through as-is; its meaning is set by the local bean.
    */
   public long setZenvizoServer(ZenvizoServer ali)
   throws IllegalStateException, IllegalArgumentException, RemoteException, IOException {
      return deployment.setZenvizoServer(ali);
   }
   public String[] getZenvizoServerAsString()
   throws IllegalArgumentException, RemoteException, IOException {
      return deployment.getZenvizoServerAsString();
   }
   public long setZenvizoServerAsString(String[] bytes)
   throws IllegalStateException, IllegalArgumentException, RemoteException, IOException {
      return deployment.setZenvizoServerAsString(bytes);
   }

   public Principals getPrincipals()
   throws IllegalArgumentException, RemoteException, IOException {
      return deployment.getPrincipals();
   }
   public long setPrincipals(Principals p)
   throws IllegalStateException, IllegalArgumentException, RemoteException, IOException {
      return deployment.setPrincipals(p);
   }
   /**
    * The String-keyed overloads take a cns argument, and their setters return a String instead of
    * the long returned by the unkeyed setters.
    */
   public Principals getPrincipals(String cns)
   throws IllegalArgumentException, RemoteException, IOException {
      return deployment.getPrincipals(cns);
   }
   public String setPrincipals(String cns, Principals p)
   throws IllegalStateException, IllegalArgumentException, RemoteException, IOException {
      return deployment.setPrincipals(cns, p);
   }
   public String[] getPrincipalsAsString()
   throws IllegalArgumentException, RemoteException, IOException {
      return deployment.getPrincipalsAsString();
   }
   public long setPrincipalsAsString(String[] bytes)
   throws IllegalStateException, IllegalArgumentException, RemoteException, IOException {
      return deployment.setPrincipalsAsString(bytes);
   }
   public String[] getPrincipalsAsString(String cns)
   throws IllegalArgumentException, RemoteException, IOException {
      return deployment.getPrincipalsAsString(cns);
   }
   public String setPrincipalsAsString(String cns, String[] bytes)
   throws IllegalStateException, IllegalArgumentException, RemoteException, IOException {
      return deployment.setPrincipalsAsString(cns, bytes);
   }

   /**
    * Deployed modules have only getters here; this bean offers no setter for them.
    */
   public DeployedModules getDeployedModules()
   throws IllegalArgumentException, RemoteException, IOException {
      return deployment.getDeployedModules();
   }
   public String[] getDeployedModulesAsString()
   throws IllegalArgumentException, RemoteException, IOException {
      return deployment.getDeployedModulesAsString();
   }

   public Resources getResources()
   throws IllegalArgumentException, RemoteException, IOException {
      return deployment.getResources();
   }
   public long setResources(Resources res)
   throws IllegalStateException, IllegalArgumentException, RemoteException, IOException {
      return deployment.setResources(res);    
   }
   public String[] getResourcesAsString()
   throws IllegalArgumentException, RemoteException, IOException {
      return deployment.getResourcesAsString();
   }
   public long setResourcesAsString(String[] bytes)
   throws IllegalStateException, IllegalArgumentException, RemoteException, IOException {
      return deployment.setResourcesAsString(bytes);    
   }

   public LicenseServerConfig getLicenseConfig() 
   throws IllegalArgumentException, RemoteException, IOException {
      return deployment.getLicenseConfig();
   }
   public long setLicenseConfig(LicenseServerConfig lc) 
   throws IllegalStateException, IllegalArgumentException, RemoteException, IOException {
      return deployment.setLicenseConfig(lc);
   }
   public String[] getLicenseConfigAsString()
   throws IllegalArgumentException, RemoteException, IOException {
      return deployment.getLicenseConfigAsString();
   }
   public long setLicenseConfigAsString(String[] bytes)
   throws IllegalStateException, IllegalArgumentException, RemoteException, IOException {
      return deployment.setLicenseConfigAsString(bytes);
   }
   
   public JmsServer getJmsServerConfig() 
   throws IllegalArgumentException, RemoteException, IOException {
      return deployment.getJmsServerConfig();
   }
   public long setJmsServerConfig(JmsServer srv) 
   throws IllegalStateException, IllegalArgumentException, RemoteException, IOException {
      return deployment.setJmsServerConfig(srv);
   }
   public String[] getJmsServerConfigAsString()
   throws IllegalArgumentException, RemoteException, IOException {
      return deployment.getJmsServerConfigAsString();
   }
   public long setJmsServerConfigAsString(String[] bytes)
   throws IllegalStateException, IllegalArgumentException, RemoteException, IOException {
      return deployment.setJmsServerConfigAsString(bytes);
   }
   
   public QuartzServerConfig getQuartzServerConfig() 
   throws IllegalArgumentException, RemoteException, IOException {
      return deployment.getQuartzServerConfig();
   }
   public long setQuartzServerConfig(QuartzServerConfig qsc) 
   throws IllegalStateException, IllegalArgumentException, RemoteException, IOException {
      return deployment.setQuartzServerConfig(qsc);
   }
   public String[] getQuartzServerConfigAsString()
   throws IllegalArgumentException, RemoteException, IOException {
      return deployment.getQuartzServerConfigAsString();
   }
   public long setQuartzServerConfigAsString(String[] bytes)
   throws IllegalStateException, IllegalArgumentException, RemoteException, IOException {
      return deployment.setQuartzServerConfigAsString(bytes);
   }

   public FailOverConfig getFailOverConfig() 
   throws IllegalArgumentException, RemoteException, IOException {
      return deployment.getFailOverConfig();
   }
   public long setFailOverConfig(FailOverConfig foc) 
   throws IllegalStateException, IllegalArgumentException, RemoteException, IOException {
      return deployment.setFailOverConfig(foc);
   }
   public String[] getFailOverConfigAsString()
   throws IllegalArgumentException, RemoteException, IOException {
      return deployment.getFailOverConfigAsString();
   }
   public long setFailOverConfigAsString(String[] bytes)
   throws IllegalStateException, IllegalArgumentException, RemoteException, IOException {
      return deployment.setFailOverConfigAsString(bytes);
   }
   
   /**
    * The command name and its argument are passed through untouched, and the untyped result is
    * returned as the local bean produced it.
    */
   public Object command(Object obj, String command)
   throws IllegalStateException, IllegalArgumentException, RemoteException, IOException {
      return deployment.command(obj, command);
   }
}

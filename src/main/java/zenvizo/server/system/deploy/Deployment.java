package zenvizo.server.system.deploy;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Map;

import javax.ejb.EJBObject;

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
 * Interface implemented by the deployment manager EJB.
 */
public interface Deployment extends EJBObject {
   /**
    * Starts a transaction, returning a transaction id.
    * @see #endTransaction
    * @return a transaction id
    * @throws IllegalArgumentException
    * @throws RemoteException
    */
   public String beginTransaction()
   throws IllegalArgumentException, RemoteException;
   
   /**
    * Ends a transaction, executing the requested command on the server.
    * @param txid the id of the transaction, from beginTransaction
    * @param cmdStr the command string
    * @return a map of messages generated during command execution
    * @throws IllegalArgumentException
    * @throws RemoteException
    */
   Map endTransaction(String txid, String cmdStr)
   throws IllegalArgumentException, RemoteException;
   
   /**
    * Initiates the process of downloading or uploading a module to a remote server.
    * The data is then transferred with read() or write().
    * @param mod the generic module object
    * @param cmdStr the command string
    */
   void startCommand(DeployedObject mod, String cmdStr)
   throws IllegalArgumentException, FileNotFoundException, RemoteException, IOException;

   /**
    * Performs a check on the deployment.
    * @return a list of messages to the user
    * @throws IllegalArgumentException
    * @throws RemoteException
    * @exception IOException
    */
   String[] checkApplication()
   throws IllegalArgumentException, RemoteException, IOException;
   
   /**
    * Cleans up the state in the manager after any file upload or download
    * started by startCommand.
    * @see #startCommand
    */
   void endCommand(String cmdStr)
   throws IllegalArgumentException, RemoteException, IOException;
   
   /**
    * Returns the number of bytes ready to be read. Used on downloads.
    */
   int available() throws IllegalStateException, RemoteException, IOException;
   /**
    * Returns one bufferful of remote data. Used on downloads.
    */
   byte[] read() throws IllegalStateException, RemoteException, IOException;
   /**
    * Writes len bytes from the array starting at off. Used on uploads.
    */
   void write(byte[] b, int off, int len)
   throws IllegalStateException, RemoteException, IOException;
   
   /**
    * Returns the server definition.
    * @return the server definition
    */
   public ZenvizoServer getZenvizoServer()
   throws IllegalArgumentException, RemoteException, IOException;
   /**
    * Saves the given server definition.
    * @param ali the server definition
    */
   public long setZenvizoServer(ZenvizoServer ali)
   throws IllegalStateException, IllegalArgumentException, RemoteException, IOException;
   /**
    * Returns the server definition as an array of strings instead of a ZenvizoServer object.
    * setZenvizoServerAsString accepts an array of the same shape.
    */
   public String[] getZenvizoServerAsString()
   throws IllegalArgumentException, RemoteException, IOException;
   /**
    * Like setZenvizoServer, this returns a long and may throw IllegalStateException, which none of
    * the getters declare.
    */
   public long setZenvizoServerAsString(String[] bytes)
   throws IllegalStateException, IllegalArgumentException, RemoteException, IOException;
   
   /**
    * Principals for the whole server, with no cns qualifier.
    */
   public Principals getPrincipals()
   throws IllegalArgumentException, RemoteException, IOException;
   /**
    * Saves the server-wide principals and returns a long, as the other whole-definition setters
    * do.
    */
   public long setPrincipals(Principals p)
   throws IllegalArgumentException, RemoteException, IOException;

   /**
    * The overloads that take cns form a separate family from the server-wide principal methods
    * above and below.
    */
   public Principals getPrincipals(String cns)
   throws IllegalArgumentException, RemoteException, IOException;
   /**
    * Setters keyed by cns return a String, while every server-wide setter returns a long, so
    * callers must not treat the two results alike.
    */
   public String setPrincipals(String cns, Principals p)
   throws IllegalStateException, IllegalArgumentException, RemoteException, IOException;
   public String[] getPrincipalsAsString(String cns)
   throws IllegalArgumentException, RemoteException, IOException;
   public String setPrincipalsAsString(String cns, String[] bytes)
   throws IllegalStateException, IllegalArgumentException, RemoteException, IOException;
   
   /**
    * Server-wide principals as strings, matching getPrincipals() rather than the cns-keyed form.
    */
   public String[] getPrincipalsAsString()
   throws IllegalArgumentException, RemoteException, IOException;
   public long setPrincipalsAsString(String[] bytes)
   throws IllegalStateException, IllegalArgumentException, RemoteException, IOException;
   
   /**
    * Deployed modules can only be read through this interface; no setter is declared for them.
    */
   public DeployedModules getDeployedModules()  
   throws IllegalArgumentException, RemoteException, IOException;
   public String[] getDeployedModulesAsString()  
   throws IllegalArgumentException, RemoteException, IOException;
   /**
    * Resources follow the same four-method pattern as the server definition: object get and set,
    * and string-array get and set.
    */
   public Resources getResources()
   throws IllegalArgumentException, RemoteException, IOException;
   public long setResources(Resources al)
   throws IllegalStateException, IllegalArgumentException, RemoteException, IOException;
   public String[] getResourcesAsString()
   throws IllegalArgumentException, RemoteException, IOException;
   public long setResourcesAsString(String[] bytes)
   throws IllegalStateException, IllegalArgumentException, RemoteException, IOException;
   
   /**
    * License, scheduler, JMS and failover settings each repeat that four-method pattern, and each
    * setter returns a long.
    */
   public LicenseServerConfig getLicenseConfig() 
   throws IllegalArgumentException, RemoteException, IOException;
   public long setLicenseConfig(LicenseServerConfig al) 
   throws IllegalStateException, IllegalArgumentException, RemoteException, IOException;
   public String[] getLicenseConfigAsString()
   throws IllegalArgumentException, RemoteException, IOException;
   public long setLicenseConfigAsString(String[] bytes)
   throws IllegalStateException, IllegalArgumentException, RemoteException, IOException;
   
   public QuartzServerConfig getQuartzServerConfig() 
   throws IllegalArgumentException, RemoteException, IOException;
   public long setQuartzServerConfig(QuartzServerConfig qsc) 
   throws IllegalStateException, IllegalArgumentException, RemoteException, IOException;
   public String[] getQuartzServerConfigAsString() 
   throws IllegalArgumentException, RemoteException, IOException;
   public long setQuartzServerConfigAsString(String[] bytes) 
   throws IllegalStateException, IllegalArgumentException, RemoteException, IOException;
   
   public JmsServer getJmsServerConfig() 
   throws IllegalArgumentException, RemoteException, IOException;
   public long setJmsServerConfig(JmsServer srv) 
   throws IllegalStateException, IllegalArgumentException, RemoteException, IOException;
   public String[] getJmsServerConfigAsString()
   throws IllegalArgumentException, RemoteException, IOException;
   public long setJmsServerConfigAsString(String[] bytes)
   throws IllegalStateException, IllegalArgumentException, RemoteException, IOException;
   
   public FailOverConfig getFailOverConfig() 
   throws IllegalArgumentException, RemoteException, IOException;
   public long setFailOverConfig(FailOverConfig foc) 
   throws IllegalStateException, IllegalArgumentException, RemoteException, IOException;
   public String[] getFailOverConfigAsString()
   throws IllegalArgumentException, RemoteException, IOException;
   /**
    * Every set method may throw IllegalStateException in addition to the exceptions the matching
    * get declares.
    */
   public long setFailOverConfigAsString(String[] bytes)
   throws IllegalStateException, IllegalArgumentException, RemoteException, IOException;

   /**
    * Allows one to issue commands on the server.
    * @param obj the command argument
    * @param command names the command
    * @return the command result
    */
   public Object command(Object obj, String command)
   throws IllegalStateException, IllegalArgumentException, RemoteException, IOException;
}

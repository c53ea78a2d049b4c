/*
 * Declares the in-process EJB view of a deployment service and holds no logic of its own.
 * beginTransaction and endTransaction bracket a unit of work named by a String. startCommand and
 * endCommand bracket a command on one DeployedObject. available, read and write move raw bytes.
 * Each configuration section has a getter and a setter in two forms, a typed object and a String
 * array. Every method still declares RemoteException, so callers must catch it even on this local
 * path.
 */
package zenvizo.server.system.deploy;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Map;

import javax.ejb.EJBLocalObject;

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
 * Extending EJBLocalObject ties instances to the container's local view, which callers obtain
 * through LocalDeploymentHome.create rather than a remote lookup.
 */
public  interface LocalDeployment extends EJBLocalObject {
	
	
	/**
	 * Takes no arguments and returns a String, while endTransaction takes a transaction name as a
	 * String.
	 */
	public String beginTransaction() throws IllegalArgumentException, RemoteException ;
  	
    /**
     * Returns a raw Map, so its key and value types are not checked at compile time and callers
     * must cast. The date arrives as a String whose format is left to the implementation.
     */
    public Map endTransaction(String transactionName,String currentDate) throws IllegalArgumentException, RemoteException ;

	
    /**
     * FileNotFoundException is a subclass of IOException, so a caller that wants to handle a
     * missing file on its own must catch it first; a catch for it placed after IOException is
     * unreachable and rejected.
     */
    public void startCommand(DeployedObject deployedObject,String currentDate) throws IllegalArgumentException,	FileNotFoundException, RemoteException, IOException;
    /**
     * Identifies the command by a name only, whereas startCommand takes the whole DeployedObject
     * and a date.
     */
    public void endCommand(String deployedObjectName) throws IllegalArgumentException,RemoteException, IOException;
    
    /**
     * Returns a byte count as an int. IllegalStateException is declared here and on read and
     * write, but on none of the transaction or command calls.
     */
    public int available() throws IllegalStateException,RemoteException,java.io.IOException;

    /**
     * Takes no buffer or length, so the implementation, not the caller, decides how many bytes one
     * call returns.
     */
    public byte[] read() throws IllegalStateException,RemoteException,java.io.IOException;
    
    /**
     * Arguments follow the order of java.io.OutputStream.write(byte[], int, int): the array, the
     * start offset within it, then the byte count.
     */
    public void write(byte buffer[],int offset,int count) throws IllegalStateException,RemoteException,java.io.IOException;

    public String[] checkApplication() throws IllegalArgumentException,RemoteException,IOException;
    
    //-----------------------------------------------------------------------------
    //                          ZenvizoServer
    //-----------------------------------------------------------------------------
    
    public ZenvizoServer getZenvizoServer() throws IllegalArgumentException,RemoteException,IOException;

    /**
     * Returns a long rather than void, and declares IllegalStateException, which getZenvizoServer
     * does not.
     */
    public long setZenvizoServer(ZenvizoServer v) throws IllegalStateException,IllegalArgumentException,RemoteException,IOException;
    
    /**
     * Same section as getZenvizoServer, but as a String array.
     */
    public String[] getZenvizoServerAsString() throws IllegalArgumentException,RemoteException,IOException;
    
    /**
     * Takes the same section as a String array, matching getZenvizoServerAsString, and also
     * returns a long.
     */
    public long setZenvizoServerAsString(String[] b) throws IllegalStateException, IllegalArgumentException,RemoteException,IOException;
    
    //-----------------------------------------------------------------------------
    //                          Principals
    //-----------------------------------------------------------------------------
    
    public Principals getPrincipals() throws IllegalArgumentException,RemoteException,IOException;

    /**
     * Unlike every other typed setter in this interface, this one does not declare
     * IllegalStateException.
     */
    public long setPrincipals(Principals v) throws IllegalArgumentException,RemoteException,IOException;
    
    public String[] getPrincipalsAsString() throws IllegalArgumentException,RemoteException,IOException;
    
    public long setPrincipalsAsString(String[] b) throws IllegalStateException, IllegalArgumentException,RemoteException,IOException;
    
    //-----------------------------------------------------------------------------
    //                          Principals
    //-----------------------------------------------------------------------------
    
    public Principals getPrincipals(String objectName) throws IllegalArgumentException,RemoteException,IOException;

    /**
     * This per-object overload returns a String, while the whole-section setter returns a long, so
     * callers cannot share result handling between them.
     */
    public String setPrincipals(String objectName,Principals v) throws IllegalStateException,IllegalArgumentException,RemoteException,IOException;
    
    public String[] getPrincipalsAsString(String objectName) throws IllegalArgumentException,RemoteException,IOException;
    
    public String setPrincipalsAsString(String objectName,String[] b) throws IllegalStateException, IllegalArgumentException,RemoteException,IOException;
    
    
       
    //-----------------------------------------------------------------------------
    //                          DeployedModule
    //-----------------------------------------------------------------------------
    
    public DeployedModules getDeployedModules() throws IllegalArgumentException,RemoteException,IOException;

   
    /**
     * DeployedModules can only be read here: neither a typed nor a String-array setter is declared
     * for it.
     */
    public String[] getDeployedModulesAsString() throws IllegalArgumentException,RemoteException,IOException;
    
   
    //-----------------------------------------------------------------------------
    //                          Resources
    //-----------------------------------------------------------------------------
    
    public Resources getResources() throws IllegalArgumentException,RemoteException,IOException;

    /**
     * Resources, LicenseConfig, QuartzServerConfig, JmsServer and FailOver follow the
     * ZenvizoServer pattern: both setters return a long and both declare IllegalStateException.
     */
    public long setResources(Resources v) throws IllegalStateException,IllegalArgumentException,RemoteException,IOException;
    
    public String[] getResourcesAsString() throws IllegalArgumentException,RemoteException,IOException;
    
    public long setResourcesAsString(String[] b) throws IllegalStateException, IllegalArgumentException,RemoteException,IOException;
    
    //-----------------------------------------------------------------------------
    //                          LicenseConfig
    //-----------------------------------------------------------------------------
    
    public LicenseServerConfig getLicenseConfig() throws IllegalArgumentException,RemoteException,IOException;

    public long setLicenseConfig(LicenseServerConfig v) throws IllegalStateException,IllegalArgumentException,RemoteException,IOException;
    
    public String[] getLicenseConfigAsString() throws IllegalArgumentException,RemoteException,IOException;
    
    public long setLicenseConfigAsString(String[] b) throws IllegalStateException, IllegalArgumentException,RemoteException,IOException;
    
    //-----------------------------------------------------------------------------
    //                          QuartzServerConfig
    //-----------------------------------------------------------------------------
    
    public QuartzServerConfig getQuartzServerConfig() throws IllegalArgumentException,RemoteException,IOException;

    public long setQuartzServerConfig(QuartzServerConfig v) throws IllegalStateException,IllegalArgumentException,RemoteException,IOException;
    
    public String[] getQuartzServerConfigAsString() throws IllegalArgumentException,RemoteException,IOException;
    
    public long setQuartzServerConfigAsString(String[] b) throws IllegalStateException, IllegalArgumentException,RemoteException,IOException;
    
    //-----------------------------------------------------------------------------
    //                          JmsServer
    //-----------------------------------------------------------------------------
    
   public JmsServer getJmsServerConfig() throws IllegalArgumentException,RemoteException,IOException;

    /**
     * The method names say JmsServerConfig, but the typed form of this section is the JmsServer
     * class.
     */
    public long setJmsServerConfig(JmsServer v) throws IllegalStateException,IllegalArgumentException,RemoteException,IOException;
    
    public String[] getJmsServerConfigAsString() throws IllegalArgumentException,RemoteException,IOException;
    
    public long setJmsServerConfigAsString(String[] b) throws IllegalStateException, IllegalArgumentException,RemoteException,IOException;
   //-----------------------------------------------------------------------------
    //                          FailOver
    //-----------------------------------------------------------------------------
    
    public FailOverConfig getFailOverConfig() throws IllegalArgumentException,RemoteException,IOException;

    public long setFailOverConfig(FailOverConfig v) throws IllegalStateException,IllegalArgumentException,RemoteException,IOException;
    
    public String[] getFailOverConfigAsString() throws IllegalArgumentException,RemoteException,IOException;
    
    public long setFailOverConfigAsString(String[] b) throws IllegalStateException, IllegalArgumentException,RemoteException,IOException;
    
    //-----------------------------------------------------------------------------
    //                          Command
    //-----------------------------------------------------------------------------
    
    public Object command(Object v,String commandName) throws IllegalStateException,IllegalArgumentException,RemoteException,IOException;
}

package zenvizo.server.system.deploy;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import javax.ejb.SessionBean;
import zenvizo.convert.XMLJava;
import zenvizo.server.deploy.runtime.DeployedModules;
import zenvizo.server.deploy.runtime.DeployedObject;
import zenvizo.server.deploy.runtime.ZenvizoRa;
import zenvizo.server.deploy.runtime.RtConnector;
import zenvizo.util.FileContent;
import zenvizo.util.JarUtility;

public class LocalDeploymentEJB implements SessionBean, DeploymentOperation
{
   	private DeployedObject deployedObject;
	String modulesPath;
	String connectorDir		= "connectors";
	boolean debug=false;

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
      
        // From here on s is the connector directory, not the descriptor path.
        s=(dir == null) ? deployedObject.getPath() : dir;
        
        if (ra.exists() && ra.isFile()) {
            byte[] buff = FileContent.getContent(ra);
            ZenvizoRa jra=(ZenvizoRa) new XMLJava().convert(buff, new ZenvizoRa());
            RtConnector[] rtc = jra.getRtConnector();

            HashMap toBeDeleted=new HashMap();
            for (int i=0; rtc != null && i < rtc.length; i++) {
                String repo = (String) rtc[i].getConfigPropertyValue("repository");

                if (repo != null && repo.length() != 0) {
                    String jar = s + File.separator + repo + ".jar";
                    File jarFile=new File(jar);
                    // Canonical containment keeps a repository value that resolves outside the
                    // connector directory, such as one with "..", from being exploded or deleted.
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
            // Deletion waits until every connector is handled, so several connectors naming one
            // repository all find the jar. The map key keeps one entry for it.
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
        if (jar.exists())
            jar.delete();
        jar = new File(s+File.separator + "zenvizo-common.jar");
        if (jar.exists())
            jar.delete();
        jar = new File(s+File.separator + "zenvizo-license.jar");
        if (jar.exists())
            jar.delete();
        
        // Only a deployment without an explicit dir updates the module list and the log.
        if (dir == null) {
            if (debug)
                System.err.println("\tdeployedObject: " + deployedObject.toString());

            // update deployed list
            deployedObject.setPath("file:" + connectorDir + "/" + deployedObject.getName());
            DeployedModules dm = new DeployedModules(modulesPath);
            // The lookup uses the "file:" path just set, so an already listed connector is not
            // added twice.
            DeployedObject obj = dm.getDeployedObject(deployedObject.getPath());
            if (obj == null) {
                dm.addDeployedObject(deployedObject);
                setDeployedModules(dm);
                if (debug)
                    System.err.println("\tadd deployedObject: " + deployedObject.toString());
                
                log("DeployConnector", deployedObject.getUnixPath(), null);
            }
        }
    }

	/**
	 * Canonical paths resolve "..", "." and symbolic links first. The trailing separator stops
	 * "/a/conn" from matching "/a/connX/y.jar".
	 */
	private static boolean isInside(File base, File f) throws IOException {
        String b = base.getCanonicalPath();
        String p = f.getCanonicalPath();
        if (!b.endsWith(File.separator))
            b = b + File.separator;
        return p.startsWith(b);
    }

	private void undeployConnector() throws IOException {
        // Set without the "file:" prefix, because stored paths are compared after stripping it.
        deployedObject.setPath(connectorDir + "/" + deployedObject.getName());
        if (debug)
 			System.err.println("==> DeploymentEJB.undeployConnector: " + deployedObject.toString());

        // update deployed list
        DeployedModules dm = new DeployedModules(modulesPath);
        DeployedObject   obj = dm.getDeployedObject(deployedObject.getPath());
        if (obj != null) {
            // Sized for dropping exactly one matching entry.
            DeployedObject[] tab= new DeployedObject[dm.getDeployedObject().length-1];
            int j=0;
            for (int i=0; i < dm.getDeployedObject().length; i++) {
                String s = dm.getDeployedObject()[i].getPath();
                if (debug)
                    System.err.println("\t[" + s + "]");
                // Entries written by deployConnector carry "file:", which is stripped so they
                // compare with the plain path.
                if (s.startsWith("file:")) s=s.substring(5);
                if (!s.equals(deployedObject.getPath()))
                    tab[j++]=dm.getDeployedObject()[i];
            }
            dm.setDeployedObject(tab);
            setDeployedModules(dm);
            log("UndeployConnector", deployedObject.getUnixPath(), null);
        }
	}
}

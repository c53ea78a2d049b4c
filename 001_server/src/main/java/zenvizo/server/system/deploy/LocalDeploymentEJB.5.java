package zenvizo.server.system.deploy;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import javax.ejb.SessionBean;
import zenvizo.connector.convert.BytesHash;
import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLJava;
import zenvizo.process.Storage;
import zenvizo.server.Manager;
import zenvizo.server.deploy.Application;
import zenvizo.server.deploy.Module;
import zenvizo.server.deploy.runtime.DeployedModules;
import zenvizo.server.deploy.runtime.DeployedObject;
import zenvizo.server.deploy.runtime.Group;
import zenvizo.server.deploy.runtime.ZenvizoEa;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.server.deploy.runtime.LoginConfigEntry;
import zenvizo.server.deploy.runtime.Principals;
import zenvizo.server.deploy.runtime.Resources;
import zenvizo.server.deploy.runtime.ServiceResource;
import zenvizo.server.deploy.runtime.User;
import zenvizo.server.security.ExternalModule;
import zenvizo.server.security.ZenvizoModule;
import zenvizo.server.security.ManageableModule;
import zenvizo.tools.JakartaManager;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.StringUtility;

/**
 * <code>DeploymentEJB</code> deploys and undeploys modules and manages the server configuration.
 */
public class LocalDeploymentEJB implements SessionBean, DeploymentOperation {
    private int command = -1;
    private DeployedObject deployedObject;
    String depot;
    String principalsPath;
    String zenvizoServerPath;
    String modulesPath;
    int bufferRead = 0;
    byte[] buffer = new byte[8192];
    String zenvizoBase = System.getProperty("zenvizo.base");
    String jakartaPath = null;
    boolean debug = false;
    boolean verbose = false;
    transient FileOutputStream output;
    transient FileInputStream input;
    transient Manager manager;
    boolean inTransaction;

    /** Undeploy an application. */
    private void undeployApplication(DeployedObject dob) throws IOException {
        if (debug) System.err.println("==> undeployApplication: DeployedObject: " + dob);

        String mi = dob.getPath() + "/META-INF";
        if (mi.startsWith("file:")) mi = mi.substring(5);
        if (mi.startsWith("apps")) mi = zenvizoBase + "/" + mi;
        mi = mi.replace('/', File.separatorChar);
        File appDir = new File(mi);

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
        DeployedObject obj = dm.getDeployedObject(dob.getUnixPath());
        if (debug) System.err.println("\tDeployedObject: " + obj);

        if (obj != null) {
            try {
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
            File f = new File(appDir, "application.xml");
            Application application = (Application)new XMLJava().convert(FileContent.getContent(f), new Application());
            Module[] module = application.getModule();
            for (int i=0; i<module.length; i++) {
                if (module[i].getWeb() != null) {
                    String s = module[i].getWeb().getContextRoot();
                    jm.setCommand("remove");
                    jm.setPath(s);
                    try {
                        jm.process();
                    } catch (Exception ignore) {}
                    // remove the context descriptor
                    if (s.startsWith("/")) s = s.substring(1).replace('/', '_');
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

        if (appDir.exists()) FileUtility.RemoveDirectory(appDir);
    }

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

    private void deployLibrary(String where) throws IOException {
        if (debug) System.err.println("==> DeploymentEJB.deployLibrary: obj=" + deployedObject.getName());
        try {
            // copy to lib directory
            String dest = zenvizoBase+"/"+where+"/lib/"+deployedObject.getName();
            File baseDir = new File((zenvizoBase+"/").replace('/', File.separatorChar));
            File libDir = new File((zenvizoBase+"/"+where+"/lib").replace('/', File.separatorChar));
            File destFile = new File(dest.replace('/', File.separatorChar));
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

    private static boolean isInside(File base, File f) throws IOException {
        String b = base.getCanonicalPath();
        String p = f.getCanonicalPath();
        if (!b.endsWith(File.separator)) b = b + File.separator;
        return p.startsWith(b);
    }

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
        if ((command != 0) && (command != 4)) {
            if (verbose) System.err.println("==> DeploymentEJB.available: command=" + command + " - aborted");
            throw new IllegalStateException();
        }
        bufferRead = input.read(buffer, 0, 8192);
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
        if ((command != 0) && (command != 4)) throw new IllegalStateException();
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
        if ((command != 1) && (command != 2)) {
            throw new IllegalStateException(command+": unsupported command");
        }
        output.write(b, off, len);
    }

    // business operations
    public ZenvizoServer getZenvizoServer() throws IllegalArgumentException, RemoteException, IOException {
        if (debug) System.err.println("==> DeploymentEJB.getZenvizoServer");
        ZenvizoServer zenvizoServer = manager.getZenvizoServer();
        return zenvizoServer;
    }

    public long setZenvizoServer(ZenvizoServer js) throws IllegalStateException, IllegalArgumentException, RemoteException, IOException {
        if (debug) System.err.println("==> DeploymentEJB.setZenvizoServer");
        ZenvizoServer zenvizoServer = manager.getZenvizoServer();
        if (js.getLastModified() != -1) {
            if (zenvizoServer.getLastModified() != js.getLastModified()) {
                throw new IllegalStateException(""+zenvizoServer.getLastModified()+" (received "+js.getLastModified()+")");
            }
        }
        if (inTransaction) {
            addTransaction(js);
            return js.getLastModified();
        }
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
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException)e;
            if (e instanceof IOException) throw (IOException)e;
            throw new RemoteException(e.toString());
        }
    }

    public String[] getZenvizoServerAsString() throws IllegalArgumentException, RemoteException, IOException {
        if (debug) System.err.println("==> DeploymentEJB.getZenvizoServerAsString");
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
        return null;
    }

    public String setPrincipals(String name, Principals p) throws IllegalStateException, IllegalArgumentException, RemoteException, IOException {
        if (debug) System.err.println("==> DeploymentEJB.setPrincipals("+name+")");

        Principals old = getPrincipals(name);
        if (p.getMd5() != null) {
            if (!p.getMd5().equals(old.getMd5())) {
                throw new IllegalStateException(old.getMd5());
            }
        }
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
        DeployedModules dm = manager.getDeployedModules();
        return dm;
    }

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
}

package zenvizo.server.system.deploy;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.rmi.Naming;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.SessionBean;
import javax.rmi.PortableRemoteObject;
import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLJava;
import zenvizo.process.Storage;
import zenvizo.server.Manager;
import zenvizo.server.deploy.Application;
import zenvizo.server.deploy.Module;
import zenvizo.server.deploy.WebApp;
import zenvizo.server.deploy.runtime.DeployedModules;
import zenvizo.server.deploy.runtime.DeployedObject;
import zenvizo.server.deploy.runtime.EnterpriseApplication;
import zenvizo.server.deploy.runtime.JakartaContext;
import zenvizo.server.deploy.runtime.JakartaEjb;
import zenvizo.server.deploy.runtime.JakartaRsc;
import zenvizo.server.deploy.runtime.ZenvizoEa;
import zenvizo.server.deploy.runtime.RtJar;
import zenvizo.server.deploy.runtime.RtWar;
import zenvizo.server.management.WebContainer;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.JarUtility;

/**
 * This is a Session EJB bean,
 * which main method is to deploy/undeploy applications.
 *
 */

public class LocalDeploymentEJB implements SessionBean
                                , DeploymentOperation
{
    private DeployedObject deployedObject;
    String modulesPath;
    String applicationDir = "apps";
    String zenvizoBase = System.getProperty("zenvizo.base");
    String jakartaPath = null;
    String zenvizoRmiPort = "1099";
    boolean debug = false;
    transient Manager manager;

    /**
     * Set the Exploded jar file(s) location and update the DeployedModule file.
     */

    private void deployApplication() throws IOException
    {
        EnterpriseApplication[] ea = null;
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
            String xmlJea = new String(FileContent.getContent(jeaf));
            jea = (ZenvizoEa)new XMLJava().convert(xmlJea, new ZenvizoEa());
            ea = jea.getEnterpriseApplication();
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
    	            if (ea[i].getBusinessProcess() && !ea[i].getAutoEnable())
   		            {
                        processWasDisabled = true;
                        ea[i].setAutoEnable(true);
                    }
                }
                ea[i].setDescription(application.getDescription());
                RtJar[] rtj = ea[i].getRtEjbJar();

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
            jx.setFormat("class-comments=false");
            jx.setFormat("allow-java-encodings=false");
            jx.setFormat("indent=2");
            FileWriter jfw = new FileWriter(jeaf);
	        jfw.write((String)jx.convert(jea, null));
            jfw.close();

            // delete zenvizo-ea.fld because it might
            // contain old values now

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

            // for each module, explodejar, etc...

            Module[] module = application.getModule();
            String mf;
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
                        if (jbdir.isDirectory())
                            FileUtility.RemoveDirectory(jbdir, true);
                    }
                    else
                    {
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
                    ArrayList files = JarUtility.ExplodeJar(jarFile.getAbsolutePath(), dir, false);


                    // create missing web sub-folders if needed

                    String dest = dir+"/WEB-INF/classes";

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
                    jc.setDocBase(dir.replace('/',File.separatorChar));
                    s=module[i].getWeb().getContextRoot();
                    jc.setPath(s);

                    String web;
                    try
                    {
                        web = new String(FileContent.getContent(dir+"/WEB-INF/web.xml"));

                        // populate XML with ejb references

                        WebApp webApp = (WebApp)new XMLJava().convert(web, new WebApp());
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
                        if(debug)
                            e.printStackTrace();
                    }


                    // save XML

                    s=jc.getPath();
                    if (s.startsWith("/"))
                        s=s.substring(1);
                    s=s.replace('/','_');
                    s=jakartaPath+File.separator+"webapps"+File.separator+s+".xml";
                    String xml = null;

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
                    if (jbdir.isDirectory())
                        FileUtility.RemoveDirectory(jbdir, true);

                    // if ObjectHandle.class does not exist in the app, add it

                    String oh = dir+"/WEB-INF/classes/zenvizo/server/ObjectHandle.class";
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

        String p = deployedObject.getUnixPath();
        if (p.startsWith("file:"))
            p=p.substring(5);
        if (p.startsWith("apps/"))
            p = p.substring(5);
        deployedObject.setPath("file:"+applicationDir+"/"+p);

        DeployedModules dm = new DeployedModules(modulesPath);
        DeployedObject dobj = dm.getDeployedObject(deployedObject.getPath());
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
                try{ remote.remove(); }catch(Exception e){}
            }
        }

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
        if (manager.getLogger().getSuperviserLog() != null)
            manager.getLogger().getSuperviserLog().update();
    }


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
}

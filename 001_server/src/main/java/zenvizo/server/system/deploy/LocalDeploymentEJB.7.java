package zenvizo.server.system.deploy;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;
import javax.ejb.SessionBean;
import javax.naming.Context;

import zenvizo.adt.ADTContext;
import zenvizo.adt.ADTServer;
import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLJava;
import zenvizo.license.LicenseServerConfig;
import zenvizo.process.Storage;
import zenvizo.server.Manager;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.DeployedModules;
import zenvizo.server.deploy.runtime.DeployedObject;
import zenvizo.server.deploy.runtime.DeploymentConfig;
import zenvizo.server.deploy.runtime.EnterpriseApplication;
import zenvizo.server.deploy.runtime.ZenvizoEa;
import zenvizo.server.deploy.runtime.JrmpServerConfig;
import zenvizo.server.deploy.runtime.RtJar;
import zenvizo.server.deploy.runtime.User;
import zenvizo.tools.WebsvcsSrv;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.JarUtility;
import zenvizo.util.LogRecord;

public class LocalDeploymentEJB implements SessionBean, DeploymentOperation
{
    private int command = -1;
    private DeployedObject deployedObject;
    String depot;
    String zenvizoBase = System.getProperty("zenvizo.base");
    String zenvizoHome = System.getProperty("zenvizo.home");
    SimpleDateFormat backupDate = new SimpleDateFormat("yyyyMMdd-HHmmss");
    boolean debug = false;
    transient Manager manager;
    transient LogRecord logRecord;
    transient PrintWriter logWriter;
    transient Context ctx;

    public Object command(Object obj, String command) throws IllegalStateException, IllegalArgumentException,
            RemoteException, IOException
    {
        if(debug) System.err.println("==> DeploymentEJB.command(" + obj + "," + command + ")");

        if("disable-ea".equals(command) || "enable-ea".equals(command) ||
            "disable-ejbjar".equals(command) || "enable-ejbjar".equals(command))
        {
            // enable or disable an Enterprise Application
            String apps=(String)obj;
            // if ejbjar is not null, we only enable / disable this archive
            String ejbjar=null;
            if(command.endsWith("-ejbjar"))
            {
                int pos = apps.indexOf('/');
                ejbjar = apps.substring(pos+1);
                apps = apps.substring(0, pos);
            }
            StringBuffer sb = new StringBuffer(zenvizoBase);
            sb.append("/apps/").append(apps).append("/META-INF/zenvizo-ea.xml");
            String jeaf = sb.toString().replace('/', File.separatorChar);
            File appsDir = new File((zenvizoBase + "/apps").replace('/', File.separatorChar));
            if(!isInside(appsDir, new File(jeaf)))
                throw new IllegalArgumentException("Invalid application: " + apps);
            String xmlJea = new String(FileContent.getContent(jeaf));
            ZenvizoEa jea = (ZenvizoEa)(new XMLJava()).convert(xmlJea, new ZenvizoEa());
            EnterpriseApplication[] ea = jea.getEnterpriseApplication();
            if(ea==null)
            {
                ea = new EnterpriseApplication[1];
                ea[0] = (EnterpriseApplication)(new XMLJava()).convert(xmlJea, new EnterpriseApplication());
                jea.setEnterpriseApplication(ea);
            }
            for(int i=0 ; i<ea.length ; i++)
            {
                if(ejbjar!=null)
                {
                    RtJar[] rtj = ea[i].getRtEjbJar();
                    for(int j=0 ; rtj!=null && j<rtj.length ; j++)
                    {
                        if(rtj[j].getName().endsWith(ejbjar))
                        {
                            rtj[j].setAutoEnable(command.startsWith("enable"));
                            break;
                        }
                    }
                }
                else
                    ea[i].setAutoEnable(command.startsWith("enable"));
            }
            JavaXML jx = new JavaXML();
            jx.setFormat("class-comments=false");
            jx.setFormat("allow-java-encodings=false");
            jx.setFormat("indent=2");
            FileWriter jfw = new FileWriter(jeaf);
            jfw.write((String)jx.convert(jea, null));
            jfw.close();
        }
        else if("add-license".equals(command))
        {
            try {
                LicenseServerConfig tmp = (LicenseServerConfig)(new XMLJava()).convert(
                                (String)obj, new LicenseServerConfig());
                if(tmp.getLicenses()!=null)
                {
                    StringBuilder sb = new StringBuilder(zenvizoBase);
                    sb.append(File.separatorChar).append("conf");
                    sb.append(File.separatorChar).append("license.xml");
                    LicenseServerConfig cur = (LicenseServerConfig)(new XMLJava()).convert(
                            new String(FileContent.getContent(sb.toString())),
                            new LicenseServerConfig());
                    for(int i=0 ; i<tmp.getLicenses().length ; i++)
                    {
                        cur.add(tmp.getLicenses()[i]);
                    }
                    JavaXML j2x = new JavaXML();
                    String xml = (String)j2x.convert(cur);
                    FileOutputStream fos = new FileOutputStream(sb.toString());
                    fos.write(xml.getBytes());
                    fos.flush();
                    fos.close();
                    if(debug) System.err.println("==> update done");
                    // reload effectively the modification
                    manager.getLicenseServer().reload();
                }
                else if(debug) System.err.println("==> no new license found");
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        else if("deploy-ear".equals(command))
        {
            try {
                deployedObject = new DeployedObject();
                File arc = new File((String)obj);
                String s = arc.getName();
                int pos;
                if((pos=s.lastIndexOf("."))>0)
                    s = s.substring(0, pos);
                deployedObject.setName(s);
                byte[] content = JarUtility.getContent(arc, "META-INF/zenvizo-ea.xml");
                String xml = new String(content);
                ZenvizoEa jea = (ZenvizoEa)(new XMLJava()).convert(xml, new ZenvizoEa());
                EnterpriseApplication ea = jea.getEnterpriseApplication()[0];
                deployedObject.setName(ea.getApplicationName());
                String n = ea.getRtEjbJar()[0].getName();
                int slash = n.lastIndexOf('/');
                if(slash!=-1) n = n.substring(0, slash);
                deployedObject.setPath(n);
                deployedObject.setType("application");
                backupJar(deployedObject.getPath());
                preDeploy(true);
                try {
                    File oldfile = new File(deployedObject.getPath());
                    FileUtility.RemoveDirectory(oldfile);
                }
                catch(Exception ie) {}
                JarUtility.ExplodeJar(depot, deployedObject.getPath());
                deployApplication();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        else if("install-files".equals(command))
        {
            // extract files from an archive
            try {
                File archive = new File((String)obj);
                JarUtility.ExplodeJar(archive.getAbsolutePath(), zenvizoHome);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        else if("discover-zenvizo".equals(command))
        {
            try {
                // install in local directory
                StringBuilder sb = new StringBuilder(zenvizoBase);
                sb.append(File.separatorChar).append("apps");
                sb.append(File.separatorChar).append("system");
                sb.append(File.separatorChar).append("zenvizo-discovery.jar");
                File archive = new File(sb.toString());
                JarUtility.ExplodeJar(archive.getAbsolutePath(), zenvizoHome);

                // update auto discovery infos
                sb = new StringBuilder(zenvizoHome);
                sb.append(File.separatorChar).append("workV3");
                sb.append(File.separatorChar).append("servers");
                sb.append(File.separatorChar).append("Zenvizo@localhost");
                sb.append(File.separatorChar).append("repository");
                sb.append(File.separatorChar).append("conf");
                File dest = new File(sb.toString());
                // make directories
                dest.mkdirs();

                // install config files: server.xml, jeefs.xml, resources.xml and principals.xml
                sb = new StringBuilder(zenvizoBase);
                sb.append(File.separatorChar).append("conf");
                File conf = new File(sb.toString());
                File src = new File(conf, "server.xml");
                FileUtility.CopyFile(src, dest);
                src = new File(conf, "jeefs.xml");
                FileUtility.CopyFile(src, dest);
                src = new File(conf, "resources.xml");
                FileUtility.CopyFile(src, dest);
                src = new File(conf, "principals.xml");
                FileUtility.CopyFile(src, dest);

                // update ADT configuration files
                User user = manager.getPrincipals().getUser(
                    manager.getPrincipals().getGroup("system").getMember()[0]);
                JrmpServerConfig jrmp = manager.getZenvizoServer().getJrmpServerConfig();
                String s = ConfigProperty.getValue("portNumber", jrmp.getConfigProperty()).toString();
                int port = Integer.parseInt(s);
                ADTContext ctx = new ADTContext();
                ADTServer[] srv = new ADTServer[1];
                srv[0] = new ADTServer();
                srv[0].setAddress("localhost");
                srv[0].setAutoConnect(true);
                srv[0].setEncPassword(user.getEncryptedPassword());
                srv[0].setUser(user.getName());
                srv[0].setProtocol("rmi");
                srv[0].setPort(port);
                srv[0].setName("Zenvizo@localhost");
                srv[0].setZenvizoServerName(manager.getZenvizoServer().getName());
                ctx.setADTServers(srv);
                JavaXML j2x = new JavaXML();
                String xml = (String)j2x.convert(ctx);
                // write the file
                sb = new StringBuilder(zenvizoHome);
                sb.append(File.separatorChar).append("workV3");
                sb.append(File.separatorChar).append("servers");
                sb.append(File.separatorChar).append("adt-servers.xml");
                FileOutputStream fos = new FileOutputStream(sb.toString());
                fos.write(xml.getBytes());
                fos.flush();
                fos.close();

                sb = new StringBuilder(zenvizoHome);
                sb.append(File.separatorChar).append("bin");
                File bin = new File(sb.toString());
                // add menu with ZenvizoShortcutMaker.exe
                File sc = new File(bin, "shortcut.conf");
                if(sc.exists())
                {
                    String last = null;
                    // first try to update
                    File tmp = File.createTempFile("shortcuf-", ".tmp", bin);
                    FileWriter fw = new FileWriter(tmp);
                    BufferedReader in = new BufferedReader(new FileReader(sc));
                    boolean foundProcessBuilder = false;
                    String line;
                    while((line=in.readLine())!=null)
                    {
                        if(line.indexOf("processbuilder.bat")!=-1) {
                            foundProcessBuilder = true;
                            break;
                        }
                        if(last!=null && last.startsWith("readme.txt"))
                        {
                            // add ProcessBuilder entry after readme.txt
                            fw.write("processbuilder.bat|1. ProcessBuilder.lnk|Tools|0|0||1|0\r\n");
                            last = "processbuilder.bat|1. ProcessBuilder.lnk|Tools|0|0||1|0";
                        }
                        else last = line;
                        fw.write(line);
                        fw.write("\r\n");
                    }
                    fw.close();
                    if(foundProcessBuilder==false)
                    {
                        FileUtility.CopyFile(tmp, sc);
                        tmp.delete();

                        // launch external process ZenvizoShortcutMaker.exe
                        File exe = new File(bin, "ZenvizoShortcutMaker.exe");
                        String[] argv = new String[7];
                        argv[0] = exe.getAbsolutePath();
                        argv[1] = "-h";
                        argv[2] = zenvizoHome;
                        argv[3] = "-n";
                        argv[4] = manager.getZenvizoServer().getName();
                        argv[5] = "-c";
                        argv[6] = sc.getAbsolutePath();

                        // save command line in addmenu.bat
                        sb = new StringBuilder();
                        for(int i=0 ; i<argv.length ; i++) {
                            if(i>0) sb.append(" ");
                            sb.append(argv[i]);
                        }
                        System.err.println("Launching command ");
                        System.err.println(sb.toString());
                        fos = new FileOutputStream(new File(bin, "addmenu.bat"));
                        fos.write(sb.toString().getBytes());
                        fos.flush();
                        fos.close();

                        ProcessBuilder proc = new ProcessBuilder(
                            argv[0], argv[1], argv[2], argv[3], argv[4], argv[5], argv[6]);
                        proc.directory(bin);
                        proc.redirectErrorStream(true);
                        Process p = proc.start();
                        in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                        while((line=in.readLine())!=null) System.err.println(line);
                        System.err.println("Process done");
                    }
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    // check that a file lies below the given base directory
    private static boolean isInside(File base, File f) throws IOException
    {
        String b = base.getCanonicalPath();
        if(!b.endsWith(File.separator))
            b = b + File.separator;
        return f.getCanonicalPath().startsWith(b);
    }

    // reload the entire configuration
    private void reloadConf()
    {
        try {
            long t = System.currentTimeMillis();
            if(debug) System.err.println("==> DeploymentEJB.reloadConf()");
            Manager.getInstance().configure();
            System.gc();
            if(debug) System.err.println("\treload done in "+(System.currentTimeMillis()-t)+" ms.");
        }
        catch(Exception ex) {
            if(debug) ex.printStackTrace();
        }
    }

    private void backup(Object o)
    {
        if(debug) System.err.println("==> DeploymentEJB.backup("+o.getClass().getName()+")");
        JavaXML conv = new JavaXML();
        conv.setFormat("allow-java-encodings=false");
        conv.setFormat("class-comments=false");
        try {
            String content = (String)conv.convert(o);
            StringBuffer sb = new StringBuffer(
                    zenvizoBase.replace(File.separatorChar, '/'));
            if(!sb.toString().endsWith("/"))
                sb.append("/");
            sb.append("backup/conf/");
            File dir = new File(sb.toString().replace('/', File.separatorChar));
            // create directories tree
            dir.mkdirs();
            // create backup file
            String fileName = o.getClass().getName();
            int pos;
            if((pos=fileName.lastIndexOf('.'))>0)
                fileName = fileName.substring(pos+1);
            // build file name classname-date.xml
            sb = new StringBuffer(fileName.toLowerCase());
            sb.append("-").append(backupDate.format(new Date()));
            sb.append(".xml");
            fileName = sb.toString();
            BufferedWriter wr = new BufferedWriter(new FileWriter(new File(dir, fileName)));
            wr.write(content, 0, content.length());
            wr.close();
            if(debug) System.err.println("\tsaved in "+sb.toString());
        }
        catch(Throwable e) {
            if(debug) e.printStackTrace();
        }
    }

    private void backupJar(String path)
    {
        if(debug) System.err.println("==> DeploymentEJB.backupJar("+path+")");
        File fp = new File(path);
        Date date = new Date();
        String suffix = ".jar";
        // name dependent
        StringBuffer sb = new StringBuffer(zenvizoBase);
        sb.append("/backup/");
        if(deployedObject.getType().equals("application")) {
            sb.append("apps");
            suffix = ".ear";
        }
        else if(deployedObject.getType().equals("resourceAdapter")) {
            sb.append("connectors");
            suffix = ".rar";
        }
        else sb.append("jar");
        // build path backup/type/name-date.suffix
        sb.append("/").append(fp.getName());
        sb.append("-").append(backupDate.format(date));
        sb.append(suffix);
        try {
            String jar = sb.toString().replace('/', File.separatorChar);
            File ff = new File(jar);
            File parent = ff.getParentFile();
            parent.mkdirs();
            archiveDir(path, jar);
            if(debug) System.err.println("\tsaved in "+jar);
            // verify deployement configuration
            DeploymentConfig dc = manager.getZenvizoServer().getDeploymentConfig();
            if(dc!=null) {
                // delete some archives
                File[] list = parent.listFiles();
                TreeMap map = new TreeMap();
                for(int i=0 ; list!=null && i<list.length ; i++)
                {
                    if(list[i].getName().startsWith(fp.getName()+"-"))
                        map.put(list[i].getName(), list[i]);
                }
                if(dc.getMaxBackupDate()>0L && map.size()>0)
                {
                    // verify if an archive is older than maxBackupDate
                    long olderDate = System.currentTimeMillis() - dc.getMaxBackupDate();
                    ArrayList l = new ArrayList();
                    for(Iterator it=map.keySet().iterator();it.hasNext();)
                    {
                        String key = (String)it.next();
                        String d = key.substring(fp.getName().length()+1);
                        if(d.endsWith(".jar"))
                            d = d.substring(0, d.length()-4);
                        Date date2 = backupDate.parse(d);
                        if(date2.getTime()<olderDate)
                            l.add(map.get(key));
                    }
                    // remove older
                    while(l.size()>0)
                    {
                        if(debug) System.err.println("\tremove older JAR "+l.get(0));
                        map.remove(((File)l.get(0)).getName());
                        ((File)l.get(0)).delete();
                        l.remove(0);
                    }
                }
                if(dc.getMaxBackupNumber()>0 && dc.getMaxBackupNumber()<map.size())
                {
                    // get list of archives
                    ArrayList l = new ArrayList();
                    for(Iterator it=map.keySet().iterator();it.hasNext();)
                    {
                        l.add(map.get(it.next()));
                    }
                    // remove first older
                    while(l.size()>dc.getMaxBackupNumber())
                    {
                        if(debug) System.err.println("\tpurge JAR "+l.get(0));
                        ((File)l.get(0)).delete();
                        l.remove(0);
                    }
                }
            }
        }
        catch(Exception e) {
            if(debug) e.printStackTrace();
        }
    }

    private void log(String module, String param, Exception x)
    {
        if(logRecord==null) {
            logRecord = LogRecord.newInstance();
            LogRecord.setUserBundle("zenvizo.server.LogResources");
        }
        if(logRecord.fill("info", "manager.deploy"))
        {
            logRecord.addField("module", module);
            if(param!=null)
                logRecord.addField("parameter", param);
            String clientHost = null;
            try {
                clientHost = (String)ctx.lookup("java:comp/env/zenvizo/clientHost");
            }
            catch(Exception e) {}
            if(clientHost!=null)
                logRecord.addField("remote-address", clientHost);
            if(x!=null)
                logRecord.setError(x);
            logWriter.print(logRecord);
            logWriter.flush();
        }
    }

    private void preDeploy(boolean fromProcessBuilder)
    {
        if(debug) System.err.println("==> DeploymentEJB.preDeploy("+fromProcessBuilder+") - type="+deployedObject.getType()+" depot="+depot);
        try {
            DeployedModules dm = Manager.getInstance().getDeployedModules();
            if("application".equals(deployedObject.getType()))
            {
                try {
                    String pn = deployedObject.getName();
                    {
                        int underscore = pn.lastIndexOf('_');
                        if(underscore>0 && underscore==pn.length()-4)
                            pn = pn.substring(0, pn.length()-4);
                    }
                    DeployedObject dob[] = dm.getDeployedObject();
                    for(int i=0 ; i<dob.length ; i++)
                    {
                        if("application".equals(dob[i].getType()) &&
                            !"zenvizo/server/system".equals(dob[i].getPath()))
                        {
                            String k = dob[i].getName();
                            if(k!=null && !k.equals(deployedObject.getName()) &&
                                k.startsWith(pn))
                            {
                                if(k.equals(pn))
                                {
                                    undeployApplication(dob[i]);
                                    break;
                                }
                                else if((k.length()==pn.length()+4) &&
                                    (k.charAt(pn.length())=='_') &&
                                    (Character.isDigit(k.charAt(pn.length()+1))) &&
                                    (Character.isDigit(k.charAt(pn.length()+2))) &&
                                    (Character.isDigit(k.charAt(pn.length()+3))))
                                {
                                    if(debug) System.err.println("==> DeploymentEJB.preDeploy: undeployApplication "+dob[i].getName());
                                    undeployApplication(dob[i]);
                                    break;
                                }
                            }
                        }
                    }
                }
                catch(Exception ee) {
                    // an error here is not important so ...
                    ee.printStackTrace();
                }
                byte[] buff = JarUtility.getContent(depot, "META-INF/zenvizo-ea.xml");
                String xmlJea = new String(buff);
                ZenvizoEa jea = (ZenvizoEa)(new XMLJava()).convert(xmlJea, new ZenvizoEa());
                DeployedObject dobj = dm.getDeployedObject(deployedObject.getUnixPath());
                if(dobj!=null)
                {
                    Object content = dobj.getContent();
                    EnterpriseApplication ea[] = (EnterpriseApplication[])(EnterpriseApplication[])content;
                    try {
                        WebsvcsSrv websvcsSrv = manager.configureWebsvcsSrv();
                        for(int i=0 ; i<ea.length ; i++)
                        {
                            if(debug) System.err.println("==> WebSrv undeployAll "+ea[i].getApplicationName());
                            websvcsSrv.undeployAll(ea[i]);
                        }
                    }
                    catch(Exception ex) {
                        if(debug) System.err.println(ex.toString());
                    }
                    if(jea.getEnterpriseApplication()[0].getBusinessProcess())
                    {
                        // delete previous BP
                        if(manageApplication(deployedObject.getName(), "stop")) {
                            if(debug) System.err.println("\tapplication stopped");
                        }
                        else if(debug) System.err.println("\tapplication can't be stopped (not found ? / already stopped ?)");
                        // remove BP datas
                        try {
                            Storage storage = new Storage();
                            storage.deleteResources(jea.getBusinessProcess().getName(), true, true, debug);
                        }
                        catch(Exception ex) {
                            if(debug) ex.printStackTrace();
                        }
                        try {
                            manageJeefs("remove", null, jea.getBusinessProcess().getName());
                        }
                        catch(Exception ex) {
                            if(debug) ex.printStackTrace();
                        }
                        try {
                            manageResources("remove", null, jea.getBusinessProcess().getName());
                        }
                        catch(Exception ex) {
                            if(debug) ex.printStackTrace();
                        }
                    }
                }
            }
        }
        catch(java.lang.IllegalArgumentException e) {
            throw e;
        }
        catch(Exception e) {
            if(debug) e.printStackTrace();
        }
    }

    private void reloadApplication(boolean updateSuperviser)
    {
        long t = System.currentTimeMillis();
        try {
            if(debug) System.err.println("==> DeploymentEJB.reloadApplication("+deployedObject.getName()+") ======================");
            // reload the application server part
            if(manageApplication(deployedObject.getName(), "reload"))
            {
                // deploy Web Services part
                DeployedModules dm = manager.getDeployedModules();
                DeployedObject dobj = dm.getDeployedObject(deployedObject.getUnixPath());
                Object content = dobj.getContent();
                EnterpriseApplication ea[] = (EnterpriseApplication[])(EnterpriseApplication[])content;
                WebsvcsSrv websvcsSrv = manager.configureWebsvcsSrv();
                for(int i=0 ; i<ea.length ; i++)
                {
                    if(debug) System.err.println("\tdeploy WebService in "+ea[i].getApplicationName());
                    websvcsSrv.deploy(ea[i]);
                }
            }
            // update superviser part for the reloading process
            if(updateSuperviser && manager.getLogger().getSuperviserLog()!=null)
                manager.getLogger().getSuperviserLog().update();
            if(debug) {
                System.err.println("\treloadApplication done in "+(System.currentTimeMillis()-t)+" ms. ======================");
            }
        }
        catch(Throwable th) {
            if(debug) {
                System.err.println("\treloadApplication failed in "+(System.currentTimeMillis()-t)+" ms. ====================");
                th.printStackTrace();
            }
        }
    }
}

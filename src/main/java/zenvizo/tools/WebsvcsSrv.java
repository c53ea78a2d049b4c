/*
 * Turns EJB port components into Axis RPC services. services flattens an application's modules
 * into Service records. For each record, deploy copies the module's classes into the Axis web app,
 * compiles a generated proxy and handler wrappers, builds a WSDD document, applies it through
 * admin, and records one line per service. undeployAll and undeployMissing remove services and
 * their lines, matching lines by the prefix "<descriptor> <name> ". axis, axisUrl and jndiUrl must
 * be set before deploy, because they end up in file paths, recorded URLs and generated sources.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.apache.axis.WSDDEngineConfiguration;
import org.apache.axis.deployment.wsdd.WSDDDocument;
import org.apache.axis.management.ServiceAdmin;
import org.apache.axis.server.AxisServer;
import org.apache.axis.utils.XMLUtils;

import zenvizo.server.deploy.Bean;
import zenvizo.server.deploy.EjbJar;
import zenvizo.server.deploy.Handler;
import zenvizo.server.deploy.InitParam;
import zenvizo.server.deploy.PortComponent;
import zenvizo.server.deploy.WebserviceDescription;
import zenvizo.server.deploy.Webservices;
import zenvizo.server.deploy.runtime.EnterpriseApplication;
import zenvizo.server.deploy.runtime.RtEjb;
import zenvizo.server.deploy.runtime.RtEjbJar;
import zenvizo.server.deploy.runtime.ZenvizoEa;
import zenvizo.util.FileUtility;

/**
 * Publishes the EJB web services of applications in the Axis web application. For each port
 * component of an EJB module's webservices.xml, a proxy class implementing the service endpoint
 * interface is generated into <code>&lt;axis&gt;/WEB-INF/classes</code> (it reaches the bean
 * through the server's naming at the JNDI URL and passes the SOAP message context along), and for
 * each of its handlers a class extending JaxrpcHandler, in the service's handler chain, that runs
 * the handler in the bean; the module's classes are copied there, and the service is deployed in
 * the engine of the Axis servlet as its AdminService would (see admin). Deployed services are
 * listed in <code>&lt;zenvizo.base&gt;/conf/websvcs.undeploy</code>, one line each:
 * <code>&lt;module&gt;/META-INF/webservices.xml &lt;service&gt; &lt;ejb&gt; &lt;service URL&gt;</code>.
 */
public class WebsvcsSrv {

    String axisUrl;
    String axis;
    /**
     * Written into each generated proxy and handler as a string literal.
     */
    String jndiUrl;
    /**
     * When null, admin deploys with the caller's context class loader unchanged.
     */
    ClassLoader axisClassLoader;
    /**
     * Keeps the generated .java files and prints each deployed line.
     */
    boolean debug;

    public WebsvcsSrv() {
    }

    public void setAxisUrl(String s) {
        axisUrl = s;
    }

    public String getAxisUrl() {
        return axisUrl;
    }

    /** Not used: services are deployed in the Axis servlet's engine, not through its AdminService. */
    public void setAxisAdminUrl(String s) {
    }

    public void setAxis(String path) {
        // a relative path is taken in the server's home, as the other paths of server.xml
        axis = new File(path).isAbsolute() ? path : new File(System.getProperty("zenvizo.base", "."), path).getPath();
    }

    /** The Axis web app's class loader, which finds the classes generated into it. */
    public void setAxisClassLoader(ClassLoader cl) {
        axisClassLoader = cl;
    }

    public void setJndiUrl(String s) {
        jndiUrl = s;
    }

    /** Not used, as setAxisAdminUrl. */
    public void setServerAdmin(String user, String password) {
    }

    public void setDebug(boolean b) {
        debug = b;
    }

    /** One service of a module. */
    static class Service {
        /**
         * The first field of the undeploy line, and, together with name, the key used to replace
         * or remove that line.
         */
        String descriptor;
        String name;
        String ejb;
        /**
         * The JNDI name of the RtEjb whose name equals ejb. It stays null when none matches, and
         * deploy rejects that case.
         */
        String jndi;
        String sei;
        Handler[] handlers;
        Bean bean;
        EjbJar jar;

        /**
         * Joins four fields with single spaces. The last field is axisUrl followed directly by the
         * name.
         */
        String line(String axisUrl) {
            return descriptor + " " + name + " " + ejb + " " + axisUrl + name;
        }
    }

    /**
     * Yields one record per port component of each module. Modules without webservices.xml or
     * without descriptions yield none. A port whose bean is not found still yields a record, with
     * a null jndi or bean.
     */
    static List<Service> services(EnterpriseApplication ea) {
        ArrayList<Service> l = new ArrayList<Service>();
        RtEjbJar[] rj = ea.getRtEjbJar();
        for (int i = 0; rj != null && i < rj.length; i++) {
            Webservices ws = rj[i].getWebservices();
            if (ws == null || ws.getWebserviceDescription() == null) {
                continue;
            }
            WebserviceDescription[] wd = ws.getWebserviceDescription();
            for (int j = 0; j < wd.length; j++) {
                PortComponent[] pc = wd[j].getPortComponent();
                for (int k = 0; pc != null && k < pc.length; k++) {
                    Service s = new Service();
                    s.descriptor = rj[i].getAbsoluteUnixPath() + "/META-INF/webservices.xml";
                    s.name = pc[k].getPortComponentName();
                    s.ejb = pc[k].getServiceImplBean();
                    s.sei = pc[k].getServiceEndpointInterface();
                    s.handlers = pc[k].getHandler();
                    RtEjb[] ejbs = rj[i].getRtEjb();
                    for (int m = 0; ejbs != null && m < ejbs.length; m++) {
                        // The loop does not stop at a match, so if two RtEjbs share the name, the
                        // last one's JNDI name wins.
                        if (ejbs[m].getEjbName().equals(s.ejb)) {
                            s.jndi = ejbs[m].getJndiName();
                        }
                    }
                    s.jar = rj[i].getEjbJar();
                    s.bean = (s.jar == null) ? null : s.jar.getEjb(s.ejb);
                    l.add(s);
                }
            }
        }
        return l;
    }

    public void deploy(ZenvizoEa jbea) throws Exception {
        EnterpriseApplication[] ea = jbea.getEnterpriseApplication();
        for (int i = 0; ea != null && i < ea.length; i++) {
            deploy(ea[i]);
        }
    }

    public void deploy(EnterpriseApplication ea) throws Exception {
        List<Service> l = services(ea);
        // Returns before any directory is created or the undeploy file is read.
        if (l.isEmpty()) {
            return;
        }
        File classes = new File(axis, "WEB-INF" + File.separator + "classes");
        classes.mkdirs();
        // The lines are written back only after the whole loop. An exception part way leaves the
        // file unchanged, even for services already deployed in the engine.
        ArrayList<String> lines = readUndeploy();
        for (Service s : l) {
            // Only beans with a home interface and a JNDI name are accepted, since the generated
            // proxy creates the bean through its home.
            if (s.bean == null || s.jndi == null || s.bean.getHome() == null) {
                throw new IllegalArgumentException(s.name + ": " + s.ejb + " is not a remote session bean of the application");
            }
            ClassLoader cl = s.jar.getClassLoader();
            // The module's classes must be in place before the proxy is compiled, because its
            // source names the SEI, home and remote types.
            copyModule(cl, classes);
            String proxy = proxy(s, cl, classes);
            StringBuilder wsdd = new StringBuilder();
            wsdd.append("<deployment xmlns=\"http://xml.apache.org/axis/wsdd/\"");
            wsdd.append(" xmlns:java=\"http://xml.apache.org/axis/wsdd/providers/java\">\n");
            // The service name and proxy class go into the attributes as they are, unlike the
            // handler parameters, which are XML-encoded.
            wsdd.append(" <service name=\"").append(s.name).append("\" provider=\"java:RPC\">\n");
            wsdd.append("  <parameter name=\"className\" value=\"").append(proxy).append("\"/>\n");
            wsdd.append("  <parameter name=\"allowedMethods\" value=\"*\"/>\n");
            // the proxy hands the bean the SOAP message context that this handler keeps
            wsdd.append("  <requestFlow><handler type=\"java:zenvizo.server.MessageContextHandler\"/></requestFlow>\n");
            if (s.handlers != null && s.handlers.length > 0) {
                // the JAX-RPC handlers of the port, each run in the bean's runtime through JaxrpcHandler
                wsdd.append("  <handlerInfoChain>\n");
                for (int i = 0; i < s.handlers.length; i++) {
                    // handler() compiles one wrapper class per handler and returns its name, so
                    // the chain lists the wrappers, not the port's own handler classes.
                    wsdd.append("   <handlerInfo classname=\"").append(handler(s, s.handlers[i], classes)).append("\">\n");
                    InitParam[] ip = s.handlers[i].getInitParam();
                    for (int j = 0; ip != null && j < ip.length; j++) {
                        wsdd.append("    <parameter name=\"").append(XMLUtils.xmlEncodeString(ip[j].getParamName()))
                            .append("\" value=\"").append(XMLUtils.xmlEncodeString(ip[j].getParamValue())).append("\"/>\n");
                    }
                    if (s.handlers[i].getSoapHeader() != null) {
                        wsdd.append("    <header qname=\"").append(s.handlers[i].getSoapHeader()).append("\"/>\n");
                    }
                    wsdd.append("   </handlerInfo>\n");
                }
                // Roles are written after all handlerInfo elements, inside the chain.
                for (int i = 0; i < s.handlers.length; i++) {
                    if (s.handlers[i].getSoapRole() != null) {
                        wsdd.append("   <role soapActorName=\"").append(s.handlers[i].getSoapRole()).append("\"/>\n");
                    }
                }
                wsdd.append("  </handlerInfoChain>\n");
            }
            wsdd.append(" </service>\n</deployment>\n");
            admin(wsdd.toString());
            String line = s.line(axisUrl);
            // Drops any earlier line for this descriptor and name, so redeploying keeps one line
            // per service. The trailing space stops "Calc" from matching "Calculator".
            lines.removeIf(x -> x.startsWith(s.descriptor + " " + s.name + " "));
            lines.add(line);
            if (debug) {
                System.err.println("WebsvcsSrv: deployed " + line);
            }
        }
        writeUndeploy(lines);
    }

    /**
     * Undeploys every service of the application; failures are printed.
     */
    public void undeployAll(EnterpriseApplication ea) {
        // Any IOException while reading or writing the file is printed, and the remaining work is
        // skipped.
        try {
            ArrayList<String> lines = readUndeploy();
            for (Service s : services(ea)) {
                try {
                    // A failed undeploy is printed and its line is still dropped, so one failure
                    // does not stop the other services.
                    undeploy(s.name);
                }
                catch (Exception x) {
                    x.printStackTrace();
                }
                lines.removeIf(x -> x.startsWith(s.descriptor + " " + s.name + " "));
            }
            writeUndeploy(lines);
        }
        catch (IOException x) {
            x.printStackTrace();
        }
    }

    /**
     * Undeploys the services once published from the application's modules that its new version
     * no longer has.
     */
    public void undeployMissing(EnterpriseApplication ea) throws Exception {
        ArrayList<String> keep = new ArrayList<String>();
        for (Service s : services(ea)) {
            keep.add(s.descriptor + " " + s.name + " ");
        }
        RtEjbJar[] rj = ea.getRtEjbJar();
        ArrayList<String> lines = readUndeploy();
        ArrayList<String> out = new ArrayList<String>();
        for (String line : lines) {
            boolean mine = false;
            for (int i = 0; rj != null && i < rj.length; i++) {
                // A line belongs to this application when its descriptor lies under one of the
                // application's module paths. Lines of other applications are written back
                // unchanged.
                if (line.startsWith(rj[i].getAbsoluteUnixPath() + "/META-INF/")) {
                    mine = true;
                }
            }
            boolean kept = false;
            for (String k : keep) {
                if (line.startsWith(k)) {
                    kept = true;
                }
            }
            if (mine && !kept) {
                String d = "/META-INF/webservices.xml ";
                String[] t = line.substring(line.indexOf(d) + d.length()).split("\\s+");
                // A failure here throws before the file is rewritten, so every line is still there
                // for a later call.
                undeploy(t[0]);
            }
            else {
                out.add(line);
            }
        }
        writeUndeploy(out);
    }

    void undeploy(String service) throws Exception {
        admin("<undeployment xmlns=\"http://xml.apache.org/axis/wsdd/\">\n <service name=\"" + service
            + "\"/>\n</undeployment>\n");
    }

    /**
     * Applies the deployment to the engine of the Axis servlet (loaded at start) and saves its
     * configuration, as the AdminService does. A request to the AdminService would wait at boot:
     * the server's own Tomcat logs it through the Manager, which is still being initialized.
     */
    void admin(String wsdd) throws Exception {
        AxisServer engine = ServiceAdmin.getEngine();
        // the handler classes of a handler chain are loaded when it is deployed, as in the servlet
        Thread t = Thread.currentThread();
        ClassLoader cl = t.getContextClassLoader();
        if (axisClassLoader != null) {
            // Deployment loads the handler chain's classes through the context loader. The loader
            // is switched to the Axis web app's one and restored in finally, even when deployment
            // fails.
            t.setContextClassLoader(axisClassLoader);
        }
        try {
            new WSDDDocument(XMLUtils.newDocument(new ByteArrayInputStream(wsdd.getBytes("UTF-8"))))
                .deploy(((WSDDEngineConfiguration) engine.getConfig()).getDeployment());
        }
        finally {
            t.setContextClassLoader(cl);
        }
        // The global options are refreshed and then the configuration is saved, so the change
        // takes effect in the running engine and is kept in its stored configuration.
        engine.refreshGlobalOptions();
        engine.saveConfiguration();
    }

    File undeployFile() {
        return new File(System.getProperty("zenvizo.base", "."), "conf" + File.separator + "websvcs.undeploy");
    }

    /**
     * A missing file gives an empty list. Blank lines are dropped, so they are neither matched nor
     * written back.
     */
    ArrayList<String> readUndeploy() throws IOException {
        ArrayList<String> l = new ArrayList<String>();
        File f = undeployFile();
        if (!f.exists()) {
            return l;
        }
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
        try {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.trim().length() > 0) {
                    l.add(line);
                }
            }
        }
        finally {
            r.close();
        }
        return l;
    }

    void writeUndeploy(List<String> lines) throws IOException {
        File f = undeployFile();
        // The whole file is rewritten each time, and the conf directory is created if needed.
        f.getParentFile().mkdirs();
        Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
        try {
            for (String l : lines) {
                w.write(l);
                w.write('\n');
            }
        }
        finally {
            w.close();
        }
    }

    /**
     * Copies the classes of the module's class loader (folders and jars) into the Axis classes,
     * so the service interfaces and their value types are found there.
     */
    static void copyModule(ClassLoader cl, File classes) throws IOException {
        // Only a URLClassLoader's file: URLs are copied. Any other loader, or URL scheme, copies
        // nothing.
        if (!(cl instanceof URLClassLoader)) {
            return;
        }
        URL[] urls = ((URLClassLoader)cl).getURLs();
        for (int i = 0; i < urls.length; i++) {
            if (!"file".equals(urls[i].getProtocol())) {
                continue;
            }
            File f = new File(urls[i].getPath());
            if (f.isDirectory()) {
                copyTree(f, classes);
            }
            else if (f.isFile()) {
                // Jars go to WEB-INF/lib next to classes and replace same-named jars. compile puts
                // them on the class path.
                File lib = new File(classes.getParentFile(), "lib");
                lib.mkdirs();
                java.nio.file.Files.copy(f.toPath(), new File(lib, f.getName()).toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void copyTree(File from, File to) throws IOException {
        File[] l = from.listFiles();
        for (int i = 0; l != null && i < l.length; i++) {
            // META-INF is skipped and only .class files are copied, so resources in the module's
            // folders do not reach the Axis classes.
            if ("META-INF".equals(l[i].getName())) {
                continue;
            }
            File t = new File(to, l[i].getName());
            if (l[i].isDirectory()) {
                t.mkdirs();
                copyTree(l[i], t);
            }
            else if (l[i].getName().endsWith(".class")) {
                java.nio.file.Files.copy(l[i].toPath(), t.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Generates and compiles the proxy of a service.
     * @return its class name.
     */
    String proxy(Service s, ClassLoader cl, File classes) throws Exception {
        // The SEI, home and remote types are loaded through the module's loader to read the method
        // signatures and canonical names.
        Class sei = cl.loadClass(s.sei);
        Class home = cl.loadClass(s.bean.getHome());
        Class remote = cl.loadClass(s.bean.getRemote());
        String pkg = (sei.getPackage() == null) ? null : sei.getPackage().getName();
        // Characters other than letters, digits and underscore in the service name become
        // underscores. SEI Calc with service "my-calc" gives Calc_my_calc_Proxy, in the SEI's
        // package.
        String simple = sei.getSimpleName() + "_" + s.name.replaceAll("[^A-Za-z0-9_]", "_") + "_Proxy";
        String cls = (pkg == null) ? simple : pkg + "." + simple;
        StringBuilder sb = new StringBuilder();
        if (pkg != null) {
            sb.append("package ").append(pkg).append(";\n\n");
        }
        sb.append("// Generated by zenvizo.tools.WebsvcsSrv.\n");
        sb.append("public class ").append(simple).append(" extends zenvizo.server.WebsvcEjbProxy implements ")
            .append(sei.getCanonicalName()).append(" {\n\n");
        sb.append("  public ").append(simple).append("() {\n");
        // jndiUrl and jndi are put into the Java string literals as they are.
        sb.append("    url = \"").append(jndiUrl).append("\";\n");
        sb.append("    jndi = \"").append(s.jndi).append("\";\n  }\n\n");
        Method[] m = Generator.own(sei, "java.rmi.Remote");
        for (int i = 0; i < m.length; i++) {
            Class[] pars = m[i].getParameterTypes();
            Class ret = m[i].getReturnType();
            Generator.method(sb, ret, m[i].getName(), pars, m[i].getExceptionTypes());
            sb.append("    ").append(remote.getCanonicalName()).append(" bean;\n");
            // Each call creates a new bean through the home. A RemoteException is rethrown as it
            // is; any other failure is wrapped in a RemoteException whose message is the JNDI
            // name.
            sb.append("    try {\n      bean = ((").append(home.getCanonicalName()).append(") createHome()).create();\n");
            sb.append("      setMessageContext(bean);\n");
            sb.append("    } catch (java.rmi.RemoteException e) {\n      throw e;\n");
            sb.append("    } catch (Exception e) {\n      throw new java.rmi.RemoteException(\"").append(s.jndi)
                .append("\", e);\n    }\n");
            sb.append("    try {\n      ").append(ret == void.class ? "" : "return ").append("bean.").append(m[i].getName())
                .append('(').append(Generator.args(pars)).append(");\n");
            // updateMessageContext runs in finally, whether the bean call returns or throws.
            sb.append("    } finally {\n      updateMessageContext(bean);\n    }\n  }\n\n");
        }
        sb.append("}\n");
        compile(cls, sb.toString(), classes);
        return cls;
    }

    /**
     * Generates and compiles the class that extends JaxrpcHandler for a handler of a service: it
     * names the handler's class and creates the service's bean, which runs the handler.
     * @return its class name.
     */
    String handler(Service s, Handler h, File classes) throws Exception {
        String pkg = Generator.pkg(h.getHandlerClass());
        String simple = Generator.simple(h.getHandlerClass()) + "_" + s.name.replaceAll("[^A-Za-z0-9_]", "_") + "_Handler";
        String cls = (pkg == null) ? simple : pkg + "." + simple;
        StringBuilder sb = new StringBuilder();
        if (pkg != null) {
            sb.append("package ").append(pkg).append(";\n\n");
        }
        sb.append("// Generated by zenvizo.tools.WebsvcsSrv.\n");
        sb.append("public class ").append(simple).append(" extends zenvizo.server.JaxrpcHandler {\n\n");
        sb.append("  public ").append(simple).append("() {\n");
        sb.append("    handlerClass = \"").append(h.getHandlerClass()).append("\";\n");
        sb.append("    url = \"").append(jndiUrl).append("\";\n");
        sb.append("    jndi = \"").append(s.jndi).append("\";\n");
        // The bean is created in the wrapper's constructor, through the home named in the
        // descriptor, and cast to zenvizo.server.WebsvcEjb.
        sb.append("    try {\n      bean = (zenvizo.server.WebsvcEjb) ((").append(s.bean.getHome())
            .append(") createHome()).create();\n");
        // A failure to create the bean surfaces as a JAXRPCException from the constructor.
        sb.append("    } catch (Exception e) {\n      throw new javax.xml.rpc.JAXRPCException(e);\n    }\n  }\n}\n");
        compile(cls, sb.toString(), classes);
        return cls;
    }

    void compile(String cls, String source, File classes) throws Exception {
        // The source is written at its package path under classes, so "com.x.Calc_calc_Proxy"
        // becomes com/x/Calc_calc_Proxy.java.
        File src = new File(classes, cls.replace('.', File.separatorChar) + ".java");
        src.getParentFile().mkdirs();
        FileUtility.WriteFile(src, source.getBytes("UTF-8"));
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        if (javac == null) {
            throw new IllegalStateException("no Java compiler in this runtime");
        }
        // Class path order: the classes directory (module classes and earlier generated ones),
        // then the JVM class path, then each file in WEB-INF/lib.
        String cp = classes.getPath() + File.pathSeparator + System.getProperty("java.class.path");
        File[] jars = new File(classes.getParentFile(), "lib").listFiles();
        for (int i = 0; jars != null && i < jars.length; i++) {
            cp += File.pathSeparator + jars[i].getPath();
        }
        List<String> args = new ArrayList<String>(Arrays.asList("-classpath", cp, "-d", classes.getPath(), "-nowarn",
            "-proc:none", src.getPath()));
        // Diagnostics are captured and placed in the exception message instead of being printed.
        java.io.ByteArrayOutputStream err = new java.io.ByteArrayOutputStream();
        int rc = javac.run(null, null, err, args.toArray(new String[args.size()]));
        if (!debug) {
            // The source is removed whether or not compilation succeeded, unless debug is set.
            src.delete();
        }
        if (rc != 0) {
            throw new IOException(cls + ": " + err.toString());
        }
    }
}

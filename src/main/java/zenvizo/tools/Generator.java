/*
 * Turns EJB interfaces into Java source for proxy classes, writes the sources under the
 * destination path and compiles them with the platform compiler. process looks up each listed bean
 * and passes it to generate. generate loads the bean's home and object interfaces, picks a builder
 * by protocol, and stores each source under its fully qualified class name. Builders share small
 * helpers that spell types, signatures and throws clauses and emit the catch blocks. compile maps
 * each error diagnostic back to its class through the canonical file path. errorMessages is
 * rebuilt on every run and stays null until the first run.
 */
package zenvizo.tools;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import zenvizo.server.deploy.Bean;
import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.server.deploy.EjbJar;
import zenvizo.server.deploy.Entity;
import zenvizo.server.deploy.Session;
import zenvizo.server.deploy.Webservices;
import zenvizo.util.FileUtility;

/**
 * Generates and compiles the proxy classes of EJBs for a protocol:
 * <ul>
 * <li>local: <code>&lt;LocalHome&gt;_LOCAL</code> and <code>&lt;Local&gt;_LOCAL</code>;</li>
 * <li>jrmp: <code>&lt;Home&gt;_JRMP</code> and <code>&lt;Remote&gt;_JRMP</code>;</li>
 * <li>iiop: <code>&lt;Home&gt;_IIOP</code> and <code>&lt;Remote&gt;_IIOP</code>;</li>
 * <li>acp: the client stubs <code>&lt;Home&gt;AcpStub</code> and <code>&lt;Remote&gt;AcpStub</code>.</li>
 * </ul>
 * The server side classes hand each call to <code>execute(signature, arguments)</code> of their
 * base class; create methods call the matching ejbCreate, finders of entity beans the matching
 * ejbFind. Declared exceptions come back as they are, others wrapped as the protocol wants. The
 * classes are compiled into the destination path; compiler messages are kept by class name.
 */
public class Generator {

    /**
     * Only the four names checked in the constructor get here; generate chooses its branch from
     * this value.
     */
    String protocol;
    EjbJar ejbJar;
    String destinationPath;
    /**
     * Bean names looked up in ejbJar; null or empty means process writes and compiles nothing.
     */
    ArrayList ejbList;
    boolean verbose;
    boolean debug;
    /**
     * When false, the generated .java files are deleted after compiling, whether or not
     * compilation failed.
     */
    boolean keep;
    /**
     * Placed after the destination and before java.class.path on the compiler class path.
     */
    String classPath;
    /**
     * When null, process falls back to the thread's context class loader at run time.
     */
    ClassLoader classLoader;
    /**
     * Maps a class name to a String[] of compiler lines; each process call replaces it.
     */
    HashMap errorMessages;

    public Generator(String protocol) {
        // The comparison is case-sensitive, so "JRMP" is rejected here rather than reaching
        // generate.
        if (!"local".equals(protocol) && !"acp".equals(protocol) && !"jrmp".equals(protocol) && !"iiop".equals(protocol)) {
            throw new IllegalArgumentException("protocol " + protocol);
        }
        this.protocol = protocol;
    }

    public void setEjbJar(EjbJar j) {
        ejbJar = j;
    }

    public void setDestinationPath(String p) {
        destinationPath = p;
    }

    public void setEjbList(ArrayList l) {
        ejbList = l;
    }

    public void setVerbose(boolean b) {
        verbose = b;
    }

    public void setDebug(boolean b) {
        debug = b;
    }

    public void setKeep(boolean b) {
        keep = b;
    }

    public void setClassPath(String cp) {
        classPath = cp;
    }

    public void setClassLoader(ClassLoader cl) {
        classLoader = cl;
    }

    /**
     * @return class name to compiler lines of the last run, empty when all compiled.
     */
    public HashMap getErrorMessages() {
        return errorMessages;
    }

    /**
     * Synchronized so that two runs on one instance cannot interleave while each replaces and
     * fills errorMessages.
     */
    public synchronized void process() throws Exception {
        errorMessages = new HashMap();
        ClassLoader cl = (classLoader != null) ? classLoader : Thread.currentThread().getContextClassLoader();
        // Insertion order keeps files in generation order; a second source with the same class
        // name replaces the first.
        LinkedHashMap<String, String> sources = new LinkedHashMap<String, String>();
        // ejbJar must be set whenever the list is non-empty, or the lookup below fails.
        for (int i = 0; ejbList != null && i < ejbList.size(); i++) {
            String name = (String)ejbList.get(i);
            Bean b = ejbJar.getEjb(name);
            // An unknown name aborts the run before any file is written.
            if (b == null) {
                throw new IllegalArgumentException(name + ": no such bean");
            }
            generate(b, cl, sources);
        }
        // This happens when no listed bean has the interfaces the protocol needs; errorMessages
        // then stays empty.
        if (sources.isEmpty()) {
            return;
        }
        File dest = new File(destinationPath);
        ArrayList<File> files = new ArrayList<File>();
        HashMap<String, String> classOf = new HashMap<String, String>();
        for (Map.Entry<String, String> e : sources.entrySet()) {
            // For example, key "a.b.CartHome_JRMP" becomes dest/a/b/CartHome_JRMP.java.
            File f = new File(dest, e.getKey().replace('.', File.separatorChar) + ".java");
            f.getParentFile().mkdirs();
            FileUtility.WriteFile(f, e.getValue().getBytes("UTF-8"));
            files.add(f);
            // Canonical path as the key, because compile resolves each diagnostic's source to a
            // canonical path before looking it up.
            classOf.put(f.getCanonicalPath(), e.getKey());
            if (verbose) {
                System.err.println("Generator: " + f.getPath());
            }
        }
        // Compile errors do not throw; they land in errorMessages. An exception from compile skips
        // the deletion below.
        compile(files, dest, classOf);
        if (!keep) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    void compile(ArrayList<File> files, File dest, HashMap<String, String> classOf) throws IOException {
        // Returns null on a runtime that has no compiler; every class then gets a single
        // explanatory line.
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        if (javac == null) {
            for (String c : classOf.values()) {
                errorMessages.put(c, new String[] {"no Java compiler in this runtime"});
            }
            return;
        }
        // Destination comes first so each generated class finds its partner; a server home casts
        // to the object class made in the same run.
        StringBuilder cp = new StringBuilder(dest.getPath());
        if (classPath != null && classPath.length() > 0) {
            cp.append(File.pathSeparator).append(classPath);
        }
        cp.append(File.pathSeparator).append(System.getProperty("java.class.path"));
        // -proc:none turns off annotation processing; debug chooses between full debug info and
        // none.
        List<String> options = Arrays.asList("-classpath", cp.toString(), "-d", dest.getPath(), "-encoding", "UTF-8",
            "-proc:none", "-nowarn", debug ? "-g" : "-g:none");
        DiagnosticCollector<JavaFileObject> diag = new DiagnosticCollector<JavaFileObject>();
        StandardJavaFileManager fm = javac.getStandardFileManager(diag, null, null);
        try {
            // The boolean result of call() is ignored; success is judged only from the collected
            // diagnostics.
            javac.getTask(null, fm, diag, options, null, fm.getJavaFileObjectsFromFiles(files)).call();
        }
        finally {
            // The file manager is closed even if the task throws.
            fm.close();
        }
        HashMap<String, ArrayList<String>> lines = new HashMap<String, ArrayList<String>>();
        for (Diagnostic<? extends JavaFileObject> d : diag.getDiagnostics()) {
            // Warnings and notes are dropped; only errors are reported.
            if (d.getKind() != Diagnostic.Kind.ERROR) {
                continue;
            }
            String cls = "?";
            if (d.getSource() != null) {
                // A source outside the generated files is reported under its path, and a
                // diagnostic with no source under "?".
                String p = new File(d.getSource().toUri()).getCanonicalPath();
                cls = classOf.containsKey(p) ? classOf.get(p) : p;
            }
            ArrayList<String> l = lines.get(cls);
            if (l == null) {
                l = new ArrayList<String>();
                lines.put(cls, l);
            }
            // The line number is Diagnostic.NOPOS (-1) when the error has no position.
            l.add("line " + d.getLineNumber() + ": " + d.getMessage(null));
        }
        for (Map.Entry<String, ArrayList<String>> e : lines.entrySet()) {
            // Lines become String[] to match the form used when there is no compiler.
            errorMessages.put(e.getKey(), e.getValue().toArray(new String[e.getValue().size()]));
        }
    }

    // ---------------------------------------------------------------- sources

    void generate(Bean b, ClassLoader cl, Map<String, String> sources) throws ClassNotFoundException {
        // Entity beans get entity base classes, and only their finders are served.
        boolean entity = b instanceof Entity;
        if ("local".equals(protocol)) {
            // A bean without a local home is skipped without error under the local protocol.
            if (b.getLocalHome() == null) {
                return;
            }
            // A missing interface class throws ClassNotFoundException, which aborts the whole run.
            Class home = cl.loadClass(b.getLocalHome());
            Class obj = cl.loadClass(b.getLocal());
            sources.put(b.getLocalHome() + "_LOCAL", serverHome(home, obj, "_LOCAL", "zenvizo.server.LocalHome", entity, true));
            sources.put(b.getLocal() + "_LOCAL", serverObject(home, obj, "_LOCAL",
                entity ? "zenvizo.server.LocalEntity" : "zenvizo.server.LocalExecution"));
            return;
        }
        // A bean without a remote home produces nothing for acp, jrmp or iiop.
        if (b.getHome() == null) {
            return;
        }
        Class home = cl.loadClass(b.getHome());
        Class obj = cl.loadClass(b.getRemote());
        if ("acp".equals(protocol)) {
            sources.put(b.getHome() + "AcpStub", acpHome(home, obj, entity, b));
            sources.put(b.getRemote() + "AcpStub", acpObject(obj));
        }
        else if ("jrmp".equals(protocol)) {
            sources.put(b.getHome() + "_JRMP", serverHome(home, obj, "_JRMP", "zenvizo.server.JrmpHome", entity, false));
            // a bean serving a web service takes the SOAP message context through JrmpWebsvc
            sources.put(b.getRemote() + "_JRMP", serverObject(home, obj, "_JRMP", entity ? "zenvizo.server.JrmpEntity"
                : webService(b, cl) ? "zenvizo.server.JrmpWebsvc" : "zenvizo.server.JrmpExecution"));
        }
        else {
            // The constructor limits protocol to four values, so this branch means iiop.
            sources.put(b.getHome() + "_IIOP", serverHome(home, obj, "_IIOP", "zenvizo.server.IiopHome", entity, false));
            sources.put(b.getRemote() + "_IIOP", serverObject(home, obj, "_IIOP",
                entity ? "zenvizo.server.IiopEntity" : "zenvizo.server.IiopExecution"));
        }
    }

    /**
     * @return whether a webservices.xml of the module links a port component to the bean.
     */
    static boolean webService(Bean b, ClassLoader cl) {
        // Scans every META-INF/webservices.xml visible to the loader; any exception ends the scan
        // with false.
        try {
            java.util.Enumeration<java.net.URL> e = cl.getResources("META-INF/webservices.xml");
            while (e.hasMoreElements()) {
                java.io.InputStream in = e.nextElement().openStream();
                try {
                    // read as the deployment reads it: a port component of the bean's endpoint
                    // interface whose service-impl-bean names the bean
                    Object ws = DeployDescriptor.createObject(in.readAllBytes(), null);
                    // Only Session beans can match; other bean kinds always yield false.
                    if (b instanceof Session && ws instanceof Webservices && ((Webservices) ws)
                        .getPortComponent(((Session) b).getServiceEndpoint(), b.getEjbName()) != null) {
                        return true;
                    }
                }
                finally {
                    // Each descriptor stream is closed before the next one is opened.
                    in.close();
                }
            }
        }
        catch (Exception x) {
        }
        return false;
    }

    static String pkg(String cls) {
        // Null for a class in the default package, so header then writes no package clause.
        int i = cls.lastIndexOf('.');
        return (i < 0) ? null : cls.substring(0, i);
    }

    static String simple(String cls) {
        // With no dot, lastIndexOf gives -1, so the whole name is returned.
        return cls.substring(cls.lastIndexOf('.') + 1);
    }

    static StringBuilder header(String cls) {
        StringBuilder sb = new StringBuilder();
        if (pkg(cls) != null) {
            sb.append("package ").append(pkg(cls)).append(";\n\n");
        }
        sb.append("// Generated by zenvizo.tools.Generator.\n");
        return sb;
    }

    /** Source spelling of a type. */
    static String type(Class c) {
        // Canonical names write nested types with dots and arrays as "int[]", as source code
        // needs.
        return c.getCanonicalName();
    }

    /** Signature spelling of a method, as the containers name methods. */
    static String signature(String name, Class[] pars) {
        // Uses binary names for components, so (String, int[][]) gives
        // "name(java.lang.String,int[][])" and a nested type keeps its '$'.
        StringBuilder sb = new StringBuilder(name).append('(');
        for (int i = 0; i < pars.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            Class p = pars[i];
            int dims = 0;
            while (p.isArray()) {
                p = p.getComponentType();
                dims++;
            }
            sb.append(p.getName());
            for (int k = 0; k < dims; k++) {
                sb.append("[]");
            }
        }
        return sb.append(')').toString();
    }

    /** The methods an interface adds to the given EJB base interfaces, sorted for stable output. */
    static Method[] own(Class intf, String... bases) {
        // Methods are skipped by their declaring interface, so getHandle or remove from the EJB
        // bases never get generated; static methods are skipped too.
        HashSet<String> skip = new HashSet<String>(Arrays.asList(bases));
        ArrayList<Method> l = new ArrayList<Method>();
        Method[] m = intf.getMethods();
        for (int i = 0; i < m.length; i++) {
            if (skip.contains(m[i].getDeclaringClass().getName()) || Modifier.isStatic(m[i].getModifiers())) {
                continue;
            }
            l.add(m[i]);
        }
        // Sorting by signature gives the same source on every run, whatever order getMethods
        // returns.
        l.sort((a, b) -> signature(a.getName(), a.getParameterTypes()).compareTo(signature(b.getName(), b.getParameterTypes())));
        return l.toArray(new Method[l.size()]);
    }

    static String params(Class[] pars) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pars.length; i++) {
            // Parameters are named p0, p1..., the same names args uses in the forwarding calls.
            sb.append(i > 0 ? ", " : "").append(type(pars[i])).append(" p").append(i);
        }
        return sb.toString();
    }

    static String args(Class[] pars) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pars.length; i++) {
            sb.append(i > 0 ? ", " : "").append('p').append(i);
        }
        return sb.toString();
    }

    /** Opens a public method: return type, name, parameters p0, p1... and throws clause. */
    static void method(StringBuilder sb, Class ret, String name, Class[] pars, Class[] ex) {
        sb.append("  public ").append(type(ret)).append(' ').append(name).append('(').append(params(pars)).append(')')
            .append(throwsClause(ex)).append(" {\n");
    }

    /** The bean method behind a create or find method of a home: ejbCreate..., ejbFind.... */
    static String ejbMethod(String n) {
        // "findByPrimaryKey" becomes "ejbFindByPrimaryKey"; "createWithId" becomes
        // "ejbCreateWithId".
        return "ejb" + Character.toUpperCase(n.charAt(0)) + n.substring(1);
    }

    static String throwsClause(Class[] ex) {
        // No declared exceptions gives no throws clause at all.
        if (ex.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder(" throws ");
        for (int i = 0; i < ex.length; i++) {
            sb.append(i > 0 ? ", " : "").append(type(ex[i]));
        }
        return sb.toString();
    }

    /**
     * Pairs each primitive's name with its wrapper class, used to unbox Object results.
     */
    static final String[][] BOXES = {
        {"boolean", "Boolean"}, {"byte", "Byte"}, {"char", "Character"}, {"short", "Short"},
        {"int", "Integer"}, {"long", "Long"}, {"float", "Float"}, {"double", "Double"}};

    /** Expression turning an Object r into the return type. */
    static String unbox(Class t, String r) {
        // void is primitive but not in the table, so it falls through to a cast; callers leave out
        // the return for void methods.
        if (t.isPrimitive()) {
            for (int i = 0; i < BOXES.length; i++) {
                if (BOXES[i][0].equals(t.getName())) {
                    // For int and r this yields "((Integer)r).intValue()".
                    return "((" + BOXES[i][1] + ")" + r + ")." + t.getName() + "Value()";
                }
            }
        }
        return "(" + type(t) + ")" + r;
    }

    /**
     * The catch of a generated call: declared exceptions (subclasses first) rethrown, then the
     * wrapping of the rest.
     */
    static void rethrow(StringBuilder sb, Class[] declared, String wrap) {
        ArrayList<Class> ex = new ArrayList<Class>(Arrays.asList(declared));
        // A superclass sorts after its subclass, so FileNotFoundException is tested before
        // IOException; unrelated classes keep their declared order.
        ex.sort((a, b) -> a.isAssignableFrom(b) ? 1 : b.isAssignableFrom(a) ? -1 : 0);
        sb.append("    } catch (Exception e) {\n");
        for (Class c : ex) {
            // A declared Exception rethrows everything unchanged and ends the catch, leaving out
            // the wrap.
            if (c == Exception.class) {
                sb.append("      throw e;\n    }\n");
                return;
            }
            sb.append("      if (e instanceof ").append(type(c)).append(") throw (").append(type(c)).append(") e;\n");
        }
        // EJBException passes through unwrapped before the protocol's wrapping of the rest.
        sb.append("      if (e instanceof javax.ejb.EJBException) throw (javax.ejb.EJBException) e;\n");
        sb.append("      ").append(wrap).append("\n    }\n");
    }

    /**
     * The object class on the server side: each business method, then one ejbCreate/ejbFind per
     * create/find method of the home.
     */
    String serverObject(Class home, Class obj, String suffix, String base) {
        // Same class name that serverHome casts createEJBObject to, so the two sources must match.
        String cls = obj.getName() + suffix;
        StringBuilder sb = header(cls);
        sb.append("public class ").append(simple(cls)).append(" extends ").append(base).append(" implements ")
            .append(type(obj)).append(" {\n\n");
        // Both remote and local bases are skipped, so one list serves every suffix.
        Method[] m = own(obj, "javax.ejb.EJBObject", "javax.ejb.EJBLocalObject", "java.rmi.Remote");
        for (int i = 0; i < m.length; i++) {
            // Business methods go to execute under their own name.
            call(sb, m[i].getName(), m[i].getParameterTypes(), m[i].getReturnType(), m[i].getExceptionTypes(),
                m[i].getName(), "    return " + unbox(m[i].getReturnType(), "r") + ";\n");
        }
        Method[] h = own(home, "javax.ejb.EJBHome", "javax.ejb.EJBLocalHome", "java.rmi.Remote");
        for (int i = 0; i < h.length; i++) {
            String n = h[i].getName();
            // Each create or find method of the home adds an ejbCreate or ejbFind method returning
            // Object; the generated home calls it on the new object.
            if (n.startsWith("create") || n.startsWith("find")) {
                String ejb = ejbMethod(n);
                call(sb, ejb, h[i].getParameterTypes(), Object.class, h[i].getExceptionTypes(), ejb, "    return r;\n");
            }
        }
        sb.append("}\n");
        return sb.toString();
    }

    /** One method forwarding to execute(signature, arguments). */
    static void call(StringBuilder sb, String name, Class[] pars, Class ret, Class[] ex, String target, String ok) {
        method(sb, ret, name, pars, ex);
        // No parameters sends null rather than an empty array.
        sb.append("    Object[] a = ").append(pars.length == 0 ? "null" : "new Object[] {" + args(pars) + "}").append(";\n");
        // For example, target "ejbCreate" with a String parameter sends
        // "ejbCreate(java.lang.String)".
        sb.append("    Object r;\n    try {\n      r = execute(\"").append(signature(target, pars)).append("\", a);\n");
        rethrow(sb, ex, "throw new javax.ejb.EJBException(e);");
        // For void methods r is assigned but nothing is returned.
        if (ret != void.class) {
            sb.append(ok);
        }
        sb.append("  }\n\n");
    }

    /**
     * The home on the server side: create makes an object, runs its ejbCreate and (remote)
     * exports it; an entity finder gives the object bound by ejbFind, or the collection of them.
     */
    String serverHome(Class home, Class obj, String suffix, String base, boolean entity, boolean local) {
        String cls = home.getName() + suffix;
        String impl = obj.getName() + suffix;
        StringBuilder sb = header(cls);
        sb.append("public class ").append(simple(cls)).append(" extends ").append(base).append(" implements ")
            .append(type(home)).append(local ? "" : ", zenvizo.server.ObjectHandle").append(" {\n\n");
        Method[] h = own(home, "javax.ejb.EJBHome", "javax.ejb.EJBLocalHome", "java.rmi.Remote");
        for (int i = 0; i < h.length; i++) {
            Method m = h[i];
            String n = m.getName();
            Class[] pars = m.getParameterTypes();
            Class ret = m.getReturnType();
            Class[] ex = m.getExceptionTypes();
            boolean create = n.startsWith("create");
            boolean find = n.startsWith("find");
            method(sb, ret, n, pars, ex);
            // Home business methods, and finders on session homes, get a body that only throws.
            if (!create && !(find && entity)) {
                // home business methods are not served by these homes
                sb.append("    throw new javax.ejb.EJBException(\"").append(n).append(": not supported\");\n  }\n\n");
                continue;
            }
            String ejb = ejbMethod(n);
            sb.append("    try {\n");
            // Each create or find works on a fresh object from createEJBObject, cast to the class
            // serverObject generates.
            sb.append("      ").append(impl).append(" o = (").append(impl).append(") createEJBObject();\n");
            sb.append("      Object r = o.").append(ejb).append('(').append(args(pars)).append(");\n");
            // A multi-object finder returns the Collection from ejbFind as it is, or wraps it as
            // an Enumeration.
            if (find && (Collection.class.isAssignableFrom(ret) || ret == java.util.Enumeration.class)) {
                sb.append("      java.util.Collection c = (java.util.Collection) r;\n");
                sb.append("      return ").append(ret == java.util.Enumeration.class ? "java.util.Collections.enumeration(c)" : "c")
                    .append(";\n");
            }
            else {
                if (find) {
                    // A single-object finder with a null result throws ObjectNotFoundException;
                    // otherwise it returns the object, not r.
                    sb.append("      if (r == null) throw new javax.ejb.ObjectNotFoundException(\"").append(n).append("\");\n");
                }
                // Only remote homes export, and only created objects; entity finder results are
                // returned unexported.
                if (!local && (create || !entity)) {
                    sb.append("      export(o);\n");
                }
                sb.append("      return o;\n");
            }
            // Uses the same rethrow rules as the object methods, wrapping the rest in
            // EJBException.
            rethrow(sb, ex, "throw new javax.ejb.EJBException(e);");
            sb.append("  }\n\n");
        }
        sb.append("}\n");
        return sb.toString();
    }

    /** The ACP home stub of the client side. */
    String acpHome(Class home, Class obj, boolean entity, Bean b) {
        String cls = home.getName() + "AcpStub";
        String stub = obj.getName() + "AcpStub";
        // Entities and stateful sessions both leave stateless false.
        boolean stateless = false;
        if (b instanceof zenvizo.server.deploy.Session) {
            stateless = "Stateless".equals(((zenvizo.server.deploy.Session)b).getSessionType());
        }
        StringBuilder sb = header(cls);
        sb.append("public class ").append(simple(cls)).append(" extends zenvizo.client.AcpEJBHome implements ")
            .append(type(home)).append(" {\n\n");
        sb.append("  public ").append(simple(cls)).append("(String urlName) {\n");
        sb.append("    setUrl(urlName);\n");
        sb.append("    setHomeInterface(\"").append(home.getName()).append("\");\n");
        sb.append("    setRemoteInterface(\"").append(obj.getName()).append("\");\n");
        // Any non-entity bean is marked as a session.
        sb.append("    setSession(").append(!entity).append(");\n");
        sb.append("    setStateless(").append(stateless).append(");\n  }\n\n");
        // Local bases are not skipped here, since ACP stubs are built only from remote interfaces.
        Method[] h = own(home, "javax.ejb.EJBHome", "java.rmi.Remote");
        for (int i = 0; i < h.length; i++) {
            Method m = h[i];
            String n = m.getName();
            Class[] pars = m.getParameterTypes();
            Class ret = m.getReturnType();
            Class[] ex = m.getExceptionTypes();
            // Create and find calls go out under their ejb names; home business methods go out
            // under their own names.
            String ejb = (n.startsWith("create") || n.startsWith("find")) ? ejbMethod(n) : n;
            method(sb, ret, n, pars, ex);
            acpArgs(sb, pars);
            // Sends the plain method name with the parameter classes t, not a signature string.
            sb.append("    Object r;\n    try {\n      r = execute(url, \"").append(ejb).append("\", t, a);\n");
            rethrow(sb, ex, "throw new java.rmi.RemoteException(\"\", e);");
            // The home handle is fetched after the call, and a RemoteException here becomes
            // EJBException.
            sb.append("    zenvizo.client.AcpHomeHandle h;\n");
            sb.append("    try {\n      h = (zenvizo.client.AcpHomeHandle) getHomeHandle();\n");
            sb.append("    } catch (java.rmi.RemoteException e) {\n      throw new javax.ejb.EJBException(e);\n    }\n");
            // Builds the object stub from the objectHandle field and the home's connection, then
            // clears objectHandle so no handle from this call is left for the next one.
            if (ret == obj) {
                sb.append("    ").append(stub).append(" o = new ").append(stub)
                    .append("(objectHandle, h, connection, interact, rfact);\n");
                sb.append("    objectHandle = null;\n    return o;\n");
            }
            else if (Collection.class.isAssignableFrom(ret) || ret == java.util.Enumeration.class) {
                // Each element of the collection is cast to String and becomes the first argument
                // of a new object stub.
                sb.append("    java.util.ArrayList l = new java.util.ArrayList();\n");
                sb.append("    for (java.util.Iterator it = ((java.util.Collection) r).iterator(); it.hasNext();) {\n");
                sb.append("      l.add(new ").append(stub).append("((String) it.next(), h, connection, interact, rfact));\n    }\n");
                sb.append("    return ").append(ret == java.util.Enumeration.class ? "java.util.Collections.enumeration(l)" : "l")
                    .append(";\n");
            }
            else if (ret != void.class) {
                // Any other non-void result is unboxed or cast to the declared type.
                sb.append("    return ").append(unbox(ret, "r")).append(";\n");
            }
            sb.append("  }\n\n");
        }
        sb.append("}\n");
        return sb.toString();
    }

    static void acpArgs(StringBuilder sb, Class[] pars) {
        if (pars.length == 0) {
            // Without parameters both the type and the argument arrays are null.
            sb.append("    Class[] t = null;\n    Object[] a = null;\n");
            return;
        }
        sb.append("    Class[] t = new Class[] {");
        for (int i = 0; i < pars.length; i++) {
            // For example, int and String[] give "int.class, java.lang.String[].class".
            sb.append(i > 0 ? ", " : "").append(type(pars[i])).append(".class");
        }
        sb.append("};\n    Object[] a = new Object[] {").append(args(pars)).append("};\n");
    }

    /** The ACP object stub of the client side. */
    String acpObject(Class obj) {
        String cls = obj.getName() + "AcpStub";
        StringBuilder sb = header(cls);
        sb.append("public class ").append(simple(cls)).append(" extends zenvizo.client.AcpEJBObject implements ")
            .append(type(obj)).append(" {\n\n");
        // Two constructors: the plain one, and the one the home stub uses to pass its connection,
        // interaction and record factory.
        sb.append("  public ").append(simple(cls)).append("(String urlName, zenvizo.client.AcpHomeHandle handle) {\n");
        sb.append("    super(urlName, handle);\n  }\n\n");
        sb.append("  public ").append(simple(cls)).append("(String urlName, zenvizo.client.AcpHomeHandle handle,")
            .append(" zenvizo.connector.AcpConnection conn, javax.resource.cci.Interaction interact,")
            .append(" zenvizo.connector.AcpRecordFactory factory) {\n");
        sb.append("    super(urlName, handle);\n    this.connection = conn;\n    this.interact = interact;\n")
            .append("    this.rfact = factory;\n  }\n\n");
        // Only remote bases are skipped, as with the home stub.
        Method[] m = own(obj, "javax.ejb.EJBObject", "java.rmi.Remote");
        for (int i = 0; i < m.length; i++) {
            Class[] pars = m[i].getParameterTypes();
            Class ret = m[i].getReturnType();
            Class[] ex = m[i].getExceptionTypes();
            method(sb, ret, m[i].getName(), pars, ex);
            acpArgs(sb, pars);
            // Sends the plain method name with the parameter classes t; declared exceptions pass
            // through and others become RemoteException.
            sb.append("    Object r;\n    try {\n      r = execute(getUrl(), \"").append(m[i].getName()).append("\", t, a);\n");
            rethrow(sb, ex, "throw new java.rmi.RemoteException(\"\", e);");
            if (ret != void.class) {
                sb.append("    return ").append(unbox(ret, "r")).append(";\n");
            }
            sb.append("  }\n\n");
        }
        sb.append("}\n");
        return sb.toString();
    }
}

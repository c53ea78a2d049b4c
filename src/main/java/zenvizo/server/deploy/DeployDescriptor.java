/*
 * Loads and writes deployment descriptors for expanded module directories, builds class path lists
 * and modification times for deployed modules, and creates and parses target module ids. load
 * turns a container name, a file: URL or a base-relative path into a directory. It reads the
 * META-INF or WEB-INF descriptor through FastObjectLoader under a per-path read lock, fills in
 * missing module ids and writes them back through saveInMetaInf. Paths under sysDir are passed to
 * systemLoad before any file checks. Path handling shares the static zenvizoBase read from system
 * properties when the class loads, and file access goes through the path-keyed LockSet map.
 * Parsing shares one XMLJava converter, which createObject synchronizes on.
 */
package zenvizo.server.deploy;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import zenvizo.convert.BinaryHex;
import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLJava;
import zenvizo.server.Manager;
import zenvizo.server.deploy.runtime.EnterpriseApplication;
import zenvizo.server.deploy.runtime.ZenvizoEa;
import zenvizo.server.deploy.runtime.ZenvizoRa;
import zenvizo.server.deploy.runtime.RtConnector;
import zenvizo.server.deploy.runtime.RtJar;
import zenvizo.util.DeploymentException;
import zenvizo.util.FastObjectLoader;
import zenvizo.util.FileContent;

import tyrex.concurrency.LockMode;
import tyrex.concurrency.LockNotHeldException;
import tyrex.concurrency.LockSet;
import tyrex.concurrency.LockSetFactory;
import tyrex.concurrency.engine.TyrexLockSetFactory;

/**
 *
 * A class encapsulating all file IO that supports deployment descriptabors
 * 
 */
public class DeployDescriptor {

    /**
     * Copied into converter._debug_ once by the static initializer, so changing it afterwards does
     * not reach the converter.
     */
    public static boolean debug = false;

    /** Locks for file io multithreaded access */
    static HashMap locks = new HashMap();

    /**
     * Creates the single LockSet that getLock stores for each new path key.
     */
    static LockSetFactory lockFactory = new TyrexLockSetFactory();

    /**
     * Monitor held by both getLock and removeLock around every access to locks, since HashMap is
     * not synchronized.
     */
    static Object lockSynchro = new Object();

    /**
     * Set by systemLoad to the descriptor path before loading, and by load to path plus name when
     * directory loading fails, so it names the descriptor of the latest system load or failure.
     */
    public static String lastPath;

    /**
     * Base directory from the zenvizo.base property with '/' turned into the platform separator;
     * relative module paths are prefixed with it throughout this class.
     */
    public static String zenvizoBase;

    /**
     * Read from zenvizo.home and normalized the same way as zenvizoBase.
     */
    public static String zenvizoHome;

    /**
     * Relative '/' prefix of system modules; systemLoad serves only these paths, and
     * getApplicationClassPath returns an empty list for them.
     */
    static final String sysDir = "zenvizo/server/system";

    /**
     * Mixed into every target module id. createTargetModuleId() advances it under the class lock
     * and wraps from Short.MAX_VALUE to 0, so up to 32768 ids made in one millisecond still
     * differ.
     */
    static volatile short count = 0;

    /** XML converter to be used for deployment descriptor loading */
    public static XMLJava converter = new XMLJava();

    static {
        // The converter is configured once here, before any descriptor is parsed, and these
        // settings apply to every later createObject call.
        converter.setFormat("map.method=ejb-method");
        converter.setFormat("package.1=zenvizo.server.deploy");
        converter.setFormat("package.2=zenvizo.server.deploy.runtime");
        converter._debug_ = debug;
        zenvizoBase = System.getProperty("zenvizo.base");
        zenvizoHome = System.getProperty("zenvizo.home");
        // If zenvizo.base or zenvizo.home is unset, replace throws a NullPointerException that is
        // swallowed. The fields then keep the values read above, possibly null. Several methods
        // below call startsWith(zenvizoBase) and throw if it is null.
        try { // Normalize separators of the base and home properties
            System.setProperty("zenvizo.base",
                    zenvizoBase.replace('/', File.separatorChar));
            System.setProperty("zenvizo.home",
                    zenvizoHome.replace('/', File.separatorChar));
            // Reading the properties back keeps the fields equal to what other code reading the
            // system properties sees.
            zenvizoBase = System.getProperty("zenvizo.base");
            zenvizoHome = System.getProperty("zenvizo.home");
        } catch (Exception x) {
        }
    }

    /**
     * Loads deployment descriptor with the specified path and name.
     * @param container If present, its name without extension is used as
     *        the first part of the path.
     * @param path Path of the module directory.
     *        It can bean absolut path or relative to zenvizo base directory.
     * @param name Name of the descriptor, like ejb-jar.xml, zenvizo-container.xml,
     *        web.xml, etc.
     * @throws IllegalArgumentException If the path is not a readable directory.
     * @throws Exception If something is wrong.
     */
    public static Object load(String container, String path, String name)
            throws Exception {
        // System modules are answered here, before any container or base handling; systemLoad
        // returns null for every other path.
        Object syso = systemLoad(path, name);
        if (syso != null)
            return syso;

        // With a container the path is rewritten below the container's expanded directory;
        // "apps/bank.ear" with path "ejb1" becomes zenvizoBase/apps/bank/ejb1.
        if (container != null)
            path = getDeflatedPath(container, path);

        // If path is in the format
        // "file:/X:/JSERV280/servers/wombat/modules/HelloWorldOne.jar"
        if (path.startsWith("file:")) {
            // A malformed URL throws here, before any lock is taken.
            URL url = new java.net.URL(path);
            path = url.getFile(); // Now it is "X:/JSERV280/servers/wombat/modules/HelloWorldOne.jar"
        }

        // If filePath not absolute, but still have zenvizoBase...
        File fc = new File(path);
        // An absolute path is kept as it is, even when it lies outside zenvizoBase.
        if (!fc.isAbsolute() && zenvizoBase != null
                && (!path.startsWith(zenvizoBase))) { // and it doesn't have a zenvizo base
            StringBuffer sb = new StringBuffer(zenvizoBase);
            sb.append(File.separatorChar).append(path);
            path = sb.toString();
        }

        // Rebuilt because the path may have been prefixed above.
        fc = new File(path);
        if (!fc.exists() || !fc.canRead())
            throw new java.lang.IllegalArgumentException("Can't load from "
                    + path);

        // Only directories are loaded. A readable plain file, such as a .jar, falls through to the
        // IllegalArgumentException at the end.
        if (fc.isDirectory()) { // Loading from the directory
            // The read lock is keyed by the resolved path string, so loads of the same directory
            // spelled the same way share one LockSet.
            LockSet ioLock = getLock(path);
            ioLock.lock(LockMode.Read);
            try {
                Object o = loadFromDirectory(path, name);
                boolean save = false;
                RtConnector[] rtc = null;
                EnterpriseApplication[] ea = null;
                // A descriptor is either one EnterpriseApplication or a ZenvizoEa holding an
                // array; both become an array so that ids are checked in one loop.
                if (o instanceof EnterpriseApplication) {
                    ea = new EnterpriseApplication[1];
                    ea[0] = (EnterpriseApplication) o;
                } else if (o instanceof ZenvizoEa) {
                    ZenvizoEa jea = (ZenvizoEa) o;
                    ea = jea.getEnterpriseApplication();
                }
                if (ea != null) {
                    for (int i = 0; i < ea.length; i++) {
                        // Each application records the resolved directory it was loaded from.
                        ea[i].setPath(path);
                        // A missing id is replaced by a new one and marks the descriptor for
                        // rewriting, so that the id is stored in zenvizo-ea.xml and reused on the
                        // next load.
                        if (ea[i].getModuleId() == null) {
                            ea[i].setModuleId(createTargetModuleId());
                            save = true;
                        }
                        if (ea[i].needsSave())
                            save = true;
                    }
                    // With zenvizo.connector.standalone set to any value nothing is written. Ids
                    // assigned above then live only in memory, and a new id is made on each load.
                    if (save
                            && System.getProperty("zenvizo.connector.standalone") == null) { // Need to write changes in
                                                                                            // zenvizo-ea.xml
                        saveInMetaInf(path, "zenvizo-ea.xml", o);
                        // After the rewrite, the META-INF path of name is passed to
                        // FastObjectLoader.reset, and each application then gets the current time
                        // as its last modification.
                        resetFromDirectory(path, name);
                        for (int i = 0; i < ea.length; i++) // We need it to clear modified flag
                            ea[i].setLastModified(System.currentTimeMillis());
                    }
                }
                // Connector descriptors follow the same pattern, with a single RtConnector or a
                // ZenvizoRa array, missing ids filled in and zenvizo-ra.xml rewritten; save keeps
                // any value set by the application pass.
                if (o instanceof RtConnector) {
                    rtc = new RtConnector[1];
                    rtc[0] = (RtConnector) o;
                } else if (o instanceof ZenvizoRa) {
                    rtc = ((ZenvizoRa) o).getRtConnector();
                }
                if (rtc != null) {
                    for (int i = 0; i < rtc.length; i++) {
                        if (rtc[i].getModuleId() == null) {
                            rtc[i].setModuleId(createTargetModuleId());
                            save = true;
                        }
                    }
                    if (save
                            && System.getProperty("zenvizo.connector.standalone") == null) { // Need to write changes in
                                                                                            // zenvizo-ra.xml
                        saveInMetaInf(path, "zenvizo-ra.xml", o);
                        resetFromDirectory(path, name);
                        for (int i = 0; i < rtc.length; i++) // We need it to clear modified flag
                            rtc[i].setLastModified(System.currentTimeMillis());
                    }
                }
                // The read lock is released before returning. LockNotHeldException is ignored so
                // that a release problem does not hide the loaded object.
                try {
                    ioLock.unlock(LockMode.Read);
                } catch (LockNotHeldException cx) {
                }
                return o;
            } catch (Exception x) {
                // On failure the path's LockSet entry is dropped through removeLock before the
                // held read lock is released.
                removeLock(path);
                try {
                    ioLock.unlock(LockMode.Read);
                } catch (LockNotHeldException cx) {
                }
                // lastPath names the failing descriptor. Path "/jb/apps/ea1" with name
                // "zenvizo-ea.xml" gives "/jb/apps/ea1/zenvizo-ea.xml"; a '/' in path selects '/'
                // as the joining character, otherwise the platform separator is used.
                StringBuffer which = new StringBuffer();
                if (path != null) {
                    which.append(path);
                    if (path.indexOf('/') != -1)
                        which.append('/');
                    else
                        which.append(File.separatorChar);
                }
                which.append(name);
                lastPath = which.toString();
                DeploymentException dx = new DeploymentException(which
                        .toString(), x);

                dx.initCause(x);
                throw x;
            }
        }
        // Reached when the resolved path exists and is readable but is not a directory.
        throw new IllegalArgumentException("Can't load from " + path);
    }

    /**
     * Writes obj as XML to the exact file path under that path's write lock. canWrite is false for
     * a missing file, so the file must already exist, otherwise FileNotFoundException is thrown.
     */
    public static void save(String path, Object obj) throws Exception {
        File fc = new File(path);
        if (!fc.canWrite())
            throw new FileNotFoundException(path);

        LockSet ioLock = getLock(path);
        ioLock.lock(LockMode.Write);
        try {
            // Uses a fresh JavaXML for each call rather than the shared reading converter, so no
            // synchronization is done here.
            JavaXML conv = new JavaXML();
            conv.setFormat("allow-java-encodings=false");
            conv.setFormat("class-comments=false");
            String content = (String) conv.convert(obj);
            // FileWriter truncates the file and writes with the platform default charset; the
            // finally block closes it even when write fails.
            BufferedWriter wr = new BufferedWriter(new FileWriter(path));
            try {
                wr.write(content, 0, content.length());
            } finally {
                wr.close();
            }
        } finally {
            try {
                // The write lock is released in every case, and a LockNotHeldException is ignored.
                ioLock.unlock(LockMode.Write);
            } catch (LockNotHeldException cx) {
            }
        }
    }

    /**
     * Generates the deployment descriptor in the META-INF directory.
     */
    public static void saveInMetaInf(String path, String name, Object obj)
            throws Exception {
        // If path is in the format
        // "file:/X:/JSERV280/servers/wombat/modules/HelloWorldOne.jar"
        if (path.startsWith("file:")) {
            URL url = new java.net.URL(path);
            path = url.getFile(); // Now it is "X:/JSERV280/servers/wombat/modules/HelloWorldOne.jar"
        }

        // If we have zenvizoBase...
        if ((zenvizoBase != null) && (!path.startsWith(zenvizoBase))) { // and it doesn't have a zenvizo base
            // Unlike load, there is no isAbsolute check, so any path that does not start with
            // zenvizoBase gets the prefix.
            StringBuffer sb = new StringBuffer(zenvizoBase);
            sb.append(File.separatorChar).append(path);
            path = sb.toString();
        }

        // META-INF must already exist as a writable directory. Only the upper-case name is
        // accepted here, while loading also tries meta-inf.
        StringBuffer sb = new StringBuffer(path);
        sb.append(File.separatorChar).append("META-INF");
        File fc = new File(sb.toString());
        if (!fc.exists() || !fc.canWrite() || !fc.isDirectory())
            throw new FileNotFoundException(path);

        // The write lock is keyed by the prefixed path, so it matches a read lock from load only
        // when both produced the same string.
        LockSet ioLock = getLock(path);
        ioLock.lock(LockMode.Write);
        try {
            JavaXML conv = new JavaXML();
            // ejbJar is always left out of zenvizo-ea.xml. rtConnector is written only if at least
            // one application has one, so an empty application array excludes it too.
            if (obj instanceof ZenvizoEa) {
                conv.setFormat("exclude=ejbJar");
                ZenvizoEa jea = (ZenvizoEa) obj;
                EnterpriseApplication[] ea = jea.getEnterpriseApplication();
                boolean dont = true;
                for (int i = 0; i < ea.length; i++) {
                    if (ea[i].hasRtConnector()) {
                        dont = false;
                        break;
                    }
                }
                if (dont) {
                    conv.setFormat("exclude=rtConnector");
                }
            }
            conv.setFormat("allow-java-encodings=false");
            conv.setFormat("class-comments=false");
            // The file name is appended only after conversion, so a conversion error leaves the
            // existing descriptor file untouched.
            String content = (String) conv.convert(obj);
            sb.append(File.separatorChar).append(name);
            BufferedWriter wr = new BufferedWriter(new FileWriter(sb
                    .toString()));
            try {
                wr.write(content, 0, content.length());
            } finally {
                wr.close();
            }
        } finally {
            try {
                ioLock.unlock(LockMode.Write);
            } catch (LockNotHeldException cx) {
            }
        }
    }

    /**
     * Picks META-INF/name under path, or meta-inf/name when the upper-case file is missing, and
     * passes that path to FastObjectLoader.reset. The lower-case path is used even if it does not
     * exist either, and web.xml gets no WEB-INF handling here.
     */
    public static void resetFromDirectory(String path, String name)
            throws Exception {
        StringBuffer sb = new StringBuffer(path);
        sb.append(File.separatorChar).append("META-INF")
                .append(File.separatorChar).append(name);
        File fc = new File(sb.toString());
        if (!fc.exists()) {
            sb = new StringBuffer(path);
            sb.append(File.separatorChar).append("meta-inf")
                    .append(File.separatorChar).append(name);
        }
        FastObjectLoader.reset(sb.toString());
    }

    /**
     * Builds path/WEB-INF/web.xml for web.xml in any letter case and path/META-INF/name otherwise.
     * When that file is missing it uses the lower-case web-inf or meta-inf directory instead, then
     * loads the result through FastObjectLoader.
     */
    private static Object loadFromDirectory(String path, String name)
            throws Exception {
        StringBuffer sb = new StringBuffer(path);
        if ("web.xml".equalsIgnoreCase(name))
            sb.append(File.separatorChar).append("WEB-INF");
        else
            sb.append(File.separatorChar).append("META-INF");
        sb.append(File.separatorChar).append(name);
        File fc = new File(sb.toString());
        if (!fc.exists()) {
            sb = new StringBuffer(path);
            if ("web.xml".equalsIgnoreCase(name))
                sb.append(File.separatorChar).append("web-inf");
            else
                sb.append(File.separatorChar).append("meta-inf");
            sb.append(File.separatorChar).append(name);
        }
        return FastObjectLoader.load(sb.toString());
    }

    /**
     * Reads META-INF/name from a jar file, trying meta-inf/name when the first entry is absent,
     * and converts the entry bytes with the shared converter through createObject.
     */
    private static Object loadFromJar(File fc, String name) throws Exception {
        // The jar is opened without checking signatures.
        boolean verifySign = false;
        StringBuffer sb = new StringBuffer("META-INF");
        sb.append(File.separatorChar).append(name);
        // CLASSPATH based loading
        JarFile jar = new JarFile(fc, verifySign, JarFile.OPEN_READ);
        JarEntry entry = jar.getJarEntry(sb.toString());
        if (entry == null) {
            // Try with lower case meta-inf
            sb = new StringBuffer("meta-inf");
            sb.append(File.separatorChar).append(name);
            jar = new JarFile(fc, verifySign, JarFile.OPEN_READ);
            entry = jar.getJarEntry(sb.toString());
            // FileNotFoundException names the lower-case entry that was tried last.
            if (entry == null)
                throw new FileNotFoundException(sb.toString());
        }
        byte[] xml = zenvizo.util.FileContent.getContent(jar
                .getInputStream(entry));
        return createObject(xml);
    }

    /**
     * Walks the entries of a jar read from a stream and converts the entry named META-INF/name,
     * then looks for meta-inf/name. If neither is found, FileNotFoundException names the
     * descriptor and the last entry name tried.
     */
    private static Object loadFromJar(InputStream in, String name)
            throws Exception {
        boolean verifySign = false;
        StringBuffer sb = new StringBuffer("META-INF");
        sb.append(File.separatorChar).append(name);
        String cname = sb.toString();
        JarInputStream jarStream = new JarInputStream(in, verifySign);
        try {
            JarEntry entry = null;
            while ((entry = jarStream.getNextJarEntry()) != null) {
                // Entry names are compared exactly, including letter case and separator.
                if (entry.getName().equals(cname)) {
                    // getContent reads from the stream while it is positioned at the current
                    // entry, so it yields only that entry's bytes.
                    Object o = createObject(getContent(jarStream));
                    jarStream.close();
                    return o;
                }

            }
            // try with lower case meta-inf
            sb = new StringBuffer("meta-inf");
            sb.append(File.separatorChar).append(name);
            cname = sb.toString();
            while ((entry = jarStream.getNextJarEntry()) != null) {
                if (entry.getName().equals(cname)) {
                    Object o = createObject(getContent(jarStream));
                    jarStream.close();
                    return o;
                }

            }
        } catch (Exception x) {
            // The stream is closed before any failure is rethrown.
            jarStream.close();
            throw x;
        }
        throw new FileNotFoundException(name + " " + cname);
    }

    /**
     * Opens the outer archive named by container, placed under zenvizoBase when path does not
     * start with it, and hands the nested entry path as a stream to loadFromJar. The base check
     * looks at path, while the prefix is applied to container.
     */
    private static Object loadFromEmbededJar(String container, String path,
            String name) throws Exception {
        File fc = null;
        if ((zenvizoBase != null) && (!path.startsWith(zenvizoBase))) {
            StringBuffer sb = new StringBuffer(zenvizoBase);
            sb.append(File.separatorChar).append(container);
            fc = new File(sb.toString());
        } else
            fc = new File(container);

        boolean verifySign = false;
        JarFile jar = new JarFile(fc, verifySign, JarFile.OPEN_READ);
        JarEntry entry = jar.getJarEntry(path);
        // A missing nested entry is reported with both the container and the entry name.
        if (entry == null)
            throw new FileNotFoundException(container + " " + path);
        InputStream in = null;
        try {
            in = jar.getInputStream(entry);
            Object o = loadFromJar(in, name);
            in.close();
            return o;
        } catch (Exception x) {
            in.close();
            throw x;
        }
    }

    /**
     * Reads the current entry in 1024-byte chunks until read returns 0 or -1. Each chunk is
     * decoded with the default charset into a StringBuffer, and the whole text is encoded back to
     * bytes with the default charset.
     */
    private static byte[] getContent(JarInputStream stream) throws IOException {
        // Read XML file
        byte[] xml = null;
        StringBuffer sb = null;
        sb = new StringBuffer();
        int size = 1024;
        xml = new byte[size];
        int len = 0;
        while ((len = stream.read(xml, 0, size)) > 0)
            sb.append(new String(xml, 0, len));
        return sb.toString().getBytes();
    }

    /**
     * The shared converter is locked for the whole conversion because every parse in this class
     * uses the same instance.
     */
    private static Object createObject(byte[] xml) throws Exception {
        Object o;
        synchronized (converter) {
            o = converter.convert(xml, null);
        }
        return o;
    }

    /**
     * Same conversion, but with o as the converter's second argument where the private variant
     * passes null.
     */
    public static Object createObject(byte[] xml, Object o) {
        synchronized (converter) {
            return converter.convert(xml, o);
        }
    }

    /**
     * Maps a container archive and an inner path to the expanded directory of that archive by
     * cutting the container's last extension. "apps/bank.ear" with path "ejb" gives
     * zenvizoBase/apps/bank/ejb when path does not start with zenvizoBase.
     */
    private static String getDeflatedPath(String container, String path)
            throws Exception {
        String base = null;
        try {
            // A container name without a dot makes lastIndexOf return -1, so substring throws and
            // the call ends with IllegalArgumentException.
            base = container.substring(0, container.lastIndexOf('.'));
        } catch (Exception x) {
            x.printStackTrace();
            throw new IllegalArgumentException("Can't load from " + path);
        }
        StringBuffer workName = new StringBuffer();
        if ((zenvizoBase != null) && (!path.startsWith(zenvizoBase)))
            workName.append(zenvizoBase).append(File.separatorChar);
        workName.append(base);
        workName.append(File.separatorChar).append(path);
        return workName.toString();
    }

    /**
     * Build full class path for resourceses that initialized with RtJar.
     */
    public static List getEjbJarClassPath(RtJar jar) {
        // Collects, in order: the module directory in '/' form with a trailing slash, the entries
        // that addWebsvcsPath adds, reference class path entries not already present, and the
        // manifest Class-Path URLs. zenvizoBase must be non-null here because startsWith is called
        // with it.
        ArrayList urls = new ArrayList();
        String abname = jar.getName();
        String name = jar.getName();
        if (name.startsWith("file:")) {
            // Only the five characters of "file:" are cut off, and any slashes after them are
            // kept.
            abname = name.substring(5);
        }
        StringBuffer cp = new StringBuffer();
        if (!abname.startsWith(zenvizoBase)) {
            cp.append(zenvizoBase.replace(File.separatorChar, '/'));
            cp.append('/');
        }
        // With zenvizoBase "/jb" and jar name "apps/ejb1", the first entry is "/jb/apps/ejb1/".
        cp.append(abname.replace(File.separatorChar, '/'));
        cp.append('/');
        urls.add(cp.toString());
        jar.addWebsvcsPath(urls);
        // Handle if ref-classpath
        List refs = jar.resolveRefClassPath();
        if (refs != null) {
            int sz = refs.size();
            for (int i = 0; i < sz; i++) {
                // contains compares with equals, so a reference equal in text to an existing entry
                // is not added again.
                if (!urls.contains(refs.get(i))) {
                    urls.add(refs.get(i));
                }
            }
        }

        // The manifest lookup needs a platform path, so the prefix is rebuilt with
        // File.separatorChar and every '/' is converted.
        cp = new StringBuffer();
        if (!abname.startsWith(zenvizoBase)) {
            cp.append(zenvizoBase);
            cp.append(File.separatorChar);
        }
        cp.append(abname);
        String path = cp.toString().replace('/', File.separatorChar);
        getManifestUrls(urls, path);
        return urls;
    }

    /**
     * Build classpath for Connector based on path.
     */
    public static List getConnectorClassPath(RtConnector con) throws Exception {
        StringBuffer workName = new StringBuffer();
        // A connector without a system-dependent path gets an empty class path.
        String path = con.getSysDepPath();
        if (path == null)
            return new LinkedList();

        if ((zenvizoBase != null) && (!path.startsWith(zenvizoBase)))
            workName.append(zenvizoBase).append(File.separatorChar);
        workName.append(path);
        String base = workName.toString();
        File eadir = new File(base);
        // The directory listing drives the result: each .jar or .rar becomes a file: URL, a
        // META-INF or meta-inf entry adds the directory's manifest Class-Path, and any other entry
        // causes the directory itself to be added once. A directory that cannot be listed throws
        // IllegalArgumentException.
        String[] cp = eadir.list();
        if (cp != null) {
            boolean addPath = false;
            LinkedList list = new LinkedList();
            for (int i = 0; i < cp.length; i++) {
                if (cp[i].endsWith(".jar") || cp[i].endsWith(".rar")) {
                    StringBuffer scp = new StringBuffer("file:");
                    scp.append(base);
                    scp.append(File.separatorChar);
                    scp.append(cp[i]);
                    list.add(scp.toString());
                } else if (cp[i].endsWith("META-INF")
                        || cp[i].endsWith("meta-inf"))
                    getManifestUrls(list, base);
                else
                    addPath = true;
            }
            // Entries "a.jar", "META-INF" and "classes" under /jb/ra1 give "file:/jb/ra1/a.jar"
            // and the manifest URLs in listing order, then "file:/jb/ra1/".
            if (addPath) { // classes directory or from zip
                StringBuffer scp = new StringBuffer("file:");
                scp.append(base);
                scp.append(File.separatorChar);
                list.add(scp.toString());
            }
            return list;
        }
        throw new IllegalArgumentException("Can't get classpath for " + path);
    }

    /**
     * Build classpath for EnterpriseApplication based on path.
     */
    public static List getApplicationClassPath(EnterpriseApplication ea)
            throws Exception {
        StringBuffer workName = new StringBuffer();
        String path = ea.getUnixPath();
        // Null paths and system applications under sysDir get an empty list.
        if (path == null || path.startsWith(sysDir)) {
            return new LinkedList();
        }
        if ((zenvizoBase != null) && (!path.startsWith(zenvizoBase)))
            workName.append(zenvizoBase).append(File.separatorChar);
        workName.append(path);
        String base = workName.toString();
        File eadir = new File(base);
        String[] cp = eadir.list();
        if (cp != null) {
            LinkedList list = new LinkedList();
            for (int i = 0; i < cp.length; i++) {
                // The application's own META-INF is skipped, and unlike connectors no manifest
                // Class-Path is read here.
                if (cp[i].endsWith("META-INF") || cp[i].endsWith("meta-inf"))
                    continue;
                // With base /jb/apps/ea1, a module directory "ejb1" gives
                // "file:/jb/apps/ea1/ejb1/" and "lib.jar" gives "file:/jb/apps/ea1/lib.jar".
                // Entries that are neither modules, jbwrap names nor .jar files are ignored.
                if (ea.hasModule(cp[i]) || cp[i].endsWith("jbwrap")) {
                    StringBuffer scp = new StringBuffer("file:");
                    scp.append(base);
                    scp.append(File.separatorChar);
                    scp.append(cp[i]);
                    scp.append(File.separatorChar);
                    list.add(scp.toString());
                } else if (cp[i].endsWith(".jar")) {
                    StringBuffer scp = new StringBuffer("file:");
                    scp.append(base);
                    scp.append(File.separatorChar);
                    scp.append(cp[i]);
                    list.add(scp.toString());
                }
            }
            return list;
        }
        throw new IllegalArgumentException("Can't get classpath for " + path);
    }

    public static void getManifestUrls(List list, String path) {
        // This variant adds file: URL strings rather than File objects.
        getManifestUrls(list, path, false);
    }

    /**
     * Reads path/META-INF/MANIFEST.MF and appends one list element per Class-Path token. Every
     * failure, including a missing manifest or attribute, ends the method quietly, and elements
     * added before the failure stay in the list.
     */
    public static void getManifestUrls(List list, String path,
            boolean useFiles) {
        FileInputStream manIn = null;
        try {
            String manifName = path + "/META-INF/MANIFEST.MF";
            // File accepts '/' on Windows as well, so one form serves both separator styles.
            manifName = manifName.replace(File.separatorChar, '/');
            File mf = new File(manifName);
            if (!mf.exists())
                return;

            manIn = new FileInputStream(mf);
            Manifest manif = new Manifest(manIn);
            Attributes attr = manif.getMainAttributes();
            // The throw sends the missing-attribute case into the quiet catch below.
            if (attr == null)
                throw new NullPointerException("Class-Path");
            String cp = attr.getValue("Class-Path");
            if (cp == null)
                throw new NullPointerException("Class-Path");

            StringBuffer workName = new StringBuffer();
            // The base is added only to relative paths, so an absolute path that already lies
            // under the base is not prefixed twice.
            if ((zenvizoBase != null) && (!new File(path).isAbsolute()))
                workName.append(zenvizoBase).append('/');
            workName.append(path);
            // Class-Path entries resolve against the parent of the module directory. With
            // zenvizoBase "/jb", path "apps/ea1" and Class-Path "lib/a.jar b.jar", this adds
            // "file:/jb/apps/lib/a.jar" and "file:/jb/apps/b.jar".
            String base = new File(workName.toString()).getParent();
            base = base.replace(File.separatorChar, '/');
            StringTokenizer tok = new StringTokenizer(cp);
            while (tok.hasMoreTokens()) {
                if (useFiles) {
                    // With useFiles, the list receives File objects built from base and each token
                    // instead of URL strings.
                    list.add(new File(base, tok.nextToken()));
                } else {
                    StringBuffer scp = new StringBuffer("file:");
                    scp.append(base);
                    scp.append('/');
                    scp.append(tok.nextToken());
                    list.add(scp.toString());
                }
            }
        } catch (Exception x) {
            return;
        } finally {
            // The manifest stream is closed on every exit, including the early returns from the
            // catch.
            if (manIn != null)
                try {
                    manIn.close();
                } catch (Exception x) {
                }
        }
    }

    /**
     * Handles paths that start with sysDir in either '/' or platform form; any other path gives
     * null so that load continues with file-system handling.
     */
    static Object systemLoad(String path, String name) throws Exception {
        if (!path.startsWith(sysDir)
                && !path.startsWith(sysDir.replace('/', File.separatorChar)))
            return null;
        String ap;
        // Unlike loadFromDirectory, web.xml is matched with its case and no lower-case directory
        // is tried. The path is in '/' form, such as
        // "zenvizo/server/system/ea/META-INF/zenvizo-ea.xml".
        if ("web.xml".equals(name))
            ap = new String(
                    path.replace(File.separatorChar, '/') + "/WEB-INF/" + name);
        else
            ap = new String(path.replace(File.separatorChar, '/') + "/META-INF/"
                    + name);
        // lastPath is set before loading, so a failing system load leaves it naming this
        // descriptor.
        lastPath = ap;
        Object o = FastObjectLoader.systemLoad(ap, Manager.classLoader);
        // Missing ids are filled in as in load, but nothing is written back here, so those ids
        // exist only on this object.
        EnterpriseApplication[] ea = null;
        if (o instanceof EnterpriseApplication) {
            ea = new EnterpriseApplication[1];
            ea[0] = (EnterpriseApplication) o;
        } else if (o instanceof ZenvizoEa) {
            ea = ((ZenvizoEa) o).getEnterpriseApplication();
        }
        if (ea != null) {
            for (int i = 0; i < ea.length; i++) {
                ea[i].setPath(path);
                if (ea[i].getModuleId() == null) {
                    ea[i].setModuleId(createTargetModuleId());
                }
            }
        }
        return o;
    }

    /**
     * Returns the LockSet for the exact path string, creating and storing one on first use. Equal
     * strings share one LockSet, while two spellings of the same directory get different ones.
     */
    static LockSet getLock(String path) {
        LockSet lck = null;
        synchronized (lockSynchro) {
            lck = (LockSet) locks.get(path);
            if (lck == null) {
                lck = lockFactory.create();
                locks.put(path, lck);
            }
        }
        return lck;
    }

    static LockSet removeLock(String path) {
        // getLock uses the path as given, but here zenvizoBase is prefixed when missing. Only keys
        // stored in prefixed form are found.
        if (zenvizoBase != null && !path.startsWith(zenvizoBase)) {
            StringBuffer sb = new StringBuffer(zenvizoBase);
            sb.append(File.separatorChar).append(path);
            path = sb.toString();
        }
        LockSet set;
        synchronized (lockSynchro) {
            // Returns the removed LockSet, or null when no entry has that key.
            set = (LockSet) locks.remove(path);
        }
        return set;
    }

    public static long lastModified(String path, String name) {
        if (path.startsWith("file:")) {
            // A malformed file: URL is kept unchanged as the path.
            try {
                URL url = new java.net.URL(path);
                path = url.getFile();
            } catch (MalformedURLException x) {
            }
        }
        // zenvizoBase must be non-null here. Base "/jb", path "apps/ea1" and name "META-INF/x.xml"
        // give "/jb/apps/ea1/META-INF/x.xml" before '/' becomes the platform separator.
        StringBuffer sb = new StringBuffer();
        if (!path.startsWith(zenvizoBase)) {
            sb.append(zenvizoBase);
            sb.append(File.separatorChar);
        }
        sb.append(path);
        sb.append(File.separatorChar);
        sb.append(name);
        return lastModified(sb.toString().replace('/', File.separatorChar));
    }

    /**
     * Returns the newest modification time in a directory tree, the file's own time for a plain
     * file, or 0 when the path does not exist or the walk fails.
     */
    public static long lastModified(String path) {
        if (path.startsWith("file:")) {
            try {
                URL url = new java.net.URL(path);
                path = url.getFile();
            } catch (MalformedURLException x) {
            }
        }
        File fc = new File(path);
        if (!fc.isAbsolute() && zenvizoBase != null
                && (!path.startsWith(zenvizoBase))) {
            StringBuffer sb = new StringBuffer(zenvizoBase);
            sb.append(File.separatorChar).append(path);
            path = sb.toString();
            fc = new File(path);
        }
        if (!fc.exists())
            return 0;

        if (fc.isDirectory()) {
            // Uses the same path-keyed LockSet as load and save, in read mode, for the duration of
            // the walk.
            LockSet ioLock = getLock(path);
            ioLock.lock(LockMode.Read);
            long lastModified = 0;
            try { // Get last modification date from descr. and all files inside
                lastModified = getLastModified(fc, lastModified, false);
            } catch (Exception x) {
                // A failed walk reports 0 and drops the path's lock entry.
                lastModified = 0;
                removeLock(path);
            }
            try {
                ioLock.unlock(LockMode.Read);
            } catch (LockNotHeldException cx) {
            }
            return lastModified;
        } else {
            return fc.lastModified();
        }
    }

    /**
     * Recursively takes the maximum of the directory's own time and every entry below it. cont
     * skips META-INF and meta-inf only among the starting directory's direct children, because
     * recursion passes false. A root at time 100 with META-INF/x.xml at 300 and a.class at 200
     * gives 200 with cont true and 300 with cont false.
     */
    static long getLastModified(File fc, long lastModified, boolean cont)
            throws Exception {
        // listFiles returns null for a directory that cannot be listed; the loop then throws, and
        // both callers turn that into 0.
        File[] list = fc.listFiles();
        long lm = fc.lastModified();
        if (lm > lastModified)
            lastModified = lm;
        for (int i = 0; i < list.length; i++) {
            if (list[i].isDirectory()) {
                if (cont
                        && (list[i].getName().equals("META-INF") || list[i]
                                .getName().equals("meta-inf")))
                    continue;
                // The recursion receives the current maximum, so lm is never below lastModified.
                lm = getLastModified(list[i], lastModified, false);
            } else {
                lm = list[i].lastModified();
            }
            if (lm > lastModified)
                lastModified = lm;
        }
        return lastModified;
    }

    /**
     * Returns last modification of enterprise module files excluding META_INF directory.
     */
    public static long lastModifiedContent(String path) {
        if (path.startsWith("file:")) {
            try {
                URL url = new java.net.URL(path);
                path = url.getFile();
            } catch (MalformedURLException x) {
            }
        }
        // Unlike lastModified, every path not starting with zenvizoBase is prefixed, absolute or
        // not, and zenvizoBase must be non-null.
        if (!path.startsWith(zenvizoBase)) {
            StringBuffer sb = new StringBuffer(zenvizoBase);
            sb.append(File.separatorChar).append(path);
            path = sb.toString();
        }
        File fc = new File(path);
        if (!fc.exists())
            return 0;

        if (fc.isDirectory()) {
            LockSet ioLock = getLock(path);
            ioLock.lock(LockMode.Read);
            long lastModified = 0;
            try {
                // With cont true the module's own META-INF is skipped, so rewriting a descriptor
                // there, as saveInMetaInf does, does not raise the result.
                lastModified = getLastModified(fc, lastModified, true);
            } catch (Exception x) {
                x.printStackTrace();
                lastModified = 0;
                removeLock(path);
            }
            try {
                ioLock.unlock(LockMode.Read);
            } catch (LockNotHeldException cx) {
            }
            return lastModified;
        } else {
            return fc.lastModified();
        }
    }

    /**
     * Sets xml.catalog property that is used as a top level catalog
     * that contains all required DTD schemas.
     *
     * It returns an abolute name of catalog file.
     *
     * @param o An object to be used as a base. If null, than DeployDescriptor
     * class will be used.
     */
    public static String setXCatalog(Object o) {
        if (o == null)
            o = DeployDescriptor.class;
        // A class found under "file:/jb/classes/" gives
        // "file:/jb/classes/zenvizo/server/deploy/dtd/j2ee.xml" where the separator is '/'. For
        // jar: URLs the '/' characters are kept so the URL stays valid.
        String name = getClassPath(o);
        name += "zenvizo/server/deploy/dtd/j2ee.xml";
        if (!name.startsWith("jar:"))
            name = name.replace('/', File.separatorChar);
        System.setProperty("xml.catalog", name);
        return name;
    }

    /**
     * Returns the class path root from which the class of the object
     * (or the class itself) was loaded.
     */
    public static String getClassPath(Object o) {
        Class cl = null;
        if (o instanceof Class)
            cl = (Class) o;
        else
            cl = o.getClass();
        // The resource URL of the class file ends with this '/' form name, and the text before it
        // is the root; a class in a jar gives a root such as "jar:file:/jb/lib/x.jar!/".
        String name = cl.getName().replace('.', '/') + ".class";
        // The class must have a class loader that can find its own .class file as a resource.
        String url = cl.getClassLoader().getResource(name).toString();
        // url ends with name. We use it to find path from url
        name = url.substring(0, url.indexOf(name));
        if (!name.startsWith("jar:"))
            name = name.replace('/', File.separatorChar);
        return name;
    }

    /**
     * Returns Unix formatted path that do not start with zenvizo base.
     *
     * If path points into the zenvizo base, than that part is stripped and
     * only base dir relative path is returned.
     */
    public static String getUnixPath(String path) {
        String unixPath = null;
        // A null path is returned as null.
        if (path == null) {
            return path;
        }
        if (path.startsWith("file:")) {
            // Only the five characters of "file:" are removed, and leading slashes are handled
            // below.
            unixPath = path.substring("file:".length());
        } else {
            unixPath = path;
        }
        unixPath = unixPath.replace(File.separatorChar, '/');
        if (zenvizoBase != null
                && unixPath.startsWith(zenvizoBase.replace(File.separatorChar,
                        '/'))) {
            // The replaced base keeps its length, so stripping by zenvizoBase.length() is exact.
            // With base "/opt/jb", "file:/opt/jb/apps/x" becomes "apps/x".
            unixPath = unixPath.substring(zenvizoBase.length());
        }
        // One leading slash is dropped, so a stripped base path such as "/apps/x" becomes
        // "apps/x".
        if (unixPath.startsWith("/")) {
            unixPath = unixPath.substring(1);
        }
        return unixPath;
    }

    /** Prefix of the target module id */
    final static String TID_HEADER = "JBS-TMID-";

    /**
     * getTargetModuleId and deleteTargetModuleId use it to find where an id ends after its start.
     */
    final static int TID_HEADER_LENGTH = TID_HEADER.length();

    /**
     * Number of characters the id text after TID_HEADER is taken to have; both id helpers cut
     * exactly that many characters after the header.
     */
    final static int ID_LENGTH = 20;

    /**
     * Creates target module id based on the specified seed.
     */
    public static String createTargetModuleId(int seed) {
        // The int seed is widened to a long and written most significant byte first into bytes 0
        // to 7, followed by the two bytes of count. count is read but not advanced here, so two
        // calls with one seed and no other id creation in between give the same id.
        byte[] eid = new byte[10];
        int offset = 0;
        long time = seed;
        // For seed 1 the first eight bytes are 0,0,0,0,0,0,0,1.
        for (int j = 7; j >= 0; j--) {
            eid[offset++] = (byte) (time >>> (j * 8));
        }
        eid[offset++] = (byte) (count >>> 8);
        eid[offset++] = (byte) (count & 0x00ff);
        StringBuffer sb = new StringBuffer();
        sb.append(TID_HEADER);
        sb.append((String) BinaryHex.convertReverse(eid));
        return sb.toString();
    }

    /**
     * Creates uinque module name.
     */
    public static synchronized String createTargetModuleId() {
        // The method is synchronized on the class, so count is read and advanced as one step with
        // respect to other calls of this method.
        byte[] eid = new byte[10];
        int offset = 0;
        // The current time in milliseconds fills bytes 0 to 7, most significant first, and the
        // counter fills bytes 8 and 9.
        long time = System.currentTimeMillis();
        for (int j = 7; j >= 0; j--) {
            eid[offset++] = (byte) (time >>> (j * 8));
        }
        eid[offset++] = (byte) (count >>> 8);
        eid[offset++] = (byte) (count & 0x00ff);
        // After 32767 the counter restarts at 0, so it never becomes negative.
        if (count == Short.MAX_VALUE)
            count = 0;
        else
            count++;
        StringBuffer sb = new StringBuffer();
        sb.append(TID_HEADER);
        sb.append((String) BinaryHex.convertReverse(eid));
        return sb.toString();
    }

    /**
     * Deletes target module id.
     */
    public static String deleteTargetModuleId(String name) {
        // Removes the id and one adjacent slash from a name. With a '/' after the id start,
        // "a/JBS-TMID-" plus 20 characters plus "/b" becomes "a/b". Otherwise a preceding slash is
        // removed, so "a/JBS-TMID-" plus 20 characters becomes "a". Names without the header are
        // returned unchanged.
        StringBuffer sb = new StringBuffer(name);
        int tid = sb.indexOf(TID_HEADER);
        if (tid == -1) {
            return name;
        }
        int end = tid + TID_HEADER_LENGTH + ID_LENGTH;
        if (sb.indexOf("/", tid) != -1) { // Last name with a trailing slash
            end++; // Delete slash as well
        } else if (tid > 0 && name.charAt(tid - 1) == '/') { // Last name without slash
            tid--; // Delete leading /
        }
        sb.delete(tid, end);
        return sb.toString();
    }

    /**
     * Returns target module id.
     */
    public static String getTargetModuleId(String name) {
        // Returns the header plus the next ID_LENGTH characters; when fewer characters follow the
        // header, substring throws StringIndexOutOfBoundsException.
        int tid = name.indexOf(TID_HEADER);
        if (tid == -1) {
            return null;
        }
        return name.substring(tid, tid + TID_HEADER_LENGTH + ID_LENGTH);
    }

    /**
     * Prints the manifest Class-Path URLs for the module directory given as the first argument;
     * without arguments, reading args[0] throws.
     */
    public static void main(String[] args) {
        ArrayList list = new ArrayList();
        getManifestUrls(list, args[0]);
        System.err.println(list);
    }

}

package zenvizo.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import zenvizo.convert.XMLJava;

/**
 * Loads objects from XML descriptor and configuration files, the class taken from the root
 * element (see XMLJava).
 * <p>
 * The first load of a file parses it and returns the parsed object itself; a serialized copy is
 * kept for the path. Later loads, while the file keeps its last modification time and length,
 * return a new copy from that binary form instead of parsing again, with transient fields reset
 * and then rebuilt by the copy's crossReference() where it has one.
 * A LoadedObject gets the current time as its load time and, read from a file, the file's
 * modification time as its last modification, as the objects' own load() gives it. A file that is missing, unreadable or
 * not a valid document gives a DeploymentException naming the path, with the failure as the
 * linked exception.
 */
public class FastObjectLoader {

    /**
     * Converter shared by every load (a conversion keeps no state in it). Besides the descriptor packages it reaches the packages of
     * the JMS broker, scheduler, printer and license configurations.
     */
    static final XMLJava converter = new XMLJava();

    static {
        converter.setFormat("map.method=ejb-method");
        converter.setFormat("package.1=zenvizo.server.deploy");
        converter.setFormat("package.2=zenvizo.server.deploy.runtime");
        converter.setFormat("package.3=zenvizo.jms.server.conf");
        converter.setFormat("package.4=zenvizo.scheduler");
        converter.setFormat("package.5=zenvizo.printer");
        converter.setFormat("package.6=zenvizo.license");
    }

    /**
     * A parsed object in binary form, with the file state it was read from.
     */
    static class Entry {
        long lastModified;
        long length;
        byte[] data;
        ClassLoader loader;
    }

    /** Entries by canonical path, or by "resource:" name for class-path resources. */
    static final HashMap cache = new HashMap();

    /**
     * Returns the object described by the XML file at path.
     *
     * @throws DeploymentException if the file is missing, cannot be read or parsed, or a setter
     *         rejects a value.
     */
    public static Object load(String path) throws Exception {
        File f = new File(path);
        if (!f.isFile())
            throw fail(path, new FileNotFoundException(path));
        String key = key(f);
        long lm = f.lastModified();
        long len = f.length();
        Object o = cached(key, lm, len, null);
        if (o != null)
            return loaded(o, lm);
        byte[] xml;
        try {
            xml = FileContent.getContent(f);
        } catch (IOException x) {
            throw fail(path, x);
        }
        o = parse(path, xml);
        keep(key, lm, len, o, o.getClass().getClassLoader());
        return loaded(o, lm);
    }

    /**
     * Same as load, from a class-path resource such as
     * zenvizo/server/system/META-INF/zenvizo-ea.xml read through cl (or the loader of this class
     * when cl is null).
     */
    public static Object systemLoad(String resourcePath, ClassLoader cl) throws Exception {
        if (cl == null)
            cl = FastObjectLoader.class.getClassLoader();
        String key = "resource:" + resourcePath;
        Object o = cached(key, 0, 0, cl);
        if (o != null)
            return loaded(o, 0);
        InputStream in = cl.getResourceAsStream(resourcePath);
        if (in == null)
            throw fail(resourcePath, new FileNotFoundException(resourcePath));
        byte[] xml;
        try {
            xml = FileContent.getContent(in);
        } catch (IOException x) {
            throw fail(resourcePath, x);
        }
        o = parse(resourcePath, xml);
        keep(key, 0, 0, o, cl);
        return loaded(o, 0);
    }

    /**
     * Drops the kept copy of path, so the next load parses the file again.
     */
    public static void reset(String path) {
        String key = key(new File(path));
        synchronized (cache) {
            cache.remove(key);
        }
    }

    static String key(File f) {
        try {
            return f.getCanonicalPath();
        } catch (IOException x) {
            return f.getAbsolutePath();
        }
    }

    static Object parse(String path, byte[] xml) throws DeploymentException {
        try {
            return converter.convert(xml, null);
        } catch (RuntimeException x) {
            throw fail(path, x);
        }
    }

    /**
     * A copy of the kept object when the entry matches the file state (and, for resources, the
     * loader); null otherwise.
     */
    static Object cached(String key, long lastModified, long length, ClassLoader cl) {
        Entry e;
        synchronized (cache) {
            e = (Entry) cache.get(key);
        }
        if (e == null || e.lastModified != lastModified || e.length != length
                || (cl != null && e.loader != cl))
            return null;
        try {
            Object o = Serialization.getBufferedObject(e.data, e.loader);
            // The setters linked the parsed objects; a copy gets its transient links back from
            // its crossReference(), as a restarted Manager needs for the JDBC sources' resource.
            try {
                o.getClass().getMethod("crossReference").invoke(o);
            } catch (NoSuchMethodException x) {
            }
            return o;
        } catch (Exception x) {
            // An unreadable copy is replaced by parsing the file again.
            return null;
        }
    }

    /**
     * Keeps a serialized copy of o, to be read back through loader. An object that cannot be
     * serialized is not kept.
     */
    static void keep(String key, long lastModified, long length, Object o, ClassLoader loader) {
        Entry e = new Entry();
        e.lastModified = lastModified;
        e.length = length;
        e.loader = loader;
        try {
            e.data = Serialization.getByteBuffer(o);
        } catch (Exception x) {
            synchronized (cache) {
                cache.remove(key);
            }
            return;
        }
        synchronized (cache) {
            cache.put(key, e);
        }
    }

    /**
     * Stamps a LoadedObject; lastModified 0 (a class-path resource) leaves its last modification
     * as read.
     */
    static Object loaded(Object o, long lastModified) {
        if (o instanceof LoadedObject) {
            ((LoadedObject) o).setLoadTime(System.currentTimeMillis());
            if (lastModified != 0)
                ((LoadedObject) o).setLastModified(lastModified);
        }
        return o;
    }

    static DeploymentException fail(String path, Throwable x) {
        DeploymentException dx = new DeploymentException(path, x);
        dx.initCause(x);
        return dx;
    }
}

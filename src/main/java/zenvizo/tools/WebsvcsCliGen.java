/*
 * Generates client classes from a service resource's WSDL with the Axis WSDL2Java emitter, into a
 * freshly emptied "<name>-src" directory. The first generated file whose name ends in Locator.java
 * gives the resource its locator class name. When compile is set, every generated file is compiled
 * with the system compiler into a fresh "<name>-classes" directory. Each resulting file is then
 * written into "<name>.jar" under websvcs-res, and the classes directory is removed. list is the
 * recursive file walk used by both steps.
 */
package zenvizo.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.apache.axis.wsdl.toJava.Emitter;

import zenvizo.server.deploy.runtime.ServiceResource;
import zenvizo.util.FileUtility;

/**
 * Generates the client classes of a web service resource from its WSDL (Axis WSDL2Java), into
 * <code>&lt;outputDir&gt;/&lt;name&gt;-src</code>; the service locator found becomes the
 * resource's locator class. When asked, compiles them and packs them as
 * <code>&lt;zenvizo.base&gt;/websvcs-res/&lt;name&gt;.jar</code>, where applications that refer
 * to the resource find them.
 */
public class WebsvcsCliGen {

    public WebsvcsCliGen() {
    }

    public void generate(ServiceResource sr, String outputDir, boolean compile) throws Exception {
        File src = new File(outputDir, sr.getName() + "-src");
        // Emptied first so that files from an earlier WSDL are neither compiled nor packed with
        // the new ones.
        FileUtility.RemoveDirectory(src);
        src.mkdirs();
        Emitter em = new Emitter();
        em.setOutputDir(src.getPath());
        em.run(sr.getWsdlUrl());
        ArrayList<File> files = new ArrayList<File>();
        list(src, files);
        for (File f : files) {
            if (f.getName().endsWith("Locator.java")) {
                // The path relative to src is the package path. "com/x/FooLocator.java" becomes
                // "com.x.FooLocator" once the five characters of ".java" are cut and slashes turn
                // into dots.
                String p = src.toURI().relativize(f.toURI()).getPath();
                sr.setServiceLocatorClass(p.substring(0, p.length() - 5).replace('/', '.'));
                break;
            }
        }
        if (!compile) {
            return;
        }
        File classes = new File(outputDir, sr.getName() + "-classes");
        FileUtility.RemoveDirectory(classes);
        classes.mkdirs();
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        if (javac == null) {
            throw new IllegalStateException("no Java compiler in this runtime");
        }
        ArrayList<String> args = new ArrayList<String>();
        args.add("-classpath");
        // The generated sources need the Axis classes, so they are compiled against this JVM's own
        // class path.
        args.add(System.getProperty("java.class.path"));
        args.add("-d");
        args.add(classes.getPath());
        args.add("-nowarn");
        args.add("-proc:none");
        for (File f : files) {
            args.add(f.getPath());
        }
        // Compiler diagnostics go to System.err. A non-zero result stops the method before any jar
        // is written.
        if (javac.run(null, null, System.err, args.toArray(new String[args.size()])) != 0) {
            throw new IOException(sr.getWsdlUrl() + ": generated client does not compile");
        }
        File res = new File(System.getProperty("zenvizo.base", "."), "websvcs-res");
        res.mkdirs();
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(res, sr.getName() + ".jar")));
        try {
            ArrayList<File> cls = new ArrayList<File>();
            list(classes, cls);
            for (File f : cls) {
                // Entry names are paths relative to the classes directory, so packages become jar
                // folders. Every file there is packed, not only .class files.
                jar.putNextEntry(new JarEntry(classes.toURI().relativize(f.toURI()).getPath()));
                InputStream in = new FileInputStream(f);
                try {
                    in.transferTo(jar);
                }
                finally {
                    in.close();
                }
                jar.closeEntry();
            }
        }
        finally {
            jar.close();
        }
        // Only the classes directory is removed. The generated sources stay in "<name>-src".
        FileUtility.RemoveDirectory(classes);
    }

    /**
     * Walks depth-first and adds files only. A directory that cannot be listed (null from
     * listFiles) is skipped.
     */
    static void list(File dir, ArrayList<File> out) {
        File[] l = dir.listFiles();
        for (int i = 0; l != null && i < l.length; i++) {
            if (l[i].isDirectory()) {
                list(l[i], out);
            }
            else {
                out.add(l[i]);
            }
        }
    }
}

/*
 * Names a print-server definition file and loads it. load resolves the file string against the
 * zenvizo.base system property, records the result in configPath and deserializes a PrintServerDef
 * from it. save writes new content back to that same configPath, first moving the previous file to
 * a .bak copy under a write lock owned by this class alone. Of the fields declared here, only file
 * and autoEnable are serialized.
 */
package zenvizo.server.deploy.runtime;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;

import zenvizo.printer.PrintServer;
import zenvizo.printer.PrintServerDef;
import zenvizo.util.FastObjectLoader;

import tyrex.concurrency.LockMode;
import tyrex.concurrency.LockNotHeldException;
import tyrex.concurrency.LockSet;
import tyrex.concurrency.LockSetFactory;
import tyrex.concurrency.engine.TyrexLockSetFactory;

public class PrintServerConfig extends NamedDescription {
	
	static final long serialVersionUID = 4564777811522174011L;
	
	String file;
    boolean autoEnable;
    public transient PrintServer server;
    public transient PrintServerDef printServerDef;
    transient String configPath;
	
	public static transient LockSet ioLock;
    static {
        LockSetFactory factory = new TyrexLockSetFactory();
        ioLock = factory.create();
    }
    public void setFile(String d) {
        // new String(null) throws NullPointerException, which becomes IllegalArgumentException, so
        // file is never null once set this way.
        try {
           file = new String(d);
        } catch (NullPointerException x) {
            throw new IllegalArgumentException("Name must not be null");
        }
    }
    public String getFile() {
        return file;
    }
    public void setAutoEnable(boolean s) {
        autoEnable = s;
    }
    public boolean getAutoEnable() {
        return autoEnable;
    }
    public void setServer(PrintServer s) {
        this.server=s;
    }
    public PrintServer getServer() {
        return server;
    }
    /**
     * Resolves the file name and loads the definition. For example, with zenvizo.base=/opt/jb,
     * "file:conf/p.xml" resolves to /opt/jb/conf/p.xml. The prefix test checks the unresolved file
     * string.
     */
    public void load() throws Exception  {
        String zenvizoBase = System.getProperty("zenvizo.base");
        String name = null;
        if (file.startsWith("file:")) {
            URL url = new URL(file);
            name = url.getFile();
        } else {
            name = file;
        }
        if (zenvizoBase!=null && !file.startsWith(zenvizoBase)) {
            StringBuffer sb = new StringBuffer(zenvizoBase);
            sb.append(File.separatorChar).append(name);
            name = sb.toString();
        }
        // Recorded so save writes back to the same resolved path; load or setConfigPath must run
        // before save.
        configPath=name;
        // The cast throws ClassCastException if the file holds some other type.
        printServerDef = (PrintServerDef)FastObjectLoader.load(name);
    }
    public PrintServerDef getPrintServerDef() {
        return printServerDef;
    }
    public void setPrintServerDef(PrintServerDef def) {
        this.printServerDef= def;
    }
    public void save(String content) throws Exception {
        // The old .bak is deleted and the current file moved to it only when the current file
        // exists. A failed rename throws IOException before anything is written, leaving the
        // current file in place, and the lock is still released in the finally block.
        ioLock.lock(LockMode.Write);
        try {
            // XXX improve saving
            File old = new File(configPath+".bak");
            File cur = new File(configPath);
            if (cur.exists()) {
                old.delete();
                if (!cur.renameTo(old)) {
                    throw new IOException("Could not rename " + configPath + " to " + old.getPath());
                }
            }
            BufferedWriter wr = new BufferedWriter(new FileWriter(configPath));
            try {
                wr.write(content,0,content.length());
            } finally {
                wr.close();
            }
        } finally {
            try {
                ioLock.unlock(LockMode.Write);
            } catch (LockNotHeldException cx) {}
        }
    }
    public String getConfigPath() {
        return configPath;
    }
    public void setConfigPath(String c) {
        this.configPath = c;
    }
}

/*
 * Names a Quartz scheduler configuration file, resolves it against zenvizo.base and loads a
 * QuartzServerConfig from it, keeping the resolved path in configPath for later writes.
 * save(QuartzServerConfig) stamps the config's modification time, converts it to XML and passes
 * the text to save(String). That method moves the old file to a .bak copy under a class-wide write
 * lock. configPath is transient and set only by readQuartzServerConfig or setConfigPath, so one of
 * them must run before saving.
 */
package zenvizo.server.deploy.runtime;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.net.URL;

import zenvizo.convert.JavaXML;
import zenvizo.scheduler.QuartzServer;
import zenvizo.scheduler.QuartzServerConfig;
import zenvizo.util.FastObjectLoader;

import tyrex.concurrency.LockMode;
import tyrex.concurrency.LockNotHeldException;
import tyrex.concurrency.LockSet;
import tyrex.concurrency.LockSetFactory;
import tyrex.concurrency.engine.TyrexLockSetFactory;

public class QuartzConfig extends NamedDescription {
	
	static final long serialVersionUID = -4941964807056545233L;

    String file;
    boolean autoEnable;
    public transient QuartzServer server;
    public transient QuartzServerConfig quartzServerConfig;
    transient String configPath;

    public static transient LockSet ioLock;
    static {
        LockSetFactory factory = new TyrexLockSetFactory();
        ioLock = factory.create();
    }
    public void setFile(String d) {
        // new String(null) throws NullPointerException, which becomes IllegalArgumentException.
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
    public void setServer(QuartzServer s) {
        this.server=s;
    }
    public QuartzServer getServer() {
        return server;
    }
    public void load() throws Exception  {
        // Stores the loaded config; readQuartzServerConfig on its own returns one without storing
        // it, though it still updates configPath.
        quartzServerConfig=readQuartzServerConfig();
    }
    /**
     * Also records configPath, which save() writes to. For example, zenvizo.base=/opt/jb and
     * "file:conf/q.xml" give /opt/jb/conf/q.xml. No base prefix is added when zenvizo.base is unset
     * or the file string already starts with it.
     */
    public QuartzServerConfig readQuartzServerConfig() throws Exception {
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
        configPath=name;
        // The cast throws ClassCastException if the file holds another type.
        return (QuartzServerConfig)FastObjectLoader.load(name);
    }
    public QuartzServerConfig getQuartzServerConfig() {
        return quartzServerConfig;
    }
    public void setQuartzServerConfig(QuartzServerConfig def) {
        this.quartzServerConfig= def;
    }
    public synchronized void save(QuartzServerConfig cfg) throws Exception {
        // Writes the cfg argument, which need not be the stored quartzServerConfig; its timestamp
        // is set before conversion so the written XML carries it.
        JavaXML conv = new JavaXML();
        conv.setFormat("allow-java-encodings=false");
        conv.setFormat("class-comments=false");
        cfg.setLastModified(System.currentTimeMillis());
        String config = (String)conv.convert(cfg);
        save(config);
    }	
    public void save(String content) throws Exception {
        // Unlike PrintServerConfig.save, the renameTo result is not checked: if the current file
        // is missing, the rename does nothing, an older .bak is kept, and the content is still
        // written to configPath.
        ioLock.lock(LockMode.Write);
        try {
            // XXX improve saving
            File old = new File(configPath+".bak");
            File cur = new File(configPath);
            if (cur.exists()) {
                old.delete();
            }
            cur.renameTo(old);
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

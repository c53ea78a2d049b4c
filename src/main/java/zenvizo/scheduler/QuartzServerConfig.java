/*
 * Holds the loaded scheduler file: the config properties that QuartzServer.create lays over its
 * defaults, the job and trigger group entries, the file's modification time and the time this
 * object was loaded. Setters and getters store and return the arrays as given.
 */
package zenvizo.scheduler;

import java.io.Serializable;

import zenvizo.server.deploy.ConfigProperty;
import zenvizo.util.LoadedObject;

/**
 * The scheduler file: the Quartz properties (<code>org.quartz.*</code>, as config properties)
 * that override the server's defaults, and the descriptions of job and trigger groups.
 */
public class QuartzServerConfig implements LoadedObject, Serializable {

    static final long serialVersionUID = -8052233262101440457L;

    ConfigProperty[] configProperty;
    JobGroupEntry[] jobGroup;
    TriggerGroupEntry[] triggerGroup;
    long lastModified;
    /**
     * Transient, so after deserialization it is 0 until setLoadTime is called; the constructor
     * does not run for a Serializable class.
     */
    transient long loadTime;

    public QuartzServerConfig() {
        // Defaults to the creation time.
        loadTime = System.currentTimeMillis();
    }

    public void setConfigProperty(ConfigProperty[] cp) {
        configProperty = cp;
    }

    public ConfigProperty[] getConfigProperty() {
        return configProperty;
    }

    public void setJobGroup(JobGroupEntry[] j) {
        jobGroup = j;
    }

    public JobGroupEntry[] getJobGroup() {
        return jobGroup;
    }

    public void setTriggerGroup(TriggerGroupEntry[] t) {
        triggerGroup = t;
    }

    public TriggerGroupEntry[] getTriggerGroup() {
        return triggerGroup;
    }

    public void setLastModified(long l) {
        lastModified = l;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLoadTime(long l) {
        loadTime = l;
    }

    public long getLoadTime() {
        return loadTime;
    }
}

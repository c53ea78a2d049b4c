/*
 * A plain bean holding the broker's configuration: name, work path, HTTP port, license settings
 * and the arrays of queue, topic and gateway definitions, each read and written through a get/set
 * pair. It also carries two timestamps: lastModified is serialized with the other fields, while
 * loadTime is transient and stamped at construction.
 */
package zenvizo.jms.server.conf;

import java.io.Serializable;

import zenvizo.jms.gw.GatewayDefinition;
import zenvizo.util.LoadedObject;

/**
 * The configuration of the file broker (conf/jeefs.xml): its name, its work path (a
 * <code>file:</code> URL of the folder where each destination keeps its files, under
 * <code>&lt;workPath&gt;/&lt;name&gt;/&lt;destination&gt;</code>), the local HTTP port of its
 * command page, its queues, topics and gateways.
 */
public class JmsServer implements LoadedObject, Serializable {

    static final long serialVersionUID = 2935014962003126398L;

    /**
     * Used as the broker name when no other name is set.
     */
    String name = "jeefs";
    String workPath;
    /**
     * Stays 0 unless set.
     */
    int httpPort;
    String licenseJndiName;
    String licenseCategory;
    /**
     * These arrays stay null until set, and the getters return them as they are, so callers get
     * null rather than an empty array when nothing is configured.
     */
    QueueDefinition[] queueDefinition;
    TopicDefinition[] topicDefinition;
    GatewayDefinition[] gatewayDefinition;
    long lastModified;
    /**
     * Transient and not restored by deserialization, which skips this class's constructor, so a
     * deserialized copy has 0 here until setLoadTime is called.
     */
    transient long loadTime;

    public JmsServer() {
        loadTime = System.currentTimeMillis();
    }

    public void setName(String s) {
        name = s;
    }

    public String getName() {
        return name;
    }

    public void setWorkPath(String s) {
        workPath = s;
    }

    public String getWorkPath() {
        return workPath;
    }

    /**
     * False for null and for "", but a value of only spaces counts as set.
     */
    public boolean isWorkPathSet() {
        return workPath != null && workPath.length() > 0;
    }

    public void setHttpPort(int p) {
        httpPort = p;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public void setLicenseJndiName(String s) {
        licenseJndiName = s;
    }

    public String getLicenseJndiName() {
        return licenseJndiName;
    }

    public void setLicenseCategory(String s) {
        licenseCategory = s;
    }

    public String getLicenseCategory() {
        return licenseCategory;
    }

    public void setQueueDefinition(QueueDefinition[] q) {
        queueDefinition = q;
    }

    public QueueDefinition[] getQueueDefinition() {
        return queueDefinition;
    }

    public void setTopicDefinition(TopicDefinition[] t) {
        topicDefinition = t;
    }

    public TopicDefinition[] getTopicDefinition() {
        return topicDefinition;
    }

    public void setGatewayDefinition(GatewayDefinition[] g) {
        gatewayDefinition = g;
    }

    public GatewayDefinition[] getGatewayDefinition() {
        return gatewayDefinition;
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

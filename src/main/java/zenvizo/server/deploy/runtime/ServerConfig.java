package zenvizo.server.deploy.runtime;

import zenvizo.server.Server;
import zenvizo.server.deploy.ConfigProperty;

/**
 * Describe a server and its configuration.
 * @see zenvizo.server.Server
 */
public class ServerConfig extends NamedDescription {
    static final long serialVersionUID = -5815583928085643988L;

    String type = "acp";

    /** The class name of the implementation of the zenvizo.server.Server
      interface. 
      @see zenvizo.server.Server
	    */
    String serverClass;

    /** Parameters of the server. */
    ConfigProperty configProperty[];

    /**
     * A null type falls back to the default "acp".
     */
    public void setType(String t) {
        try { type = new String(t);
        } catch (NullPointerException x) {
            type = "acp"; }
    }
    public String getType() { return type; }


    public void setServerClass(String t) {
        try { serverClass = new String(t);
        } catch (NullPointerException x) {
            throw new IllegalArgumentException("server-class is mandatory!"); }
    }
    public String getServerClass() { return serverClass; }

    public void setConfigProperty(ConfigProperty[] p) {
        configProperty = p;
        toStringResult = null;
    }

    public transient String toStringResult;

    /**
     * The sorted string is built on the first call once configProperty is set, and
     * setConfigProperty clears it. With no properties the result may be null.
     */
    String getToStringResult() {
        if (configProperty == null) return toStringResult;
        if (toStringResult == null)
            toStringResult = PropertyComparator.toString(configProperty);
        return toStringResult;
    }
    /** The string result contains all the configProperties in a sorted manner. */
    public String toString() {
        return getToStringResult();
    }
    /** Equals compares the string representation to determine if this object is equal to
    * the given one. */
    public boolean equals(Object o) {
        // Any object whose toString matches counts as equal, not only a ServerConfig.
        if (o == null) return false;
        return (o.toString() == null ? getToStringResult() == null : o.toString().equals(getToStringResult()));
    }
    public ConfigProperty[] getConfigProperty() {
        return configProperty;
    }

    /** The server to drive. */
    public transient Server server;

    public void setServer(Server srv) {
        server = srv;
    }
    public Server getServer() {
        return server;
    }
}

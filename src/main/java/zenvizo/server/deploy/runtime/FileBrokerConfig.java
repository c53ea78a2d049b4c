/*
 * Points to a file holding a stored JMS server configuration and loads it. path is the persisted
 * location; absolutePath, serverName, stateString and jmsServer are transient. jmsServer stays
 * null until load succeeds.
 */
package zenvizo.server.deploy.runtime;

import java.io.File;

import zenvizo.jms.server.conf.JmsServer;
import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.util.FastObjectLoader;

public class FileBrokerConfig extends NamedDescription {

    static final long serialVersionUID = -9061220494985837547L;

    String path;
    public transient String absolutePath;
    public transient String serverName;
    public transient String stateString;
    public transient JmsServer jmsServer;
    boolean autoEnable;

    public FileBrokerConfig() {}

    public void setPath(String val) {
        try {
	    path = new String(val);
        } catch (NullPointerException exc) {
	    throw new IllegalArgumentException("Path must not be null");
	}
    }
    public String getPath() { return path; }
    /**
     * Prefixes a relative path with DeployDescriptor.zenvizoBase and a separator, then turns every
     * / into the platform separator. Example: conf/b.ser under base B on Windows gives
     * B\conf\b.ser.
     */
    public String getAbsolutePath() {
        File f = new File(getPath());
        StringBuffer sb = new StringBuffer();
	if (! f.isAbsolute()) {
	   sb.append(DeployDescriptor.zenvizoBase);
	   sb.append(File.separatorChar);
        }
	sb.append(getPath());
        return sb.toString().replace('/', File.separatorChar);
    }

    public void setAutoEnable(boolean val) { this.autoEnable = val; }
    public boolean getAutoEnable() { return autoEnable; }

    public void load() throws Exception {
      jmsServer = (JmsServer) FastObjectLoader.load(getAbsolutePath());
    }

    public JmsServer getJmsServer() { return jmsServer; }

}

package zenvizo.jms.server.conf;

import java.io.Serializable;

import zenvizo.server.deploy.ConfigProperty;

/**
 * Tells when a file written into the folder of a destination is complete, so that it can become a
 * message. The listener class implements {@link java.io.FileFilter}: <code>accept(file)</code>
 * answers true once the file is complete. It is created with its no-argument constructor and its
 * config properties are applied to it through its setters. Without a listener class a file is
 * complete when its size and date did not change between two scans of the folder.
 */
public class WriteComplete implements Serializable {

    static final long serialVersionUID = 4216708117839452501L;

    String listenerClass;
    ConfigProperty[] configProperty;

    public WriteComplete() {
    }

    public void setListenerClass(String s) {
        listenerClass = s;
    }

    public String getListenerClass() {
        return listenerClass;
    }

    public void setConfigProperty(ConfigProperty[] cp) {
        configProperty = cp;
    }

    public ConfigProperty[] getConfigProperty() {
        return configProperty;
    }
}

/*
 * Builds the file broker's JMS connection factories and destinations from a Jms configuration and
 * hands them out as two maps keyed by their configured names. configure must run before the
 * getters: it passes the provider's properties to ConfigProperty.configure for this object, fills
 * in a server name if none is set, then creates one factory per connection-factory entry and one
 * queue or topic per destination entry. Each factory starts from the host, port and server name
 * held at that moment. Both getters return the maps that configure fills in place.
 */
package zenvizo.server.resource;

import java.util.HashMap;
import java.util.Map;

import zenvizo.jms.FSConnectionFactory;
import zenvizo.jms.FSQueue;
import zenvizo.jms.FSQueueConnectionFactory;
import zenvizo.jms.FSTopic;
import zenvizo.jms.FSTopicConnectionFactory;
import zenvizo.jms.server.FSBroker;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.Jms;
import zenvizo.server.deploy.runtime.JmsConnectionFactory;
import zenvizo.server.deploy.runtime.JmsDestination;

/**
 * JmsAdmin of the server's file broker (JeeFS). The factories reach the broker of the given name
 * (by default the one configured in conf/jeefs.xml) in this VM, or through the RMI registry of
 * host:port; a destination's "name" property is its broker name. The broker has no XA
 * factories.
 */
public class FSBrokerAdmin implements JmsAdmin {
    HashMap factories;
    HashMap destinations;
    /**
     * Defaults handed to every factory built in configure unless the provider's properties replace
     * them.
     */
    String host = "localhost";
    int port = 1099;
    String serverName;

    public FSBrokerAdmin() {
        factories = new HashMap();
        destinations = new HashMap();
    }

    public void configure(Jms conf) throws Exception {
        ConfigProperty.configure(this, conf.getConfigProperty());
        if (serverName == null) {
            // Falls back to the name in the broker's server config, or to "jeefs" when there is no
            // server config.
            serverName = (FSBroker.getServerConfig() != null) ? FSBroker.getServerConfig().getName() : "jeefs";
        }
        JmsConnectionFactory[] cf = conf.getJmsConnectionFactory();
        JmsDestination[] dest = conf.getJmsDestination();
        // A null array counts as empty. An entry with a null or unknown type aborts configure with
        // IllegalArgumentException, and factories built from earlier entries stay in the map.
        for (int i = 0; cf != null && i < cf.length; i++) {
            String type = cf[i].getType();
            FSConnectionFactory fact;
            if (type == null) {
                throw new IllegalArgumentException(cf[i].getName() + ":type=null");
            }
            if ("javax.jms.ConnectionFactory".equals(type)) {
                fact = new FSConnectionFactory(host, port, serverName);
            } else if ("javax.jms.QueueConnectionFactory".equals(type)) {
                fact = new FSQueueConnectionFactory(host, port, serverName);
            } else if ("javax.jms.TopicConnectionFactory".equals(type)) {
                fact = new FSTopicConnectionFactory(host, port, serverName);
            } else {
                throw new IllegalArgumentException(cf[i].getName() + ":" + type);
            }
            // a factory's own properties (host, port, serverName) come over the provider's
            ConfigProperty.configure(fact, cf[i].getConfigProperty());
            // A later entry with the same name replaces the earlier factory.
            factories.put(cf[i].getName(), fact);
        }
        for (int i = 0; dest != null && i < dest.length; i++) {
            String type = dest[i].getType();
            if (type == null) {
                throw new IllegalArgumentException(dest[i].getName() + ":type=null");
            }
            // Example: an entry named jms/orders with no name property gets the broker name
            // jms/orders; with name=orders it gets orders but is still keyed by jms/orders.
            String name = (String)ConfigProperty.getValue("name", dest[i].getConfigProperty());
            if (name == null || name.length() == 0) {
                name = dest[i].getName();
            }
            Object destination;
            if ("javax.jms.Queue".equals(type)) {
                destination = new FSQueue(name);
            } else if ("javax.jms.Topic".equals(type)) {
                destination = new FSTopic(name);
            } else {
                throw new IllegalArgumentException(name + ":" + type);
            }
            destinations.put(dest[i].getName(), destination);
        }
    }

    public Map getConnectionFactories() {
        return factories;
    }

    public Map getDestinations() {
        return destinations;
    }

    public void cleanup() {
    }

    public ConfigProperty[] queueProperties() {
        return nameProperty();
    }

    public ConfigProperty[] topicProperties() {
        return nameProperty();
    }

    /**
     * @return the one property of a queue or topic: its broker name.
     */
    static ConfigProperty[] nameProperty() {
        // A new array is built on each call, so callers never share it.
        ConfigProperty cp = new ConfigProperty();
        cp.setConfigPropertyName("name");
        cp.setConfigPropertyType("java.lang.String");
        return new ConfigProperty[] {cp};
    }

    public void setHost(String h) {
        host = h;
    }

    public void setPort(int p) {
        port = p;
    }

    public void setServerName(String s) {
        serverName = s;
    }
}

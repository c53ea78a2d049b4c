/*
 * Builds ActiveMQ JMS objects from a deployment Jms description and exposes them as maps keyed by
 * configured name. configure applies the Jms properties to this object and builds one plain
 * connection factory by reflection against url. It builds one XA factory too, but only when some
 * entry asks for an XA type. Every factory entry is then mapped to one of these shared instances.
 * Each destination entry becomes a queue or topic named by its name property. The static lists
 * describe the three string properties that a queue or a topic accepts.
 */
package zenvizo.server.resource;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.Jms;
import zenvizo.server.deploy.runtime.JmsConnectionFactory;
import zenvizo.server.deploy.runtime.JmsDestination;
import zenvizo.util.ClassVersion;

import org.apache.activemq.command.ActiveMQDestination;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;

@ClassVersion(date="03/06/2008", reason="Destinations are created at instatiation time and it works.")
public class ActiveMqAdmin implements JmsAdmin {
    /**
     * Loaded by name with Class.forName, so these factory classes are resolved only when configure
     * runs.
     */
    final static String factoryClass = "org.apache.activemq.ActiveMQConnectionFactory";
    final static String xaFactoryClass = "org.apache.activemq.ActiveMQXAConnectionFactory";
    HashMap factories;
    HashMap destinations;
    /**
     * Broker address passed to each factory's String constructor. This default is used unless
     * setUrl is called before configure creates the factories.
     */
    String url = "tcp://localhost:61616";

    Jms config;

    static final String[] queuePropNames = {"name", "userName", "password"};
    static final String[] queuePropTypes = {"java.lang.String", "java.lang.String",
        "java.lang.String"};
    static final String[] topicPropNames = {"name", "userName", "password"};
    static final String[] topicPropTypes = {"java.lang.String", "java.lang.String",
        "java.lang.String"};
    /**
     * Both lists are filled once by the static initializer, and each holds name, userName and
     * password, all typed as java.lang.String.
     */
    static ArrayList queueProperties = new ArrayList();
    static ArrayList topicProperties;

    static {
        for (int i = 0; i < queuePropNames.length; i++) {
            ConfigProperty cp = new ConfigProperty();
            cp.setConfigPropertyName(queuePropNames[i]);
            cp.setConfigPropertyType(queuePropTypes[i]);
            queueProperties.add(cp);
        }
        topicProperties = new ArrayList();
        for (int i = 0; i < topicPropNames.length; i++) {
            ConfigProperty cp = new ConfigProperty();
            cp.setConfigPropertyName(topicPropNames[i]);
            cp.setConfigPropertyType(topicPropTypes[i]);
            topicProperties.add(cp);
        }
    }

    public ActiveMqAdmin() {
        factories = new HashMap();
        destinations = new HashMap();
    }

    public void configure(Jms conf) throws Exception {
        config = conf;
        // Runs before the factories are built, so any value it sets on this object is already in
        // place when url is read below.
        ConfigProperty.configure(this, conf.getConfigProperty());
        JmsConnectionFactory[] cf = conf.getJmsConnectionFactory();
        JmsDestination[] dest = conf.getJmsDestination();
        // A missing list of factories or destinations is treated as empty.
        if (cf == null) cf = new JmsConnectionFactory[0];
        if (dest == null) dest = new JmsDestination[0];
        boolean xa = false;
        // A single XA-typed entry is enough to need the XA factory, so the scan stops at the first
        // one found.
        for (int i = 0; i < cf.length; i++) {
            String type = cf[i].getType();
            if ("javax.jms.XAConnectionFactory".equals(type) ||
                "javax.jms.XAQueueConnectionFactory".equals(type) ||
                "javax.jms.XATopicConnectionFactory".equals(type)) {
                xa = true;
                break;
            }
        }
        Class fc = Class.forName(factoryClass);
        Class[] pars = {String.class};
        Constructor con = fc.getConstructor(pars);
        Object[] args = new Object[1];
        args[0] = url;
        Object factory = con.newInstance(args);
        ArrayList confProp = new ArrayList();
        ConfigProperty cp = null;

        if (confProp.size() > 0) {
            ConfigProperty.configure(factory, (ConfigProperty[])confProp.toArray(new ConfigProperty[0]));
        }
        Object xaFactory = null;
        if (xa) {
            fc = Class.forName(xaFactoryClass);
            con = fc.getConstructor(pars);
            xaFactory = con.newInstance(args);
            if (confProp.size() > 0) {
                ConfigProperty.configure(xaFactory, (ConfigProperty[])confProp.toArray(new ConfigProperty[0]));
            }
        }

        try {
            // A missing or unknown type throws IllegalArgumentException. Entries mapped before the
            // failure remain in the factories map.
            for (int i = 0; i < cf.length; i++) {
                String type = cf[i].getType();
                Object fact = null;
                if (type == null)
                    throw new IllegalArgumentException(cf[i].getName() + ":type=null");

                if ("javax.jms.ConnectionFactory".equals(type)) {
                    // All three non-XA types receive this same object, and all three XA types
                    // receive the one XA object, so several names can share one instance.
                    fact = factory;
                } else if ("javax.jms.XAConnectionFactory".equals(type)) {
                    fact = xaFactory;
                } else if ("javax.jms.QueueConnectionFactory".equals(type)) {
                    fact = factory;
                } else if ("javax.jms.XAQueueConnectionFactory".equals(type)) {
                    fact = xaFactory;
                } else if ("javax.jms.TopicConnectionFactory".equals(type)) {
                    fact = factory;
                } else if ("javax.jms.XATopicConnectionFactory".equals(type)) {
                    fact = xaFactory;
                } else {
                    throw new IllegalArgumentException(cf[i].getName() + ":" + type);
                }
                // A repeated name replaces the earlier mapping.
                factories.put(cf[i].getName(), fact);
            }
            for (int i = 0; i < dest.length; i++) {
                String type = dest[i].getType();
                if (type == null)
                    throw new IllegalArgumentException(dest[i].getName() + ":type=null");
                ConfigProperty[] dcp = dest[i].getConfigProperty();
                Object destination = null;
                String create = null;
                // The JMS name comes from the destination's own name property, while the map key
                // is the entry name. For example, an entry jms/orders whose name property is
                // ORDERS maps jms/orders to the queue ORDERS.
                String name = (String)ConfigProperty.getValue("name", dcp);
                if ("javax.jms.Queue".equals(type)) {
                    destination = new ActiveMQQueue(name);
                } else if ("javax.jms.Topic".equals(type)) {
                    destination = new ActiveMQTopic(name);
                    destination = ActiveMQDestination.createDestination(name,
                            ActiveMQDestination.TOPIC_TYPE);
                } else {
                    throw new IllegalArgumentException(name + ":" + type);
                }
                destinations.put(dest[i].getName(), destination);
            }
        } catch (Exception x) {
            throw x;
        }
    }

    /**
     * Returns the internal map itself, so callers see later changes made by configure and can
     * modify it.
     */
    public Map getConnectionFactories() {
        return factories;
    }

    public Map getDestinations() {
        return destinations;
    }

    public void cleanup() {
    }

    /**
     * Each call returns a new array over the shared ConfigProperty objects.
     */
    public ConfigProperty[] queueProperties() {
        return (ConfigProperty[])queueProperties.toArray(new ConfigProperty[0]);
    }

    public ConfigProperty[] topicProperties() {
        return (ConfigProperty[])topicProperties.toArray(new ConfigProperty[0]);
    }

    public void setUrl(String val) {
        url = val;
    }
}

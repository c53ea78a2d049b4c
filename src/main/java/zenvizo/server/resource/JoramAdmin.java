/*
 * Sets up a Joram JMS server through its admin API and keeps the resulting connection factories
 * and destinations for lookup by deployment name. configure first applies config properties to
 * this object, then opens one admin session. In that session it creates each factory by its
 * javax.jms type, creates the listed users, and fetches or creates each queue or topic before
 * granting read and write rights. The session is closed whether configure succeeds or fails.
 * Static name/type tables describe the properties a destination accepts and are shared by all
 * instances.
 */
package zenvizo.server.resource;

import fr.dyade.aaa.joram.admin.Admin;
import fr.dyade.aaa.joram.admin.AdminException;
import fr.dyade.aaa.joram.admin.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.Jms;
import zenvizo.server.deploy.runtime.JmsConnectionFactory;
import zenvizo.server.deploy.runtime.JmsDestination;

public class JoramAdmin
implements JmsAdmin {

  HashMap factories;
  HashMap destinations;
  /**
   * Admin connection settings; these defaults apply unless config properties override them.
   */
  int port = 16010;
  String host = "localhost";
  String userName = "root";
  String password = "root";
  int timer = 60;
  /**
   * Whitespace-separated user entries, each either name:password or a bare name.
   */
  String users;
  Jms config;
  boolean cleanup = false;

  /**
   * Parallel tables: entry i of the names pairs with entry i of the types. The static block turns
   * each pair into one ConfigProperty.
   */
  static final String queuePropNames[] = {
    "name", "create", "readers", "writers"
  };

  static final String queuePropTypes[] = {
    "java.lang.String",
    "java.lang.Boolean",
    "java.lang.String",
    "java.lang.String"
  };
  
  static final String topicPropNames[] = {
    "name", "create", "readers", "writers"
  };

  static final String topicPropTypes[] = {
    "java.lang.String",
    "java.lang.Boolean",
    "java.lang.String",
    "java.lang.String"
  };
  
  static ArrayList queueProperties;
  
  static ArrayList topicProperties;
  
  static {
    queueProperties = new ArrayList();
    for (int i=0; i<queuePropNames.length; i++) {
      ConfigProperty cp = new ConfigProperty();
      cp.setConfigPropertyName(queuePropNames[i]);
      cp.setConfigPropertyType(queuePropTypes[i]);
      queueProperties.add(cp);
    }
    topicProperties = new ArrayList();
    for (int i=0; i<topicPropNames.length; i++) {
      ConfigProperty cp = new ConfigProperty();
      cp.setConfigPropertyName(topicPropNames[i]);
      cp.setConfigPropertyType(topicPropTypes[i]);
      topicProperties.add(cp);
    }
  }
  
  public JoramAdmin() {
    factories = new HashMap();
    destinations = new HashMap();
  }

  public void configure(Jms conf)
  throws Exception {
    config = conf;
    // Config properties go through this object's setters before the admin connection opens, so
    // host, port and credentials take effect. A missing array is treated as empty.
    ConfigProperty.configure(this, conf.getConfigProperty());
    JmsConnectionFactory cf[] = conf.getJmsConnectionFactory();
    JmsDestination dest[] = conf.getJmsDestination();
    if (cf == null) cf = new JmsConnectionFactory[0];
    if (dest == null) dest = new JmsDestination[0];
    // One admin session covers every step below; the catch closes it before rethrowing so a
    // failure does not leave it open.
    Admin admin = new Admin(host, port, userName, password, timer);
    try {
      for (int i=0; i<cf.length; i++) {
        // The type must be one of six javax.jms factory interface names; a null or unknown type
        // aborts configure with an IllegalArgumentException naming the entry.
        String type = cf[i].getType();
        Object fact = null;
        if (type == null) {
          throw new IllegalArgumentException(cf[i].getName() + ":type=null");
        }
        if ("javax.jms.ConnectionFactory".equals(type)) {
          fact = admin.createConnectionFactory();
        } else if ("javax.jms.XAConnectionFactory".equals(type)) {
          fact = admin.createXAConnectionFactory();
        } else if ("javax.jms.QueueConnectionFactory".equals(type)) {
          fact = admin.createQueueConnectionFactory();
        } else if ("javax.jms.XAQueueConnectionFactory".equals(type)) {
          fact = admin.createXAQueueConnectionFactory();
        } else if ("javax.jms.TopicConnectionFactory".equals(type)) {
          fact = admin.createTopicConnectionFactory();
        } else if ("javax.jms.XATopicConnectionFactory".equals(type)) {
          fact = admin.createXATopicConnectionFactory();
        } else {
          throw new IllegalArgumentException(cf[i].getName() + ":" + type);
        }
        factories.put(cf[i].getName(), fact);
      }
      if (users != null) {
        // Tokens are split on whitespace, e.g. "u1:pw u2" creates u1 with password pw and u2 with
        // a null password.
        StringTokenizer tok = new StringTokenizer(users);
        while (tok.hasMoreTokens()) {
          String usr = tok.nextToken();
          int sep = usr.indexOf(":");
          try {
            // sep > 0 requires a non-empty name, so a token like ":x" is taken whole as a user
            // name with no password.
            if (sep > 0) {
              admin.createUser(usr.substring(0, sep), usr.substring(sep+1));
            } else {
              admin.createUser(usr, null);
            }
          } catch (AdminException ax) {
            System.err.println(ax);
          }
        }
      }
      for (int i=0; i<dest.length; i++) {
        String type = dest[i].getType();
        if (type == null) {
          throw new IllegalArgumentException(dest[i].getName() + ":type=null");
        }
        ConfigProperty cp[] = dest[i].getConfigProperty();
        Object destination = null;
        String create = null; 
        // name is the provider-side destination name; create must be exactly the string true for
        // creation to be attempted.
        String name = (String)ConfigProperty.getValue("name", cp);
        create = (String)ConfigProperty.getValue("create", cp);
        if ("javax.jms.Queue".equals(type)) {
          if ("true".equals(create)) {
            try {
              destination = admin.createQueue(name);
              cleanup = true;
            } catch (AdminException ax) {
              System.err.println(ax);
              destination = admin.getQueue(name);
            }
          } else {
            destination = admin.getQueue(name);
          }
        } else if ("javax.jms.Topic".equals(type)) {
          if ("true".equals(create)) {
            try {
              destination = admin.createTopic(name);
              cleanup = true;
            } catch (AdminException ax) {
              System.err.println(ax);
              destination = admin.getTopic(name);
            }
          } else {
            destination = admin.getTopic(name);
          }
        } else {
          throw new IllegalArgumentException(name + ":" + type);
        }
        String readers = (String)ConfigProperty.getValue("readers", cp);
        if (readers != null) {
          StringTokenizer tok = new StringTokenizer(readers);
          while (tok.hasMoreTokens()) {
            String usr = tok.nextToken();
            // The token public opens reading to everyone; any other token is looked up as a user
            // and given reader rights. For example, "public u1" does both.
            if ("public".equals(usr)) {
              admin.setFreeReading(name);
            } else {
              User u = admin.getUser(usr);
              admin.setReader(u, name);
            }
          }
        }
        String writers = (String)ConfigProperty.getValue("writers", cp);
        if (writers != null) {
          StringTokenizer tok = new StringTokenizer(writers);
          while (tok.hasMoreTokens()) {
            String usr = tok.nextToken();
            if ("public".equals(usr)) {
              admin.setFreeWriting(name);
            } else {
              User u = admin.getUser(usr);
              admin.setWriter(u, name);
            }
          }
        }
        // Stored under the deployment entry name, which can differ from the provider-side name
        // used for rights.
        destinations.put(dest[i].getName(), destination);
      }
      
    } catch (Exception x) {
      admin.close();
      throw x;
    }
    admin.close();
  }

  public Map getConnectionFactories() {
    return factories;
  }

  public Map getDestinations() {
    return destinations;
  }
  
  public void cleanup() {
  }
  
  /**
   * Each call builds a new array, but its elements are the shared static ConfigProperty objects.
   */
  public ConfigProperty[] queueProperties() {
    return (ConfigProperty[])queueProperties.toArray(new ConfigProperty[0]);
  }

  public ConfigProperty[] topicProperties() {
    return (ConfigProperty[])topicProperties.toArray(new ConfigProperty[0]);
  }

  public void setPort(int p) {
    this.port = p;
  }

  public void setHost(String h) {
    this.host = new String(h);
  }

  public void setUserName(String u) {
    this.userName = new String(u);
  }

  public void setPassword(String p) {
    this.password = new String(p);
  }

  public void setUsers(String p) {
    this.users = new String(p);
  }
  
  public void setTimer(int p) {
    this.timer = p;
  }
  
}

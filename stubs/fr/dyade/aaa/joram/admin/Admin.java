/*
 * Stand-in for the administration class of the Joram JMS server (its admin API is served by no
 * package registry). Only the members zenvizo.server.resource.JoramAdmin calls. It talks to no
 * server: it keeps its own records of users and destinations, in memory, one set per host:port,
 * shared by every Admin opened on it in this VM; granting an access right only checks that the
 * destination is known. The factories and destinations it gives are records, not working JMS
 * objects.
 */
package fr.dyade.aaa.joram.admin;

import java.io.Serializable;
import java.util.HashMap;

public class Admin {

    /** A connection factory record: its kind and the server it names. */
    public static class Factory implements Serializable {
        static final long serialVersionUID = 1L;
        public final String type;
        public final String host;
        public final int port;

        Factory(String type, String host, int port) {
            this.type = type;
            this.host = host;
            this.port = port;
        }

        public String toString() {
            return type + "@" + host + ":" + port;
        }
    }

    /** A destination record: its name and kind. */
    public static class Destination implements Serializable {
        static final long serialVersionUID = 1L;
        public final String name;
        public final boolean topic;

        Destination(String name, boolean topic) {
            this.name = name;
            this.topic = topic;
        }

        public String toString() {
            return (topic ? "Topic[" : "Queue[") + name + "]";
        }
    }

    /** The records of one server. */
    static class Server {
        final HashMap<String, User> users = new HashMap<String, User>();
        final HashMap<String, Destination> destinations = new HashMap<String, Destination>();
    }

    static final HashMap<String, Server> servers = new HashMap<String, Server>();

    final String host;
    final int port;
    final Server server;
    boolean closed;

    /**
     * Opens the administration of host:port as user (who becomes its first user).
     * @param timer seconds a request may wait; unused, nothing is remote.
     */
    public Admin(String host, int port, String user, String password, int timer) throws AdminException {
        if (user == null) {
            throw new AdminException("no administrator name");
        }
        this.host = host;
        this.port = port;
        synchronized (servers) {
            String key = host + ":" + port;
            Server s = servers.get(key);
            if (s == null) {
                s = new Server();
                s.users.put(user, new User(user, password));
                servers.put(key, s);
            }
            server = s;
        }
        synchronized (server) {
            User admin = server.users.get(user);
            if (admin == null || (admin.password == null ? password != null : !admin.password.equals(password))) {
                throw new AdminException(user + ": not an administrator of " + host + ":" + port);
            }
        }
    }

    void check() throws AdminException {
        if (closed) {
            throw new AdminException("administration closed");
        }
    }

    Factory factory(String type) throws AdminException {
        check();
        return new Factory(type, host, port);
    }

    public Object createConnectionFactory() throws AdminException {
        return factory("javax.jms.ConnectionFactory");
    }

    public Object createXAConnectionFactory() throws AdminException {
        return factory("javax.jms.XAConnectionFactory");
    }

    public Object createQueueConnectionFactory() throws AdminException {
        return factory("javax.jms.QueueConnectionFactory");
    }

    public Object createXAQueueConnectionFactory() throws AdminException {
        return factory("javax.jms.XAQueueConnectionFactory");
    }

    public Object createTopicConnectionFactory() throws AdminException {
        return factory("javax.jms.TopicConnectionFactory");
    }

    public Object createXATopicConnectionFactory() throws AdminException {
        return factory("javax.jms.XATopicConnectionFactory");
    }

    public User createUser(String name, String password) throws AdminException {
        check();
        synchronized (server) {
            if (server.users.containsKey(name)) {
                throw new AdminException(name + ": user exists");
            }
            User u = new User(name, password);
            server.users.put(name, u);
            return u;
        }
    }

    public User getUser(String name) throws AdminException {
        check();
        synchronized (server) {
            User u = server.users.get(name);
            if (u == null) {
                throw new AdminException(name + ": no such user");
            }
            return u;
        }
    }

    Destination create(String name, boolean topic) throws AdminException {
        check();
        synchronized (server) {
            if (server.destinations.containsKey(name)) {
                throw new AdminException(name + ": destination exists");
            }
            Destination d = new Destination(name, topic);
            server.destinations.put(name, d);
            return d;
        }
    }

    Destination get(String name, boolean topic) throws AdminException {
        check();
        synchronized (server) {
            Destination d = server.destinations.get(name);
            if (d == null || d.topic != topic) {
                throw new AdminException(name + ": no such " + (topic ? "topic" : "queue"));
            }
            return d;
        }
    }

    Destination get(String name) throws AdminException {
        check();
        synchronized (server) {
            Destination d = server.destinations.get(name);
            if (d == null) {
                throw new AdminException(name + ": no such destination");
            }
            return d;
        }
    }

    public Object createQueue(String name) throws AdminException {
        return create(name, false);
    }

    public Object getQueue(String name) throws AdminException {
        return get(name, false);
    }

    public Object createTopic(String name) throws AdminException {
        return create(name, true);
    }

    public Object getTopic(String name) throws AdminException {
        return get(name, true);
    }

    public void setReader(User user, String dest) throws AdminException {
        get(dest);
    }

    public void setWriter(User user, String dest) throws AdminException {
        get(dest);
    }

    public void setFreeReading(String dest) throws AdminException {
        get(dest);
    }

    public void setFreeWriting(String dest) throws AdminException {
        get(dest);
    }

    public void close() {
        closed = true;
    }
}

/*
 * Runs the file broker: destinations, gateways, client connections and the delivery tags between
 * them. startup opens a DestinationHandler for each configured queue and topic, creates gateways,
 * starts a scanner thread that calls scan on every destination each second, and may open an HTTP
 * command page and bind itself in an RMI registry. Clients open a connection, create consumers and
 * receive from handlers; each message handed out is recorded under its tag in deliveries until
 * acknowledge or release routes it back to its handler. Each map has its own monitor, and the
 * broker's own monitor guards lifecycle, ids and entry names. Configuration and the running broker
 * are static, so one broker serves the VM.
 */
package zenvizo.jms.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.rmi.RemoteException;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import zenvizo.jms.FSMessage;
import zenvizo.jms.gw.GatewayDefinition;
import zenvizo.jms.gw.HttpGwUtil;
import zenvizo.jms.server.conf.DestinationDefinition;
import zenvizo.jms.server.conf.JmsServer;
import zenvizo.jms.server.conf.QueueDefinition;
import zenvizo.jms.server.conf.TopicDefinition;
import zenvizo.server.deploy.runtime.Principals;
import zenvizo.server.deploy.runtime.User;
import zenvizo.util.FastObjectLoader;
import zenvizo.util.LogRecord;

/**
 * The file broker ("JeeFS"): a JMS provider that keeps each message in a file of the folder of
 * its destination until every consumer acknowledged it, and gateways that carry messages between
 * its destinations and other places.
 * <p>
 * Configuration and destinations are class-wide: one broker runs in a server. The connections of
 * the zenvizo.jms classes reach it directly in the same VM, or through the RMI registry it is
 * bound in under its name. When its configuration gives an HTTP port, the page
 * <code>http://localhost:&lt;port&gt;/jeefsCommand.jsp?RELOAD_SERVER=yes</code> reloads the
 * configuration file, and messages posted to <code>/&lt;gateway&gt;</code> go through the HTTP
 * gateway of that name.
 */
public class FSBroker implements BrokerRem {

    /**
     * Class-wide, so it is seen by getDestinationDefinition even when no broker runs;
     * setServerConfig and reload replace it.
     */
    static JmsServer serverConfig;
    /**
     * The broker started in this VM; startup refuses to start a second one.
     */
    static volatile FSBroker running;

    PrintWriter logWriter;
    Principals principals;
    Registry registry;
    String rmiNamingUrl;
    String configFile;
    String serverName = "jeefs";
    File serverDir;
    /**
     * true until startup, so calls before it, and after shutdown, fail in checkRunning.
     */
    volatile boolean stopped = true;

    /**
     * Destination name to handler, temporary destinations included; guarded by its own monitor.
     */
    final LinkedHashMap<String, DestinationHandler> handlers = new LinkedHashMap<String, DestinationHandler>();
    /**
     * Non-HTTP gateways by name; HTTP gateways are kept by HttpGwUtil instead.
     */
    final LinkedHashMap<String, Gateway> gateways = new LinkedHashMap<String, Gateway>();
    /**
     * Delivery tag to delivery for each message handed out and not yet acknowledged or released;
     * its monitor also guards lastTag.
     */
    final HashMap<Long, Delivery> deliveries = new HashMap<Long, Delivery>();
    final HashMap<String, Consumer> consumers = new HashMap<String, Consumer>();
    /** Open connections, with the temporary destinations each one created. */
    final HashMap<String, HashSet<String>> connections = new HashMap<String, HashSet<String>>();

    /**
     * Guarded by the deliveries monitor, through newTag.
     */
    long lastTag;
    /**
     * Guarded by the broker's monitor, through nextId; it numbers connections, consumers and
     * temporary destinations.
     */
    long lastId;
    /**
     * With entrySeq, keeps entry names strictly increasing; both are guarded by the broker's
     * monitor.
     */
    long lastEntryTime;
    int entrySeq;
    Thread scanner;
    HttpServer http;
    boolean exported;
    final Admin admin = new Admin();
    /**
     * Set when openAdmin exports the admin object for RMI; shutdown unexports it.
     */
    boolean adminExported;

    public FSBroker() {
    }

    // ---------------------------------------------------------------- configuration

    public void setServerConfig(JmsServer conf) {
        serverConfig = conf;
    }

    public static JmsServer getServerConfig() {
        return serverConfig;
    }

    public void setLogWriter(PrintWriter w) {
        logWriter = w;
    }

    public void setPrincipals(Principals p) {
        principals = p;
    }

    /**
     * @param reg registry where the broker is bound under its name.
     * @param rmiNamingUrl URL of that registry, e.g. <code>rmi://host:1099/</code>.
     */
    public void setRegistry(Registry reg, String rmiNamingUrl) {
        registry = reg;
        this.rmiNamingUrl = rmiNamingUrl;
    }

    public void setConfigFile(String path) {
        configFile = path;
    }

    /**
     * @return the URL the broker is bound under in the registry.
     */
    public String getRegistryUrl() {
        // A URL not ending with / gets one before the server name; with no registry URL the result
        // is just the server name.
        StringBuilder sb = new StringBuilder((rmiNamingUrl == null) ? "" : rmiNamingUrl);
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '/') {
            sb.append('/');
        }
        return sb.append(serverName).toString();
    }

    public String getServerName() {
        return serverName;
    }

    /**
     * @return the broker running in this VM, or null.
     */
    public static FSBroker getRunning() {
        return running;
    }

    // ---------------------------------------------------------------- lifecycle

    /**
     * Opens the destinations of the configuration with the messages they keep, binds the broker
     * in the registry and opens the HTTP command page. Gateways wait for {@link #gatewayStart()}.
     */
    public synchronized void startup() throws Exception {
        JmsServer conf = serverConfig;
        if (conf == null) {
            throw new IllegalStateException("no configuration");
        }
        // Only one broker runs per VM, since the configuration and running are static.
        if (running != null && running != this) {
            throw new IllegalStateException("a broker is running: " + running.serverName);
        }
        serverName = conf.getName();
        serverDir = new File(workPath(conf), serverName);
        serverDir.mkdirs();
        stopped = false;
        QueueDefinition[] q = conf.getQueueDefinition();
        for (int i = 0; q != null && i < q.length; i++) {
            // Queues, then topics, are opened with fromConfig set, so reload and shutdown treat
            // them as configured.
            open(q[i], true);
        }
        TopicDefinition[] t = conf.getTopicDefinition();
        for (int i = 0; t != null && i < t.length; i++) {
            open(t[i], true);
        }
        GatewayDefinition[] g = conf.getGatewayDefinition();
        for (int i = 0; g != null && i < g.length; i++) {
            // HTTP gateways are not Gateway objects; they are registered with HttpGwUtil and
            // served by the command page.
            if (g[i].getReadFrom() instanceof zenvizo.jms.gw.HttpEndpointDefinition) {
                addHttpGateway(g[i]);
            }
            else {
                // Other gateways are only created here; gatewayStart starts them.
                Gateway gw = new Gateway(this, g[i]);
                gw.fromConfig = true;
                gateways.put(g[i].getName(), gw);
            }
        }
        // Published before the scanner starts, so static lookups see this broker.
        running = this;
        scanner = new Thread("jeefs-scanner") {
            public void run() {
                scanLoop();
            }
        };
        // A daemon thread does not keep the VM alive.
        scanner.setDaemon(true);
        scanner.start();
        if (conf.getHttpPort() > 0) {
            try {
                startHttp(conf.getHttpPort());
            }
            catch (IOException x) {
                // the broker works without its command page
                log("error", "jeefs.http-error", serverName, String.valueOf(conf.getHttpPort()), x);
            }
        }
        if (registry != null) {
            try {
                // Exported on an anonymous port and bound under the server name; rebind replaces
                // an earlier binding of that name.
                UnicastRemoteObject.exportObject(this, 0);
                exported = true;
                registry.rebind(serverName, this);
            }
            catch (Exception x) {
                // On failure the broker is shut down again, then the error goes to the caller.
                shutdown();
                throw x;
            }
        }
        log("start", "jeefs.server-started", serverName, serverDir.getPath(), null);
    }

    /**
     * Without a configured work path, the zenvizo.base system property (default .) plus /jeefs is
     * used. A file: prefix is dropped and / becomes the platform separator: file:work/jeefs gives
     * work\jeefs on Windows.
     */
    static File workPath(JmsServer conf) {
        String wp = conf.getWorkPath();
        if (!conf.isWorkPathSet()) {
            wp = System.getProperty("zenvizo.base", ".") + "/jeefs";
        }
        if (wp.startsWith("file:")) {
            wp = wp.substring(5);
        }
        return new File(wp.replace('/', File.separatorChar));
    }

    DestinationHandler open(DestinationDefinition d, boolean fromConfig) throws JMSException {
        // A null or taken name gives IllegalArgumentException, not a JMSException.
        if (d.getName() == null || handlers.containsKey(d.getName())) {
            throw new IllegalArgumentException(d.getName() + ": destination exists");
        }
        DestinationHandler h = new DestinationHandler(this, d, serverDir, null);
        h.fromConfig = fromConfig;
        // The handler reads its messages back before it is listed; setRunning then applies
        // autoEnable.
        h.open();
        synchronized (handlers) {
            handlers.put(d.getName(), h);
        }
        h.setRunning(d.getAutoEnable());
        return h;
    }

    /**
     * Stops gateways, page and destinations; the messages stay in their files.
     */
    public synchronized void shutdown() throws Exception {
        // Set first: new client calls fail in checkRunning, the scan loop ends, and waiting
        // receivers return null once woken below.
        stopped = true;
        for (Gateway g : new ArrayList<Gateway>(gateways.values())) {
            g.stop();
        }
        if (http != null) {
            http.stop(0);
            http = null;
        }
        if (registry != null && exported) {
            try {
                // Unbinding errors are ignored so that the rest of the shutdown goes on.
                registry.unbind(serverName);
            }
            catch (Exception x) {
            }
        }
        if (exported) {
            UnicastRemoteObject.unexportObject(this, true);
            exported = false;
        }
        if (adminExported) {
            UnicastRemoteObject.unexportObject(admin, true);
            adminExported = false;
        }
        if (scanner != null) {
            // The interrupt ends the scanner's one-second sleep.
            scanner.interrupt();
            scanner = null;
        }
        // The temporary destinations of all open connections are collected and the connections
        // forgotten.
        ArrayList<String> temp = new ArrayList<String>();
        synchronized (connections) {
            for (HashSet<String> t : connections.values()) {
                temp.addAll(t);
            }
            connections.clear();
        }
        synchronized (handlers) {
            for (DestinationHandler h : handlers.values()) {
                // Wakes receivers blocked in any destination so they see stopped.
                h.wakeUp();
            }
            for (String n : temp) {
                DestinationHandler h = handlers.remove(n);
                if (h != null) {
                    // Temporary destinations lose their files.
                    h.close(true);
                }
            }
            for (Iterator<DestinationHandler> it = handlers.values().iterator(); it.hasNext();) {
                DestinationHandler h = it.next();
                // Configured destinations close with their files kept; destinations added at run
                // time stay listed.
                if (h.fromConfig) {
                    it.remove();
                    h.close(false);
                }
            }
        }
        // Cleared only when it is this broker.
        if (running == this) {
            running = null;
        }
        log("stop", "jeefs.server-stopped", serverName, getRegistryUrl(), null);
    }

    /**
     * Starts the gateways meant to start with the server.
     */
    public void gatewayStart() {
        // A copy is iterated; a gateway that fails to start is logged and the others still start.
        for (Gateway g : new ArrayList<Gateway>(gateways.values())) {
            if (g.def.getAutoEnable()) {
                try {
                    g.start();
                }
                catch (Exception x) {
                    log("error", "jeefs.gateway-error", g.def.getName(), null, x);
                }
            }
        }
    }

    /**
     * Body of the scanner thread. The handler list is copied under its monitor so that scans,
     * which lock each handler, run without holding it; a RuntimeException from one destination is
     * logged and the loop goes on. The one-second sleep also sets the interval scan uses to see a
     * file as stable.
     */
    void scanLoop() {
        while (!stopped) {
            ArrayList<DestinationHandler> l;
            synchronized (handlers) {
                l = new ArrayList<DestinationHandler>(handlers.values());
            }
            for (DestinationHandler h : l) {
                try {
                    h.scan();
                }
                catch (RuntimeException x) {
                    log("error", "jeefs.destination-error", h.name, null, x);
                }
            }
            try {
                Thread.sleep(1000);
            }
            catch (InterruptedException x) {
                return;
            }
        }
    }

    // ---------------------------------------------------------------- destinations

    /**
     * @return the definition of a destination, null if unknown.
     */
    public static DestinationDefinition getDestinationDefinition(String name) {
        // With a broker running, the live handlers answer and temporary destinations are hidden;
        // otherwise the configuration is searched, queues before topics.
        FSBroker b = running;
        if (b != null) {
            DestinationHandler h = b.handler(name);
            return (h == null || h.owner != null) ? null : h.def;
        }
        JmsServer conf = serverConfig;
        if (conf == null || name == null) {
            return null;
        }
        DestinationDefinition[] q = conf.getQueueDefinition();
        for (int i = 0; q != null && i < q.length; i++) {
            if (name.equals(q[i].getName())) {
                return q[i];
            }
        }
        DestinationDefinition[] t = conf.getTopicDefinition();
        for (int i = 0; t != null && i < t.length; i++) {
            if (name.equals(t[i].getName())) {
                return t[i];
            }
        }
        return null;
    }

    DestinationHandler handler(String name) {
        synchronized (handlers) {
            return handlers.get(name);
        }
    }

    DestinationHandler existing(String name) throws JMSException {
        DestinationHandler h = handler(name);
        // A handler marked removed counts as unknown.
        if (h == null || h.removed) {
            throw new InvalidDestinationException(name + ": unknown destination");
        }
        return h;
    }

    public DestinationDefinition[] listDestinationDefinition() {
        ArrayList<DestinationDefinition> l = new ArrayList<DestinationDefinition>();
        synchronized (handlers) {
            for (DestinationHandler h : handlers.values()) {
                // Temporary destinations are left out.
                if (h.owner == null) {
                    l.add(h.def);
                }
            }
        }
        return l.toArray(new DestinationDefinition[l.size()]);
    }

    /**
     * Adds a destination while the broker runs (an application's queues).
     * @exception IllegalArgumentException if a destination of that name exists.
     */
    public void addDestinationDefinition(DestinationDefinition d) throws JMSException {
        checkRunning();
        // fromConfig is false, so reload never removes this destination.
        open(d, false);
        log("info", "jeefs.destination-added", d.getName(), null, null);
    }

    /**
     * Removes a destination; its files stay where they are.
     */
    public void removeDestinationDefinition(String name) throws JMSException {
        DestinationHandler h;
        synchronized (handlers) {
            // Lookup and removal under one lock, so of two concurrent removals of one name only
            // one gets through; close runs afterwards, outside that lock.
            h = existing(name);
            handlers.remove(name);
        }
        // Consumers are closed and the files stay.
        h.close(false);
        log("info", "jeefs.destination-removed", name, null, null);
    }

    public void startDestination(String name) throws JMSException {
        existing(name).setRunning(true);
    }

    public void stopDestination(String name) throws JMSException {
        existing(name).setRunning(false);
    }

    void checkRunning() throws JMSException {
        if (stopped) {
            throw new JMSException(serverName + ": broker stopped");
        }
    }

    // ---------------------------------------------------------------- gateways

    public GatewayDefinition[] listGatewayDefinition() {
        ArrayList<GatewayDefinition> l = new ArrayList<GatewayDefinition>();
        synchronized (gateways) {
            for (Gateway g : gateways.values()) {
                l.add(g.def);
            }
        }
        return l.toArray(new GatewayDefinition[l.size()]);
    }

    public GatewayDefinition getGatewayDefinition(String name) {
        synchronized (gateways) {
            Gateway g = gateways.get(name);
            return (g == null) ? null : g.def;
        }
    }

    Gateway gateway(String name) throws JMSException {
        synchronized (gateways) {
            Gateway g = gateways.get(name);
            if (g == null) {
                throw new JMSException(name + ": unknown gateway");
            }
            return g;
        }
    }

    /**
     * Adds a gateway; it starts at once when meant to start with the server.
     */
    public void addGatewayDefinition(GatewayDefinition d) throws JMSException {
        checkRunning();
        // The gateway is built before the duplicate check, so a duplicate name throws without the
        // new gateway being listed.
        Gateway g = new Gateway(this, d);
        synchronized (gateways) {
            if (gateways.containsKey(d.getName())) {
                throw new JMSException(d.getName() + ": gateway exists");
            }
            gateways.put(d.getName(), g);
        }
        if (d.getAutoEnable()) {
            // Started outside the gateways lock.
            g.start();
        }
    }

    public void removeGatewayDefinition(String name) throws JMSException {
        Gateway g = gateway(name);
        // Stopped before it is unlisted.
        g.stop();
        synchronized (gateways) {
            gateways.remove(name);
        }
    }

    public void startGateway(String name) throws JMSException {
        checkRunning();
        gateway(name).start();
    }

    public void stopGateway(String name) throws JMSException {
        gateway(name).stop();
    }

    public boolean isGatewayRunning(String name) throws JMSException {
        return gateway(name).isRunning();
    }

    /**
     * Replaces a definition of the same name in HttpGwUtil's list, or appends it and hands the
     * list back.
     */
    static void addHttpGateway(GatewayDefinition d) {
        ArrayList<GatewayDefinition> l = HttpGwUtil.getHttpEndpoint();
        for (int j = 0; j < l.size(); j++) {
            if (l.get(j).getName().equals(d.getName())) {
                l.set(j, d);
                return;
            }
        }
        l.add(d);
        HttpGwUtil.setHttpEndpoint(l);
    }

    // ---------------------------------------------------------------- security, admin

    /**
     * @param type 1 read, 2 write, 5 delete entries.
     * @return whether the user, known by that password, may do so on the destination.
     */
    public boolean checkPermission(int type, String user, String password, DestinationDefinition dest) {
        // Only types 1, 2 and 5 are known; any other is refused. Beyond being non-null, the
        // destination plays no part: a user who authenticates gets every known permission.
        if (dest == null || (type != 1 && type != 2 && type != 5)) {
            return false;
        }
        return authenticate(user, password);
    }

    boolean authenticate(String user, String password) {
        // Without principals, every user and password pass.
        if (principals == null) {
            return true;
        }
        if (user == null) {
            return false;
        }
        User u = principals.getUser(user);
        if (u == null) {
            return false;
        }
        String p = u.getPassword();
        // A user without a clear password uses the decrypted form of its encrypted one; failing to
        // decrypt refuses.
        if (p == null && u.getEncryptedPassword() != null) {
            try {
                p = u.decrypt(u.getEncryptedPassword());
            }
            catch (Exception x) {
                return false;
            }
        }
        // A user with no password at all is accepted only with a null or empty password.
        return (p == null) ? password == null || password.length() == 0 : p.equals(password);
    }

    /**
     * @return the administration of the broker.
     */
    public AdminRem getAdminRem() {
        // Returns the admin object itself, for callers in the same VM.
        return admin;
    }

    /** The administration: destinations and what they hold. */
    class Admin implements AdminRem {

        public DestinationDefinition[] listDestinationDefinition() {
            return FSBroker.this.listDestinationDefinition();
        }

        /**
         * Returns null for an unknown destination and for one with nothing to list.
         */
        public ArrayList getEntryList(String destination) {
            DestinationHandler h = handler(destination);
            return (h == null) ? null : h.list();
        }

        /**
         * Counts per destination and per gateway in one map sorted by name; temporary destinations
         * are left out.
         */
        public Map<String, Integer> getEntriesNumber() {
            TreeMap<String, Integer> m = new TreeMap<String, Integer>();
            ArrayList<DestinationHandler> l;
            synchronized (handlers) {
                l = new ArrayList<DestinationHandler>(handlers.values());
            }
            for (DestinationHandler h : l) {
                if (h.owner == null) {
                    m.put(h.name, Integer.valueOf(h.count()));
                }
            }
            synchronized (gateways) {
                for (Gateway g : gateways.values()) {
                    m.put(g.def.getName(), Integer.valueOf(g.count));
                }
            }
            return m;
        }
    }

    public AdminRem openAdmin(String user, String password) throws RemoteException, JMSException {
        if (!authenticate(user, password)) {
            throw new JMSSecurityException(user + ": not allowed");
        }
        synchronized (this) {
            // The admin object is exported for RMI only when the broker itself was exported; in
            // the same VM the plain object is returned.
            if (exported && !adminExported) {
                UnicastRemoteObject.exportObject(admin, 0);
                adminExported = true;
            }
        }
        return admin;
    }

    // ---------------------------------------------------------------- messaging

    public String openConnection(String user, String password) throws JMSException {
        checkRunning();
        // A null user skips authentication, which sendLocal relies on.
        if (user != null && !authenticate(user, password)) {
            throw new JMSSecurityException(user + ": not allowed");
        }
        // For example, an id of 26 gives C-1a.
        String id = "C-" + Long.toHexString(nextId());
        synchronized (connections) {
            connections.put(id, new HashSet<String>());
        }
        return id;
    }

    /**
     * @return the temporary destinations of an open connection.
     */
    HashSet<String> connection(String id) throws JMSException {
        // Throws for a connection that was never opened or is closed.
        synchronized (connections) {
            HashSet<String> ci = connections.get(id);
            if (ci == null) {
                throw new javax.jms.IllegalStateException(id + ": connection closed");
            }
            return ci;
        }
    }

    public void closeConnection(String connection) throws JMSException {
        HashSet<String> ci;
        synchronized (connections) {
            // Forgotten first, so sends, consumers and temporary destinations on this connection
            // fail from now on.
            ci = connections.remove(connection);
        }
        ArrayList<Consumer> mine = new ArrayList<Consumer>();
        synchronized (consumers) {
            for (Consumer c : consumers.values()) {
                if (c.connection.equals(connection)) {
                    mine.add(c);
                }
            }
            for (Consumer c : mine) {
                consumers.remove(c.id);
            }
        }
        // what the connection's consumers hold goes back to the others
        ArrayList<Delivery> held = new ArrayList<Delivery>();
        synchronized (deliveries) {
            for (Iterator<Delivery> it = deliveries.values().iterator(); it.hasNext();) {
                Delivery d = it.next();
                // Held deliveries leave the map before they are released, so an acknowledge
                // arriving meanwhile finds nothing.
                if (d.consumer.connection.equals(connection)) {
                    held.add(d);
                    it.remove();
                }
            }
        }
        // Released before the consumers are removed, because removing a topic subscriber clears
        // its tags, after which release would not count the redelivery.
        for (Delivery d : held) {
            d.handler.release(d);
        }
        for (Consumer c : mine) {
            c.handler.removeConsumer(c);
        }
        if (ci != null) {
            for (String t : ci) {
                DestinationHandler h;
                synchronized (handlers) {
                    h = handlers.remove(t);
                }
                if (h != null) {
                    // Temporary destinations of the connection are closed with their files.
                    h.close(true);
                }
            }
        }
    }

    public String createConsumer(String connection, String clientId, String destination, boolean topic,
                                 String selector, boolean noLocal, String durableName) throws JMSException {
        checkRunning();
        // Only checks that the connection is open.
        connection(connection);
        DestinationHandler h = existing(destination);
        if (h.topic != topic) {
            throw new InvalidDestinationException(destination + ": not a " + (topic ? "topic" : "queue"));
        }
        // A temporary destination may be consumed only through the connection that created it.
        if (h.owner != null && !h.owner.equals(connection)) {
            throw new javax.jms.IllegalStateException(destination + ": temporary destination of another connection");
        }
        Selector sel = new Selector(selector);
        String id = "R-" + Long.toHexString(nextId());
        String durable = null;
        // Queue consumers all use slot Q. A topic subscriber gets T- plus its own id, so R-1f
        // gives T-1f. A durable one gets D- plus a hash of its full name, where client app and
        // name s give app:s.
        String slot = "Q";
        if (topic) {
            slot = "T-" + id.substring(2);
            if (durableName != null) {
                durable = (clientId == null || clientId.length() == 0) ? durableName : clientId + ":" + durableName;
                // A durable subscription may have one connected consumer at a time.
                if (h.activeDurable(durable) != null) {
                    throw new javax.jms.IllegalStateException(durable + ": subscriber is active");
                }
                slot = "D-" + hash(durable);
            }
        }
        Consumer c = new Consumer(id, connection, h, sel, noLocal, slot, durable);
        // The handler lists the consumer before the broker's map does.
        h.addConsumer(c);
        synchronized (consumers) {
            consumers.put(id, c);
        }
        return id;
    }

    /**
     * Takes the first 8 bytes of the MD5 digest of the UTF-8 text as 16 lowercase hex digits, two
     * per byte, so byte 0x3a gives 3a; without MD5, the hex of String.hashCode is used. The result
     * names durable slots in stored files, so it has to stay the same across restarts.
     */
    static String hash(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                sb.append(Character.forDigit((d[i] >> 4) & 15, 16)).append(Character.forDigit(d[i] & 15, 16));
            }
            return sb.toString();
        }
        catch (Exception x) {
            return Integer.toHexString(s.hashCode());
        }
    }

    Consumer consumer(String id) throws JMSException {
        synchronized (consumers) {
            Consumer c = consumers.get(id);
            if (c == null) {
                throw new javax.jms.IllegalStateException(id + ": consumer closed");
            }
            return c;
        }
    }

    public void closeConsumer(String consumer) throws JMSException {
        Consumer c;
        synchronized (consumers) {
            // An unknown id is ignored; deliveries the consumer holds stay registered until they
            // are acknowledged or released.
            c = consumers.remove(consumer);
        }
        if (c != null) {
            c.handler.removeConsumer(c);
        }
    }

    public void unsubscribe(String clientId, String name) throws JMSException {
        // The full name is built as in createConsumer; the first topic that has the subscription
        // removes it, and if none has it an InvalidDestinationException is thrown.
        String durable = (clientId == null || clientId.length() == 0) ? name : clientId + ":" + name;
        ArrayList<DestinationHandler> l;
        synchronized (handlers) {
            l = new ArrayList<DestinationHandler>(handlers.values());
        }
        for (DestinationHandler h : l) {
            if (h.topic && h.unsubscribe(durable)) {
                return;
            }
        }
        throw new InvalidDestinationException(durable + ": no such subscription");
    }

    public FSMessage receive(String consumer, long timeout) throws JMSException {
        checkRunning();
        Consumer c = consumer(consumer);
        // A negative timeout becomes 0, which means no waiting.
        return c.handler.receive(c, Math.max(0, timeout));
    }

    /**
     * Tags are removed under the deliveries lock, so each delivery is acted on once even when
     * acknowledge and release race; unknown tags are skipped.
     */
    Delivery[] take(long[] tags) {
        ArrayList<Delivery> l = new ArrayList<Delivery>();
        synchronized (deliveries) {
            for (int i = 0; tags != null && i < tags.length; i++) {
                Delivery d = deliveries.remove(Long.valueOf(tags[i]));
                if (d != null) {
                    l.add(d);
                }
            }
        }
        return l.toArray(new Delivery[l.size()]);
    }

    public void acknowledge(long[] tags) throws JMSException {
        Delivery[] d = take(tags);
        for (int i = 0; i < d.length; i++) {
            // Handlers are called outside the deliveries lock.
            d[i].handler.acknowledge(d[i]);
        }
    }

    public void release(long[] tags) throws JMSException {
        Delivery[] d = take(tags);
        for (int i = 0; i < d.length; i++) {
            d[i].handler.release(d[i]);
        }
    }

    public void send(String connection, FSMessage[] messages) throws JMSException {
        checkRunning();
        // Messages are stored one by one; when one fails, those before it stay stored.
        connection(connection);
        for (int i = 0; i < messages.length; i++) {
            javax.jms.Destination dest = messages[i].getJMSDestination();
            if (dest == null) {
                throw new InvalidDestinationException("no destination");
            }
            String name = (dest instanceof javax.jms.Queue) ? ((javax.jms.Queue)dest).getQueueName()
                : ((javax.jms.Topic)dest).getTopicName();
            DestinationHandler h = existing(name);
            // The kind of the message's destination must match the handler's.
            if (h.topic != (dest instanceof javax.jms.Topic)) {
                throw new InvalidDestinationException(name + ": not a " + (h.topic ? "queue" : "topic"));
            }
            h.store(messages[i], connection);
        }
    }

    /**
     * Sends a message from inside the broker (gateways, HTTP page).
     */
    void sendLocal(FSMessage m) throws JMSException {
        // A fresh connection makes the origin differ from every client connection, so noLocal
        // subscribers still receive the message; the connection is closed even on failure.
        String id = openConnection(null, null);
        try {
            send(id, new FSMessage[] {m});
        }
        finally {
            closeConnection(id);
        }
    }

    public FSMessage[] browse(String destination, String selector) throws JMSException {
        checkRunning();
        return existing(destination).browse(new Selector(selector));
    }

    public String createTemporary(String connection, boolean topic) throws JMSException {
        checkRunning();
        HashSet<String> ci = connection(connection);
        // The name is TMP- plus a hex id, and the folder goes under .temporary in the server
        // folder. The owning connection's set records the name, so closing that connection, or
        // shutdown, deletes the destination with its files.
        String name = "TMP-" + Long.toHexString(nextId());
        DestinationDefinition d = topic ? new TopicDefinition() : new QueueDefinition();
        d.setName(name);
        DestinationHandler h = new DestinationHandler(this, d, new File(serverDir, ".temporary"), connection);
        h.open();
        synchronized (handlers) {
            handlers.put(name, h);
        }
        h.setRunning(true);
        synchronized (connections) {
            ci.add(name);
        }
        return name;
    }

    public void deleteTemporary(String connection, String name) throws JMSException {
        HashSet<String> ci = connection(connection);
        DestinationHandler h = existing(name);
        if (!connection.equals(h.owner)) {
            throw new javax.jms.IllegalStateException(name + ": not a temporary destination of the connection");
        }
        // Consumers are checked under the handler's monitor, the one that addConsumer and
        // removeConsumer take.
        synchronized (h) {
            if (!h.consumers.isEmpty()) {
                throw new javax.jms.IllegalStateException(name + ": still in use");
            }
        }
        synchronized (handlers) {
            handlers.remove(name);
        }
        synchronized (connections) {
            ci.remove(name);
        }
        h.close(true);
    }

    // ---------------------------------------------------------------- internals

    synchronized long nextId() {
        return ++lastId;
    }

    long newTag() {
        synchronized (deliveries) {
            return ++lastTag;
        }
    }

    void register(Delivery d) {
        synchronized (deliveries) {
            deliveries.put(Long.valueOf(d.tag), d);
        }
    }

    /**
     * @return a new entry name; names sort in the order they were made.
     */
    synchronized String newEntryName() {
        // A clock that has not moved, or went back, reuses the last time and raises the sequence,
        // so names always increase: at 1234 ms the first gives 0000000001234-000000 and the next
        // in that millisecond 0000000001234-000001. Zero padding makes text order match creation
        // order.
        long now = System.currentTimeMillis();
        if (now <= lastEntryTime) {
            now = lastEntryTime;
            entrySeq++;
        }
        else {
            lastEntryTime = now;
            entrySeq = 0;
        }
        return String.format("%013d-%06d", Long.valueOf(now), Integer.valueOf(entrySeq));
    }

    /**
     * The cause goes both into the JMS linked exception and into the standard cause.
     */
    static JMSException jmsException(String msg, Exception x) {
        JMSException jx = new JMSException(msg);
        jx.setLinkedException(x);
        jx.initCause(x);
        return jx;
    }

    void log(String level, String key, String name, String detail, Throwable x) {
        PrintWriter w = logWriter;
        // Without a writer, only errors and records carrying an exception go to standard error;
        // with one, nothing is written when LogRecord.fill returns false.
        if (w == null) {
            if (x != null || "error".equals(level)) {
                System.err.println(key + " " + name + (detail == null ? "" : " " + detail) + (x == null ? "" : ": " + x));
            }
            return;
        }
        LogRecord rec = new LogRecord();
        if (rec.fill(level, key)) {
            if (name != null) {
                rec.addField("name", name);
            }
            if (detail != null) {
                rec.addField("detail", detail);
            }
            if (x != null) {
                rec.setError(x);
            }
            // Writing under the writer's lock keeps records from different threads apart.
            synchronized (w) {
                w.print(rec);
                w.flush();
            }
        }
    }

    // ---------------------------------------------------------------- HTTP page

    void startHttp(int port) throws IOException {
        // Bound to the loopback address only, so the page is reachable from this machine alone.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", (HttpExchange ex) -> {
            String status;
            int code = 200;
            try {
                // A thrown exception gives status 500 and ERROR with the exception; ERROR texts
                // that command returns still go out with status 200.
                status = command(ex);
            }
            catch (Exception x) {
                status = "ERROR " + x;
                code = 500;
            }
            byte[] b = (status + "\n").getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            ex.sendResponseHeaders(code, b.length);
            OutputStream out = ex.getResponseBody();
            out.write(b);
            out.close();
        });
        http.start();
    }

    String command(HttpExchange ex) throws Exception {
        URI uri = ex.getRequestURI();
        String path = uri.getPath();
        if ("/jeefsCommand.jsp".equals(path)) {
            String q = uri.getQuery();
            // The query only has to contain RELOAD_SERVER=yes somewhere.
            if (q != null && q.indexOf("RELOAD_SERVER=yes") >= 0) {
                reload();
                return "OK";
            }
            return "ERROR unknown command";
        }
        // Any other path names an HTTP gateway, so /orders means the gateway orders; only POST
        // bodies are accepted.
        String gw = path.substring(1);
        GatewayDefinition d = HttpGwUtil.getGateway(gw);
        if (d == null || !"POST".equals(ex.getRequestMethod())) {
            return "ERROR " + gw + ": no HTTP gateway";
        }
        InputStream in = ex.getRequestBody();
        byte[] body = in.readAllBytes();
        in.close();
        Gateway.write(this, d, Gateway.fromBytes(this, d.getWriteTo(), body, gw));
        return "OK";
    }

    /**
     * Reads the configuration file again: new destinations and gateways are added, changed ones
     * take their new definition, those gone from the file are removed.
     */
    public void reload() throws Exception {
        if (configFile == null) {
            throw new IllegalStateException("no configuration file");
        }
        // The file is read anew and the differences are applied; serverConfig is replaced only at
        // the end.
        JmsServer conf = (JmsServer)FastObjectLoader.load(configFile);
        HashSet<String> names = new HashSet<String>();
        ArrayList<DestinationDefinition> defs = new ArrayList<DestinationDefinition>();
        if (conf.getQueueDefinition() != null) {
            defs.addAll(java.util.Arrays.asList(conf.getQueueDefinition()));
        }
        if (conf.getTopicDefinition() != null) {
            defs.addAll(java.util.Arrays.asList(conf.getTopicDefinition()));
        }
        for (DestinationDefinition d : defs) {
            names.add(d.getName());
            DestinationHandler h = handler(d.getName());
            if (h == null) {
                open(d, true);
            }
            else if (h.topic == (d instanceof TopicDefinition)) {
                h.configure(d);
                // A destination of the same name added at run time becomes a configured one.
                h.fromConfig = true;
                h.setRunning(d.getAutoEnable());
            }
        }
        ArrayList<String> gone = new ArrayList<String>();
        synchronized (handlers) {
            for (DestinationHandler h : handlers.values()) {
                if (h.fromConfig && !names.contains(h.name)) {
                    gone.add(h.name);
                }
            }
        }
        for (String n : gone) {
            // Removed destinations keep their files.
            removeDestinationDefinition(n);
        }
        names.clear();
        GatewayDefinition[] g = conf.getGatewayDefinition();
        for (int i = 0; g != null && i < g.length; i++) {
            names.add(g[i].getName());
            if (g[i].getReadFrom() instanceof zenvizo.jms.gw.HttpEndpointDefinition) {
                // HTTP gateways are only added or replaced here, never removed.
                addHttpGateway(g[i]);
                continue;
            }
            Gateway old;
            synchronized (gateways) {
                old = gateways.get(g[i].getName());
            }
            boolean wasRunning = old != null && old.isRunning();
            if (old != null) {
                // Each non-HTTP gateway in the file is replaced by a new one, even when unchanged;
                // the old one is stopped and unlisted first.
                removeGatewayDefinition(old.def.getName());
            }
            Gateway gw = new Gateway(this, g[i]);
            gw.fromConfig = true;
            synchronized (gateways) {
                gateways.put(g[i].getName(), gw);
            }
            // Restarted when the old one was running, or when the definition asks to start with
            // the server.
            if (wasRunning || g[i].getAutoEnable()) {
                gw.start();
            }
        }
        ArrayList<String> gwGone = new ArrayList<String>();
        synchronized (gateways) {
            for (Gateway gw : gateways.values()) {
                // Gateways added at run time stay.
                if (gw.fromConfig && !names.contains(gw.def.getName())) {
                    gwGone.add(gw.def.getName());
                }
            }
        }
        for (String n : gwGone) {
            removeGatewayDefinition(n);
        }
        // what the server gave the running broker stays (work path, forced local license)
        if (conf.getLicenseJndiName() == null || conf.getLicenseJndiName().length() == 0) {
            conf.setLicenseJndiName(serverConfig.getLicenseJndiName());
        }
        if (conf.getLicenseCategory() == null || conf.getLicenseCategory().length() == 0) {
            conf.setLicenseCategory(serverConfig.getLicenseCategory());
        }
        // The work path is carried over only when the file sets none; serverDir is set by startup
        // alone, so the folder in use does not change before a restart.
        if (!conf.isWorkPathSet()) {
            conf.setWorkPath(serverConfig.getWorkPath());
        }
        serverConfig = conf;
        log("info", "jeefs.server-reloaded", serverName, configFile, null);
    }
}

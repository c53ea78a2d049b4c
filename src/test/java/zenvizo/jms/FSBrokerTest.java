/*
 * Runs the file broker end to end as the server would. Before each test a jeefs.xml defining queue
 * orders and topic news is written into a temporary folder, loaded through FileBrokerConfig, and
 * an FSBroker is started from it. A Jms resource entry is then handed to FSBrokerAdmin, loaded by
 * class name, which supplies the connection factories and destinations keyed by names such as
 * jms/QCF and jms/orders. Tests open sessions only through queueSession and topicSession, which
 * record each connection so stop can close it before shutting the broker down. Restart tests shut
 * down, clear that list and call startBroker, so the after-method still finds a running broker.
 */
package zenvizo.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zenvizo.jms.server.FSBroker;
import zenvizo.jms.server.NamedEntry;
import zenvizo.jms.server.SubscribersList;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.FileBrokerConfig;
import zenvizo.server.deploy.runtime.Jms;
import zenvizo.server.deploy.runtime.JmsConnectionFactory;
import zenvizo.server.deploy.runtime.JmsDestination;
import zenvizo.server.resource.FSBrokerAdmin;

/**
 * The file broker as the server runs it: configured from a jeefs.xml through FileBrokerConfig,
 * its factories and destinations made by its JmsAdmin from a resources entry.
 */
public class FSBrokerTest {

    /**
     * Each test gets a fresh root, so the work path and the message files under it never carry
     * over from one test to the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Kept so startBroker can reload the same file when a test restarts the broker.
     */
    FileBrokerConfig conf;
    FSBroker broker;
    Map factories;
    Map destinations;
    /**
     * Restart tests clear this after shutdown, so stop only closes connections opened on the
     * broker that is running at that point.
     */
    ArrayList<javax.jms.Connection> connections = new ArrayList<javax.jms.Connection>();

    @Before
    public void start() throws Exception {
        File xml = tmp.newFile("jeefs.xml");
        FileWriter w = new FileWriter(xml);
        // The work path is written as a file: URL with forward slashes, so a root of C:\t becomes
        // file:C:/t/jeefs; tests later find messages under jeefs/jeefs/<destination> below the
        // root. Only the queue names a message class.
        w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<jms-server>\n  <name>jeefs</name>\n"
            + "  <work-path>file:" + tmp.getRoot().getPath().replace(File.separatorChar, '/') + "/jeefs</work-path>\n"
            + "  <queue-definition>\n    <name>orders</name>\n"
            + "    <message-class>zenvizo.jms.FSTextMessage</message-class>\n  </queue-definition>\n"
            + "  <topic-definition>\n    <name>news</name>\n  </topic-definition>\n</jms-server>\n");
        // Closing flushes the writer; without it conf.load could read an empty or partial file.
        w.close();
        conf = new FileBrokerConfig();
        conf.setPath(xml.getPath());
        conf.setAutoEnable(true);
        startBroker();

        // The resource entry lists three destinations; jms/nowhere points at a broker name that
        // jeefs.xml does not define, which unknownDestinationAndEmptyQueue relies on.
        Jms jms = new Jms();
        jms.setName("JeeFS");
        jms.setAdminClass("zenvizo.server.resource.FSBrokerAdmin");
        jms.setJmsConnectionFactory(new JmsConnectionFactory[] {
            factory("jms/QCF", "javax.jms.QueueConnectionFactory"), factory("jms/TCF", "javax.jms.TopicConnectionFactory")});
        jms.setJmsDestination(new JmsDestination[] {
            destination("jms/orders", "javax.jms.Queue", "orders"), destination("jms/news", "javax.jms.Topic", "news"),
            destination("jms/nowhere", "javax.jms.Queue", "nowhere")});
        // The admin is created through reflection from the class name held in the entry, with its
        // no-argument constructor.
        FSBrokerAdmin admin = (FSBrokerAdmin)Class.forName(jms.getAdminClass()).getDeclaredConstructor().newInstance();
        admin.configure(jms);
        // Both maps are read only after configure, which is the call given the entry.
        factories = admin.getConnectionFactories();
        destinations = admin.getDestinations();
    }

    /**
     * Each call rereads jeefs.xml and builds a new FSBroker; the server configuration and the
     * absolute file path are both set before startup.
     */
    void startBroker() throws Exception {
        conf.load();
        broker = new FSBroker();
        broker.setServerConfig(conf.getJmsServer());
        broker.setConfigFile(conf.getAbsolutePath());
        broker.startup();
    }

    static JmsConnectionFactory factory(String name, String type) {
        JmsConnectionFactory f = new JmsConnectionFactory();
        f.setName(name);
        f.setType(type);
        f.setAutoEnable(true);
        return f;
    }

    /**
     * The broker-side name travels as a single String config property called name;
     * destination("jms/orders", "javax.jms.Queue", "orders") ties the lookup name to queue orders.
     */
    static JmsDestination destination(String name, String type, String brokerName) {
        JmsDestination d = new JmsDestination();
        d.setName(name);
        d.setType(type);
        ConfigProperty cp = new ConfigProperty();
        cp.setConfigPropertyName("name");
        cp.setConfigPropertyType("java.lang.String");
        cp.setConfigPropertyValue(brokerName);
        d.setConfigProperty(new ConfigProperty[] {cp});
        return d;
    }

    /**
     * A failing close is ignored, so one bad connection neither stops the others from closing nor
     * skips broker.shutdown.
     */
    @After
    public void stop() throws Exception {
        for (javax.jms.Connection c : connections) {
            try {
                c.close();
            }
            catch (JMSException x) {
            }
        }
        broker.shutdown();
    }

    QueueSession queueSession(int ack) throws JMSException {
        QueueConnection c = ((QueueConnectionFactory)factories.get("jms/QCF")).createQueueConnection();
        connections.add(c);
        // The connection is started before the session is made, otherwise receivers on it would
        // get nothing.
        c.start();
        return c.createQueueSession(false, ack);
    }

    TopicSession topicSession() throws JMSException {
        TopicConnection c = ((TopicConnectionFactory)factories.get("jms/TCF")).createTopicConnection();
        connections.add(c);
        c.start();
        return c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    /**
     * Each send opens its own connection, so the receiving session in a test is always on a
     * different connection; the customer property is checked on receipt.
     */
    void send(String text) throws JMSException {
        QueueSession s = queueSession(Session.AUTO_ACKNOWLEDGE);
        TextMessage m = s.createTextMessage(text);
        m.setStringProperty("customer", "c1");
        s.createSender((Queue)destinations.get("jms/orders")).send(m);
    }

    /** A text message sent by one connection is received once by another. */
    @Test
    public void queueMessageReachesSecondConnection() throws Exception {
        send("order 42");
        QueueSession s = queueSession(Session.AUTO_ACKNOWLEDGE);
        MessageConsumer r = s.createReceiver((Queue)destinations.get("jms/orders"));
        TextMessage m = (TextMessage)r.receive(2000);
        assertNotNull(m);
        assertEquals("order 42", m.getText());
        assertEquals("c1", m.getStringProperty("customer"));
        // The destination of a received message is an FSQueue carrying the broker name, not the
        // lookup name.
        assertEquals("orders", ((FSQueue)m.getJMSDestination()).getQueueName());
        assertNotNull(m.getStringProperty("FileName"));
        // A second, short receive coming back empty shows the message was delivered only once.
        assertNull(r.receive(200));
        // After the only message is consumed the entry list is null, not an empty list.
        assertNull(broker.getAdminRem().getEntryList("orders"));
    }

    /** A message whose file is deleted (as the supervision bean does) is neither listed nor counted. */
    @Test
    public void entryWhoseFileIsGoneIsNotCounted() throws Exception {
        send("one");
        send("two");
        broker.stopDestination("orders"); // no scan in between
        // The first entry's file is deleted by hand; the list and the count per destination must
        // then both show 1, not 2.
        assertTrue(((NamedEntry)broker.getAdminRem().getEntryList("orders").get(0)).getFile().delete());
        assertEquals(1, broker.getAdminRem().getEntryList("orders").size());
        assertEquals(Integer.valueOf(1), broker.getAdminRem().getEntriesNumber().get("orders"));
    }

    /** An object message published on a topic reaches both subscribers. */
    @Test
    public void topicObjectMessageReachesTwoSubscribers() throws Exception {
        Topic news = (Topic)destinations.get("jms/news");
        // Both subscribers exist before the publish, since a plain topic subscriber only sees
        // messages published while it is subscribed.
        MessageConsumer a = topicSession().createSubscriber(news);
        MessageConsumer b = topicSession().createSubscriber(news);
        TopicSession p = topicSession();
        ArrayList<String> body = new ArrayList<String>();
        body.add("headline");
        p.createPublisher(news).publish(p.createObjectMessage(body));
        assertEquals(body, ((ObjectMessage)a.receive(2000)).getObject());
        assertEquals(body, ((ObjectMessage)b.receive(2000)).getObject());
        // The empty follow-up receive shows each subscriber got one copy, not two.
        assertNull(a.receive(100));
    }

    /**
     * A message stays in its file until received: after a restart it is there, and one delivered
     * but not acknowledged before the restart comes again, marked redelivered.
     */
    @Test
    public void messagesKeptAcrossRestart() throws Exception {
        send("kept");
        send("delivered");
        // Client acknowledgement keeps the received message unacknowledged; recover then leaves it
        // to be delivered again.
        QueueSession c = queueSession(Session.CLIENT_ACKNOWLEDGE);
        // The selector matches every message, so the receiver still takes them in send order.
        MessageConsumer r = c.createReceiver((Queue)destinations.get("jms/orders"), "JMSMessageID IS NOT NULL");
        assertEquals("kept", ((TextMessage)r.receive(2000)).getText());
        c.recover();
        // Path is root, work directory jeefs, broker name jeefs, queue orders; two files means
        // both messages are still stored after the receive.
        File data = new File(tmp.getRoot(), "jeefs/jeefs/orders/data");
        assertEquals(2, data.list().length);

        // The old broker is shut down before a new one is built from the reloaded file; the
        // factories and destinations from the set-up are reused.
        broker.shutdown();
        connections.clear();
        startBroker();
        QueueSession s = queueSession(Session.AUTO_ACKNOWLEDGE);
        MessageConsumer r2 = s.createReceiver((Queue)destinations.get("jms/orders"));
        TextMessage first = (TextMessage)r2.receive(2000);
        assertEquals("kept", first.getText());
        // kept was delivered before the restart but never acknowledged, so it returns marked
        // redelivered; delivered was never handed out and is not.
        assertTrue(first.getJMSRedelivered());
        TextMessage second = (TextMessage)r2.receive(2000);
        assertEquals("delivered", second.getText());
        assertFalse(second.getJMSRedelivered());
        // Both auto-acknowledged receipts removed their files, leaving the data directory empty.
        assertEquals(0, data.list().length);
    }

    /**
     * A durable subscription outlives its subscriber and the broker: subscribers.xml names it as
     * the administration reads it, and a message published while it was away waits for it.
     */
    @Test
    public void durableSubscriptionKeptAcrossRestart() throws Exception {
        Topic news = (Topic)destinations.get("jms/news");
        TopicConnection c = ((TopicConnectionFactory)factories.get("jms/TCF")).createTopicConnection();
        connections.add(c);
        // The client ID is set before any session is made on the connection; it forms the first
        // half of the durable subscription's name.
        c.setClientID("reader");
        // The subscriber is closed right away and the connection never started, so the publish
        // below happens with no active subscriber.
        c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE).createDurableSubscriber(news, "daily").close();
        TopicSession p = topicSession();
        p.createPublisher(news).publish(p.createTextMessage("while away"));

        broker.shutdown();
        connections.clear();
        startBroker();
        SubscribersList l = new SubscribersList();
        l.load(new File(tmp.getRoot(), "jeefs/jeefs/news/subscribers.xml").getPath());
        // The stored name is clientID:subscription, here reader and daily giving reader:daily.
        assertEquals("reader:daily", l.getSubscriber()[0].getName());
        TopicConnection c2 = ((TopicConnectionFactory)factories.get("jms/TCF")).createTopicConnection();
        connections.add(c2);
        // A new connection must use the same client ID and subscription name to reach the waiting
        // message.
        c2.setClientID("reader");
        c2.start();
        MessageConsumer r = c2.createTopicSession(false, Session.AUTO_ACKNOWLEDGE).createDurableSubscriber(news, "daily");
        assertEquals("while away", ((TextMessage)r.receive(2000)).getText());
    }

    /** The same broker stopped and started again opens its destinations with the messages they kept. */
    @Test
    public void sameBrokerStartsAgain() throws Exception {
        send("kept");
        broker.shutdown();
        connections.clear();
        // The same instance is started again rather than a new FSBroker, and must reopen orders
        // with its stored message.
        broker.startup();
        QueueSession s = queueSession(Session.AUTO_ACKNOWLEDGE);
        assertEquals("kept", ((TextMessage)s.createReceiver((Queue)destinations.get("jms/orders")).receive(2000)).getText());
    }

    /** A selector with a hexadecimal literal picks the message whose property has that value. */
    @Test
    public void selectorWithHexadecimalLiteral() throws Exception {
        QueueSession s = queueSession(Session.AUTO_ACKNOWLEDGE);
        TextMessage m = s.createTextMessage("coded");
        // 255 is the value the literal 0xFF in the selector stands for.
        m.setIntProperty("code", 255);
        s.createSender((Queue)destinations.get("jms/orders")).send(m);
        MessageConsumer r = s.createReceiver((Queue)destinations.get("jms/orders"), "code = 0xFF");
        assertEquals("coded", ((TextMessage)r.receive(2000)).getText());
    }

    /** An unknown destination is refused; a receive on an empty queue ends empty at its timeout. */
    @Test
    public void unknownDestinationAndEmptyQueue() throws Exception {
        QueueSession s = queueSession(Session.AUTO_ACKNOWLEDGE);
        // The destination object exists because the admin made it, but the broker has no such
        // queue, so both creating a receiver and sending must throw.
        Queue nowhere = (Queue)destinations.get("jms/nowhere");
        try {
            s.createReceiver(nowhere);
            fail("receiver on unknown queue");
        }
        catch (InvalidDestinationException x) {
        }
        try {
            s.createSender(nowhere).send(s.createTextMessage("lost"));
            fail("send to unknown queue");
        }
        catch (InvalidDestinationException x) {
        }
        MessageConsumer r = s.createReceiver((Queue)destinations.get("jms/orders"));
        long t = System.currentTimeMillis();
        assertNull(r.receive(300));
        // Checked against 290 rather than 300 to leave room for clock granularity.
        assertTrue(System.currentTimeMillis() - t >= 290);
    }

    /**
     * Message-driven delivery: the connection consumer hands each message to a server session of
     * the pool, made by Delegate; the message is acknowledged once the listener returned.
     */
    @Test
    public void connectionConsumerFeedsServerSessions() throws Exception {
        // Capacity one is enough because only one message is sent; add would throw if a second
        // arrived before polling.
        final ArrayBlockingQueue<Message> got = new ArrayBlockingQueue<Message>(1);
        ServerSessionPool pool = new ServerSessionPool() {
            public ServerSession getServerSession() throws JMSException {
                // Every call builds a new session through Delegate, whose listener pushes the
                // message into got.
                final QueueSession s = Delegate.createMDBQueueSession(false, Session.AUTO_ACKNOWLEDGE);
                s.setMessageListener(m -> got.add(m));
                return new ServerSession() {
                    public Session getSession() {
                        return s;
                    }

                    public void start() {
                        // The session is itself a Runnable, and starting it on its own thread
                        // delivers the message to its listener.
                        new Thread(s).start();
                    }
                };
            }
        };
        QueueConnection c = ((QueueConnectionFactory)factories.get("jms/QCF")).createQueueConnection();
        connections.add(c);
        // The consumer is made before the connection starts; null selects every message, and 4 is
        // the maximum passed per server session.
        c.createConnectionConsumer((Queue)destinations.get("jms/orders"), null, pool, 4);
        c.start();
        send("for the bean");
        TextMessage m = (TextMessage)got.poll(3, TimeUnit.SECONDS);
        assertEquals("for the bean", m.getText());
        // Acknowledgement happens on the session's thread after the listener returns, so the entry
        // list is polled for up to two seconds until it becomes null.
        long end = System.currentTimeMillis() + 2000;
        while (broker.getAdminRem().getEntryList("orders") != null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNull(broker.getAdminRem().getEntryList("orders"));
    }
}

/*
 * Holds the per-session state shared by its consumers, producers and the broker: the delivery tags
 * of messages consumed but not yet acknowledged, the sends held back until commit, and the
 * messages a connection consumer loaded for server-session use. Consumers and the delivery thread
 * record each message through consumed. acknowledge, commit, rollback, recover and close then
 * acknowledge or release the recorded tags in the broker. Producers pass messages to send, which
 * serialises a copy and either sends it or holds it for commit. Listener consumers are polled by
 * one daemon thread that is started with the first listener, and close stops it and gives back
 * everything not acknowledged.
 */
package zenvizo.jms;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageEOFException;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

import zenvizo.util.Serialization;

/**
 * A session of a file broker connection. Messages received are acknowledged as its mode says: at
 * once (auto, dups-ok), by {@link Message#acknowledge()} (client) or by {@link #commit()}
 * (transacted); sends of a transacted session wait for the commit. Consumers with a listener are
 * served by one delivery thread of the session. As a server session of message-driven beans, it
 * runs the messages a connection consumer loaded into it through its own listener.
 */
public class FSSession implements Session {

    final FSConnection connection;
    final boolean transacted;
    /**
     * Forced to SESSION_TRANSACTED when transacted, whatever mode the caller asked for.
     */
    final int ackMode;
    /**
     * Volatile because the delivery thread and the consumers read it from other threads.
     */
    volatile boolean closed;
    /**
     * Guarded by its own monitor, which is also the one the delivery loop waits on for a listener
     * to appear.
     */
    final ArrayList<FSMessageConsumer> consumers = new ArrayList<FSMessageConsumer>();
    /** Delivery tags of the messages consumed and not acknowledged yet. */
    final LinkedHashSet<Long> unacked = new LinkedHashSet<Long>();
    /**
     * Copies sent while transacted; commit sends them in one broker call and rollback drops them.
     * Guarded by its own monitor.
     */
    final ArrayList<FSMessage> pending = new ArrayList<FSMessage>();
    /**
     * Listener of the session as a server session, kept apart from the listeners of its consumers.
     */
    MessageListener listener;
    /**
     * Messages handed over by a connection consumer and drained by run; guarded by its own
     * monitor.
     */
    final LinkedList<FSMessage> loaded = new LinkedList<FSMessage>();
    /**
     * The delivery thread, created at most once, by listenerSet.
     */
    Thread delivery;

    FSSession(FSConnection connection, boolean transacted, int ackMode) {
        this.connection = connection;
        this.transacted = transacted;
        this.ackMode = transacted ? Session.SESSION_TRANSACTED : ackMode;
    }

    void checkOpen() throws JMSException {
        if (closed) {
            throw new IllegalStateException("session closed");
        }
    }

    // ---------------------------------------------------------------- messages

    public BytesMessage createBytesMessage() throws JMSException {
        checkOpen();
        return new FSBytesMessage();
    }

    public MapMessage createMapMessage() throws JMSException {
        checkOpen();
        return new FSMapMessage();
    }

    public Message createMessage() throws JMSException {
        checkOpen();
        return new FSMessage();
    }

    public ObjectMessage createObjectMessage() throws JMSException {
        checkOpen();
        return new FSObjectMessage();
    }

    public ObjectMessage createObjectMessage(Serializable o) throws JMSException {
        FSObjectMessage m = new FSObjectMessage();
        m.setObject(o);
        return m;
    }

    public StreamMessage createStreamMessage() throws JMSException {
        checkOpen();
        return new FSStreamMessage();
    }

    public TextMessage createTextMessage() throws JMSException {
        checkOpen();
        return new FSTextMessage();
    }

    public TextMessage createTextMessage(String text) throws JMSException {
        FSTextMessage m = new FSTextMessage();
        m.setText(text);
        return m;
    }

    // ---------------------------------------------------------------- transactions, acknowledgement

    public boolean getTransacted() throws JMSException {
        checkOpen();
        return transacted;
    }

    public int getAcknowledgeMode() throws JMSException {
        checkOpen();
        return ackMode;
    }

    public void commit() throws JMSException {
        checkOpen();
        if (!transacted) {
            throw new IllegalStateException("session not transacted");
        }
        final FSMessage[] m;
        // The array is taken and the list cleared in one locked step, so sends made meanwhile wait
        // for the next commit. Held sends go out before the acknowledgement; if the broker send
        // throws, acknowledgeAll is not reached and the consumed messages stay recorded.
        synchronized (pending) {
            m = pending.toArray(new FSMessage[pending.size()]);
            pending.clear();
        }
        if (m.length > 0) {
            FSConnectionFactory.call(() -> {
                connection.broker.send(connection.id, m);
                return null;
            });
        }
        acknowledgeAll();
    }

    public void rollback() throws JMSException {
        checkOpen();
        if (!transacted) {
            throw new IllegalStateException("session not transacted");
        }
        synchronized (pending) {
            pending.clear();
        }
        // Every consumed message is given back to the broker, together with dropping the held
        // sends.
        releaseAll();
    }

    public void recover() throws JMSException {
        checkOpen();
        if (transacted) {
            throw new IllegalStateException("session transacted");
        }
        // The same release as rollback, for sessions that are not transacted.
        releaseAll();
    }

    long[] takeUnacked() {
        // All recorded tags are removed and returned under the lock, in consumption order because
        // LinkedHashSet keeps insertion order, so a tag is settled by only one caller.
        synchronized (unacked) {
            long[] t = new long[unacked.size()];
            int i = 0;
            for (Iterator<Long> it = unacked.iterator(); it.hasNext();) {
                t[i++] = it.next().longValue();
            }
            unacked.clear();
            return t;
        }
    }

    void acknowledgeAll() throws JMSException {
        final long[] t = takeUnacked();
        // An empty set makes no broker call.
        if (t.length > 0) {
            FSConnectionFactory.call(() -> {
                connection.broker.acknowledge(t);
                return null;
            });
        }
    }

    void releaseAll() throws JMSException {
        final long[] t = takeUnacked();
        if (t.length > 0) {
            FSConnectionFactory.call(() -> {
                connection.broker.release(t);
                return null;
            });
        }
    }

    void acknowledge(final long tag) throws JMSException {
        synchronized (unacked) {
            // Only a tag still recorded is sent; one already taken by acknowledgeAll, releaseAll
            // or an earlier call is skipped, so these methods never send the same tag to the
            // broker twice.
            if (!unacked.remove(Long.valueOf(tag))) {
                return;
            }
        }
        FSConnectionFactory.call(() -> {
            connection.broker.acknowledge(new long[] {tag});
            return null;
        });
    }

    void release(final long tag) throws JMSException {
        synchronized (unacked) {
            // The same rule as acknowledge, but the message is given back instead.
            if (!unacked.remove(Long.valueOf(tag))) {
                return;
            }
        }
        FSConnectionFactory.call(() -> {
            connection.broker.release(new long[] {tag});
            return null;
        });
    }

    /**
     * Message.acknowledge(): acknowledges every message consumed so far; a transacted session
     * acknowledges on commit only.
     */
    void acknowledgeFromMessage() throws JMSException {
        if (closed) {
            throw new IllegalStateException("session closed");
        }
        // In client mode this acknowledges every message the session consumed, not only the one
        // whose acknowledge was called.
        if (!transacted) {
            acknowledgeAll();
        }
    }

    boolean autoAcknowledge() {
        // Dups-ok is handled exactly like auto: each message is acknowledged right after it is
        // delivered.
        return !transacted && (ackMode == Session.AUTO_ACKNOWLEDGE || ackMode == Session.DUPS_OK_ACKNOWLEDGE);
    }

    /**
     * A message was handed to the application: it waits for its acknowledgement.
     */
    void consumed(FSMessage m) {
        m.session = this;
        synchronized (unacked) {
            // Tags are kept in a set, so a tag recorded twice is held once.
            unacked.add(Long.valueOf(m.deliveryTag));
        }
    }

    // ---------------------------------------------------------------- sending

    /**
     * Sends a copy of the message now, or at commit.
     */
    void send(FSMessage m) throws JMSException {
        checkOpen();
        // Serialising a copy cuts it off from the caller's object, so the producer's destination
        // restore or later changes by the caller do not reach the message sent. The delivery tag
        // is zeroed because it identifies received messages.
        final FSMessage copy = copy(m);
        copy.deliveryTag = 0;
        if (transacted) {
            synchronized (pending) {
                pending.add(copy);
            }
            return;
        }
        FSConnectionFactory.call(() -> {
            connection.broker.send(connection.id, new FSMessage[] {copy});
            return null;
        });
    }

    static FSMessage copy(FSMessage m) throws JMSException {
        try {
            // Deep copy made by serialising to a buffer and reading it back; any failure becomes a
            // JMSException with the cause linked.
            return (FSMessage)Serialization.getBufferedObject(Serialization.getByteBuffer(m));
        }
        catch (Exception x) {
            JMSException jx = new JMSException(x.toString());
            jx.setLinkedException(x);
            throw jx;
        }
    }

    /**
     * @return a message of this provider with the content of a message of another.
     */
    static FSMessage convert(Message m) throws JMSException {
        // Only the body, properties, correlation ID, reply-to and type are carried over;
        // FSMessageProducer.doSend sets the other headers itself.
        FSMessage r;
        if (m instanceof TextMessage) {
            FSTextMessage t = new FSTextMessage();
            t.setText(((TextMessage)m).getText());
            r = t;
        }
        else if (m instanceof BytesMessage) {
            BytesMessage b = (BytesMessage)m;
            // reset puts the message in read mode from its start; readBytes returns -1 at the end,
            // which stops the loop.
            b.reset();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = b.readBytes(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            FSBytesMessage f = new FSBytesMessage();
            f.writeBytes(bos.toByteArray());
            r = f;
        }
        else if (m instanceof ObjectMessage) {
            r = new FSObjectMessage();
            ((FSObjectMessage)r).setObject(((ObjectMessage)m).getObject());
        }
        else if (m instanceof MapMessage) {
            FSMapMessage f = new FSMapMessage();
            for (Enumeration e = ((MapMessage)m).getMapNames(); e.hasMoreElements();) {
                String n = (String)e.nextElement();
                f.setObject(n, ((MapMessage)m).getObject(n));
            }
            r = f;
        }
        else if (m instanceof StreamMessage) {
            StreamMessage s = (StreamMessage)m;
            s.reset();
            FSStreamMessage f = new FSStreamMessage();
            try {
                // A StreamMessage gives no item count, so items are read until MessageEOFException
                // marks the end, which is the normal exit here.
                while (true) {
                    f.writeObject(s.readObject());
                }
            }
            catch (MessageEOFException eof) {
            }
            r = f;
        }
        else {
            // Any other message becomes a plain FSMessage with no body.
            r = new FSMessage();
        }
        // Properties are copied as objects, so each keeps its type.
        for (Enumeration e = m.getPropertyNames(); e.hasMoreElements();) {
            String n = (String)e.nextElement();
            r.setObjectProperty(n, m.getObjectProperty(n));
        }
        r.setJMSCorrelationID(m.getJMSCorrelationID());
        r.setJMSReplyTo(m.getJMSReplyTo());
        r.setJMSType(m.getJMSType());
        return r;
    }

    // ---------------------------------------------------------------- producers, consumers

    public MessageProducer createProducer(Destination d) throws JMSException {
        checkOpen();
        return new FSMessageProducer(this, d);
    }

    public MessageConsumer createConsumer(Destination d) throws JMSException {
        return createConsumer(d, null, false);
    }

    public MessageConsumer createConsumer(Destination d, String selector) throws JMSException {
        return createConsumer(d, selector, false);
    }

    public MessageConsumer createConsumer(Destination d, String selector, boolean noLocal) throws JMSException {
        checkOpen();
        // The consumer registers with the broker in its constructor before it is added here, so a
        // broker failure leaves nothing in the list.
        return add(new FSMessageConsumer(this, d, selector, noLocal, null));
    }

    public TopicSubscriber createDurableSubscriber(Topic t, String name) throws JMSException {
        return createDurableSubscriber(t, name, null, false);
    }

    public TopicSubscriber createDurableSubscriber(Topic t, String name, String selector, boolean noLocal)
        throws JMSException {
        checkOpen();
        // A durable subscription needs a non-empty name, which reaches the broker as the
        // consumer's durable argument.
        if (name == null || name.length() == 0) {
            throw new JMSException("no subscription name");
        }
        return add(new FSMessageConsumer(this, t, selector, noLocal, name));
    }

    FSMessageConsumer add(FSMessageConsumer c) {
        synchronized (consumers) {
            consumers.add(c);
        }
        return c;
    }

    void removeConsumer(FSMessageConsumer c) {
        synchronized (consumers) {
            consumers.remove(c);
            // Wakes the delivery loop so it reads the consumer list again.
            consumers.notifyAll();
        }
    }

    public QueueBrowser createBrowser(Queue q) throws JMSException {
        return createBrowser(q, null);
    }

    public QueueBrowser createBrowser(Queue q, String selector) throws JMSException {
        checkOpen();
        return new FSQueueBrowser(this, q, selector);
    }

    public Queue createQueue(String name) throws JMSException {
        checkOpen();
        return new FSQueue(name);
    }

    public Topic createTopic(String name) throws JMSException {
        checkOpen();
        return new FSTopic(name);
    }

    public TemporaryQueue createTemporaryQueue() throws JMSException {
        checkOpen();
        return new FSTemporaryQueue(connection.createTemporary(false), connection);
    }

    public TemporaryTopic createTemporaryTopic() throws JMSException {
        checkOpen();
        return new FSTemporaryTopic(connection.createTemporary(true), connection);
    }

    public void unsubscribe(final String name) throws JMSException {
        checkOpen();
        // The subscription is named on the broker by the connection's client id together with the
        // name.
        FSConnectionFactory.call(() -> {
            connection.broker.unsubscribe(connection.clientId, name);
            return null;
        });
    }

    // ---------------------------------------------------------------- listeners, server session

    public MessageListener getMessageListener() throws JMSException {
        checkOpen();
        return listener;
    }

    /**
     * The listener of the session as a server session: it gets the messages loaded by a
     * connection consumer when the session runs.
     */
    public void setMessageListener(MessageListener l) throws JMSException {
        checkOpen();
        listener = l;
    }

    /**
     * A connection consumer hands a message to this session, to be delivered by run().
     */
    void load(FSMessage m) {
        synchronized (loaded) {
            loaded.add(m);
        }
    }

    /**
     * Delivers the loaded messages to the session's listener.
     */
    public void run() {
        // Drains loaded until it is empty; a message loaded after the poll returns null waits for
        // the next run. Once the session is closed, or with no listener, each message is released,
        // and a failed release is only printed so the rest are still handled.
        while (true) {
            FSMessage m;
            synchronized (loaded) {
                m = loaded.poll();
            }
            if (m == null) {
                return;
            }
            if (closed || listener == null) {
                try {
                    connection.broker.release(new long[] {m.deliveryTag});
                }
                catch (Exception x) {
                    x.printStackTrace();
                }
                continue;
            }
            deliver(listener, m);
        }
    }

    /**
     * Calls a listener with a message, then acknowledges it in an auto-acknowledge session (or
     * gives it back when the listener failed).
     */
    void deliver(MessageListener l, FSMessage m) {
        // Recorded before onMessage, so a client-mode acknowledge inside the listener covers this
        // message.
        consumed(m);
        try {
            l.onMessage(m);
        }
        catch (RuntimeException x) {
            // The listener's exception is printed; in auto mode the message is given back to the
            // broker, while in client or transacted mode it stays recorded for the application to
            // settle.
            x.printStackTrace();
            if (autoAcknowledge()) {
                try {
                    release(m.deliveryTag);
                }
                catch (JMSException jx) {
                    // No caller is left to throw to, so broker errors go to connection.failed.
                    connection.failed(jx);
                }
            }
            return;
        }
        if (autoAcknowledge()) {
            try {
                acknowledge(m.deliveryTag);
            }
            catch (JMSException jx) {
                connection.failed(jx);
            }
        }
    }

    /**
     * Starts the delivery thread when a consumer of the session got a listener.
     */
    synchronized void listenerSet() {
        // The method is synchronized, so consumers setting listeners at the same time still start
        // only one thread; it is a daemon, so it does not keep the JVM alive.
        if (delivery == null && !closed) {
            delivery = new Thread(this::deliveryLoop, "jeefs-session-" + connection.id);
            delivery.setDaemon(true);
            delivery.start();
        }
        synchronized (consumers) {
            // Wakes a loop that is waiting for a listener to appear.
            consumers.notifyAll();
        }
    }

    void deliveryLoop() {
        // Each pass waits up to 500 ms for the connection to be started, then takes a snapshot of
        // the open consumers that have listeners. It fetches outside the lock, so consumers can be
        // added or closed meanwhile. With one consumer the fetch waits up to 500 ms on the broker;
        // with several, each is asked without waiting in turn.
        while (!closed) {
            if (!connection.waitStarted(500)) {
                continue;
            }
            ArrayList<FSMessageConsumer> l = new ArrayList<FSMessageConsumer>();
            synchronized (consumers) {
                for (FSMessageConsumer c : consumers) {
                    if (c.messageListener != null && !c.closed) {
                        l.add(c);
                    }
                }
                // With no listeners the loop waits on the list until listenerSet or removeConsumer
                // notifies, or 500 ms pass so closed is checked again; an interrupt ends the
                // thread.
                if (l.isEmpty()) {
                    try {
                        consumers.wait(500);
                    }
                    catch (InterruptedException x) {
                        return;
                    }
                    continue;
                }
            }
            boolean got = false;
            for (FSMessageConsumer c : l) {
                try {
                    FSMessage m = c.fetch((l.size() == 1) ? 500 : 0);
                    if (m != null) {
                        got = true;
                        // The listener is read again after the fetch; if it was cleared meanwhile,
                        // the message is released rather than delivered.
                        MessageListener ml = c.messageListener;
                        if (ml == null) {
                            connection.broker.release(new long[] {m.deliveryTag});
                        }
                        else {
                            deliver(ml, m);
                        }
                    }
                }
                catch (JMSException x) {
                    // Errors that come while the session or consumer is closing are dropped;
                    // otherwise the connection is told and the loop waits a second before going
                    // on.
                    if (!closed && !c.closed) {
                        connection.failed(x);
                        sleep(1000);
                    }
                }
                catch (java.rmi.RemoteException x) {
                    // Comes from the direct release call and is wrapped so connection.failed gets
                    // a JMSException.
                    JMSException jx = new JMSException(x.toString());
                    jx.setLinkedException(x);
                    connection.failed(jx);
                    sleep(1000);
                }
            }
            if (!got && l.size() > 1) {
                // A pass over several consumers that got nothing pauses briefly, since their
                // no-wait fetches would otherwise loop without pause.
                sleep(50);
            }
        }
    }

    static void sleep(long ms) {
        // An interrupt is swallowed; the loop's closed check is what ends the thread.
        try {
            Thread.sleep(ms);
        }
        catch (InterruptedException x) {
        }
    }

    public void close() throws JMSException {
        if (closed) {
            return;
        }
        // closed is set first so the delivery loop stops. The join, of up to 2 s, is skipped when
        // close runs on the delivery thread itself, for example from a listener, since that thread
        // would wait on itself.
        closed = true;
        Thread t = delivery;
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(2000);
            }
            catch (InterruptedException x) {
            }
        }
        ArrayList<FSMessageConsumer> l;
        synchronized (consumers) {
            // Consumers are closed from a copy because each close calls removeConsumer, which
            // changes the list.
            l = new ArrayList<FSMessageConsumer>(consumers);
        }
        for (FSMessageConsumer c : l) {
            c.close();
        }
        synchronized (pending) {
            pending.clear();
        }
        // Loaded messages that were never run are released one by one, then every consumed but
        // unacknowledged message is released before the connection forgets the session.
        FSMessage m;
        while (true) {
            synchronized (loaded) {
                m = loaded.poll();
            }
            if (m == null) {
                break;
            }
            final long tag = m.deliveryTag;
            FSConnectionFactory.call(() -> {
                connection.broker.release(new long[] {tag});
                return null;
            });
        }
        releaseAll();
        connection.removeSession(this);
    }
}

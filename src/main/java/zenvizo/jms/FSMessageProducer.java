/*
 * Stamps messages with their headers and hands them to the session, sending either to the
 * destination fixed at creation or to one named on each call, but not both. Every send and publish
 * overload ends in doSend. doSend sets the headers on the caller's message, turns a message of
 * another provider into a provider message when needed, and passes it to the session, which sends
 * a copy now or at commit. The delivery mode, priority and time to live fields are the defaults
 * that the short overloads fill in. close only sets a flag, which doSend checks before each send.
 */
package zenvizo.jms;

import java.util.UUID;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.IllegalStateException;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueSender;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

/**
 * A sender to a queue or a publisher to a topic of a file broker; without destination, each send
 * names its own.
 */
public class FSMessageProducer implements QueueSender, TopicPublisher {

    final FSSession session;
    final Destination destination;
    /**
     * Defaults used by the overloads that take no mode, priority or time to live.
     */
    int deliveryMode = DeliveryMode.PERSISTENT;
    int priority = Message.DEFAULT_PRIORITY;
    /**
     * 0 means messages never expire; doSend turns it into an expiration of 0.
     */
    long timeToLive;
    boolean disableMessageID;
    boolean disableMessageTimestamp;
    boolean closed;

    FSMessageProducer(FSSession session, Destination d) throws JMSException {
        // The destination is checked up front by asking for its broker name; null is allowed and
        // gives a producer that needs a destination on each send.
        if (d != null) {
            FSMessageConsumer.name(d);
        }
        this.session = session;
        this.destination = d;
    }

    void checkOpen() throws JMSException {
        if (closed || session.closed) {
            throw new IllegalStateException("producer closed");
        }
    }

    public void setDisableMessageID(boolean b) throws JMSException {
        disableMessageID = b;
    }

    public boolean getDisableMessageID() throws JMSException {
        return disableMessageID;
    }

    public void setDisableMessageTimestamp(boolean b) throws JMSException {
        disableMessageTimestamp = b;
    }

    public boolean getDisableMessageTimestamp() throws JMSException {
        return disableMessageTimestamp;
    }

    public void setDeliveryMode(int m) throws JMSException {
        if (m != DeliveryMode.PERSISTENT && m != DeliveryMode.NON_PERSISTENT) {
            throw new JMSException("bad delivery mode " + m);
        }
        deliveryMode = m;
    }

    public int getDeliveryMode() throws JMSException {
        return deliveryMode;
    }

    public void setPriority(int p) throws JMSException {
        // JMS priorities run from 0 to 9.
        if (p < 0 || p > 9) {
            throw new JMSException("bad priority " + p);
        }
        priority = p;
    }

    public int getPriority() throws JMSException {
        return priority;
    }

    public void setTimeToLive(long t) throws JMSException {
        timeToLive = t;
    }

    public long getTimeToLive() throws JMSException {
        return timeToLive;
    }

    public Destination getDestination() throws JMSException {
        return destination;
    }

    public Queue getQueue() throws JMSException {
        return (destination instanceof Queue) ? (Queue)destination : null;
    }

    public Topic getTopic() throws JMSException {
        return (destination instanceof Topic) ? (Topic)destination : null;
    }

    public void close() throws JMSException {
        closed = true;
    }

    public void send(Message m) throws JMSException {
        send(m, deliveryMode, priority, timeToLive);
    }

    public void send(Message m, int mode, int prio, long ttl) throws JMSException {
        if (destination == null) {
            throw new UnsupportedOperationException("producer without destination");
        }
        doSend(destination, m, mode, prio, ttl);
    }

    public void send(Destination d, Message m) throws JMSException {
        send(d, m, deliveryMode, priority, timeToLive);
    }

    public void send(Destination d, Message m, int mode, int prio, long ttl) throws JMSException {
        // A producer created with a destination rejects per-call destinations, and one created
        // without a destination rejects the forms without one, so one producer never mixes the
        // two.
        if (destination != null) {
            throw new UnsupportedOperationException("producer has a destination");
        }
        if (d == null) {
            throw new InvalidDestinationException("no destination");
        }
        doSend(d, m, mode, prio, ttl);
    }

    /**
     * The queue and topic forms only cast and reduce to the Destination overloads above.
     */
    public void send(Queue q, Message m) throws JMSException {
        send((Destination)q, m);
    }

    public void send(Queue q, Message m, int mode, int prio, long ttl) throws JMSException {
        send((Destination)q, m, mode, prio, ttl);
    }

    public void publish(Message m) throws JMSException {
        send(m);
    }

    public void publish(Message m, int mode, int prio, long ttl) throws JMSException {
        send(m, mode, prio, ttl);
    }

    public void publish(Topic t, Message m) throws JMSException {
        send((Destination)t, m);
    }

    public void publish(Topic t, Message m, int mode, int prio, long ttl) throws JMSException {
        send((Destination)t, m, mode, prio, ttl);
    }

    void doSend(Destination d, Message m, int mode, int prio, long ttl) throws JMSException {
        // Checked here so every overload refuses to send after the producer or its session is
        // closed.
        checkOpen();
        String name = FSMessageConsumer.name(d);
        // The broker is given a provider destination: an FSQueue or FSTopic is used as it is, and
        // one from another provider becomes an FSTopic or FSQueue of the same name, so a foreign
        // Topic named "orders" becomes new FSTopic("orders").
        Destination fd = (d instanceof FSQueue || d instanceof FSTopic) ? d
            : (d instanceof Topic) ? (Destination)new FSTopic(name) : new FSQueue(name);
        long now = System.currentTimeMillis();
        // The headers go on the caller's message first, so after the send it shows the
        // destination, timestamp and ID it was sent with.
        m.setJMSDestination(d);
        m.setJMSDeliveryMode(mode);
        m.setJMSPriority(prio);
        // Expiration is absolute: ttl 60000 at now 1000 gives 61000, and a ttl of 0 or less gives
        // 0, which means no expiry.
        m.setJMSExpiration((ttl > 0) ? now + ttl : 0);
        m.setJMSTimestamp(now);
        m.setJMSMessageID("ID:" + UUID.randomUUID());
        FSMessage fm = (m instanceof FSMessage) ? (FSMessage)m : FSSession.convert(m);
        // convert carries only the body, properties, correlation ID, reply-to and type, so the
        // headers just set are copied across by hand.
        if (fm != m) {
            fm.setJMSMessageID(m.getJMSMessageID());
            fm.setJMSTimestamp(now);
            fm.setJMSDeliveryMode(mode);
            fm.setJMSPriority(prio);
            fm.setJMSExpiration(m.getJMSExpiration());
        }
        // The message sent must carry the provider destination fd, while the caller's message
        // keeps its own; keep is d when fm is the caller's message, and the finally restores it
        // even when the send fails. session.send serialises a copy, so the swap only has to last
        // for that call.
        Destination keep = fm.getJMSDestination();
        fm.setJMSDestination(fd);
        try {
            session.send(fm);
        }
        finally {
            fm.setJMSDestination(keep);
        }
    }
}

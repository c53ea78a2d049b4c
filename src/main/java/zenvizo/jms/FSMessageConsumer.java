/*
 * Receives messages from one queue or topic of the broker, either by receive calls or through a
 * listener served by the session's delivery thread. The constructor registers the consumer with
 * the broker and keeps the returned id, which fetch and close later pass back. Receive calls and
 * the session's delivery loop both get messages through fetch, and receive then records each one
 * in the session for acknowledgement. The closed flag and the listener are volatile because the
 * delivery thread reads them while application threads change them.
 */
package zenvizo.jms;

import java.rmi.RemoteException;

import javax.jms.Destination;
import javax.jms.IllegalStateException;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * A receiver of a queue or a subscriber of a topic of a file broker.
 */
public class FSMessageConsumer implements QueueReceiver, TopicSubscriber {

    final FSSession session;
    final Destination destination;
    final String selector;
    final boolean noLocal;
    /**
     * Broker handle returned by createConsumer; every receive and the closeConsumer call name the
     * consumer by it.
     */
    final String id;
    /**
     * The delivery loop reads this to decide which consumers to poll; while it is non-null,
     * receive refuses to run.
     */
    volatile MessageListener messageListener;
    /**
     * fetch checks it after the broker call, so a message that arrives while close is running is
     * given back.
     */
    volatile boolean closed;

    FSMessageConsumer(FSSession session, Destination d, String selector, boolean noLocal, final String durable)
        throws JMSException {
        this.session = session;
        this.destination = d;
        this.selector = selector;
        this.noLocal = noLocal;
        final FSConnection con = session.connection;
        // name(d) runs before the broker call, so a destination that is neither Queue nor Topic
        // fails with InvalidDestinationException and no consumer is created on the broker.
        final String name = name(d);
        final boolean topic = d instanceof Topic;
        // durable is null for plain consumers and the subscription name for durable subscribers,
        // as FSSession passes it.
        id = FSConnectionFactory.call(() -> con.broker.createConsumer(con.id, con.clientId, name, topic, selector, noLocal,
            durable));
    }

    /**
     * @return the broker name of a destination.
     */
    static String name(Destination d) throws JMSException {
        // Queues and topics are told apart by interface, so a Queue or Topic of any provider is
        // accepted; FSMessageProducer also uses this method as its destination check.
        if (d instanceof Queue) {
            return ((Queue)d).getQueueName();
        }
        if (d instanceof Topic) {
            return ((Topic)d).getTopicName();
        }
        throw new InvalidDestinationException(String.valueOf(d));
    }

    public String getMessageSelector() throws JMSException {
        return selector;
    }

    public MessageListener getMessageListener() throws JMSException {
        return messageListener;
    }

    public void setMessageListener(MessageListener l) throws JMSException {
        checkOpen();
        messageListener = l;
        // A non-null listener starts the session's delivery thread if it is not running yet and
        // wakes it; null just drops this consumer from the loop's next pass.
        if (l != null) {
            session.listenerSet();
        }
    }

    void checkOpen() throws JMSException {
        if (closed || session.closed) {
            throw new IllegalStateException("consumer closed");
        }
    }

    /**
     * @return a message from the broker, waiting at most timeout ms (0 not to wait).
     */
    FSMessage fetch(long timeout) throws JMSException {
        FSMessage m = FSConnectionFactory.call(() -> session.connection.broker.receive(id, timeout));
        // The broker already handed the message to this consumer, so after a concurrent close it
        // is released back; a failed release is ignored because the consumer is going away.
        if (m != null && closed) {
            try {
                session.connection.broker.release(new long[] {m.deliveryTag});
            }
            catch (RemoteException x) {
            }
            return null;
        }
        return m;
    }

    public Message receive() throws JMSException {
        return receive(0);
    }

    /**
     * @param timeout milliseconds, 0 to wait until a message comes or the consumer is closed.
     */
    public Message receive(long timeout) throws JMSException {
        checkOpen();
        // Receive and a listener exclude each other, since the delivery thread pulls from any
        // consumer that has a listener.
        if (messageListener != null) {
            throw new IllegalStateException("consumer has a message listener");
        }
        // A timeout of 0 or less waits without limit; with end at Long.MAX_VALUE, end minus now
        // stays positive.
        long end = (timeout <= 0) ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
        // Waiting is cut into slices of at most 1000 ms so a close of the consumer or session is
        // seen within about a second; for example, timeout 2500 gives fetches of about 1000, 1000
        // and 500 ms, less any time spent waiting for the connection to start.
        while (!closed && !session.closed) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            // While the connection is stopped nothing is fetched; the loop only waits for start
            // and rechecks the deadline.
            if (!session.connection.waitStarted(Math.min(left, 1000))) {
                continue;
            }
            left = end - System.currentTimeMillis();
            // left is recomputed after the wait for start and floored at 1 ms so the broker never
            // gets 0, which means no wait; once the deadline has passed, the next pass returns
            // null.
            FSMessage m = fetch(Math.max(1, Math.min(left, 1000)));
            if (m != null) {
                return received(m);
            }
        }
        // Reached only when the consumer or its session closed while waiting.
        return null;
    }

    public Message receiveNoWait() throws JMSException {
        checkOpen();
        // A stopped connection delivers nothing, so null comes back without asking the broker.
        if (!session.connection.waitStarted(0)) {
            return null;
        }
        FSMessage m = fetch(0);
        return (m == null) ? null : received(m);
    }

    /**
     * Messages returned by receive go through here: each is recorded as unacknowledged in the
     * session and, in auto or dups-ok mode, acknowledged at once, while client and transacted
     * modes leave it for Message.acknowledge or commit.
     */
    Message received(FSMessage m) throws JMSException {
        session.consumed(m);
        if (session.autoAcknowledge()) {
            session.acknowledge(m.deliveryTag);
        }
        return m;
    }

    public void close() throws JMSException {
        if (closed) {
            return;
        }
        // closed is set before the broker call, so a fetch that returns meanwhile gives its
        // message back; removeConsumer also wakes the delivery loop so it drops this consumer.
        closed = true;
        messageListener = null;
        session.removeConsumer(this);
        FSConnectionFactory.call(() -> {
            session.connection.broker.closeConsumer(id);
            return null;
        });
    }

    public Queue getQueue() throws JMSException {
        return (destination instanceof Queue) ? (Queue)destination : null;
    }

    public Topic getTopic() throws JMSException {
        return (destination instanceof Topic) ? (Topic)destination : null;
    }

    public boolean getNoLocal() throws JMSException {
        return noLocal;
    }
}

/*
 * Adds the queue-typed factory methods to FSSession, each delegating to the generic createConsumer
 * or createProducer and casting the result, which holds because FSMessageConsumer and
 * FSMessageProducer implement the queue interfaces.
 */
package zenvizo.jms;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;

/**
 * A session of a queue connection.
 */
public class FSQueueSession extends FSSession implements QueueSession {

    FSQueueSession(FSConnection connection, boolean transacted, int ackMode) {
        super(connection, transacted, ackMode);
    }

    public QueueReceiver createReceiver(Queue q) throws JMSException {
        return (QueueReceiver)createConsumer(q, null, false);
    }

    public QueueReceiver createReceiver(Queue q, String selector) throws JMSException {
        return (QueueReceiver)createConsumer(q, selector, false);
    }

    public QueueSender createSender(Queue q) throws JMSException {
        return (QueueSender)createProducer(q);
    }
}

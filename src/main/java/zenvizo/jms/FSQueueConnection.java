/*
 * Adds typed creation of queue sessions to a connection whose state and broker handling come from
 * FSConnection.
 */
package zenvizo.jms;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;

import zenvizo.jms.server.BrokerRem;

/**
 * A connection for queues of a file broker.
 */
public class FSQueueConnection extends FSConnection implements QueueConnection {

    FSQueueConnection(BrokerRem broker, String user, String password) throws JMSException {
        super(broker, user, password);
    }

    public QueueSession createQueueSession(boolean transacted, int acknowledgeMode) throws JMSException {
        // FSSession replaces the acknowledge mode with SESSION_TRANSACTED when transacted is true,
        // so acknowledgeMode only matters for non-transacted sessions.
        return (QueueSession)add(new FSQueueSession(this, transacted, acknowledgeMode));
    }

    public ConnectionConsumer createConnectionConsumer(Queue queue, String selector, ServerSessionPool pool,
                                                       int maxMessages) throws JMSException {
        // Only narrows the parameter type to Queue; the work is done in FSConnection.
        return super.createConnectionConsumer(queue, selector, pool, maxMessages);
    }
}

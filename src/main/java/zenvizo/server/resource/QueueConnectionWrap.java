/*
 * Adds the queue-specific methods to the shared connection wrapper; each one casts the inherited
 * connection field to QueueConnection and passes the call on unchanged.
 */
package zenvizo.server.resource;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;

/**
 * Queue connection handed to the application: the queue methods go to the
 * wrapped connection.
 */
public class QueueConnectionWrap
    extends ConnectionWrap
    implements QueueConnection {

    /**
     * Package-private, so only classes in this package create these wrappers.
     */
    QueueConnectionWrap(QueueConnection con) {
	super(con);
    }

    public QueueSession createQueueSession(boolean transacted,
					   int acknowledgeMode)
	throws JMSException {
	// The cast holds only while the inherited field holds the QueueConnection given to the
	// constructor.
	return ((QueueConnection)connection).createQueueSession(transacted,
								acknowledgeMode);
    }

    public ConnectionConsumer createConnectionConsumer(Queue queue,
						       String messageSelector,
						       ServerSessionPool sessionPool,
						       int maxMessages)
	throws JMSException {
	return ((QueueConnection)connection).createConnectionConsumer(queue,
								      messageSelector, sessionPool, maxMessages);
    }
}

/*
 * Adds the topic-specific methods to the shared connection wrapper; each one casts the inherited
 * connection field to TopicConnection and passes its arguments on unchanged, durable consumers
 * included.
 */
package zenvizo.server.resource;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

/**
 * Topic connection handed to the application: the topic methods go to the
 * wrapped connection.
 */
public class TopicConnectionWrap
    extends ConnectionWrap
    implements TopicConnection {

    /**
     * Package-private, so only classes in this package create these wrappers.
     */
    TopicConnectionWrap(TopicConnection con) {
	super(con);
    }

    public TopicSession createTopicSession(boolean transacted,
					   int acknowledgeMode)
	throws JMSException {
	// The cast holds only while the inherited field holds the TopicConnection given to the
	// constructor.
	return ((TopicConnection)connection).createTopicSession(transacted,
								acknowledgeMode);
    }

    public ConnectionConsumer createConnectionConsumer(Topic topic,
						       String messageSelector,
						       ServerSessionPool sessionPool,
						       int maxMessages)
	throws JMSException {
	return ((TopicConnection)connection).createConnectionConsumer(topic,
								      messageSelector, sessionPool, maxMessages);
    }

    public ConnectionConsumer createDurableConnectionConsumer(Topic topic,
							      String subscriptionName,
							      String messageSelector,
							      ServerSessionPool sessionPool,
							      int maxMessages)
	throws JMSException {
	// Passes the subscription name through as given; nothing in this wrapper checks or records it.
	return ((TopicConnection)connection).createDurableConnectionConsumer(topic,
									     subscriptionName, messageSelector, sessionPool, maxMessages);
    }
}

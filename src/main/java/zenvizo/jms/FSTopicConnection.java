/*
 * Adds topic-typed session creation to FSConnection and leaves connecting to the broker to its
 * constructor.
 */
package zenvizo.jms;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

import zenvizo.jms.server.BrokerRem;

/**
 * A connection for topics of a file broker.
 */
public class FSTopicConnection extends FSConnection implements TopicConnection {

    FSTopicConnection(BrokerRem broker, String user, String password) throws JMSException {
        super(broker, user, password);
    }

    public TopicSession createTopicSession(boolean transacted, int acknowledgeMode) throws JMSException {
        // The session is built on this connection and passed through add, and add's result is cast
        // back to TopicSession.
        return (TopicSession)add(new FSTopicSession(this, transacted, acknowledgeMode));
    }

    public ConnectionConsumer createConnectionConsumer(Topic topic, String selector, ServerSessionPool pool,
                                                       int maxMessages) throws JMSException {
        // Gives the Topic-typed signature that TopicConnection declares, while FSConnection's own
        // createConnectionConsumer does the work.
        return super.createConnectionConsumer(topic, selector, pool, maxMessages);
    }
}

package zenvizo.jms;

import javax.jms.JMSException;
import javax.jms.QueueSession;
import javax.jms.TopicSession;

import zenvizo.jms.server.FSBroker;

/**
 * Sessions for the server session pool of message-driven beans on the file broker of this VM.
 * They belong to a connection of their own; the connection consumer of the pool loads messages
 * into them, and they acknowledge, commit or roll back these messages with the broker.
 */
public class Delegate {

    static FSQueueConnection queueConnection;
    static FSTopicConnection topicConnection;
    static FSBroker broker;

    static synchronized FSBroker broker() throws JMSException {
        FSBroker b = FSBroker.getRunning();
        if (b == null) {
            throw new JMSException("no file broker running");
        }
        if (b != broker) {
            // a new broker: the connections of the previous one are gone
            broker = b;
            queueConnection = null;
            topicConnection = null;
        }
        return b;
    }

    public static synchronized QueueSession createMDBQueueSession(boolean transacted, int ackMode)
        throws JMSException {
        FSBroker b = broker();
        if (queueConnection == null || queueConnection.closed) {
            queueConnection = new FSQueueConnection(b, null, null);
            queueConnection.start();
        }
        return queueConnection.createQueueSession(transacted, ackMode);
    }

    public static synchronized TopicSession createMDBTopicSession(boolean transacted, int ackMode)
        throws JMSException {
        FSBroker b = broker();
        if (topicConnection == null || topicConnection.closed) {
            topicConnection = new FSTopicConnection(b, null, null);
            topicConnection.start();
        }
        return topicConnection.createTopicSession(transacted, ackMode);
    }
}

/*
 * Adds the topic-typed factory methods to FSSession by delegating to its createConsumer and
 * createProducer.
 */
package zenvizo.jms;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * A session of a topic connection.
 */
public class FSTopicSession extends FSSession implements TopicSession {

    FSTopicSession(FSConnection connection, boolean transacted, int ackMode) {
        super(connection, transacted, ackMode);
    }

    public TopicSubscriber createSubscriber(Topic t) throws JMSException {
        // Uses no selector and noLocal false. The cast throws ClassCastException unless
        // createConsumer returns a TopicSubscriber.
        return (TopicSubscriber)createConsumer(t, null, false);
    }

    public TopicSubscriber createSubscriber(Topic t, String selector, boolean noLocal) throws JMSException {
        return (TopicSubscriber)createConsumer(t, selector, noLocal);
    }

    public TopicPublisher createPublisher(Topic t) throws JMSException {
        return (TopicPublisher)createProducer(t);
    }
}

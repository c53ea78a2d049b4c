/*
 * Lists a queue's messages without consuming them. Each getEnumeration call asks the broker for an
 * array of matching messages, by queue name and selector. The enumeration walks that fixed array,
 * so messages that arrive or leave afterwards are not reflected. close does nothing, since the
 * browser keeps nothing open between calls.
 */
package zenvizo.jms;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;

/**
 * Looks at the messages of a queue without consuming them.
 */
public class FSQueueBrowser implements QueueBrowser {

    final FSSession session;
    final Queue queue;
    final String selector;

    FSQueueBrowser(FSSession session, Queue queue, String selector) {
        this.session = session;
        this.queue = queue;
        this.selector = selector;
    }

    public Queue getQueue() throws JMSException {
        return queue;
    }

    public String getMessageSelector() throws JMSException {
        return selector;
    }

    public Enumeration getEnumeration() throws JMSException {
        session.checkOpen();
        final String name = queue.getQueueName();
        // Each call makes a fresh broker request and needs the session to be open.
        FSMessage[] m = FSConnectionFactory.call(() -> session.connection.broker.browse(name, selector));
        return Collections.enumeration(Arrays.asList(m));
    }

    public void close() throws JMSException {
    }
}

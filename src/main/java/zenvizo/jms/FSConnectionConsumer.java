/*
 * Runs one daemon thread per connection consumer. The thread pulls messages from a broker consumer
 * and hands each to a server session from the pool: the message is loaded into the pool session,
 * which must be an FSSession, and the server session is then started. The loop waits while the
 * connection is stopped, retries after receive failures, and gives a message back to the broker by
 * its delivery tag when no usable session is at hand. close stops the loop, waits briefly for the
 * thread and closes the broker consumer.
 */
package zenvizo.jms;

import javax.jms.ConnectionConsumer;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;

/**
 * Takes the messages of a destination for the server sessions of a pool (message-driven beans):
 * each message is loaded into the session of a server session of the pool, which is then
 * started. A message no server session took is given back to the broker.
 */
public class FSConnectionConsumer implements ConnectionConsumer, Runnable {

    final FSConnection connection;
    final ServerSessionPool pool;
    final String id;
    volatile boolean closed;
    Thread thread;

    FSConnectionConsumer(FSConnection connection, Destination d, String selector, ServerSessionPool pool,
                         int maxMessages, final String durable) throws JMSException {
        this.connection = connection;
        this.pool = pool;
        final String name = FSMessageConsumer.name(d);
        final boolean topic = d instanceof Topic;
        // The broker consumer is registered under the connection id and current client id; durable
        // is null for a non-durable consumer.
        id = FSConnectionFactory.call(() -> connection.broker.createConsumer(connection.id, connection.clientId, name,
            topic, selector, false, durable));
        thread = new Thread(this, "jeefs-consumer-" + name);
        thread.setDaemon(true);
    }

    void start() {
        thread.start();
    }

    public ServerSessionPool getServerSessionPool() throws JMSException {
        return pool;
    }

    public void run() {
        while (!closed && !connection.closed) {
            // Each pass blocks at most 500 ms for start, so a stopped connection still rechecks
            // the closed flags about twice a second.
            if (!connection.waitStarted(500)) {
                continue;
            }
            FSMessage m;
            try {
                m = FSConnectionFactory.call(() -> connection.broker.receive(id, 500));
            }
            catch (JMSException x) {
                // Failures after a close are dropped; otherwise they are reported and the loop
                // calls FSSession.sleep(1000) before retrying.
                if (!closed && !connection.closed) {
                    connection.failed(x);
                    FSSession.sleep(1000);
                }
                continue;
            }
            if (m == null) {
                continue;
            }
            ServerSession ss = null;
            Session s = null;
            try {
                ss = pool.getServerSession();
                if (ss != null) {
                    s = ss.getSession();
                }
            }
            catch (JMSException x) {
                connection.failed(x);
            }
            // A null server session, a session that is not an FSSession, or a close in the
            // meantime all send the message back to the broker, since only FSSession can load it.
            if (!(s instanceof FSSession) || closed) {
                giveBack(m);
                FSSession.sleep(1000);
                continue;
            }
            ((FSSession)s).load(m);
            try {
                ss.start();
            }
            catch (JMSException x) {
                connection.failed(x);
            }
        }
    }

    void giveBack(FSMessage m) {
        try {
            connection.broker.release(new long[] {m.deliveryTag});
        }
        catch (Exception x) {
            x.printStackTrace();
        }
    }

    public void close() throws JMSException {
        if (closed) {
            return;
        }
        closed = true;
        // Joining from the delivery thread itself would only wait out the timeout, so that join is
        // skipped; any other join is bounded at 2 s.
        if (thread != Thread.currentThread()) {
            try {
                thread.join(2000);
            }
            catch (InterruptedException x) {
            }
        }
        connection.removeConsumer(this);
        FSConnectionFactory.call(() -> {
            connection.broker.closeConsumer(id);
            return null;
        });
    }
}

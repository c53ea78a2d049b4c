/*
 * Client side of a broker connection: it opens a connection record at the broker when built, hands
 * out sessions and pool-driven connection consumers, and on close shuts them all down before
 * telling the broker the connection is gone. Sessions and connection consumers sit in two lists,
 * each guarded by its own lock. The started and closed flags are guarded by the connection's
 * monitor, so waitStarted can block until start or close wakes it. Broker calls go through
 * FSConnectionFactory.call, which turns a RemoteException into a JMSException. The client id can
 * be set only until the first session, consumer or start fixes it.
 */
package zenvizo.jms;

import java.util.ArrayList;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;

import zenvizo.jms.server.BrokerRem;

/**
 * A connection to a file broker. Delivery starts with {@link #start()}.
 */
public class FSConnection implements Connection {

    final BrokerRem broker;
    /**
     * Connection id issued by the broker; each later broker call for this connection or its
     * temporary destinations passes it.
     */
    final String id;
    String clientId;
    /**
     * Becomes true on the first setClientID, createSession, start or connection-consumer creation;
     * from then on setClientID throws.
     */
    boolean clientIdFixed;
    boolean started;
    /**
     * Volatile so that consumer threads polling it in their loops see a close without taking the
     * monitor.
     */
    volatile boolean closed;
    ExceptionListener exceptionListener;
    final ArrayList<FSSession> sessions = new ArrayList<FSSession>();
    final ArrayList<FSConnectionConsumer> connectionConsumers = new ArrayList<FSConnectionConsumer>();

    FSConnection(final BrokerRem broker, final String user, final String password) throws JMSException {
        this.broker = broker;
        // The broker opens the connection and returns its id; a RemoteException surfaces as a
        // JMSException, and no connection object is returned.
        id = FSConnectionFactory.call(() -> broker.openConnection(user, password));
    }

    void checkOpen() throws JMSException {
        if (closed) {
            throw new IllegalStateException("connection closed");
        }
    }

    public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException {
        return add(new FSSession(this, transacted, acknowledgeMode));
    }

    FSSession add(FSSession s) throws JMSException {
        checkOpen();
        clientIdFixed = true;
        synchronized (sessions) {
            sessions.add(s);
        }
        return s;
    }

    void removeSession(FSSession s) {
        synchronized (sessions) {
            sessions.remove(s);
        }
    }

    public String getClientID() throws JMSException {
        return clientId;
    }

    public void setClientID(String id) throws JMSException {
        checkOpen();
        if (clientIdFixed) {
            throw new IllegalStateException("client id can no longer be set");
        }
        clientId = id;
        clientIdFixed = true;
    }

    public ConnectionMetaData getMetaData() throws JMSException {
        return new FSConnectionMetaData();
    }

    public ExceptionListener getExceptionListener() throws JMSException {
        return exceptionListener;
    }

    public void setExceptionListener(ExceptionListener l) throws JMSException {
        exceptionListener = l;
    }

    public void start() throws JMSException {
        checkOpen();
        clientIdFixed = true;
        synchronized (this) {
            started = true;
            // Wakes threads blocked in waitStarted so they resume delivery at once rather than
            // after their timeout.
            notifyAll();
        }
    }

    public void stop() throws JMSException {
        checkOpen();
        synchronized (this) {
            started = false;
        }
    }

    /**
     * @return whether the connection is started, after waiting at most timeout ms for it.
     */
    synchronized boolean waitStarted(long timeout) {
        // There is no wait when the connection is already started or closed, or when timeout is
        // zero or negative. A wake before the timeout, from start, close or otherwise, just
        // returns the state at that moment, so the consumer's run loop simply asks again.
        if (!started && !closed && timeout > 0) {
            try {
                wait(timeout);
            }
            catch (InterruptedException x) {
            }
        }
        return started && !closed;
    }

    public void close() throws JMSException {
        // A repeat close returns here once the flag set further down is true.
        if (closed) {
            return;
        }
        ArrayList<FSConnectionConsumer> cc;
        // Consumers are closed from a copy because each close calls removeConsumer, which changes
        // the list; the lock is held only while copying, not while closing.
        synchronized (connectionConsumers) {
            cc = new ArrayList<FSConnectionConsumer>(connectionConsumers);
        }
        for (FSConnectionConsumer c : cc) {
            c.close();
        }
        ArrayList<FSSession> l;
        // Sessions are likewise closed from a copy taken under the lock, so the list may change
        // while they close.
        synchronized (sessions) {
            l = new ArrayList<FSSession>(sessions);
        }
        for (FSSession s : l) {
            s.close();
        }
        // Only after every child is closed is the connection flagged, and waiters in waitStarted
        // are woken so they see it closed.
        synchronized (this) {
            closed = true;
            started = false;
            notifyAll();
        }
        // The broker is told last; a remote failure here is thrown after the local state is
        // already closed.
        FSConnectionFactory.call(() -> {
            broker.closeConnection(id);
            return null;
        });
    }

    public ConnectionConsumer createConnectionConsumer(Destination destination, String selector,
                                                       ServerSessionPool pool, int maxMessages)
        throws JMSException {
        checkOpen();
        // Creating a consumer fixes the client id, since the broker consumer is registered with
        // the current one.
        clientIdFixed = true;
        return addConsumer(new FSConnectionConsumer(this, destination, selector, pool, maxMessages, null));
    }

    public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String name, String selector,
                                                              ServerSessionPool pool, int maxMessages)
        throws JMSException {
        checkOpen();
        clientIdFixed = true;
        return addConsumer(new FSConnectionConsumer(this, topic, selector, pool, maxMessages, name));
    }

    FSConnectionConsumer addConsumer(FSConnectionConsumer c) {
        synchronized (connectionConsumers) {
            connectionConsumers.add(c);
        }
        // The delivery thread starts only once the consumer is in the list, so close() will find
        // it.
        c.start();
        return c;
    }

    void removeConsumer(FSConnectionConsumer c) {
        synchronized (connectionConsumers) {
            connectionConsumers.remove(c);
        }
    }

    String createTemporary(final boolean topic) throws JMSException {
        checkOpen();
        // The broker ties the temporary destination to this connection id and returns its name.
        return FSConnectionFactory.call(() -> broker.createTemporary(id, topic));
    }

    void deleteTemporary(final String name) throws JMSException {
        checkOpen();
        FSConnectionFactory.call(() -> {
            broker.deleteTemporary(id, name);
            return null;
        });
    }

    /**
     * Tells the exception listener of a failure met while delivering.
     */
    void failed(JMSException x) {
        // The listener is read once, so a concurrent change between the check and the call cannot
        // yield a null; without a listener the failure is only printed.
        ExceptionListener l = exceptionListener;
        if (l != null) {
            l.onException(x);
        }
        else {
            x.printStackTrace();
        }
    }
}

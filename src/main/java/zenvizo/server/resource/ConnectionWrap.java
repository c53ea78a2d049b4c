package zenvizo.server.resource;

import java.io.PrintWriter;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.transaction.xa.XAResource;

import zenvizo.manager.ExecutionThreadContext;
import zenvizo.server.Container;
import zenvizo.server.Manager;
import zenvizo.transaction.TxContext;
import zenvizo.util.LogRecord;

/**
 * ZenviZo intermediate connection class.
 *
 */
public class ConnectionWrap implements Connection {

    Connection connection;
    /**
     * True when the wrapped connection's class is in a zenvizo. package. It is set once, in the
     * constructor.
     */
    boolean jeefs;
    Manager manager;
    /**
     * Set by close and never cleared.
     */
    boolean closed;
    /**
     * Volatile so reads see the latest count. Increments happen under this object's lock in use().
     */
    volatile long users;

    /**
     * ConnectionWrap constructor
     * @param con the JMS connection
     */
    ConnectionWrap(Connection con) {
        connection = con;
        if(connection.getClass().getName().startsWith("zenvizo.")) {
            jeefs = true;
        }
        // The creating caller counts as the first user.
        users = 1;
    }

    /**
     * setClientID
     * @param clientID the clientID
     * @exception JMSException thrown by Connection
     */
    public void setClientID(String clientID) throws JMSException {
        connection.setClientID(clientID);
    }

    /**
     * getClientID
     * @return String
     * @exception JMSException thrown by Connection
     */
    public String getClientID() throws JMSException {
        return connection.getClientID();
    }

    /**
     * getMetaData
     * @return ConnectionMetaData
     * @exception JMSException thrown by Connection
     */
    public ConnectionMetaData getMetaData() throws JMSException {
        return connection.getMetaData();
    }

    /**
     * getExceptionListener
     * @return ExceptionListener
     * @exception JMSException thrown by Connection
     */
    public ExceptionListener getExceptionListener() throws JMSException {
        return connection.getExceptionListener();
    }


    /**
     * setExceptionListener
     * @param listener the ExceptionListener
     * @exception JMSException thrown by Connection
     */
    public void setExceptionListener(ExceptionListener listener) throws JMSException {
        connection.setExceptionListener(listener);
    }

    /**
     * start
     * @exception JMSException thrown by Connection
     */
    public void start() throws JMSException {
        connection.start();
    }

    /**
     * stop
     * @exception JMSException thrown by Connection
     */
    public void stop() throws JMSException {
        connection.stop();
    }

    /**
     * close
     * @exception JMSException thrown by Connection
     */
    public synchronized void close() throws JMSException {
        // Marked closed before the underlying close. If that close throws, isClosed is still true
        // and no log record is written.
        closed = true;
        connection.close();
        // The Manager is fetched lazily, here and in enlistResource, under this object's lock in
        // both places.
        if(manager == null) {
            manager = Manager.getInstance();
        }
        ExecutionThreadContext ctx = manager.getExecutionThreadContext();
        PrintWriter logWriter = manager.getLogWriter();
        LogRecord logRecord = manager.getLogRecord();
        // Fill record
        if(logRecord.fill("info", "manager.jms-connection-closed")) {
            if(logRecord.addField("type", connection.getClass().getName())) {
                logRecord.addField("id", connection.toString());
                if(ctx != null) {
                    Container cont = (Container) ctx.getContainer();
                    logRecord.addField("owner-id", cont.getObjectBaseHandler()); 
                }
                String sid = TxContext.getSessId();
                if(sid != null) {
                    logRecord.addField("sess-id", sid);
                }
            }
            logWriter.print(logRecord);
            logWriter.flush();
        }
    }

    /**
     * createSession
     * @param transacted whether the session is transacted
     * @param acknowledgeMode the acknowledge mode
     * @return Session
     * @exception JMSException thrown by Connection
     */
    public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException {
        return null;
    }

    /**
     * createConnectionConsumer
     * @param destination the destination
     * @param messageSelector the selector
     * @param sessionPool the sessionPool
     * @param maxMessages the maximum number of messages
     * @return ConnectionConsumer
     * @exception JMSException thrown by Connection
     */
    public ConnectionConsumer createConnectionConsumer(Destination destination, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
        return null;
    }

    /**
     * createDurableConnectionConsumer
     * @param topic
     * @param subscriptionName
     * @param messageSelector
     * @param sessionPool
     * @param maxMessages
     * @return ConnectionConsumer
     * @exception JMSException thrown by Connection
     */
    public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
        return null;
    }

    /**
     * enlist an XA resource in the current container
     * @param xar the resource to enlist
     * @exception JMSException thrown when the container cannot enlist its resources
     */
    void enlistResource(XAResource xar) throws JMSException {
        // The lock covers only the lazy Manager lookup; enlisting runs without it.
        synchronized(this) {
            if(manager == null) {
                manager = Manager.getInstance();
            }
        }
        ExecutionThreadContext ctx = null;
        try {
            // A NullPointerException from the lookup is treated as having no execution context, so
            // enlistment is skipped just as for a null context.
            ctx = manager.getExecutionThreadContext();
        } catch(NullPointerException nx) {
            // No execution context available
            return;
        }
        if(ctx != null) {
            Container cont = (Container) ctx.getContainer();
            // The resource is added before enlistResources so that it takes part in that
            // enlistment. Any failure is rethrown as a JMSException carrying only the cause's
            // toString text.
            cont.addXAResource(xar);
            try {
                cont.enlistResources();
            } catch(Exception x) {
                throw new JMSException(x.toString());
            }
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Synchronized because ++ on a volatile field is not atomic.
     */
    synchronized void use() {
        users++;
    }
}

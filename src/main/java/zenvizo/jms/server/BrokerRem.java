package zenvizo.jms.server;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.jms.JMSException;

import zenvizo.jms.FSMessage;

/**
 * The messaging operations of a file broker, as the connections of the zenvizo.jms classes use
 * them, in the broker's VM or through RMI. Messages received carry a delivery tag that
 * {@link #acknowledge} and {@link #release} take.
 */
public interface BrokerRem extends Remote {

    /**
     * @return the administration of the broker, once user and password are checked.
     */
    AdminRem openAdmin(String user, String password) throws RemoteException, JMSException;

    /**
     * Checks user and password (when the broker knows principals and a user is given).
     * @return the connection id.
     */
    String openConnection(String user, String password) throws RemoteException, JMSException;

    void closeConnection(String connection) throws RemoteException, JMSException;

    /**
     * @param durableName name of a durable subscription of a topic, null for none.
     * @return the consumer id.
     */
    String createConsumer(String connection, String clientId, String destination, boolean topic, String selector,
        boolean noLocal, String durableName) throws RemoteException, JMSException;

    void closeConsumer(String consumer) throws RemoteException, JMSException;

    void unsubscribe(String clientId, String name) throws RemoteException, JMSException;

    /**
     * @param timeout milliseconds to wait for a message, 0 not to wait.
     * @return the next message for the consumer, or null.
     */
    FSMessage receive(String consumer, long timeout) throws RemoteException, JMSException;

    void acknowledge(long[] tags) throws RemoteException, JMSException;

    /**
     * Gives delivered messages back to be delivered again.
     */
    void release(long[] tags) throws RemoteException, JMSException;

    void send(String connection, FSMessage[] messages) throws RemoteException, JMSException;

    FSMessage[] browse(String destination, String selector) throws RemoteException, JMSException;

    /**
     * @return the name of a new destination that lives until the connection closes.
     */
    String createTemporary(String connection, boolean topic) throws RemoteException, JMSException;

    void deleteTemporary(String connection, String name) throws RemoteException, JMSException;
}

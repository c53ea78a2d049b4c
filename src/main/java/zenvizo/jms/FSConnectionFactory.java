package zenvizo.jms;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

import zenvizo.jms.server.BrokerRem;
import zenvizo.jms.server.FSBroker;

/**
 * Makes connections to a file broker: the one running in this VM when it has the name asked for
 * and the host is this machine, otherwise the broker bound under that name in the RMI registry of
 * host:port.
 */
public class FSConnectionFactory implements ConnectionFactory, Serializable {

    static final long serialVersionUID = -4329516587913563962L;

    String host;
    int port;
    String serverName;

    public FSConnectionFactory(String host, int port, String serverName) {
        this.host = host;
        this.port = port;
        this.serverName = serverName;
    }

    public void setHost(String s) {
        host = s;
    }

    public void setPort(int p) {
        port = p;
    }

    public void setServerName(String s) {
        serverName = s;
    }

    public Connection createConnection() throws JMSException {
        return createConnection(null, null);
    }

    public Connection createConnection(String user, String password) throws JMSException {
        return new FSConnection(locate(host, port, serverName), user, password);
    }

    /**
     * @return the broker of that name, in this VM or through RMI.
     */
    static BrokerRem locate(String host, int port, String serverName) throws JMSException {
        FSBroker b = FSBroker.getRunning();
        if (b != null && b.getServerName().equals(serverName) && isLocal(host)) {
            return b;
        }
        try {
            Registry r = LocateRegistry.getRegistry(host, port);
            return (BrokerRem)r.lookup(serverName);
        }
        catch (Exception x) {
            JMSException jx = new JMSException(serverName + "@" + host + ":" + port + ": " + x);
            jx.setLinkedException(x);
            throw jx;
        }
    }

    static boolean isLocal(String host) {
        if (host == null || host.length() == 0) {
            return true;
        }
        try {
            InetAddress a = InetAddress.getByName(host);
            return a.isLoopbackAddress() || NetworkInterface.getByInetAddress(a) != null;
        }
        catch (Exception x) {
            return false;
        }
    }

    /** A call to the broker, whose RemoteException becomes a JMSException. */
    interface Call<T> {
        T call() throws RemoteException, JMSException;
    }

    static <T> T call(Call<T> c) throws JMSException {
        try {
            return c.call();
        }
        catch (RemoteException x) {
            JMSException jx = new JMSException("broker: " + x);
            jx.setLinkedException(x);
            throw jx;
        }
    }
}

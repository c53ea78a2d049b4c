package zenvizo.jms;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;

/**
 * Makes queue connections to a file broker; bound in JNDI by the file broker's JMS admin.
 */
public class FSQueueConnectionFactory extends FSConnectionFactory implements QueueConnectionFactory {

    static final long serialVersionUID = 3087604183329391549L;

    public FSQueueConnectionFactory(String host, int port, String serverName) {
        super(host, port, serverName);
    }

    public QueueConnection createQueueConnection() throws JMSException {
        return createQueueConnection(null, null);
    }

    public QueueConnection createQueueConnection(String user, String password) throws JMSException {
        return new FSQueueConnection(locate(host, port, serverName), user, password);
    }
}

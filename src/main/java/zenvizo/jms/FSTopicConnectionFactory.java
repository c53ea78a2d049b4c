package zenvizo.jms;

import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;

/**
 * Makes topic connections to a file broker; bound in JNDI by the file broker's JMS admin.
 */
public class FSTopicConnectionFactory extends FSConnectionFactory implements TopicConnectionFactory {

    static final long serialVersionUID = -5560925734342437498L;

    public FSTopicConnectionFactory(String host, int port, String serverName) {
        super(host, port, serverName);
    }

    public TopicConnection createTopicConnection() throws JMSException {
        return createTopicConnection(null, null);
    }

    public TopicConnection createTopicConnection(String user, String password) throws JMSException {
        return new FSTopicConnection(locate(host, port, serverName), user, password);
    }
}

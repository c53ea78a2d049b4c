package zenvizo.jms;

import javax.jms.JMSException;

import zenvizo.jms.server.AdminRem;
import zenvizo.jms.server.BrokerRem;
import zenvizo.jms.server.conf.DestinationDefinition;

/**
 * Administration client of a file broker, reached like a connection factory reaches it; user and
 * password are checked by the broker.
 */
public class FSAdmin {

    final AdminRem admin;

    public FSAdmin(String host, int rmiPort, String serverName, final String user, final String password)
        throws JMSException {
        final BrokerRem broker = FSConnectionFactory.locate(host, rmiPort, serverName);
        admin = FSConnectionFactory.call(() -> broker.openAdmin(user, password));
    }

    public DestinationDefinition[] listDestinationDefinition() throws JMSException {
        return FSConnectionFactory.call(() -> admin.listDestinationDefinition());
    }
}

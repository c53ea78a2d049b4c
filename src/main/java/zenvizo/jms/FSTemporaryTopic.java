/*
 * A topic tied to the connection that created it; delete hands its name to that connection's
 * deleteTemporary.
 */
package zenvizo.jms;

import javax.jms.JMSException;
import javax.jms.TemporaryTopic;

/**
 * A topic that lives as long as the connection that created it.
 */
public class FSTemporaryTopic extends FSTopic implements TemporaryTopic {

    static final long serialVersionUID = -1562104011962834286L;

    /**
     * Transient, so a deserialized copy holds null and its delete throws.
     */
    transient FSConnection connection;

    FSTemporaryTopic(String name, FSConnection con) {
        super(name);
        connection = con;
    }

    public void delete() throws JMSException {
        if (connection == null) {
            throw new JMSException("not the connection that created " + name);
        }
        connection.deleteTemporary(name);
    }
}

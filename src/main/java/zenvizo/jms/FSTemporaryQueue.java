/*
 * A queue tied to the connection that created it; delete hands its name to that connection's
 * deleteTemporary.
 */
package zenvizo.jms;

import javax.jms.JMSException;
import javax.jms.TemporaryQueue;

/**
 * A queue that lives as long as the connection that created it.
 */
public class FSTemporaryQueue extends FSQueue implements TemporaryQueue {

    static final long serialVersionUID = 1306217963431566087L;

    /**
     * Transient, so a deserialized copy holds null and its delete throws.
     */
    transient FSConnection connection;

    FSTemporaryQueue(String name, FSConnection con) {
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

/*
 * Adapts ConnectionWrap to XAConnection: the constructor passes ConnectionWrap null instead of
 * con, and both session methods return null.
 */
package zenvizo.server.resource;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.XAConnection;
import javax.jms.XASession;

public class XAConnectionWrap
    extends ConnectionWrap
    implements XAConnection {

    XAConnectionWrap(XAConnection con) {
	super(null);
    }

    public Session createSession(boolean transacted,
				 int acknowledgeMode)
	throws JMSException {
	return null;
    }

    public XASession createXASession()
	throws JMSException {
	return null;
    }
    
}

/*
 * Queue connection wrapper whose session factories enlist each XA session's XAResource through the
 * inherited enlistResource. The sessions themselves are returned unwrapped.
 */
package zenvizo.server.resource;

import javax.jms.JMSException;
import javax.jms.QueueSession;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueSession;
import javax.jms.XASession;
import javax.transaction.xa.XAResource;

public class XAQueueConnectionWrap
    extends QueueConnectionWrap
    implements XAQueueConnection {

    XAQueueConnectionWrap(XAQueueConnection con) {
	super(con);
    }


    public QueueSession createQueueSession(boolean transacted,
				   int acknowledgeMode)
	throws JMSException {
	
	QueueSession qs =
	    ((XAQueueConnection)connection).createQueueSession(transacted,
							 acknowledgeMode);
	
	// Enlistment happens only when the provider hands back an XAQueueSession; a plain session is
	// returned without it.
	if (qs instanceof XAQueueSession) {
	    XAQueueSession xqs = (XAQueueSession)qs;
	    XAResource xar = xqs.getXAResource();
	    enlistResource(xar);
	}

	return qs;
    }


    public XAQueueSession createXAQueueSession()
	throws JMSException {
	
	XAQueueSession xqs =
	    ((XAQueueConnection)connection).createXAQueueSession();

	XAResource xar = xqs.getXAResource();
	enlistResource(xar);
	
	return xqs;
    }

    /**
     * The generic XA session method returns null.
     */
    public XASession createXASession()
	throws JMSException {
	return null;
    }

}

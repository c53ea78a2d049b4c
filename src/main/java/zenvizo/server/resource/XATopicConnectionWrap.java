/*
 * Topic connection wrapper whose session factories enlist each XA session's XAResource through the
 * inherited enlistResource. The sessions themselves are returned unwrapped.
 */
package zenvizo.server.resource;

import javax.jms.JMSException;
import javax.jms.TopicSession;
import javax.jms.XASession;
import javax.jms.XATopicConnection;
import javax.jms.XATopicSession;
import javax.transaction.xa.XAResource;

public class XATopicConnectionWrap
    extends TopicConnectionWrap
    implements XATopicConnection {

    XATopicConnectionWrap(XATopicConnection con) {
	super(con);
    }

    public TopicSession createTopicSession(boolean transacted,
					   int acknowledgeMode)
	throws JMSException {
	
	TopicSession qs =
	    ((XATopicConnection)connection).createTopicSession(transacted,
							       acknowledgeMode);
	
	// Enlistment happens only when the provider hands back an XATopicSession; a plain session is
	// returned without it.
	if (qs instanceof XATopicSession) {
	    XATopicSession xqs = (XATopicSession)qs;
	    XAResource xar = xqs.getXAResource();
	    enlistResource(xar);
	}

	return qs;
    }


    public XATopicSession createXATopicSession()
	throws JMSException {
	
	XATopicSession xqs =
	    ((XATopicConnection)connection).createXATopicSession();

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

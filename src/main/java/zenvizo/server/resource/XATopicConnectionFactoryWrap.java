/*
 * Adds XA topic connections to the topic factory wrapper, taken from the factory the Manager holds
 * under zenvizoJndiName. Each connection is wrapped in an XATopicConnectionWrap, which enlists the
 * XA resources of its sessions. Each is also recorded through addResource with its creation time
 * in milliseconds. The no-argument method uses the resource principal's credentials without
 * decryption or the system-group fallback of the parent class. The credential overload defers to
 * it under Container authentication, and the generic createXAConnection methods return null.
 */
package zenvizo.server.resource;

import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XATopicConnection;
import javax.jms.XATopicConnectionFactory;

import zenvizo.server.deploy.ResourceRef;
import zenvizo.server.deploy.runtime.ResourcePrincipal;
import zenvizo.server.deploy.runtime.RtResourceRef;

public class XATopicConnectionFactoryWrap
    extends TopicConnectionFactoryWrap
    implements XATopicConnectionFactory {
    
    public XATopicConnectionFactoryWrap (String jndi,
					 RtResourceRef rt,
					 ResourceRef r) {
	super(jndi, rt, r);
    }


    public XATopicConnection createXATopicConnection()
	throws JMSException {
	
	String user = null;
	String pass = null;
	ResourcePrincipal principal = null;

	if ((principal = rtResource.getResourcePrincipal()) != null) {
	    user = principal.getUser();
	    pass = principal.getPassword();
	}

	// The object under zenvizoJndiName must be an XATopicConnectionFactory or the cast throws; null
	// makes this method return null.
	XATopicConnectionFactory topicConnectionFactory = (XATopicConnectionFactory)
	    manager.getJms(zenvizoJndiName);
	
	if (topicConnectionFactory == null)
	    return null;
	
	XATopicConnection con = null;

	long start = System.currentTimeMillis();

	// With no principal, or a principal whose user is null, the provider's default identity is
	// used even if a password was set.
	if (user == null) {
	    con = topicConnectionFactory.createXATopicConnection();
	}
	else {
	    con =
		topicConnectionFactory.createXATopicConnection(user, pass);
	}
	
	XATopicConnectionWrap cw = new XATopicConnectionWrap(con);

	// The elapsed milliseconds are narrowed to int before being recorded.
	addResource(cw, (int)(System.currentTimeMillis() - start));

	return cw;
    }
    
    
    public XATopicConnection createXATopicConnection(String user,
						     String pass)
	throws JMSException {
	
	// The res-auth match is case-sensitive, so any other value passes the caller's user and pass
	// straight to the provider.
	if (resource != null && resource.getResAuth().equals("Container"))
	    return createXATopicConnection();

	XATopicConnectionFactory topicConnectionFactory = (XATopicConnectionFactory)
	    manager.getJms(zenvizoJndiName);
	
	if (topicConnectionFactory == null)
	    return null;
	
	long start = System.currentTimeMillis();

	XATopicConnection con = topicConnectionFactory.createXATopicConnection(user, pass);
	
	XATopicConnectionWrap cw = new XATopicConnectionWrap(con);

	addResource(cw, (int)(System.currentTimeMillis() - start));

	return cw;
    }


    public XAConnection createXAConnection()
	throws JMSException {
	return null;
    }


    public XAConnection createXAConnection(String user,
					   String pass)
	throws JMSException {
	return null;
    }
    
}

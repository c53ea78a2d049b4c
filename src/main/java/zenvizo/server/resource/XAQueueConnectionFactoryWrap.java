/*
 * Adds XA queue connections to the queue factory wrapper, taken from the factory the Manager holds
 * under zenvizoJndiName. Each connection is wrapped in an XAQueueConnectionWrap, which enlists the
 * XA resources of its sessions. Each is also recorded through addResource with its creation time
 * in milliseconds. The no-argument method uses the resource principal's user and password exactly
 * as stored, with no decryption. The credential overload defers to it under Container
 * authentication, and the generic createXAConnection methods return null.
 */
package zenvizo.server.resource;

import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueConnectionFactory;

import zenvizo.server.deploy.ResourceRef;
import zenvizo.server.deploy.runtime.ResourcePrincipal;
import zenvizo.server.deploy.runtime.RtResourceRef;

public class XAQueueConnectionFactoryWrap
    extends QueueConnectionFactoryWrap
    implements XAQueueConnectionFactory {
    
    public XAQueueConnectionFactoryWrap (String jndi,
					 RtResourceRef rt,
					 ResourceRef r) {
	super(jndi, rt, r);
    }

    public XAQueueConnection createXAQueueConnection()
	throws JMSException {
	
	String user = null;
	String pass = null;
	ResourcePrincipal principal = null;
	
	if ((principal = rtResource.getResourcePrincipal()) != null) {
	    user = principal.getUser();
	    pass = principal.getPassword();
	}

	// The object under zenvizoJndiName must be an XAQueueConnectionFactory or the cast throws; null
	// makes this method return null.
	XAQueueConnectionFactory queueConnectionFactory = (XAQueueConnectionFactory)
	    manager.getJms(zenvizoJndiName);
	
	if (queueConnectionFactory == null)
	    return null;
	
	XAQueueConnection con = null;

	long start = System.currentTimeMillis();

	// With no principal, or a principal whose user is null, the provider's default identity is
	// used even if a password was set.
	if (user == null) {
	    con = queueConnectionFactory.createXAQueueConnection();
	}
	else {
	    con =
		queueConnectionFactory.createXAQueueConnection(user, pass);
	}
	
	XAQueueConnectionWrap cw = new XAQueueConnectionWrap(con);
	
	// The elapsed milliseconds are narrowed to int before being recorded.
	addResource(cw, (int)(System.currentTimeMillis() - start));

	return cw;
    }


    public XAQueueConnection createXAQueueConnection(String user,
						     String pass)
	throws JMSException {

	// The res-auth match is case-sensitive, so any other value, such as "Application", passes the
	// caller's user and pass straight to the provider.
	if (resource != null && resource.getResAuth().equals("Container"))
	    return createXAQueueConnection();

	XAQueueConnectionFactory queueConnectionFactory = (XAQueueConnectionFactory)
	    manager.getJms(zenvizoJndiName);
	
	if (queueConnectionFactory == null)
	    return null;
	
	long start = System.currentTimeMillis();

	XAQueueConnection con = queueConnectionFactory.createXAQueueConnection(user, pass);
	
	XAQueueConnectionWrap cw = new XAQueueConnectionWrap(con);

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

/*
 * Wraps a JMS topic connection factory that the Manager holds under zenvizoJndiName. Each
 * connection it creates is wrapped in a TopicConnectionWrap and passed to the inherited
 * addResource along with the milliseconds the creation took. The no-argument path picks
 * credentials from the runtime resource principal, or else from the first member of the "system"
 * group. The credential overload switches to that path when the resource reference declares
 * Container authentication. The generic createConnection methods delegate to the topic versions.
 */
package zenvizo.server.resource;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;

import zenvizo.jms.FSTopicConnectionFactory;
import zenvizo.server.Manager;
import zenvizo.server.deploy.ResourceRef;
import zenvizo.server.deploy.runtime.ResourcePrincipal;
import zenvizo.server.deploy.runtime.RtResourceRef;
import zenvizo.server.deploy.runtime.User;

public class TopicConnectionFactoryWrap 
    extends ConnectionFactoryWrap
    implements TopicConnectionFactory {

    public TopicConnectionFactoryWrap (String jndi,
				       RtResourceRef rt,
				       ResourceRef r) {
	super(jndi, rt, r);
    }

    
    public TopicConnection createTopicConnection() 
	throws JMSException {

	String[] admin = null;
	String user = null;
	String pass = null;
	ResourcePrincipal principal = null;

	// If decrypting the principal's password throws, the exception is ignored and the stored value
	// is passed on as it is.
	if ((principal = rtResource.getResourcePrincipal()) != null) {
	    user = principal.getUser();
	    pass = principal.getPassword();
	    if (pass != null) {
		try {
	            pass = new User().decrypt(pass);
		} catch (Exception ignore) { }
	    }
	}
	else {
	    // This local manager exists only inside the else block, so the lookup below uses the
	    // inherited field.
	    Manager manager = (Manager)AccessController
		.doPrivileged(new PrivilegedAction() {
			public Object run() {
			    return Manager.getInstance();
			}
		    });
	    // Only the first member of the "system" group is used, so an empty member array throws
	    // ArrayIndexOutOfBoundsException here.
	    admin = manager.getPrincipals().getGroup("system").getMember();
	    User usr = manager.getPrincipals().getUser(admin[0]);
	    user = usr.getName();
	    pass = usr.getEncryptedPassword();
	    // A failed decrypt sets pass to null, which makes the check below fall back to
	    // getPassword().
	    if (pass != null) {
		try {
		    pass = usr.decrypt(pass);
		}
		catch (Exception ignore) {
		    // NOT ENCODED
		    pass = null;
		}
	    }
	    if (pass == null) {
		pass = usr.getPassword();
	    }
	}

	TopicConnectionFactory topicConnectionFactory = (TopicConnectionFactory)
	    manager.getJms(zenvizoJndiName);
	
	// A name with no registered factory yields null rather than an exception.
	if (topicConnectionFactory == null)
	    return null;
	
	TopicConnection con = null;

	long start = System.currentTimeMillis();
	// admin credentials are only passed on to the FS factory
	if (!(topicConnectionFactory instanceof FSTopicConnectionFactory) && admin != null) {
	    // Clearing user sends the flow to the no-argument createTopicConnection() below.
	    user = null;
	    pass = null;
	}
	if (user == null) {
	    con = topicConnectionFactory.createTopicConnection();
	}
	else {
	    con = topicConnectionFactory.createTopicConnection(user, pass);
	}
	
	TopicConnectionWrap cw = new TopicConnectionWrap(con);

	// The elapsed milliseconds are narrowed to int before being recorded.
	addResource(cw, (int)(System.currentTimeMillis() - start));
	
	return cw;
    }
    
    
    public TopicConnection createTopicConnection(String user,
						 String pass)
	throws JMSException {

	// A resource reference whose res-auth is exactly "Container" ignores the caller's user and
	// pass and uses the container-chosen identity instead.
	if (resource != null && resource.getResAuth().equals("Container"))
	    return createTopicConnection();

	TopicConnectionFactory topicConnectionFactory = (TopicConnectionFactory)
	    manager.getJms(zenvizoJndiName);
	
	if (topicConnectionFactory == null)
	    return null;
	
	long start = System.currentTimeMillis();

	TopicConnection con =
	    topicConnectionFactory.createTopicConnection(user, pass);
	
	TopicConnectionWrap cw = new TopicConnectionWrap(con);

	addResource(cw, (int)(System.currentTimeMillis() - start));
	
	return cw;
    }
    

    public Connection createConnection()
	throws JMSException {
	return createTopicConnection();
    }


    public Connection createConnection(String userName,
				       String password)
	throws JMSException {
	return createTopicConnection(userName, password);
    }
}

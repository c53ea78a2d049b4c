/*
 * Chooses the credentials for each queue connection from the runtime resource reference. If a
 * resource principal is configured, its credentials are used; otherwise the first member of the
 * system group supplies them. A container-managed res-auth makes caller-supplied credentials
 * irrelevant. Each connection is timed, and the time taken to open it is recorded together with
 * its wrapper.
 */
package zenvizo.server.resource;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;

import zenvizo.jms.FSQueueConnectionFactory;
import zenvizo.server.Manager;
import zenvizo.server.deploy.ResourceRef;
import zenvizo.server.deploy.runtime.ResourcePrincipal;
import zenvizo.server.deploy.runtime.RtResourceRef;
import zenvizo.server.deploy.runtime.User;

/**
 * Queue connection factory handed to components. On each call it looks up the real factory by
 * zenvizoJndiName and wraps every connection for tracking.
 */
public class QueueConnectionFactoryWrap
    extends ConnectionFactoryWrap
    implements QueueConnectionFactory
{
    public QueueConnectionFactoryWrap(String jndi, RtResourceRef rt, ResourceRef r){
	super(jndi, rt, r);
    }

    @Override
    public QueueConnection createQueueConnection()
	throws JMSException
    {
	String user = null;
	String pass = null;
	String[] admin = null;
	ResourcePrincipal principal = null;
	// When a resource principal exists, its user and password are used. A password that fails to
	// decrypt is kept exactly as stored.
	if ((principal = rtResource.getResourcePrincipal()) != null)
        {
	    user=principal.getUser();
	    pass = principal.getPassword();
	    if (pass != null)
	    {
		try
		{
		    pass = new User().decrypt(pass);
		}
		catch (Exception ignore)
		{}
	    }
	}
	else
	{
	    // Manager.getInstance runs inside doPrivileged, so it executes with this code's own
	    // permissions.
	    Manager manager =
		(Manager)AccessController.doPrivileged(new PrivilegedAction() {
			@Override
			public Object run() {
			    return Manager.getInstance();
			}
		    });
	    // The first member of the group named "system" supplies the user name and password.
	    admin = manager.getPrincipals().getGroup("system").getMember();
	    User usr = manager.getPrincipals().getUser(admin[0]);
	    user = usr.getName();
	    pass = usr.getEncryptedPassword();
	    if (pass != null)
	    {
		try
		{
		    pass = usr.decrypt(pass);
		}
		catch (Exception ignore)
		{
		    pass = null;
		}
	    }
	    // Falls back to the plain password when there is no encrypted one or when decryption
	    // failed.
	    if (pass == null)
	    {
		pass = usr.getPassword();
	    }
	}
	
	QueueConnectionFactory queueConnectionFactory = 
	    (QueueConnectionFactory)manager.getJms(zenvizoJndiName);

 	// If no factory is found under zenvizoJndiName, the method returns null rather than throwing.
 	if (queueConnectionFactory == null)
	    return null;
	
	QueueConnection con = null;
	
	long start = System.currentTimeMillis();

	// When the system group's user was chosen, only an FSQueueConnectionFactory receives those
	// credentials. Any other factory is opened without a user and password.
	if (!(queueConnectionFactory instanceof FSQueueConnectionFactory) &&
	    admin != null)
	{
	    user = null;
	    pass = null;
	}

	if (user == null)
	    con = queueConnectionFactory.createQueueConnection();
	else
	    con = queueConnectionFactory.createQueueConnection(user, pass);
	QueueConnectionWrap cw = new QueueConnectionWrap(con);
	// The number of milliseconds spent opening the connection is recorded along with the wrapper.
	addResource(cw, (int)(System.currentTimeMillis() - start));
	
	return cw;
    }

    @Override
    public QueueConnection createQueueConnection(String user, String pass)
	throws JMSException
    {
	// When res-auth is "Container", the caller's user and password are ignored and the credential
	// choice in the no-argument method applies. Without a resource reference, the caller's values
	// are passed through unchanged.
	if (resource != null && resource.getResAuth().equals("Container"))
	    return createQueueConnection();

	QueueConnectionFactory queueConnectionFactory = 
	    (QueueConnectionFactory)manager.getJms(zenvizoJndiName);

 	if (queueConnectionFactory == null)
	    return null;

	long start = System.currentTimeMillis();
	QueueConnection con =
		queueConnectionFactory.createQueueConnection(user, pass);
	QueueConnectionWrap cw = new QueueConnectionWrap(con);
	addResource(cw, (int)(System.currentTimeMillis() - start));
	
	return cw;
    }

    @Override
    public QueueConnection createConnection()
	throws JMSException
    {
	return createQueueConnection();
    }

    @Override
    public QueueConnection createConnection(String user, String pass)
	throws JMSException
    {
	return createQueueConnection(user, pass);
    }
}

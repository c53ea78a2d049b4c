package zenvizo.server;

import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * Base for generated proxies. It looks up the bean through the zenvizo client naming context at
 * url.
 */
public class WebsvcEjbProxy {

	protected String url; // provider URL of the naming service
	protected String jndi; // JNDI name of the bean

	protected Object createHome() throws Exception {

		Hashtable env = new Hashtable();
		env.put(
			Context.INITIAL_CONTEXT_FACTORY,
			"zenvizo.client.ClientInitialContextFactory");
		env.put(Context.PROVIDER_URL, url);
		Context initialNamingContext = new InitialContext(env);
		return initialNamingContext.lookup(jndi);
	}

	/**
	 * The bean's context is set only when the current thread has one.
	 */
	protected void setMessageContext(Object bean) throws RemoteException {
		Object msgCtx = (Object) MessageContextHandler.getMessageContext();
		if (msgCtx != null)
			((WebsvcEjb) bean).setMessageContext(msgCtx);
	}

	protected void updateMessageContext(Object bean) throws RemoteException {
		// The bean must return a JaxrpcMessageContext, otherwise this cast fails.
		MessageContextHandler.updateMessageContext(
			(JaxrpcMessageContext) ((WebsvcEjb) bean).getMessageContext());
	}

}

/*
 * Passes JAX-RPC handler calls on an Axis message to bean, naming the handler by handlerClass.
 * Each handle method copies the Axis context into a serializable JaxrpcMessageContext and lets
 * bean work on the copy. It then replays the copy's changes onto the live context. Every failure
 * is printed and rethrown as JAXRPCException, so the handler chain sees one exception type.
 * createHome does a JNDI lookup from url and jndi.
 */
package zenvizo.server;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.handler.Handler;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.rpc.handler.MessageContext;

public class JaxrpcHandler implements Handler {
	protected String handlerClass, url, jndi;
	protected WebsvcEjb bean;
	
	public boolean handleRequest(MessageContext context) {
		try {
			// The cast needs an Axis context; any other type throws ClassCastException, which is
			// wrapped like every other failure.
			JaxrpcMessageContext mc = new JaxrpcMessageContext((org.apache.axis.MessageContext) context);
			mc = (JaxrpcMessageContext) bean.handleRequest(mc, handlerClass);
			// Pushes the bean's property and attachment changes into the original context and
			// returns the bean's return code, which under JAX-RPC decides whether the handler
			// chain goes on.
			return mc.updateMessageContext((org.apache.axis.MessageContext) context);
		}
		catch (Exception x) {
			x.printStackTrace();
			throw new JAXRPCException(x);
		}
	}

	public boolean handleFault(MessageContext context) {
		try {
			JaxrpcMessageContext mc = new JaxrpcMessageContext((org.apache.axis.MessageContext) context);
			mc = (JaxrpcMessageContext) bean.handleFault(mc, handlerClass);
			return mc.updateMessageContext((org.apache.axis.MessageContext) context);
		}
		catch (Exception x) {
			x.printStackTrace();
			throw new JAXRPCException(x);
		}
	}
	
	public boolean handleResponse(MessageContext context) {
		try {
			JaxrpcMessageContext mc = new JaxrpcMessageContext((org.apache.axis.MessageContext) context);
			mc = (JaxrpcMessageContext) bean.handleResponse(mc, handlerClass);
			return mc.updateMessageContext((org.apache.axis.MessageContext) context);
		}
		catch (Exception x) {
			x.printStackTrace();
			throw new JAXRPCException(x);
		}
	}

	public QName[] getHeaders() {
		try {
			return bean.getHeaders(handlerClass);
		}
		catch (Exception x) {
			x.printStackTrace();
			throw new JAXRPCException(x);
		}
	}

	public void init(HandlerInfo config) {
		try {
			// config's class is this one, which the bean can't load: it gets the parameters and headers
			bean.init(new HandlerInfo(null, config.getHandlerConfig(), config.getHeaders()), handlerClass);
		}
		catch (Exception x) {
			x.printStackTrace();
			throw new JAXRPCException(x);
		}
	}

	public void destroy() {
		try {
			bean.destroy(handlerClass);
		}
		catch (Exception x) {
			x.printStackTrace();
			throw new JAXRPCException(x);
		}
	}
	
	/**
	 * Looks up jndi at url through the zenvizo client context factory. Both fields must be set
	 * before calling.
	 */
	protected Object createHome() throws Exception {
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "zenvizo.client.ClientInitialContextFactory");
		env.put(Context.PROVIDER_URL, url);
		
		Context initialNamingContext = new InitialContext(env);
		return initialNamingContext.lookup(jndi);
	}
}

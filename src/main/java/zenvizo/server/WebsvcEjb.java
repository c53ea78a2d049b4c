/*
 * Remote interface through which a bean acts as one or more JAX-RPC message handlers, with each
 * handler call naming its target by handlerName; setMessageContext and getMessageContext carry the
 * message context between the caller and the bean.
 */
package zenvizo.server;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.rpc.handler.MessageContext;

public interface WebsvcEjb extends Remote {

	void setMessageContext(Object context) throws RemoteException;

	/**
	 * WebsvcEjbProxy casts the returned value to JaxrpcMessageContext, so implementations must
	 * return that type.
	 */
	MessageContext getMessageContext() throws RemoteException;

	MessageContext handleRequest(MessageContext message, String handlerName)
		throws RemoteException;

	MessageContext handleFault(MessageContext message, String handlerName)
		throws RemoteException;

	MessageContext handleResponse(MessageContext message, String handlerName)
		throws RemoteException;

	QName[] getHeaders(String handlerName) throws RemoteException;

	void init(HandlerInfo handlerInfo, String handlerName) throws RemoteException;

	void destroy(String handlerName) throws RemoteException;

}

package zenvizo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.rmi.NoSuchObjectException;
import java.util.ArrayList;
import java.util.List;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.resource.spi.endpoint.MessageEndpoint;

import org.junit.Test;

import sun.reflect.ReflectionFactory;

import zenvizo.server.transaction.TransactionImpl;

/**
 * The endpoint proxy of an inbound resource adapter delivery, as newProxy builds it for a
 * javax.jms.MessageListener bean: the messaging type's method reaches the bean's execution, the
 * MessageEndpoint and Object methods run on the handler.
 */
public class MessageEndpointExecutionTest {

	/** The handler with its bean execution recorded; made without the constructor, which needs a started server. */
	static class Recording extends MessageEndpointExecution {
		List calls;

		Recording() throws Exception {
			super(null);
		}

		Object execute(String methodSign, Object[] params) {
			calls.add(methodSign);
			return null;
		}
	}

	@Test
	public void messagingTypeMethodsReachTheBean() throws Exception {
		Recording handler = (Recording) ReflectionFactory.getReflectionFactory()
				.newConstructorForSerialization(Recording.class, Object.class.getConstructor()).newInstance();
		handler.calls = new ArrayList();
		Object endpoint = Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { MessageListener.class, MessageEndpoint.class }, handler);
		((MessageEndpoint) endpoint).beforeDelivery(MessageListener.class.getMethod("onMessage", Message.class));
		((MessageListener) endpoint).onMessage(null);
		((MessageEndpoint) endpoint).afterDelivery();
		assertFalse(endpoint.equals("other"));
		assertEquals("[onMessage(javax.jms.Message)]", handler.calls.toString());
	}

	/** ejbRemove as the first call removes the bean; a later delivery finds no object. Made without the constructor, which needs a started server. */
	@Test
	public void callAfterAFirstEjbRemoveFindsNoObject() throws Exception {
		MessageEndpointContainer container = (MessageEndpointContainer) ReflectionFactory.getReflectionFactory()
				.newConstructorForSerialization(MessageEndpointContainer.class, Object.class.getConstructor()).newInstance();
		container.execute("ejbRemove()", null, null, null);
		try {
			container.execute("onMessage(javax.jms.Message)", null, null, null);
			fail();
		} catch (NoSuchObjectException x) {
		}
	}

	/** A bean-managed endpoint in its own transaction may not ask for the rollback mark, as for setRollbackOnly. Made without the constructors, which need a started server. */
	@Test
	public void beanManagedGetRollbackOnlyIsRefused() throws Exception {
		ReflectionFactory rf = ReflectionFactory.getReflectionFactory();
		MessageEndpointContainer container = (MessageEndpointContainer) rf
				.newConstructorForSerialization(MessageEndpointContainer.class, Object.class.getConstructor()).newInstance();
		container.currentTx = (TransactionImpl) rf
				.newConstructorForSerialization(TransactionImpl.class, Object.class.getConstructor()).newInstance();
		container.transType = 1;
		try {
			container.getRollbackOnly();
			fail();
		} catch (IllegalStateException x) {
			assertEquals("Bean transaction type", x.getMessage());
		}
	}
}

/*
 * Runs a plain service call: the target's execute(Conversation) method is invoked through the
 * container, with the exchange as its argument. setContainer looks the method up once per
 * container, and null detaches.
 */
package zenvizo.server;

import java.lang.reflect.Method;

class AcpService extends AcpContainer
{
	static final String methodName = "execute";
	static final Class[] params = {Conversation.class};

	Method method;

	public Object run() throws Exception
	{
		Object[] pars = new Object[1];

		pars[0] = acp;

		// Enables the tracing of events if any
		// container events listeners is registered
		container.addStartListener(this);

		try
		{
			container.execute(methodName, method, pars, acp.getExecutionContext());
		}
		catch (Exception x)
		{
			throw x;
		}
		catch (Throwable x)
		{
			// Non-Exception throwables are wrapped with a link, so sendException reports the
			// linked class and message.
			ExecutionException ex = new ExecutionException(x.toString());

			ex.setLinkedException(x);
			throw ex;
		}

		return null;
	}

	public void setContainer(Container c)
	{
		container = c;

		if (container == null)
		{
			return;
		}

		try
		{
			method = container.getTarget().getClass().getMethod(methodName, params);
		}
		catch (NoSuchMethodException x)
		{
			throw new IllegalArgumentException("NoSuchMethodException " + methodName);
		}
	}
}

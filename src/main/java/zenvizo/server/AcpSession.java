/*
 * Runs one session-bean call: looks up the method by the signature in the execution context, reads
 * its parameters from the exchange, executes it through the container and writes back any non-void
 * result.
 */
package zenvizo.server;

import java.io.InvalidObjectException;
import java.lang.reflect.Method;

import javax.ejb.EJBException;

import zenvizo.server.deploy.Session;
import zenvizo.util.DebugTrace;

public class AcpSession extends AcpBean
{
	Session session;

	public void setContainer(Container c)
	{
		container = c;

		if (container != null)
		{
			session = (Session) container.getServerObject();
		}
		else
		{
			session = null;
		}
	}

	public Object run() throws Exception
	{
		DebugTrace.time("AcpSession-run");

		// Marked started before the lookup, so even a missing method is raised on a started
		// exchange.
		acp.setStarted(true);

		String methodSign = acp.getExecutionContext().getMethod();
		Method method = session.getMethod(methodSign);

		if (method == null)
		{
			throw new EJBException(new NoSuchMethodException(methodSign));
		}

		DebugTrace.time("AcpSession-readParameters");

		Object[] params = readParameters(method, methodSign);

		if (params != null)
		{
			for (int i = 0; i < params.length; i++)
			{
			}
		}

		// Enables the tracing of events if any
		// container events listeners is registered
		container.addStartListener(this);

		// Evita llamados redundantes a ejbRemove()
		Object ret = null;

		// For stateless beans a call to ejbRemove() is not passed to the container; ret stays
		// null.
		if (!session.isStateless() || !"ejbRemove()".equals(acp.getExecutionContext().getMethod()))
		{
			ret = container.execute(methodSign, method, params, acp.getExecutionContext());
		}

		if (!method.getReturnType().equals(Void.TYPE))
		{
			DebugTrace.time("AcpSession-writeResult");

			try
			{
				writeResult(ret, method, methodSign);
			}
			catch (IllegalArgumentException ax)
			{
				ax.printStackTrace();
				// A result that cannot be written is reported to the client as an EJBException
				// wrapping InvalidObjectException.
				throw new EJBException(new InvalidObjectException(ax.getMessage()));
			}
		}

		return null;
	}
}

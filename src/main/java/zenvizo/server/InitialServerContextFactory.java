/*
 * JNDI factory that ignores the supplied environment and returns a new InitialServerContext, with
 * an empty environment, on every call.
 */
package zenvizo.server;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class InitialServerContextFactory
implements InitialContextFactory
{
	public InitialServerContextFactory()
	throws NamingException
	{}

	public Context getInitialContext(Hashtable environment)
	throws NamingException
	{
		return new InitialServerContext();
	}
}

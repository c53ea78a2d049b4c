package zenvizo.util;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import org.apache.naming.ContextBindings;
import org.apache.naming.SelectorContext;

import zenvizo.server.InitialServerContext;

/**
 * Initial context factory of the server (java.naming.factory.initial): a thread that runs a
 * component, whose environment is bound to the thread (or to its class loader, in a web
 * application), gets that environment, where "java:comp/env/..." names resolve; any other thread
 * gets the server's own read-only context.
 */
public class ZenvizoContextFactory implements InitialContextFactory {

	public Context getInitialContext(Hashtable environment) throws NamingException {
		if (ContextBindings.isThreadBound() || ContextBindings.isClassLoaderBound())
			return new SelectorContext(environment, true);
		return new InitialServerContext();
	}
}

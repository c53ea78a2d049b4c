/*
 * Read-only JNDI context that answers lookups for two fixed names with factories created from the
 * repositories of Manager.getInstance(). Name lookups are turned into slash-joined strings and
 * matched against both the plain and the java:comp/env/ forms. Every binding, renaming and
 * subcontext operation throws OperationNotSupportedException with "read only". Listing, link
 * lookup, name parsing and composition throw it with "NYI". Only the environment table can be
 * changed.
 */
package zenvizo.server;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

public class InitialServerContext
implements Context
{
	/**
	 * Environment properties; getEnvironment() returns this table itself, so changes made by
	 * callers reach it.
	 */
	Hashtable environment = new Hashtable();

	public InitialServerContext()
	throws NamingException
	{}

	public Object lookup(Name name)
	throws NamingException
	{
		// Joins the components with '/'; components java:comp, env, jdbc and repository give
		// "java:comp/env/jdbc/repository".
		int i = 0;
		StringBuffer sb = new StringBuffer();
		Enumeration e = name.getAll();
		while (e.hasMoreElements()) {
			if (i++ > 0) {
				sb.append('/');
			}
			sb.append((String)e.nextElement());
		}
		return lookup(sb.toString());
	}

	public Object lookup(String name)
	throws NamingException
	{
		// Each name is accepted with or without the java:comp/env/ prefix; createFactory(null) is
		// called on every lookup, and nothing is cached here.
		if (name.equals("java:comp/env/jdbc/repository") || name.equals("jdbc/repository"))
		{
			return Manager.getInstance().getRepository().createFactory(null);
		}
		if (name.equals("java:comp/env/jdbc/bpm") || name.equals("jdbc/bpm"))
		{
			return Manager.getInstance().getBpmRepository().createFactory(null);
		}
		// Any other name fails with an exception rather than returning null.
		throw new OperationNotSupportedException(name+": not supported");
	}

	public void bind(Name name, Object obj)
	throws NamingException
	{
		throw new OperationNotSupportedException("read only");
	}

	public void bind(String name, Object obj)
	throws NamingException
	{
		throw new OperationNotSupportedException("read only");
	}

	public void rebind(Name name, Object obj)
	throws NamingException
	{
		throw new OperationNotSupportedException("read only");
	}

	public void rebind(String name, Object obj)
	throws NamingException
	{
		throw new OperationNotSupportedException("read only");
	}

	public void unbind(Name name)
	throws NamingException
	{
		throw new OperationNotSupportedException("read only");
	}

	public void unbind(String name)
	throws NamingException
	{
		throw new OperationNotSupportedException("read only");
	}

	public void rename(Name oldName, Name newName)
	throws NamingException
	{
		throw new OperationNotSupportedException("read only");
	}

	public void rename(String oldName, String newName)
	throws NamingException
	{
		throw new OperationNotSupportedException("read only");
	}

	public NamingEnumeration list(Name name)
	throws NamingException
	{
		throw new OperationNotSupportedException("NYI");
	}

	public NamingEnumeration list(String name)
	throws NamingException
	{
		throw new OperationNotSupportedException("NYI");
	}

	public NamingEnumeration listBindings(Name name)
	throws NamingException
	{
		throw new OperationNotSupportedException("NYI");
	}

	public NamingEnumeration listBindings(String name)
	throws NamingException
	{
		throw new OperationNotSupportedException("NYI");
	}

	public void destroySubcontext(Name name)
	throws NamingException
	{
		throw new OperationNotSupportedException("read only");
	}

	public void destroySubcontext(String name)
	throws NamingException
	{
		throw new OperationNotSupportedException("read only");
	}

	public Context createSubcontext(Name name)
	throws NamingException
	{
		throw new OperationNotSupportedException("read only");
	}

	public Context createSubcontext(String name)
	throws NamingException
	{
		throw new OperationNotSupportedException("read only");
	}

	public Object lookupLink(Name name)
	throws NamingException
	{
		throw new OperationNotSupportedException("NYI");
	}

	public Object lookupLink(String name)
	throws NamingException
	{
		throw new OperationNotSupportedException("NYI");
	}

	public NameParser getNameParser(Name name)
	throws NamingException
	{
		throw new OperationNotSupportedException("NYI");
	}

	public NameParser getNameParser(String name)
	throws NamingException
	{
		throw new OperationNotSupportedException("NYI");
	}

	public Name composeName(Name name, Name prefix)
	throws NamingException
	{
		throw new OperationNotSupportedException("NYI");
	}

	public String composeName(String name, String prefix)
	throws NamingException
	{
		throw new OperationNotSupportedException("NYI");
	}

	public Object addToEnvironment(String propName, Object propVal)
	throws NamingException
	{
		// Returns the previous value, or null if the property was unset; a null name or value
		// makes Hashtable throw NullPointerException.
		Object prev = environment.get(propName);
		environment.put(propName, propVal);
		return prev;
	}

	public Object removeFromEnvironment(String propName)
	throws NamingException
	{
		return environment.remove(propName);
	}

	public Hashtable getEnvironment()
	throws NamingException
	{
		return environment;
	}

	/**
	 * Holds no resources, so closing does nothing and the context stays usable.
	 */
	public void close()
	throws NamingException
	{}

	public String getNameInNamespace()
	throws NamingException
	{
		throw new OperationNotSupportedException("NYI");
	}
}

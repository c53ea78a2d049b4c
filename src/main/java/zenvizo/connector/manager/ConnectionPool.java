package zenvizo.connector.manager;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;

import zenvizo.manager.AbstractPool;

/**
 * Pool of the managed connections of one connection factory. The session arguments are the
 * factory, the Subject and the ConnectionRequestInfo. A connection the application closes goes
 * back to the pool after cleanup, unless a local transaction is still active on it; a connection
 * in error is destroyed.
 */
public class ConnectionPool extends AbstractPool implements ConnectionEventListener
{
	protected ManagedConnectionFactory mcf;
	protected boolean zenvizoServer;
	protected boolean async;
	protected AbstractResourceSecurity resourceSecurity;

	/** connections with an active local transaction */
	protected Collection localTransactions = Collections.synchronizedSet(new HashSet());

	/** connections closed while their local transaction was active */
	Set closedInTransaction = Collections.synchronizedSet(new HashSet());

	/** slots of the connections, for those that have none of their own */
	Map slots = new IdentityHashMap();

	public ConnectionPool(ManagedConnectionFactory mcf)
	{
		this.mcf = mcf;
	}

	/**
	 * An idle connection the factory accepts for the subject and request info, or null.
	 */
	public Object matchSession(Object[] args) throws Exception
	{
		Set candidates = new HashSet();

		for (Iterator it = available(); it.hasNext();)
			candidates.add(it.next());

		Object found = null;

		if (candidates.size() > 0)
		{
			ManagedConnection mc = ((ManagedConnectionFactory)args[0]).matchManagedConnections(candidates,
			                       (Subject)args[1], (ConnectionRequestInfo)args[2]);

			if (mc != null && available.containsKey(mc))
				found = mc;
		}

		traceMatch(args, found);

		return found;
	}

	/**
	 * A new connection from the factory, this pool listening to its events.
	 */
	public Object startSession(String id, Object[] args) throws Exception
	{
		ManagedConnection mc = ((ManagedConnectionFactory)args[0]).createManagedConnection((Subject)args[1],
		                       (ConnectionRequestInfo)args[2]);

		if (mc != null)
		{
			mc.addConnectionEventListener(this);
			slot(mc);
		}

		traceStart(args, mc);

		return mc;
	}

	/**
	 * Destroys a connection taken out of the pool (in another thread when asynchronous).
	 */
	public void destroy(final Object o)
	{
		remove(o);
		traceDestroy(o);

		synchronized (slots)
		{
			slots.remove(o);
		}

		localTransactions.remove(o);
		closedInTransaction.remove(o);

		final ManagedConnection mc = (ManagedConnection)o;
		mc.removeConnectionEventListener(this);

		Runnable r = new Runnable()
		{
			public void run()
			{
				try
				{
					mc.destroy();
				}
				catch (Exception x)
				{
					x.printStackTrace();
				}
			}
		};

		if (async)
		{
			Thread t = new Thread(r, "destroy " + getKey());
			t.setDaemon(true);
			t.start();
		}
		else
			r.run();
	}

	/**
	 * Cleans the connection up and makes it available again; one that fails its cleanup is
	 * destroyed.
	 */
	public void doCleanup(ManagedConnection mc)
	{
		traceClosed(mc);

		try
		{
			mc.cleanup();
			setAvailable(mc);
		}
		catch (ResourceException x)
		{
			destroy(mc);
		}
	}

	public void connectionClosed(ConnectionEvent evt)
	{
		ManagedConnection mc = (ManagedConnection)evt.getSource();

		if (localTransactions.contains(mc))
		{
			closedInTransaction.add(mc);
			return;
		}

		doCleanup(mc);
	}

	public void connectionErrorOccurred(ConnectionEvent evt)
	{
		ManagedConnection mc = (ManagedConnection)evt.getSource();
		traceError(mc);
		destroy(mc);
	}

	public void localTransactionStarted(ConnectionEvent evt)
	{
		localTransactions.add(evt.getSource());
	}

	public void localTransactionCommitted(ConnectionEvent evt)
	{
		endLocalTransaction((ManagedConnection)evt.getSource());
	}

	public void localTransactionRolledback(ConnectionEvent evt)
	{
		endLocalTransaction((ManagedConnection)evt.getSource());
	}

	void endLocalTransaction(ManagedConnection mc)
	{
		localTransactions.remove(mc);

		if (closedInTransaction.remove(mc))
			doCleanup(mc);
	}

	/**
	 * Whether the application signs on itself (res-auth Application).
	 */
	public boolean isComponentManagedSignOn(ManagedConnectionFactory mcf)
	{
		return false;
	}

	/**
	 * The slot the pool gave to the connection, -1 if it is not in the pool.
	 */
	public int getMappedSlot(Object mc)
	{
		synchronized (slots)
		{
			Integer s = (Integer)slots.get(mc);
			return s == null ? -1 : s.intValue();
		}
	}

	/**
	 * Gives the connection the lowest slot free.
	 */
	void slot(Object mc)
	{
		synchronized (slots)
		{
			int s = 1;
			Set used = new HashSet(slots.values());

			while (used.contains(Integer.valueOf(s)))
				s++;

			slots.put(mc, Integer.valueOf(s));
		}
	}

	protected void traceMatch(Object[] args, Object sess)
	{
	}

	protected void traceStart(Object[] args, Object sess)
	{
	}

	protected void traceDestroy(Object o)
	{
	}

	protected void traceClosed(Object sess)
	{
	}

	protected void traceError(Object sess)
	{
	}
}

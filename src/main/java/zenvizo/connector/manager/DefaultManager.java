/*
 * Allocates connections by keeping one ConnectionPool per managed connection factory in a
 * PoolManager. allocateConnection finds or creates the factory's pool, takes a managed connection
 * from it, and returns that connection's handle.
 */
package zenvizo.connector.manager;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ResourceAllocationException;

import zenvizo.manager.AbstractPool;
import zenvizo.manager.LeaseManager;
import zenvizo.manager.PoolManager;

/**
 * Connection manager of the connectors: one pool per managed connection factory, registered in
 * the pool manager under the factory.
 */
public class DefaultManager implements ConnectionManager
{
	static final long serialVersionUID = 1L;

	protected static DefaultManager instance;

	protected boolean zenvizoServer;

	/**
	 * ConnectionManager is Serializable; this field is not restored and is null after
	 * deserialization.
	 */
	transient PoolManager poolManager;

	public DefaultManager(PoolManager poolManager)
	{
		this.poolManager = poolManager;
	}

	/**
	 * The shared instance; outside the server one is made with its own pool and lease managers.
	 */
	public static synchronized DefaultManager getInstance() throws ResourceException
	{
		if (instance == null)
		{
			LeaseManager lm = new LeaseManager();
			// Started before the pool manager receives it.
			lm.start();
			instance = new DefaultManager(new PoolManager(lm));
		}

		return instance;
	}

	public Object allocateConnection(ManagedConnectionFactory mcf, ConnectionRequestInfo cri) throws ResourceException
	{
		AbstractPool pool;

		// The lock makes lookup and creation one step, so two threads never create two pools for
		// one factory.
		synchronized (poolManager)
		{
			pool = poolManager.get(mcf);

			if (pool == null)
			{
				pool = createPool(mcf);
				poolManager.put(mcf, pool);
			}
		}

		traceAllocate(mcf, pool, cri);

		ManagedConnection mc;

		try
		{
			// Session arguments are factory, Subject (always null here) and request info.
			mc = (ManagedConnection)pool.getSession(new Object[] {mcf, null, cri});
		}
		catch (ResourceException x)
		{
			throw x;
		}
		catch (IllegalStateException x)
		{
			// Pool exhaustion as IllegalStateException becomes ResourceAllocationException; other
			// failures are wrapped with the cause linked.
			ResourceAllocationException rx = new ResourceAllocationException(x.getMessage());
			rx.setLinkedException(x);
			throw rx;
		}
		catch (Exception x)
		{
			ResourceException rx = new ResourceException(x.toString());
			rx.setLinkedException(x);
			throw rx;
		}

		// No connection obtained: fails, naming the pool key.
		if (mc == null)
			throw new ResourceAllocationException(String.valueOf(pool.getKey()));

		return mc.getConnection(null, cri);
	}

	protected AbstractPool createPool(ManagedConnectionFactory mcf)
	{
		// Subclasses may supply another pool type.
		return new ConnectionPool(mcf);
	}

	protected void traceAllocate(ManagedConnectionFactory mcf, AbstractPool pool, ConnectionRequestInfo cri)
	{
	}
}

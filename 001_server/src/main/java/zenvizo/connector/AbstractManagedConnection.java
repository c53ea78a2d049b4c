package zenvizo.connector;

import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionMetaData;

/**
 * Base of the managed connections of the connectors: pool slot, creation time, use counters,
 * state and life cycle, shown by the administration.
 */
public abstract class AbstractManagedConnection implements ManagedConnection
{
	/** States. */
	public static final int STATE_IDLE = 0;
	public static final int STATE_BUSY = 1;
	public static final int STATE_CLOSED = 2;
	public static final int STATE_BROKEN = 3;

	/** Life cycle steps. */
	public static final int CYCLE_CREATED = 0;
	public static final int CYCLE_CONNECTED = 1;
	public static final int CYCLE_RUNNING = 2;
	public static final int CYCLE_CLEANED = 3;
	public static final int CYCLE_DESTROYED = 4;

	static final String[] STATES = {"idle", "busy", "closed", "broken"};
	static final String[] CYCLES = {"created", "connected", "running", "cleaned-up", "destroyed"};

	static int slotCount;

	protected int slotNumber;
	protected long creationTime = System.currentTimeMillis();
	protected long lastUse = creationTime;
	protected long interactions;
	protected int state = STATE_IDLE;
	protected int lifeCycle = CYCLE_CREATED;
	protected String stateName;
	protected volatile boolean forceStop;

	protected AbstractManagedConnection()
	{
		synchronized (AbstractManagedConnection.class)
		{
			slotNumber = ++slotCount;
		}
	}

	public int getSlotNumber()
	{
		return slotNumber;
	}

	public long getCreationTime()
	{
		return creationTime;
	}

	/**
	 * Time since the last interaction, in ms.
	 */
	public long getIdleTime()
	{
		return System.currentTimeMillis() - lastUse;
	}

	public long getInteractions()
	{
		return interactions;
	}

	public int getState()
	{
		return state;
	}

	public int getLifeCycle()
	{
		return lifeCycle;
	}

	/**
	 * The adapter's own name of its current state (e.g. the screen shown), or the state's name.
	 */
	public String getStateName()
	{
		return stateName != null ? stateName : getStateString(state);
	}

	public static String getStateString(int st)
	{
		return st >= 0 && st < STATES.length ? STATES[st] : Integer.toString(st);
	}

	public static String getCycleString(int cycle)
	{
		return cycle >= 0 && cycle < CYCLES.length ? CYCLES[cycle] : Integer.toString(cycle);
	}

	/**
	 * Counts one interaction and its time.
	 */
	protected void interaction()
	{
		interactions++;
		lastUse = System.currentTimeMillis();
	}

	/**
	 * Whether the administration asked to stop the connection while it is used.
	 */
	protected boolean isForceStop()
	{
		return forceStop;
	}

	void setForceStop(boolean how)
	{
		forceStop = how;
	}

	/**
	 * Must be a ManagedConnectionMetaDataImpl.
	 */
	public abstract ManagedConnectionMetaData getMetaData() throws ResourceException;
}

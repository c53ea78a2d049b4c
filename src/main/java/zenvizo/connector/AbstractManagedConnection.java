package zenvizo.connector;

import javax.resource.spi.ManagedConnection;

/**
 * Base of the managed connections of the connectors: pool slot, creation time, use counters,
 * state and life cycle, shown by the administration.
 */
public abstract class AbstractManagedConnection implements ManagedConnection
{
	static final String[] STATES = {"idle", "busy", "closed", "broken"};
	static final String[] CYCLES = {"created", "connected", "running", "cleaned-up", "destroyed"};

	static int slotCount;

	protected int slotNumber;
	protected long creationTime = System.currentTimeMillis();
	protected long lastUse = creationTime;
	protected long interactions;
	protected int state;
	protected int lifeCycle;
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

	void setForceStop(boolean how)
	{
		forceStop = how;
	}
}

package zenvizo.server;

/**
 * State of the server under fail-over control, shared between the
 * fail-over service and the launcher (Boot) that creates this object and
 * waits on it: the service sets it
 * running and notifies it to have the server started, and asks it to stop
 * when the fail-over service ends. In fake mode the service runs without
 * a real server.
 */
public class ZenvizoThread
{
	volatile boolean running;
	volatile boolean fake;
	volatile boolean stopped;

	public boolean getRunning()
	{
		return running;
	}

	public void setRunning(boolean b)
	{
		running = b;
	}

	public void setFake(boolean b)
	{
		fake = b;
	}

	/**
	 * Ends the launcher; the caller notifies this object.
	 */
	public void stopServer()
	{
		stopped = true;
	}
}

package zenvizo.server;

/**
 * Launcher of the server under fail-over control. It waits until the
 * fail-over service sets it running, starts the Manager and hands it to
 * the fail-over service, then waits for the next start or for the end.
 * In fake mode it reports running without starting a server.
 */
public class ZenvizoThread extends Thread
{
	FailoverAccept accept;
	volatile boolean running;
	volatile boolean fake;
	volatile boolean stopped;

	public ZenvizoThread(FailoverAccept accept)
	{
		super("ZenvizoLauncher");
		this.accept = accept;
	}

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
	 * Ends the launcher loop; the caller notifies this object.
	 */
	public void stopServer()
	{
		stopped = true;
	}

	public void run()
	{
		while (!stopped)
		{
			synchronized (this)
			{
				while (!running && !stopped)
				{
					try
					{
						wait();
					}
					catch (InterruptedException x)
					{
					}
				}
			}
			if (stopped)
				break;
			if (!fake)
				accept.setManager(Manager.getInstance());
			synchronized (this)
			{
				// waits until the server is stopped (running cleared) or the launcher ends
				while (running && !stopped)
				{
					try
					{
						wait(1000);
					}
					catch (InterruptedException x)
					{
					}
				}
			}
		}
	}
}

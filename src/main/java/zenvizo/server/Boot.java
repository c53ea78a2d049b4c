package zenvizo.server;

// Starts the ZENVIZO server
public class Boot
{
	/**
	 * Command-line arguments are accepted but not used.
	 */
	Boot(String[] argv) {}

	Manager startup(boolean restart) throws Exception
	{
		// Creates singleton manager (a new one when the fail-over service starts the server again)
		Manager manager = restart ? Manager.restart() : Manager.getInstance();
		// The first load leaves message-driven beans, the scheduler, the supervision log and
		// external plugins, and the broker gateway prepared but idle: start them now.
		if (manager != null) {
			manager.postEnableJmsMDB();
			manager.postEnableScheduler();
			manager.postEnableExternal();
			manager.postEnableGW();
		}
		return manager;
	}

	public static void main(String[] argv) throws Exception
	{
		Boot boot = new Boot(argv);

		// With an enabled fail-over configuration that names this server, the fail-over service
		// sets the ZenvizoThread running and notifies it each time the server is to run here.
		FailoverAccept accept = System.getProperty("zenvizo.base") == null ? null : new FailoverAccept();
		if (accept == null || !accept.serve) {
			boot.startup(false);
			return;
		}
		ZenvizoThread zt = new ZenvizoThread();
		accept.setZenvizoThread(zt);
		accept.start();
		for (boolean booted = false; !zt.stopped; booted = true) {
			synchronized (zt) {
				while (!zt.stopped && !(zt.running && !zt.fake && accept.manager == null))
					zt.wait();
			}
			if (!zt.stopped)
				accept.setManager(boot.startup(booted));
		}
		System.exit(0);
	}
}

package zenvizo.server;

// Starts the ZENVIZO server
public class Boot
{
	/**
	 * Command-line arguments are accepted but not used.
	 */
	Boot(String[] argv) {}

	void startup() throws Exception
	{
		// Creates singleton manager
		Manager manager = Manager.getInstance();
		// The first load leaves message-driven beans, the scheduler, the supervision log and
		// external plugins, and the broker gateway prepared but idle: start them now.
		if (manager != null) {
			manager.postEnableJmsMDB();
			manager.postEnableScheduler();
			manager.postEnableExternal();
			manager.postEnableGW();
		}
	}

	public static void main(String[] argv) throws Exception
	{
		Boot boot = new Boot(argv);

		boot.startup();
	}
}

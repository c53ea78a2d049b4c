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
		Manager.getInstance();
	}

	public static void main(String[] argv) throws Exception
	{
		Boot boot = new Boot(argv);

		boot.startup();
	}
}

package zenvizo.server;

/**
 * Holds the server's access bridge where code loaded by the web container's
 * class loaders can reach it. It must be loaded once, by a loader they
 * share, so they all see the value the Manager sets.
 */
public class BootStrap
{
	public static ZenvizoAccess zenvizoAccess;
}

package zenvizo.server;

/**
 * Lookup key for a map whose keys are containers: it hashes like a
 * container's object handler and equals the container that handler
 * designates.
 */
public class ContainerString
{
	String objectHandler;

	public ContainerString(String objectHandler)
	{
		this.objectHandler = objectHandler;
	}

	public int hashCode()
	{
		return objectHandler.hashCode();
	}

	public boolean equals(Object o)
	{
		return o instanceof Container && ((Container) o).isEquivalent(objectHandler);
	}
}

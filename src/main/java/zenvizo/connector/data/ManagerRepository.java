package zenvizo.connector.data;

import java.util.List;
import java.util.Map;

import javax.resource.spi.ResourceAllocationException;

/**
 * Storage of the message qualifiers, read as a whole by the message manager.
 */
public interface ManagerRepository
{
	/**
	 * Reads every enabled qualifier.
	 *
	 * @return key name to MessageKey (the key's qualifiers by name, in order, with its iterator
	 * and writer class names)
	 */
	Map readMessageQualifier() throws ResourceAllocationException;

	/**
	 * Texts of the qualifiers the last read could not load.
	 */
	List getErrors();
}

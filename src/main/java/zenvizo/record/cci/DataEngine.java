package zenvizo.record.cci;

import javax.resource.ResourceException;

/**
 * Gives the empty record templates of the messages held in the repository.
 */
public interface DataEngine
{
	/**
	 * An empty DOM record of the message name in key (URI record:&lt;key&gt;/&lt;name&gt;).
	 */
	DomMappedRecord getMappedRecord(String name, String key) throws ResourceException;
}

/*
 * Hands out the client's records: a mapped record request always fails, and an indexed one gives a
 * new AcpRecord named as requested.
 */
package zenvizo.connector;

import javax.resource.ResourceException;
import javax.resource.NotSupportedException;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.RecordFactory;

/**
 * Record factory of the ACP client: indexed records only.
 */
public class AcpRecordFactory implements RecordFactory
{
	public MappedRecord createMappedRecord(String name) throws ResourceException
	{
		// NotSupportedException is a ResourceException, so callers see it through the declared
		// throws clause.
		throw new NotSupportedException("ACP records are indexed");
	}

	public IndexedRecord createIndexedRecord(String name) throws ResourceException
	{
		return new AcpRecord(name);
	}
}

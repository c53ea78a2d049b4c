package zenvizo.connector;

import java.io.Serializable;

import javax.resource.ResourceException;
import javax.resource.NotSupportedException;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.RecordFactory;

/**
 * Record factory of the ACP client: indexed records only.
 */
public class AcpRecordFactory implements RecordFactory, Serializable
{
	static final long serialVersionUID = 1L;

	public MappedRecord createMappedRecord(String name) throws ResourceException
	{
		throw new NotSupportedException("ACP records are indexed");
	}

	public IndexedRecord createIndexedRecord(String name) throws ResourceException
	{
		AcpRecord r = new AcpRecord(name);
		r.type = 1;
		return r;
	}
}

/*
 * Looks up a message template by name and key in ZENVIZO_MSGQ, deserializing the stored qualifier
 * or rebuilding it from the repository when that fails. getMappedRecord empties the template's
 * values and wraps its element in a new mapped record that shares the template's metadata. Any
 * failure reaches the caller as a ResourceException.
 */
package zenvizo.record;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.resource.ResourceException;
import javax.sql.DataSource;

import zenvizo.connector.data.MessageQualifier;
import zenvizo.record.cci.DataEngine;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.record.cci.DomRecord;
import zenvizo.util.Serialization;

/**
 * Data engine on the repository database: the template of a message is the record of its
 * qualifier in ZENVIZO_MSGQ, given back as an empty mapped record.
 */
public class DataEngineImpl implements DataEngine
{
	/**
	 * May be null, in which case every lookup fails.
	 */
	DataSource repository;

	/**
	 * @param cache not used: the only caller passes false, and each call reads the repository
	 */
	public DataEngineImpl(DataSource repository, boolean cache)
	{
		this.repository = repository;
	}

	public DomMappedRecord getMappedRecord(String name, String key) throws ResourceException
	{
		DomRecordImpl template = read(name, key);
		template.clearValues();

		// The mapped record is built from the template's element and then given the template's
		// metadata.
		DomMappedRecord dmr = DelegateRec.createMappedRecord(template.element);
		((DomRecordImpl)dmr).metaData = template.metaData;

		return dmr;
	}

	DomRecordImpl read(String name, String key) throws ResourceException
	{
		if (repository == null)
			throw new ResourceException("no repository for record:" + key + "/" + name);

		try
		{
			Connection c = repository.getConnection();

			try
			{
				// Only enabled rows, with ENABLE set to "1", are found; when several match, only
				// the first row is used.
				PreparedStatement ps = c.prepareStatement("select OBJ from ZENVIZO_MSGQ where NAME=? and MKEY=? and ENABLE=?");
				ps.setString(1, name);
				ps.setString(2, key);
				ps.setString(3, "1");
				ResultSet rs = ps.executeQuery();
				byte[] obj = rs.next() ? rs.getBytes(1) : null;
				rs.close();
				ps.close();

				MessageQualifier mq = null;

				if (obj != null)
				{
					try
					{
						mq = (MessageQualifier)Serialization.getBufferedObject(obj);
					}
					catch (Exception x)
					{
						// An unreadable stored object is rebuilt on the same connection while it
						// is still open.
						mq = new DomDbManagerRepository(c).rebuild(key, name);
					}
				}

				// A missing row, a failed rebuild or a record that is not a DomRecord all end as
				// "not found".
				if (mq == null || !(mq.getRecord() instanceof DomRecord))
					throw new ResourceException("record:" + key + "/" + name + " not found");

				return (DomRecordImpl)mq.getRecord();
			}
			finally
			{
				// The connection is closed on every path, including after a rebuild.
				c.close();
			}
		}
		catch (ResourceException x)
		{
			// ResourceExceptions pass through unchanged; any other exception is wrapped with the
			// original as its linked exception.
			throw x;
		}
		catch (Exception x)
		{
			ResourceException rx = new ResourceException(x.toString());
			rx.setLinkedException(x);
			throw rx;
		}
	}
}

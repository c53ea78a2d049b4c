package zenvizo.record;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import javax.resource.ResourceException;
import javax.sql.DataSource;

import zenvizo.connector.data.MessageQualifier;
import zenvizo.record.cci.DataEngine;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.record.cci.DomRecord;

/**
 * Data engine on the repository database: the template of a message is the record of its
 * qualifier in ZENVIZO_MSGQ, given back as an empty mapped record.
 */
public class DataEngineImpl implements DataEngine
{
	DataSource repository;
	boolean cache;
	Map templates = new HashMap();

	/**
	 * @param cache keep the templates read (otherwise each call reads the repository)
	 */
	public DataEngineImpl(DataSource repository, boolean cache)
	{
		this.repository = repository;
		this.cache = cache;
	}

	public DomMappedRecord getMappedRecord(String name, String key) throws ResourceException
	{
		String uri = key + "/" + name;
		DomRecordImpl template;

		synchronized (templates)
		{
			template = (DomRecordImpl)templates.get(uri);
		}

		if (template == null)
		{
			template = read(name, key);

			if (cache)
			{
				synchronized (templates)
				{
					templates.put(uri, template);
				}
			}
		}

		DomRecordImpl copy = (DomRecordImpl)template.clone();
		copy.clearValues();

		DomMappedRecord dmr = DelegateRec.createMappedRecord(copy.element);
		((DomRecordImpl)dmr).metaData = copy.metaData;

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
						mq = (MessageQualifier)new ObjectInputStream(new ByteArrayInputStream(obj)).readObject();
					}
					catch (Exception x)
					{
						mq = new DomDbManagerRepository(c).rebuild(key, name);
					}
				}

				if (mq == null || !(mq.getRecord() instanceof DomRecord))
					throw new ResourceException("record:" + key + "/" + name + " not found");

				return (DomRecordImpl)mq.getRecord();
			}
			finally
			{
				c.close();
			}
		}
		catch (ResourceException x)
		{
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

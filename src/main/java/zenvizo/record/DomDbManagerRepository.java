/*
 * Loads message qualifiers as the parent repository does, but when that load throws, tries to
 * rebuild the qualifier from its ZENVIZO_MSGMETA row, found by key and name. The rebuilt qualifier
 * is enabled and carries the formulas split from the FORMULA column and an empty indexed record
 * holding the deserialized metadata. When there is no such row, the original exception is thrown
 * again.
 */
package zenvizo.record;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.StringTokenizer;

import zenvizo.connector.data.DBManagerRepository;
import zenvizo.connector.data.MessageQualifier;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomMetaData;
import zenvizo.util.Serialization;

/**
 * Repository of the data engine in the database. A qualifier whose OBJ column no longer reads
 * (its classes changed) is rebuilt from ZENVIZO_MSGMETA: its formulas and the metadata of its
 * record.
 */
public class DomDbManagerRepository extends DBManagerRepository
{
	public DomDbManagerRepository(Connection connection)
	{
		super(connection);
	}

	protected MessageQualifier load(String key, String name, byte[] obj) throws Exception
	{
		try
		{
			return super.load(key, name, obj);
		}
		catch (Exception x)
		{
			MessageQualifier mq = rebuild(key, name);

			// With no metadata row, the caller sees the failure of the normal load, not a failure
			// of the rebuild.
			if (mq == null)
				throw x;

			return mq;
		}
	}

	MessageQualifier rebuild(String key, String name) throws Exception
	{
		PreparedStatement ps = connection.prepareStatement("select FORMULA,METADATA from ZENVIZO_MSGMETA where MKEY=? and NAME=?");
		ps.setString(1, key);
		ps.setString(2, name);
		ResultSet rs = ps.executeQuery();

		try
		{
			if (!rs.next())
				return null;

			String formula = rs.getString(1);
			DomMetaData md = (DomMetaData)Serialization.getBufferedObject(rs.getBytes(2));

			MessageQualifier mq = new MessageQualifier();
			mq.setName(name);
			mq.setEnable(true);

			if (formula != null)
			{
				// StringTokenizer skips empty tokens, so "a\r\rb" gives the two formulas "a" and
				// "b".
				StringTokenizer st = new StringTokenizer(formula, "\r");
				String[] f = new String[st.countTokens()];

				for (int i = 0; i < f.length; i++)
					f[i] = st.nextToken();

				mq.setFormula(f);
			}

			DomIndexedRecord r = DelegateRec.createIndexedRecord();
			// The record name comes from the property that Updater.beforeSerialization stores;
			// without it, the qualifier name is used.
			String rn = md.getProperty(Updater.RECORD_NAME);
			r.setRecordName(rn != null ? rn : name);
			r.setMetaData(md);
			mq.setRecord(r);

			return mq;
		}
		finally
		{
			rs.close();
			ps.close();
		}
	}
}

/*
 * Reads the enabled message keys and their enabled qualifiers from the repository tables into a
 * map of MessageKey by name, and creates the tables that are missing. readMessageQualifier queries
 * the keys in name order. For each key it either reuses the qualifiers of the previous read or
 * loads every qualifier row through load, which a subclass may override. A row that fails is
 * recorded in errors and skipped. The returned map becomes the previous state for the next call,
 * and forceReload applies to one call only.
 */
package zenvizo.connector.data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.resource.spi.ResourceAllocationException;

import zenvizo.util.SqlUtil;

/**
 * Repository in the tables ZENVIZO_MSGKEY and ZENVIZO_MSGQ. A key whose LASTUPDATE did not change
 * since the previous read keeps the qualifiers read then, unless a reload is forced.
 */
public class DBManagerRepository extends AbstractManagerRepository
{
	/**
	 * TABLES and CREATE are parallel arrays: CREATE[i] creates TABLES[i] once _BLOB_ is replaced
	 * by the product's binary type.
	 */
	static final String[] TABLES = {"ZENVIZO_MSGKEY", "ZENVIZO_MSGQ", "ZENVIZO_MSGCHK", "ZENVIZO_W2H_PRINTINGS"};

	static final String[] CREATE = {
		"ZENVIZO_MSGKEY (NAME VARCHAR(64) NOT NULL, LASTUPDATE VARCHAR(16), ENABLE CHAR(1), "
		+ "MSG_ITERATOR VARCHAR(255), MSG_WRITER VARCHAR(255), PRIMARY KEY (NAME))",
		"ZENVIZO_MSGQ (OID VARCHAR(130) NOT NULL, NAME VARCHAR(64), MKEY VARCHAR(64), CDATE VARCHAR(16), "
		+ "ENABLE CHAR(1), OBJ _BLOB_, PRIMARY KEY (OID))",
		"ZENVIZO_MSGCHK (MD5 VARCHAR(32), MKEY VARCHAR(64), VALIDITY BIGINT, TIMEOUT BIGINT, "
		+ "DESTINATION VARCHAR(255), FILENAME VARCHAR(255), DIRECTORY VARCHAR(255), NBMESS INT)",
		// the printings of the web-to-host users (EamListPrint, Printings), on jdbc/zenvizoPrint
		"ZENVIZO_W2H_PRINTINGS (O_ID VARCHAR(64) NOT NULL, TOKEN VARCHAR(64), CDATE VARCHAR(16), OBJ _BLOB_, "
		+ "PRIMARY KEY (O_ID))"};

	protected Connection connection;
	boolean forceReload;
	Map previous = new HashMap();

	public DBManagerRepository(Connection connection)
	{
		this.connection = connection;
	}

	public void setForceReload(boolean how)
	{
		forceReload = how;
	}

	public Map readMessageQualifier() throws ResourceAllocationException
	{
		// The errors list describes only the latest read.
		errors.clear();

		// A LinkedHashMap keeps the NAME order of the query in the returned map.
		Map keys = new LinkedHashMap();
		PreparedStatement ps = null;
		ResultSet rs = null;

		try
		{
			ps = connection.prepareStatement(
			                           "select NAME,LASTUPDATE,MSG_ITERATOR,MSG_WRITER from ZENVIZO_MSGKEY where ENABLE=? order by NAME");
			ps.setString(1, "1");
			rs = ps.executeQuery();

			while (rs.next())
			{
				MessageKey mk = new MessageKey(rs.getString(1));
				mk.lastUpdate = rs.getString(2);
				mk.iterator = rs.getString(3);
				mk.writer = rs.getString(4);
				keys.put(mk.name, mk);
			}

			rs.close();
			ps.close();

			// Prepared once and rebound for each key.
			ps = connection.prepareStatement("select NAME,CDATE,OBJ from ZENVIZO_MSGQ where MKEY=? and ENABLE=? order by NAME");

			for (java.util.Iterator it = keys.values().iterator(); it.hasNext();)
			{
				MessageKey mk = (MessageKey)it.next();
				MessageKey old = (MessageKey)previous.get(mk.name);

				// Reuse needs a non-null previous LASTUPDATE equal to the new one, so a key whose
				// LASTUPDATE is null is reloaded on every call.
				if (!forceReload && old != null && old.lastUpdate != null && old.lastUpdate.equals(mk.lastUpdate))
				{
					// The reused qualifiers map is shared by the old and the new MessageKey.
					mk.qualifiers = old.qualifiers;
					debug("unchanged key " + mk.name);
					continue;
				}

				ps.setString(1, mk.name);
				ps.setString(2, "1");
				rs = ps.executeQuery();

				while (rs.next())
				{
					String name = rs.getString(1);
					String cdate = rs.getString(2);
					byte[] obj = rs.getBytes(3);

					try
					{
						MessageQualifier mq = load(mk.name, name, obj);

						try
						{
							// A CDATE that is null or not a number throws here, so setLastModified
							// is skipped but the qualifier is still kept.
							mq.setLastModified(Long.parseLong(cdate));
						}
						catch (Exception nx)
						{
						}

						mk.qualifiers.put(name, mq);
						debug("loaded " + mk.name + "/" + name);
					}
					catch (Exception x)
					{
						// One bad row does not abort the read: its error is recorded and the other
						// rows still load.
						error(mk.name, name, x);
					}
				}

				rs.close();
			}

			ps.close();

			// Ends the read transaction when auto-commit is off.
			if (!connection.getAutoCommit())
				connection.commit();
		}
		catch (SQLException x)
		{
			// Any SQL failure surfaces as a ResourceAllocationException with the SQLException
			// linked, and previous is then left as it was.
			ResourceAllocationException rx = new ResourceAllocationException(x.getMessage());
			rx.setLinkedException(x);
			throw rx;
		}
		finally
		{
			// Close failures are swallowed so that they cannot replace an exception already being
			// thrown.
			try
			{
				if (rs != null)
					rs.close();
			}
			catch (SQLException cx)
			{
			}

			try
			{
				if (ps != null)
					ps.close();
			}
			catch (SQLException cx)
			{
			}
		}

		// A copy is stored, so later changes to the returned map do not alter what the next read
		// compares against.
		previous = new HashMap(keys);
		forceReload = false;

		return keys;
	}

	/**
	 * Builds the qualifier key/name from its OBJ column (a serialized MessageQualifier).
	 */
	protected MessageQualifier load(String key, String name, byte[] obj) throws Exception
	{
		return readQualifier(obj);
	}

	/**
	 * Creates the message repository tables that are missing, with the binary column type of the
	 * database product.
	 */
	public static void checkTables(Connection conn) throws SQLException
	{
		// Upper-casing makes the substring tests ignore case, and the first match wins:
		// "PostgreSQL" becomes "POSTGRESQL" and gets BYTEA, while a product matching none keeps
		// BLOB with no cached prefix.
		String prod = conn.getMetaData().getDatabaseProductName().toUpperCase();
		String cached = "";
		String binary = "BLOB";

		if (prod.indexOf("HSQL") >= 0)
		{
			cached = "cached ";
			binary = "LONGVARBINARY";
		}
		else if (prod.indexOf("H2") >= 0)
			cached = "cached ";
		else if (prod.indexOf("MYSQL") >= 0)
			binary = "LONGBLOB";
		else if (prod.indexOf("ORACLE") >= 0)
			binary = "LONG RAW";
		else if (prod.indexOf("SYBASE") >= 0 || prod.indexOf("ADAPTIVE") >= 0 || prod.indexOf("MICROSOFT") >= 0)
			binary = "IMAGE";
		else if (prod.indexOf("POSTGRES") >= 0)
			binary = "BYTEA";

		// Only missing tables are created; an existing table is left as it is, whatever its
		// columns.
		for (int i = 0; i < TABLES.length; i++)
			if (!SqlUtil.tableExists(conn, TABLES[i]))
				SqlUtil.createTable(conn, "create " + cached + "table " + CREATE[i].replaceAll("_BLOB_", binary));

		// Commits the new tables when auto-commit is off.
		if (!conn.getAutoCommit())
			conn.commit();
	}
}

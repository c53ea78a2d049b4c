/*
 * Resolves JDBC DataSources from the manager's configured sources. For the repository source, it
 * creates the storage table once, using a binary column type chosen from the driver name.
 */
package zenvizo.server;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;

import javax.sql.DataSource;

import zenvizo.connector.data.DBManagerRepository;
import zenvizo.server.deploy.runtime.JdbcSource;
import zenvizo.util.LogRecord;

/**
 * Looks up JDBC data sources by JNDI name, or the repository source when the name is null. On
 * first use it creates the ZENVIZO_STORAGE table if it is missing.
 */
public class Repository {
	Manager manager;

	/**
	 * _BLOB_ is replaced in place by the driver's binary type. After the first replacement this
	 * field holds the final SQL.
	 */
	private String storageTable = "ZENVIZO_STORAGE (NAME VARCHAR(64) PRIMARY KEY, CDATE VARCHAR(16), OBJ _BLOB_)";
	private static String hsqlBinary = "LONGVARBINARY";
	private static String h2Binary = "BLOB";
	private static String mysqlBinary = "BLOB";
	private static String oracleBinary = "LONG RAW";
	private static String sybaseBinary = "IMAGE";
	private static String postgresBinary = "BYTEA";
	
	private boolean isHsql = false;

	/**
	 * Set after the first repository check, even when that check failed with SQLException, so the
	 * table setup is tried only once.
	 */
	boolean checked;


	Repository (Manager mgr) {
		manager = mgr;
	}

	/**
	 * Null name selects the repository source. Returns null when none is configured or resolvable.
	 */
	public Connection getConnection() throws SQLException {
		javax.sql.DataSource repository = createFactory(null);
		if(repository != null) return repository.getConnection();
		return null;
	}

	public synchronized Connection getConnection(String name) throws SQLException {
		DataSource repository = createFactory(name);
		if(repository != null) return repository.getConnection();
		return null;
	}

	public synchronized DataSource getDataSource(String name) throws SQLException {
		return createFactory(name);
	}

	/**
	 * The first matching source is re-resolved through getJdbcDataSource. Entries whose resolution
	 * or content is null are skipped, and the search continues.
	 */
	public synchronized DataSource createFactory(String name) {
		DataSource repository = null;
		for(Iterator it = manager.dataSources(); it.hasNext(); ) {
			JdbcSource jds = (JdbcSource)it.next();

			if((name != null && jds.getJndiName().equals(name)) ||
					(name == null && jds.isRepository())) {
				jds = (JdbcSource)manager.getJdbcDataSource(jds.getJndiName());
				if(jds == null) continue;
				
				repository = (DataSource)jds.getContent();
				if(repository == null) continue;
				
				if(jds.isRepository() && !checked) {
					Connection conn = null;
					try {
						conn = repository.getConnection();
						DatabaseMetaData dbmd = conn.getMetaData();
						//test STORAGE table
						ResultSet rs = dbmd.getTables(null, null, "ZENVIZO_STORAGE", null);
						// Driver name is upper-cased so that the substring tests below ignore
						// case.
						String driver = jds.getResource().getDriver().toUpperCase();
						if(driver.indexOf("HSQL") >= 0) isHsql = true;
						// Table lookup by name can be case-sensitive in metadata, so the
						// upper-case and lower-case forms are both tried before creating.
						if(!rs.next()) {
							//search also lower case
							rs.close();
							rs = dbmd.getTables(null, null, "zenvizo_storage", null);
							if(!rs.next())  {
								Statement stmt = conn.createStatement();
								
								StringBuffer sql = new StringBuffer("create ");					
								//search HSQL
								String binary = "";
								// HSQL and H2 get a cached table. With no recognised driver,
								// binary stays empty and the column is left without a type.
								if(driver.indexOf("HSQL") >= 0) {
									sql.append(" cached ");
									binary = hsqlBinary;
								} else 
								if(driver.indexOf("H2") >= 0) {
									sql.append(" cached ");
									binary = h2Binary;
								} else
								//search MySQL
								if(driver.indexOf("MYSQL") >= 0) binary = mysqlBinary;
								else
								//search Oracle
								if(driver.indexOf("ORACLE") >= 0) binary = oracleBinary;
								else
								//search MSSQL
								if(driver.indexOf("SYBASE") >= 0 || driver.indexOf("ADAPTIVE") >= 0 || 
								   driver.indexOf("MICROSOFT") >= 0) binary = sybaseBinary;
								else
								//search PostgreSQL
								if(driver.indexOf("POSTGRES") >= 0) binary = postgresBinary;
								int pos;
								// For example, Oracle gives "OBJ LONG RAW".
								while((pos = storageTable.indexOf("_BLOB_")) > 0) {
									storageTable = storageTable.substring(0, pos) + binary + storageTable.substring(pos + 6);
								}
								sql.append(" table ").append(storageTable);
								
								stmt.executeUpdate(sql.toString());
								
								stmt.close();
								
							}
						}
						rs.close();
						DBManagerRepository.checkTables(conn);
						
						// Commits the DDL and any changes from checkTables when the connection is
						// not in auto-commit mode.
						if(!conn.getAutoCommit()) conn.commit();
					} catch (SQLException x) {
						x.printStackTrace();
					} finally {
						try {
							conn.close();
						} catch(Exception x) {}
					}
					checked = true;
				}
				
				return repository;
			}
		}
		return null;
	}

	void close(LogRecord lr, boolean doLog) {
		System.err.println("==> CLOSE-REPOSITORY-JDBC-DATA-SOURCE");
	}

}

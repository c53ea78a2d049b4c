package zenvizo.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Table checks and creation through JDBC.
 */
public class SqlUtil {

	/**
	 * Whether the table is known to the database metadata. A name "schema.table" is looked up in
	 * that schema. The name is tried as given, then in upper case, then in lower case, since
	 * databases store unquoted names in one case.
	 */
	public static boolean tableExists(Connection conn, String table) throws SQLException {
		String schema = null;
		String name = table;
		int dot = table.lastIndexOf('.');
		if (dot > 0) {
			schema = table.substring(0, dot);
			name = table.substring(dot + 1);
		}
		DatabaseMetaData md = conn.getMetaData();
		return exists(md, schema, name)
			|| exists(md, schema == null ? null : schema.toUpperCase(), name.toUpperCase())
			|| exists(md, schema == null ? null : schema.toLowerCase(), name.toLowerCase());
	}

	/** Runs the given create statement. */
	public static void createTable(Connection conn, String createSql) throws SQLException {
		Statement st = conn.createStatement();
		try {
			st.execute(createSql);
		} finally {
			st.close();
		}
	}

	private static boolean exists(DatabaseMetaData md, String schema, String name) throws SQLException {
		ResultSet rs = md.getTables(null, schema, name, null);
		try {
			while (rs.next()) {
				// the name is a pattern: '_' matches any character, so the match is checked
				if (name.equals(rs.getString("TABLE_NAME")))
					return true;
			}
			return false;
		} finally {
			rs.close();
		}
	}
}

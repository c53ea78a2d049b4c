/*
 * Authenticates users against database tables whose names and columns come from the options map,
 * and lets an administrator list and edit users, groups and role mappings in those tables. The
 * login path lazily opens one shared connection in connect and prepares its lookup statements
 * once. It then checks the stored credential against the supplied password, digested first when a
 * digest option is set, and gathers role names. login(String,String) also caches each successful
 * lookup in userMap, which getRoles, getUsers, getUser and uncache read. getPrincipals and the
 * add, modify and delete methods instead open a connection through connectJdbc on each call, close
 * it after their statements run, and print failures instead of throwing them.
 */
package zenvizo.server.security;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import zenvizo.server.Manager;
import zenvizo.server.deploy.runtime.Group;
import zenvizo.server.deploy.runtime.Principals;
import zenvizo.server.deploy.runtime.RoleMap;
import zenvizo.server.deploy.runtime.User;
import zenvizo.server.log.ServerTrace;
import zenvizo.util.Serialization;

/**
 * JdbcModule contains the implementation of the Jdbc Login Module
 */
public class JdbcModule
		extends ExternalModule
		implements ManageableModule {
		
	/**
	 * Option keys this module reads from its options map; each one appears in an options.get call
	 * below, for connection settings, table and column names, the digest, debug output and the
	 * cache timeout.
	 */
	public static final String attributes[] = {
		"driverName",
		"connectionURL",
		"connectionName",
		"connectionPassword",
		"digest",
		"userTable",
		"userNameCol",
		"userCredCol",
		"userAttributes",
		"groupTable",
		"groupNameCol",
		"userRoleTable",
		"roleNameCol",
		"debug",
		"cacheTimeout"
	};
	
	// expected columns of the user table
	public static String[][] userTableDescr = {
			{ "USER_NAME", "varchar(32) NOT NULL", "1"},
			{ "USER_PASS", "varchar(32) NOT NULL", ""},
			{ "UID", "numeric(5)", ""},
			{ "PRIORITY", "numeric(2)", ""},
			{ "LOCALE", "varchar(32)", ""},
			{ "MAIL", "varchar(64)", ""}
			};
		
	/**
	 * Shared connection opened once by connect and kept afterwards; the five statements below are
	 * prepared on it and reused by getRolesFromExternal and login(String,String).
	 */
	Connection conn;
	/**
	 * Returns the stored credential column for one user name; no row means the user is unknown.
	 */
	PreparedStatement login;
	/**
	 * Lists the group names of a user by matching the user name column inside the group table.
	 */
	PreparedStatement groups;
	/**
	 * Lists role names granted to a group through the group column of the user-role table.
	 */
	PreparedStatement groupRoles;
	/**
	 * Lists role names granted directly to a user through the user column of the user-role table.
	 */
	PreparedStatement roles;
	/**
	 * Selects the configured attribute columns for one user; it stays null unless userAttributes
	 * was set by configure before connect ran, since connect only builds it in that case.
	 */
	PreparedStatement params;

	/**
	 * Value of the debug option, meaningful once debugRead is true; isDebug fills both.
	 */
	boolean debug;
	boolean debugRead = false;
	/**
	 * Milliseconds after which a cached entry counts as stale; -1 means the option has not been
	 * parsed yet and 0 means entries never expire.
	 */
	int cacheTimeout = -1;

	// Username -> Object[]{Password,String[] Roles,Long TimeStamp,String[]Params}
	HashMap userMap = new HashMap();
	/**
	 * Column names split from the userAttributes option by configure; connect uses them to build
	 * the params query.
	 */
	ArrayList userAttributes;
	
	
	/**
	 * Creates a new instance of JdbcModule
	 */
	public JdbcModule() {
	}

	public boolean login()
		throws LoginException {
		return login(true);
	}

	/**
	 * Reads the debug option once and remembers it; only the exact string "true" enables it, so
	 * "TRUE" or "yes" leave debug off.
	 */
	boolean isDebug() {
		if (debugRead) return debug;
		
		if (options.get("debug") == null) {
			debugRead = true;
			debug = false;
		} else {
			debugRead = true;
			debug = "true".equals(options.get("debug"));
		}
		return debug;
	}
	
	/**
	 * Parses the cacheTimeout option on first use and keeps the result. A missing or non-numeric
	 * value gives 0, which callers treat as never expiring. Example: "60000" makes cached entries
	 * older than 60000 ms stale. A negative value such as "-5" fails the >= 0 check, so it is
	 * parsed again on each call and, not being above 0, also disables expiry.
	 */
	int getCacheTimeout() {
		if (cacheTimeout >= 0) return cacheTimeout;
		
		// if flag not present, cached entries never expire
		if (options.get("cacheTimeout") == null) {
			cacheTimeout = 0;
		} else {
			try {
				cacheTimeout = Integer.parseInt((String) options.get("cacheTimeout"));
			} catch (Exception e) {
				cacheTimeout = 0;
			}
		}
		return cacheTimeout;
	}

	/**
	 * Name of the digest applied to passwords; null or empty means credentials are compared as
	 * given.
	 */
	String getDigest() {
		return (String) options.get("digest");
	}

	/**
	 * Synchronized so concurrent logins prepare the shared statements only once; once conn is set,
	 * later calls do nothing. Any failure while connecting or preparing is rethrown as a
	 * LoginException carrying the cause's text.
	 */
	public synchronized void connect(StringBuffer trace)
			throws LoginException {
		if (conn == null) {
			if (trace != null && serverTrace.isEnabled(ServerTrace.TRACE_SECURITY)) {
				traceCnx(trace);
			}
			
			try {
				String sql;
				
				conn = connectJdbc();
				
				// Table and column names are inserted verbatim from options, while the user name
				// is bound later as the ? parameter.
				sql = "select " +
					(String) options.get("userCredCol") +
					" from " + 
					(String) options.get("userTable") + 
					" where " +
					(String) options.get("userNameCol") + 
					"=?";
					login = conn.prepareStatement(sql);

				// Membership rows are matched on a column with the same name as the user table's
				// user name column.
				groups = conn.prepareStatement(
					"select " +
					(String) options.get("groupNameCol") + 
					" from " + (String) options.get("groupTable") + 
					" where " +
					(String) options.get("userNameCol") + 
					"=?"
				);
					
				// The group name column name is reused inside the user-role table, so both tables
				// must name that column alike.
				groupRoles = conn.prepareStatement(
					"select " +
					(String) options.get("roleNameCol") + 
					" from " + 
					(String) options.get("userRoleTable") + 
					" where " +
					(String) options.get("groupNameCol") + 
					"=?"
				);
					
				// Likewise the user-role table must have a column named like the user table's user
				// name column.
				sql = "select " +
					(String) options.get("roleNameCol") + 
					" from " + (String) options.get("userRoleTable") + 
					" where " +
					(String) options.get("userNameCol") + 
					"=?";
				roles = conn.prepareStatement(sql);
				
				// if required, set up prepared statement to read user parameters
				if (userAttributes != null) {
					StringBuffer sb = new StringBuffer("select ");
					for (int i = 0; i < userAttributes.size(); i++) {
						if (i > 0) sb.append(",");
						sb.append(userAttributes.get(i));
					}
					sb.append(" from ");
					sb.append((String) options.get("userTable"));
					sb.append(" where ");
					sb.append((String) options.get("userNameCol"));
					sb.append("=?");
					params = conn.prepareStatement(sb.toString());
				}
			} catch (Exception e) {
				throw new LoginException(e.toString());
			}
		}
			
	}
	
	/**
	 * Authenticates the name and password returned by getUserName and getPassword and returns the
	 * role names found: first the roles of each group the user belongs to, then roles granted
	 * directly. Repeats are kept and null is returned when no role is found. Unknown users and
	 * wrong passwords raise FailedLoginException, and database errors become a plain
	 * LoginException. With a non-null trace, each failure is appended to it and sent to the server
	 * trace before the throw.
	 */
	String[] getRolesFromExternal(StringBuffer trace) throws LoginException {
		connect(trace);

		try {
			login.setString(1, getUserName());
			ResultSet rs = login.executeQuery();
			if (!rs.next()) {
				rs.close();
				
				FailedLoginException error = new FailedLoginException("User does not exist.");
				if (trace != null) {
					trace.append("\t<error>").append(error.toString()).append("</error>").append(nl);
					serverTrace.trace("security-login", trace.toString());
				}
				
				throw error;
			}
			String gotPass = rs.getString(1);

			rs.close();
			
			// The supplied password is digested with the configured digest before the comparison,
			// so the table must hold credentials in that digested form.
			String userPass = getPassword();
			if (getDigest() != null && getDigest().length() != 0) {
				userPass = digest(userPass, getDigest());
			}
			// A null stored credential never matches, whatever password was supplied.
			if (gotPass == null || !gotPass.equals(userPass)) {
				FailedLoginException error = new FailedLoginException("Incorrect password.");
				if (trace != null) {
					trace.append("\t<error>").append(error.toString()).append("</error>").append(nl);
					serverTrace.trace("security-login", trace.toString());
				}
				if (debug)
					System.err.println(
						"Login.JDBC: stored credentials do not match for user '"
							+ getUserName()
							+ "'");
				
				throw error;
			} else if (debug) {
				System.err.println(
					"Login.JDBC: user " + getUserName() + " is authenticated by validating credentials");
			}

			
			groups.setString(1, getUserName());
			rs = groups.executeQuery();
			ArrayList g = new ArrayList();
			while (rs.next()) g.add(rs.getString(1));
			rs.close();
			
			ArrayList r = new ArrayList();
			
			// One query per group; roles reached through several groups are appended again each
			// time.
			for (int i = 0; i < g.size(); i++) {
				groupRoles.setString(1, (String) g.get(i));
				rs = groupRoles.executeQuery();
				while (rs.next()) r.add(rs.getString(1));
				rs.close();
			}
			
			roles.setString(1, getUserName());
			rs = roles.executeQuery();
			while (rs.next()) r.add(rs.getString(1));
			rs.close();
			
			
			String dbRoles[] = null;
			

			// An empty list yields null rather than an empty array, so callers must check for
			// null.
			if (r.size() > 0) {
				dbRoles = (String[]) r.toArray(new String[r.size()]);
			}
			
			if (trace != null && serverTrace.isEnabled(ServerTrace.TRACE_SECURITY)) {
				for (int i = 0; dbRoles != null && i < dbRoles.length; i++) {
					trace.append("\t<jdbc-role>").append(dbRoles[i]).append("</jdbc-role>").append(nl);
				}
			}

			if (debug) {
				System.err.println("Login.JDBC roles:");
				for (int i = 0; dbRoles != null && i < dbRoles.length; i++) {
					System.err.println("\tdbRoles[" + i + "]=" + dbRoles[i]);
				}
			}

			return dbRoles;
		} catch (FailedLoginException e) {
			throw e;
		} catch (SQLException e) {
			if (trace != null) {
				trace.append("\t<error>").append(e.toString()).append("</error>").append(nl);
				serverTrace.trace("security-login", trace.toString());
			}
			if (debug) {
				System.err.println(
					"Login.JDBC: got SQLException - message: "
						+ e.getMessage()
						+ " code:"
						+ e.getErrorCode()
						+ " state: "
						+ e.getSQLState());
			}
			throw new LoginException(e.toString());
		} catch (Exception e) {
			e.printStackTrace();
			throw new LoginException(e.toString());
		} 
	}

	/**
	 * Replaces the options without parsing userAttributes as configure does, so userAttributes
	 * keeps whatever configure last set.
	 */
	public void setOptions(Map m) {
		options = m;
	}

	/**
	 * Appends the user, the module name and the option details to the trace; connect calls it only
	 * when security tracing is on, before opening the connection.
	 */
	private void traceCnx(StringBuffer trace) {
		if (trace != null) {
			trace.append("\t<user>");
			trace.append(this.user.getName()).append("</user>").append(nl);
			trace.append("\t<module>").append("jdbc</module>").append(nl);
			traceOption(trace);
		}
	}
	
	/**
	 * Establishes a connection with the JDBC repository
	 */
	public Connection connectJdbc()
			throws Exception {
		Connection connection = null;

		// The literal URL "INTERNAL" takes a connection from Manager; any other URL loads the
		// driver class by name and opens a new connection with the configured account name and
		// password. Callers other than connect close the connection they get.
		if (!"INTERNAL".equals((String) options.get("connectionURL"))) {
			// Instantiating the driver class lets older JDBC drivers register themselves with
			// DriverManager before getConnection.
			Class.forName((String) options.get("driverName")).newInstance();
			connection = DriverManager.getConnection(
					(String) options.get("connectionURL"),
					(String) options.get("connectionName"),
					(String) options.get("connectionPassword"));
		} else {
			connection = Manager.getInstance().getConnection();
		}
		return connection;
	}
	////////////////////////////////////////////////////////////////////////////
	// ManageableModule									  					  //
	////////////////////////////////////////////////////////////////////////////
	/**
	 * Returns the security definitions
	 */
	public Principals getPrincipals() {
		// Builds the security model from the database in three passes: users, then groups, then
		// role maps. Users are read by column position, so the user table must list name,
		// credential, UID, priority and locale as its first five columns. An exception at any
		// point is printed and the Principals filled so far is returned.
		Principals p = new Principals();
		
		try {
			Connection cnx = connectJdbc();
			DatabaseMetaData dbmd = cnx.getMetaData();
			// Copies the database's read-only flag into the result.
			p.setReadOnly(dbmd.isReadOnly());

			PreparedStatement ps = cnx.prepareStatement(
					"select * from " + (String) options.get("userTable"));
			ResultSet rs = ps.executeQuery();
			
			while (rs.next()) {
				// create user from table
				User u = new User();
				u.setName(rs.getString(1));
				String pass = rs.getString(2);
				// With a digest configured the stored value is already digested, so it is kept as
				// the encrypted password; otherwise it is taken as the plain password.
				if (getDigest() != null && getDigest().length() != 0) {
					u.setEncryptedPassword(pass);
				} else {
					u.setPassword(pass);
				}
				u.setUid(rs.getInt(3));
				u.setPriority(rs.getInt(4));
				u.setLocale(rs.getString(5));
				// Parameters are looked up only when the table matches userTableDescr; they are
				// stored as a serialized String[] in the PARAMETERS column, and a value that
				// cannot be deserialized is skipped so the user is still added.
				try {
					// try to read user parameters, if any
					if (isZenvizoTable(cnx)) {
						PreparedStatement ps2 = cnx.prepareStatement(
								"select PARAMETERS from " +
								(String) options.get("userTable") +
								" where " + 
								(String) options.get("userNameCol") +
								"=?");
						ps2.setString(1, u.getName());
						ResultSet rs2 = ps2.executeQuery();
						if (rs2.next()) {
							byte[] buff = rs2.getBytes(1);
							if (buff != null) {
								try {
									u.setParameters(
										(String[]) Serialization.getBufferedObject(buff));
								} catch (Exception e) {
									// don't set
								}
							}
						}
						rs2.close();
						ps2.close();
					}
				} catch (Exception ee) {
					ee.printStackTrace();
				}
				p.add(u);
			}
			
			rs.close();
			
			// Each distinct group name becomes one Group; a second query per group collects its
			// members.
			ps = cnx.prepareStatement(
					"select distinct " + (String) options.get("groupNameCol") +
					" from " + (String) options.get("groupTable")
			);
			rs = ps.executeQuery();
			
			while (rs.next()) {
				Group g = new Group();
				g.setName(rs.getString(1));
				
				PreparedStatement ps2 = cnx.prepareStatement(
					"select " + (String) options.get("userNameCol") +
					" from " + (String) options.get("groupTable") +
					" where " + (String) options.get("groupNameCol") +
					"=?"
				);
				ps2.setString(1, g.getName());
				ResultSet rs2 = ps2.executeQuery();
				ArrayList l = new ArrayList();
				while (rs2.next()) {
					String s = rs2.getString(1);
					// Empty member names are skipped, so a row with an empty user column adds no
					// member.
					if (s.length() != 0) l.add(s);
				}
				rs2.close();
				ps2.close();
				if (l.size() > 0) {
					g.setMember((String[]) l.toArray(new String[l.size()]));
				}
				p.add(g);
			}
			rs.close();
			ps = cnx.prepareStatement(
					"select distinct " + (String) options.get("roleNameCol") +
					" from " + (String) options.get("userRoleTable")
			);
			rs = ps.executeQuery();
			
			// Each user-role row is one grant with either the user or the group column filled and
			// the other empty, as add(RoleMap) writes them; a row with a non-empty user counts as
			// a user grant and is never also read as a group grant.
			while (rs.next()) {
				RoleMap rm = new RoleMap();
				rm.setRoleName(rs.getString(1));
				
				PreparedStatement ps2 = cnx.prepareStatement(
					"select " + (String) options.get("userNameCol") + "," + (String) options.get("groupNameCol") +
					" from " + (String) options.get("userRoleTable") +
					" where " + (String) options.get("roleNameCol") +
					"=?"
				);
				ps2.setString(1, rm.getRoleName());				
				ResultSet rs2 = ps2.executeQuery();
				ArrayList ul = new ArrayList();
				ArrayList gl = new ArrayList();
				while (rs2.next()) {
					String u = rs2.getString(1);
					String g = rs2.getString(2);
					if (u.length() != 0) ul.add(u);
					else if (g.length() != 0) gl.add(g);
				}
				rs2.close();
				ps2.close();
				// The arrays are set only when non-empty, so a role with only group grants gets no
				// user array set, and the reverse.
				if (ul.size() > 0) rm.setUser((String[]) ul.toArray(new String[ul.size()]));
				if (gl.size() > 0) rm.setGroup((String[]) gl.toArray(new String[gl.size()]));
				p.add(rm);
			}
			rs.close();
			cnx.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return p;
	}
	

	// return true if the user table starts with the columns named in userTableDescr[][].
	// This method is used also for showing user parameters if present, or for
	// writing user parameters for this table
	private boolean isZenvizoTable(Connection cnx) 
			throws SQLException {
		// Compares the table's column names in metadata order, case-insensitively, against the
		// first entry of successive userTableDescr rows and stops at the first mismatch; it
		// returns true only when the loop reaches its bound with every name matched.
		DatabaseMetaData dbmd = cnx.getMetaData();
		ResultSet rs = dbmd.getColumns(null, null, (String) options.get("userTable"), null);
		int i = 0;
		while (i < userTableDescr[0].length && rs.next()) {
			// Column 4 of a DatabaseMetaData.getColumns row is COLUMN_NAME; catalog and schema are
			// passed as null so they do not narrow the search.
			String cn = rs.getString(4);
			if (cn.equalsIgnoreCase(userTableDescr[i][0])) {
				i++;
			} else {
				break;
			}
		}
		rs.close();
		return (i==userTableDescr[0].length);
	}

	
	public void add(User u) {
		System.err.println("addUser " + u);
		
		try {
			// zenvizoTable stays false when the metadata check fails, so the insert falls back to
			// the two-column form.
			boolean zenvizoTable = false;
			Connection cnx = connectJdbc();
			try {
				zenvizoTable = isZenvizoTable(cnx);
			} catch (Exception ee) {
				ee.printStackTrace();
			}
			PreparedStatement ps;
			// if zenvizoTable, then insert also UID, PRIORITY and LOCALE
			if (zenvizoTable) {
				// The table-matched insert fills columns by position: name, credential, UID,
				// priority, locale, then null.
				ps = cnx.prepareStatement(
						"insert into " + (String) options.get("userTable") + " values(?,?,?,?,?,null)"
				);
			} else {
				ps = cnx.prepareStatement(
						"insert into " + (String) options.get("userTable") + " (" +
						(String) options.get("userNameCol") + "," +
						(String) options.get("userCredCol") + ")" +
						" values(?,?)"
				);
			}
			ps.setString(1, u.getName());
			// An already encrypted password is stored as is; otherwise the plain password is
			// digested when a digest is configured, matching what getRolesFromExternal and login
			// compare against.
			String userPass = u.getEncryptedPassword();
			if (userPass == null) {
				userPass = u.getPassword();
				
				if (getDigest() != null && getDigest().length() != 0) {
					userPass = digest(userPass, getDigest());
				}
			}
			ps.setString(2, userPass);
			if (zenvizoTable) {
				ps.setInt(3, u.getUid());
				ps.setInt(4, u.getPriority());
				ps.setString(5, u.getLocale());
			}
			ps.executeUpdate();
			// Parameters go in as a separate update after the row exists, serialized so
			// getPrincipals can read them back as a String[].
			if (zenvizoTable && u.getParameters() != null) {
				// insert user parameters
				ps = cnx.prepareStatement(
						"update " + (String) options.get("userTable") + " set PARAMETERS=?" +
						" where " + (String) options.get("userNameCol") + "=?"
				);
				ps.setBytes(1, Serialization.getByteBuffer(u.getParameters()));
				ps.setString(2, u.getName());
				ps.executeUpdate();
			}
			cnx.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void modify(User u) {
		System.err.println("modifyUser " + u);
		boolean zenvizoTable = false;
		try {
			Connection cnx = connectJdbc();
			try {
				zenvizoTable = isZenvizoTable(cnx);
			} catch (Exception ee) {
				ee.printStackTrace();
			}
			PreparedStatement ps;
			// if zenvizoTable, then update also UID, PRIORITY and LOCALE
			if (zenvizoTable) {
				ps = cnx.prepareStatement(
						"update " + (String) options.get("userTable") + " set " +
						(String) options.get("userCredCol") + "=?," +
						"UID=?,PRIORITY=?,LOCALE=?" +
						" where " + (String) options.get("userNameCol") + "=?"
				);
			} else {
				ps = cnx.prepareStatement(
						"update " + (String) options.get("userTable") + " set " + (String) options.get("userCredCol") + "=?"
							+ " where " + (String) options.get("userNameCol") + "=?"
				);
			}
			// A running index keeps the parameter positions right for both statement forms: the
			// user name lands at 2 in the short form and at 5 in the table-matched one.
			int i = 1;
			String userPass = u.getEncryptedPassword();
			if (userPass == null) {
				userPass = u.getPassword();
				if (getDigest() != null && getDigest().length() != 0) {
					userPass = digest(userPass, getDigest());
				}
			}
			ps.setString(i++, userPass);
			if (zenvizoTable) {
				ps.setInt(i++, u.getUid());
				ps.setInt(i++, u.getPriority());
				ps.setString(i++, u.getLocale());
			}
			ps.setString(i++, u.getName());
			ps.executeUpdate();
			// Parameters are rewritten only when the user carries some; a null leaves the stored
			// PARAMETERS value unchanged.
			if (zenvizoTable && u.getParameters() != null) {
				// insert user parameters
				ps = cnx.prepareStatement(
						"update " + (String) options.get("userTable") + " set PARAMETERS=?" +
						" where " + (String) options.get("userNameCol") + "=?"
				);
				ps.setBytes(1, Serialization.getByteBuffer(u.getParameters()));
				ps.setString(2, u.getName());
				ps.executeUpdate();
			}
			cnx.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void delete(User u) {
		System.err.println("deleteUser " + u);
		try {
			Connection cnx = connectJdbc();
			// Removes only the user-table row; group membership and role grant rows naming the
			// user are not touched by this method.
			PreparedStatement ps = cnx.prepareStatement(
				"delete from " + (String) options.get("userTable")
					 + " where " + (String) options.get("userNameCol") + "=?"
			);
			ps.setString(1, u.getName());
			ps.executeUpdate();
			cnx.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void add(Group g) {
		System.err.println("addGroup " + g);
		try {
			Connection cnx = connectJdbc();
			PreparedStatement ps = cnx.prepareStatement(
					"insert into " + (String) options.get("groupTable") + " (" +
					(String) options.get("groupNameCol") + "," + (String) options.get("userNameCol") + ")" +
					" values(?,?)"
			);
			// One row is inserted per member, pairing the group name with a user name; a group
			// without members writes nothing, so it will not be among the distinct names
			// getPrincipals reads.
			for (int i = 0; g.getMember() != null && i < g.getMember().length; i++) {
				ps.setString(1, g.getName());
				ps.setString(2, g.getMember()[i]);
				ps.executeUpdate();
			}
			cnx.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void modify(Group g, Group o) {
		System.err.println("modifyGroup " + g);
		// A rename is handled by deleting every row of the old name and inserting the new group's
		// members.
		if (!g.getName().equals(o.getName())) {
			delete(o);
			add(g);
			return;
		}
		try {
			// With the same name, the two member lists are compared: members only in g are
			// inserted and members only in o are deleted. Example: old {a,b} and new {b,c} insert
			// c and delete a. Both member arrays must be non-null; a null one throws inside the
			// try and the exception is only printed.
			Connection cnx = connectJdbc();
			PreparedStatement ps = cnx.prepareStatement(
					"insert into " + (String) options.get("groupTable") + " (" +
					(String) options.get("groupNameCol") + "," + (String) options.get("userNameCol") + ")" +
					" values(?,?)"
			);
			// insert group member not yet in database
			for (int i = 0; i < g.getMember().length; i++) {
				boolean found = false;
				for (int j = 0; j < o.getMember().length; j++) {
					if (g.getMember()[i].equals(o.getMember()[j])) {
						found = true;
						break;
					}
				}
				if (!found) {
					ps.setString(1, g.getName());
					ps.setString(2, g.getMember()[i]);
					ps.executeUpdate();
				}
			}
			// delete user in group that is not included in group member
			ps = cnx.prepareStatement(
				"delete from " + (String) options.get("groupTable") +
				" where " + (String) options.get("groupNameCol") + "=?" + " and " +
				(String) options.get("userNameCol") + "=?"
			);
			// The group name is bound once; only the member parameter changes inside the loop.
			ps.setString(1, g.getName());
			for (int i = 0; i < o.getMember().length; i++) {
				boolean found = false;
				for (int j = 0; j < g.getMember().length; j++) {
					if (o.getMember()[i].equals(g.getMember()[j])) {
						found = true;
						break;
					}
				}
				if (!found) {
					ps.setString(2, o.getMember()[i]);
					ps.executeUpdate();
				}
			}
			cnx.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void delete(Group g) {
		System.err.println("deleteGroup " + g);
		try {
			Connection cnx = connectJdbc();
			// Deletes every membership row of the group, which is all this module stores for a
			// group.
			PreparedStatement ps = cnx.prepareStatement(
				"delete from " + (String) options.get("groupTable") + " where " + (String) options.get("groupNameCol") + "=?"
			);
			ps.setString(1, g.getName());
			ps.executeUpdate();
			cnx.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void add(RoleMap rm) {
		System.err.println("addRoleMap " + rm);
		try {
			Connection cnx = connectJdbc();
			PreparedStatement ps = cnx.prepareStatement(
					"insert into " + (String) options.get("userRoleTable") + " (" +
					(String) options.get("roleNameCol") + "," +
					(String) options.get("userNameCol") + "," +
					(String) options.get("groupNameCol") + ")" +
					" values(?,?,?)"
			);
			// User grants leave the group column empty and group grants leave the user column
			// empty; getPrincipals relies on these empty strings to tell the two apart.
			if (rm.getUser() != null) {
				for (int i = 0; i < rm.getUser().length; i++) {
					ps.setString(1, rm.getRoleName());
					ps.setString(2, rm.getUser()[i]);
					ps.setString(3, "");
					ps.executeUpdate();
				}
			}
			if (rm.getGroup() != null) {
				for (int i = 0; i < rm.getGroup().length; i++) {
					ps.setString(1, rm.getRoleName());
					ps.setString(2, "");
					ps.setString(3, rm.getGroup()[i]);
					ps.executeUpdate();
				}
			}
			cnx.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void modify(RoleMap rm, RoleMap o) {
		System.err.println("modifyRoleMap " + rm);
		// Renaming a role deletes all grants of the old name and adds the new map afresh.
		if (!rm.getRoleName().equals(o.getRoleName())) {
			delete(o);
			add(rm);
			return;
		}
		try {
			// Otherwise users and then groups are compared separately with the old map, each with
			// an insert pass for new entries and a delete pass for removed ones. Example: old
			// users {a} and new users {a,b} insert only b. The user and group arrays of both maps
			// must be non-null.
			Connection cnx = connectJdbc();
			PreparedStatement ps = cnx.prepareStatement(
					"insert into " + (String) options.get("userRoleTable") + " (" +
					(String) options.get("roleNameCol") + "," +
					(String) options.get("userNameCol") + "," +
					(String) options.get("groupNameCol") + ")" +
					" values(?,?,?)"
			);
			// insert users not yet in database
			for (int i = 0; i < rm.getUser().length; i++) {
				boolean found = false;
				for (int j = 0; j < o.getUser().length; j++) {
					if (rm.getUser()[i].equals(o.getUser()[j])) {
						found = true;
						break;
					}
				}
				if (!found) {
					ps.setString(1, rm.getRoleName());
					ps.setString(2, rm.getUser()[i]);
					ps.setString(3, "");
					ps.executeUpdate();
				}
			}
			// delete user in role that is not included in current users
			ps = cnx.prepareStatement(
				"delete from " + (String) options.get("userRoleTable") + " where " +
				(String) options.get("roleNameCol") + "=?" + " and " +
				(String) options.get("userNameCol") + "=?"
			);
			ps.setString(1, rm.getRoleName());
			for (int i = 0; i < o.getUser().length; i++) {
				boolean found = false;
				for (int j = 0; j < rm.getUser().length; j++) {
					if (o.getUser()[i].equals(rm.getUser()[j])) {
						found = true;
						break;
					}
				}
				if (!found) {
					ps.setString(2, o.getUser()[i]);
					ps.executeUpdate();
				}
			}

			// A new insert statement is prepared because ps was last reassigned to the user
			// delete.
			ps = cnx.prepareStatement(
					"insert into " + (String) options.get("userRoleTable") + " (" +
					(String) options.get("roleNameCol") + "," +
					(String) options.get("userNameCol") + "," +
					(String) options.get("groupNameCol") + ")" +
					" values(?,?,?)"
			);
			// insert group not yet in database
			for (int i = 0; i < rm.getGroup().length; i++) {
				boolean found = false;
				for (int j = 0; j < o.getGroup().length; j++) {
					if (rm.getGroup()[i].equals(o.getGroup()[j])) {
						found = true;
						break;
					}
				}
				if (!found) {
					ps.setString(1, rm.getRoleName());
					ps.setString(2, "");
					ps.setString(3, rm.getGroup()[i]);
					ps.executeUpdate();
				}
			}
			// delete group in role that is not included in current groups
			ps = cnx.prepareStatement(
				"delete from " + (String) options.get("userRoleTable") + " where " +
				(String) options.get("roleNameCol") + "=?" + " and " +
				(String) options.get("groupNameCol") + "=?"
			);
			ps.setString(1, rm.getRoleName());
			for (int i = 0; i < o.getGroup().length; i++) {
				boolean found = false;
				for (int j = 0; j < rm.getGroup().length; j++) {
					if (o.getGroup()[i].equals(rm.getGroup()[j])) {
						found = true;
						break;
					}
				}
				if (!found) {
					ps.setString(2, o.getGroup()[i]);
					ps.executeUpdate();
				}
			}
			cnx.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	public void delete(RoleMap rm) {
		System.err.println("deleteRoleMap " + rm);
		try {
			Connection cnx = connectJdbc();
			// Removes every grant of the role name, both user rows and group rows.
			PreparedStatement ps = cnx.prepareStatement(
				"delete from " + (String) options.get("userRoleTable") +
					" where " + (String) options.get("roleNameCol") + "=?"
			);
			ps.setString(1, rm.getRoleName());
			ps.executeUpdate();
			cnx.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// Manageable Module									  				  //
	////////////////////////////////////////////////////////////////////////////
	public String getName() {
		// Fixed name this module reports for itself.
		return "JDBC";
	}

	public void configure(Map params) throws IllegalArgumentException {
		options = params;
		// Tokens are split on commas only, so spaces around names are kept and empty tokens
		// between consecutive commas are dropped; an absent option leaves userAttributes as it
		// was.
		if (options.get("userAttributes") != null) {
			userAttributes = new ArrayList();
			StringTokenizer st = new StringTokenizer((String) options.get("userAttributes"), ",");
			while (st.hasMoreTokens()) userAttributes.add(st.nextToken());
		}
	}
	
	public boolean login(String user, String pass) {
		Object o[];
		ResultSet rs;
		
		// The password is digested up front so both the cached and the stored credential are
		// compared in digested form.
		if (getDigest() != null && getDigest().length() != 0) {
			pass = digest(pass, getDigest());
		}

		// A cached entry older than the timeout is dropped and the database is asked again; a
		// fresh entry whose password matches returns true without a query, while a mismatch also
		// falls through to the database.
		if ((o = (Object[]) userMap.get(user)) != null) {
			if (getCacheTimeout() > 0) {
				long ellapsed = System.currentTimeMillis() -
					((Long) o[2]).longValue();
				if (ellapsed > getCacheTimeout()) {
					userMap.remove(user);
					o = null;
				}
			}
			if (o != null && o[0].equals(pass)) return true;
		}
		try {
			// Synchronized on the module because the statements prepared on the shared connection
			// are reused across callers.
			synchronized (this) {
			connect(null);
			
			login.setString(1,user);
			rs = login.executeQuery();
			
			if (!rs.next()) {
				rs.close();
				return false;
			}

			String p = rs.getString(1);

			rs.close();
			
			// Only directly granted roles are cached on this path; group roles, which
			// getRolesFromExternal adds, are not looked up here.
			ArrayList r = new ArrayList();
			roles.setString(1,user);
			rs = roles.executeQuery();
			
			while (rs.next()) r.add(rs.getString(1));
			rs.close();
			
			String dbRoles[] = null;
			
			if (r.size() > 0) {
				dbRoles = (String[]) r.toArray(new String[r.size()]);
			}
			
			String userParams[] = null;
			
			if (params != null) {
				r = new ArrayList();
				params.setString(1,user);
				rs = params.executeQuery();
				ResultSetMetaData rsm = rs.getMetaData();
				if (rs.next()) {
					// Each attribute becomes "COLUMN=value", for example "LOCALE=en", using the
					// column name the driver reports; no matching row leaves userParams null.
					for (int i = 1; i <= rsm.getColumnCount(); i++) {
						r.add(rsm.getColumnName(i) + "=" + rs.getString(i));
					}
				}
				rs.close();
			
				if (r.size() > 0) {
					userParams = (String[]) r.toArray(new String[r.size()]);
				}
			}
			o = new Object[4];
			o[0] = p;
			o[1] = dbRoles;
			o[2] = new Long(System.currentTimeMillis());
			o[3] = userParams;

			// Only a matching password creates or refreshes the cache entry; a null stored
			// credential throws here and the catch below returns false.
			boolean b = p.equals(pass);
			
			if (b) userMap.put(user,o);
			
			return b;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public String[] getRoles(String user) throws IllegalStateException {
		Object o[] = (Object[]) userMap.get(user);
		
		// Only users cached by a successful login(String,String) are known; any other name raises
		// IllegalStateException.
		if (o == null)
			throw new IllegalStateException(user + ": user not defined");
		// A stale entry is removed so the next call for that user throws, while this call still
		// returns the roles it read.
		if (getCacheTimeout() > 0) {
			long ellapsed = System.currentTimeMillis() -
				((Long) o[2]).longValue();
			if (ellapsed > getCacheTimeout()) {
			 	userMap.remove(user);
			}
		}
		return(String[]) o[1];
	}

	public String[] getUsers(String role) throws IllegalStateException {
		// The role must appear in some cached entry; every cached user holding it is then listed,
		// so users who never logged in through login(String,String) are not included.
		String[] roles = getRoles();
		boolean found = false;
		for (int i = 0; i < roles.length; i++) {
			if (roles[i].equals(role)) {
				found = true;
				break;
			}
		}
		if (!found) {
			throw new IllegalStateException(user + ": user not defined");
		}
		
		ArrayList lst = new ArrayList();
		Iterator it = userMap.keySet().iterator();
		while (it.hasNext()) {
			String usr = (String) it.next();
			Object[] o = (Object[]) userMap.get(usr);
			String[] ur = (String[]) o[1];
			for (int i = 0; ur != null && i < ur.length; i++) {
				if (role.equals(ur[i]))  {
					lst.add(usr);
					break;
				}
			}
		}
		return (String[]) lst.toArray(new String[lst.size()]);
	}

	public String[] getRoles() {
		// Collects all cached roles in first-seen order, dropping repeats with a linear contains
		// check and skipping null role arrays.
		ArrayList roles = new ArrayList();
		Iterator it = userMap.values().iterator();
		while (it.hasNext()) {
			Object[] o = (Object[]) it.next();
			String[] ur = (String[]) o[1];
			for (int i = 0; ur != null && i < ur.length; i++) {
				if (!roles.contains(ur[i])) roles.add(ur[i]);
			}
		}
		return (String[]) roles.toArray(new String[roles.size()]);
	}

	public String[] getUsers() {
		Connection cnx = null;
		try {
			// Reads every user name from the table; on any failure the names currently cached in
			// userMap are returned instead.
			cnx = connectJdbc();
			String sql = "select " +
				(String) options.get("userNameCol") + 
				" from " +
				(String) options.get("userTable");
			Statement st = cnx.createStatement();
			ResultSet rs = st.executeQuery(sql);
			ArrayList u = new ArrayList();
			while (rs.next()) {
				u.add(rs.getString(1));
			}
			rs.close();
			st.close();
			return (String[]) u.toArray(new String[u.size()]);
		} catch (Exception e) {
			String users[] = new String[userMap.size()];
			int i = 0;
			Iterator it = userMap.keySet().iterator();
			while (it.hasNext()) {
				users[i] = (String) it.next();
				i++;
			}
			return users;
		} finally {
			// The connection is closed in every case, and an error while closing is ignored.
			if (cnx != null) {
				try {
					cnx.close();
				} catch (SQLException e) {
				}
			}
		}
	}
	
	// reads cached user parameters, if any
	public User getUser(String name) {
		// The password set here is the cached stored credential, digested when a digest is
		// configured, not what the user typed; without a cache entry only the name is set.
		Object[] o = (Object[]) userMap.get(name);
		User user = new User();
		user.setName(name);
		if (o != null) {
			user.setPassword((String)o[0]);
			if (o[3] != null) user.setParameters((String[]) o[3]);
		}
		return user;
	}
	
	public void cleanup() {
		// Replacing the map forgets every cached login, so the next login for anyone queries the
		// database.
		userMap = new HashMap();
	}

	public Object uncache(String user) {
		// Drops one user's cache entry and returns it, or null when none was cached.
		return userMap.remove(user);
	}
}

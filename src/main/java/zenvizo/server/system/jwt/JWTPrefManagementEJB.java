package zenvizo.server.system.jwt;

import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import zenvizo.util.Serialization;

/**
 * The bean implementation class for user's preferences management.
 * <br>
 * @see zenvizo.server.system.jwt.JWTPrefManagement
 */
public class JWTPrefManagementEJB extends JWTManagementEJB {

	/**
	 * Retrieves the user's preferences.
	 * If no particular preferences are found, returns the default ones as set within ZENVIZO_JWTUSERS.
	 *
	 * @param user the user name.
	 * @param cnx a connection identifier.
	 * @return an ArrayList of persistent objects.
	 * @throws java.rmi.RemoteException if any communication exception occurs. 
	 */
	public ArrayList read(String user, String cnx) throws WrongArgumentException, RemoteException {
		byte[] buff = null;
		ArrayList l = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = connection.prepareStatement(
			        "select PREF from ZENVIZO_JWTPREF where USERNAME=? and CNX=?");
			ps.setString(1, user);
			ps.setString(2, cnx);
			rs = ps.executeQuery();
			if (rs.next()) {
				buff = rs.getBytes(1);
				rs.close();
				ps.close();
				if (buff != null) {
					try {
						l = (ArrayList) Serialization.
						      getBufferedObject(buff);
						return l;
					} catch (Exception e) { e.printStackTrace(); }
				}
			}

			rs.close();
			ps.close();
			try {
				ps = connection.prepareStatement(
				        "select SEROBJECT from ZENVIZO_JWTUSERS where USERNAME=?");
				ps.setString(1, user);
				rs = ps.executeQuery();
				if (rs.next()) {
						if ((buff = rs.getBytes(1)) != null) {
						final Object[] parts =
						      (Object[]) Serialization.getBufferedObject(buff);
						l = (ArrayList) parts[1];
					}
				}
				rs.close();
				ps.close();
				return l;
			} catch (Exception e) {
				throw new RemoteException("Error reading preferences of user=" + user +
				      " cnx=" + cnx, e);
			}
		} catch (SQLException e) {
			throw new RemoteException("Error reading preferences of user=" + user +
			      " cnx=" + cnx, e);
		} finally {
			closeQuietly(rs, ps);
		}
		
	}

	/**
	 * This method writes the user's preferences in a specific table.
	 *
	 * @param user the user name.
	 * @param cnx a connection identifier.
	 * @param pref an ArrayList of persistent object that needs to be saved
	 *        as user's preferences.
	 * @throws java.rmi.RemoteException if any communication exception occurs.
	 */
	public void write(String user, String cnx, ArrayList pref)
	        throws RemoteException {
		byte[] buff = null;
		try {
			buff = Serialization.getByteBuffer(pref);
		} catch (IOException e) {
			throw new RemoteException("Error serializing preferences of user=" + user +
			      " cnx=" + cnx, e);
		}

		try {
			PreparedStatement ps = connection.prepareStatement(
			"select OID from ZENVIZO_JWTPREF where USERNAME=? and CNX=?");
			ps.setString(1, user);
			ps.setString(2, cnx);
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) {
				ps.close();
				ps = connection.prepareStatement(
				"insert into ZENVIZO_JWTPREF values(?,?,?,?)");
				ps.setString(1, user + ":" + cnx + ":" +
				       System.currentTimeMillis());
				ps.setString(2, user);
				ps.setString(3, cnx);
				ps.setBytes(4, buff);
			} else {
				String oid = rs.getString(1);
				rs.close();
				ps.close();
				ps = connection.prepareStatement(
				"update ZENVIZO_JWTPREF set PREF=? where OID=?");
				ps.setBytes(1, buff);
				ps.setString(2, oid);
			}
			ps.executeUpdate();
			ps.close();

			if (!connection.getAutoCommit())
				connection.commit();

		} catch (SQLException e) {
			System.err.println("Error fetching user=" + user +
			      " cnx=" + cnx);
			throw new RemoteException("Error writing preferences of user=" + user +
			      " cnx=" + cnx, e);
		}
	}

	private static void closeQuietly(ResultSet rs, PreparedStatement ps) {
		try {
			if (rs != null) rs.close();
		} catch (SQLException e) { e.printStackTrace(); }
		try {
			if (ps != null) ps.close();
		} catch (SQLException e) { e.printStackTrace(); }
	}
}

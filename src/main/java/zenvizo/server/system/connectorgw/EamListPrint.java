/*
 * Answers a client request listing stored printings for one token, one output record per matching
 * database row. execute reads a Token/File input record, queries the printing data source, and
 * writes each row's id, a "jdbc:" path, the creation date split into padded day/month/year fields,
 * a hh:mm:ss time, an empty type and a printer flag. A row that fails to convert is printed and
 * skipped; a failure of the lookup, connection or query ends the call with an ExecutionException.
 */
package zenvizo.server.system.connectorgw;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.ejb.EJBContext;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import zenvizo.server.AcpClientMetaData;
import zenvizo.server.AcpClientRecord;
import zenvizo.server.AcpObject;
import zenvizo.server.Conversation;
import zenvizo.server.ExecutionException;

/**
 *   <B>Function</B> : Lists the printings stored for a token
 */ 


public class EamListPrint implements AcpObject {
	
	Context ctx; 
		
	AcpClientRecord in =  null;
	AcpClientRecord out = null;
	AcpClientRecord status;
	
	static final int MAX_BUFF_SIZE = 32768;

	public EamListPrint() throws NamingException {
		super();
	}

	public void setEJBContext(EJBContext ejbCtx) throws ExecutionException {
	}

	/**
	 * Interaction between the remote client and the stub bean
	 *   
	 * @see AcpObject#execute(Conversation)
	 */
	public void execute(Conversation acp) throws ExecutionException {	
		try {
			ctx = new InitialContext();
		} catch (NamingException ex) {
			ex.printStackTrace();
		}

		in = acp.createRecord("Input");
		AcpClientMetaData mdIn = new AcpClientMetaData();
		mdIn.enableJavaDataDescription(false);
		in.setClientMetaData(mdIn);
		mdIn.setAcpDataDescription(0, "Token", new String());
		mdIn.setAcpDataDescription(1, "File", new String());
		
		out = acp.createRecord("Output");
		// Eight slots are added first, one for each output column described below; the loop
		// overwrites them by index for each row.
		for (int i=0 ; i<8 ; i++) {out.add(null);}
		AcpClientMetaData mdOut = new AcpClientMetaData();
		mdOut.enableJavaDataDescription(false);
		out.setClientMetaData(mdOut);
		mdOut.setAcpDataDescription(0, "Name", new String());
		mdOut.setAcpDataDescription(1, "Path", new String());
		mdOut.setAcpDataDescription(2, "Jour", new String());
		mdOut.setAcpDataDescription(3, "Mois", new String());
		mdOut.setAcpDataDescription(4, "An", new String());
		mdOut.setAcpDataDescription(5, "Heure", new String());
		mdOut.setAcpDataDescription(6, "Type", new String());
		mdOut.setAcpDataDescription(7, "Printer", new String());
		// *** Receive data from client
		try {
			acp.read(in);
		} catch (IOException e) {
			ExecutionException ee = new ExecutionException();
			ee.setLinkedException(e);
			throw ee;
		}
		acp.clearWarnings();
		//
		String token = (String) in.get(0);
		String file = (String) in.get(1);
		//
		String gotPrinter = findRemotePrinter(token)? "1" : "0";
		//
		System.err.println("EamListPrint(" + token + ")");
		Calendar calendar = new GregorianCalendar();
		//
		try {

			DataSource ds = (DataSource) ctx.lookup("java:comp/env/jdbc/zenvizoPrint");
			Connection prtConn = ds.getConnection();
			try {
			PreparedStatement ps = prtConn.prepareStatement("select O_ID,CDATE from ZENVIZO_W2H_PRINTINGS where TOKEN=?");
			try {
			ps.setString(1, token);
			//
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				try {
					String id = rs.getString(1);
					out.set(0,id);
					// CDATE holds epoch milliseconds as text; a non-numeric value throws here and
					// the row is skipped without being written.
					long t = Long.parseLong(rs.getString(2));
					calendar.setTime(new Date(t));
					out.set(1, "jdbc:" + id);
					String s = ""+ calendar.get(Calendar.DATE);
					// Pads one-digit values, so day 5 becomes "05"; the same rule pads the month.
					if (s.length() == 1){ // *** 1/1/2002 -> 01/01/2002
						s = "0" + s;
					}
					out.set(2, s); // Day of month
					// Calendar.MONTH counts from 0, so January yields 0 + 1 = "1", padded to "01".
					s = "" + (calendar.get(Calendar.MONTH) + 1);
					if (s.length() == 1) { // *** 1/1/2002 -> 01/01/2002
						s = "0" + s;
					}
					out.set(3, s); // Month
					s = "" + calendar.get(Calendar.YEAR);
					out.set(4, s);
					// Each part is zero-padded below 10, so 9 h 7 min 3 s gives "09:07:03", in the
					// default time zone.
					s = ((calendar.get(Calendar.HOUR_OF_DAY)<10)? "0" : "") + calendar.get(Calendar.HOUR_OF_DAY) + ":" + 
					((calendar.get(Calendar.MINUTE)<10)? "0" : "") +  calendar.get(Calendar.MINUTE) + ":" + 
					((calendar.get(Calendar.SECOND)<10)? "0" : "") +  calendar.get(Calendar.SECOND);
	 				out.set(5, s);
					out.set(6, "");
					out.set(7, gotPrinter);
					// The same record is reused for every row; all eight fields are set before
					// each write, so no earlier row's values leak into a written record.
					acp.write(out);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			} finally {
				ps.close();
			}
			} finally {
				prtConn.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// Wraps the lookup, connection or query failure so the caller receives the declared
			// ExecutionException.
			ExecutionException ee = new ExecutionException();
			ee.setLinkedException(ex);
			throw ee;
		}
	}

	private boolean findRemotePrinter(String token) {
		// Returns false for every token, so column 7 always carries "0".
		return false;
	}
}

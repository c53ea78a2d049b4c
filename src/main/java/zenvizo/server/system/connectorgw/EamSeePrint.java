package zenvizo.server.system.connectorgw;

import java.io.IOException;

import javax.ejb.EJBContext;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import zenvizo.server.AcpClientMetaData;
import zenvizo.server.AcpClientRecord;
import zenvizo.server.AcpObject;
import zenvizo.server.Conversation;
import zenvizo.server.ExecutionException;
import zenvizo.web2host.Printings;

/**
 * This protocol stub provides access to printing on the printing server
 * 
 * W: one ACP record
 *    field 0 : Printing name
 *    field 1 : Format
 *    field 2 : Token
 *    field 3 : Non empty if you want to delete this printing => field 0 must be supplied
 *    field 4 : Non empty if you want to print     this printing
 * 
 * R: printing content = file content as a string !!!
 *    or, when printing, the command status ("OK" / "KO")
 */ 

public class EamSeePrint extends Printings implements AcpObject {

	Context ctx; 
	
	AcpClientRecord in =  null;
	AcpClientRecord out = null;
	AcpClientRecord status;
	
	static final int MAX_BUFF_SIZE = 32768;

	public EamSeePrint() throws NamingException {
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
		mdIn.setAcpDataDescription(0, "Name", new String(), 256, null);
		mdIn.setAcpDataDescription(1, "Format", new String(), 16, null);
		mdIn.setAcpDataDescription(2, "Token", new String(), 32, null);
		mdIn.setAcpDataDescription(3, "Delete", new String(), 1, null);
		mdIn.setAcpDataDescription(4, "Print", new String(), 1, null);
		
		out = acp.createRecord("Output");
		out.add(null);
		AcpClientMetaData mdOut = new AcpClientMetaData();
		mdOut.enableJavaDataDescription(false);
		out.setClientMetaData(mdOut);
		mdOut.setAcpDataDescription(0, "Line", new String(), MAX_BUFF_SIZE, null);
		// *** Receive data from client
		try {
			acp.read(in);
		} catch (IOException e) {
			e.printStackTrace();
			ExecutionException ee = new ExecutionException();
			ee.setLinkedException(e);
			throw ee;
		}
		acp.clearWarnings();
		//
		String name   = (String) in.get(0);
		String format = (String) in.get(1);
		String token  = (String) in.get(2);
		String delete = (String) in.get(3);
		String print  = (String) in.get(4);
		if (delete != null && delete.length() != 0 && name != null && name.length() != 0) {
			// *** Remove the caller's printing (its token's) in printing server
			removePrintings(token, null, name);
			return;
		}
		if (print != null && print.length() != 0) {
			// *** Print in local printer
			String user;
			try {
				if ((user = findRemotePrinter(token)) != null) {
					try {
						String printCommand = (String) ctx.lookup("java:/comp/env/printCommand");
						java.util.List<String> cmd = new java.util.ArrayList<String>();
						java.util.StringTokenizer tokens = new java.util.StringTokenizer(String.valueOf(printCommand));
						while (tokens.hasMoreTokens()) {
							cmd.add(tokens.nextToken());
						}
						// name and user are passed as single arguments so they cannot add options
						cmd.add(String.valueOf(name));
						cmd.add(user);
						java.lang.Runtime.getRuntime().exec(cmd.toArray(new String[0]));
						out.set(0, "OK");
					} catch (javax.naming.NamingException e) {
						e.printStackTrace();
						out.set(0, "KO");
					}
				} else {
					out.set(0, "KO");
				}
				acp.write(out);
			} catch (IOException e) {
				e.printStackTrace();
				ExecutionException ee = new ExecutionException();
				ee.setLinkedException(e);
				throw ee;
			}
			return;
		}
		//
		status = acp.createInfoRecord(0, "$MIME=text/plain");
		//
		try {
			acp.write(status); // *** Initiate flow to client
			acp.clearWarnings();
			//
			String content = getPrint(token, name);
			out.set(0, content);
			acp.write(out);
			acp.clearWarnings();
		} catch (IOException e) {
			e.printStackTrace();
			ExecutionException ee = new ExecutionException();
			ee.setLinkedException(e);
			throw ee;
		}
	}

	private String findRemotePrinter(String token) {
		return null;
	}
}

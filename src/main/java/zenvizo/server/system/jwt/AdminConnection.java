/*
 * Command-line tool that administers terminal connection definitions on a remote
 * JWTConnectionManagement bean. It looks up the home at an RMI URL, opens a bean session, builds a
 * caller JWTUser from the given user and password, and runs one operation, passing that caller to
 * every remote call. Trigger and key-binding changes delete and recreate the whole connection
 * rather than calling updateConnection. Failures inside an operation print only their class and
 * message, and the session is removed afterwards.
 */
package zenvizo.server.system.jwt;

import java.rmi.Naming;
import java.util.ArrayList;

import javax.ejb.CreateException;

import zenvizo.connector.data.ScreenQualifier;
import zenvizo.transaction.TxContext;
import zenvizo.util.Serialization;
import zenvizo.util.StringParser;

public class AdminConnection {
public static void main(String[] args) throws Exception{
	// Pause in seconds between the delete and the recreate in setTrig and setKB.
	int to=5;
	if(args.length<4){
		System.out.println("usage: AdminConnection url user password operation [param]");
		System.out.println("Supported operations are:");
		System.out.println("   get name : get a JWTConnection");
		System.out.println("   list : list all JWTConnection (TerminalGW services)");
		System.out.println("   create name url [device][screen][charset][isAs400][readSpacing][maxCnx][toWait][waitCnx] : creates a new JWTConnection");
		System.out.println("   delete name : deletes a JWTConnection");
		System.out.println("   setTrig name req+formula+act+param+[sq_name] : add trigger to a JWTConnection");
		System.out.println("   setKB a:b [a2:b2] : add key binding to a JWTConnection");
		return;
	}

	// A lone "-" means an empty argument, so "-" as url selects the default RMI URL, and "-" for
	// device, screen or charset in create leaves that field unset.
	for(int i=0;i<args.length;i++)
		if(args[i].equals("-")) args[i]="";

	String  rmiUrl = args[0];
	if(rmiUrl.equals("")) rmiUrl = "rmi://localhost/JWTConnection";
	String user = args[1];
	String password = args[2];
	String cmd = args[3];

	TxContext ctx = new TxContext();
    ctx.setUser("admin");
    ctx.setPassword("admin");

    JWTConnectionManagementHome home = (JWTConnectionManagementHome) 
			Naming.lookup(rmiUrl);
		
	// Privilege 0 is given here, and the caller is built locally rather than fetched from the
	// server.
	JWTUser caller = new JWTUser(user,password,0);

	JWTConnectionManagement ejb;
	try{
 	 	ejb = home.create();
	}catch(CreateException e){
		System.err.println(e.getMessage());
		e.printStackTrace();
		return;
	}

	try{
		if(cmd.equals("list")){
			ArrayList l = ejb.listConnection(caller);
			for(int i=0;l!=null && i<l.size();i++)
				System.out.println(l.get(i));
		}
		else if(cmd.equals("get")){
			// Operations that read args[4] need a fifth argument; without it the index exception
			// reaches the outer catch.
			JWTConnection cnx = ejb.getConnection(caller,args[4]);
			System.out.println(cnx.toString());
		}
		else if(cmd.equals("setTrig")){
				ArrayList list = new ArrayList();
				// Each argument after the name is one trigger, e.g. "3+Login+1+x" gives request 3,
				// formula contains("Login")>0, action 1 and param "x". Fewer tokens leave later
				// fields unset, and a non-numeric request or action aborts before the connection
				// is touched.
				for(int i=5;i<args.length;i++){
             		StringParser sp = new StringParser(args[i], "+");
					Trigger tr = new Trigger();
             		for(int j=0; j<5 && sp.hasMoreTokens();j++){
						switch(j){
							case 0: tr.setRequest(Integer.parseInt(sp.nextToken())); break;
							case 1: tr.setFormula("contains(\""+sp.nextToken()+"\")>0"); break;
							case 2: tr.setAction(Integer.parseInt(sp.nextToken())); break;
							case 3: tr.setParam(sp.nextToken()); break;
							// The token is passed to Serialization.readObject, whose result must
							// be a ScreenQualifier or the cast fails.
							case 4: { ScreenQualifier sq = (ScreenQualifier)Serialization.readObject(
									sp.nextToken());
								  tr.setSQ(sq);
								  break; }
						}
					}
					list.add(tr);
				}
				Trigger[] tl = new Trigger[list.size()];
				for(int i=0;i<tl.length;i++) tl[i] = (Trigger)list.get(i);
				// The connection is read, deleted, then recreated with the new triggers, with a
				// pause of to seconds (5 s) between delete and create. If create throws, the
				// original connection is recreated.
				JWTConnection cnx = ejb.getConnection(caller,args[4]);
				JWTConnection orig = ejb.getConnection(caller,args[4]);
				ejb.deleteConnection(caller,args[4]);
				cnx.setTrigger(tl);
				Thread.sleep(to*1000);
				try{
					ejb.createConnection(caller,cnx);
				}catch(Exception e){
					ejb.createConnection(caller,orig);
					throw e;
				}
		}
		else if(cmd.equals("setKB")){
				// Same sequence as setTrig: cnx gets the change, and orig is kept for the fallback
				// create.
				JWTConnection cnx = ejb.getConnection(caller,args[4]);
				JWTConnection orig = ejb.getConnection(caller,args[4]);
				ejb.deleteConnection(caller,args[4]);
				// Arguments from index 5 on become the key bindings, e.g. "a:b"; with none, the
				// connection gets an empty array.
				String[] str = new String[args.length -5];
				for(int i=0;i<str.length;i++) str[i] = args[i+5];
				cnx.setKeyBinding(str);
				Thread.sleep(to*1000);
				try{
					ejb.createConnection(caller,cnx);
				}catch(Exception e){
					ejb.createConnection(caller,orig);
					throw e;
				}
		}
		else if(cmd.equals("create")){
			String name = "";
			String url = "";
			String device = "";
			String screen = "";
			String charset = "";
			boolean isAs400 = false;
			int readSpacing = 500;
			int maxcnx=1;
			int toWait=100;
			int waitCnx=60000;
			int i=4;
			// The first missing or unparsable argument ends reading and keeps the remaining
			// defaults, so "create s1 u" sets only name and url, and a bad readSpacing also leaves
			// maxCnx, toWait and waitCnx at their defaults.
			try{
				name = args[i++];
				url = args[i++];
				device = args[i++];
				screen = args[i++];
				charset = args[i++];
				isAs400 = new Boolean(args[i++]).booleanValue();
				readSpacing = Integer.parseInt(args[i++]);
				maxcnx = Integer.parseInt(args[i++]);
				toWait = Integer.parseInt(args[i++]);
				waitCnx = Integer.parseInt(args[i++]);
			}catch(Exception e){}

			JWTConnection cnx = new JWTConnection(name);
			cnx.setUrl(url);			
			if(device.length()!=0) cnx.setDevice(device);			
			if(screen.length()!=0) cnx.setScreen(screen);
			if(charset.length()!=0) cnx.setCharset(charset);
			if(isAs400) cnx.setKeymap(
				"zenvizo.connector.convert.keys.as400.ser");			

			cnx.setReadSpacing(readSpacing);
			cnx.setMaxcnx(maxcnx);
			// toWait is always set, so unless it is given the connection gets 100 rather than
			// JWTConnection's own default of 500.
			cnx.setTimeoutWait(toWait);
			cnx.setWaitConnection(waitCnx);
			ejb.createConnection(caller,cnx);
		}
		else if(cmd.equals("delete")){
			ejb.deleteConnection(caller,args[4]);
		}
		else System.out.println("unsupported operation");

	}catch(Exception e){
		System.err.println(e.getClass().getName()+": "+e.getMessage());
	}

	ejb.remove();
	}

}

package zenvizo.server.system.jwt;

import java.rmi.Naming;
import java.util.ArrayList;

import javax.ejb.CreateException;

import zenvizo.transaction.TxContext;
import zenvizo.util.StringParser;

public class AdminUser {
public static void main(String[] args) throws Exception{
	JWTUser caller=null;
	if(args.length<4){
		System.out.println("usage: AdminUser user password operation [param]");
		System.out.println("Supported operations are:");
		System.out.println("	get : get its own JWTUser");
		System.out.println("	list : list all the JWTUser");
		System.out.println("	create name pass priv [cnx1,cnx2...] : creates a new JWTUser");
		System.out.println("	update name pass priv date cnx1,cnx2,cnx3 : update a JWTUser");
		System.out.println("	delete name date : deletes a JWTUser");
		System.out.println("	passwd name pass date : change JWTUser password");
		System.out.println("	pref name pass date pref1,pref2,...: change JWTUser default preferences");
		return;
	}
	String	rmiUrl	= args[0];
	if(rmiUrl.equals("")) rmiUrl = "rmi://localhost/JWTUsers";
	String user = args[1];
	String password = args[2];
	String cmd = args[3];

	TxContext ctx = new TxContext();
    ctx.setUser("admin");
    ctx.setPassword("admin");

    JWTUserManagementHome home = (JWTUserManagementHome) 
			Naming.lookup(rmiUrl);
		
	JWTUserManagement ejb;
	try{
 	 	ejb = home.create();
	}catch(CreateException e){
		System.err.println(e.getMessage());
		return;
	}
	try{
		if(cmd.equals("get")){
			JWTUser ju = ejb.getUser(user,password);
			System.out.println(ju.toString());
		}
		else if(cmd.equals("list")){
			// Unlike AdminConnection, the caller object comes from the server rather than being
			// built locally.
			caller = ejb.getUser(user,password);
			JWTUser[] list = ejb.listUsers(caller);
			for(int i=0;i<list.length;i++)
				System.out.println(list[i].toString());
		}
		else if(cmd.equals("create")){
			String n = args[4];
			String p = args[5];
			int pri = Integer.parseInt(args[6]);
			JWTUser ju = new JWTUser(n,p,pri);
			// Argument 7 is an optional comma list of connection names, e.g. "s1,s2" gives [s1,
			// s2]. Argument 8, the default preferences, can only be given after argument 7.
			if(args.length>7){
				StringParser sp = new StringParser(args[7], ",");
				ArrayList l = new ArrayList();
				while(sp.hasMoreTokens())
					l.add(sp.nextToken());
				ju.setConnections(l);
			}
			if(args.length>8){
        	        	StringParser sp = new StringParser(args[8], ",");
	                	ArrayList l = new ArrayList();
                                while(sp.hasMoreTokens())
                                        l.add(sp.nextToken());
	                        ju.setDefaultUserPref(l);
			}
			caller = ejb.getUser(user,password);
			ejb.createUser(caller,ju);
		}
		else if(cmd.equals("delete")){
			String n = args[4];
			// Only the name and the date from args[5] come from the command line; password and
			// privilege are fixed values.
			String p = "xxx";
			int pri = 0;
			JWTUser ju = new JWTUser(n,p,pri);
			ju.setDate(args[5]);
			caller = ejb.getUser(user,password);
			ejb.deleteUser(caller,ju);
		}
		else if(cmd.equals("update")){
			String n = args[4];
			String p = args[5];
			int pri = Integer.parseInt(args[6]);
			JWTUser ju = new JWTUser(n,p,pri);
			ju.setDate(args[7]);
			// update needs all nine arguments, ending with the comma list of connections; fewer
			// throws an index exception that the catch below handles.
			StringParser sp = new StringParser(args[8], ",");
			ArrayList l = new ArrayList();
			while(sp.hasMoreTokens())
				l.add(sp.nextToken());
			ju.setConnections(l);
			caller = ejb.getUser(user,password);
			ejb.updateUser(caller,ju);
		}
		else if(cmd.equals("passwd")){
			String n = args[4];
			String p = args[5];
			// passwd sends privilege 0; only the name, the new password and the date come from the
			// arguments.
			JWTUser ju = new JWTUser(n,p,0);
			ju.setDate(args[6]);
			caller = ejb.getUser(user,password);
			ejb.changeUserPassword(caller,ju);
		}
		else if(cmd.equals("pref")){
			String n = args[4];
			String p = args[5];
			JWTUser ju = new JWTUser(n,p,0);
			ju.setDate(args[6]);
			StringParser sp = new StringParser(args[7], ",");
			ArrayList l = new ArrayList();
			while(sp.hasMoreTokens())
				l.add(sp.nextToken());
			ju.setDefaultUserPref(l);
			caller = ejb.getUser(user,password);
			ejb.changeDefaultPreferences(caller,ju);
		}
		else System.out.println("unsupported operation");
	}catch(Exception e){
		e.printStackTrace();
		System.err.println(e.getMessage());
	}
	ejb.remove();
}
}

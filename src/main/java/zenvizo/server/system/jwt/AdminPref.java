package zenvizo.server.system.jwt;

import java.rmi.Naming;
import java.util.ArrayList;

import javax.ejb.CreateException;

import zenvizo.transaction.TxContext;

public class AdminPref {
public static void main(String[] args) throws Exception{
	if(args.length<4){
		System.out.println("usage: AdminPref user cnx");
		System.out.println("Supported operations are:");
		System.out.println("	get : get its own preferences");
		return;
	}
	String  rmiUrl = args[0];
	if(rmiUrl.equals("")) rmiUrl = "rmi://localhost/JWTUsers";
	String user = args[1];
	String cnx = args[2];
	String cmd = args[3];

	TxContext ctx = new TxContext();
    ctx.setUser("admin");
    ctx.setPassword("admin");

    JWTPrefManagementHome home = (JWTPrefManagementHome) 
			Naming.lookup(rmiUrl);
		
	JWTPrefManagement ejb;
	try{
 	 	ejb = home.create();
	}catch(CreateException e){
		System.err.println(e.getMessage());
		return;
	}
	try{
		if(cmd.equals("get")){
			ArrayList l = ejb.read(user,cnx);
			for(int i=0;i<l.size();i++){
				// Each entry is a String[] printed joined with "=", so {"font","12"} prints as
				// font=12. A null list throws inside the try, and only the message is printed.
				String[] p = (String[])l.get(i);
				for(int j=0;j<p.length;j++){
					System.out.print(p[j]);
					if(j<p.length-1) System.out.print("=");
				}
				System.out.println();
			}
		}
		else System.out.println("unsupported operation");
	}catch(Exception e){
		System.err.println(e.getMessage());
	}

	ejb.remove();
}
}

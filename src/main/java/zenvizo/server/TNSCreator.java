/*
 * Daemon thread named "COS-TNS" that starts a CORBA transient name server by calling a name-server
 * class's static main with -ORBInitialPort and the port. Without a class name it loads the first
 * class from cosClasses that can be found. If no class loads, or main throws, a naming.tns-error
 * record with type and port goes to the log writer.
 */
package zenvizo.server;

import java.io.PrintWriter;
import java.lang.reflect.Method;

import zenvizo.util.LogRecord;

class TNSCreator extends Thread {
	int port;
	PrintWriter logWriter;
	LogRecord logRecord;
	String tnsClass;

	/**
	 * Candidates are tried in this order and the first that loads wins.
	 */
	static final String[] cosClasses = {
		"com.sun.corba.ee.impl.naming.cosnaming.TransientNameServer",
		"com.ibm.corba.CosNaming.TransientNameServer",
		"com.sun.CosNaming.TransientNameServer"
	};

	TNSCreator(int portNum, String clsName, PrintWriter logOut) {
		port = portNum;
		tnsClass = clsName;
		logWriter = logOut;
		logRecord = Manager.getInstance().getLogRecord();
		setName("COS-TNS");
		// As a daemon, this thread does not keep the JVM running.
		setDaemon(true);
	}

	public void run() {
		String[] args = new String[2];
		args[0] = "-ORBInitialPort";
		args[1] = Integer.toString(port);
		Class tns = null;
		// A given class name that fails to load is not retried against cosClasses.
		if (tnsClass == null) {
			int i = 0;
			while (i < cosClasses.length) {
				try {
					tns = Class.forName(cosClasses[i]);
					break;
				}
				catch (Exception x) {
					i++;
				}
			}
		}
		else {
			try {
				tns = Class.forName(tnsClass);
			}
			catch (Exception x) { }
		}
		if (tns == null) {
			logRecord.fill("error", "naming.tns-error");
			logRecord.addField("type", "iiop");
			logRecord.addField("port", Integer.toString(port));
			logWriter.print(logRecord);
			logWriter.flush();
			return;
		}
		try {
			Class[] ac = new Class[1];
			// args.getClass() is String[].class, which matches the signature main(String[]).
			ac[0] = args.getClass();
			Method main = tns.getMethod("main", ac);
			Object[] at = new Object[1];
			at[0] = args;
			// The target is null because main is static, and this thread stays in the call for as
			// long as main runs.
			main.invoke(null, at);
		}
		catch (Exception x) {
			logRecord.fill("error", "naming.tns-error");
			logRecord.addField("type", "iiop");
			logRecord.addField("port", Integer.toString(port));
			logRecord.setError(x);
			logWriter.print(logRecord);
			logWriter.flush();
		}
	}
}

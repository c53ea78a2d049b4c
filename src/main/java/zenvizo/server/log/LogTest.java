/*
 * Looks up a LogDispatcher over RMI, at the first argument or a default URL, and registers an
 * exported LogClientImpl as its listener.
 */
package zenvizo.server.log;

import java.rmi.Naming;

public class LogTest {

	public static void main(String args[]) throws Exception {
		String url="rmi://localhost:1099/ZenvizoLog";
		if( args.length > 0 ) url=args[0];
		LogDispatcher log;

		log = (LogDispatcher)Naming.lookup(url);

		LogClientImpl lc=new LogClientImpl();
		lc.export(true);
		log.addLogListener(lc);
	}
}

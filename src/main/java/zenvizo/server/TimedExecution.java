/*
 * RmiExecution with an empty unexport and a null client host, used for session handlers.
 */
package zenvizo.server;

import java.net.InetAddress;

public class TimedExecution extends RmiExecution {
	protected TimedExecution() {
	}

	void unexport() {
	}

	InetAddress getClientHost() {
		return null;
	}
}

/*
 * MessageEndpointExecution built from the RtMessageDriven that the Manager holds under the
 * handler's object name.
 */
package zenvizo.server;

import zenvizo.server.deploy.runtime.RtMessageDriven;

public class TimedMDBExecution extends MessageEndpointExecution {
	TimedMDBExecution(Object hand) throws Exception {
		super((RtMessageDriven)Manager.getInstance().getRtServerObject(Container.getObjectName(hand)));
	}
}

package zenvizo.superviser;

import zenvizo.jms.gw.EndpointDefinition;
import zenvizo.jms.gw.FtpEndpointDefinition;
import zenvizo.jms.gw.HttpEndpointDefinition;
import zenvizo.jms.gw.MailEndpointDefinition;
import zenvizo.jms.gw.QueueEndpointDefinition;
import zenvizo.jms.gw.SmbEndpointDefinition;
import zenvizo.jms.gw.TopicEndpointDefinition;

/**
 * The gateway feeding a destination (way 1) or fed by it (way 2); its JNDI name is the URL of
 * the other end.
 */
public class GatewayCell extends ResourceCell {
	public static final int QUEUE=1;
	public static final int TOPIC=2;
	public static final int FTP=3;
	public static final int SMB=4;
	public static final int MAIL=5;
	public static final int HTTP=6;

	/** kind of an endpoint, 0 when unknown */
	public static int computeType(EndpointDefinition ed) {
		if(ed instanceof QueueEndpointDefinition) return QUEUE;
		if(ed instanceof TopicEndpointDefinition) return TOPIC;
		if(ed instanceof FtpEndpointDefinition) return FTP;
		if(ed instanceof SmbEndpointDefinition) return SMB;
		if(ed instanceof MailEndpointDefinition) return MAIL;
		if(ed instanceof HttpEndpointDefinition) return HTTP;
		return 0;
	}
}

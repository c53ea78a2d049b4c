package zenvizo.jms.gw;

/**
 * An HTTP endpoint. Read side: the messages are posted to the broker's HTTP port under
 * <code>/&lt;gateway name&gt;</code> (such gateways are kept by {@link HttpGwUtil}); write side:
 * each message body is posted to the url.
 */
public class HttpEndpointDefinition extends EndpointDefinition {

    static final long serialVersionUID = -7811262447212998016L;

    public HttpEndpointDefinition() {
    }
}

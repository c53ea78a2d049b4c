package zenvizo.jms.gw;

/**
 * A queue of a file broker. The url names the broker as <code>rmi://host:port/name</code>; an empty
 * url means the local broker.
 */
public class QueueEndpointDefinition extends EndpointDefinition {

    static final long serialVersionUID = -2465049907913526170L;

    String queueName;

    public QueueEndpointDefinition() {
    }

    public void setQueueName(String s) {
        queueName = s;
    }

    public String getQueueName() {
        return queueName;
    }
}

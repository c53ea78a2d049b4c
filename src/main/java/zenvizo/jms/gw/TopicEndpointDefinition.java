package zenvizo.jms.gw;

/**
 * A topic of a file broker, named like a {@link QueueEndpointDefinition}. Read through a durable
 * subscription named after the gateway.
 */
public class TopicEndpointDefinition extends EndpointDefinition {

    static final long serialVersionUID = 8160263911307431655L;

    String topicName;

    public TopicEndpointDefinition() {
    }

    public void setTopicName(String s) {
        topicName = s;
    }

    public String getTopicName() {
        return topicName;
    }
}

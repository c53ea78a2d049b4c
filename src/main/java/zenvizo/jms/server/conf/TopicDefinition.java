package zenvizo.jms.server.conf;

/**
 * A topic of the file broker: each message goes to every subscriber.
 */
public class TopicDefinition extends DestinationDefinition {

    static final long serialVersionUID = -1807623322913957405L;

    public TopicDefinition() {
    }
}

package zenvizo.jms.server.conf;

/**
 * A queue of the file broker: each message goes to one receiver.
 */
public class QueueDefinition extends DestinationDefinition {

    static final long serialVersionUID = 6902335140587470185L;

    public QueueDefinition() {
    }
}

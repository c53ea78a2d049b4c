package zenvizo.jms.server;

import java.io.Serializable;
import java.util.TreeMap;

import javax.jms.Destination;

/**
 * The control data of one message of a destination, kept in a control file beside the message
 * file: the JMS header fields, the properties and, for a topic, the subscribers the message is
 * for and those that acknowledged it.
 */
public class MessageControl implements Serializable {

    static final long serialVersionUID = -4434431862393390124L;

    String messageClass;
    String messageId;
    long timestamp;
    String correlationId;
    Destination replyTo;
    int deliveryMode;
    String type;
    long expiration;
    int priority;
    int redelivered;
    boolean ready;
    TreeMap<String, Object> properties = new TreeMap<String, Object>();
    /** Subscriber ids of a topic message (D-&lt;hex&gt; durable, T-&lt;hex&gt; not), null for a queue. */
    String[] consumers;
    boolean[] acked;
    /** All slots acknowledged and the file kept (onAcknowledge keep). */
    boolean done;

    /** Connection that sent the message (for no-local subscribers); not kept on restart. */
    transient String origin;
    /** Consumer holding a queue message that was delivered and not acknowledged yet. */
    transient String holder;

    public MessageControl() {
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * @return false while the message is still being written, or once every consumer
     *         acknowledged it.
     */
    public boolean isReady() {
        return ready && !done;
    }

    /**
     * @return whether some consumer still has to acknowledge the message.
     */
    public boolean hasConsumers() {
        if (consumers == null) {
            return holder != null;
        }
        for (int i = 0; i < consumers.length; i++) {
            if (!acked[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return how many times the message was delivered again after a failed consumption.
     */
    public int getRedelivered() {
        return redelivered;
    }

    /**
     * @return time to live in milliseconds, 0 for a message that does not expire.
     */
    public long getTTL() {
        return (expiration == 0) ? 0 : expiration - timestamp;
    }

    /**
     * @return the consumers the message is for, as <code>[id id ...]</code>, or null.
     */
    public String getConsumers() {
        if (consumers == null) {
            return (holder == null) ? null : "[" + holder + "]";
        }
        return list(false);
    }

    /**
     * @return the consumers that acknowledged the message, as <code>[id id ...]</code>, or null.
     */
    public String getConsumersAck() {
        if (consumers == null) {
            return null;
        }
        return list(true);
    }

    String list(boolean ackedOnly) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < consumers.length; i++) {
            if (ackedOnly && !acked[i]) {
                continue;
            }
            sb.append(sb.length() == 0 ? "[" : " ").append(consumers[i]);
        }
        if (sb.length() == 0) {
            return null;
        }
        return sb.append(']').toString();
    }

    /**
     * @return the message properties, name to value.
     */
    public TreeMap getProperties() {
        return properties;
    }

    int slot(String consumer) {
        if (consumers == null) {
            return 0;
        }
        for (int i = 0; i < consumers.length; i++) {
            if (consumers[i].equals(consumer)) {
                return i;
            }
        }
        return -1;
    }

    boolean allAcked() {
        if (consumers == null) {
            return false;
        }
        for (int i = 0; i < acked.length; i++) {
            if (!acked[i]) {
                return false;
            }
        }
        return true;
    }
}

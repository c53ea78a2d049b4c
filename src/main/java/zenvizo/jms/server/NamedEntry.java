package zenvizo.jms.server;

import java.io.File;
import java.io.Serializable;

/**
 * One message of a destination: its file and its control data. A queue message has one consumer
 * slot, a topic message one slot per subscriber it is for.
 */
public class NamedEntry implements Serializable {

    static final long serialVersionUID = 1650221727718458081L;

    /** Names of the states returned by {@link #getState(int)}. */
    public static String[] stateNames = {"ready", "delivered", "acknowledged", "writing"};

    public static final int READY = 0;
    public static final int DELIVERED = 1;
    public static final int ACKNOWLEDGED = 2;
    public static final int WRITING = 3;

    File file;
    MessageControl control;
    /** Delivery tag per consumer slot, 0 when the slot is not delivered. */
    long[] tags;

    NamedEntry(File file, MessageControl control) {
        this.file = file;
        this.control = control;
        tags = new long[(control.consumers == null) ? 1 : control.consumers.length];
    }

    public File getFile() {
        return file;
    }

    public MessageControl getControl() {
        return control;
    }

    public String getName() {
        return file.getName();
    }

    /**
     * @param slot the consumer slot, 0 for a queue message or the first subscriber of a topic
     *        message.
     * @return an index of {@link #stateNames}.
     */
    public int getState(int slot) {
        if (!control.ready) {
            return WRITING;
        }
        if (control.done || (control.acked != null && slot < control.acked.length && control.acked[slot])) {
            return ACKNOWLEDGED;
        }
        if (slot < tags.length && tags[slot] != 0) {
            return DELIVERED;
        }
        return READY;
    }

    /**
     * @return a copy that stays as it is while the broker goes on.
     */
    NamedEntry copy() {
        MessageControl c = new MessageControl();
        c.messageClass = control.messageClass;
        c.messageId = control.messageId;
        c.timestamp = control.timestamp;
        c.correlationId = control.correlationId;
        c.replyTo = control.replyTo;
        c.deliveryMode = control.deliveryMode;
        c.type = control.type;
        c.expiration = control.expiration;
        c.priority = control.priority;
        c.redelivered = control.redelivered;
        c.ready = control.ready;
        c.done = control.done;
        c.properties = new java.util.TreeMap<String, Object>(control.properties);
        c.consumers = (control.consumers == null) ? null : control.consumers.clone();
        c.acked = (control.acked == null) ? null : control.acked.clone();
        c.holder = control.holder;
        NamedEntry e = new NamedEntry(file, c);
        e.tags = tags.clone();
        return e;
    }

    public String toString() {
        return file.getName() + "[" + stateNames[getState(0)] + "]";
    }
}

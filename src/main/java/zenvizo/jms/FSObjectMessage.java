package zenvizo.jms;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;

/**
 * An object message. Its file holds the serialized object (a mail gateway entry is thus a plain
 * serialized {@link MailMessage}). The object is read back with the thread's context class
 * loader, once.
 */
public class FSObjectMessage extends FSMessage implements ObjectMessage {

    static final long serialVersionUID = 5601519567437049571L;

    byte[] data;
    transient Serializable object;
    transient boolean read;

    public FSObjectMessage() {
    }

    public void setObject(Serializable o) throws JMSException {
        checkWrite();
        data = (o == null) ? null : serialize(o);
        object = null;
        read = false;
    }

    public Serializable getObject() throws JMSException {
        if (!read) {
            object = (Serializable)deserialize(data);
            read = true;
        }
        return object;
    }

    public byte[] getBodyBytes() throws JMSException {
        return data;
    }

    public void setBodyBytes(byte[] b) throws JMSException {
        data = b;
        object = null;
        read = false;
    }
}

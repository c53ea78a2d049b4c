package zenvizo.jms;

import java.nio.charset.Charset;

import javax.jms.JMSException;
import javax.jms.TextMessage;

/**
 * A text message. Its file holds the text in the platform encoding, as text files put into a
 * destination folder do.
 */
public class FSTextMessage extends FSMessage implements TextMessage {

    static final long serialVersionUID = -8152287434370012957L;

    String text;

    public FSTextMessage() {
    }

    public void setText(String s) throws JMSException {
        checkWrite();
        text = s;
    }

    public String getText() throws JMSException {
        return text;
    }

    public byte[] getBodyBytes() throws JMSException {
        return (text == null) ? null : text.getBytes(Charset.defaultCharset());
    }

    public void setBodyBytes(byte[] b) throws JMSException {
        text = (b == null) ? null : new String(b, Charset.defaultCharset());
    }
}

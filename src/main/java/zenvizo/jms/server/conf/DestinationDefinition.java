package zenvizo.jms.server.conf;

import java.io.Serializable;

/**
 * A destination of the file broker, as written in jeefs.xml.
 * <ul>
 * <li>name: the broker name of the destination.</li>
 * <li>path: the folder that holds the message files; may hold <code>${...}</code> system
 * properties. Without a path the files are kept in the destination's own folder under the
 * broker's work path. Files put into the path by other programs become messages once complete
 * (see {@link WriteComplete}).</li>
 * <li>messageClass: the class of the messages made from files, e.g.
 * <code>zenvizo.jms.FSTextMessage</code>; anything else gives bytes messages.</li>
 * <li>outputOnly: messages sent to it are written as files into the path and nobody receives
 * them.</li>
 * <li>onAcknowledge: what becomes of the file of an acknowledged message: <code>keep</code>,
 * <code>discard</code> (the default), <code>file:&lt;folder&gt;</code> or
 * <code>backup=&lt;folder&gt;</code> (moved into that folder).</li>
 * </ul>
 */
public class DestinationDefinition implements Serializable {

    static final long serialVersionUID = -3321780524511180375L;

    String name;
    String path;
    String messageClass;
    boolean autoEnable = true;
    boolean outputOnly;
    WriteComplete writeComplete;
    String onAcknowledge;

    public DestinationDefinition() {
    }

    public void setName(String s) {
        name = s;
    }

    public String getName() {
        return name;
    }

    public void setPath(String s) {
        path = s;
    }

    public String getPath() {
        return path;
    }

    public void setMessageClass(String s) {
        messageClass = s;
    }

    public String getMessageClass() {
        return messageClass;
    }

    public void setAutoEnable(boolean b) {
        autoEnable = b;
    }

    public boolean getAutoEnable() {
        return autoEnable;
    }

    public void setOutputOnly(boolean b) {
        outputOnly = b;
    }

    public boolean getOutputOnly() {
        return outputOnly;
    }

    public void setWriteComplete(WriteComplete wc) {
        writeComplete = wc;
    }

    public WriteComplete getWriteComplete() {
        return writeComplete;
    }

    public void setOnAcknowledge(String s) {
        onAcknowledge = s;
    }

    public String getOnAcknowledge() {
        return onAcknowledge;
    }

    public String toString() {
        return getClass().getName() + "[" + name + "]";
    }
}

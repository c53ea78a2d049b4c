/*
 * Base message holding the JMS header fields, a sorted property map and read-only flags, plus the
 * value conversions and byte serialization that body subclasses share. Subclasses override
 * getBodyBytes and setBodyBytes to turn their body into bytes and back; here both carry no body.
 * Received messages carry the broker delivery tag and the receiving session. setReadOnly makes
 * them read-only, after which properties and body reject writes until clearProperties or
 * clearBody. The session reference is transient, so a serialized copy has none.
 */
package zenvizo.jms;

import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.TreeMap;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

import zenvizo.util.Serialization;

/**
 * A message of the file broker: the JMS header fields, the properties and, in the subclasses, a
 * body. The broker keeps the body of each message in a file of its own, as given by
 * {@link #getBodyBytes()}, and the other fields beside it.
 */
public class FSMessage implements Message, Serializable {

    static final long serialVersionUID = 3467209581337066224L;

    String messageId;
    long timestamp;
    String correlationId;
    Destination replyTo;
    Destination destination;
    /**
     * New messages default to persistent delivery and the default priority.
     */
    int deliveryMode = DeliveryMode.PERSISTENT;
    boolean redelivered;
    String type;
    long expiration;
    int priority = Message.DEFAULT_PRIORITY;
    /**
     * TreeMap keeps property names sorted, so getPropertyNames lists them in name order.
     */
    TreeMap<String, Object> properties = new TreeMap<String, Object>();
    /**
     * The two read-only flags are set together by setReadOnly and cleared separately by
     * clearProperties and clearBody.
     */
    boolean propertiesReadOnly;
    boolean bodyReadOnly;

    /** Broker delivery tag of a received message, 0 for a message not received. */
    long deliveryTag;
    /** Session that received the message, which acknowledge() goes to. */
    transient FSSession session;

    public FSMessage() {
    }

    // ---------------------------------------------------------------- header

    public String getJMSMessageID() throws JMSException {
        return messageId;
    }

    public void setJMSMessageID(String id) throws JMSException {
        messageId = id;
    }

    public long getJMSTimestamp() throws JMSException {
        return timestamp;
    }

    public void setJMSTimestamp(long t) throws JMSException {
        timestamp = t;
    }

    public byte[] getJMSCorrelationIDAsBytes() throws JMSException {
        if (correlationId == null) {
            return null;
        }
        try {
            // UTF-8 is always supported by the platform, so the checked encoding exception is only
            // wrapped to fit the signature.
            return correlationId.getBytes("UTF-8");
        }
        catch (java.io.UnsupportedEncodingException x) {
            throw new JMSException(x.toString());
        }
    }

    public void setJMSCorrelationIDAsBytes(byte[] id) throws JMSException {
        try {
            correlationId = (id == null) ? null : new String(id, "UTF-8");
        }
        catch (java.io.UnsupportedEncodingException x) {
            throw new JMSException(x.toString());
        }
    }

    public void setJMSCorrelationID(String id) throws JMSException {
        correlationId = id;
    }

    public String getJMSCorrelationID() throws JMSException {
        return correlationId;
    }

    public Destination getJMSReplyTo() throws JMSException {
        return replyTo;
    }

    public void setJMSReplyTo(Destination d) throws JMSException {
        replyTo = d;
    }

    public Destination getJMSDestination() throws JMSException {
        return destination;
    }

    public void setJMSDestination(Destination d) throws JMSException {
        destination = d;
    }

    public int getJMSDeliveryMode() throws JMSException {
        return deliveryMode;
    }

    public void setJMSDeliveryMode(int m) throws JMSException {
        deliveryMode = m;
    }

    public boolean getJMSRedelivered() throws JMSException {
        return redelivered;
    }

    public void setJMSRedelivered(boolean b) throws JMSException {
        redelivered = b;
    }

    public String getJMSType() throws JMSException {
        return type;
    }

    public void setJMSType(String t) throws JMSException {
        type = t;
    }

    public long getJMSExpiration() throws JMSException {
        return expiration;
    }

    public void setJMSExpiration(long e) throws JMSException {
        expiration = e;
    }

    public int getJMSPriority() throws JMSException {
        return priority;
    }

    public void setJMSPriority(int p) throws JMSException {
        priority = p;
    }

    // ---------------------------------------------------------------- properties

    public void clearProperties() throws JMSException {
        properties.clear();
        // Clearing also lifts the read-only state, so a received message's properties can be set
        // again.
        propertiesReadOnly = false;
    }

    public boolean propertyExists(String name) throws JMSException {
        return properties.containsKey(name);
    }

    public boolean getBooleanProperty(String name) throws JMSException {
        return toBoolean(properties.get(name));
    }

    public byte getByteProperty(String name) throws JMSException {
        return toByte(properties.get(name));
    }

    public short getShortProperty(String name) throws JMSException {
        return toShort(properties.get(name));
    }

    public int getIntProperty(String name) throws JMSException {
        return toInt(properties.get(name));
    }

    public long getLongProperty(String name) throws JMSException {
        return toLong(properties.get(name));
    }

    public float getFloatProperty(String name) throws JMSException {
        return toFloat(properties.get(name));
    }

    public double getDoubleProperty(String name) throws JMSException {
        return toDouble(properties.get(name));
    }

    public String getStringProperty(String name) throws JMSException {
        Object o = properties.get(name);
        // Byte arrays and characters are refused as strings; any other value is given in its
        // toString form, for example Integer 7 gives "7".
        if (o instanceof byte[] || o instanceof Character) {
            throw new MessageFormatException(name + ": " + o.getClass().getName());
        }
        return (o == null) ? null : o.toString();
    }

    public Object getObjectProperty(String name) throws JMSException {
        return properties.get(name);
    }

    /**
     * Declared without JMSException: the names are always at hand.
     */
    public Enumeration getPropertyNames() {
        // The names are copied, so the enumeration is not affected by later puts.
        return Collections.enumeration(new java.util.ArrayList<String>(properties.keySet()));
    }

    public void setBooleanProperty(String name, boolean value) throws JMSException {
        putProperty(name, Boolean.valueOf(value));
    }

    public void setByteProperty(String name, byte value) throws JMSException {
        putProperty(name, Byte.valueOf(value));
    }

    public void setShortProperty(String name, short value) throws JMSException {
        putProperty(name, Short.valueOf(value));
    }

    public void setIntProperty(String name, int value) throws JMSException {
        putProperty(name, Integer.valueOf(value));
    }

    public void setLongProperty(String name, long value) throws JMSException {
        putProperty(name, Long.valueOf(value));
    }

    public void setFloatProperty(String name, float value) throws JMSException {
        putProperty(name, Float.valueOf(value));
    }

    public void setDoubleProperty(String name, double value) throws JMSException {
        putProperty(name, Double.valueOf(value));
    }

    public void setStringProperty(String name, String value) throws JMSException {
        putProperty(name, value);
    }

    public void setObjectProperty(String name, Object value) throws JMSException {
        // Character and byte[] values are refused as properties, unlike in map messages.
        if (value != null && !(value instanceof String || value instanceof Boolean || value instanceof Byte
                || value instanceof Short || value instanceof Integer || value instanceof Long
                || value instanceof Float || value instanceof Double)) {
            throw new MessageFormatException(name + ": " + value.getClass().getName());
        }
        putProperty(name, value);
    }

    void putProperty(String name, Object value) throws JMSException {
        // Read-only is checked before the name, so a read-only message throws
        // MessageNotWriteableException even for an empty name.
        if (propertiesReadOnly) {
            throw new MessageNotWriteableException("properties are read-only");
        }
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("empty property name");
        }
        properties.put(name, value);
    }

    /**
     * @return the properties themselves, name to value.
     */
    public TreeMap<String, Object> getProperties() {
        // Changes made through this map bypass the read-only and name checks of putProperty.
        return properties;
    }

    // ---------------------------------------------------------------- acknowledge, body

    /**
     * Acknowledges every message the receiving session consumed so far, in a client-acknowledge
     * session; does nothing otherwise.
     */
    public void acknowledge() throws JMSException {
        // Only a received message has a session; a locally built message, or one deserialized with
        // the transient field empty, acknowledges nothing.
        if (session != null) {
            session.acknowledgeFromMessage();
        }
    }

    public void clearBody() throws JMSException {
        // The subclass empties its body through setBodyBytes(null) before the body becomes
        // writable again.
        setBodyBytes(null);
        bodyReadOnly = false;
    }

    /**
     * @return the body as kept in the message file; null for no body.
     */
    public byte[] getBodyBytes() throws JMSException {
        return null;
    }

    /**
     * Sets the body from the content of a message file.
     */
    public void setBodyBytes(byte[] b) throws JMSException {
    }

    /**
     * Makes properties and body read-only, as for a received message.
     */
    public void setReadOnly() throws JMSException {
        propertiesReadOnly = true;
        bodyReadOnly = true;
    }

    public void setDeliveryTag(long tag) {
        // This tag is what the broker's release takes when a connection consumer gives a message
        // back.
        deliveryTag = tag;
    }

    void checkWrite() throws JMSException {
        if (bodyReadOnly) {
            throw new MessageNotWriteableException("body is read-only");
        }
    }

    void checkRead() throws JMSException {
        // Reading is allowed only after setReadOnly; a message still being built is write-only.
        if (!bodyReadOnly) {
            throw new MessageNotReadableException("body is write-only");
        }
    }

    public String toString() {
        String n = getClass().getName();
        // Prints the simple class name, then id, destination and properties, for example
        // FSMessage[null,null,{}] for a new message.
        return n.substring(n.lastIndexOf('.') + 1) + "[" + messageId + "," + destination + "," + properties + "]";
    }

    // ---------------------------------------------------------------- JMS value conversions

    static boolean toBoolean(Object o) throws JMSException {
        // A Boolean is returned as is. A String is parsed case-insensitively, "TRUE" giving true
        // and anything else false, and a missing value (null) gives false.
        if (o instanceof Boolean) {
            return ((Boolean)o).booleanValue();
        }
        if (o == null || o instanceof String) {
            return Boolean.valueOf((String)o).booleanValue();
        }
        throw new MessageFormatException("not a boolean: " + o.getClass().getName());
    }

    static byte toByte(Object o) throws JMSException {
        if (o instanceof Byte) {
            return ((Byte)o).byteValue();
        }
        if (o == null || o instanceof String) {
            // A null reaches parseByte and fails with NumberFormatException, as do out-of-range
            // strings such as "300".
            return Byte.parseByte((String)o);
        }
        throw new MessageFormatException("not a byte: " + o.getClass().getName());
    }

    static short toShort(Object o) throws JMSException {
        // Only widening is allowed: a Byte is accepted for a short, while an Integer or Long
        // throws MessageFormatException.
        if (o instanceof Short || o instanceof Byte) {
            return ((Number)o).shortValue();
        }
        if (o == null || o instanceof String) {
            return Short.parseShort((String)o);
        }
        throw new MessageFormatException("not a short: " + o.getClass().getName());
    }

    static char toChar(Object o) throws JMSException {
        if (o instanceof Character) {
            return ((Character)o).charValue();
        }
        if (o == null) {
            // Chars have no string form here; a null throws NullPointerException.
            throw new NullPointerException("null char");
        }
        throw new MessageFormatException("not a char: " + o.getClass().getName());
    }

    static int toInt(Object o) throws JMSException {
        // Integer, Short and Byte widen; for example, Short 5 gives 5, "12" gives 12, and a Long
        // throws even if its value is small.
        if (o instanceof Integer || o instanceof Short || o instanceof Byte) {
            return ((Number)o).intValue();
        }
        if (o == null || o instanceof String) {
            return Integer.parseInt((String)o);
        }
        throw new MessageFormatException("not an int: " + o.getClass().getName());
    }

    static long toLong(Object o) throws JMSException {
        // Every integral JMS type widens to long; strings are parsed.
        if (o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte) {
            return ((Number)o).longValue();
        }
        if (o == null || o instanceof String) {
            return Long.parseLong((String)o);
        }
        throw new MessageFormatException("not a long: " + o.getClass().getName());
    }

    static float toFloat(Object o) throws JMSException {
        // Only Float converts directly to float; a null throws NullPointerException rather than
        // being parsed, unlike the integral conversions.
        if (o instanceof Float) {
            return ((Float)o).floatValue();
        }
        if (o == null) {
            throw new NullPointerException("null float");
        }
        if (o instanceof String) {
            return Float.parseFloat((String)o);
        }
        throw new MessageFormatException("not a float: " + o.getClass().getName());
    }

    static double toDouble(Object o) throws JMSException {
        // Float widens to double, so Float 1.5f gives 1.5.
        if (o instanceof Double || o instanceof Float) {
            return ((Number)o).doubleValue();
        }
        if (o == null) {
            throw new NullPointerException("null double");
        }
        if (o instanceof String) {
            return Double.parseDouble((String)o);
        }
        throw new MessageFormatException("not a double: " + o.getClass().getName());
    }

    static String toText(Object o) throws JMSException {
        // Any value but a byte array has a string form; null stays null.
        if (o instanceof byte[]) {
            throw new MessageFormatException("not a string: byte[]");
        }
        return (o == null) ? null : o.toString();
    }

    static byte[] toBytes(Object o) throws JMSException {
        // Nothing converts to a byte array: only null or a byte[] passes, returned as the same
        // array, which the map getter copies.
        if (o == null || o instanceof byte[]) {
            return (byte[])o;
        }
        throw new MessageFormatException("not a byte[]: " + o.getClass().getName());
    }

    /**
     * Serializes a body value (map or list of JMS values, or an object) into bytes.
     */
    static byte[] serialize(Object o) throws JMSException {
        try {
            // An IOException from serialization becomes a MessageFormatException with the cause
            // linked.
            return Serialization.getByteBuffer(o);
        }
        catch (java.io.IOException x) {
            JMSException jx = new MessageFormatException(x.toString());
            jx.setLinkedException(x);
            throw jx;
        }
    }

    /**
     * Reads back what {@link #serialize} wrote, resolving classes through the thread's context
     * class loader first.
     */
    static Object deserialize(byte[] b) throws JMSException {
        // No bytes means no body: null or empty input gives null, which FSMapMessage turns into an
        // empty map.
        if (b == null || b.length == 0) {
            return null;
        }
        try {
            // Any failure, from malformed bytes to an unknown class, becomes a
            // MessageFormatException with the cause linked.
            return Serialization.getBufferedObject(b, Thread.currentThread().getContextClassLoader());
        }
        catch (Exception x) {
            JMSException jx = new MessageFormatException(x.toString());
            jx.setLinkedException(x);
            throw jx;
        }
    }
}

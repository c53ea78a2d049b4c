/*
 * Map message whose entries live in an insertion-ordered map from names to JMS values. Getters
 * convert values through the shared FSMessage conversion rules. Setters go through put, which
 * rejects a read-only body and empty names. The whole map is serialized as the body bytes the
 * broker stores, and it is replaced by the deserialized map when a body is loaded.
 */
package zenvizo.jms;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageFormatException;

/**
 * A map message. Its file holds the serialized map of names to values.
 */
public class FSMapMessage extends FSMessage implements MapMessage {

    static final long serialVersionUID = -1178427342916431541L;

    /**
     * LinkedHashMap keeps insertion order, which is the order getMapNames reports.
     */
    LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();

    public FSMapMessage() {
    }

    public boolean getBoolean(String name) throws JMSException {
        // A missing name reads as null, which toBoolean turns into false, whereas getByte and the
        // other integral getters throw NumberFormatException for it.
        return toBoolean(map.get(name));
    }

    public byte getByte(String name) throws JMSException {
        return toByte(map.get(name));
    }

    public short getShort(String name) throws JMSException {
        return toShort(map.get(name));
    }

    public char getChar(String name) throws JMSException {
        return toChar(map.get(name));
    }

    public int getInt(String name) throws JMSException {
        return toInt(map.get(name));
    }

    public long getLong(String name) throws JMSException {
        return toLong(map.get(name));
    }

    public float getFloat(String name) throws JMSException {
        return toFloat(map.get(name));
    }

    public double getDouble(String name) throws JMSException {
        return toDouble(map.get(name));
    }

    public String getString(String name) throws JMSException {
        return toText(map.get(name));
    }

    public byte[] getBytes(String name) throws JMSException {
        byte[] b = toBytes(map.get(name));
        // Arrays are copied on both set and get, so neither the caller's array nor the stored one
        // can be changed through the other.
        return (b == null) ? null : b.clone();
    }

    public Object getObject(String name) throws JMSException {
        Object o = map.get(name);
        if (o instanceof byte[]) {
            return ((byte[])o).clone();
        }
        return o;
    }

    public Enumeration getMapNames() throws JMSException {
        // Names are copied into a list, so the enumeration stays valid if the map changes later.
        return Collections.enumeration(new java.util.ArrayList<String>(map.keySet()));
    }

    public boolean itemExists(String name) throws JMSException {
        return map.containsKey(name);
    }

    void put(String name, Object value) throws JMSException {
        checkWrite();
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("empty name");
        }
        map.put(name, value);
    }

    public void setBoolean(String name, boolean v) throws JMSException {
        put(name, Boolean.valueOf(v));
    }

    public void setByte(String name, byte v) throws JMSException {
        put(name, Byte.valueOf(v));
    }

    public void setShort(String name, short v) throws JMSException {
        put(name, Short.valueOf(v));
    }

    public void setChar(String name, char v) throws JMSException {
        put(name, Character.valueOf(v));
    }

    public void setInt(String name, int v) throws JMSException {
        put(name, Integer.valueOf(v));
    }

    public void setLong(String name, long v) throws JMSException {
        put(name, Long.valueOf(v));
    }

    public void setFloat(String name, float v) throws JMSException {
        put(name, Float.valueOf(v));
    }

    public void setDouble(String name, double v) throws JMSException {
        put(name, Double.valueOf(v));
    }

    public void setString(String name, String v) throws JMSException {
        put(name, v);
    }

    public void setBytes(String name, byte[] v) throws JMSException {
        put(name, (v == null) ? null : v.clone());
    }

    public void setBytes(String name, byte[] v, int offset, int length) throws JMSException {
        // Only v[offset, offset+length) is kept; for example, offset 2 and length 3 copy v[2],
        // v[3] and v[4], and a bad range fails inside arraycopy.
        byte[] b = new byte[length];
        System.arraycopy(v, offset, b, 0, length);
        put(name, b);
    }

    public void setObject(String name, Object v) throws JMSException {
        // Only null, String, the boxed primitive types, Character included, or byte[] are
        // accepted; anything else throws MessageFormatException.
        if (v != null && !(v instanceof String || v instanceof Boolean || v instanceof Byte
                || v instanceof Short || v instanceof Character || v instanceof Integer || v instanceof Long
                || v instanceof Float || v instanceof Double || v instanceof byte[])) {
            throw new MessageFormatException(name + ": " + v.getClass().getName());
        }
        put(name, (v instanceof byte[]) ? ((byte[])v).clone() : v);
    }

    public byte[] getBodyBytes() throws JMSException {
        return serialize(map);
    }

    public void setBodyBytes(byte[] b) throws JMSException {
        Object o = deserialize(b);
        // A null or empty body deserializes to null and becomes an empty map; this is also how
        // clearBody empties the map.
        map = (o == null) ? new LinkedHashMap<String, Object>() : (LinkedHashMap<String, Object>)o;
    }
}

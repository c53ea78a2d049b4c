/*
 * Holds a stream message body as an ordered list of boxed values. The write methods append through
 * write, reset makes the body read-only and rewinds it, and the read methods walk the list with a
 * cursor. Typed reads go through next and read, which convert the current value and advance only
 * when the conversion succeeds. readBytes may hand out one byte array over several calls, using
 * bytesRead as its offset. The body is stored by serializing the whole list, and both setBodyBytes
 * and Java deserialization restore it with the cursor at the start.
 */
package zenvizo.jms;

import java.util.ArrayList;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.StreamMessage;

/**
 * A stream message. Its file holds the serialized list of the values written.
 */
public class FSStreamMessage extends FSMessage implements StreamMessage {

    static final long serialVersionUID = 7937431707707749346L;

    /**
     * Written values in order. A null element stands for a null string or byte array, and byte
     * arrays passed in by the write methods are stored as copies.
     */
    ArrayList<Object> values = new ArrayList<Object>();
    /**
     * Index of the next value to read; being transient, it is 0 after deserialization.
     */
    transient int position;
    /** Bytes still to be read of the byte array at position, -1 when none was started. */
    transient int bytesRead = -1;

    public FSStreamMessage() {
    }

    /**
     * Returns the current value without advancing. A byte array partly read through readBytes must
     * be finished first, and past the last value it throws MessageEOFException.
     */
    Object next() throws JMSException {
        checkRead();
        if (bytesRead >= 0) {
            throw new MessageFormatException("byte array read not finished");
        }
        if (position >= values.size()) {
            throw new MessageEOFException("end of stream");
        }
        return values.get(position);
    }

    /** Reads the next value through a conversion; the position moves only when it succeeds. */
    interface Conversion {
        Object convert(Object o) throws JMSException;
    }

    Object read(Conversion c) throws JMSException {
        Object o = next();
        Object r = c.convert(o);
        position++;
        return r;
    }

    /**
     * Each typed reader boxes the converted value because Conversion returns Object, then unboxes
     * it; the conversion rules are those of the toXxx helpers.
     */
    public boolean readBoolean() throws JMSException {
        return ((Boolean)read(o -> Boolean.valueOf(toBoolean(o)))).booleanValue();
    }

    public byte readByte() throws JMSException {
        return ((Byte)read(o -> Byte.valueOf(toByte(o)))).byteValue();
    }

    public short readShort() throws JMSException {
        return ((Short)read(o -> Short.valueOf(toShort(o)))).shortValue();
    }

    public char readChar() throws JMSException {
        return ((Character)read(o -> Character.valueOf(toChar(o)))).charValue();
    }

    public int readInt() throws JMSException {
        return ((Integer)read(o -> Integer.valueOf(toInt(o)))).intValue();
    }

    public long readLong() throws JMSException {
        return ((Long)read(o -> Long.valueOf(toLong(o)))).longValue();
    }

    public float readFloat() throws JMSException {
        return ((Float)read(o -> Float.valueOf(toFloat(o)))).floatValue();
    }

    public double readDouble() throws JMSException {
        return ((Double)read(o -> Double.valueOf(toDouble(o)))).doubleValue();
    }

    public String readString() throws JMSException {
        return (String)read(o -> toText(o));
    }

    /**
     * Copies the current byte array into value in chunks, keeping bytesRead as the offset already
     * copied. A chunk shorter than value ends the array, while a chunk that fills value exactly
     * keeps it open, so the next call returns -1. With 5 bytes and a 3-byte buffer the calls
     * return 3, then 2; with 6 bytes they return 3, 3, then -1.
     */
    public int readBytes(byte[] value) throws JMSException {
        checkRead();
        if (bytesRead < 0) {
            if (position >= values.size()) {
                throw new MessageEOFException("end of stream");
            }
            Object o = values.get(position);
            // A null element reads at once as an empty end: it returns -1 and the cursor moves on.
            if (o == null) {
                position++;
                return -1;
            }
            if (!(o instanceof byte[])) {
                throw new MessageFormatException("not a byte[]: " + o.getClass().getName());
            }
            // Starts a new array at offset 0; from here on next refuses other reads until this
            // array is done.
            bytesRead = 0;
        }
        byte[] b = (byte[])values.get(position);
        int left = b.length - bytesRead;
        // An earlier chunk filled the buffer exactly and used up the array, so this call only
        // closes it.
        if (left == 0) {
            bytesRead = -1;
            position++;
            return -1;
        }
        int n = Math.min(left, value.length);
        System.arraycopy(b, bytesRead, value, 0, n);
        bytesRead += n;
        if (n < value.length) {
            bytesRead = -1;
            position++;
        }
        return n;
    }

    /**
     * The stored array is cloned so the caller cannot change what a later read or getBodyBytes
     * sees.
     */
    public Object readObject() throws JMSException {
        Object o = read(v -> v);
        return (o instanceof byte[]) ? ((byte[])o).clone() : o;
    }

    /**
     * Every write method passes through here, so checkWrite is applied to each of them.
     */
    void write(Object o) throws JMSException {
        checkWrite();
        values.add(o);
    }

    public void writeBoolean(boolean v) throws JMSException {
        write(Boolean.valueOf(v));
    }

    public void writeByte(byte v) throws JMSException {
        write(Byte.valueOf(v));
    }

    public void writeShort(short v) throws JMSException {
        write(Short.valueOf(v));
    }

    public void writeChar(char v) throws JMSException {
        write(Character.valueOf(v));
    }

    public void writeInt(int v) throws JMSException {
        write(Integer.valueOf(v));
    }

    public void writeLong(long v) throws JMSException {
        write(Long.valueOf(v));
    }

    public void writeFloat(float v) throws JMSException {
        write(Float.valueOf(v));
    }

    public void writeDouble(double v) throws JMSException {
        write(Double.valueOf(v));
    }

    public void writeString(String v) throws JMSException {
        write(v);
    }

    public void writeBytes(byte[] v) throws JMSException {
        // Cloned so later changes to the caller's array do not alter the stored value; null is
        // stored as it is.
        write((v == null) ? null : v.clone());
    }

    public void writeBytes(byte[] v, int offset, int length) throws JMSException {
        // Only the slice from offset for length bytes is copied; a negative length or a slice
        // beyond v throws from the array creation or from arraycopy.
        byte[] b = new byte[length];
        System.arraycopy(v, offset, b, 0, length);
        write(b);
    }

    public void writeObject(Object v) throws JMSException {
        // Only String, the boxed primitive types, byte[] and null are accepted; anything else
        // throws MessageFormatException with the class name.
        if (v != null && !(v instanceof String || v instanceof Boolean || v instanceof Byte
                || v instanceof Short || v instanceof Character || v instanceof Integer || v instanceof Long
                || v instanceof Float || v instanceof Double || v instanceof byte[])) {
            throw new MessageFormatException(v.getClass().getName());
        }
        write((v instanceof byte[]) ? ((byte[])v).clone() : v);
    }

    /**
     * Ends writing; the values are read from the start.
     */
    public void reset() throws JMSException {
        bodyReadOnly = true;
        // Also drops any unfinished byte array read, so reading starts again at the first value.
        position = 0;
        bytesRead = -1;
    }

    public byte[] getBodyBytes() throws JMSException {
        return serialize(values);
    }

    public void setBodyBytes(byte[] b) throws JMSException {
        Object o = deserialize(b);
        // A null from deserialize yields an empty body.
        values = (o == null) ? new ArrayList<Object>() : (ArrayList<Object>)o;
        position = 0;
        bytesRead = -1;
    }

    private void readObject(java.io.ObjectInputStream s) throws java.io.IOException, ClassNotFoundException {
        s.defaultReadObject();
        // bytesRead is transient and would come back as 0, which next and readBytes would take as
        // a started array read; -1 restores the idle state.
        bytesRead = -1;
    }
}

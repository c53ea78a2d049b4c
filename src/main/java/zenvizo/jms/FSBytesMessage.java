/*
 * Holds a bytes message body as a byte array, which writes and reads reach through data streams
 * created on first use. Writes go to a DataOutputStream over a buffer seeded with the current
 * body, and flushOut copies that buffer back into body. Reads use a DataInputStream opened over
 * body. reset, getBodyBytes and serialization each flush first, so body then holds every byte
 * written so far. Stream I/O errors become JMS exceptions through error, with an end of data
 * giving MessageEOFException.
 */
package zenvizo.jms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;

/**
 * A bytes message. Its file holds the bytes as they are.
 */
public class FSBytesMessage extends FSMessage implements BytesMessage {

    static final long serialVersionUID = -6572325400390547693L;

    /**
     * Never null, because setBodyBytes turns null into an empty array, so getBodyLength and in()
     * need no null check.
     */
    byte[] body = new byte[0];
    /**
     * These streams are transient and rebuilt on demand; after deserialization they start out
     * null, and the first read or write recreates them from body.
     */
    transient ByteArrayOutputStream bout;
    transient DataOutputStream out;
    transient DataInputStream in;

    public FSBytesMessage() {
    }

    /**
     * Seeds the buffer with the bytes already in body, so writing after setBodyBytes appends: a
     * 3-byte body followed by writeInt gives 7 bytes at the next flush.
     */
    DataOutputStream out() throws JMSException {
        checkWrite();
        if (out == null) {
            bout = new ByteArrayOutputStream();
            bout.write(body, 0, body.length);
            out = new DataOutputStream(bout);
        }
        return out;
    }

    /**
     * The stream is opened once over the body array as it is at that moment, and it keeps its
     * position between reads until reset or setBodyBytes clears it.
     */
    DataInputStream in() throws JMSException {
        checkRead();
        if (in == null) {
            in = new DataInputStream(new ByteArrayInputStream(body));
        }
        return in;
    }

    /**
     * For example, readInt with only 2 bytes left raises EOFException and so MessageEOFException.
     * A writeUTF of a string too long for its 2-byte length prefix fails with another IOException
     * and gives MessageFormatException.
     */
    static JMSException error(IOException x) {
        JMSException jx = (x instanceof EOFException) ? new MessageEOFException(x.toString())
            : new MessageFormatException(x.toString());
        jx.setLinkedException(x);
        return jx;
    }

    /**
     * Does nothing before the first write; afterwards body is replaced by a copy of the whole
     * buffer, seed bytes included.
     */
    void flushOut() throws JMSException {
        if (out != null) {
            try {
                out.flush();
            }
            catch (IOException x) {
                throw error(x);
            }
            body = bout.toByteArray();
        }
    }

    /**
     * Counts body as last flushed, which after reset is every byte written.
     */
    public long getBodyLength() throws JMSException {
        checkRead();
        return body.length;
    }

    public boolean readBoolean() throws JMSException {
        try {
            return in().readBoolean();
        }
        catch (IOException x) {
            throw error(x);
        }
    }

    public byte readByte() throws JMSException {
        try {
            return in().readByte();
        }
        catch (IOException x) {
            throw error(x);
        }
    }

    public int readUnsignedByte() throws JMSException {
        try {
            return in().readUnsignedByte();
        }
        catch (IOException x) {
            throw error(x);
        }
    }

    public short readShort() throws JMSException {
        try {
            return in().readShort();
        }
        catch (IOException x) {
            throw error(x);
        }
    }

    public int readUnsignedShort() throws JMSException {
        try {
            return in().readUnsignedShort();
        }
        catch (IOException x) {
            throw error(x);
        }
    }

    public char readChar() throws JMSException {
        try {
            return in().readChar();
        }
        catch (IOException x) {
            throw error(x);
        }
    }

    public int readInt() throws JMSException {
        try {
            return in().readInt();
        }
        catch (IOException x) {
            throw error(x);
        }
    }

    public long readLong() throws JMSException {
        try {
            return in().readLong();
        }
        catch (IOException x) {
            throw error(x);
        }
    }

    public float readFloat() throws JMSException {
        try {
            return in().readFloat();
        }
        catch (IOException x) {
            throw error(x);
        }
    }

    public double readDouble() throws JMSException {
        try {
            return in().readDouble();
        }
        catch (IOException x) {
            throw error(x);
        }
    }

    public String readUTF() throws JMSException {
        try {
            return in().readUTF();
        }
        catch (IOException x) {
            throw error(x);
        }
    }

    public int readBytes(byte[] value) throws JMSException {
        return readBytes(value, value.length);
    }

    /**
     * The underlying ByteArrayInputStream returns at most what is left and -1 at the end: with a
     * 10-byte body of which 8 are read, a length of 5 gives 2, and the next call gives -1.
     */
    public int readBytes(byte[] value, int length) throws JMSException {
        try {
            return in().read(value, 0, length);
        }
        catch (IOException x) {
            throw error(x);
        }
    }

    public void writeBoolean(boolean v) throws JMSException {
        try {
            out().writeBoolean(v);
        }
        catch (IOException x) {
            throw error(x);
        }
    }

    public void writeByte(byte v) throws JMSException {
        try {
            out().writeByte(v);
        }
        catch (IOException x) {
            throw error(x);
        }
    }

    public void writeShort(short v) throws JMSException {
        try {
            out().writeShort(v);
        }
        catch (IOException x) {
            throw error(x);
        }
    }

    public void writeChar(char v) throws JMSException {
        try {
            out().writeChar(v);
        }
        catch (IOException x) {
            throw error(x);
        }
    }

    public void writeInt(int v) throws JMSException {
        try {
            out().writeInt(v);
        }
        catch (IOException x) {
            throw error(x);
        }
    }

    public void writeLong(long v) throws JMSException {
        try {
            out().writeLong(v);
        }
        catch (IOException x) {
            throw error(x);
        }
    }

    public void writeFloat(float v) throws JMSException {
        try {
            out().writeFloat(v);
        }
        catch (IOException x) {
            throw error(x);
        }
    }

    public void writeDouble(double v) throws JMSException {
        try {
            out().writeDouble(v);
        }
        catch (IOException x) {
            throw error(x);
        }
    }

    public void writeUTF(String v) throws JMSException {
        try {
            out().writeUTF(v);
        }
        catch (IOException x) {
            throw error(x);
        }
    }

    public void writeBytes(byte[] v) throws JMSException {
        writeBytes(v, 0, v.length);
    }

    public void writeBytes(byte[] v, int offset, int length) throws JMSException {
        try {
            out().write(v, offset, length);
        }
        catch (IOException x) {
            throw error(x);
        }
    }

    /**
     * Only boxed primitives, String and byte[] are accepted. The null test can come after the type
     * tests because instanceof is false for null.
     */
    public void writeObject(Object v) throws JMSException {
        if (v instanceof Boolean) {
            writeBoolean(((Boolean)v).booleanValue());
        }
        else if (v instanceof Byte) {
            writeByte(((Byte)v).byteValue());
        }
        else if (v instanceof Short) {
            writeShort(((Short)v).shortValue());
        }
        else if (v instanceof Character) {
            writeChar(((Character)v).charValue());
        }
        else if (v instanceof Integer) {
            writeInt(((Integer)v).intValue());
        }
        else if (v instanceof Long) {
            writeLong(((Long)v).longValue());
        }
        else if (v instanceof Float) {
            writeFloat(((Float)v).floatValue());
        }
        else if (v instanceof Double) {
            writeDouble(((Double)v).doubleValue());
        }
        else if (v instanceof String) {
            writeUTF((String)v);
        }
        else if (v instanceof byte[]) {
            writeBytes((byte[])v);
        }
        else if (v == null) {
            throw new NullPointerException("null value");
        }
        else {
            throw new MessageFormatException(v.getClass().getName());
        }
    }

    /**
     * Ends writing; the bytes are read from the start.
     */
    public void reset() throws JMSException {
        // Flushing before dropping the streams keeps the written bytes, and clearing in makes the
        // next read start again at byte 0.
        flushOut();
        out = null;
        bout = null;
        in = null;
        bodyReadOnly = true;
    }

    public byte[] getBodyBytes() throws JMSException {
        flushOut();
        return body;
    }

    /**
     * Drops all stream state so that neither pending writes nor a read position carry over to the
     * new bytes; bodyReadOnly is left as it is.
     */
    public void setBodyBytes(byte[] b) throws JMSException {
        body = (b == null) ? new byte[0] : b;
        out = null;
        bout = null;
        in = null;
    }

    /**
     * Serialization hook: the streams are transient, so body is the only serialized content and
     * pending writes are flushed into it first. The JMSException is wrapped because this hook may
     * throw only IOException.
     */
    private void writeObject(java.io.ObjectOutputStream s) throws IOException {
        try {
            flushOut();
        }
        catch (JMSException x) {
            throw new IOException(x.toString());
        }
        s.defaultWriteObject();
    }
}

/*
 * Collects messages in an in-memory buffer. Each write appends a byte array, or a String's bytes
 * in the platform default charset, followed by the delimiter when one is set, so the delimiter
 * follows every message, including the last. The buffer is transient and created on first use, so
 * a deserialized writer starts empty but keeps its delimiter.
 */
package zenvizo.server.system.data;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

public class DefaultMessageWriter implements MessageWriter, Serializable
{

    transient ByteArrayOutputStream baos;
    byte[] delimiter;

    public DefaultMessageWriter() {}
    public void write(Object msg) {
	if (baos == null)
	    baos = new ByteArrayOutputStream();
	byte[] buff = null;
	if (msg instanceof byte[]) {
	    buff = (byte[])msg;
	}
	else if (msg instanceof String) {
	    buff = ((String)msg).getBytes();
	}
	if (buff != null)
	    baos.write(buff, 0, buff.length);
	// The delimiter is appended even when msg was neither a String nor a byte array.
	if (delimiter != null)
	    baos.write(delimiter, 0, delimiter.length);
    }
    public void setDelimiter(String d) {
	setDelimiter(d.getBytes());
    }
    public void setDelimiter(byte[] b) {
	// Copies the array, so later changes to the caller's array do not alter the delimiter.
	delimiter = new byte[b.length];
	System.arraycopy(b, 0, delimiter, 0, b.length);
    }
    public String toString() {
	if (baos == null)
	    baos = new ByteArrayOutputStream();
	return baos.toString();
    }
    public byte[] toByteArray() {
	if (baos == null)
	    baos = new ByteArrayOutputStream();
	return baos.toByteArray();
    }
    public int size() { 
	if (baos == null)
	    baos = new ByteArrayOutputStream();
	return baos.size();
    }
    public void reset() { 
	if (baos == null)
	    baos = new ByteArrayOutputStream();
	baos.reset(); 
    }

}

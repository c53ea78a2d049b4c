/*
 * Contract for an object that accumulates written data and returns it as text or bytes.
 */
package zenvizo.server.system.data;

public interface MessageWriter {
	public void write(Object data);
	public String toString();
	public byte[] toByteArray();
	public int size();
	public void reset();
}

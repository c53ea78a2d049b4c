/*
 * Single-shot iterator that yields one stored message, a String or a byte array, then reports no
 * further elements until setMessage rearms it. Any other type is ignored, so next may return null.
 */
package zenvizo.server.system.data;

import java.io.Serializable;
import java.util.NoSuchElementException;

public class DefaultMessageIterator implements MessageIterator, Serializable {

    byte[] byteMsg;
    String stringMsg;
    boolean more;

    public DefaultMessageIterator(Object msg) {
	more = true;
	if (msg instanceof String) {
	    stringMsg = (String)msg;
	} else {
	    if (msg instanceof byte[]) {
		byteMsg = (byte[])msg;
	    }
	}
    }
    public void setMessage(Object msg) {
	more = true;
	if (msg instanceof String) {
	    stringMsg = (String)msg;
	} else {
	    if (msg instanceof byte[]) {
		// Only the byte branch clears the other field; a new String leaves the old bytes, but next
		// prefers the string anyway.
		stringMsg = null;
		byteMsg = (byte[])msg;
	    }
	}
    }
    public boolean hasNext() {
	return more;
    }
    public Object next() {
	if (! more) throw new NoSuchElementException();
	more = false;
	if (stringMsg != null) return stringMsg;
	else if (byteMsg != null) return byteMsg;
	else return null;
    }
}

/*
 * Token source that returns its one String or byte-array message as a single token, then runs dry
 * until setMessage rearms it. Because more is transient, a deserialized copy reports no tokens
 * until setMessage is called.
 */
package zenvizo.server.system.data;

import java.io.Serializable;
import java.util.NoSuchElementException;

public class DefaultMessageTokenizer
    implements MessageTokenizer, Serializable
{
    byte[] byteMsg;
    String stringMsg;
    transient boolean more;

    public DefaultMessageTokenizer(Object msg) {
	more = true;
	if (msg instanceof String) {
	    stringMsg = (String)msg;
	}
	else if (msg instanceof byte[]) {
	    byteMsg = (byte[])msg;
	}
    }
    public void setMessage(Object msg) {
	more = true;
	// Setting either type clears the other, so nextToken always returns the latest message.
	if (msg instanceof String) {
	    stringMsg = (String)msg;
	    byteMsg = null;
	}
	else if (msg instanceof byte[]) {
	    byteMsg = (byte[])msg;
	    stringMsg = null;
	}
    }
    public boolean hasMoreTokens() {
	return more;
    }
    public Object nextToken() {
	if (!more) throw new NoSuchElementException();
	more = false;
	if (stringMsg != null) return stringMsg;
	else if (byteMsg != null) return byteMsg;
	else return null;
    }
}

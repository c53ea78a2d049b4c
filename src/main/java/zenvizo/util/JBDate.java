package zenvizo.util;

import java.io.Serializable;
import java.util.Date;

/**
 * A Date passed as a call argument by a generic client; the server hands the Date itself to a
 * method whose parameter is a java.util.Date.
 */
public class JBDate implements Serializable {

	static final long serialVersionUID = 1L;

	Date date;

	public Date getDate() {
		return date;
	}
}

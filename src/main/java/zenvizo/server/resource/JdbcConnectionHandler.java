/*
 * Builds the lookup key c:user:pass from a config string and an argument array whose first two
 * entries are user and password. A null entry leaves its field empty, and a null array gives c::
 * which matches JdbcConnectionContainer's configString for a connection opened without
 * credentials.
 */
package zenvizo.server.resource;

public class JdbcConnectionHandler {

	String handle;

	public JdbcConnectionHandler(Object[] args, String c) {
		StringBuffer sb = new StringBuffer(c);
		if (args != null) {
			sb.append(':');
			if (args[0] != null) sb.append(args[0].toString());
			sb.append(':');
			if (args[1] != null) sb.append(args[1].toString());
		} else {
			sb.append("::");
		}
		handle = sb.toString();
	}

	@Override
    public String toString() {
		return handle;
	}
}

package zenvizo.util;

import java.net.MalformedURLException;

/**
 * Splits a URL of any protocol, "protocol://[user[:password]@]host[:port]/file", into its parts
 * and builds it again. The file is what follows the "/" after the host, so "iiop://h:1/ejb/Foo"
 * gives "ejb/Foo"; for "file:" URLs it is the local path ("file:/opt/x.jar" and
 * "file:///opt/x.jar" give "/opt/x.jar", "file:lib/x.jar" gives "lib/x.jar").
 */
public class URLParser {

	String protocol;
	String user;
	String password;
	String host;
	int port = -1;
	String file;

	/**
	 * @throws MalformedURLException without a protocol, or with a port that is not a number
	 */
	public URLParser(String url) throws MalformedURLException {
		if (url == null)
			throw new MalformedURLException("null");
		int colon = url.indexOf(':');
		if (colon <= 0)
			throw new MalformedURLException("no protocol: " + url);
		protocol = url.substring(0, colon);
		String rest = url.substring(colon + 1);
		if (!rest.startsWith("//")) {
			file = rest;
			return;
		}
		rest = rest.substring(2);
		int slash = rest.indexOf('/');
		String authority = (slash < 0) ? rest : rest.substring(0, slash);
		if (slash < 0)
			file = "";
		else if ("file".equals(protocol))
			file = rest.substring(slash);
		else
			file = rest.substring(slash + 1);
		int at = authority.lastIndexOf('@');
		if (at >= 0) {
			String userInfo = authority.substring(0, at);
			authority = authority.substring(at + 1);
			int c = userInfo.indexOf(':');
			if (c >= 0) {
				user = userInfo.substring(0, c);
				password = userInfo.substring(c + 1);
			} else {
				user = userInfo;
			}
		}
		int c = authority.lastIndexOf(':');
		if (c >= 0 && authority.indexOf(']', c) < 0) {
			String p = authority.substring(c + 1);
			authority = authority.substring(0, c);
			if (p.length() > 0) {
				try {
					port = Integer.parseInt(p);
				} catch (NumberFormatException x) {
					throw new MalformedURLException("bad port: " + url);
				}
			}
		}
		host = authority;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String s) {
		protocol = s;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String s) {
		host = s;
	}

	/** -1 when the URL has no port. */
	public int getPort() {
		return port;
	}

	public String getFile() {
		return file;
	}

	public void setUser(String s) {
		user = s;
	}

	public void setPassword(String s) {
		password = s;
	}

	/** "protocol://host[:port]", without user and file. */
	public String getAccessPoint() {
		StringBuilder sb = new StringBuilder(protocol).append("://");
		if (host != null)
			sb.append(host);
		if (port > 0)
			sb.append(':').append(port);
		return sb.toString();
	}

	/**
	 * The URL built again: "protocol://[user[:password]@]host[:port]/file" (the "/" is there even
	 * when the file is empty), or "protocol:file" for a URL that had no host part. An empty user
	 * is left out.
	 */
	public String toString() {
		if (host == null)
			return protocol + ":" + (file == null ? "" : file);
		StringBuilder sb = new StringBuilder(protocol).append("://");
		if (user != null && user.length() > 0) {
			sb.append(user);
			if (password != null)
				sb.append(':').append(password);
			sb.append('@');
		}
		sb.append(host);
		if (port > 0)
			sb.append(':').append(port);
		if (file == null || !file.startsWith("/"))
			sb.append('/');
		if (file != null)
			sb.append(file);
		return sb.toString();
	}
}

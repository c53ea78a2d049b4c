/*
 * Holds the settings of one SMTP connection: jndi name, host, port (25 unless set), security mode,
 * user, password and default sender. Setters assign the given values as they are, with no checks.
 * equals and hashCode both use exactly these seven fields, so equal instances hash alike. clone
 * copies the seven fields plus the description, and toString lists them with the password masked.
 */
package zenvizo.server.deploy.runtime;

import java.util.Objects;

/**
 * Describe a SMTP connection.
 */
public class Smtp extends NamedDescription {

    static final long serialVersionUID = -3127913354637707850L;

    /**
     * The jndi name of the smtp to reference through a resource reference
     * (resource-ref-name=jndiName). 
     */
    String jndiName;

    /**
     * Name or ip address of a mail server */
	String host;

	/**
	 * The port number of the destination (default 25). */
	int port = 25;

	/**
	 * The default sender. */
	String defaultSender;

	/**
	 * User name which authenticates to the smtp destination. */
	String user;

	/**
	 * and the password of this user */
	String password;

	/**
	 * The security mode of the connection. */
	int security;

    public void setJndiName(String d) { jndiName = d; }
    public String getJndiName() { return jndiName; }

    public void setHost(String s) { host = s; }
    public String getHost() { return host; }

    public void setPort(int p) { port = p; }
    public int getPort() { return port; }

    public void setDefaultSender(String s) { defaultSender = s; }
    public String getDefaultSender() { return defaultSender; }

    public void setUser(String s) { user = s; }
    public String getUser() { return user; }

    public void setPassword(String s) { password = s; }
    public String getPassword() { return password; }

	public int getSecurity() { return security; }
	public void setSecurity(int s) { security = s; }

	public boolean equals(Object o) {
		if (o == null) return false;
		if (!(o instanceof Smtp)) return false;
		Smtp smtp = (Smtp)o;
		// Primitive fields are compared first. For each string field, two nulls count as equal and
		// a null on one side only makes the objects unequal; for example, host "mail" here against
		// a null host gives false.
		if (smtp.getPort() != getPort()) return false;
		if (smtp.getSecurity() != getSecurity()) return false;
        if (smtp.getJndiName() == null && getJndiName() != null) return false;
        if (smtp.getJndiName() != null && !smtp.getJndiName().equals(getJndiName())) return false;
		if (smtp.getHost() == null && getHost() != null) return false;
		if (smtp.getHost() != null && !smtp.getHost().equals(getHost())) return false;
		if (smtp.getUser() == null && getUser() != null) return false;
		if (smtp.getUser() != null && !smtp.getUser().equals(getUser())) return false;
		if (smtp.getPassword() == null && getPassword() != null) return false;
		if (smtp.getPassword() != null && !smtp.getPassword().equals(getPassword())) return false;
		if (smtp.getDefaultSender() == null && getDefaultSender() != null) return false;
		if (smtp.getDefaultSender() != null && !smtp.getDefaultSender().equals(getDefaultSender())) return false;
		return true;
	}

	public int hashCode() {
		// Hashes the same seven fields that equals compares, so equal objects always get the same
		// hash; port and security are boxed for the call.
		return Objects.hash(jndiName, host, port, user, password, defaultSender, security);
	}

	public Object clone() {
		// Strings are immutable, so sharing the references gives the copy its own fixed values for
		// these fields.
		Smtp smtp = new Smtp();
		smtp.setDescription(getDescription());
        smtp.setJndiName(getJndiName());
		smtp.setHost(getHost());
		smtp.setPort(getPort());
		smtp.setUser(getUser());
		smtp.setPassword(getPassword());
		smtp.setDefaultSender(getDefaultSender());
		smtp.setSecurity(getSecurity());
		return smtp;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		// host, port and security are always written, a null host as host=null. The other fields
		// appear only when set, so host mail, port 25, security 0 and user bob give "host=mail
		// port=25 security=0 user=bob".
		sb.append("host="); sb.append(host);
		sb.append(" port="); sb.append(port);
		sb.append(" security="); sb.append(security);
		if (user != null) { sb.append(" user="); sb.append(user); }
		// Only the presence of a password is shown, never its value.
		if (password != null) { sb.append(" password="); sb.append("***"); }
		if (defaultSender != null) { sb.append(" defaultSender="); sb.append(defaultSender); }
        if (jndiName != null) { sb.append(" jndiName="); sb.append(jndiName); }
		return sb.toString();
	}
}

package zenvizo.jms.gw;

/**
 * A mail box. Read side: the mails of the INBOX of user on host, through protocol
 * (<code>pop3</code> by default, or <code>imap</code>); each becomes an object message holding a
 * {@link zenvizo.jms.MailMessage}, and is deleted from the box. Write side: each message is sent
 * through the SMTP server on host to the addresses of <code>to</code>.
 */
public class MailEndpointDefinition extends EndpointDefinition {

    static final long serialVersionUID = -5391174430617329117L;

    String host;
    int port;
    String protocol;
    String from;
    String to;
    String subject;

    public MailEndpointDefinition() {
    }

    public void setHost(String s) {
        host = s;
    }

    public String getHost() {
        return host;
    }

    public void setPort(int p) {
        port = p;
    }

    public int getPort() {
        return port;
    }

    public void setProtocol(String s) {
        protocol = s;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setFrom(String s) {
        from = s;
    }

    public String getFrom() {
        return from;
    }

    public void setTo(String s) {
        to = s;
    }

    public String getTo() {
        return to;
    }

    public void setSubject(String s) {
        subject = s;
    }

    public String getSubject() {
        return subject;
    }
}

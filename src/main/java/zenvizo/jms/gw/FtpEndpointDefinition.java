package zenvizo.jms.gw;

/**
 * A folder of an FTP server, <code>ftp://host[:port]/folder</code>. Read side: each file of the
 * folder becomes a message once; write side: each message is stored as a file of the folder.
 */
public class FtpEndpointDefinition extends EndpointDefinition {

    static final long serialVersionUID = 2894121508546640474L;

    public FtpEndpointDefinition() {
    }
}

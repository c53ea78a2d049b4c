package zenvizo.jms.gw;

/**
 * A folder of a windows share, <code>smb://host/share/folder</code>. No SMB client is available to
 * the server, so a gateway using it cannot be started.
 */
public class SmbEndpointDefinition extends EndpointDefinition {

    static final long serialVersionUID = -4740860040426108449L;

    public SmbEndpointDefinition() {
    }
}

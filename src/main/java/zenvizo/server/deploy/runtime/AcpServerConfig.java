package zenvizo.server.deploy.runtime;

/**
 * Server config of type 'acp'.
 */
public class AcpServerConfig extends ServerConfig {
    static final long serialVersionUID = 2588711811826629112L;

    /**
     * The type is fixed here; each server config subclass sets its own type string.
     */
    public AcpServerConfig() {
	type = "acp";
    }
}

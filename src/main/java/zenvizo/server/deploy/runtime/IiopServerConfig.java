/*
 * A server configuration whose type is set to iiop when it is constructed.
 */
package zenvizo.server.deploy.runtime;

public class IiopServerConfig extends ServerConfig {

    static final long serialVersionUID = 3580508970600209391L;

    public IiopServerConfig() {
       type = "iiop";
    }

}

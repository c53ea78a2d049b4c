package zenvizo.server;

import zenvizo.server.deploy.runtime.ServerConfig;

/**
 *
 * <p>Title: Server</p>
 * <p>Description: a deployable server run by the manager.</p>
 *
 */

public interface Server {
    
    /**
     * Passes the manager and the configuration to the server.
     */
    public void setServerConfig(Manager manager, ServerConfig config);
    
    /**
     * Stops the server.
     */
    public void stopServer();
    
    /**
     * Runs the server.
     */
    public void run();
    
    /**
     * Get the url of a server.
     */
    public String getUrl();
}

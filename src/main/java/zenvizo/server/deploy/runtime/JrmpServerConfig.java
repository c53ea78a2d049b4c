/*
 * Server configuration preset to the "rmi" type, assigned after the parent constructor has run.
 */
package zenvizo.server.deploy.runtime;

public class JrmpServerConfig extends ServerConfig {
  static final long serialVersionUID = -8232922542285100078L;
  public JrmpServerConfig () {
    super();
    type = "rmi";
  }
}

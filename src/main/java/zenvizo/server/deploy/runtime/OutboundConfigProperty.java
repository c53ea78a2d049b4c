/*
 * Serializable holder for an array of configuration properties, stored and returned by reference
 * with no copying or checks.
 */
package zenvizo.server.deploy.runtime;

import java.io.Serializable;

import zenvizo.server.deploy.ConfigProperty;

public class OutboundConfigProperty implements Serializable {
  static final long serialVersionUID = -7631228702538461389L;
  ConfigProperty[] configProperty;
  
  public void setConfigProperty (ConfigProperty[] newConfigProperty) {
    configProperty = newConfigProperty;
  }
  public ConfigProperty[] getConfigProperty () {
    return configProperty;
  }
}

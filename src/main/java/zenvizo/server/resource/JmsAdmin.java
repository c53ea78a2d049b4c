/*
 * Contract for JMS provider adapters: configure them from deployment settings, then read factories
 * and destinations by name and their destination property descriptors.
 */
package zenvizo.server.resource;

import java.util.Map;

import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.Jms;

public interface JmsAdmin {

  public void configure(Jms conf)
  throws Exception;

  public Map getConnectionFactories();

  public Map getDestinations();
  
  public void cleanup();
  
  public ConfigProperty[] queueProperties();
  
  public ConfigProperty[] topicProperties();

}

/*
 * Lets callers get a JMX ObjectName for an object, either its main one or one chosen by a string
 * key.
 */
package zenvizo.server.deploy.runtime;

import javax.management.ObjectName;

public interface ObjectNaming {
  public ObjectName getObjectName ();
  public ObjectName getObjectName (String which);
}

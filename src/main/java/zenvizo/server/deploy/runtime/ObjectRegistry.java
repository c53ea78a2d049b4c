/*
 * Describes an object registry with a type, a create setting that defaults to "yes", and
 * configuration properties. toString and equals both rest on the cached PropertyComparator text of
 * the properties, so the type and create setting take no part in either. setConfigProperty clears
 * that cache.
 */
package zenvizo.server.deploy.runtime;

import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.Description;

public class ObjectRegistry extends Description {
  static final long serialVersionUID = 3015114454454312257L;
  String type;
  String create = "yes";
  ConfigProperty[] configProperty;

  public transient String toStringResult;

  public void setType (String newType) {
    try {
      // A null leaves the previous type in place.
      type = new String (newType);
    } catch (NullPointerException x) {
      // Keep previous value
    }
  }

  public String getType () {
    return type;
  }

  public void setCreate (String newCreate) {
    try {
      create = new String (newCreate);
    } catch (NullPointerException x) {
      // A null resets the setting to its default "yes".
      create = "yes";
    }
  }

  public String getCreate () {
    return create;
  }

  public void setConfigProperty (ConfigProperty[] newConfigProperty) {
    configProperty = newConfigProperty;
    // The cached text is cleared, so the next toString rebuilds it from the new array.
    toStringResult = null;
  }

  public ConfigProperty[] getConfigProperty () {
    return configProperty;
  }

  /**
   * Stays null while there are no properties. Once built, it is kept until the properties are replaced.
   */
  String getToStringResult () {
    if (configProperty != null && toStringResult == null) {
      toStringResult = PropertyComparator.toString (configProperty);
    }
    return toStringResult;
  }

  public String toString () {
    return getToStringResult ();
  }

  public boolean equals (Object o) {
    if (o == null) {
      return false;
    }
    // Any object whose toString yields the same text counts as equal, whatever its class; with no
    // property text the result is false.
    return getToStringResult () != null && getToStringResult ().equals (o.toString ());
  }
}

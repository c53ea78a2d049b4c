/*
 * Describes a JMS destination by its name, a type limited to queue or topic, and its configuration
 * properties. Every setter clears the cached toString text, and setConfigProperty also clears the
 * cached property text, so the next toString call rebuilds "type:name:props". equals compares
 * those strings, so the inherited description plays no part. clone builds a copy through the same
 * setters.
 */
package zenvizo.server.deploy.runtime;

import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.Description;

public class JmsDestination extends Description {
  static final long serialVersionUID = -3213872536134067998L;
  
  /**
   * These are the only values setType accepts; on a match it stores the array's own string.
   */
  public static final String[] supportedTypes = {"javax.jms.Queue", "javax.jms.Topic"};
  String name;
  String type;
  ConfigProperty[] configProperty;

  /**
   * Cached toString result; null means the next toString call rebuilds it.
   */
  public transient String toStringResult;
  /**
   * Cached property text, which only setConfigProperty clears.
   */
  public transient String propString;

  public void setName (String newName) {
    try {
      // new String throws NullPointerException on null, which is turned into
      // IllegalArgumentException below, so the old name stays.
      name = new String (newName);
      toStringResult = null;
    } catch (NullPointerException x) {
      throw new IllegalArgumentException ("Name must not be null");
    }
  }

  public String getName () {
    return name;
  }

  public void setType (String newType) {
    // The match is exact and case-sensitive: "javax.jms.Topic" is accepted, while "Topic" or null
    // throws and leaves the type unchanged.
    for (int i = 0; i < supportedTypes.length; i++) {
      if (supportedTypes[i].equals (newType)) {
        type = supportedTypes[i];
        toStringResult = null;
        return;
      }
    }
    throw new IllegalArgumentException ("Unsupported type : " + newType);
  }

  public String getType () {
    return type;
  }

  public void setConfigProperty (ConfigProperty[] newConfigProperty) {
    configProperty = newConfigProperty;
    propString = null;
    toStringResult = null;
  }

  public ConfigProperty[] getConfigProperty () {
    return configProperty;
  }

  public boolean equals (Object o) {
    if (o == null) {
      return false;
    }
    if (o instanceof JmsDestination) {
      JmsDestination dest = (JmsDestination) o;
      return dest.toString ().equals (toString ());
    } else {
      return false;
    }
  }

  String getPropString () {
    if (configProperty != null && propString == null) {
      propString = PropertyComparator.toString (configProperty);
    }
    if (configProperty == null) {
      // With no properties the third part is empty rather than "null".
      return "";
    }
    return propString;
  }

  public String toString () {
    // Built once and kept until a setter changes a field. Example: "javax.jms.Queue:orders:" when
    // there are no properties.
    if (toStringResult == null) {
      // A null type or name is printed as "null".
      StringBuffer sb = new StringBuffer (String.valueOf (type));
      sb.append (':').append (name).append (':').append (getPropString ());
      toStringResult = sb.toString ();
    }
    return toStringResult;
  }

  public Object clone () {
    JmsDestination jd = new JmsDestination ();
    jd.setName (getName ());
    jd.setType (getType ());
    jd.setDescription (getDescription ());
    jd.setConfigProperty (ConfigProperty.arrayClone (getConfigProperty ()));
    return jd;
  }
}

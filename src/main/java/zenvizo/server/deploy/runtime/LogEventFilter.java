/*
 * Describes one log event filter: a type that defaults to "exclude", check-all and sufficient
 * flags, properties, a display name, and auto-enable, which defaults to true. clone copies every
 * field through the setters. equals looks only at the type, the two flags and the property text
 * from PropertyComparator, so the display name, auto-enable and description are ignored, although
 * LogFilterComparator does include the display name and auto-enable.
 */
package zenvizo.server.deploy.runtime;

import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.Description;

public class LogEventFilter extends Description {
  static final long serialVersionUID = 7975550185215107588L;
  /**
   * setType stores any value here, null included, without checking it.
   */
  String type = "exclude";
  boolean checkAll;
  boolean sufficient;
  ConfigProperty[] configProperty;
  String displayName;
  boolean autoEnable = true;

  public void setType (String newType) {
    type = newType;
  }
  public String getType () {
    return type;
  }
  public void setSufficient (boolean newSufficient) {
    sufficient = newSufficient;
  }
  public boolean getSufficient () {
    return sufficient;
  }
  public void setCheckAll (boolean newCheckAll) {
    checkAll = newCheckAll;
  }
  public boolean getCheckAll () {
    return checkAll;
  }
  public void setAutoEnable (boolean newAutoEnable) {
    autoEnable = newAutoEnable;
  }
  public boolean getAutoEnable () {
    return autoEnable;
  }
  public void setConfigProperty (ConfigProperty[] newConfigProperty) {
    configProperty = newConfigProperty;
  }
  public ConfigProperty[] getConfigProperty () {
    return configProperty;
  }
  public void setDisplayName (String newDisplayName) {
    displayName = newDisplayName;
  }
  public String getDisplayName () {
    return displayName;
  }
  public Object clone () {
    LogEventFilter lef = new LogEventFilter ();
    lef.setCheckAll (getCheckAll ());
    // Properties go through ConfigProperty.arrayClone instead of sharing this array reference.
    lef.setConfigProperty (ConfigProperty.arrayClone (getConfigProperty ()));
    lef.setDescription (getDescription ());
    lef.setSufficient (getSufficient ());
    lef.setType (getType ());
    lef.setDisplayName (getDisplayName ());
    lef.setAutoEnable (getAutoEnable ());
    return lef;
  }

  public boolean equals (Object obj) {
    if (obj == null) {
      return false;
    }
    if (obj instanceof LogEventFilter == false) {
      return false;
    }
    LogEventFilter lef = (LogEventFilter) obj;
    if (getType ().equals (lef.getType ()) == false) {
      return false;
    }
    if (getSufficient () != lef.getSufficient ()) {
      return false;
    }
    if (getCheckAll () != lef.getCheckAll ()) {
      return false;
    }
    ConfigProperty[] cp1 = getConfigProperty ();
    ConfigProperty[] cp2 = lef.getConfigProperty ();
    // Properties are compared by their PropertyComparator text, not element by element.
    if (PropertyComparator.toString (cp1).equals (PropertyComparator.toString (cp2)) == false) {
      return false;
    }
    return true;
  }
}

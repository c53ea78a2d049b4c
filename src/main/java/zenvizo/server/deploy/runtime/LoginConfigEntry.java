/*
 * One login module entry: the module class, a control flag limited to four values, an options map,
 * a name, and an auto-enable flag that defaults to true. getOptions creates and stores an empty
 * HashMap on first use, so it never returns null. clone copies each field through the setters and
 * gives the copy a new HashMap holding the same keys and values.
 */
package zenvizo.server.deploy.runtime;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LoginConfigEntry implements Serializable {
  static final long serialVersionUID = -809362135748677211L;
  
  /**
   * These are the control flags setControlFlag accepts; matching is case-sensitive, so "required"
   * is rejected.
   */
  public static final String[] flags = {"REQUIRED","REQUISITE","SUFFICIENT","OPTIONAL"};
  String loginModuleClass;
  String controlFlag;
  /**
   * Stays null until setOptions or getOptions assigns it.
   */
  Map options;
  String name;
  boolean autoEnable = true;
  
  public void setAutoEnable (boolean newAutoEnable) {
      autoEnable = newAutoEnable;
  }

  public boolean getAutoEnable () {
    return autoEnable;
  }
  
  public void setLoginModuleClass (String newLoginModuleClass) {
    try {
      loginModuleClass = new String (newLoginModuleClass);
    } catch (NullPointerException x) {
      throw new IllegalArgumentException ("null loginModuleClass");
    }
  }
  public String getLoginModuleClass () {
    return loginModuleClass;
  }
  
  public void setControlFlag (String flag) {
    for (int i = 0; i < flags.length; i++) {
      if (flags[i].equals(flag)) {
        controlFlag = flags[i];
        return;
      }
    }
    throw new IllegalArgumentException ("Bad control flag " + flag);
  }
  public String getControlFlag () {
    return controlFlag;
  }
  
  public void setOptions (Map newOptions) {
    options = newOptions;
  }
  public Map getOptions () {
    if (options == null) {
      // The map is kept, so entries a caller puts into the returned map stay in this entry.
      options = new HashMap ();
    }
    return options;
  }
  public void setName (String newName) {
    name = newName;
  }
  public String getName () {
    return name;
  }
  public Object clone () {
    LoginConfigEntry lce = new LoginConfigEntry ();
    lce.setAutoEnable (getAutoEnable ());
    // These checks skip the setters that reject null, so those fields stay null in the copy.
    if (getLoginModuleClass () != null) {
      lce.setLoginModuleClass (getLoginModuleClass ());
    }
    if (getControlFlag () != null) {
      lce.setControlFlag (getControlFlag ());
    }
    // getOptions never returns null, so this always holds: the copy gets its own map, and this
    // call also creates one here if none existed.
    if (getOptions () != null) {
      HashMap map = new HashMap ();
      Iterator iter = getOptions ().entrySet ().iterator ();
      while (iter.hasNext ()) {
        Map.Entry entry = (Map.Entry) iter.next ();
        map.put (entry.getKey (), entry.getValue ());
      }
      lce.setOptions (map);
    }
    if (getName () != null) {
      lce.setName (new String (getName ()));
    }
    return lce;
  }  
}

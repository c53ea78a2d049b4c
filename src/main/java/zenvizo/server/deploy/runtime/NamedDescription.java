/*
 * Base for configuration entries that carry a module id and a transient JMX ObjectName. It
 * implements ObjectNaming by returning that one name for any key. fixName adapts strings by
 * replacing unwanted characters with substitutes.
 */
package zenvizo.server.deploy.runtime;

import javax.management.ObjectName;

import zenvizo.server.deploy.Description;

public class NamedDescription extends Description implements ObjectNaming {
  static final long serialVersionUID = 853864076715292773L;
  
  /**
   * badChars and subChars pair up by index: ':' becomes '-', and '~' and ' ' become '_'.
   */
  static final char[] badChars = {':', '~', ' '};
  static final char[] subChars = {'-', '_', '_'};
  
  String moduleId;
  
  public transient ObjectName objectName;

  public void setModuleId (String id) {
    try {
      if (id == null) {
        moduleId = null;
      } else {
        moduleId = new String (id);
      }
    } catch (Exception x) {
      throw new IllegalArgumentException (x.toString ());
    }
  }

  public String getModuleId () {
    return moduleId;
  }

  public void setObjectName (String name) {
    try {
      // Bad syntax or a null string makes the ObjectName constructor throw, and both cases become
      // IllegalArgumentException.
      objectName = new ObjectName (name);
    } catch (Exception x) {
      throw new IllegalArgumentException (x.toString ());
    }
  }

  public void setObjectName (ObjectName name) {
    if (name == null) {
      throw new NullPointerException ("ObjectName");
    }
    objectName = name;
  }

  public ObjectName getObjectName () {
    return objectName;
  }
  
  /**
   * The key is ignored; every call returns the same name.
   */
  public ObjectName getObjectName (String which) {
    return objectName;
  }

  /**
   * Example: "app:web mod" becomes "app-web_mod".
   */
  public static String fixName (String name) {
    for (int i = 0; i < badChars.length; i++) {
      name = name.replace (badChars[i], subChars[i]);
    }
    return name;
  }
}

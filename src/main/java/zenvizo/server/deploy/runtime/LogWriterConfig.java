/*
 * Describes one log writer: its class, a name, three flags, properties and event filters, plus a
 * transient content object that is not serialized. setLogWriterClass derives a default name from
 * the class when no name is set yet, so the order of setName and setLogWriterClass matters. equals
 * compares the property and filter text, the three flags and the class, and ignores the name,
 * description and content. clone gives the copy its own filter objects but shares the content
 * object.
 */
package zenvizo.server.deploy.runtime;

import zenvizo.server.deploy.ConfigProperty;

public class LogWriterConfig extends NamedDescription {
  static final long serialVersionUID = 9125687334259658362L;
  String name;
  boolean autoEnable = true;
  ConfigProperty[] configProperty;
  String logWriterClass;
  LogEventFilter[] logEventFilter;
  
  /**
   * Transient, so it is lost on serialization; clone shares it by reference.
   */
  public transient Object content;
  boolean laconic;
  boolean traceErrors;

  public void setAutoEnable (boolean newAutoEnable) {
    autoEnable = newAutoEnable;
  }
  public boolean getAutoEnable () {
    return autoEnable;
  }

  public void setLaconic (boolean newLaconic) {
    laconic = newLaconic;
  }
  public boolean getLaconic () {
    return laconic;
  }

  public void setTraceErrors (boolean newTraceErrors) {
    traceErrors = newTraceErrors;
  }
  public boolean getTraceErrors () {
    return traceErrors;
  }

  public void setConfigProperty (ConfigProperty[] newConfigProperty) {
    configProperty = newConfigProperty;
  }
  public ConfigProperty[] getConfigProperty () {
    return configProperty;
  }
  public void setLogEventFilter (LogEventFilter[] newLogEventFilter) {
    logEventFilter = newLogEventFilter;
  }
  public LogEventFilter[] getLogEventFilter () {
    return logEventFilter;
  }
  public void setName (String newName) {
    try {
      // A null makes new String throw; the exception is caught, so the previous name stays.
      name = new String (newName);
    } catch (Exception ex) {
      // keep previous value
    }
  }
  public String getName () {
    return name;
  }
  public void setLogWriterClass (String newLogWriterClass) {
    try {
      logWriterClass = new String (newLogWriterClass);
      if (name == null) {
        // Example: "a.b.FileWriter" becomes "a-b-FileWriter". This happens only while no name
        // exists, so a name set earlier is kept.
        name = logWriterClass.replace ('.', '-');
      }
    } catch (Exception ex) {
      // keep previous value
    }
  }
  public String getLogWriterClass () {
    return logWriterClass;
  }
  public void setContent (Object newContent) {
    content = newContent;
  }
  public Object getContent () {
    return content;
  }

  public boolean equals (Object o) {
    if (o == null || o instanceof LogWriterConfig == false) {
      return false;
    }
    LogWriterConfig lwc = (LogWriterConfig) o;
    if (PropertyComparator.toString(configProperty)
		.equals(PropertyComparator.toString(lwc.configProperty)) == false) {
      return false;
    }
    if (autoEnable != lwc.autoEnable) {
      return false;
    }
    if (laconic != lwc.laconic) {
      return false;
    }
    if (traceErrors != lwc.traceErrors) {
      return false;
    }
    // The opposite case, with filters here but none there, is caught below because
    // LogFilterComparator returns null for a null array.
    if (logEventFilter == null && lwc.logEventFilter != null) {
      return false;
    }
    if (logEventFilter != null) {
      if (LogFilterComparator.toString(logEventFilter).equals (LogFilterComparator.toString(lwc.logEventFilter)) == false) {
        return false;
      }
    }
    return logWriterClass.equals(lwc.logWriterClass);
  }

  public Object clone () {
    LogWriterConfig lwc = new LogWriterConfig ();
    lwc.setAutoEnable (getAutoEnable ());
    lwc.setTraceErrors (getTraceErrors ());
    lwc.setLaconic (getLaconic ());
    lwc.setConfigProperty (ConfigProperty.arrayClone (getConfigProperty ()));
    lwc.setContent (getContent ());
    lwc.setDescription (getDescription ());
    // The name is copied before the class, so a non-null name survives; a null name is derived
    // again from the class.
    lwc.setName (getName ());
    lwc.setLogWriterClass (getLogWriterClass ());
    if (logEventFilter != null) {
      LogEventFilter[] lef = new LogEventFilter[logEventFilter.length];
      for (int i = 0; i < logEventFilter.length; i++) {
        // Each filter is cloned, so edits to the copy's filters do not reach this object's
        // filters.
        lef[i] = (LogEventFilter) logEventFilter[i].clone ();
      }
      lwc.setLogEventFilter (lef);
    }
    return lwc;
  }
}

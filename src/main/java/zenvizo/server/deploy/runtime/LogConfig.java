/*
 * Holds a named list of log writer configurations. equals compares only that list, element by
 * element and in order, so inherited fields play no part, and a null list matches only another
 * null list.
 */
package zenvizo.server.deploy.runtime;

public class LogConfig extends NamedDescription {
  static final long serialVersionUID = -8212978740580516969L;
  LogWriterConfig[] logWriterConfig;
  
  public void setLogWriterConfig (LogWriterConfig[] newLogWriterConfig) {
    logWriterConfig = newLogWriterConfig;
  }
  public LogWriterConfig[] getLogWriterConfig () {
    return logWriterConfig;
  }
  
  public boolean equals (Object o) {
    if (o == null || o instanceof LogConfig == false) {
      return false;
    }
    LogConfig lc = (LogConfig) o;
    if ((logWriterConfig == null && lc.logWriterConfig != null) || 
        (logWriterConfig != null && lc.logWriterConfig == null)) {
      return false;
    }
    if (logWriterConfig != null) {
      // Equal lengths let one index walk both arrays; because order counts, [a, b] and [b, a]
      // differ.
      if (logWriterConfig.length != lc.logWriterConfig.length) {
        return false;
      }
      for (int i = 0; i < logWriterConfig.length; i++) {
        if (!logWriterConfig[i].equals(lc.logWriterConfig[i])) {
          return false;
        }
      }
    }
    return true;
  }
}

/*
 * Flattens an array of log event filters into one string so that LogWriterConfig.equals can
 * compare filter arrays as text. A null array gives null, and an empty array gives "".
 */
package zenvizo.server.deploy.runtime;

public class LogFilterComparator {
  public static String toString (LogEventFilter[] lef) {
    if (lef == null) {
      return null;
    }
    StringBuffer sb = new StringBuffer ();
    for (int i = 0; i < lef.length; i++) {
      if (i > 0) {
        sb.append (",");
      }
      // Example entry:
      // "displayName=f,autoEnable=true,type=exclude,checkAll=false,sufficient=false," followed by
      // the property text.
      sb.append ("displayName=").append (lef[i].getDisplayName ()).append (",");
      sb.append ("autoEnable=").append (lef[i].getAutoEnable ()).append (",");
      sb.append ("type=").append (lef[i].getType ()).append (",");
      sb.append ("checkAll=").append (lef[i].getCheckAll ()).append (",");
      sb.append ("sufficient=").append (lef[i].getSufficient ()).append (",");
      sb.append (PropertyComparator.toString (lef[i].getConfigProperty ()));
    }
    return sb.toString ();
  }
}

package zenvizo.server.system.bpm.backer;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.faces.context.FacesContext;

import zenvizo.process.GenUtility;

public class Utils
{
  /**
   * Text of a key of the message bundle in the locale. A missing bundle or key gives "???key???".
   */
  public static String getMessageResourceString(String bundleName, String key, Locale locale)
  {
    return getMessageResourceString(bundleName, key, (Object[]) null, locale);
  }

  /**
   * Text of a key with one parameter put in its {0}.
   */
  public static String getMessageResourceString(String bundleName, String key, Object param, Locale locale)
  {
    return getMessageResourceString(bundleName, key, new Object[] { param }, locale);
  }

  /**
   * Text of a key with its parameters put in {0}, {1}...
   */
  public static String getMessageResourceString(String bundleName, String key, Object[] params, Locale locale)
  {
    String text;
    try
    {
      ClassLoader cl = Thread.currentThread().getContextClassLoader();
      if (cl == null)
        cl = Utils.class.getClassLoader();
      ResourceBundle bundle = ResourceBundle.getBundle(bundleName, locale, cl);
      text = bundle.getString(key);
    }
    catch (MissingResourceException x)
    {
      return "???" + key + "???";
    }
    if (params != null)
    {
      MessageFormat mf = new MessageFormat(text, locale);
      text = mf.format(params, new StringBuffer(), null).toString();
    }
    return text;
  }

  /**
   * Print the view and the parameters of the current request on the error output.
   */
  public static void printContext()
  {
    FacesContext fc = FacesContext.getCurrentInstance();
    if (fc == null)
      return;
    StringBuilder sb = new StringBuilder("BPM REQUEST");
    if (fc.getViewRoot() != null)
      sb.append(" view [").append(fc.getViewRoot().getViewId()).append(']');
    Map params = fc.getExternalContext().getRequestParameterMap();
    for (Iterator it = params.entrySet().iterator(); it.hasNext();)
    {
      Map.Entry ent = (Map.Entry) it.next();
      sb.append("\n  ").append(ent.getKey()).append(" = [").append(ent.getValue()).append(']');
    }
    System.err.println(sb.toString());
  }

  /**
   * RMI binding name of the bean of a process, the Java name the deployer gives it.
   */
  public static String toJavaName(String processName)
  {
    return GenUtility.toJavaName(processName);
  }
}

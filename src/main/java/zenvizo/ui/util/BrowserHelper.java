package zenvizo.ui.util;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens a URL in the web browser of the desktop.
 */
public class BrowserHelper
{
    /**
     * Show the URL in the browser; target names the browser window ("_blank" = a new one), which
     * the desktop browser chooses itself. Without desktop support, the command of the system is
     * run (open, rundll32 or xdg-open).
     */
    public static void displayURL (String url, String target) throws Exception
    {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported (Desktop.Action.BROWSE))
        {
            Desktop.getDesktop().browse (new URI (url));
            return;
        }

        String os = System.getProperty ("os.name").toLowerCase();
        String[] cmd;
        if (os.startsWith ("windows"))
            cmd = new String[] { "rundll32", "url.dll,FileProtocolHandler", url };
        else if (os.startsWith ("mac"))
            cmd = new String[] { "open", url };
        else
            cmd = new String[] { "xdg-open", url };
        Runtime.getRuntime().exec (cmd);
    }
}

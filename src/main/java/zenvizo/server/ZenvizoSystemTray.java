/*
 * Shows a system tray icon whose popup menu opens the console or the product site in a browser,
 * shows server details, and can stop the JVM. The constructor first reads configuration into
 * fields through init and then builds the menu. Later, actionPerformed reads those fields and
 * dispatches on each item's action command string. Browser launches run on a BrowserLauncher
 * thread. All UI text goes through getResourceString, which falls back to the key.
 */
package zenvizo.server;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.server.deploy.runtime.LogWriterConfig;
import zenvizo.server.deploy.runtime.Principals;
import zenvizo.server.deploy.runtime.User;
import zenvizo.ui.util.BrowserHelper;
import zenvizo.ui.util.ResourceLoader;
import zenvizo.util.Cipher;
import zenvizo.util.FileUtility;

/**
 * Tray icon for a running server. It reads ports, the server name and the first system-group user
 * from the conf files under zenvizo.base. It offers console, site, about and optional shutdown
 * items. run only prints a line.
 */
public class ZenvizoSystemTray extends Thread implements ActionListener {
	/**
	 * Loaded when the class initializes; a missing bundle throws MissingResourceException and
	 * leaves the class unusable.
	 */
	public static ResourceLoader resLoader = new ResourceLoader(ResourceBundle.getBundle("zenvizo.server.Resources", Locale.getDefault()),  null);

	/**
	 * Field initializers run before the constructor body, so on a platform without tray support
	 * getSystemTray throws UnsupportedOperationException and construction fails.
	 */
	SystemTray tray = SystemTray.getSystemTray();
	final TrayIcon trayIcon;
	JFrame frame;
	String serverName, user, password;
	int httpPort, supervisorPort, rmiPort;
	/**
	 * Taken at construction and shown as the start time in the about panel.
	 */
	long startTime = System.currentTimeMillis();
	AboutServerPanel ip;
	
 	public ZenvizoSystemTray(boolean exitMenu) {
 		try {
	 		// A failed look-and-feel switch is only printed, and the default look is kept.
	 		UIManager.setLookAndFeel("de.muntjak.tinylookandfeel.TinyLookAndFeel");
	 	}
	 	catch (Exception e) {
	 		e.printStackTrace();
	 	}
 	
 		init();
 		
	 	frame = new JFrame();
   frame.setTitle(getResourceString("info"));
	 	Dimension scsz = Toolkit.getDefaultToolkit().getScreenSize();
	 	frame.setSize(360, 180);
	 	Dimension sz = frame.getSize();
	 	// Centers the frame: on a 1920x1080 screen the 360x180 frame goes to 960-180=780 and
	 	// 540-90=450.
	 	frame.setLocation(scsz.width / 2 - sz.width / 2, scsz.height / 2 - sz.height / 2);
	 	frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        PopupMenu menu = new PopupMenu("Zenvizo 3.5");
  
        MenuItem menuItem = new MenuItem(getResourceString("administration"));
        menuItem.setActionCommand("administration");
        menuItem.getAccessibleContext().setAccessibleDescription("Zenvizo administration");
        menuItem.addActionListener(this);
        menu.add(menuItem);

        menuItem = new MenuItem(getResourceString("zenvizo"));
        menuItem.setActionCommand("zenvizo");
        menuItem.getAccessibleContext().setAccessibleDescription("Zenvizo site");
        menuItem.addActionListener(this);
        menu.add(menuItem);
        
        menu.addSeparator();
        
        menuItem = new MenuItem(getResourceString("about"));
        // The command differs from the label's key; actionPerformed matches these command strings,
        // so the two must stay in step.
        menuItem.setActionCommand("info");
        menuItem.getAccessibleContext().setAccessibleDescription("Zenvizo information");
        menuItem.addActionListener(this);
        menu.add(menuItem);
        
        // The shutdown item is added only when exitMenu is true, and main passes true.
        if (exitMenu) {
          menu.addSeparator();

          menuItem = new MenuItem(getResourceString("shutdown"));
          menuItem.setActionCommand("exit");
          menuItem.getAccessibleContext().setAccessibleDescription("Stop SpamWars");
          menuItem.addActionListener(this);
          menu.add(menuItem);
        }

        Image image = Toolkit.getDefaultToolkit().getImage(ZenvizoSystemTray.class.getResource("logo.png"));

        String tooltips = "Zenvizo version 3.5";
        trayIcon = new TrayIcon(image, tooltips, menu);

        // Listens for the icon's own action event, separately from the popup menu items.
        trayIcon.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                trayIcon.displayMessage("Zenvizo v 3.5", "by Sample Works", TrayIcon.MessageType.INFO);
                JOptionPane.showMessageDialog(null, "Zenvizo v 3.5\n\nby Sample Works",
                        "About", JOptionPane.INFORMATION_MESSAGE);
            }
        });

        try {
            tray.add(trayIcon);
        } catch (Throwable t) {
            t.printStackTrace();
        }
	}
 	
 	/**
 	 * Reads server.xml and then principals.xml. Any exception stops the reading at that point, so
 	 * fields set before it keep their values and later ones stay unset.
 	 */
 	private void init() {
 		try {
		 	// zenvizo.base must be set. A null value makes this throw, the exception is caught
		 	// below, and every field stays unset.
		 	StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
		 	sb.append(File.separatorChar).append("conf");
		 	sb.append(File.separatorChar).append("server.xml");
		 	ZenvizoServer srv = ZenvizoServer.create(sb.toString());
		 	serverName = srv.getName();
		 	httpPort = srv.getTomcatConfig().getHttpPort();
		 	// The config value is turned into text and parsed, so a value of 1099 or "1099" both
		 	// give 1099; non-numeric text throws NumberFormatException.
		 	rmiPort = Integer.parseInt(ConfigProperty.getValue("portNumber", srv.getJrmpServerConfig().getConfigProperty()).toString());
		 	LogWriterConfig[] conf = srv.getLogConfig().getLogWriterConfig();
		 	for (int i = 0; i < conf.length; i++) {
		 		if ("zenvizo.server.log.SuperviserLog".equals(conf[i].getLogWriterClass())) {
		 			// Only the first log writer of that class is used, and its port value must be
		 			// an Integer; supervisorPort stays 0 if none matches.
		 			supervisorPort = (Integer) ConfigProperty.getValue("port", conf[i].getConfigProperty());
		 			break;
		 		}
		 	}
		 	
		 	sb = new StringBuilder(System.getProperty("zenvizo.base"));
		 	sb.append(File.separatorChar).append("conf");
		 	sb.append(File.separatorChar).append("principals.xml");
		 	Principals principals = (Principals) FileUtility.ReadFromXml(new File(sb.toString()));
		 	String[] admin = principals.getGroup("system").getMember();
		 	// Takes the first member of the system group; an empty group throws
		 	// ArrayIndexOutOfBoundsException, and user and password stay null.
		 	User usr = principals.getUser(admin[0]);
		 	user = usr.getName();
		 	password = usr.getEncryptedPassword();
		 	// An encrypted password is preferred and decrypted; the plain password is used only
		 	// when there is none.
		 	if (password != null)
		 		password = Cipher.decrypt("CIPHER_KEY_PLACEHOLDER", password);
		 	else
		 		password = usr.getPassword();
    }
	  catch(Exception e) {
		  e.printStackTrace();
	  }
 	}

 	public String getMessage() {
 		return "Zenvizo 3.5 SystemTray";
 	}

 	public void run() {
 		System.err.println("Zenvizo 3.5 SystemTray launched...");
 	}
 	
 	private void launchBrowser(String url) {
    // A separate thread keeps a slow browser start from blocking the AWT event thread that called
    // actionPerformed.
    BrowserLauncher launcher = new BrowserLauncher(url);
    launcher.start();
 	}

 	public void actionPerformed(ActionEvent e) {
    if ("exit".equals(e.getActionCommand())) {
			// The seven components are stacked top to bottom as the dialog body.
			Object[] m = new Object[7];
			JLabel lab = new JLabel(getResourceString("stopText"));
			lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize()));
			lab.setHorizontalAlignment(SwingConstants.CENTER);
			int idx = 0;
			m[idx++] = lab;
			m[idx++] = new JLabel(" ");
			m[idx++] = new JLabel(getResourceString("restart1"));
			m[idx++] = new JLabel(getResourceString("restart2"));
			m[idx++] = new JLabel(" ");
			m[idx++] = new JLabel(getResourceString("confirm"));
			m[idx++] = new JLabel(" ");
			String buttons[] = { getResourceString("stop"), getResourceString("abort") };
			int ret = JOptionPane.showOptionDialog(null, m, getResourceString("warning"), JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, 
			                    null, buttons, getResourceString("abort"));

			// showOptionDialog returns the index of the chosen button, so 0 is the stop button.
			// Abort gives 1 and closing the dialog gives -1, and both leave the server running.
			if (ret == 0) {
				System.exit(0);
			}
    }
    else if ("administration".equals(e.getActionCommand())) {
    	String url = "http://localhost:" + httpPort + "/console/";
      launchBrowser(url);
    }
    else if ("supervisor".equals(e.getActionCommand())) {
    }
    else if ("zenvizo".equals(e.getActionCommand())) {
    	launchBrowser("http://www.appserver.example");
    }
    else if ("info".equals(e.getActionCommand())) {
    	// Created once and reused for later clicks.
    	if (ip == null)
    		ip = new AboutServerPanel();
    	String host = "localhost";
    	try {
    		// If the local name cannot be resolved, host stays localhost.
    		host = InetAddress.getLocalHost().getHostName();
    	}
    	catch (Exception x) {}
    	ip.addInfo(getResourceString("http"), "http://" + host + ':' + httpPort);
    	ip.addInfo(getResourceString("rmi"), "rmi://" + host + ':' + rmiPort);
    		ip.addInfo(getResourceString("java"), System.getProperty("java.version"));
    	ip.addInfo(getResourceString("serverName"), serverName);
    	String format = getResourceString("timeFormat");
    	SimpleDateFormat sdf = new SimpleDateFormat(format);
    	ip.addInfo(getResourceString("startTime"), sdf.format(new Date(startTime)));
    	ip.display();
    }
 	}
    
  public static String getResourceString(String nm) {
	  try {
		  String str = resLoader.getResourceString(nm);
		  // A missing key yields the key itself; for example, an absent warning entry shows the
		  // word warning as the dialog title.
		  if (str == null) {
			  System.err.println(nm + " = not found");
			  str = nm;
		  }
		  return str;
	  }
	  catch (Exception e) {
		  System.err.println(nm + " = not found");
		  return nm;
	  }
  }
 	
	public static void main(String[] args) throws Throwable {
		// Builds the tray with the shutdown item; run is never started here.
		new ZenvizoSystemTray(true);
	}
	
  class BrowserLauncher extends Thread {
  	String url;
  
    BrowserLauncher(String url) {
  	  this.url = url;
  	}
  
    public void run() {
  	  try {
  		System.err.println("Launching browser on URL " + url);
  	    // Opens the URL in a new browser window. Any Throwable is printed, so the thread ends
  	    // without propagating it.
  	    BrowserHelper.displayURL(url, "_blank");
  	  }
  	  catch (Throwable t) {
  	  	t.printStackTrace();
  	  }
  	}
  }
}

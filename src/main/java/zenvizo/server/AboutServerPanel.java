package zenvizo.server;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import zenvizo.ui.AbstractAboutPanel;
import zenvizo.ui.JBGridLayoutPanel;
import zenvizo.ui.util.ResourceLoader;
import zenvizo.ui.util.UIConstant;
import zenvizo.ui.util.UIFactory;

/**
 * About panel for the server. Texts and image names come from the zenvizo.server.Resources bundle
 * for the default locale. Each image getter returns null on any failure, so the frame is still
 * built without that image.
 */
public class AboutServerPanel extends AbstractAboutPanel
{
    public static ResourceLoader resLoader =
                new ResourceLoader (ResourceBundle.getBundle ("zenvizo.server.Resources", Locale.getDefault()),
                                    null);

    /**
     * Rows are keyed by label. Being a TreeMap, rows show sorted by label text, not in insertion
     * order, and a repeated label replaces the earlier value.
     */
    TreeMap<String, String> info = new TreeMap<>();

    /**
     * Return the frame title (without "About" word)
     */
    @Override
    public String getTitle()
    {
        return "Zenvizo Server";
    }

    /**
     * Return the small image to be displayed in the left of frame title bar
     */
    @Override
    public ImageIcon getFrameLogo()
    {
        try
        {
            return getImageIcon ("logo");
        }
        catch (Exception x)
        {
            return null;
        }
    }

    /**
     * Return the top image panel
     */
    @Override
    public ImageIcon getTopImage()
    {
        try
        {
            return getImageIcon ("aboutTop");
        }
        catch (Exception x)
        {
            return null;
        }
    }

    /**
     * Return the left image panel
     */
    @Override
    public ImageIcon getLeftImage()
    {
        return null;
    }

    /**
     * Return the right image panel
     */
    @Override
    public ImageIcon getRightImage()
    {
        try
        {
            return getImageIcon ("aboutRight");
        }
        catch (Exception x)
        {
            return null;
        }
    }

    /**
     * Return frame size
     */
    @Override
    public Dimension getFrameSize()
    {
        return new Dimension (530, 350);
    }

    /**
     * Create the info panel (which will be inserted in the center of frame)
     */
    @Override
    public JComponent createInfoPanel()
    {
        // Make JBGridLayout panel
        JBGridLayoutPanel p = new JBGridLayoutPanel();
        p.setOpaque (false);
        p.setBorder (UIConstant.emptyBorder5);
        p.setFill (GridBagConstraints.NONE);
        p.setAnchor (GridBagConstraints.NORTHWEST);

        // Enumerate keys (labels)
        Iterator<String> it = info.keySet().iterator();

        // Loop on entries
        while (it.hasNext())
        {
            // Make label with key, colon at the end if necessary
            String key = it.next();
            // "Port" becomes "Port :", while "Port:" is kept as is, so a label never ends in two
            // colons.
            String s = key.endsWith (":") ? key : key + " :";
            JLabel lab = UIFactory.CreateLabel (s);
            // Keeps the current font name and size and changes only the style to bold.
            lab.setFont (new Font (lab.getFont().getName(), Font.BOLD, lab.getFont().getSize()));
            p.addLabel (lab);

            // space before the description
            JTextField fld = UIFactory.CreateTextZone (" " + info.get (key));
            fld.setOpaque (false);
            p.add (fld);
            p.changeLine();
        }

        // A vertical strut follows the last row; with no info added, the panel holds only this
        // strut.
        p.addVerticalStrut();
        p.changeLine();
        p.terminate();

        return p;
    }

    void addInfo (String l, String v)
    {
        info.put (l, v);
    }

    /**
     * Return resource value (as a String) from a Resource key
     *
     * @param nm the Resource key
     * @return the resource String value (or name if a problem occurred)
     */
    public static String getResourceString (String nm)
    {
        // Never throws and never returns null. A missing key or a loader failure prints "<key> =
        // not found" to stderr and returns the key itself, which is then shown as text.
        try
        {
            String str = resLoader.getResourceString (nm);

            if (str == null)
            {
                System.err.println (nm + " = not found");
                str = nm;
            }
            return str;
        }
        catch (Exception e)
        {
            System.err.println (nm + " = not found");
            return nm;
        }
    }

    /**
     * The resource value is a class-path name. A missing key therefore makes the key itself the
     * name tried. Returns null when the name is empty, the resource is absent or reading fails.
     */
    public ImageIcon getImageIcon (String key)
    {
        String name = getResourceString (key);
        ImageIcon icon = null;

        if (!UIFactory.isEmptyString (name))
        {
            InputStream is = getClass().getClassLoader().getResourceAsStream (name);

            if (is != null)
            {
                try (BufferedInputStream bis = new BufferedInputStream (is))
                {
                    byte[] buff = new byte[is.available()];
                    bis.read (buff);
                    icon = new ImageIcon (buff);
                }
                catch (IOException e)
                {
                }
            }
        }
        return icon;
    }

    /**
     * Demo window with one button that shows the about panel filled with sample values.
     */
    public static void main (String[] args)
    {
        UIFactory.SetLookAndFeel ("tiny", null, true);

        final AboutServerPanel jup = new AboutServerPanel();

        jup.addInfo (getResourceString ("http"), "http://localhost:8080");
        jup.addInfo (getResourceString ("rmi"), "rmi://localhost:1099");
        jup.addInfo (getResourceString ("java"), System.getProperty ("java.version"));
        jup.addInfo (getResourceString ("serverName"), "Alfred");

        // The date pattern comes from the bundle; a pattern SimpleDateFormat rejects throws
        // IllegalArgumentException here.
        String format = getResourceString ("timeFormat");
        SimpleDateFormat sdf = new SimpleDateFormat (format);
        // The start time is a fixed value in milliseconds since the epoch, formatted with the
        // pattern above.
        jup.addInfo (getResourceString ("startTime"), sdf.format (new Date (1411780214120L)));

        JFrame frame = new JFrame();
        // Closing the demo frame ends the JVM.
        frame.setDefaultCloseOperation (JFrame.EXIT_ON_CLOSE);

        JPanel pane = new JPanel (new FlowLayout());
        JButton btn = new JButton ("About...");

        btn.addActionListener (new ActionListener()
        {
           @Override
           public void actionPerformed (ActionEvent e)
           {
               jup.display();
           }
       });

       pane.add (btn);
       frame.setContentPane (pane);
       frame.pack();
       // This explicit size replaces the size computed by pack.
       frame.setSize (500, 330);
       UIFactory.CenterDialog (null, frame);
       frame.setVisible (true);
    }
}

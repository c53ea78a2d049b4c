package zenvizo.ui.util;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Creation of the common Swing components.
 */
public class UIFactory
{
    /**
     * Label showing a text
     */
    public static JLabel CreateLabel (String text)
    {
        return new JLabel (text);
    }

    /**
     * Field showing a value: it can be selected and copied, not changed
     */
    public static JTextField CreateTextZone (String value)
    {
        JTextField f = new JTextField (value);
        f.setEditable (false);
        f.setBorder (BorderFactory.createEmptyBorder());
        return f;
    }

    public static boolean isEmptyString (String s)
    {
        return s == null || s.trim().length() == 0;
    }

    /**
     * Set the look and feel: "tiny" (Tiny look and feel) or a look and feel class name. The
     * components of root, when given, are updated. With decorated set, the frames and dialogs are
     * decorated by the look and feel. When the look and feel cannot be set, the current one stays.
     */
    public static void SetLookAndFeel (String name, Component root, boolean decorated)
    {
        String className = name;
        if ("tiny".equalsIgnoreCase (name))
            className = "de.muntjak.tinylookandfeel.TinyLookAndFeel";
        try
        {
            UIManager.setLookAndFeel (className);
        }
        catch (Exception x)
        {
            System.err.println ("look and feel " + name + " not available: " + x);
            return;
        }
        JFrame.setDefaultLookAndFeelDecorated (decorated);
        javax.swing.JDialog.setDefaultLookAndFeelDecorated (decorated);
        if (root != null)
            SwingUtilities.updateComponentTreeUI (root);
    }

    /**
     * Center the frame on its parent, or on the screen when parent is null
     */
    public static void CenterDialog (Component parent, JFrame frame)
    {
        frame.setLocationRelativeTo (parent);
    }
}

package zenvizo.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import zenvizo.ui.util.UIConstant;
import zenvizo.ui.util.UIFactory;

/**
 * Base of the About frames: a subclass gives the title, the images and the information panel,
 * display builds and shows the frame.
 */
public abstract class AbstractAboutPanel
{
    /**
     * Return the frame title (without "About" word)
     */
    public abstract String getTitle();

    /**
     * Return the small image of the frame title bar, null for none
     */
    public abstract ImageIcon getFrameLogo();

    /**
     * Return the top image, null for none
     */
    public abstract ImageIcon getTopImage();

    /**
     * Return the left image, null for none
     */
    public abstract ImageIcon getLeftImage();

    /**
     * Return the right image, null for none
     */
    public abstract ImageIcon getRightImage();

    /**
     * Return frame size
     */
    public abstract Dimension getFrameSize();

    /**
     * Create the info panel (which will be inserted in the center of frame)
     */
    public abstract JComponent createInfoPanel();

    /**
     * Build the About frame and show it in the middle of the screen. Closing it only disposes it.
     */
    public void display()
    {
        final JFrame frame = new JFrame ("About " + getTitle());
        frame.setDefaultCloseOperation (JFrame.DISPOSE_ON_CLOSE);
        if (getFrameLogo() != null)
            frame.setIconImage (getFrameLogo().getImage());

        JPanel content = new JPanel (new BorderLayout());
        content.setBorder (UIConstant.emptyBorder5);
        if (getTopImage() != null)
            content.add (new JLabel (getTopImage()), BorderLayout.NORTH);
        if (getLeftImage() != null)
            content.add (new JLabel (getLeftImage()), BorderLayout.WEST);
        if (getRightImage() != null)
            content.add (new JLabel (getRightImage()), BorderLayout.EAST);
        content.add (createInfoPanel(), BorderLayout.CENTER);

        JPanel buttons = new JPanel (new FlowLayout (FlowLayout.RIGHT));
        JButton ok = new JButton ("OK");
        ok.addActionListener (new ActionListener()
        {
            @Override
            public void actionPerformed (ActionEvent e)
            {
                frame.dispose();
            }
        });
        buttons.add (ok);
        content.add (buttons, BorderLayout.SOUTH);

        frame.setContentPane (content);
        frame.setSize (getFrameSize());
        UIFactory.CenterDialog (null, frame);
        frame.setVisible (true);
    }
}

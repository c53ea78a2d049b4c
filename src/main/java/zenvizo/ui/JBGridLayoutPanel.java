package zenvizo.ui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel laid out in rows: components are added one cell after the other, changeLine starts the
 * next row, terminate pushes the content to the top left corner.
 */
public class JBGridLayoutPanel extends JPanel
{
    int x;
    int y;
    int columns;
    int fill = GridBagConstraints.HORIZONTAL;
    int anchor = GridBagConstraints.WEST;

    public JBGridLayoutPanel()
    {
        super (new GridBagLayout());
    }

    /**
     * Fill of the next cells (GridBagConstraints value)
     */
    public void setFill (int f)
    {
        fill = f;
    }

    /**
     * Anchor of the next cells (GridBagConstraints value)
     */
    public void setAnchor (int a)
    {
        anchor = a;
    }

    /**
     * Add a component in the next cell of the row
     */
    @Override
    public Component add (Component c)
    {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = x++;
        gbc.gridy = y;
        gbc.fill = fill;
        gbc.anchor = anchor;
        gbc.insets = new Insets (2, 2, 2, 2);
        super.add (c, gbc);
        columns = Math.max (columns, x);
        return c;
    }

    /**
     * Add a label in the next cell of the row, aligned on the right of its cell
     */
    public void addLabel (JLabel lab)
    {
        int a = anchor;
        anchor = GridBagConstraints.NORTHEAST;
        add (lab);
        anchor = a;
    }

    /**
     * Start a new row
     */
    public void changeLine()
    {
        x = 0;
        y++;
    }

    /**
     * Add a vertical space in the next cell of the row
     */
    public void addVerticalStrut()
    {
        add (Box.createVerticalStrut (8));
    }

    /**
     * End the layout: an empty cell taking the remaining room keeps the rows at the top left
     */
    public void terminate()
    {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = columns;
        gbc.gridy = y;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        super.add (Box.createGlue(), gbc);
    }
}

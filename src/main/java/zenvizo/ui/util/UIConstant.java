package zenvizo.ui.util;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * Shared values of the Swing screens.
 */
public class UIConstant
{
    /**
     * Empty border of 5 pixels
     */
    public static final Border emptyBorder5 = BorderFactory.createEmptyBorder (5, 5, 5, 5);
}

package zenvizo.ui.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Reads texts from a resource bundle, then from a parent loader when the bundle lacks a key.
 */
public class ResourceLoader
{
    ResourceBundle bundle;
    ResourceLoader parent;

    public ResourceLoader (ResourceBundle bundle, ResourceLoader parent)
    {
        this.bundle = bundle;
        this.parent = parent;
    }

    /**
     * Return the text of a key, null when neither the bundle nor the parent has it
     */
    public String getResourceString (String key)
    {
        try
        {
            return bundle.getString (key);
        }
        catch (MissingResourceException x)
        {
            return parent != null ? parent.getResourceString (key) : null;
        }
    }
}

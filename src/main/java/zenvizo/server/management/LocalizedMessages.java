package zenvizo.server.management;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Retrieves localized warning and status messages from
 * Messages_xx.properties files packaged in the 
 * same Java package as this class.
 */
public class LocalizedMessages
{

    /**
     * Stays null if the bundle could not be loaded.
     */
    private static ResourceBundle localized;
    
    static 
    {
	// A load failure is ignored, and getString then returns keys as text.
	try
	{
	    String bundle = "zenvizo.server.management.Messages";
	    localized = ResourceBundle.getBundle(bundle,
						    Locale.getDefault());
	    
	} // try
	catch (Exception x) {}
    }
    
    public static String getString(String key)
    {
	String message = null;
	// Without a bundle or a matching entry, the key itself is returned. Callers always get text to
	// show.
	if (localized == null)
	    return new String(key);
	try
	{
	    message = localized.getString(key);
	}
	catch (MissingResourceException e)
	{
	    message = new String(key);
	}
	return message;
    }

} // LocalizedMessages

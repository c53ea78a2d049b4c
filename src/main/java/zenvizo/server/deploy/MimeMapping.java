/*
 * Maps a file extension to a MIME type; both setters store their argument as given, null included.
 */
package zenvizo.server.deploy;

import java.io.Serializable;

/**
 * MimeMapping
 */
public class MimeMapping
    implements Serializable
{
    static final long serialVersionUID = -1216797894364190626L;
    
    String extension;
    String mimeType;
    
    
    public void setExtension (String s)
    {
        extension = s;
    }
    
    public String getExtension ()
    {
        return extension;
    }
    
    
    public void setMimeType (String s)
    {
        mimeType = s;
    }
    
    public String getMimeType ()
    {
        return mimeType;
    }

}

/*
 * Serializable pair mapping a tag library URI to its location; the setters store values as given,
 * so null clears a field.
 */
package zenvizo.server.deploy;

import java.io.Serializable;

public class Taglib implements Serializable{
	static final long serialVersionUID = -2930181195918193857L;

    String taglibUri;
    String taglibLocation;
    
    public void setTaglibUri(String uri) {
        taglibUri = uri;
    }
    
    public String getTaglibUri() {
        return taglibUri;
    }
    
    public void setTaglibLocation(String location) {
        taglibLocation = location;
    }
    
    public String getTaglibLocation() {
        return taglibLocation;
    }
}

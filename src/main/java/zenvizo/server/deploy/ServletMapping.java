/*
 * Serializable pair that links a servlet name to the URL pattern it serves; the setters store
 * values as given, null included.
 */
package zenvizo.server.deploy;

import java.io.Serializable;

public class ServletMapping implements Serializable {
	static final long serialVersionUID = 5437579596137952992L;
    String servletName;
    String urlPattern;
    
    public void setServletName(String servletName) {
        this.servletName = servletName;
    }
    
    public String getServletName() {
        return servletName;
    }
    
    public void setUrlPattern(String urlPattern) {
        this.urlPattern = urlPattern;
    }
    
    public String getUrlPattern() {
        return urlPattern;
    }
}

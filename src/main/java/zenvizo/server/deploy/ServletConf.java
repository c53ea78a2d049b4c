/*
 * Holds one servlet declaration: icon, display name, servlet name and class, init parameters and
 * load-on-startup order. Unlike the ServerObject setters, these setters assign directly, so
 * passing null clears a field.
 */
package zenvizo.server.deploy;

public class ServletConf extends Description {
	static final long serialVersionUID = 5162695542330305626L;

    Icon icon;
    String displayName;
    String servletName;
    String servletClass;
    InitParam[] initParam;
    /**
     * Reads as 0 until setLoadOnStartup is called, because an int field cannot be unset.
     */
    int loadOnStartup;
	
	public void setIcon(Icon icon) {
		this.icon = icon;
	}
	
	public Icon getIcon() {
		return icon;
	}
	
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    
    public String getDisplayName() {
        return displayName;
    }
    
    public void setServletName(String servletName) {
        this.servletName = servletName;
    }

    public String getServletName() {
        return servletName;
    }
    
    public void setServletClass(String servletClass) {
        this.servletClass = servletClass;
    }
    
    public String getServletClass() {
        return servletClass;
    }
    
    public void setInitParam(InitParam[] params) {
        initParam = params;
    }

    public InitParam[] getInitParam() {
        return initParam;
    }
    
    public void setLoadOnStartup(int loadOnStartup) {
        this.loadOnStartup = loadOnStartup;
    }
    
    public int getLoadOnStartup() {
        return loadOnStartup;
    }	
}

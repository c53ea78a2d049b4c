/*
 * Holds the contents of a web module's web.xml descriptor in memory, one field per descriptor
 * element with a getter and setter for each. Elements that may repeat are kept as arrays, and
 * single elements as one object. An element that is never set stays null. Every setter stores the
 * reference it receives and every getter returns that same reference, so nothing is checked or
 * copied, and a change a caller makes to a returned array shows up in this object.
 */
package zenvizo.server.deploy;

/**
 * Configuration of the (web) modules in the Ear file, they are under WEB-INF/web.xml.
 */
public class WebApp extends Description  {
    /**
     * Fixed serialization id; changing it stops previously serialized WebApp instances from being
     * read back by this class.
     */
    static final long serialVersionUID = 7720143925367764221L;

    /**
     * Defaults to 2.3 when an instance is constructed. Because it is transient, Java serialization
     * does not write it with the other fields.
     */
    public transient String specVersion="2.3";

    Icon icon;
    String displayName;
    /**
     * Arrays keep the descriptor's element order. No field is kept in step with another, so
     * setting servlet does not touch servletMapping.
     */
    ServletConf[] servlet;
    ServletMapping[] servletMapping;
    SecurityConstraint[] securityConstraint;
    /**
     * Kept as an array, unlike the single-object sessionConfig and welcomeFileList.
     */
    LoginConfig[] loginConfig;
    SecurityRole[] securityRole;
    EnvEntry[] envEntry;
    EjbRef[] ejbRef;
    EjbLocalRef[] ejbLocalRef;
    Listener[] listener;
    SessionConfig sessionConfig;
    MimeMapping[] mimeMapping;
    WelcomeFileList welcomeFileList;
    ResourceEnvRef[] resourceEnvRef;
    ResourceRef[] resourceRef;
    Filter[] filter;
    FilterMapping[] filterMapping;
    Taglib[] taglib;
    /**
     * Context parameters reuse the InitParam element type.
     */
    InitParam[] contextParam;
    ErrorPage[] errorPage;

    /**
     * Replaces the whole session configuration; passing null clears it.
     */
    public void setSessionConfig(SessionConfig s) {
	sessionConfig = s;
    }

    public SessionConfig getSessionConfig() {
	return sessionConfig;
    }

    public void setListener(Listener[] l) {
	listener = l;
    }
    public Listener[] getListener() {
	return listener;
    }

    public void setMimeMapping(MimeMapping[] l) {
	mimeMapping = l;
    }
    public MimeMapping[] getMimeMapping() {
	return mimeMapping;
    }

    public void setWelcomeFileList(WelcomeFileList l) {
	welcomeFileList = l;
    }
    public WelcomeFileList getWelcomeFileList() {
	return welcomeFileList;
    }

    public void setIcon(Icon i) {
      icon = i;
    }
    public Icon getIcon() {
      return icon;
    }

    public void setSpecVersion( String v ) {
      specVersion = v;
    }
    public String getSpecVersion( ) {
      return specVersion;
    }

    public void setDisplayName( String v ) {
      displayName = v;
    }
    public String getDisplayName( ) {
      return displayName;
    }
    
    public void setServlet( ServletConf[] sc ) {
      servlet = sc;
    }

    public ServletConf[] getServlet( ) {
      return servlet;
    }
    
    public void setServletMapping( ServletMapping[] sc ) {
      servletMapping = sc;
    }

    public ServletMapping[] getServletMapping( ) {
      return servletMapping;
    }
    
    public void setSecurityRole( SecurityRole[] sc ) {
      securityRole = sc;
    }

    public SecurityRole[] getSecurityRole( ) {
      return securityRole;
    }

    public EnvEntry[] getEnvEntry() {
	return envEntry;
    }

    public void setEnvEntry(EnvEntry[] sc) {
	envEntry = sc;
    }

    public EjbRef[] getEjbRef() {
	return ejbRef;
    }

    public void setEjbRef(EjbRef[] sc) {
	ejbRef = sc;
    }

    public EjbLocalRef[] getEjbLocalRef() {
	return ejbLocalRef;
    }

    public void setEjbLocalRef(EjbLocalRef[] sc) {
	ejbLocalRef = sc;
    }

    public void setSecurityConstraint( SecurityConstraint[] sc ) {
      securityConstraint = sc;
    }

    public SecurityConstraint[] getSecurityConstraint( ) {
      return securityConstraint;
    }

    public void setLoginConfig( LoginConfig[] lc ) {
      loginConfig = lc;
    }

    public LoginConfig[] getLoginConfig( ) {
      return loginConfig;
    }
  
    public void setResourceEnvRef(ResourceEnvRef[] r) {
	resourceEnvRef = r;
    }

    public ResourceEnvRef[] getResourceEnvRef() {
	return resourceEnvRef;
    }

    public void setResourceRef(ResourceRef[] r) {
	resourceRef = r;
    }

    public ResourceRef[] getResourceRef() {
    	return resourceRef;
    }

    public void setFilter(Filter[] r) {
	filter = r;
    }

    public Filter[] getFilter() {
    	return filter;
    }

    public void setFilterMapping( FilterMapping[] r) {
	filterMapping = r;
    }

    public FilterMapping[] getFilterMapping() {
    	return filterMapping;
    }

    public void setTaglib(Taglib[] r) {
	taglib = r;
    }

    public Taglib[] getTaglib() {
    	return taglib;
    }
  
    public void setContextParam(InitParam[] r) {
	contextParam = r;
    }

    public InitParam[] getContextParam() {
    	return contextParam;
    }

    public void setErrorPage(ErrorPage[] r) {
	errorPage = r;
    }

    public ErrorPage[] getErrorPage() {
    	return errorPage;
    }
  
}

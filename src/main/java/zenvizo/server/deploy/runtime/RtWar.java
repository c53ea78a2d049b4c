package zenvizo.server.deploy.runtime;

import java.io.File;
import java.io.Serializable;

import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.server.deploy.WebApp;

/**
 * Runtime description of a deployed web archive.
 */
public class RtWar extends NamedDescription implements Serializable {
	/**
	 * Transient fields are not serialized, and their initializers do not run on deserialization.
	 * loadTime therefore reads back as 0, and the cached paths are rebuilt.
	 */
	static final long serialVersionUID = 3356544564174490887L;

	/** The file name of this bean (jar, war or ear) */
	String name;

	/** The context root of this web application in tomcat */
	String contextRoot;

	/** The last modified of the web.xml */
	long lastModified;

	/** The web application */
	public transient WebApp webApp;

	/** The value of the system property zenvizo.base */
	static String zenvizoBase = System.getProperty("zenvizo.base");

	/** A helpful member to measure the time elapsed since load */
	public transient long loadTime = System.currentTimeMillis();

	/** The enterprise application this bean belongs to (if any) */
	public transient EnterpriseApplication enterpriseApplication;

	/** The jarName for a nested container (debug, servlet or enterprise container) */
	public transient String jarContainer;

	RtWeb rtWeb;

	String zenvizoJar[];

	/** The unix path of this war file, relative to the zenvizo.base */
	public transient String unixPath;

	/** The absolute unix path of this war file, prefixed with the zenvizo.base */
	public transient String absoluteUnixPath;

	public RtWar() {}

	/** Set the name as file */
	public void setName(String n) { name = n; }

	/** Get the full qualified name */
	public String getName() { return name; }

	/** The context root this application is deployed with */
	public void setContextRoot(String n) { contextRoot = n; }

	/** The context root this application is deployed with */
	public String getContextRoot() { return contextRoot; }

    public void setLastModified(long lt) { lastModified = lt; }
    public long getLastModified() { return lastModified; }

    public void setWebApp(WebApp w) { webApp = w; }
    public WebApp getWebApp() { return webApp; }

	public void setRtWeb(RtWeb j) { rtWeb = j; }
	public RtWeb getRtWeb() { return rtWeb; }

    public void setZenvizoJar(String[] j) { zenvizoJar = j; }
    public String[] getZenvizoJar() { return zenvizoJar; }

	public void setEnterpriseApplication(EnterpriseApplication ea) { enterpriseApplication = ea; }
	public EnterpriseApplication getEnterpriseApplication() { return enterpriseApplication; }

	/** Get the unix path name of this war */
	public synchronized String getUnixPath() {
		// Computed once and cached, so name must be set first and a later setName does not change
		// it. The zenvizo.base prefix is stripped before separators become '/', so it must match
		// name in native form. For example, "file:/opt/jb/apps/x.war" with base "/opt/jb" gives
		// "apps/x.war".
		if (unixPath == null) {
			if (name.startsWith("file:"))
				unixPath = name.substring("file:".length());
			else
				unixPath = name;
			if (zenvizoBase != null && unixPath.startsWith(zenvizoBase)) {
				unixPath = unixPath.substring(zenvizoBase.length());
			}
			unixPath = unixPath.replace(File.separatorChar, '/');
			if (unixPath.startsWith("/"))
				unixPath = unixPath.substring(1);
		}
		return unixPath;
	}

	/** Get the absolute unix path (the zenvizo.base followed by the unix path) */  
	public synchronized String getAbsoluteUnixPath() {
		if (absoluteUnixPath != null) return absoluteUnixPath;
		String up = getUnixPath();
		// Needs the zenvizo.base property, which is read once at class load. "/opt/jb" plus
		// "apps/x.war" gives "/opt/jb/apps/x.war".
		StringBuffer sb = new StringBuffer(zenvizoBase);
		sb.append("/").append(up);
		absoluteUnixPath = sb.toString();
		return absoluteUnixPath;
	}

	/** Set the load time of the application */
	public void setLoadTime(long lt) { loadTime = lt; }
	/** Will be set when the bean was loaded. */
	public long getLoadTime() { return loadTime; }

	/**
	 * Load the web.xml from the given name.
	 */
	public void loadWar() throws Exception {
		webApp = (WebApp)DeployDescriptor.load(jarContainer, getName(), "web.xml");
		// A positive lastModified set beforehand is kept. loadTime is reset on every load.
		if (lastModified <= 0L)
			lastModified = DeployDescriptor.lastModified(getName(), "web.xml");
		loadTime = System.currentTimeMillis();
		return;
	}

	public void unlink() {
		webApp = null;
		enterpriseApplication = null;
	}

	public boolean equals(Object o) {
		// Compares name and webApp only, and both must be non-null on this instance.
		if (o == null || !(o instanceof RtWar)) return false;
		if (!name.equals(((RtWar)o).getName())) return false;
		if (!webApp.equals(((RtWar)o).getWebApp())) return false;
		return true;
	}

	/** check if this object matches the name. */
	public boolean matchName(String n) {
		if (name.equals(n)) return true;
		if (name.endsWith("/" + n)) return true;
		if (name.endsWith(File.separator + n)) return true;
		// A name without its extension also matches, so "shop.war" is retried as "shop". Only the
		// part before the first dot is retried, and a leading dot is never stripped.
		int point = n.indexOf(".");
		if (point > 0) return matchName(n.substring(0, point));
		return false;
	}
}

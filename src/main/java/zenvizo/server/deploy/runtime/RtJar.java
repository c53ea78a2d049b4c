/*
 * Describes one deployed module (a JAR or directory) and builds the class loader that runs its
 * code. Path helpers turn the module name into a path relative to zenvizo.base, cached once
 * computed. createClassLoader puts one URL list in a fixed order: the module entry, the caller's
 * URLs, the shared libraries from getSharedUrl, the web service paths from addWebsvcsPath, then
 * the EJB reference paths from resolveRefClassPath. It passes the result to the attached Jar.
 * createClassPathList and getUnresolvedClassPath collect the module's archives and referenced JNDI
 * names. updateClassLoader later merges those names into classPath and rebuilds the loader only
 * when something new was added.
 */
package zenvizo.server.deploy.runtime;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarFile;

import zenvizo.server.Manager;
import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.server.deploy.Jar;
import zenvizo.util.LoadedObject;
import zenvizo.util.URLParser;

/**
 * One JAR (or directory)
 */

public abstract class RtJar
extends NamedDescription
implements LoadedObject, Serializable {

	static final long serialVersionUID = -5201671643890916533L;

	String displayName;
	String name;
	String version;
	long lastModified;
	/**
	 * The time it was loaded
	 */
	public transient long loadTime;
	/**
	 * to get the EnterpriseApplication create by deploy for one ServerObject use
	 * RtServerObject.getRtJar().getEnterpriseApplication()
	 */
	public transient EnterpriseApplication enterpriseApplication;

	/**
	 * Set only by setEnterpriseApplication when the application path opens as a JarFile. When it
	 * is non-null, createClassLoader appends it to the module entry and does not add web service
	 * paths.
	 */
	public transient String jarContainer;
	/**
	 * This class loader is the class loader which load the enterprise app.
	 */
	public transient ClassLoader classLoader;
	
	/**
	 * The path in Unix style (with "/") relative to ZenvizoBase
	 */
	public transient String unixPath;
	/**
	 * Cache for getAbsoluteUnixPath, filled on its first call.
	 */
	public transient String absoluteUnixPath;
	
	public transient  Jar jar;


	public transient String sysDepName; 
	/**
	 * Supplied through getRtServiceRef in subclasses; addWebsvcsPath turns each entry's JNDI name
	 * into a web service resource path.
	 */
	public transient RtServiceRef[] rtServiceRef;

	static String zenvizoBase;

	/**
	 * Defaults to true and is one of the three values compared by equals.
	 */
	boolean autoEnable = true;
	
	/**
	 * List of RtServerObject contained in this jar
	 */
	HashMap serverObjects;
	/**
	 * All jar files and all the classes directories of this as will
	 * be in the classPath
	 */
	public transient ArrayList classPath;

	/**
	 * Unresolved reference
	 */
	public transient ArrayList unresolved;
	
	/**
	 * Each entry is added by getSharedUrl as a directory URL under zenvizo.base.
	 */
	static final String[] unpacked = {
		"shared/classes/" 
	};
	/**
	 * Each entry is a directory under zenvizo.base whose .jar and .zip files getSharedUrl adds one
	 * by one.
	 */
	static final String[] archives ={
		"shared/lib"
	};

	static {
		// Read once at class initialization; when the property is unset this stays null and
		// getUnixPath skips the prefix strip.
		zenvizoBase = System.getProperty("zenvizo.base");
	}
	public RtJar() {
		// Marks construction time; it is transient, so a deserialized copy gets 0 here unless
		// setLoadTime is called.
		loadTime = System.currentTimeMillis();
		serverObjects = new HashMap();
	}
	public void setAutoEnable(boolean how) {
		autoEnable = how;
	}
	public boolean getAutoEnable() {
		return autoEnable;
	}

	public void setName(String n) throws Exception {
		name = new String(n);
	}

	public String getName() {
		return name;
	}

	public void setDisplayName(String n) throws Exception {
		displayName = new String(n);
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getSysDepName() {
		// Converts the stored '/' separators to the platform's, so on Windows "apps/x" becomes
		// "apps\x".
		return name.replace('/', File.separatorChar);
	}

	/**
	 * Computed once and cached, so a later setName does not change it. It strips "file:", strips
	 * the zenvizo.base prefix, switches to '/' and drops one leading '/'. For example,
	 * "file:/opt/jb/apps/x" with base "/opt/jb" gives "apps/x".
	 */
	public synchronized String getUnixPath() {
		if (unixPath == null) {
			if (name.startsWith("file:")) {
				unixPath = name.substring("file:".length());
			}
			else {
				unixPath = name;
			}
			if ((zenvizoBase != null) && unixPath.startsWith(zenvizoBase)) {
				unixPath = unixPath.substring(zenvizoBase.length());
			}
			unixPath = unixPath.replace(File.separatorChar, '/');
			if (unixPath.startsWith("/"))
				unixPath = unixPath.substring(1);
		}
		return unixPath;
	}
	
	/**
	 * Joins zenvizo.base and getUnixPath with '/' and caches the result; base "/opt/jb" and unix
	 * path "apps/x" give "/opt/jb/apps/x".
	 */
	public synchronized String getAbsoluteUnixPath() {
		if (absoluteUnixPath != null) return  absoluteUnixPath;
		String up = getUnixPath();
		StringBuffer sb = new StringBuffer(zenvizoBase);
		sb.append("/").append(up);
		absoluteUnixPath = sb.toString();
		return  absoluteUnixPath;
	}
	
	public void setVersion(String n) {
		// A null argument throws inside new String and is caught, leaving version null.
		try {
			version = new String(n);
		} catch(NullPointerException x) {
			version = null;
		}
	}

	public String getVersion() {
		return version;
	}
	
	public void setEnterpriseApplication(EnterpriseApplication ea) {
		enterpriseApplication = ea;
		try {
			// Only records the container when the application path opens as a jar
			JarFile jf = new JarFile(ea.getPath());
			jarContainer =new String(ea.getPath());
			jf.close();
		}
		catch (Exception x) {
		}
	}

	public EnterpriseApplication getEnterpriseApplication() {
		return enterpriseApplication;
	}
	
	
	/**
	 * Returns the unpacked directories first, then every .jar or .zip file found in the archive
	 * directories, all with '/' separators.
	 */
	String[] getSharedUrl() {
		ArrayList urls = new ArrayList();
		StringBuffer sb=null;
		for (int i = 0; i < unpacked.length; i++) {
			sb = new StringBuffer(zenvizoBase.replace(File.separatorChar,'/')); 
			sb.append('/'); 
			sb.append(unpacked[i]);
			urls.add(sb.toString());
		}
		for (int i = 0; i < archives.length; i++) {
			sb = new StringBuffer(zenvizoBase.replace('/', File.separatorChar));
			sb.append(File.separatorChar);
			sb.append(archives[i]);
			File lib = new File(sb.toString());
			// A missing or unreadable archive directory adds nothing, so the list may hold only
			// the unpacked entries.
			if (lib.isDirectory()
				&& lib.exists()
				&& lib.canRead()) {
				File[] files = lib.listFiles();
				for (int j = 0; j < files.length; j++) {
					// Lower-cased only for the suffix test, so "A.JAR" matches too; the canonical
					// path added keeps its original case.
					String filename = files[j].getPath().toLowerCase();
					if (filename.endsWith(".jar")
						|| filename.endsWith(".zip")) {
						try {
							urls.add(
							files[j].getCanonicalPath().replace(File.separatorChar,'/'));
						} catch (IOException x) {
							x.printStackTrace();
						}
					}
				}
			}
		}
		return (String[]) urls.toArray(new String[urls.size()]);
	}
	
	
	void setClassLoader(ClassLoader cl) {
		// Also pushes the loader into the attached Jar, so setJar must have been called first.
		classLoader = cl;
		jar.setClassLoader(classLoader);
	}
	
	/**
	 * URL order is: the module entry, then urls, the shared entries, the web service paths, and
	 * finally the resolved EJB references. A duplicate keeps its first position, so earlier
	 * entries are searched first after the parent. When zenvizo.connector.standalone is set, this
	 * class's own loader is used instead.
	 */
	void createClassLoader(List urls) {
		// With zenvizo.connector.standalone set, no URL list is built and the loader of this class
		// is used instead.
		if (System.getProperty("zenvizo.connector.standalone") == null) {
			String abname = name;
			if (name.startsWith("file:"))
				abname = name.substring(5);
			StringBuffer cp = new StringBuffer();
			// A name already under the base is kept as is; name "file:/opt/jb/apps/x" with base
			// "/opt/jb" gives "/opt/jb/apps/x/", and "apps/x" gives the same.
			if (!abname.startsWith(zenvizoBase)) {
				cp.append(zenvizoBase.replace(File.separatorChar,'/'));
				cp.append('/');
			}
			cp.append(abname.replace(File.separatorChar,'/'));
			cp.append('/');
			ArrayList websrv = new ArrayList();
			if (jarContainer != null) {
				cp.append(jarContainer);
			}
			else {
				addWebsvcsPath(websrv);
			}
			String[] shared = getSharedUrl();
			List refsCP = resolveRefClassPath();
			ArrayList urlList = new ArrayList(); 
			URL url = null;
			try {
				File file = new File(cp.toString());
				urlList.add(file.toURI().toURL());
				for (int i = 0; i < urls.size(); i++) {
					String s = (String) urls.get(i);
					if (s.startsWith("file:")) {
						s = s.substring(5);
					}
					file = new File(s);
					url = file.toURI().toURL();
					// Duplicates are compared as URLs, so a path given again in a later list keeps
					// its first, earlier position.
					if (!urlList.contains(url))
						urlList.add(url);
				}
				for (int i = 0; i < shared.length; i++) {
					String s = shared[i];
					if (s.startsWith("file:")) {
						s = s.substring(5);
					}
					file = new File(s);
					url = file.toURI().toURL();
					if (!urlList.contains(url))
						urlList.add(url);
				}
				int sz = websrv.size();
				for (int i = 0; i < sz; i++) {
					String s = (String) websrv.get(i);
					if (s.startsWith("file:")) {
						s = s.substring(5);
					}
					file = new File(s);
					url = file.toURI().toURL();
					if (!urlList.contains(url))
						urlList.add(url);
				}
				sz = refsCP.size();
				for (int i = 0; i < sz; i++) {
					String s = (String) refsCP.get(i);
					if (s.startsWith("file:")) {
						s = s.substring(5);
					}					
					file = new File(s);
					url = file.toURI().toURL();
					if (!urlList.contains(url))
						urlList.add(url);
				}
				// Rebuilt from the URL file parts in search order; updateClassLoader compares
				// unresolved entries against these strings.
				classPath = new ArrayList();
				sz = urlList.size();
				for (int i = 0; i < sz; i++) {
					URL u = (URL)urlList.get(i);
					classPath.add(u.getFile());
				}
				// The parent comes from the enterprise application, so setEnterpriseApplication
				// must run before this method.
				classLoader =
				new URLClassLoader(
					(URL[]) urlList.toArray(new URL[0]),
					enterpriseApplication.getParentClassLoader());
				
			} catch (MalformedURLException mx) {
				mx.printStackTrace();
				// On a malformed URL the loader falls back to this class's loader, and classPath
				// keeps its earlier value.
				classLoader = this.getClass().getClassLoader();
			}
		}
		else {
			classLoader = this.getClass().getClassLoader();
		}
		jar.setClassLoader(classLoader);
	}
	
	/**
	 * Older variant building the "file" URLs directly instead of going
	 * through File.toURI()
	 */
	void OLD_createClassLoader(List urls) {
		if (System.getProperty("zenvizo.connector.standalone") == null) {
		String abname = name;
		if (name.startsWith("file:"))
			abname = name.substring(5);
			StringBuffer cp = new StringBuffer();
			if (!abname.startsWith(zenvizoBase)) {
				cp.append(zenvizoBase.replace(File.separatorChar,'/'));
				cp.append('/');
			}
			cp.append(abname.replace(File.separatorChar,'/'));
			cp.append('/');
			ArrayList websrv = new ArrayList();
			if (jarContainer != null) {
				cp.append(jarContainer);
			}
			else {
				addWebsvcsPath(websrv);
			}
			String[] shared = getSharedUrl();
			List refsCP = resolveRefClassPath();
			ArrayList urlList = new ArrayList(); 
			URL url = null;
			try {
				urlList.add(new URL("file", null, cp.toString()));
				for (int i = 0; i < urls.size(); i++) {
					if (!((String) urls.get(i)).startsWith("file:")) {
						url = new URL("file", null,
							((String) urls.get(i))
							.replace(File.separatorChar,'/'));
					}
					else {
						url = new URL(
							((String) urls.get(i))
							.replace(File.separatorChar,'/'));
					}
					if (!urlList.contains(url))
						urlList.add(url);
				}
				for (int i = 0; i < shared.length; i++) {
					if (!shared[i].startsWith("file:")) {
						url = new URL("file", null, shared[i]);
					}
					else {
						url = new URL(shared[i]);
					}
					urlList.add(url);
				}
				int sz = websrv.size();
				for (int i = 0; i < sz; i++) {
					if (!((String) websrv.get(i)).startsWith("file:")) {
						url = new URL("file", null, (String) websrv.get(i));
					}
					else {
						url = new URL((String) websrv.get(i));
					}
					if (!urlList.contains(url))
						urlList.add(url);
				}
				sz = refsCP.size();
				for (int i = 0; i < sz; i++) {
					String s = (String) refsCP.get(i);
					if (!((String) refsCP.get(i)).startsWith("file:")) {
						url =
						new URL(
							"file",
							null,
							(String) refsCP.get(i));
					}
					else {
						url = new URL((String) refsCP.get(i));
					}
					if (!urlList.contains(url))
						urlList.add(url);
				}

				classPath = new ArrayList();
				sz = urlList.size();
				for (int i = 0; i < sz; i++) {
					URL u = (URL)urlList.get(i);
					classPath.add(u.getFile());
				}
				classLoader =
					new URLClassLoader(
						(URL[]) urlList.toArray(new URL[0]),
						enterpriseApplication.getParentClassLoader());
				
			} catch (MalformedURLException mx) {
				mx.printStackTrace();
				classLoader = this.getClass().getClassLoader();
			}
		}
		else {
			classLoader = this.getClass().getClassLoader();
		}
		jar.setClassLoader(classLoader);
	}
	public void addWebsvcsPath(List websrv) {
		// For each service reference whose JNDI name maps to a deployed service resource with a
		// name, adds one path under zenvizo.base/websvcs-res.
		RtServiceRef[] rtref = getRtServiceRef();
		if (rtref == null)
			return;
		Manager manager = Manager.getInstance();
		for (int i = 0; i < rtref.length; i++) {
			String jndi = rtref[i].getJndiName();
			ServiceResource srvRes =
				manager.getDeployedResources().getServiceResource(jndi);
			if (srvRes != null && srvRes.getName() != null) {
				StringBuffer wsb = new StringBuffer(zenvizoBase);
				wsb.append('/').append("websvcs-res/");
				wsb.append(srvRes.getName());
				File wf = new File(wsb.toString().replace('/',File.separatorChar));
				// An existing directory gets a trailing '/', and an absent path is assumed to be a
				// ".jar". For resource "calc", a directory gives ".../websvcs-res/calc/" and a
				// missing entry gives ".../websvcs-res/calc.jar".
				if (wf.exists()) {
					if (wf.isDirectory()) {
						wsb.append('/');
					}
				}
				else {
					wsb.append(".jar");
				}
				websrv.add(wsb.toString().replace(File.separatorChar,'/'));
			}
		}
	}
	
	abstract RtServiceRef[] getRtServiceRef();
	
	/**
	 * Merges the unresolved entries into classPath and rebuilds the loader only if at least one
	 * was new; returns whether it rebuilt.
	 */
	public boolean updateClassLoader() {
		boolean recreate = false;
		if (unresolved != null) {
			for (int i = 0; i < unresolved.size(); i++) {
				String url = (String)unresolved.get(i);
				if (url != null) {
					// A "file:" entry is reduced to its file part so it compares equal to the
					// strings createClassLoader stores; a parse failure keeps the original string.
					if (url.startsWith("file:")) {
						try {
							URLParser parsed = new URLParser(url);
							url = parsed.getFile();
						}
						catch (Exception x) {
						}
					}
					if (!classPath.contains(url)) {
						classPath.add(url);
						recreate = true;
					}
				}
			}
		}
		// Cleared even when nothing was added, so the same entries are not merged twice and
		// getUnresolvedClassPath will recompute them.
		unresolved = null;
		if (!recreate) return false;
		// Passing classPath is safe because createClassLoader assigns a new list to classPath
		// instead of changing the one it iterates.
		createClassLoader(classPath);
		return true;
	}
	
	public void setJar(Jar j) {
		jar = j;
	}
	public Jar getJar() {
		return jar;
	}
	
	public abstract RtServerObject getRtServerObject(String jndiName);
	public abstract void unlink();
		
	//Quick access
	public RtServerObject getJndiRtServerObject(String name) {
		return (RtServerObject) serverObjects.get(name);
	}
	public synchronized Iterator rtServerObjects() {
		return serverObjects.values().iterator();
	}
	
	public boolean equals(Object o) {
		// Two modules are equal when name, autoEnable and moduleId all match; moduleId may be null
		// on both sides.
		if (o != null && o instanceof RtJar) {
			RtJar rtj = (RtJar)o;
			if (!name.equals(rtj.getName()))
				return false;
			if (autoEnable != rtj.getAutoEnable())
				return false;
			return moduleId == null? rtj.getModuleId() == null : moduleId.equals(rtj.getModuleId());
		}
		return false;
	}
	
	
	
	/**
	 * Lists the .jar and .zip files directly inside the module directory as "file:" entries, then
	 * fills unresolved from the server objects.
	 */
	void createClassPathList() {
		StringBuffer cp = new StringBuffer();
		if (!name.startsWith(zenvizoBase)) {
			cp.append(zenvizoBase).append(File.separatorChar);
		}
		cp.append(name);
		String base = cp.toString();
		File eadir = new File(cp.toString());
		cp = new StringBuffer("file:");
		cp.append(base);
		base = cp.toString();
		classPath = new ArrayList();
		String[] dir = eadir.list();
		// list() returns null when the path is not a readable directory; classPath then stays
		// empty.
		if (dir != null) {
			for (int i = 0; i < dir.length; i++) {
				if (dir[i].endsWith(".jar") || dir[i].endsWith(".zip")) {
					cp = new StringBuffer(base);
					cp.append(File.separatorChar);
					cp.append(dir[i]);
					classPath.add(cp.toString());
				}
			}
		}
		// And now we resolve the unresolved references
		getUnresolvedClassPath();
	}
	
	// ------------------------------------------
	
	public List resolveRefClassPath() {
		// Resolves each distinct JNDI name from the remote and local EJB references of all server
		// objects exactly once, and returns the combined class path entries without duplicates.
		ArrayList list = new ArrayList();
		ArrayList unr = new ArrayList();
		Iterator it = rtServerObjects(); 
		while (it.hasNext()) {
			RtServerObject rtso = (RtServerObject)it.next();
			RtEjbRef[] ref = rtso.getRtEjbRef();
			if (ref != null) {
				for (int i = 0; i < ref.length; i++) {
					if (!unr.contains(ref[i].getJndiName())) {
						unr.add(ref[i].getJndiName());
						resolveJndiClassPath(list, rtso.getJndiName(), ref[i].getJndiName());
					}
				}
			}
			RtEjbLocalRef[] locRef = rtso.getRtEjbLocalRef();
			if (locRef != null) {
				for (int i = 0; i < locRef.length; i++) {
					if (!unr.contains(locRef[i].getJndiName())) {
						unr.add(locRef[i].getJndiName());
						resolveJndiClassPath(list, rtso.getJndiName(), locRef[i].getJndiName());
					}
				}
			}
		}
		return list; 
	}
	
	
	/**
	 * Scans every application under zenvizo.base/apps for an EJB bound to jndi and adds that
	 * module's class path to list, stopping at the first match.
	 */
	private void resolveJndiClassPath(List list, String myJndi, String jndi) {
		// Search for all deployed application in the base directory
		StringBuffer sb = new StringBuffer(zenvizoBase);
		sb.append(File.separatorChar).append("apps");
		File appsdir = new File(sb.toString());
		String[] apps = appsdir.list();
		String unixZenvizoBase = zenvizoBase.replace(File.separatorChar,'/')+'/';
		ArrayList refUrls = new ArrayList();
		for (int i = 0; i < apps.length ; i++) {
			sb = new StringBuffer(zenvizoBase);
			sb.append(File.separatorChar).append("apps");
			sb.append(File.separatorChar).append(apps[i]);
			String relPath = "apps/"+apps[i];
			sb.append(File.separatorChar).append("META-INF");
			sb.append(File.separatorChar).append("zenvizo-ea.xml");
			String jea = sb.toString();
			// Applications without META-INF/zenvizo-ea.xml are skipped.
			if (new File(jea).exists()) {
				// Parse the relevant description file
				try {
					Object aps =
						DeployDescriptor.load(
							null,
							relPath,
							"zenvizo-ea.xml");
					EnterpriseApplication[] ea = null;
					// A descriptor is either a ZenvizoEa holding several applications or a single
					// EnterpriseApplication.
					if (aps instanceof ZenvizoEa) {
						ea = ((ZenvizoEa)aps).getEnterpriseApplication();
					}
					else {
						ea = new EnterpriseApplication[1];
						ea[0] = (EnterpriseApplication)aps;
					}
					if (ea == null) continue;
					for (int j = 0; j < ea.length; j++) {
						// We search for the good RtEjb
						RtEjbJar[] rtJar = ea[j].getRtEjbJar();
						if (rtJar == null) continue;
						for (int k = 0; k < rtJar.length; k++) {
							RtEjb[] rtEjb = rtJar[k].getRtEjb();
							if (rtEjb == null) continue;
							for (int l = 0; l < rtEjb.length; l++) {
								// In case the jndi is in a module which is used by his self.... 
								if (myJndi.equals(rtEjb[l].getJndiName())) continue;
								if (jndi.equals(rtEjb[l].getJndiName())) {
									String clt = ea[j].getClassLoaderType();
									List refList = null; 
									// Another application with the "application" loader type gets
									// its components loaded and its full application class path
									// used; otherwise only the matching EJB JAR's class path is
									// taken.
									if (("application".equals(clt)) && !relPath.equals(getEnterpriseApplication().getUnixPath())) {
										ea[j].loadComponents();
										refList = ea[j].createApplicationClassPath(); 
									}
									else {
										refList = DeployDescriptor.getEjbJarClassPath(rtJar[k]);
									}
									int refsz = refList.size();
									for (int m = 0; m < refsz; m++) {
										String url = (String)refList.get(m);
										if (!list.contains(url)) list.add(url);
									}
									return;
								}
							}
						}
					}
				}
				catch (Exception x) {
					// A load or parse failure is printed and the scan continues with the next
					// application.
					x.printStackTrace();
				}
			}
		}
	}
	// ------------------------------------------

	public List getUnresolvedClassPath() {
		// Computed only while unresolved is null; a result of null means no server object held EJB
		// references.
		if (unresolved == null) {
			Iterator it = rtServerObjects(); 
			while (it.hasNext()) {
				RtServerObject rtso = (RtServerObject)it.next();
				// Each server object is passed with classPath to the application's getLocalUrls
				// before its references are read.
				enterpriseApplication.getLocalUrls(classPath,rtso);
				// A serverObject in the same EJB JAR may refer to another
				// serverObject from another EJB JAR
				RtEjbRef[] ref = rtso.getRtEjbRef();
				if (ref != null) {
					// Only remote EJB references are collected here; duplicate JNDI names are
					// stored once.
					if (unresolved == null) {
						unresolved = new ArrayList();
					}
					for (int i = 0; i < ref.length; i++) {
						if (!unresolved.contains(ref[i].getJndiName())) {
							unresolved.add(ref[i].getJndiName());
						}
					}
				}
			}
		}
		return unresolved;
	}

	protected void finalize() throws Throwable {
	}
	

	public void setLoadTime(long lt) {
		loadTime = lt;
	}

	public long getLoadTime() {
		return loadTime;
	}
	
	public void setLastModified(long lt) {
		lastModified = lt;
	}

	public long getLastModified() {
		return lastModified;
	}
	
	/**
	 * Matches the exact name, or a name ending in "/" or the platform separator followed by n. If
	 * none matches, it retries with n cut before its first dot; with name "apps/foo", n "foo.jar"
	 * fails and "foo" then matches.
	 */
	public boolean matchName(String n) {
		if (name.equals(n)) return true;
		if (name.endsWith("/"+n)) return true;
		if (name.endsWith(File.separator+n)) return true;
		// Retry with the part before the first dot
		int point=n.indexOf(".");
		// A leading dot (position 0) or no dot ends the search with false.
		if (point > 0) {
			return matchName(n.substring(0,point));
		}
		return false;
	}
	
}

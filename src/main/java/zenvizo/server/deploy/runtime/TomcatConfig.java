package zenvizo.server.deploy.runtime;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;

import zenvizo.server.deploy.DeployDescriptor;

public class TomcatConfig extends NamedDescription {
	static final long serialVersionUID = 1405573825416403744L;

    String path;

    /**
     * A null path is rejected. crossReference then points the JVM-wide catalina.home at the new
     * path, so the last setPath on any instance wins.
     */
    public void setPath(String d) {
		try { path = new String(d);
		} catch (NullPointerException x) {
			throw new IllegalArgumentException("Path must not be null");
		}
		crossReference();
	}
    /**
     * path must be set first. It may be stored with either separator and is returned in native
     * form.
     */
    public String getPath() { return path.replace('/', File.separatorChar); }

	/** The axis context root. */
	String axisContext;
	public void setAxisContext(String d) { axisContext = d; }
	public String getAxisContext() { return axisContext; }

	/** The axis path. */
	String axisPath;
	public void setAxisPath(String d) { axisPath = d; }
	public String getAxisPath() { return axisPath; }

	/** The absolute path is set depending the path relative or absolute */
	public transient String absolutePath;
	/** The absolute path depends on the path. A relative path is resolved against zenvizoHome/3rd. */
	public String getAbsolutePath() {
		// A relative path is placed under zenvizoHome/3rd. With zenvizoHome "/opt/jb", "tomcat"
		// gives "/opt/jb/3rd/tomcat". An absolute path is kept as it is.
		File f = new File(getPath());
		StringBuffer sb = new StringBuffer();
		if (!f.isAbsolute()) {
			sb.append(DeployDescriptor.zenvizoHome);
			sb.append(File.separatorChar);
			sb.append("3rd").append(File.separatorChar);
		}
		sb.append(getPath());
		return sb.toString().replace('/', File.separatorChar);
	}

	/** The name of the server */
	public transient String serverName;

	/** The stateString of the catalina instance. */
	public transient String stateString;

    boolean autoEnable;

    /** The http port */
    int httpPort;
    /** The https port */
    int httpsPort = -1;
    /** The shutdown port */
    int shutdownPort;

    public void setAutoEnable(boolean how) {
        autoEnable = how;
    }
    public boolean getAutoEnable() {
        return autoEnable;
    }

    public void setHttpPort(int p) { httpPort = p; }
    public int getHttpPort() { return httpPort; }

    public void setHttpsPort(int p) { httpsPort = p; }
    public int getHttpsPort() { return httpsPort; }

    public void setShutdownPort(int p) { shutdownPort = p; }
    public int getShutdownPort() { return shutdownPort; }


	/** The relative class and jar dir to the absolute path (zenvizo/3rd)
	*/
	public static transient String[] classDir = new String[1];
	static {
		// classDir and archiveDir are static, so a setter on any instance changes them for all
		// instances.
		StringBuffer sb = new StringBuffer("server");
		sb.append(File.separatorChar).append("classes");
		classDir[0] = sb.toString();
	}
	public void setClassDir(String[] cd) {
		classDir = cd;
	}
	/**
	 * Returns a fresh array. Relative entries are resolved under getAbsolutePath, for example
	 * "/opt/jb/3rd/tomcat/server/classes". Absolute entries only get native separators.
	 */
	public String[] getClassDir() {
		if (classDir == null) return null;
		String[] cd = new String[classDir.length];
		for (int i = 0; i < classDir.length; i++) {
			File f = new File(classDir[i]);
			if (!f.isAbsolute()) {
				StringBuffer sb = new StringBuffer(getAbsolutePath());
				sb.append(File.separatorChar);
				sb.append(classDir[i].replace('/', File.separatorChar));
				cd[i] = sb.toString();
			}
			else
				cd[i] = classDir[i].replace('/', File.separatorChar);
		}
		return cd;
	}
	public static transient String[] archiveDir = new String[1];
	static {
		StringBuffer sb = new StringBuffer("server");
		sb.append(File.separatorChar).append("lib");
		archiveDir[0] = sb.toString();
	}
	public void setArchiveDir(String[] cd) {
		archiveDir = cd;
	}
	public String[] getArchiveDir() {
		if (archiveDir == null) return null;
		String[] cd = new String[archiveDir.length];
		for (int i = 0; i < archiveDir.length; i++) {
			File f = new File(archiveDir[i]);
			if (!f.isAbsolute()) {
				StringBuffer sb = new StringBuffer(getAbsolutePath());
				sb.append(File.separatorChar);
				sb.append(archiveDir[i].replace('/', File.separatorChar));
				cd[i] = sb.toString();
			}
			else
				cd[i] = archiveDir[i].replace('/', File.separatorChar);
		}
		return cd;
	}

	/** The class name of the embedded wrapper class */
	static final String embeddedClassName = "zenvizo.server.deploy.runtime.TomcatEmbedded";

	/** The same class loaded in the catalina classloader */
	public transient Class embeddedClass;

	/**
	  * The catalina instance. Please don't use a class name at this level to avoid the loading
	  * of all catalina classes during class instantiate by the DeployDescription.
	  * @see zenvizo.server.deploy.runtime.TomcatEmbedded
	  */
	public transient Object embedded;

	/** The last error */
	public transient Exception error;

	public TomcatConfig() {
	}

	/**
	  * Create the tomcat and set the path for it.
	  */
	public void instantiate() {
		// Does nothing once an instance exists. The class is loaded by name through the Tomcat
		// loader, or the system loader when no jars were found, and is kept for later calls.
		if (embedded != null) return;
		try {
			if (embeddedClass == null) {
				ClassLoader cl = createTomcatClassLoader();
				if (cl == null)
					cl = ClassLoader.getSystemClassLoader();
				embeddedClass = cl.loadClass(embeddedClassName);
			}
			// embedded is set before setPath and init run. If either throws, it is cleared again,
			// so a later call can retry.
			embedded = embeddedClass.newInstance();
			Class[] param = { String.class };
			Method mt = embeddedClass.getMethod("setPath", param);
			Object args[] = new Object[1];
			args[0] = getAbsolutePath();
			mt.invoke(embedded, args);
			param = null;
			// A null parameter list selects the method without arguments.
			mt = embeddedClass.getMethod("init", param);
			args = null;
			mt.invoke(embedded, args);
			// Reached only on success. Failures are printed and kept in error, not thrown.
			error = null;
		} catch (Exception x) {
			x.printStackTrace();
			error = x;
			embedded = null;
		}
	}

	/**
	  * Return the instance of catalina.
	  */
	public Object getCatalinaManager() {
		return embedded;
	}

	/**
	  * Returns the last exception generated during instantiate or null.
	  */
	public Exception getError() {
		return error;
	}

	/**
	  * Get an unique name of this server (using the embedded since this
	  * should run under the catalina classloader).
	  */
	public String getServerName() {
		if (embedded == null) return null;
		try {

			Method mt = embedded.getClass().getMethod("getName", (Class[])null);
			return (String)mt.invoke(embedded, (Object[])null);

		} catch (Exception x) {
			x.printStackTrace();
		}
		return null;
	}

	/** Start the server. */
	public void start() throws Exception
	{
		// Any failure, including a call before instantiate, is printed and rethrown.
		try {
			Method mt = embedded.getClass().getMethod("start", (Class[])null);
			mt.invoke(embedded, (Object[])null);
		} catch (Exception x) {
			x.printStackTrace();
			throw x;
		}
	}

	/** Stop the server. */
	public void stop()
	{
		try {
			Method mt = embedded.getClass().getMethod("stop", (Class[])null);
			mt.invoke(embedded, (Object[])null);
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	public void destroy() {
		try {
			// Failures, including having no instance, are ignored silently.
			Method mt = embedded.getClass().getMethod("destroy", (Class[])null);
			mt.invoke(embedded, (Object[])null);
		} catch (Exception x) {
		}
	}

	public String getStateString() {
		try {
			Method mt = embedded.getClass().getMethod("getStateString", (Class[])null);
			return (String)mt.invoke(embedded, (Object[])null);
		} catch (Exception x) {
		}
		return null;
	}

	public int getState() {
		try {
			// Returns -1 when there is no instance, the call fails or the result is null.
			Method mt = embedded.getClass().getMethod("getState", (Class[])null);
			return (Integer)mt.invoke(embedded, (Object[])null);
		} catch (Exception x) {
		}
		return -1;
	}

	/** Sets catalina.home to the absolute path.
	* Note: that this implementation does not allow more than one Tomcat within an
	* VM.
	*/
    public void crossReference() {
		// Called from setPath, so catalina.home follows each change of path.
		System.setProperty("catalina.home", getAbsolutePath());
	}

	/** Build a class loader from the jars in lib and the jars listed in lib/common.txt. */
	private ClassLoader createTomcatClassLoader() {
		// Collects every *.jar file directly in <absolutePath>/lib. It then adds each name listed
		// one per line in lib/common.txt, looked up in <zenvizo.home>/common/lib, but only if that
		// file exists.
		ArrayList<URL> list = new ArrayList<URL>();
		File lib = new File(getAbsolutePath(), "lib");
		File[] jar = lib.listFiles();
		for (int i = 0; jar != null && i < jar.length; i++) {
			if (jar[i].isFile() && jar[i].getName().endsWith(".jar")) {
				try {
					list.add(jar[i].toURI().toURL());
				} catch (MalformedURLException x) { }
			}
		}
		
		File jarList = new File(lib, "common.txt");
		if (jarList.exists()) {
			try {
				FileReader fileReader = new FileReader(jarList);
				BufferedReader reader = new BufferedReader(fileReader);
				String line;
				ArrayList<String> l = new ArrayList<String>();
				while ((line = reader.readLine()) != null)
					l.add(line);
				fileReader.close();

				// lib is reassigned only after common.txt has been located. If zenvizo.home is
				// unset, the constructor throws and the error is printed, and only the jars from
				// the Tomcat lib are used.
				StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.home"));
				sb.append(File.separatorChar).append("common").append(File.separatorChar).append("lib");
				lib = new File(sb.toString());
				for (int i=0; i<l.size(); i++) {
					File jarFile = new File(lib, l.get(i));
					if (jarFile.exists()) {
						try {
							list.add(jarFile.toURI().toURL());
						} catch (MalformedURLException x) { }						
					}
				}
			} catch (Exception x) {
				x.printStackTrace();
			}
		}
		
		// A null return makes instantiate fall back to the system class loader. The new loader has
		// the system class loader as its parent.
		if (list.size() > 0) {
			URL[] array = list.toArray(new URL[list.size()]);
			URLClassLoader classLoader = new URLClassLoader(array);
			return (ClassLoader)classLoader;
		}

		return null;
	} 
}

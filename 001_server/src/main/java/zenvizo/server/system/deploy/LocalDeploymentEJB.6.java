package zenvizo.server.system.deploy;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.rmi.RemoteException;
import javax.ejb.SessionBean;
import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLJava;
import zenvizo.jms.server.conf.JmsServer;
import zenvizo.license.LicenseServerConfig;
import zenvizo.scheduler.QuartzServerConfig;
import zenvizo.server.Manager;
import zenvizo.server.deploy.runtime.FailOverConfig;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.server.deploy.runtime.QuartzConfig;
import zenvizo.server.deploy.runtime.Resources;
import zenvizo.util.FastObjectLoader;
import zenvizo.util.FileContent;
import zenvizo.util.FileExistsException;
import zenvizo.util.FileUtility;
import zenvizo.util.StringUtility;

/**
 * Session bean that reads and writes the server's configuration files under the directory in the
 * zenvizo.base system property. Each setter uses the lastModified stamp as an optimistic lock, and
 * while inTransaction is set, it records the change instead of writing it.
 */
public class LocalDeploymentEJB implements SessionBean, DeploymentOperation {
	boolean debug = false;

	transient Manager manager;
	boolean inTransaction;

	public String[] getResourcesAsString()
		throws IllegalArgumentException, RemoteException, IOException {

		if (debug)
			System.err.println("==> DeploymentEJB.getResourcesAsString");
		return StringUtility.ToArray(
			FileUtility.ToXml(
				getResources()));
	}

	/**
	 * The array is joined back into one XML document and parsed before the normal setter runs, so
	 * the same stamp check applies.
	 */
	public long setResourcesAsString(String[] t)
		throws
			IllegalStateException,
			IllegalArgumentException,
			RemoteException,
			IOException {

		if (debug)
			System.err.println("==> DeploymentEJB.setResourcesAsString");
		String s = StringUtility.ToString(t);
		Resources r =
			(Resources) FileUtility.FromXml(s, new Resources());
		return setResources(r);
	}

	public LicenseServerConfig getLicenseConfig()
		throws IllegalArgumentException, RemoteException, IOException {

		if (debug)
			System.err.println("==> DeploymentEJB.getLicenseConfig");
		ZenvizoServer zenvizoServer = manager.getZenvizoServer();
		// zenvizo.base must be set, because a StringBuffer cannot be built from null. Relative file
		// names from the server config are resolved against it.
		StringBuffer sb = new StringBuffer(System.getProperty("zenvizo.base"));
		sb.append(File.separatorChar).append(zenvizoServer.getLicenseConfig().getFile());
		try {
		LicenseServerConfig lsc =
			(LicenseServerConfig) FastObjectLoader.load(sb.toString());
		return lsc;
		} catch (Exception e) {
			// Any load failure reaches the caller as an IOException that carries only the original
			// message.
			throw new IOException(e.getMessage());
		}
	}

	public long setLicenseConfig(LicenseServerConfig p)
		throws IllegalStateException, IllegalArgumentException, RemoteException, IOException {

		if (debug)
			System.err.println("==> DeploymentEJB.setLicenseConfig");

		LicenseServerConfig current = getLicenseConfig();
		// A stamp of -1 skips the check and overwrites whatever is on disk. A mismatch reports the
		// current stamp as the exception message so the caller can re-read.
		if (p.getLastModified() != -1) {
			if (current.getLastModified() != p.getLastModified())
				throw new IllegalStateException("" + current.getLastModified());
		}
		if (inTransaction) {
			// Nothing is written here. The caller gets back its own stamp, not a new one.
			addTransaction(p);
			return p.getLastModified();
		}

	    backup(current);
		ZenvizoServer zenvizoServer = manager.getZenvizoServer();
		JavaXML conv = new JavaXML();
		conv.setFormat("allow-java-encodings=false");
		conv.setFormat("class-comments=false");
		// The stamp is set before conversion so the new value is stored inside the written XML.
		p.setLastModified(System.currentTimeMillis());
		String content = (String) conv.convert(p);
		StringBuffer sb = new StringBuffer(System.getProperty("zenvizo.base"));
		sb.append(File.separatorChar).append(zenvizoServer.getLicenseConfig().getFile());
		String fileName = sb.toString();
		BufferedWriter wr = new BufferedWriter(new FileWriter(fileName));
		wr.write(content, 0, content.length());
		wr.close();
		try {
			// The file is written before the reload, so a failed reload still leaves the new
			// config on disk.
			manager.getLicenseServer().reload();
		} catch (Exception e) {
			// a failed reload is ignored
		}
		File file = new File(fileName);
		log("LicenseConfig", null, null);
		// Returns the file system time of the written file, which may differ from the stamp stored
		// in its content.
		return file.lastModified();
	}

	public String[] getLicenseConfigAsString() throws IllegalArgumentException, RemoteException, IOException {
		return StringUtility.ToArray(FileUtility.ToXml(getLicenseConfig()));
	}

	public long setLicenseConfigAsString(String[] t)
		throws IllegalStateException, IllegalArgumentException, RemoteException, IOException {

		String s = StringUtility.ToString(t);
		LicenseServerConfig lc =
			(LicenseServerConfig) FileUtility.FromXml(s, new LicenseServerConfig());
		return setLicenseConfig(lc);
	}

	public JmsServer getJmsServerConfig() throws IllegalArgumentException, RemoteException, IOException {

		if (debug)
			System.err.println("==> DeploymentEJB.getJmsServerConfig");

		ZenvizoServer zenvizoServer = manager.getZenvizoServer();
		StringBuffer sb = new StringBuffer(System.getProperty("zenvizo.base"));
		sb.append(File.separatorChar).append(zenvizoServer.getFileBrokerConfig().getPath());
		try {
		JmsServer jms = (JmsServer) FastObjectLoader.load(sb.toString());
		return jms;
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}
	}

	public long setJmsServerConfig(JmsServer p)
		throws IllegalStateException, IllegalArgumentException, RemoteException, IOException {

		if (debug)
			System.err.println("==> DeploymentEJB.setJmsServerConfig");

		JmsServer current = getJmsServerConfig();
		if (p.getLastModified() != -1) {
			if (current.getLastModified() != p.getLastModified())
				throw new IllegalStateException("" + current.getLastModified());
		}
		if (inTransaction) {
			addTransaction(p);
			return p.getLastModified();
		}

	    backup(current);
		ZenvizoServer zenvizoServer = manager.getZenvizoServer();
		JavaXML conv = new JavaXML();
		conv.setFormat("allow-java-encodings=false");
		conv.setFormat("class-comments=true");
		p.setLastModified(System.currentTimeMillis());
		String content = (String) conv.convert(p);
		StringBuffer sb = new StringBuffer(System.getProperty("zenvizo.base"));
		sb.append(File.separatorChar).append(zenvizoServer.getFileBrokerConfig().getPath());
		String fileName = sb.toString();
		BufferedWriter wr = new BufferedWriter(new FileWriter(fileName));
		wr.write(content, 0, content.length());
		wr.close();

		try {
			// ask the local JeeFS server over HTTP to reload its configuration
			URL url =
				new URL("http://localhost:" + current.getHttpPort() + "/jeefsCommand.jsp?RELOAD_SERVER=yes");
			URLConnection conn = url.openConnection();
			BufferedReader br =
				new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String status = br.readLine();
			if (debug)
				System.err.println("==> JeeFS http status: " + status);
		} catch (Exception u) {
			u.printStackTrace();
		}
		File file = new File(fileName);
		log("JmsServerConfig", null, null);
		return file.lastModified();
	}

	public String[] getJmsServerConfigAsString() throws IllegalArgumentException, RemoteException, IOException {
		return StringUtility.ToArray(FileUtility.ToXml(getJmsServerConfig()));

	}

	public long setJmsServerConfigAsString(String[] t)
		throws IllegalStateException, IllegalArgumentException, RemoteException, IOException {

		String s = StringUtility.ToString(t);
		JmsServer jms =
			(JmsServer) FileUtility.FromXml(s, new JmsServer());
		return setJmsServerConfig(jms);
	}

	public QuartzServerConfig getQuartzServerConfig()
		throws IllegalArgumentException, RemoteException, IOException {

		if (debug)
			System.err.println("==> DeploymentEJB.getQuartzServerConfig");

		QuartzConfig quartzConfig =
			manager.getZenvizoServer().getQuartzConfig();
		try {
			return quartzConfig.readQuartzServerConfig();
		} catch (Exception e) {
			// IllegalArgumentException and IOException are passed on unchanged. Anything else is
			// wrapped so the method keeps its declared exceptions.
			if (e instanceof IllegalArgumentException)
				throw (IllegalArgumentException) e;
			else if (e instanceof IOException)
				throw (IOException) e;
			else
				throw new RemoteException(e.toString());
		}
	}

	public long setQuartzServerConfig(QuartzServerConfig qsc)
		throws
			IllegalStateException,
			IllegalArgumentException,
			RemoteException,
			IOException {
		if (debug)
			System.err.println("==> DeploymentEJB.setQuartzServerConfig");

		QuartzConfig quartzConfig =
			manager.getZenvizoServer().getQuartzConfig();
		QuartzServerConfig quartzServerConfig;
		try {
			quartzServerConfig = quartzConfig.readQuartzServerConfig();
		} catch (Exception e) {
			if (e instanceof IllegalArgumentException)
				throw (IllegalArgumentException) e;
			else if (e instanceof IOException)
				throw (IOException) e;
			else
				throw new RemoteException(e.toString());
		}
		// In this setter, a transaction is recorded before any stamp comparison, and the backup is
		// taken before the check.
		if (inTransaction) {
			addTransaction(qsc);
			return qsc.getLastModified();
		}

		backup(quartzServerConfig);
		if (qsc.getLastModified() != -1) {
			if (quartzServerConfig.getLastModified() != qsc.getLastModified())
				throw new IllegalStateException(
					"" + quartzServerConfig.getLastModified());
		}
		try {
			quartzConfig.save(qsc);
			reloadConf();
			log("QuartzServerConfig", null, null);
			// The stamp is re-read after saving, so the caller gets the value actually stored.
			return manager
				.getZenvizoServer()
				.getQuartzConfig()
				.readQuartzServerConfig()
				.getLastModified();
		} catch (Exception e) {
			if (e instanceof IllegalArgumentException)
				throw (IllegalArgumentException) e;
			else if (e instanceof IOException)
				throw (IOException) e;
			else
				throw new RemoteException(e.toString());
		}
	}

	public String[] getQuartzServerConfigAsString() throws IllegalArgumentException, RemoteException, IOException {
		return StringUtility.ToArray(FileUtility.ToXml(getQuartzServerConfig()));

	}

	public long setQuartzServerConfigAsString(String[] t)
		throws IllegalStateException, IllegalArgumentException, RemoteException, IOException {

		String s = StringUtility.ToString(t);
		QuartzServerConfig js =
			(QuartzServerConfig) FileUtility.FromXml(s, new QuartzServerConfig());
		return setQuartzServerConfig(js);
	}

	public FailOverConfig getFailOverConfig()
		throws IllegalArgumentException, RemoteException, IOException {

		if (debug)
			System.err.println("==> DeploymentEJB.getFailOverConfig");
		ZenvizoServer zenvizoServer = manager.getZenvizoServer();
		// Returns null both when no fail-over file is configured and when the configured file does
		// not exist.
		if (zenvizoServer.getFailOverConfig() == null)
			return null;

		File fp = new File(zenvizoServer.getFailOverConfig());
		if (!fp.isAbsolute()) {
			StringBuffer sb = new StringBuffer(System.getProperty("zenvizo.base"));
			sb.append(File.separator).append(zenvizoServer.getFailOverConfig());
			fp = new File(sb.toString());
		}
		if (!fp.exists())
			return null;
		byte[] xml = FileContent.getContent(fp);
		FailOverConfig config =
			(FailOverConfig) (new XMLJava().convert(xml, new FailOverConfig()));
		return config;
	}

	public long setFailOverConfig(FailOverConfig foc)
		throws IllegalStateException, IllegalArgumentException, RemoteException, IOException {
		if (debug)
			System.err.println("==> DeploymentEJB.setFailOverConfig");

		FailOverConfig config = null;
		File fp = null;
		ZenvizoServer zenvizoServer = manager.getZenvizoServer();
		if (zenvizoServer.getFailOverConfig() != null) {
			// Slashes in the configured path are converted so that "conf/cluster.xml" also
			// resolves on platforms with another separator.
			fp = new File(zenvizoServer.getFailOverConfig().replace('/', File.separatorChar));
			if (!fp.isAbsolute()) {
				StringBuffer sb = new StringBuffer(System.getProperty("zenvizo.base"));
				sb.append(File.separator).append(zenvizoServer.getFailOverConfig().replace('/', File.separatorChar));
				fp = new File(sb.toString());
			}
			if (fp.exists()) {
				byte[] xml = FileContent.getContent(fp);
				config = (FailOverConfig) (new XMLJava().convert(xml, new FailOverConfig()));
			}
		}
		if (foc.getLastModified() != -1){
			// With no existing file there is nothing to compare, so any stamp is accepted.
			if (config != null) {
				if (config.getLastModified() != foc.getLastModified())
					throw new IllegalStateException("" + config.getLastModified());
			}
		}

		if (inTransaction) {
			addTransaction(foc);
			return foc.getLastModified();
		}

		foc.setLastModified(System.currentTimeMillis());
		// The first save creates conf/cluster.xml and registers it in the server config, so later
		// reads find it.
		if (fp == null) {
			// we need to add the XML file to zenvizo config.
			StringBuffer sb = new StringBuffer(System.getProperty("zenvizo.base"));
			sb.append(File.separator).append("conf");
			sb.append(File.separator).append("cluster.xml");
			fp = new File(sb.toString());
			zenvizoServer.setFailOverConfig("conf/cluster.xml");
			setZenvizoServer(zenvizoServer);
		}
		try {
			FileUtility.WriteToXml(fp, foc);
		} catch (FileExistsException ignore) {
		}
		return foc.getLastModified();
	}

	public String[] getFailOverConfigAsString() throws IllegalArgumentException, RemoteException, IOException {
		FailOverConfig conf = getFailOverConfig();
		// Null passes through here instead of an empty array, so callers can tell "not configured"
		// from an empty config.
		if (conf == null)
			return null;
		return StringUtility.ToArray(FileUtility.ToXml(conf));
	}

	public long setFailOverConfigAsString(String[] t)
		throws IllegalStateException, IllegalArgumentException, RemoteException, IOException {

		String s = StringUtility.ToString(t);
		FailOverConfig fc = (FailOverConfig) FileUtility.FromXml(s, new FailOverConfig());
		return setFailOverConfig(fc);
	}

}

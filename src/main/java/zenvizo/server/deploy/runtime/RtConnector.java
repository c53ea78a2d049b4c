package zenvizo.server.deploy.runtime;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.resource.ResourceException;
import javax.resource.cci.ConnectionFactory;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ResourceAdapter;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;

import zenvizo.connector.AbstractManagedConnectionFactory;
import zenvizo.connector.in.AbstractResourceAdapter;
import zenvizo.connector.manager.AbstractResourceSecurity;
import zenvizo.server.ConnectorManager;
import zenvizo.server.Manager;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.ConnectionDefinition;
import zenvizo.server.deploy.Connector;
import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.server.deploy.OutboundResourceadapter;
import zenvizo.server.deploy.Resourceadapter;
import zenvizo.server.deploy.SecurityPermission;
import zenvizo.util.LoadedObject;

/** Runtime Connector descriptor.
	@see Connector
*/
public class RtConnector extends NamedDescription implements LoadedObject, Cloneable,Serializable {
	static final long serialVersionUID = -5708053756129299313L;

	/** Can't realize if reload is necessary.
	 */
	public static final int RELOAD_ERROR = -1;
	/** No need to reload app.
	 */
	public static final int RELOAD_NO = 0;
	/** Need to refresh classpath.
	 */
	public static final int RELOAD_CLASSPATH = 1;
	/** Need to reload all connection factories.
	 */
	public static final int RELOAD_ALL_CF = 2;
	/** Need to reload this connection factory.
	 */
	public static final int RELOAD_CF = 4;
	/** Need to load new connection factory.
	 */
	public static final int LOAD_NEW = 8;

	/** Outbound resource adapter.
	 */
	public static final int OUTBOUND = 1;
	/** Inbound resource adapter.
	 */
	public static final int INBOUND = 2;

	////////////
	// FROM RT_CONNECTOR descriptor
	String name;
	String version;
	String jndiName;
	/** Asynchronous start of the module.
	 */
	boolean asyncTransition=true;
	/** Persistence setting of the resource adapter.
	 */
	int persistence=-1;
	/** How much time wait for connection availability.
	*/
	int waitConnection=-1;
	/** Maximal number of connections.
	 */
	int maxConnections=-1;
	/** Do resource adapter should enable access after loading ?
	 */
	boolean autoEnable=true;
	/** Properties to be set up on the module.
	 */
	ConfigProperty[] configProperty;
	/** Properties of the outbound connection.
	 */
	OutboundConfigProperty outboundConfigProperty;
	/** If this connector wants access to any system resource (file,socket,etc.) all this is specified here.
	 */
	SecurityPermission[] securityPermission;

	public String specificationVersion="1.0";

	/** Direction of communication, OUTBOUND or INBOUND.
	*/
	int direction=OUTBOUND;

	long lastModified;

	////////////
	// LOADED THINGS

	public transient long loadTime;
	public transient AbstractResourceSecurity resourceSecurity;
	/** Subjects with credentials of configured users.
	 */
	public transient Subject[] subject;

	public transient Connector connector;

	/**
		jar-compressed root, can be null
	*/
	public transient String jarContainer;
	/** Container of this application, can be null.
	 */
	public transient EnterpriseApplication enterpriseApplication;
	/** Class loader of this connector.
		It may be shared with other connectors.
	 */
	public transient ClassLoader classLoader;

	public transient String canonicalJndiName;
	/** Auxiliary variable used for new deployed connectors.
	 */
	public transient boolean updated=true;

	public transient ManagedConnectionFactory managedConnectionFactory;
	/** Connection factory created from the managed connection factory.
	 */
	public transient ConnectionFactory connectionFactory;
	public transient ResourceAdapter resourceAdapter;

	public transient long creationTime=System.currentTimeMillis();

	////////////
	// DERIVED THINGS

	public transient String toStringResult;
	public transient String path;
	public transient String unixPath;
	public transient String sysDepPath;
	public transient String absolutePath;


	////////////
	// FOR RELOAD COMPARISON

	/** Descriptor loaded during reload check.
	 */
	public transient Object loaded2compare;
	/**
		@see #getReloadType()
	*/
	public transient int reloadType;

	////////////
	// METHODS

	/** Prepare to run.
	*/
	public RtConnector() {
		loadTime=System.currentTimeMillis();
	}

	public void setSpecificationVersion(String v) {
		specificationVersion=v;
	}
	public String getSpecificationVersion() {
		return specificationVersion;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public void setName(String n) {
		// A null name throws NullPointerException, unlike setVersion.
		name=new String(n);
	}
	public String getName() {
		return name;
	}

	public String getSysDepPath() {
		// Paths are kept with '/' and converted to the platform separator on every call; path must
		// be set first.
		return path.replace('/',File.separatorChar);
	}

	public void setVersion(String n) {
		try {
			// A null version is stored as null instead of failing.
			version=new String(n);
		} catch(NullPointerException x) {
			version=null;
		}
	}
	public String getVersion() {
		return version;
	}

	/** Sets JNDI name, prefixed by 'eis/' if it is missing.
	 */
	public void setJndiName(String d) {
		try {
			// A null name throws NullPointerException here, reported as IllegalArgumentException.
			// The prefix is added once: "db" becomes "eis/db", while "eis/db" stays as it is.
			if(d.startsWith("eis/")) {
				// good it has the name
				jndiName = new String(d);
			} else {
				StringBuffer sb = new StringBuffer("eis/");
				sb.append(d);
				jndiName = sb.toString();
			}
		} catch(NullPointerException x) {
			throw new IllegalArgumentException("Name is mandatory !");
		}
		// Resets the canonical name and drops any enterprise application part, so
		// setEnterpriseApplication has to be called again after this.
		canonicalJndiName=jndiName;
	}
	public String getJndiName() {
		return jndiName;
	}
	public String getCanonicalJndiName() {
		// Falls back to the plain JNDI name when no canonical name was derived.
		if( canonicalJndiName==null ) canonicalJndiName=jndiName;
		return canonicalJndiName;
	}


	/** Set persistence status.
	 */
	public void setPersistence(int p) {
		persistence=p;
	}
	public int getPersistence() {
		return persistence;
	}

	/** Set asynchronuous start status.
	 */
	public void setAsyncTransition(boolean p) {
		asyncTransition=p;
	}
	public boolean getAsyncTransition() {
		return asyncTransition;
	}


	/** How long to wait connection.
	 */
	public void setWaitConnection(int t) {
		waitConnection=t;
	}
	public int getWaitConnection() {
		return waitConnection;
	}

	public void setMaxConnections(int t) {
		maxConnections=t;
	}
	public int getMaxConnections() {
		return maxConnections;
	}

	/** Direction of communication.
		@param p OUTBOUND or INBOUND
	 */
	public void setDirection(int p) {
		direction=p;
	}
	public int getDirection() {
		return direction;
	}

	/** Set property to underlying resource.<br>
		As your resource might need.
	 */
	public void setConfigProperty(ConfigProperty[] p) {
		configProperty=p;
		toStringResult=null;
	}
	public ConfigProperty[] getConfigProperty() {
		return configProperty;
	}
	/** Get a value of property.
		@return If there is no such property name it gives null.
	 */
	public Object getConfigPropertyValue(String name) {
		if(name==null) return null;
		for(int i=0; configProperty!=null && i<configProperty.length; i++) {
			// The first property with a matching name wins.
			if(name.equals(configProperty[i].getConfigPropertyName())) {
				return configProperty[i].getConfigPropertyValue();
			}
		}
		return null;
	}
	/** Set a value of property.
		If there is no such property name nothing is changed.
	 */
	public void setConfigPropertyValue(String name, String value) {
		if(name==null) return;
		for(int i=0; configProperty!=null && i<configProperty.length; i++) {
			if(name.equals(configProperty[i].getConfigPropertyName())) {
				// Only the first property with a matching name is changed.
				configProperty[i].setConfigPropertyValue(value);
				toStringResult=null;
				break;
			}
		}
		return;
	}

	/** Properties of the outbound connection.
	 */
	public void setOutboundConfigProperty(OutboundConfigProperty p) {
		outboundConfigProperty=p;
		toStringResult=null;
	}
	public OutboundConfigProperty getOutboundConfigProperty() {
		return outboundConfigProperty;
	}

	public void setSecurityPermission(SecurityPermission[] p) {
		securityPermission=p;
	}
	public SecurityPermission[] getSecurityPermission() {
		return securityPermission;
	}

	public void setResourceSecurity(AbstractResourceSecurity cred) {
		resourceSecurity=cred;
	}
	public AbstractResourceSecurity getResourceSecurity() {
		return resourceSecurity;
	}

	public void setAutoEnable(boolean how) {
		autoEnable=how;
	}
	public boolean getAutoEnable() {
		return autoEnable;
	}

	/** Load ra.xml descriptor and prepare class loader of the connector.
		@return Loaded connector descriptor.
	*/
	public Connector loadConnector() throws Exception {
		connector=(Connector)DeployDescriptor.load(jarContainer,getSysDepPath(),"ra.xml");
		// Only filled when still 0, so a value set earlier is kept across reloads.
		if(lastModified==0) lastModified=DeployDescriptor.lastModified(getSysDepPath(),"ra.xml");
		// This map of names to timestamps is the baseline getReloadType compares against.
		HashMap content=connector.scanContent(getSysDepPath());
		connector.setContent(content);
		loadTime=System.currentTimeMillis();
		// With the standalone system property set, no separate loader is built and classes come
		// from this class's own loader.
		if(System.getProperty("zenvizo.connector.standalone")==null) {
			List cp=DeployDescriptor.getConnectorClassPath(this);
			int sz=cp.size();
			URL[] url=new URL[sz];
			for(int i=0; i<sz; i++) {
				try {
					url[i]=new URL((String)cp.get(i));
				} catch(MalformedURLException mx) {
					// A malformed entry is logged and left null in the array.
					mx.printStackTrace();
				}
			}
			try {
				classLoader=new URLClassLoader(url,zenvizo.server.Manager.classLoader);
			} catch(Exception mx) {
				// Any failure to build the loader falls back to this class's own loader.
				classLoader=getClass().getClassLoader();
			}
		} else {
			classLoader=getClass().getClassLoader();
		}
		// Drops the cached connection factory so the next getConnectionFactory builds it again;
		// the managed connection factory is kept.
		connectionFactory=null;

		return connector;
	}
	// change class loader
	void setClassLoader(ClassLoader cl) {
		classLoader=cl;
	}
	public Connector getConnector() {
		return connector;
	}
	public void useConnector(RtConnector rc) {
		connector=rc.getConnector();
		// Shares the descriptor and class loader of the other connector instead of loading them
		// again.
		classLoader=rc.getClassLoader();
	}

	/** Own enterprise application.<br>
		It affects canonical JNDI name.
	 */
	public void setEnterpriseApplication(EnterpriseApplication ea) {
		enterpriseApplication=ea;
		if(ea==null) return;
		// Relies on jndiName being set and starting with "eis/", which setJndiName ensures. The
		// application path goes right after the prefix, so "eis/db" in application "shop" gives
		// "eis/shop/db". A null application keeps the current canonical name.
		StringBuffer sb=new StringBuffer(jndiName);
		sb.insert("eis/".length(),ea.getUnixPath()+"/");
		canonicalJndiName=sb.toString();
	}

	public String getAbsolutePath() {
		// Base and path are joined by '/', then converted as a whole.
		StringBuffer sb=new StringBuffer(DeployDescriptor.zenvizoBase);
		sb.append('/');
		sb.append(path);
		return sb.toString().replace('/',File.separatorChar);
	}
	public EnterpriseApplication getEnterpriseApplication() {
		return enterpriseApplication;
	}

	public void unlink() {
		connector=null;
		enterpriseApplication=null;
	}

	/** If it is resource adapter needing password, set it up.
	 */
	public void setUser(User[] u) {
		// One Subject per user, in array order. The user is the principal, and a
		// PasswordCredential with name and password is the only private credential. Subjects are
		// left writable.
		subject=new Subject[u.length];
		for(int i=0; i<u.length; i++) {
			HashSet principals=new HashSet();
			principals.add(u[i]);
			HashSet pub=new HashSet();
			HashSet priv=new HashSet();
			PasswordCredential pc=new PasswordCredential(u[i].getName(),u[i].getPassword().toCharArray());
			priv.add(pc);
			subject[i]=new Subject(false,principals,pub,priv);
		}
	}
	public Subject[] getSubject() {
		return subject;
	}

	/** Source of classes for resource adapter.
	 */
	public ClassLoader getClassLoader() {
		return classLoader;
	}

	/** Method to get detached settings to test purpose.
		Descriptor settings and config properties are copied.
	 */
	public Object clone() {
		// Only descriptor settings are copied; loaded state such as the class loader, descriptor
		// and factories stays behind.
		RtConnector rt=new RtConnector();
		rt.setName(name);
		rt.setVersion(version);
		rt.setJndiName(jndiName);
		// The security object is shared with the copy, while config properties below are copied
		// element by element.
		rt.setResourceSecurity(resourceSecurity);
		rt.setAsyncTransition(asyncTransition);
		rt.setPersistence(persistence);
		rt.setWaitConnection(waitConnection);
		rt.setMaxConnections(maxConnections);
		rt.setDirection(direction);
		rt.setAutoEnable(autoEnable);
		// The copy counts as modified now, not when this connector was.
		rt.lastModified=System.currentTimeMillis();
		if(getConfigProperty()!=null) {
			ConfigProperty[] cp=new ConfigProperty[getConfigProperty().length];
			for(int i=0; i<cp.length; i++) {
				cp[i]=(ConfigProperty)getConfigProperty()[i].clone();
			}
			rt.setConfigProperty(cp);
		}

		OutboundConfigProperty ocp=getOutboundConfigProperty();
		if(ocp!=null) {
			OutboundConfigProperty rtOcp=new OutboundConfigProperty();
			rt.setOutboundConfigProperty(rtOcp);
			if(ocp.getConfigProperty()!=null) {
				rtOcp.setConfigProperty(ConfigProperty.arrayClone(ocp.getConfigProperty()));
			}
		}

		return rt;
	}


	/** Obligatory method for LoadedObject.
	 */
	public void setUpdated(boolean how) {
		updated=how;
	}
	public boolean isUpdated() {
		return updated;
	}

	/** Set externally instantiated managed connection factory.<br>
		Setting null also drops the connection factory.
	 */
	synchronized public void setManagedConnectionFactory(ManagedConnectionFactory mcf ) {
		managedConnectionFactory=mcf;
		if(mcf==null) connectionFactory=null;
	}
	public Object getManagedConnectionFactory() {
		return managedConnectionFactory;
	}

	/** Instantiate and configure managed connection factory on first use
		and create connection factory from it.
	 */
	synchronized public Object getConnectionFactory(Manager mgr) throws ResourceException {
		// Built once and cached; only setManagedConnectionFactory(null) or loadConnector clears
		// it.
		if(connectionFactory!=null) return connectionFactory;

		if(managedConnectionFactory==null) {
			Resourceadapter rad=connector.getResourceadapter();
			String mcfClassName=rad.getManagedconnectionfactoryClass();

			OutboundResourceadapter ora=null;
			ConnectionDefinition[] cdef=null;
			// This has sense only for outbound
			ora=rad.getOutboundResourceadapter();
			if(ora!=null) {
				cdef = ora.getConnectionDefinition();
				// Only the first connection definition is used
				if( cdef!=null ) {
					// Overrides the class name read from the resource adapter element.
					mcfClassName=cdef[0].getManagedconnectionfactoryClass();
				}
			}
			Class mcfClass=null;
			try {
				System.err.println("Load connector "+jndiName+" classLoader "+getClassLoader());
				mcfClass=getClassLoader().loadClass(mcfClassName);
				ManagedConnectionFactory mcf=null;
				mcf=(ManagedConnectionFactory)mcfClass.newInstance();

				if(mcf instanceof AbstractManagedConnectionFactory) {
					AbstractManagedConnectionFactory amcf=(AbstractManagedConnectionFactory)mcf;
					amcf.putSpecificProperty("classLoader",getClassLoader());
					amcf.putSpecificProperty("jndiName",getCanonicalJndiName());
					// waitConnection is filled in only when the factory has no value yet, while
					// maxConnections and persistence below always overwrite theirs.
					if(amcf.getSpecificProperty("waitConnection")==null) {
						amcf.putSpecificProperty("waitConnection",new Integer(waitConnection));
					}
					amcf.putSpecificProperty("maxConnections",new Integer(maxConnections));
					amcf.putSpecificProperty("persistence",new Integer(persistence));

					// Go find license server, if any (the user usually calls it "license category")
					String cat=mgr.getZenvizoServer().getLicenseCategory();
					LicenseConfig lc=mgr.getZenvizoServer().getLicenseConfig();
					// The license server string is the URL, then '#' and the category, each part
					// optional. With no URL and category "gold" the result is "#gold". An empty
					// result leaves the factory untouched.
					StringBuffer sb=new StringBuffer();
					if(lc!=null && lc.getForceLocal() ) {
						// put license server url
						String url=mgr.getLicenseServerUrl();
						if(url!=null) sb.append(url);
					}
					if(cat!=null && cat.length()>0) {
						sb.append("#").append(cat);
					}
					if(sb.length()>0 ) {
						amcf.setLicenseServer(sb.toString());
					}
				}
				// Properties are applied in the order adapter, connection definition, this
				// connector, outbound settings.
				ConfigProperty.configure(mcf,rad.getConfigProperty());
				if(cdef!=null) {
					ConfigProperty[] ocp=cdef[0].getConfigProperty();
					ConfigProperty.configure(mcf,ocp);
				}
				ConfigProperty.configure(mcf,configProperty);
				if(outboundConfigProperty!=null) ConfigProperty.configure(mcf,outboundConfigProperty.getConfigProperty());
				mcf.setLogWriter(mgr.getLogWriter());
				// Stored only after configuration succeeds, so a failure leaves the field null and
				// the next call starts over.
				managedConnectionFactory=mcf;
			} catch(InvocationTargetException x) {
				// The exception thrown by the invoked code, not the wrapper, becomes the message
				// and cause.
				ResourceException rx=new ResourceException(x.getTargetException().toString());
				rx.initCause(x.getTargetException());
				throw rx;
			} catch(Exception x) {
				x.printStackTrace();
				ResourceException rx=new ResourceException(x.toString());
				rx.initCause(x);
				throw rx;
			}
		}

		connectionFactory=(ConnectionFactory)managedConnectionFactory.createConnectionFactory(ConnectorManager.getInstance());

		return connectionFactory;
	}


	/** Does it have resource adapter already loaded ?
	 */
	public boolean hasResourceAdapter() {
		return resourceAdapter!=null;
	}
	/** Load and configure resource adapter on first use.
	 */
	synchronized public ResourceAdapter getResourceAdapter(Manager mgr) throws ResourceException {
		// Loaded once per connector; later calls return the same instance.
		if(resourceAdapter!=null) return resourceAdapter;

		String raClassName=connector.getResourceadapter().getResourceadapterClass();
		Class raClass=null;
		try {
			raClass=getClassLoader().loadClass(raClassName);
			resourceAdapter=(ResourceAdapter)raClass.newInstance();
			if(resourceAdapter instanceof AbstractResourceAdapter) {
				AbstractResourceAdapter ara=(AbstractResourceAdapter)resourceAdapter;

				// Go find license server, if any (the user usually calls it "license category")
				String cat=mgr.getZenvizoServer().getLicenseCategory();
				LicenseConfig lc=mgr.getZenvizoServer().getLicenseConfig();
				StringBuffer sb=new StringBuffer();
				if(lc!=null && lc.getForceLocal() ) {
					// put license server url
					String url=mgr.getLicenseServerUrl();
					if(url!=null) sb.append(url);
				}
				if(cat!=null && cat.length()>0) {
					sb.append('#').append(cat);
				}
				if(sb.length()>0 ) {
					ara.setLicenseServer(sb.toString());
				}

				ara.setLogWriter(mgr.getLogWriter());
				ara.setJndiName(getCanonicalJndiName());
			}
			ConfigProperty.configure(resourceAdapter,connector.getResourceadapter().getConfigProperty(),true);
			ConfigProperty.configure(resourceAdapter,configProperty,true);
		} catch(InvocationTargetException x) {
			// The exception thrown by the invoked code becomes the message and linked exception.
			resourceAdapter=null;
			ResourceException rx=new ResourceException(x.getTargetException().toString());
			Throwable t=x.getTargetException();
			rx.setLinkedException(t instanceof Exception ? (Exception)t : new Exception(t));
			throw rx;
		} catch(Exception x) {
			resourceAdapter=null;
			x.printStackTrace();
			ResourceException rx=new ResourceException(x.toString());
			rx.setLinkedException(x);
			throw rx;
		}

		return resourceAdapter;
	}
	public void setResourceAdapter(ResourceAdapter ra) {
		resourceAdapter=ra;
	}


	String getToStringResult() {
		// Computed once and kept until a property setter clears it. Outbound properties only count
		// when the connector has its own config properties.
		if(configProperty!=null && toStringResult==null) {
			toStringResult=PropertyComparator.toString(configProperty);
			if(outboundConfigProperty!=null) toStringResult+=PropertyComparator.toString(outboundConfigProperty.getConfigProperty());
		}
		return toStringResult;
	}
	/** Compares descriptor settings and config properties.
	 */
	public boolean equals(Object o) {
		if(o==null) return false;
		if(! (o instanceof RtConnector) ) return false;
		RtConnector rt=(RtConnector)o;
		// Version, direction and specification version are not part of the comparison. Config
		// properties are compared through their string form.
		if(!name.equals(rt.name)) return false;
		if(!jndiName.equals(rt.getJndiName())) return false;
		if(asyncTransition!=rt.getAsyncTransition()) return false;
		if(persistence!=rt.getPersistence()) return false;
		if(waitConnection!=rt.getWaitConnection()) return false;
		if(maxConnections!=rt.getMaxConnections()) return false;
		if(autoEnable!=rt.getAutoEnable()) return false;
		return getToStringResult()==null ? rt.getToStringResult()==null : getToStringResult().equals(rt.getToStringResult());
	}

	protected void finalize() throws Throwable {
	}


	/** Prerequisite for LoadedObject interface
	*/
	public void setLoadTime(long lt) {
		loadTime=lt;
	}
	public long getLoadTime() {
		return loadTime;
	}

	public void setLastModified(long lt) {
		lastModified=lt;
	}
	public long getLastModified() {
		return lastModified;
	}

	/** Compares directory structure with what it was during last load.<br>
		It also checks zenvizo-ra.xml or zenvizo-ea.xml for changes of this connector.

		@return Combination of RELOAD_CLASSPATH, RELOAD_ALL_CF, RELOAD_CF and LOAD_NEW flags,
				or RELOAD_ERROR.
	*/
	public int getReloadType() {
		loaded2compare=null;
		// The result is a bit set of RELOAD_CLASSPATH (1), RELOAD_ALL_CF (2), RELOAD_CF (4) and
		// LOAD_NEW (8). For example, a changed jar plus a changed ra.xml gives 3. RELOAD_ERROR is
		// -1, which has every bit set, so callers must test it by equality before testing single
		// flags.
		int ret=0;

		HashMap cont=connector.scanContent(getSysDepPath());
		HashMap content=connector.getContent();
		// Only names present in the current scan are visited, so an entry removed since the last
		// load sets no flag by itself.
		for(Iterator it=cont.keySet().iterator(); it.hasNext(); ) {
			String name=(String)it.next();

			if(name.endsWith(".jar") ) {
				Long olm=(Long)content.get(name);
				// A jar missing from the map recorded at load time is new and changes the class
				// path.
				if(olm==null) {
					// New jar, class path changed
					ret |= RELOAD_CLASSPATH ;
					continue;
				}
				Long nlm=(Long)cont.get(name);
				if( nlm > olm ) {
					ret |= RELOAD_CLASSPATH;
				}
				continue;
			}
			if(name.equals("zenvizo-ra.xml") ) {
				Long olm=(Long)content.get(name);
				Long nlm=(Long)cont.get(name);
				if( olm==null || nlm > olm ) {
					ZenvizoRa jb;
					try {
						jb=(ZenvizoRa)DeployDescriptor.load(null,getSysDepPath(),"zenvizo-ra.xml");
						jb.setPath(path);
						loaded2compare=jb;
						RtConnector[] rtc=jb.getRtConnector();
						if(rtc!=null) {
							// Now exactly search for this connector and test all differences
							boolean found=false;
							for(int i=0; i<rtc.length; i++) {
								if( ! rtc[i].getJndiName().equals(getJndiName()) ) continue;
								found=true;
								// Name is not part of the comparison
								rtc[i].setName(getName());
								if( !rtc[i].equals(this) ) ret |= RELOAD_CF;
								break;
							}
							if( !found ) {
								ret |= LOAD_NEW;
							}
						} else {
							// A zenvizo-ra.xml without any connector entries ends the scan at once
							// with LOAD_NEW alone, dropping flags gathered so far.
							return LOAD_NEW;
						}
					} catch(Exception x) {
						x.printStackTrace();
						// A descriptor that fails to load makes the whole result RELOAD_ERROR,
						// whatever was found before.
						return RELOAD_ERROR;
					}
				}
				continue;
			}
			if(name.equals("ra.xml") ) {
				Long olm=(Long)content.get(name);
				Long nlm=(Long)cont.get(name);
				if( nlm > olm ) {
					ret |= RELOAD_ALL_CF;
				}
				continue;
			}

			Long olm=(Long)content.get(name);
			if(olm==null) {
				// Not known during last load
				continue;
			}
			Long nlm=(Long)cont.get(name);
			if( nlm > olm ) {
				ret |= RELOAD_CLASSPATH;
			}
		}


		// Without own zenvizo-ra.xml look into descriptor of the enterprise application
		if( (ret&RELOAD_ALL_CF)!=RELOAD_ALL_CF && cont.get("zenvizo-ra.xml")==null ) {
			// Without an enterprise application the dereference below throws, and the catch turns
			// that into LOAD_NEW.
			try {
				StringBuffer sb=new StringBuffer(enterpriseApplication.getSysDepPath());
				sb.append(File.separatorChar);
				sb.append("META-INF").append(File.separatorChar);
				sb.append("zenvizo-ea.xml");
				// A descriptor not newer than the application's load time leaves nothing to
				// compare, so the flags found so far are returned.
				if( enterpriseApplication.getLoadTime() >= DeployDescriptor.lastModified(sb.toString()) ) {
					// Descriptor not changed since load
					return ret;
				}


				EnterpriseApplication ea=null;
				{
					Object obj=DeployDescriptor.load(null,enterpriseApplication.getSysDepPath(),"zenvizo-ea.xml");
					loaded2compare=obj;
					// Two ways of how it might look like
					if(obj instanceof EnterpriseApplication) {
						ea=(EnterpriseApplication)obj;
					} else {
						ZenvizoEa jbea=(ZenvizoEa)obj;
						EnterpriseApplication[] eav=jbea.getEnterpriseApplication();
						if(eav!=null) {
							for(int i=0; i<eav.length; i++) {
								if( eav[i].getModuleId().equals(enterpriseApplication.getModuleId()) ) {
									ea=eav[i];
									break;
								}
							}
						}
					}
				}

				if(ea==null) {
					// Enterprise application not found in the descriptor
					ret |= LOAD_NEW;
				} else {
					// Now exactly search for this connector and test all differences
					RtConnector[] rtc=ea.getRtConnector();
					for(int i=0; i<rtc.length; i++) {
						if( ! rtc[i].getJndiName().equals(getJndiName()) ) continue;
						if( !rtc[i].equals(this) ) ret |= RELOAD_CF;
						// The first entry with this JNDI name decides, and later duplicates are
						// not looked at.
						return ret;
					}
					// If not found it is new on Zenvizo server
					ret |= LOAD_NEW;
				}
			} catch(Exception x) {
				x.printStackTrace();
				// Any failure while reading the application descriptor is reported as LOAD_NEW
				// rather than RELOAD_ERROR.
				ret |= LOAD_NEW;
			}
		}

		return ret;
	}
	public Object getLoaded2compare() {
		return loaded2compare;
	}

	public void setPath(String p) {
		path=new String(p);
	}
	public String getPath() {
		return path;
	}

	synchronized public String getUnixPath() {
		// Computed once. Strips the zenvizo base, turns separators into '/' and drops a leading
		// '/': with base "/opt/jb", path "/opt/jb/ra/db" becomes "ra/db".
		if(unixPath==null) {
			unixPath=path;
			String zenvizoBase=DeployDescriptor.zenvizoBase;
			if(unixPath.startsWith(zenvizoBase)) {
				unixPath=unixPath.substring(zenvizoBase.length());
			}
			unixPath=unixPath.replace(File.separatorChar,'/');
			if(unixPath.startsWith("/") ) {
				unixPath=unixPath.substring(1);
			}
		}
		return unixPath;
	}
}

/*
 * Builds and runs an embedded Tomcat server with one engine and one host. setPath fixes the
 * Catalina home and the tomcat directory under zenvizo.base. init then reads
 * conf/tomcat-server.xml and turns its Cluster, Valve, Context and Connector elements into objects
 * by reflection. If that file cannot be read, init uses a fixed valve, the defaultContext map and
 * one connector instead. Calls must run in this order: constructor, setPath, init, start. getState
 * probes the connector port to tell a starting server from a started one, and addContext,
 * registerWAR and unregisterWAR change the host's contexts at run time.
 */
package zenvizo.server.deploy.runtime;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import zenvizo.convert.XMLJava;
import zenvizo.util.FileContent;

import org.apache.catalina.Cluster;
import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.Valve;
import org.apache.catalina.cluster.CatalinaCluster;
import org.apache.catalina.cluster.ClusterReceiver;
import org.apache.catalina.cluster.ClusterSender;
import org.apache.catalina.cluster.MembershipService;
import org.apache.catalina.cluster.session.ClusterListener;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.ContainerBase;
import org.apache.catalina.core.StandardHost;
import org.apache.catalina.deploy.ContextEjb;
import org.apache.catalina.deploy.ContextResource;
import org.apache.catalina.deploy.NamingResources;
import org.apache.catalina.startup.Embedded;
import org.apache.catalina.startup.HostConfig;
import org.apache.tomcat.util.IntrospectionUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

//=============================================================================
public class TomcatEmbedded
	//=============================================================================
{
	/**
	 * Owns the engine and the connectors. destroy sets it to null, so getName, start, stop and the
	 * context methods that use it fail after destroy.
	 */
	Embedded embedded;
	Engine   engine;
	/**
	 * The only host in this class; every context is added to it and looked up on it through map.
	 */
	Host     host;
	HostConfig hostConfig;
	Context rootcontext;
	String catalinaHome;
	/**
	 * Absolute "<zenvizo.base>/tomcat" directory, set by setPath; the host's webapps and
	 * webapps/ROOT directories are built under it.
	 */
	String pathName;
	/**
	 * 0 means stopped and 1 means starting, both set by start, stop and destroy; 2 means started
	 * and is set only by getState once a probe gets an answer.
	 */
	int    state   = 0;
	String engineName = "Embedded";
	/**
	 * Used both as the host's name and as the engine's default host, so requests with an unknown
	 * Host header still reach this host.
	 */
	String hostName   = "localhost";
	/**
	 * When true, each added component is logged to stderr; nothing in this class sets it.
	 */
	boolean debug = false;

	/**
	 * Maps a context path to a directory relative to zenvizo.home. It is used only when no server
	 * file was read, and HashMap gives no fixed order for adding them.
	 */
	static HashMap defaultContext = new HashMap();
	static {
		defaultContext.put("/zenvizo", "doc");
		defaultContext.put("/console", "repository/apps/system");
		defaultContext.put("/acp", "repository/apps/acp");
		defaultContext.put("/axis", "repository/axis");
	}

	//-----------------------------------------------------------------------------
	public TomcatEmbedded()
		//-----------------------------------------------------------------------------
	{
		// The name given here is the value getName returns.
		embedded = new Embedded();
		embedded.setName ("Tomcat-Embedded");
	}

	//-----------------------------------------------------------------------------
	public void setPath(String s)
		//-----------------------------------------------------------------------------
	{
		catalinaHome = s;
		embedded.setCatalinaHome(catalinaHome);
		// new StringBuffer(null) throws, so zenvizo.base must be set. setPath must run before init
		// and scanWebApps, which build paths from pathName.
		// Tomcat resolves a relative path against catalina.base, so the base is made absolute here.
		StringBuffer sb = new StringBuffer(new File(System.getProperty("zenvizo.base")).getAbsolutePath());
		sb.append(File.separator).append("tomcat");
		pathName  = sb.toString();
	}
	//-----------------------------------------------------------------------------
	Element readObject(String xmlFile)
		//-----------------------------------------------------------------------------
		throws Exception
	{
		// Reads the whole file and parses it with XMLJava, returning the root element; read and
		// parse errors propagate to the caller.
		String xml = new String(FileContent.getContent(xmlFile));
		Document doc = new XMLJava().parse(xml);
		return doc.getDocumentElement();
	}
	//-----------------------------------------------------------------------------
	NodeList search(Element e, String path)
		//-----------------------------------------------------------------------------
	{
		// Walks the path one segment at a time. getElementsByTagName searches every descendant,
		// not just children, and each step keeps only the first match. The final list therefore
		// holds all elements with the last name anywhere below the element found for the previous
		// segment. For "Service/Engine/Host/Valve" this includes Valve elements nested inside a
		// Cluster. It returns null if any segment has no match or the path has no segments.
		StringTokenizer st = new StringTokenizer(path,"/");
		NodeList nl = null;
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			nl = e.getElementsByTagName(token);
			e  = (Element)nl.item(0);
			if (e==null) return null;
		}
		return nl;
	}
	//-----------------------------------------------------------------------------
	String getFullNodeName(Node n)
		//-----------------------------------------------------------------------------
	{
		// Collects node names from the node up to, but not including, the Document, then joins
		// them while skipping the root. For a Valve under Server/Service/Engine/Host the list is
		// [Server, Service, Engine, Host, Valve] and the result is "Service/Engine/Host/Valve". A
		// Valve inside a Cluster gives "Service/Engine/Host/Cluster/Valve", which lets callers
		// reject it.
		ArrayList l = new ArrayList();
		l.add(0,n.getNodeName());
		while ( ((n=n.getParentNode())!=null) && !(n instanceof Document) ) {
			l.add(0,n.getNodeName());
		}
		StringBuffer sb = new StringBuffer();
		for (int i=1;i<l.size();i++) {
			sb.append(l.get(i));
			if (i < l.size()-1) sb.append("/");
		}
		return sb.toString();
	}
	//-----------------------------------------------------------------------------
	public void init()
		//-----------------------------------------------------------------------------
		throws Exception
	{
		embedded.setUseNaming(true); // needed for ejb reference ...

		// Unlike setPath, this uses the property as given, so a relative zenvizo.base is resolved
		// against the working directory. For example, base "<b>" gives
		// "<b>/conf/tomcat-server.xml".
		StringBuffer sb = new StringBuffer(System.getProperty("zenvizo.base"));
		sb.append(File.separator).append("conf");
		sb.append(File.separator).append("tomcat-server.xml");
		String serverPath = sb.toString();
		Element server = null;
		try {
			// A missing or unreadable tomcat-server.xml leaves server null. init then falls back
			// to ZenvizoValve, the defaultContext map and a connector on port 8080.
			server = readObject(serverPath);
		} catch (Throwable th) {th.printStackTrace();}

		embedded.setRealm(new ZenvizoRealm());

		// ---------------------------------------------
		engine = embedded.createEngine();
		// The default host name must equal the host created below, or requests would find no host.
		engine.setName(engineName);
		engine.setDefaultHost(hostName);

		// --------------------------------------
		// Create a default virtual host
		// --------------------------------------
		String path = pathName+"/webapps";
		// The host's app base is "<pathName>/webapps", with '/' turned into the platform
		// separator.
		host = embedded.createHost(hostName, path.replace('/',File.separatorChar));
		host.setAutoDeploy(true);
		host.setDeployOnStartup(true);
		engine.addChild(host);

		// hotdeploy
		((StandardHost)host).setLiveDeploy(true);
		// add hotdeploy feature
		((StandardHost)host).setDeployXML(true);
		((StandardHost)host).setUnpackWARs(true);
		// The HostConfig listener deploys the app base when the host starts, and its XML and WAR
		// settings mirror the host's own.
		hostConfig = new HostConfig();
		hostConfig.setDeployXML(true);
		hostConfig.setUnpackWARs(true);
		((StandardHost)host).addLifecycleListener(hostConfig);
		
		// --------------------------------------
		// add cluster to host
		// --------------------------------------
		if (server!=null) {
			// Only the first Cluster found is used. The exact path check drops a Cluster nested at
			// any other depth.
			NodeList clusterEntry = search(server, "Service/Engine/Host/Cluster");
			if (clusterEntry!=null) {
				try {
					if ("Service/Engine/Host/Cluster".equals(getFullNodeName(clusterEntry.item(0)))) {
						// A failure in buildCluster is caught below, so the host still runs, only
						// without a cluster.
						Cluster cluster = buildCluster((Element)clusterEntry.item(0));
						((ContainerBase)host).setCluster(cluster);
						if (debug)
							System.err.println("==> TomcatEmbedded add CLUSTER '"+cluster.getClass().getName()+"'");
					}
				} catch (Exception e) {
					System.err.println("CLUSTER ERROR : =====================");
					e.printStackTrace();
				}
			}
		}
		// --------------------------------------
		// add valve to host
		// --------------------------------------
		if (server!=null) {
			// Each valve is built and added on its own, so one bad Valve element is logged and
			// skipped while the others are still added.
			NodeList valves = search(server, "Service/Engine/Host/Valve");
			for (int i=0; valves!=null && i<valves.getLength(); i++) {
				if ("Service/Engine/Host/Valve".equals(getFullNodeName(valves.item(i)))) {
					try {
						Valve valve = (Valve)buildObject((Element)valves.item(i));
						((ContainerBase)host).addValve(valve);
						if (debug)
							System.err.println("==> TomcatEmbedded add VALVE '"+valve.getClass().getName()+"'");
					} catch (Exception e) {
						System.err.println("VALVE "+i+" ERROR : =====================");
						e.printStackTrace();
					}
				}
			}
		} else {
			// The fallback valve is loaded by name, and its properties are set as strings, which
			// IntrospectionUtils converts to the setter's type.
			Valve valve = (Valve)Class.forName("zenvizo.server.deploy.runtime.ZenvizoValve").newInstance();
			IntrospectionUtils.setProperty(valve,"logImages","false");
			IntrospectionUtils.setProperty(valve,"logConsole","false");
			IntrospectionUtils.setProperty(valve,"ignoreAddress","127.0.0.1");
			((ContainerBase)host).addValve(valve);
		}
		// --------------------------------------
		// Create a context for the root webapp
		// --------------------------------------
		path = pathName+"/webapps/ROOT";

		// The empty path makes this the root context for "<pathName>/webapps/ROOT"; scanWebApps
		// skips the ROOT directory because it is added here.
		rootcontext = embedded.createContext("",path.replace('/',File.separatorChar));
		rootcontext.setReloadable(false);
		host.addChild(rootcontext);
		rootcontext.addWelcomeFile("index.jsp");
		// ----------------------------------------------------------
		// Define the rest of this host's webapps
		// ----------------------------------------------------------
		Context appCtx;
		if (server!=null) {
			// Each Context element directly under Host becomes one context; a context that fails
			// to build is logged and the loop goes on.
			NodeList context = search(server, "Service/Engine/Host/Context");
			for (int i=0; context!=null && i<context.getLength(); i++) {
				if ("Service/Engine/Host/Context".equals(getFullNodeName(context.item(i)))) {
					try {
						appCtx = buildContext((Element)context.item(i));
						host.addChild(appCtx);
						if (debug)
							System.err.println("==> TomcatEmbedded add SRV CONTEXT '"+appCtx.getPath()+"' = ["+appCtx.getDocBase()+"]");
					} catch (Exception e) {
						System.err.println("CONTEXT "+i+" ERROR : =====================");
						e.printStackTrace();
					}
				}
			}
		} else {
			// Default contexts are resolved against zenvizo.home, not zenvizo.base. For example,
			// "/console" maps to "<zenvizo.home>/repository/apps/system". Errors from
			// addWelcomeFile are ignored.
			Iterator it = defaultContext.keySet().iterator();
			while (it.hasNext()) {
				String l = (String)it.next();
				String v = (String)defaultContext.get(l);
				String base = System.getProperty("zenvizo.home")+"/"+v;
				appCtx = embedded.createContext(l,base.replace('/',File.separatorChar));
				appCtx.setReloadable(true);
				appCtx.setPrivileged(false);
				try {
					appCtx.addWelcomeFile("index.jsp");
					appCtx.addWelcomeFile("index.html");
				} catch (Exception e) {
				}
				host.addChild(appCtx);
				if (debug)
					System.err.println("==> TomcatEmbedded add default CONTEXT '"+appCtx.getPath()+"' = ["+appCtx.getDocBase()+"]");
			}
		}
		// Runs after the explicit contexts are added, so addContext and registerWAR can skip any
		// path one of them already holds.
		scanWebApps();
		// --------------------------------------
		// Install the engine into the embedded server
		// --------------------------------------
		embedded.addEngine(engine);

		// --------------------------------------
		// Attach a Connectors to a server
		// --------------------------------------
		if (server!=null) {
			// Only Connector elements directly under Service count.
			NodeList connectors = search(server, "Service/Connector");
			for (int i=0; connectors!=null && i<connectors.getLength(); i++) {
				if ("Service/Connector".equals(getFullNodeName(connectors.item(i)))) {
					Element el = (Element)connectors.item(i);
					// getAttribute returns an empty string when the attribute is absent, which
					// selects the no-argument Connector.
					String proto = el.getAttribute("protocol");
					try {
						Connector connector;
						if (proto==null || proto.length()==0)
							connector = new Connector();
						else
							connector = new Connector(proto);
						NamedNodeMap nnm = el.getAttributes();
						// Every attribute except protocol is set as a connector property by name;
						// a failure is logged for that key alone and the rest are still applied.
						for (int j=0; j < nnm.getLength(); j++) {
							Node n = nnm.item(j);
							String key = n.getNodeName();
							if ("protocol".equals(key)) continue;
							String value = n.getNodeValue();
							try {
								IntrospectionUtils.setProperty(connector, key, value);
							} catch (Exception ie) {
								System.err.println("Error initializing connector: "+
														 "key ["+key+"] = ["+value+"] -> "+ie.getMessage());
							}
						}
						//--- process special config ---
						/**
						 * for example to force https, add
						 * -DTOMCAT_CONNECTOR_CONFIG="secure=true;scheme=https"
						 */
						String s=System.getProperty("TOMCAT_CONNECTOR_CONFIG");
						// The system property is applied to every connector after its file
						// attributes, so it overrides them. "secure=true;scheme=https" gives two
						// setProperty calls. A token without '=' makes substring throw, and it is
						// logged with a null key.
						if (s!=null) {
							StringTokenizer st = new StringTokenizer(s,";");
							while (st.hasMoreTokens()) {
								s = st.nextToken();
								String key = null;
								String value = null;
								try {
									int sep = s.indexOf('=');
									key = s.substring(0,sep);
									value = s.substring(sep+1);
									IntrospectionUtils.setProperty(connector, key, value);
									System.err.println("Tomcat: adding SystemProperty key ["+key+"] = ["+value+"]");
								} catch (Exception e) {
									System.err.println("Error initializing connector: "+
															 "SystemProperty key ["+key+"] = ["+value+"] -> "+e.getMessage());
								}
							}
						}
						//--- process special config ---
						// get the first non secure connector
						// will be used for a test if context has started
						if (!connector.getSecure() && "HTTP/1.1".equals(connector.getProtocol())) {
							// Each non-secure HTTP/1.1 connector overwrites checkPort, so the last
							// such connector in the file is the one getState probes. If there is
							// none, checkPort stays 0.
							checkPort = connector.getPort();
						}
						embedded.addConnector(connector);
						if (debug)
							System.err.println("==> TomcatEmbedded add CONNECTOR '"+proto+"' on port "+connector.getPort());
					} catch (Exception e) {
						System.err.println("CONN."+i+" ERROR : =====================");
						e.printStackTrace();
					}
				}
			}
		} else {
			// --------------------------------------
			// Attach a Default Connector to a server
			// --------------------------------------
			Connector connector = new Connector();
			// These fixed values apply only when no server file was read; checkPort below reads
			// the port back as 8080.
			IntrospectionUtils.setProperty(connector,"port","8080");
			IntrospectionUtils.setProperty(connector,"maxHttpHeaderSize","8192");
			IntrospectionUtils.setProperty(connector,"maxThreads","150");
			IntrospectionUtils.setProperty(connector,"minSpareThreads","25");
			IntrospectionUtils.setProperty(connector,"maxSpareThreads","75");
			IntrospectionUtils.setProperty(connector,"enableLookups","false");
			IntrospectionUtils.setProperty(connector,"redirectPort","8443");
			IntrospectionUtils.setProperty(connector,"acceptCount","100");
			IntrospectionUtils.setProperty(connector,"connectionTimeout","20000");
			IntrospectionUtils.setProperty(connector,"disableUploadTimeout","true");
			// get for test ...
			checkPort = connector.getPort();
			embedded.addConnector(connector);
		}
	}
	//-----------------------------------------------------------------------------
	private Context buildContext (Element el)
		throws Exception
	{
		// A missing docBase attribute comes back as an empty string; it is not absolute, so it
		// resolves to zenvizo.base itself.
		String docBase = el.getAttribute("docBase");
		File fp = new File(docBase);
		// A relative docBase is resolved against zenvizo.base, e.g. "apps/x" becomes
		// "<zenvizo.base>/apps/x", made absolute as in setPath.
		if (!fp.isAbsolute()) {
			StringBuffer sb = new StringBuffer(new File(System.getProperty("zenvizo.base")).getAbsolutePath());
			sb.append(File.separator).append(docBase);
			docBase = sb.toString();
		}
		Context ctx = embedded.createContext(el.getAttribute("path"), docBase.replace('/',File.separatorChar));
		NamingResources namingResources = new NamingResources();
		boolean b = false;
		// parseBoolean gives true only for "true" in any case; a missing attribute yields an empty
		// string and therefore false.
		try { b = Boolean.parseBoolean(el.getAttribute("reloadable")); } catch (Exception e) {}
		ctx.setReloadable(b);
		b = false;
		try { b = Boolean.parseBoolean(el.getAttribute("privileged")); } catch (Exception e) {}
		ctx.setPrivileged(b);
		try {
			ctx.addWelcomeFile("index.jsp");
			ctx.addWelcomeFile("index.html");
		} catch (Exception e) {
		}
		// add support for ejb references
		NodeList ejb = el.getElementsByTagName("Ejb");
		NodeList rsc = el.getElementsByTagName("Resource");
		NodeList rp  = el.getElementsByTagName("ResourceParams");
		// add support for ejb reference
		for (int i=0; ejb!=null && i<ejb.getLength(); i++) {
			Element e = (Element)ejb.item(i);
			ContextEjb contextEjb = new ContextEjb();
			contextEjb.setName(e.getAttribute("name"));
			contextEjb.setType(e.getAttribute("type"));
			contextEjb.setRemote(e.getAttribute("remote"));
			contextEjb.setHome(e.getAttribute("home"));
			// Only the first ResourceParams element whose name attribute equals the ejb name is
			// used; the break stops at it. Each parameter's name and value child elements supply
			// the property pair.
			for (int j=0;j<rp.getLength();j++) {
				Element p = (Element)rp.item(j);
				if (!contextEjb.getName().equals(p.getAttribute("name")))
					continue;
				NodeList param = p.getElementsByTagName("parameter");
				for (int k=0;k<param.getLength();k++) {
					Node x = param.item(k);
					NodeList ap = x.getChildNodes();
					String name  = "";
					String value = "";
					for (int l=0;l<ap.getLength();l++) {
						Node y = ap.item(l);
						if (y.getNodeName().equals("name") &&  y.getFirstChild()!=null)
							name = y.getFirstChild().getNodeValue();
						else
						if (y.getNodeName().equals("value") &&  y.getFirstChild()!=null)
							value = y.getFirstChild().getNodeValue();
						contextEjb.setProperty(name,value);
					}
				}
				break;
			}
			// The ejb reference is added whether or not a matching ResourceParams element was
			// found.
			namingResources.addEjb(contextEjb);
		}
		// add support for ressource reference
		for (int i=0; rsc!=null && i<rsc.getLength(); i++) {
			Element e = (Element)rsc.item(i);
			ContextResource contextResource = new ContextResource();
			contextResource.setName(e.getAttribute("name"));
			contextResource.setType(e.getAttribute("type"));
			contextResource.setAuth(e.getAttribute("auth"));
			// Resources are matched against ResourceParams by name in the same way as ejb
			// references, and again only the first match is used.
			for (int j=0;j<rp.getLength();j++) {
				Element p = (Element)rp.item(j);
				if (!contextResource.getName().equals(p.getAttribute("name")))
					continue;
				NodeList param = p.getElementsByTagName("parameter");
				for (int k=0;k<param.getLength();k++) {
					Node x = param.item(k);
					NodeList ap = x.getChildNodes();
					String name  = "";
					String value = "";
					for (int l=0;l<ap.getLength();l++) {
						Node y = ap.item(l);
						if (y.getNodeName().equals("name") &&  y.getFirstChild()!=null)
							name = y.getFirstChild().getNodeValue();
						else
						if (y.getNodeName().equals("value") &&  y.getFirstChild()!=null)
							value = y.getFirstChild().getNodeValue();
						contextResource.setProperty(name,value);
					}
				}
				break;
			}
			namingResources.addResource(contextResource);
		}
		// All ejb and resource references of this context go in one NamingResources; they are
		// bound only because init turned naming on.
		ctx.setNamingResources(namingResources);
		return ctx;
	}
	//-----------------------------------------------------------------------------
	private Cluster buildCluster (Element elem)
		throws Exception
	{
		// The cluster class comes from className, and the name defaults to "TomcatCluster" when
		// the attributes set none.
		CatalinaCluster cluster = (CatalinaCluster)buildObject(elem);
		if (cluster.getClusterName()==null)
			cluster.setClusterName("TomcatCluster");
		// The search covers every descendant. For the single-valued parts (membership, receiver,
		// sender) each later element replaces the earlier one, so the last one wins. Valves and
		// listeners are added, so they accumulate.
		NodeList membership = elem.getElementsByTagName("Membership");
		for (int i=0; membership!=null && i<membership.getLength(); i++) {
			Element e = (Element)membership.item(i);
			MembershipService membershipService = (MembershipService)buildObject(e);
			cluster.setMembershipService(membershipService);
			if (debug)
				System.err.println("==> TomcatEmbedded set MEMBER '"+membershipService.getClass().getName()+"' on cluster "+cluster.getClusterName());
		}
		NodeList receiver = elem.getElementsByTagName("Receiver");
		for (int i=0; receiver!=null && i<receiver.getLength(); i++) {
			Element e = (Element)receiver.item(i);
			ClusterReceiver clusterReceiver = (ClusterReceiver)buildObject(e);
			cluster.setClusterReceiver(clusterReceiver);
			if (debug)
				System.err.println("==> TomcatEmbedded set RECEIVER '"+clusterReceiver.getClass().getName()+"' on cluster "+cluster.getClusterName());
		}
		NodeList sender = elem.getElementsByTagName("Sender");
		for (int i=0; sender!=null && i<sender.getLength(); i++) {
			Element e = (Element)sender.item(i);
			ClusterSender clusterSender = (ClusterSender)buildObject(e);
			cluster.setClusterSender(clusterSender);
			if (debug)
				System.err.println("==> TomcatEmbedded set SENDER '"+clusterSender.getClass().getName()+"' on cluster "+cluster.getClusterName());
		}
		NodeList valve = elem.getElementsByTagName("Valve");
		for (int i=0; valve!=null && i<valve.getLength(); i++) {
			Element e = (Element)valve.item(i);
			Valve v = (Valve)buildObject(e);
			cluster.addValve(v);
			if (debug)
				System.err.println("==> TomcatEmbedded set VALVE '"+v.getClass().getName()+"' on cluster "+cluster.getClusterName());
		}
		NodeList clusterListener = elem.getElementsByTagName("ClusterListener");
		for (int i=0; clusterListener!=null && i<clusterListener.getLength(); i++) {
			Element e = (Element)clusterListener.item(i);
			ClusterListener cl = (ClusterListener)buildObject(e);
			cluster.addClusterListener(cl);
			if (debug)
				System.err.println("==> TomcatEmbedded set LISTENER '"+cl.getClass().getName()+"' on cluster "+cluster.getClusterName());
		}

		return cluster;
	}
	//-----------------------------------------------------------------------------
	private Object buildObject (Element elem)
		throws Exception
	{
		// Creates the object with its no-argument constructor, then sets every attribute except
		// className as a bean property, with IntrospectionUtils converting the string. A failure
		// on one property is printed and the object is still returned. A missing className becomes
		// Class.forName(""), which throws.
		Object obj = Class.forName(elem.getAttribute("className")).newInstance();
		NamedNodeMap nnm = elem.getAttributes();
		for (int i=0; i < nnm.getLength(); i++) {
			Node n = nnm.item(i);
			String key = n.getNodeName();
			if ("className".equals(key)) continue;
			String value = n.getNodeValue();
			try {
				IntrospectionUtils.setProperty(obj, key, value);
			} catch (Exception ie) {
				ie.printStackTrace();
			}
		}
		return obj;
	}
	//-----------------------------------------------------------------------------
	public void scanWebApps()
		//-----------------------------------------------------------------------------
	{
		// Registers each XML descriptor and each exploded web application found in
		// "<pathName>/webapps". listFiles returns null when the directory is missing, and the scan
		// then ends. Its order is not fixed, which matters when two entries claim the same path.
		String path = pathName+"/webapps";
		if (debug)
			System.err.println("==> TomcatEmbedded scan webapps "+path);
		File webapps = new File(path);
		File[] files = webapps.listFiles();
		if (files == null)
			return;
		for (int i=0; i<files.length; i++) {
			if (".".equals(files[i].getName()) ||
				 "..".equals(files[i].getName()))
				continue;
			// add all xml files
			if ( files[i].isFile() && files[i].getName().endsWith(".xml") ) {
				try {
					addContext(files[i].getAbsolutePath());
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if ( files[i].isDirectory() && ("ROOT".equals(files[i].getName())) ) {
				continue;
			} else if ( files[i].isDirectory() && isWebApps(files[i]) ) {
				// register if there's a web.xml in webapp dir
				try {
					registerWAR("/"+files[i].getName(), files[i].getAbsolutePath());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	//-----------------------------------------------------------------------------
	private boolean isWebApps(File dir)
		//-----------------------------------------------------------------------------
	{
		// The file must exist and be a regular file; a directory named web.xml does not count.
		String web = dir.getAbsolutePath()+File.separator+"WEB-INF"+File.separator+"web.xml";
		File f = new File(web);
		if ( f.exists() && f.isFile() )
			return true;
		return false;
	}
	//-----------------------------------------------------------------------------
	public void start()
		//-----------------------------------------------------------------------------
		throws Exception
	{
		// Sets state to starting only; getState moves it to started once the port answers.
		embedded.start();
		state=1;
	}
	//-----------------------------------------------------------------------------
	public void stop()
		//-----------------------------------------------------------------------------
		throws Exception
	{
		embedded.stop();
		state=0;
	}
	//-----------------------------------------------------------------------------
	public void destroy()
		//-----------------------------------------------------------------------------
		throws Exception
	{
		// The field is nulled after stopping, so this object cannot be started again.
		embedded.stop();
		embedded = null;
		state=0;
	}
	//-----------------------------------------------------------------------------
	public String getName()
		//-----------------------------------------------------------------------------
	{
		return embedded.getName();
	}
	//-----------------------------------------------------------------------------
	public String getStateString()
		//-----------------------------------------------------------------------------
	{
		// Reads the field without probing, so it shows STARTING until some call to getState has
		// seen the port answer.
		switch (state) {
			case 0 : return "STOPPED";
			case 1 : return "STARTING";
			case 2 : return "STARTED";
			default: return "UNKNOWN";
		}
	}
	/**
	 * Port probed by getState; set by init, and 0 when no non-secure HTTP/1.1 connector was
	 * configured.
	 */
	int checkPort;
	//-----------------------------------------------------------------------------
	public int getState()
		//-----------------------------------------------------------------------------
	{
		// Probing happens only while starting. It connects to localhost:checkPort, sends a bare
		// GET, and waits up to one second for a read. Any byte read, even an error reply, counts
		// as started. A refused connection or timeout is printed and state stays 1, so the next
		// call probes again. Once state is 2 no more probing is done until stop resets it.
		if (state==1) { // check state
			try {
				Socket sock = new Socket("localhost",checkPort);
				try {
					sock.setSoTimeout(1000);
					OutputStream out = sock.getOutputStream();
					InputStream  in  = sock.getInputStream();
					out.write("GET / HTTP/1.1\r\n\r\n".getBytes());
					out.flush();
					byte[] buff = new byte[1024];
					int l = in.read(buff);
					if (l>0)
						state = 2;
				} finally {
					sock.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return state;
	}
	//-----------------------------------------------------------------------------
	public void addContext(String xmlPath)
		//-----------------------------------------------------------------------------
		throws Exception
	{
		try {
			// The file's root element is treated as a Context element and goes through
			// buildContext. Every exception is caught and printed here, so callers never see the
			// declared one.
			Element dmr = readObject(xmlPath);
			Context context = buildContext(dmr);
			// add last in processed context
			Context old = host.map(context.getPath());
			if (old!=null && old.getName().length()>0) {
				return;
			}
			host.addChild(context);
			if (debug)
				System.err.println("==> add XML CONTEXT '"+context.getPath()+"' = ["+context.getDocBase()+"]");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	//-----------------------------------------------------------------------------
	public void registerWAR(String contextPath, String absolutePath)
		//-----------------------------------------------------------------------------
		throws Exception
	{
		// The same non-empty-name check as in addContext keeps a path already taken from being
		// added twice. absolutePath is used as docBase unchanged, and the new context is not
		// reloadable.
		Context context = host.map(contextPath);
		if (context!=null && context.getName().length()>0) {
			return;
		}
		context = embedded.createContext(contextPath, absolutePath);
		context.setReloadable(false);
		host.addChild(context);
		if (debug)
			System.err.println("==> TomcatEmbedded add DIR CONTEXT '"+context.getPath()+"' = ["+context.getDocBase()+"]");
	}
	/**
	 * The class loader of the web application at contextPath, null while it has none.
	 */
	public ClassLoader getClassLoader(String contextPath)
	{
		Context context = host.map(contextPath);
		// map may return a context whose path only partly matches contextPath. The equals check
		// makes only an exact path count.
		return (context == null || !contextPath.equals(context.getPath()) || context.getLoader() == null) ? null : context.getLoader().getClassLoader();
	}
	//-----------------------------------------------------------------------------
	public void unregisterWAR(String contextPath)
		//-----------------------------------------------------------------------------
		throws Exception
	{
		// The exact path check keeps a partial or fallback match from map from removing some other
		// context.
		Context context = host.map(contextPath);
		// Throws instead of returning quietly when no context is deployed at contextPath.
		if (context==null || !contextPath.equals(context.getPath()))
			throw new Exception ("Context does not exist for named path : "+contextPath);
		// The context is removed through Embedded rather than directly from the host.
		embedded.removeContext(context);
		if (debug)
			System.err.println("==> TomcatEmbedded remove CONTEXT '"+contextPath+"'");
	}
}

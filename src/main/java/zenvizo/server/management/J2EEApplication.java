/*
 * Exposes a deployed enterprise application as a JMX managed bean and keeps a map of managed
 * objects for its modules, which are built and torn down as module update events arrive. The
 * constructor assembles the MBeanInfo from this class's and its parents' attribute and operation
 * tables, and refuses the object if introspection failed. updated() reacts to created, failed and
 * removed events for each runtime module kind and registers or unregisters module beans through
 * the shared object registration. reload() re-reads the deployment descriptor and swaps the
 * application when it changed, then copies EJB client classes into web modules and asks the web
 * container to reload them. startRecursive() and stop() move the state and license around the
 * module beans held in the map.
 */
package zenvizo.server.management;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ObjectName;

import zenvizo.convert.XMLJava;
import zenvizo.license.LicenseException;
import zenvizo.server.Manager;
import zenvizo.server.deploy.Application;
import zenvizo.server.deploy.Bean;
import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.server.deploy.EjbJar;
import zenvizo.server.deploy.EnterpriseBeans;
import zenvizo.server.deploy.WebApp;
import zenvizo.server.deploy.runtime.DeployedObject;
import zenvizo.server.deploy.runtime.EnterpriseApplication;
import zenvizo.server.deploy.runtime.Group;
import zenvizo.server.deploy.runtime.ZenvizoEa;
import zenvizo.server.deploy.runtime.NamedDescription;
import zenvizo.server.deploy.runtime.ObjectNaming;
import zenvizo.server.deploy.runtime.RtConnector;
import zenvizo.server.deploy.runtime.RtEjbJar;
import zenvizo.server.deploy.runtime.RtMessageDriven;
import zenvizo.server.deploy.runtime.RtServiceJar;
import zenvizo.server.deploy.runtime.RtWar;
import zenvizo.server.deploy.runtime.User;
import zenvizo.tools.JakartaManager;
import zenvizo.util.FastObjectLoader;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.LogRecord;

import tyrex.concurrency.LockSet;

/**
 * Managed object for a deployed enterprise application.
 */

public class J2EEApplication extends J2EEDeployedObject
	implements UpdateListener
{

	static final int SPECIFIC_ATTRS		= 1;

	/**
	 * contains the modules by name
	 */
	Map modules;

	/** lock for reconfiguring the server (mutually exclusive) */

	LockSet configLock;

	/* --------------------------------------------------------------------- */
	// M-BEAN ATTRIBUTES

	static final MBeanAttributeInfo[] attrApp =
	{
		new MBeanAttributeInfo ("modules",
			"javax.management.ObjectName[]",
			LocalizedMessages.getString ("J2EEApplication.attr.modules"),
		  true, false, false),
		new MBeanAttributeInfo ("isProcess",
			"java.lang.Boolean",
			LocalizedMessages.getString ("J2EEApplication.attr.isProcess"),
		  true, false, false),
		new MBeanAttributeInfo ("processDefinition",
			"java.lang.String",
			LocalizedMessages.getString ("J2EEApplication.attr.process"),
		  true, false, false)
		
	};

	// M-BEAN OPERATIONS
	static final MBeanOperationInfo[] operReload =
	{
		new MBeanOperationInfo(
			"reload",
			LocalizedMessages.getString("J2EEApplication.oper.reload"),
			new MBeanParameterInfo[0],
			"java.lang.Void",
			MBeanOperationInfo.ACTION)
	};


	// ------------------------------------------------------------------------
	// PUBLICS

	public J2EEApplication(MObjectRegistration mor, EnterpriseApplication ea)
	{
		// The parent constructor stacks the deployed-object attributes into subBAI, so this call
		// must come before createAttributeArray merges attrApp on top of them.
		super(mor);
		configLock = manager.getLock("config");
		// Wrapped as a synchronized map because update events add and remove entries while
		// getModules reads them.
		modules = Collections.synchronizedMap(new HashMap());
		setTarget(ea);

		// create the mbean info
		MBeanAttributeInfo[] attr = createAttributeArray(attrApp);
		manager.getZenvizoServer();
		MBeanConstructorInfo[] constr = new MBeanConstructorInfo[1];
		// Uses the first public constructor of the runtime class, which here is the single
		// constructor taking a registration and an application.
		constr[0] = new MBeanConstructorInfo("", this.getClass().getConstructors()[0]);
		MBeanOperationInfo[] oper = createOperationArray(operReload);

		// MBeanInfo takes the application's description as given, so a missing description is
		// replaced by an empty string.
		String descr = ea.getDescription();
		if (descr == null)
			descr = "";
		MBeanInfo bi = new MBeanInfo(getClass().getName(),
				descr,
				attr,
				constr,
				oper,
				new MBeanNotificationInfo[0]);

		// Initialize the info into the managed object
		super.configure(bi);

		// report introspection errors and refuse the object
		if (introspectionError != null)
		{
			// configure records any reflection problem in introspectionError instead of throwing,
			// so the check has to come after it.
			introspectionError.printStackTrace();
			logIntrospectionError(serverName, "J2EEApplication:" + ea.getUnixPath());
			// Throwing here aborts construction, so a bean whose attributes could not be
			// introspected is never named or returned.
			throw new IllegalArgumentException(introspectionError.toString());
		}

		setName(ea.getObjectName());
	} // end of constructor


	/**
	 * Called whenever a deployed module sends an update message.
	 * Depending upon the update type and the module type, the
	 * module's managed object is created or removed.
	 * @param evt the UpdateEvent that is fired
	 */
	public void updated(UpdateEvent evt)
	{
		// The event type picks the branch: CREATED or FAILED builds module beans, REMOVED drops
		// them, and any other type is ignored.
		int type = evt.getType();
		ObjectNaming src = (ObjectNaming) evt.getSource();

		// Quite tricky: the hierarchical dependency of ObjectNames
		// should not be used here so we have to create a new
		// ObjectName and find the Mbean modules created at
		// J2EEServer

		J2EEServer j2eeSrv = mObjectRegistration.getJ2EEServer();

		// created (1) or creation failed (6)
		if (type == UpdateEvent.CREATED ||
			type == UpdateEvent.FAILED)
		{
			// Connector beans are created by the J2EEServer rather than here, so this branch only
			// rebuilds the server's ObjectName to look the bean up.
			if (src instanceof RtConnector)
			{
				RtConnector rtc = (RtConnector) src;

				// create the object name
				mObjectRegistration.createObjectName(rtc);

				// update MBeanServer and J2EEServer modules
				j2eeSrv.updated(evt);

				// get the RarModule created by the J2EEServer;
				// the ResourceAdapterModule type is hardcoded
				StringBuffer sb = new StringBuffer(domainName);
				// Colons in paths become '|' because a colon is not allowed in an unquoted
				// ObjectName value; for example, a connector path "apps/ra:1" in server "srv"
				// gives "…name=apps/ra|1,…,J2EEServer=srv".
				sb.append(":j2eeType=ResourceAdapterModule,name=");
				sb.append(rtc.getUnixPath().replace(':', '|'));
				// J2EEApplication
				EnterpriseApplication ea = rtc.getEnterpriseApplication();
				// The J2EEApplication key is added only for connectors that belong to an
				// application, so standalone connectors produce a shorter name.
				if(ea!= null)
				{
					sb.append(",J2EEApplication=").append(ea.getUnixPath().replace(':', '|'));
					sb.append('/').append(NamedDescription.fixName(ea.getApplicationName()));
				}
				// j2eeServer
				sb.append(",J2EEServer=").append(serverName);

				ObjectName ramName = null;
				try
				{
					ramName = new ObjectName(sb.toString());
				}
				catch (Exception x)
				{
					// A malformed name is rethrown as IllegalArgumentException before anything is
					// put into the map.
					throw new IllegalArgumentException(x.toString());
				}

				// This relies on j2eeSrv.updated having registered the bean under exactly this
				// name; if the names differ the lookup gives null and setState on the next line
				// throws NullPointerException.
				ResourceAdapterModule ram = (ResourceAdapterModule) j2eeSrv.getDeployedObject(ramName);

				// set the evt state to the ManagedObject
				ram.setState(evt.getState());

				// put the RarModule reference inside
				// the hashtable of deployed modules,
				// we use the MBean name rather
				// than the update event source as key
				modules.put(ramName, ram);

			} // end of CONNECTOR
			else if (src instanceof RtEjbJar)
			{
				RtEjbJar rtEjbJar = (RtEjbJar) src;

				// The module bean starts in the state carried by the event and is linked back to
				// this application.
				EJBModule ejb = new EJBModule(mObjectRegistration, rtEjbJar, evt.getState());

				ejb.setJ2EEApplication(this);

				// A failed creation still yields a registered bean carrying the failure detail, so
				// the module shows up in getModules with its error.
				if (type == UpdateEvent.FAILED)
				{
					ejb.setFailure(evt.getDetail());
				}

				// Keyed by the bean's name; the REMOVED branch looks entries up by the runtime
				// object's getObjectName(), so the two names must match for removal to find it.
				modules.put(ejb.getName(), ejb);

				mObjectRegistration.register(ejb);
			}
			else if (src instanceof RtServiceJar)
			{
				RtServiceJar rtSrvJar = (RtServiceJar) src;

				ServiceModule srv = new ServiceModule(mObjectRegistration, rtSrvJar, evt.getState());

				if (type == UpdateEvent.FAILED)
				{
					srv.setFailure(evt.getDetail());
				}

				modules.put(srv.getName(), srv);

				mObjectRegistration.register(srv);
			}
			else if (src instanceof RtWar)
			{
				RtWar rtWar = (RtWar) src;

				WarModule srv = new WarModule(mObjectRegistration, rtWar, evt.getState());

				if (type == UpdateEvent.FAILED)
				{
					srv.setFailure(evt.getDetail());
				}

				modules.put(srv.getName(), srv);

				// For web modules a registration error is only printed, so the entry stays in the
				// map even when registration did not succeed.
				try
				{
					mObjectRegistration.register(srv);
				}
				catch (Exception ee) { ee.printStackTrace(); }
			}
			else if (src instanceof RtMessageDriven)
			{
				// Message-driven beans get no bean of their own; only a failure is forwarded to
				// the EJB module of the jar that holds them, and creation events or an unknown jar
				// are ignored.
				if (type == UpdateEvent.FAILED)
				{
					RtMessageDriven rtm = (RtMessageDriven) src;
					RtEjbJar rtEjbJar = (RtEjbJar) rtm.getRtJar();
					EJBModule ejb = (EJBModule) modules.get(rtEjbJar.getObjectName());
					if (ejb != null)
					{
						ejb.failed(rtm, evt.getDetail());
					}
				}
			}
		} // end of creation
		// 	 DESTRUCTION
		else if (type == UpdateEvent.REMOVED)
		{

			// The connector entry is dropped from the map, and the J2EEServer, which created the
			// bean, is left to remove it.
			if (src instanceof RtConnector)
			{
				RtConnector rtc = (RtConnector) src;
				ResourceAdapterModule ram = (ResourceAdapterModule) modules.remove(rtc.getObjectName());

				// update MBeanServer and J2EEServer modules
				j2eeSrv.updated(evt);
			}
			else if (src instanceof RtEjbJar)
			{
				RtEjbJar rjar = (RtEjbJar) src;
				EJBModule mo = (EJBModule) modules.remove(rjar.getObjectName());
				// A null result means the module was never tracked, in which case neither the
				// server nor the registration is notified; otherwise the order is to remove the
				// bean, update the server, then unregister.
				if (mo != null)
				{
				  mo.remove();
				  // update MBeanServer and J2EEServer modules
				  j2eeSrv.updated(evt);
					// unreg in the ObjectReg
				  mObjectRegistration.unregister(mo);
				}
			}
			else if (src instanceof RtServiceJar)
			{
				// Same removal sequence as for EJB jars, applied to service modules.
				RtServiceJar rjar = (RtServiceJar) src;
				ServiceModule mo = (ServiceModule) modules.remove(rjar.getObjectName());
				if (mo != null)
				{
				  mo.remove();
				  // update MBeanServer and J2EEServer modules
				  j2eeSrv.updated(evt);
					// unreg in the ObjectReg
				  mObjectRegistration.unregister(mo);
				}
			}
			else if (src instanceof RtWar)
			{
				// Same removal sequence, applied to web modules.
				RtWar rwar = (RtWar) src;
				WarModule mo = (WarModule) modules.remove(rwar.getObjectName());
				if (mo != null)
				{
				  mo.remove();
				  // update MBeanServer and J2EEServer modules
				  j2eeSrv.updated(evt);
					// unreg in the ObjectReg
				  mObjectRegistration.unregister(mo);
				}
			}
		} // end of destruction
	} // end of updated

		/**
		 * Copies the map's keys into a fresh array; iterating a synchronized map needs its lock
		 * held, so size and iteration stay consistent against concurrent events, and an empty map
		 * gives a zero-length array.
		 */
		public synchronized ObjectName[] getModules()
		{
			ObjectName on[] = null;
			synchronized (modules)
			{
				on = new ObjectName[modules.size()];
	      Iterator it = modules.keySet().iterator();
	      int i = 0;
				while (it.hasNext())
        {
        	Object obj = it.next();
					on[i++] = (ObjectName) obj;
				}
			}
			return on;
		}

		/**
		 * Return the deployment descriptors of the application
		 */
		 public synchronized String getDeployementDescriptor()
		 {
			// The deployementDescriptor attribute declared by the parent always reads as an empty
			// string for applications.
			return "";
		 }
		
		// ----------------------------------------------------------
		// OPERATIONS
		/**
		 * reload the application
		 */

		public synchronized void reload()
			throws Exception
		{

		 	// Set when neither the descriptor nor the loaded content is newer than the
		 	// application's load time, in which case the swap below is skipped.
		 	boolean doNothing = false;
		 	EnterpriseApplication old = (EnterpriseApplication) target;
		 	String path = old.getUnixPath();
			DeployedObject dobj = manager.getDeployedModules().getDeployedObject(path);
		  // refuse system applications
		  if (path.startsWith("zenvizo/server/system"))
				throw new IllegalArgumentException("System Application");


			// First check: the descriptor file is not newer than the last load, for example a load
			// time of 100 and a file time of 90.
			if (old.getLoadTime() >= DeployDescriptor.lastModified(path))
				doNothing = true;

			try
			{
				// DeployDescriptor keeps this as static state, and it is cleared before the
				// descriptor load and again before loadComponents.
				DeployDescriptor.lastPath = null;
				EnterpriseApplication upd = null;

				// The result is either a ZenvizoEa wrapper holding several applications or a
				// single EnterpriseApplication.
				Object cont = DeployDescriptor.load(null, path, "zenvizo-ea.xml");

				EnterpriseApplication[] ea = null;
				if (cont instanceof ZenvizoEa)
				{
					ea = ((ZenvizoEa) cont).getEnterpriseApplication();
					// For ordinary applications the entry with the same module id is chosen; for a
					// business process the first entry is taken, its process is copied onto the
					// deployed object, and the current target saves its schema.
					if (!ea[0].getBusinessProcess())
					{
						for (int i = 0; i < ea.length; i++)
						{
							// equals check that is the same module Id
							if (old.getModuleId().equals(ea[i].getModuleId()))
							{
								upd = ea[i];
								break;
							}
						}
					}
					else
					{
						upd = ea[0];
						dobj.setBusinessProcess(((ZenvizoEa) cont).getBusinessProcess());
						((EnterpriseApplication) target).saveBiSchema();
					}
				}
				else
					upd = (EnterpriseApplication) cont;

				// No matching module id means the application vanished from the descriptor, which
				// is reported with its name and rethrown by the outer catch.
				if (upd == null)
				{
					throw new IllegalArgumentException(old.getApplicationName());
				}

				DeployDescriptor.lastPath = null;
				upd.loadComponents();
				// Second check: unchanged content timestamps together with an equal application
				// also leave doNothing set.
				if (old.getLoadTime() >= DeployDescriptor.lastModifiedContent(path) && upd.equals(old))
					doNothing = true;
				
				// The held license is carried over to the new instance whether or not it replaces
				// the old one.
				upd.setLicense(old.getLicense());
				if (!doNothing)
				{
					// create the objet registration for the
					// application
					mObjectRegistration.createObjectName(upd);
					// The swap order is name the new application, let the manager replace it,
					// replace the deployed object's content, then switch this bean's target.
					manager.updateEnterpriseApplication(old, upd);
					dobj.replace(upd);
					target = upd;
					old = null;
				}
				
				// try to reload a war part
				try
				{
					// The web-module refresh runs even when nothing was swapped, and its own catch
					// keeps any failure here from failing reload().
					JakartaManager jm = new JakartaManager();
					// Credentials come from the first member of the "system" group, and the
					// encrypted password is decrypted when no plain one is set.
					Group admgrp = Manager.getInstance().getPrincipals().getGroup("system");
					User admin = Manager.getInstance().getPrincipals().getUser(admgrp.getMember()[0]);
					jm.setUser(admin.getName());
					String pass = admin.getPassword();
					if (pass == null && admin.getEncryptedPassword() != null)
							pass = admin.decrypt(admin.getEncryptedPassword());
					jm.setPassword(pass);
					// Commands go to the container's manager application on localhost at the
					// configured HTTP port.
					jm.setUrl("http://localhost:"+Manager.getInstance().getZenvizoServer().getTomcatConfig().getHttpPort()+"/manager/");

					// Fetched again so that the content reflects the replacement made above.
					dobj = manager.getDeployedModules().getDeployedObject(path);
					ea = (EnterpriseApplication[]) dobj.getContent();
					String jbBase = System.getProperty("zenvizo.base");
					String s = jbBase + File.separator + path + File.separator + "META-INF" + File.separator + "application.xml";
					Application app = (Application) FastObjectLoader.load(s);

					String beanDir = null;
					for (int i = 0; app.getModule() != null && i < app.getModule().length; i++)
					{
						if (app.getModule()[i].getWeb() != null)
						{
							boolean doSomething = false;
							s = app.getModule()[i].getWeb().getWebUri();
							int pos;
							// Strips the extension from the web URI, so "shop.war" gives the
							// expanded directory base/path/shop/WEB-INF/; a URI with no dot, or a
							// dot at index 0, is used as is.
							if ((pos = s.indexOf('.')) > 0)
								s = s.substring(0,pos);
							String war = jbBase + File.separator + path + File.separator + s + File.separator + "WEB-INF" + File.separator;
							String warClasses = war + "classes" + File.separator;
							String web = new String(FileContent.getContent(war + "web.xml"));
							WebApp webApp =  (WebApp) new XMLJava().convert(web, new WebApp());

							for (int j = 0 ; webApp.getEjbRef()!= null && j < webApp.getEjbRef().length; j++)
							{
								String home = webApp.getEjbRef()[j].getHome();
								String remote = webApp.getEjbRef()[j].getRemote();
								// For each ejb-ref, the first session or entity bean in any of the
								// application's EJB jars with the same home and remote is copied,
								// and the labelled break ends the search at that first match.
								loop:
								for (int ii = 0; ii < ea.length; ii++)
								{
									RtEjbJar[] rtej = ea[ii].getRtEjbJar();
									for (int jj = 0; jj < rtej.length; jj++)
									{
										ClassLoader cl = rtej[jj].classLoader;
										EjbJar ejbJar = rtej[jj].getEjbJar();
										EnterpriseBeans eb = ejbJar.getEnterpriseBeans();
										for (int l = 0; eb.getSession() != null && l < eb.getSession().length; l++)
										{
											if (home.equals(eb.getSession()[l].getHome()) && remote.equals(eb.getSession()[l].getRemote()))
											{
												if (copyClasses(rtej[jj], eb.getSession()[l], war))
													doSomething = true;
												break loop;
											}
										}
										for (int l = 0; eb.getEntity() != null && l < eb.getEntity().length; l++)
										{
											if (home.equals(eb.getEntity()[l].getHome()) && remote.equals(eb.getEntity()[l].getRemote()))
											{
												if (copyClasses(rtej[jj], eb.getEntity()[l], war))
													doSomething = true;
												break loop;
											}
										}
									}
								}
							}
							// The container reload is sent only when at least one class file was
							// copied, and errors from it are printed, not propagated.
							if (doSomething)
							{
								jm.setCommand("reload");
								jm.setPath(app.getModule()[i].getWeb().getContextRoot());
								try
								{
									jm.process(); 
								}
								catch (Throwable t)
								{
									System.err.println("ERROR "+jm.toString());
									t.printStackTrace();
								}
							}
						}
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
			catch (Exception x)
			{
				x.printStackTrace();
				// The outer failure is printed and then rethrown to the JMX caller.
				throw x;
			}
		}

		/**
		 * Collects the names of the bean's home and remote classes and of the types they reference
		 * whose class files come from the EJB jar's directory, then copies any that are missing or
		 * newer into the war's classes directory; returns whether anything was copied.
		 */
		private boolean copyClasses(RtEjbJar rtej, Bean bean, String war)
		{
			boolean doSomething = false;
			try
			{
				ClassLoader cl = rtej.classLoader;
				Class[] ejb = new Class[2];
				ejb[0] = cl.loadClass(bean.getHome());
				ejb[1] = cl.loadClass(bean.getRemote());
				HashMap list = new HashMap();
				// For example, base "/srv" and jar name "apps/shop.jar" give
				// "/srv/apps/shop.jar/", the prefix that locally built classes must match.
				String appDir = System.getProperty("zenvizo.base")+File.separator+rtej.getName().replace('/',File.separatorChar)+File.separator;
				for (int i = 0; i < ejb.length; i++)
				{
					Method[] methods = ejb[i].getDeclaredMethods();
					String s = ejb[i].getName();
					list.put(s, s);
					// Stub names are added without the location check that applies to the other
					// types.
					list.put(s + "_JRMP_Stub", s + "_JRMP_Stub");
					Class[] inter = ejb[i].getInterfaces();
					
					for (int k = 0; inter != null && k < inter.length; k++)
					{
						// Only types whose code source lies under appDir are kept, so platform and
						// server classes are never copied.
						if (comeFrom(inter[k]).startsWith(appDir))
						{
							list.put(inter[k].getName(), inter[k].getName());
						}
					}
					Class sup = ejb[i];
					// Walks the whole superclass chain up to Object.
					while ((sup = sup.getSuperclass()) != null)
					{
						if (comeFrom(sup).startsWith(appDir))
						{
							list.put(sup.getName(), sup.getName());
						}
					}
					// Map keys deduplicate names, so adding the same interface again changes
					// nothing.
					for (int k = 0; inter != null && k < inter.length; k++)
					{
						if (comeFrom(inter[k]).startsWith(appDir))
						{
							list.put(inter[k].getName(), inter[k].getName());
						}
					}
					// Return, parameter and exception types of each declared method, plus their
					// direct interfaces, are checked the same way.
					for (int j = 0; j < methods.length; j++)
					{
						Class ret = methods[j].getReturnType();
						if (comeFrom(ret).startsWith(appDir))
						{
							list.put(ret.getName(), ret.getName());
						}
						inter = ret.getInterfaces();
						for (int k = 0; inter != null && k < inter.length; k++)
						{
							if (comeFrom(inter[k]).startsWith(appDir))
							{
								list.put(inter[k].getName(), inter[k].getName());
							}
						}
						Class[] param = methods[j].getParameterTypes();
						for (int k = 0; param != null && k < param.length; k++)
						{
							if (comeFrom(param[k]).startsWith(appDir))
							{
								list.put(param[k].getName(), param[k].getName());
							}
							inter = param[k].getInterfaces();
							for (int l = 0; inter != null && l < inter.length; l++)
							{
								if (comeFrom(inter[l]).startsWith(appDir))
								{
									list.put(inter[l].getName(), inter[l].getName());
								}
							}
						}
						Class[] excep = methods[j].getExceptionTypes();
						for (int k = 0; excep != null && k < excep.length; k++)
						{
							if (comeFrom(excep[k]).startsWith(appDir))
							{
								list.put(excep[k].getName(), excep[k].getName());
							}
							inter = excep[k].getInterfaces();
							for (int l = 0; inter != null && l < inter.length; l++)
							{
								if (comeFrom(inter[l]).startsWith(appDir))
								{
									list.put(inter[l].getName(), inter[l].getName());
								}
							}
						}
					}
				}
				Iterator it = list.keySet().iterator();
				while (it.hasNext())
				{
					String s = (String) it.next();
					// A name like "com.x.Foo" maps to com/x/Foo.class under both appDir and the
					// war's classes directory.
					s = s.replace('.',File.separatorChar);
					File src = new File(appDir+s+".class");
					File dest = new File(war + "classes" + File.separatorChar + s+ ".class");
					// Copies when the target is missing or older; the flag is set before copying,
					// so an exception thrown later still returns true.
					if (!dest.exists() || src.lastModified() > dest.lastModified())
					{
						doSomething = true;
						FileUtility.CopyFile(src, dest);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return doSomething;
		}
		
		/**
		 * Returns the path after a "file:" prefix, for example "file:/srv/apps/shop.jar/" gives
		 * "/srv/apps/shop.jar/"; other sources and errors give "", which never matches the
		 * non-empty appDir.
		 */
		private String comeFrom(Class cl)
		{
			String ret = "";
			try
			{
				ret = DeployDescriptor.getClassPath(cl);
				if (ret.startsWith("file:"))
					ret = ret.substring(5);
				else
					ret = "";
			}
			catch (Exception e)
			{
			}
			return ret;
		}

		// ----------------------------------------------------------
		// OPERATIONS
		/**
		 * start this application(non recursive)
		 */

		public synchronized void start()
			throws Exception
		{
		 	 // Only the system-path check runs, after which the call is refused with
		 	 // UnsupportedOperationException.
		 	 EnterpriseApplication old = (EnterpriseApplication) target;
		 	 String path = old.getUnixPath();
		  // refuse system applications
		  if (path.startsWith("zenvizo/server/system"))
				throw new IllegalArgumentException("System Application");
			throw new UnsupportedOperationException();
		}

		/**
		 * start this application(recursive)
		 */

		public synchronized void startRecursive()
			throws Exception
		{
		 	EnterpriseApplication old = (EnterpriseApplication) target;
		 	String path = old.getUnixPath();
		  // refuse system applications
		  if (path.startsWith("zenvizo/server/system"))
				throw new IllegalArgumentException("System Application");
			// Starting is allowed only from STOPPED or FAILED, and the exception message is the
			// current state name.
			if (state != STOPPED &&
			    state != FAILED)
				throw new IllegalStateException(stateNames[state]);
			state = STARTING;

		  // Any held license is freed and cleared before a new one is requested.
		  try
		  {
		  	// release any held license and request a new one
		  	if (old.getLicense() != null)
		  		manager.freeLicense(old.getLicense());
		  	old.setLicense(null);
		  	String lic = manager.requestLicense();
		  	old.setLicense(lic);
		  }
		  catch (LicenseException t)
		  {
				// On license refusal the application is marked FAILED without a license, and the
				// overflow is logged before the call fails.
				state = FAILED;
		  	old.setLicense(null);
		  	LogRecord logRecord = manager.getLogRecord();
		  	PrintWriter logWriter = manager.getLogWriter();
				if (logRecord.fill("error", "security.license-overflow"))
				{
					logRecord.addField("name", old.getApplicationName());
					logRecord.addField("type", "application");
					logWriter.print(logRecord);
					logWriter.flush();
				}
				throw new IllegalStateException("License overflow");
		  }
	    // A null license skips the modules, so the state stays STARTING and the log reports
	    // failed.
	    if (old.getLicense() != null)
	    {
	    	state = RUNNING;
				// then the jsr77 modules
				Iterator it = modules.values().iterator();
				while (it.hasNext())
				{
					try
					{
						StateManagement sm = (StateManagement) it.next();
						sm.startRecursive();
					}
					catch (Exception x)
					{
						x.printStackTrace();
						// One module failing marks the application FAILED, but the loop still
						// starts the remaining modules.
						state = FAILED;
					}
				}
			}

			// log the resulting state
			LogRecord logRecord = manager.getLogRecord();
			PrintWriter logWriter = manager.getLogWriter();
			if (logRecord.fill("info", "manager.start-application"))
			{
				logRecord.addField("name", old.getApplicationName());
				logRecord.addField("state", state == RUNNING?"running":"failed");
				logWriter.print(logRecord);
				logWriter.flush();
			}
		}

		/**
		 * stop this application (recursive)
		 */
		public synchronized void stop()
			throws Exception
		{
		 	EnterpriseApplication old = (EnterpriseApplication) target;
		 	String path = old.getUnixPath();
		  // refuse system applications
		  if (path.indexOf("zenvizo/server/system") != -1)
				throw new IllegalArgumentException("System Application");
	    
			// Stopping is allowed only from RUNNING.
			if (state != RUNNING)
				throw new IllegalStateException(stateNames[state]);
			state = STOPPING;
			// free the license
		  manager.freeLicense(old.getLicense());
		  old.setLicense(null);

			Iterator it = modules.values().iterator();
			while (it.hasNext())
			{
				try
				{
					StateManagement sm = (StateManagement) it.next();
					// A module that is not in a stoppable state throws IllegalStateException,
					// which is skipped; any other exception leaves this application in STOPPING.
					sm.stop();
				}
				catch (IllegalStateException x)
				{
					// ignore this one
				}
			}
			state = STOPPED;
			// log the stop
			LogRecord logRecord = manager.getLogRecord();
			PrintWriter logWriter = manager.getLogWriter();
			if (logRecord.fill("info", "manager.stop-application"))
			{
				logRecord.addField("name", old.getApplicationName());
				logWriter.print(logRecord);
				logWriter.flush();
			}
		}

		// Specific J2EEApplication getter

		public synchronized boolean isProcess()
		{
			try
			{
				EnterpriseApplication ea = ((EnterpriseApplication) target);
				// Any error while reading the flag is printed and reported as false.
				return ea.getBusinessProcess();
			}
			catch (Throwable t)
			{
				t.printStackTrace();
				return false;
			}
		}

		public synchronized String getProcessDefinition()
		{
			try
			{
				EnterpriseApplication ea = ((EnterpriseApplication) target);
				// Gives null for applications that are not processes, and also when reading
				// path/META-INF/process.xml fails.
				if (!ea.getBusinessProcess())
					return null;
				StringBuilder sb = new StringBuilder(ea.getPath());
				sb.append(File.separatorChar).append("META-INF");
				sb.append(File.separatorChar).append("process.xml");
				File file = new File(sb.toString());
				return new String(FileContent.getContent(file));
			}
			catch (Throwable t)
			{
				t.printStackTrace();
				return null;
			}
		}
} // end of class

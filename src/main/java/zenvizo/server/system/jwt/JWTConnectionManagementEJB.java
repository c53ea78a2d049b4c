/*
 * Creates, updates, deletes, reads and lists terminal gateway connections for callers whose
 * privilege level comes from getPrivilege. Creating a connection writes a set of XML descriptors,
 * a credentials file and cleanup data under the base directory. It then writes a row to
 * ZENVIZO_JWTCNX and adds the application to the deployed modules before reloading the
 * configuration. Reading a connection merges three sources: the connector's config properties held
 * by Manager, the table row, and the credentials file. Names must agree across several
 * descriptors: "TG_" + name is the service and EJB name, and "eis/" + name is the connector JNDI
 * name.
 */
package zenvizo.server.system.jwt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import zenvizo.connector.data.ScreenQualifier;
import zenvizo.convert.XMLJava;
import zenvizo.server.Manager;
import zenvizo.server.deploy.Application;
import zenvizo.server.deploy.AssemblyDescriptor;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.Connector;
import zenvizo.server.deploy.EjbMethod;
import zenvizo.server.deploy.MethodPermission;
import zenvizo.server.deploy.Module;
import zenvizo.server.deploy.ResourceRef;
import zenvizo.server.deploy.SecurityRole;
import zenvizo.server.deploy.Service;
import zenvizo.server.deploy.ServiceJar;
import zenvizo.server.deploy.runtime.DeployedModules;
import zenvizo.server.deploy.runtime.DeployedObject;
import zenvizo.server.deploy.runtime.EnterpriseApplication;
import zenvizo.server.deploy.runtime.ZenvizoEa;
import zenvizo.server.deploy.runtime.ZenvizoRa;
import zenvizo.server.deploy.runtime.RoleMap;
import zenvizo.server.deploy.runtime.RtConnector;
import zenvizo.server.deploy.runtime.RtResourceRef;
import zenvizo.server.deploy.runtime.RtServerObject;
import zenvizo.server.deploy.runtime.RtService;
import zenvizo.server.deploy.runtime.RtServiceJar;
import zenvizo.util.FileContent;
import zenvizo.util.FileExistsException;

/**
 * Administration of terminal gateway connections. Each connection is an application under
 * apps/TG_<name> (descriptors, credentials and cleanup data) plus a row in ZENVIZO_JWTCNX keyed by
 * CNX = <name>.
 */
public class JWTConnectionManagementEJB extends JWTManagementEJB {

	/**
	 * Create a connection
	 * 
	 * @param caller
	 *            the caller
	 * @param jc
	 *            the connection
	 * @throws WrongArgumentException
	 *             the name is missing, the url is missing, the connection
	 *             already exists or a configuration file can't be written
	 * @throws IllegalAccessException
	 *             the caller has not an admin's role
	 * @throws RemoteException
	 *             can't save the new configuration
	 */
	public void createConnection(JWTUser caller, JWTConnection jc) throws WrongArgumentException,
			IllegalAccessException, RemoteException {
		int privilege;
		DeployedModules deployedModules = null;

		// Only privilege 2, the administrator, may create; any other value fails before anything
		// is written.
		privilege = getPrivilege(caller);
		if (privilege != 2)	//	2: administrator
			throw new IllegalAccessException("ERR001 authentication error");

		if (jc.getName() == null || jc.getName().length() == 0)
			throw new WrongArgumentException("ERR009 name is mandatory");

		if (jc.getUrl() == null || jc.getUrl().length() == 0)
			throw new WrongArgumentException("ERR010 URL is mandatory");

		// Rejects names that would not stay a single entry directly under apps, before any path is
		// built from the name.
		checkConnectionName(jc.getName());

		//	Add to the deployed modules
        DeployedObject deployedObject = new DeployedObject();
        // Type "application" plus path "apps/TG_<name>" identify the connection in the deployed
        // modules; deleteConnection matches on the same pair.
        deployedObject.setType("application");
        deployedObject.setPath("apps/TG_" + jc.getName());

		try {
            // Loads a separate DeployedModules from the manager's config path. The new entry is
            // added to this instance and saved only at the end, after all files are written.
            String cfg = manager.getDeployedModules().getConfigPath();
            deployedModules = new DeployedModules(cfg);

		} catch (IOException e) {
			throw new WrongArgumentException(e.getMessage());
		}

		//	Verify if it not already exists
		DeployedObject[] depo = deployedModules.getDeployedObject();
		boolean found = false;
		// A connection counts as existing only when both type and path match an entry already
		// registered.
		for (int i = 0; i < depo.length; i++) {
			if (deployedObject.getType().equals(depo[i].getType()) && deployedObject.getPath().equals(depo[i].getPath())) {
				found = true;
				break;
			}
		}
		if (found)
			throw new WrongArgumentException("ERR006 connection already exists");

		// The root of every file below, built from the zenvizo.base system property with a
		// trailing slash so later segments append directly.
		String path = System.getProperty("zenvizo.base") + "/apps/TG_" + jc.getName() + "/";
		//	Create the directory
		try {
			// The application, service and connector modules each get a META-INF directory. The
			// descriptor writes below expect these directories to exist.
			String s = path + "META-INF";
			File dir = new File(s.replace('/', File.separatorChar));
			dir.mkdirs();
			s = path + "service/META-INF";
			dir = new File(s.replace('/', File.separatorChar));
			dir.mkdirs();
			s = path + "connector/META-INF";
			dir = new File(s.replace('/', File.separatorChar));
			dir.mkdirs();

		} catch (Exception e) {
			e.printStackTrace();
			throw new WrongArgumentException("ERR999 INT: " + e.getMessage());
		}

		//	Create zenvizo-ra.xml
		ZenvizoRa jra = new ZenvizoRa();
		RtConnector[] rtcn = new RtConnector[1];
		rtcn[0] = new RtConnector();
		rtcn[0].setName(jc.getName());
		rtcn[0].setVersion("1.0");
		// Must match the JNDI name of the eis/connector resource ref in zenvizo-ea.xml ("eis/" +
		// name).
		rtcn[0].setJndiName("eis/" + jc.getName());
		rtcn[0].setWaitConnection(jc.getWaitConnection());
		rtcn[0].setPersistence(300000);
		rtcn[0].setMaxConnections(jc.getMaxcnx());
		
		// Collects the connector's config properties in order. getConnection reads back only URL,
		// device, screen, charset, keymap and readSpacing by name.
		ArrayList list = new ArrayList();
		ConfigProperty cp = new ConfigProperty();
		cp.setConfigPropertyName("connectionURL");
		cp.setConfigPropertyType("java.lang.String");
		cp.setConfigPropertyValue(jc.getUrl());
		list.add(cp);

		cp = new ConfigProperty();
		cp.setConfigPropertyName("waitConnection");
		cp.setConfigPropertyType("java.lang.Integer");
		cp.setConfigPropertyValue(new Integer(jc.getWaitConnection()));
		list.add(cp);

		cp = new ConfigProperty();
		cp.setConfigPropertyName("repository");
		cp.setConfigPropertyType("java.lang.String");
		cp.setConfigPropertyValue(jc.getName());
		list.add(cp);

		cp = new ConfigProperty();
		cp.setConfigPropertyName("debug");
		cp.setConfigPropertyType("java.lang.String");
		// The debug target is derived from the name, e.g. name "HOST" gives "file:HOSTCon#0".
		cp.setConfigPropertyValue("file:" + jc.getName() + "Con#0");
		list.add(cp);

		// deviceName is written only for a non-empty device, so getConnection leaves the device
		// unset when none was given.
		if (jc.getDevice() != null && jc.getDevice().length() != 0) {
			cp = new ConfigProperty();
			cp.setConfigPropertyName("deviceName");
			cp.setConfigPropertyType("java.lang.String");
			cp.setConfigPropertyValue(jc.getDevice());
			list.add(cp);
		}

		//	IBM-3278-2-E; DKU7107D; vt100;
		
		//	Screen
		if (!(jc.getScreen() != null && jc.getScreen().length() != 0)) {
			if (jc.getUrl().startsWith("tn3270"))
				jc.setScreen("IBM-3278-2-E");
			else if (jc.getUrl().startsWith("tnvip"))
				jc.setScreen("DKU7107D");
			else if (jc.getUrl().startsWith("telnet"))
				jc.setScreen("vt100");
		}
		if (jc.getScreen() != null && jc.getScreen().length() > 0) {
			cp = new ConfigProperty();
			cp.setConfigPropertyName("screenType");
			cp.setConfigPropertyType("java.lang.String");
			cp.setConfigPropertyValue(jc.getScreen());
			list.add(cp);
		}
		
		//	Charset
		if (jc.getCharset() != null && jc.getCharset().length() != 0) {
			cp = new ConfigProperty();
			cp.setConfigPropertyName("characterSet");
			cp.setConfigPropertyType("java.lang.String");
			cp.setConfigPropertyValue(jc.getCharset());
			list.add(cp);
		}
		// Unlike device and charset, keyMap is written whenever it is non-null, even when empty.
		if (jc.getKeymap() != null) {
			cp = new ConfigProperty();
			cp.setConfigPropertyName("keyMap");
			cp.setConfigPropertyType("java.lang.String");
			cp.setConfigPropertyValue(jc.getKeymap());
			list.add(cp);
		}
		// readSpacing is stored as an Integer only when positive; getConnection casts it back to
		// Integer when reading.
		if (jc.getReadSpacing() > 0) {
			cp = new ConfigProperty();
			cp.setConfigPropertyName("readSpacing");
			cp.setConfigPropertyType("java.lang.Integer");
			cp.setConfigPropertyValue(new Integer(jc.getReadSpacing()));
			list.add(cp);
		}

		// Copies the untyped list into the typed array the connector expects, keeping insertion
		// order.
		ConfigProperty[] cpl = new ConfigProperty[list.size()];
		for (int i = 0; i < cpl.length; i++)
			cpl[i] = (ConfigProperty) list.get(i);
		rtcn[0].setConfigProperty(cpl);
		jra.setRtConnector(rtcn);

		try {
			String fileName = path + "connector/META-INF/zenvizo-ra.xml";
			zenvizo.util.FileUtility.WriteToXml(new File(fileName.replace('/', File.separatorChar)), jra, true);

		} catch (Exception e) {
			e.printStackTrace();
			throw new WrongArgumentException("ERR999 INT: " + e.getMessage());
		}

		//	Create ra.xml
		try {
			// ra.xml is built from the bundled ra-term.xml model resource; only its display name
			// is changed before writing.
			byte[] buff = FileContent.getResourceContent("zenvizo/adt/rar/model", "ra-term.xml", null);
			XMLJava x2j = new XMLJava();
			Connector connector = (Connector) x2j.convert(new String(buff), new Connector());
			connector.setDisplayName("connector");

			String fileName = path + "connector/META-INF/ra.xml";
			zenvizo.util.FileUtility.WriteToStdXml(new File(fileName.replace('/', File.separatorChar)), connector, true);

		} catch (Exception e) {
			e.printStackTrace();
			throw new WrongArgumentException("ERR999 INT: " + e.getMessage());
		}
		
		//	Create the credential map
		if (jc.getJWTCredentialMap() != null) {
			String data = path + "connector/" + jc.getName() + "/";

			//	Create the directory
			try {
				File dir = new File(data.replace('/', File.separatorChar));
				dir.mkdirs();
			} catch (Exception e) {
				e.printStackTrace();
				throw new WrongArgumentException("ERR999 INT: " + e.getMessage());
			}
			
			try {
				JWTCredentialMap[] cm = jc.getJWTCredentialMap();
				Properties prop = new Properties();
				for (int i = 0; i < cm.length; i++) {
					// Each entry is a space-separated line whose missing fields are written as
					// "-". Device "D1" and identity "S1" give "D1 S1 ", while both null give "- -
					// - - -". getConnection reads back only the first two tokens.
					StringBuffer sb = new StringBuffer();
					
					if (cm[i].getDevice() != null)
						sb.append(cm[i].getDevice()).append(" ");
					else
						sb.append("- ");
					
					if (cm[i].getServerIdentity() != null)
						sb.append(cm[i].getServerIdentity()).append(" ");
					else
						sb.append("- - - -");
					
					// Keys are numbered from 1: credential.1, credential.2 and so on, following
					// the array order.
					prop.put("credential." + (i + 1), sb.toString());
				}
				String fileName = data + "credentials.properties";
				FileOutputStream fos = new FileOutputStream(fileName.replace('/', File.separatorChar));
				try {
					prop.store(fos, " Format: Device ServerIdentity Name EncryptedPassword Password");
				} finally {
					fos.close();
				}

			} catch (Exception e) {
				e.printStackTrace();
				throw new WrongArgumentException("ERR999 INT: " + e.getMessage());
			}
			
		}

		//	Create the service-jar.xml
		ServiceJar sj = new ServiceJar();
		Service[] s = new Service[1];
		s[0] = new Service();
		s[0].setDescription("ServiceTerminalGW service to " + jc.getName());
		// The service name "TG_" + name must match the EJB name in the method permission and the
		// RtService service name in zenvizo-ea.xml.
		s[0].setServiceName("TG_" + jc.getName());
		s[0].setServiceClass("zenvizo.server.system.connectorgw.ServiceTerminalGW");
		// The three resource ref names must match the RtResourceRef names written to
		// zenvizo-ea.xml, which bind them to JNDI names.
		ResourceRef[] rr = new ResourceRef[3];
		rr[0] = new ResourceRef();
		rr[0].setResRefName("eis/connector");
		rr[0].setResType("javax.resource.cci.ConnectionFactory");
		rr[0].setResAuth("Container");
		rr[1] = new ResourceRef();
		rr[1].setResRefName("jdbc/repository");
		rr[1].setResType("javax.sql.DataSource");
		rr[1].setResAuth("Container");
		rr[2] = new ResourceRef();
		rr[2].setResRefName("jdbc/zenvizoPrint");
		rr[2].setResType("javax.sql.DataSource");
		rr[2].setResAuth("Container");
		s[0].setResourceRef(rr);
		sj.setService(s);

		//	Assembly descriptor
		AssemblyDescriptor ad = new AssemblyDescriptor();
		// One role, "general", receives permission on every method ("*") of the TG_<name> EJB. The
		// role map in zenvizo-ea.xml grants this role to user "http" and group "others".
		SecurityRole[] sr = new SecurityRole[1];
		sr[0] = new SecurityRole();
		sr[0].setDescription("Un seul role");
		sr[0].setRoleName("general");
		ad.setSecurityRole(sr);

		MethodPermission[] mp = new MethodPermission[1];
		mp[0] = new MethodPermission();		
		String[] rn = new String[1];
		rn[0] = "general";
		mp[0].setRoleName(rn);
		EjbMethod[] m = new EjbMethod[1];
		m[0] = new EjbMethod();
		m[0].setEjbName("TG_" + jc.getName());
		m[0].setMethodName("*");
		mp[0].setMethod(m);
		ad.setMethodPermission(mp);
		sj.setAssemblyDescriptor(ad);

		try {
			String fileName = path + "/service/META-INF/service-jar.xml";
			zenvizo.util.FileUtility.WriteToXml(new File(fileName.replace('/', File.separatorChar)), sj, true);

		} catch (Exception e) {
			e.printStackTrace();
			throw new WrongArgumentException("ERR999 INT: " + e.getMessage());
		}

		//	Create the application.xml
		Application app = new Application();
		app.setDisplayName("TerminalGW " + jc.getName());
		// The application declares two modules, service.jar and connector.rar, matching the
		// service and connector directories created above.
		Module[] mod = new Module[2];
		mod[0] = new Module();
		mod[0].setEjb("service.jar");
		mod[1] = new Module();
		mod[1].setConnector("connector.rar");
		app.setModule(mod);
		
		sr = new SecurityRole[1];
		sr[0] = new SecurityRole();
		sr[0].setRoleName("public");
		app.setSecurityRole(sr);

		try {
			String fileName = path + "META-INF/application.xml";
			zenvizo.util.FileUtility.WriteToStdXml(new File(fileName.replace('/', File.separatorChar)), app, true);

		} catch (FileExistsException e) {
			throw new WrongArgumentException("ERR999 INT: " + e.getMessage());
		} catch (IOException e) {
			throw new WrongArgumentException("ERR999 INT: " + e.getMessage());
		}

		//	Create zenvizo-ea.xml
		ZenvizoEa jea = new ZenvizoEa();
		EnterpriseApplication[] ea = new EnterpriseApplication[1];
		ea[0] = new EnterpriseApplication();
		ea[0].setApplicationName("TerminalGW_" + jc.getName());
		RoleMap[] rm = new RoleMap[1];
		rm[0] = new RoleMap();
		rm[0].setRoleName("general");
		String[] u = new String[1];
		u[0] = "http";
		rm[0].setUser(u);
		String[] g = new String[1];
		g[0] = "others";
		rm[0].setGroup(g);
		ea[0].setRoleMap(rm);
		
		RtServiceJar[] rtsj = new RtServiceJar[1];
		rtsj[0] = new RtServiceJar();
		// Any exception from setName is discarded, leaving the service jar without a name while
		// the rest of zenvizo-ea.xml is still written.
		try {
			rtsj[0].setName("apps/TG_" + jc.getName() + "/service");
		} catch (Exception ex) {}
		rtsj[0].setVersion("1.0");
		RtService[] rts = new RtService[1];
		rts[0] = new RtService();
		rts[0].setServiceName("TG_" + jc.getName());
		rts[0].setJndiName(jc.getName());
		rts[0].setTrace(jc.getName() + ".xml");
		rts[0].setTraceLevel(0);
		RtResourceRef[] rtrr = new RtResourceRef[3];
		rtrr[0] = new RtResourceRef();
		rtrr[0].setResRefName("eis/connector");
		// Binds eis/connector to "eis/" + name, the JNDI name set on the RtConnector in
		// zenvizo-ra.xml.
		rtrr[0].setJndiName("eis/" + jc.getName());
		rtrr[1] = new RtResourceRef();
		rtrr[1].setResRefName("jdbc/repository");
		rtrr[1].setJndiName("jdbc/repository");
		rtrr[2] = new RtResourceRef();
		rtrr[2].setResRefName("jdbc/zenvizoPrint");
		rtrr[2].setJndiName("jdbc/repository");	//	same as repository
		rts[0].setRtResourceRef(rtrr);
		rtsj[0].setRtService(rts);
		ea[0].setRtServiceJar(rtsj);
		jea.setEnterpriseApplication(ea);

		try {
			String fileName = path + "META-INF/zenvizo-ea.xml";
			zenvizo.util.FileUtility.WriteToXml(new File(fileName.replace('/', File.separatorChar)), jea, true);

		} catch (FileExistsException e) {
			throw new WrongArgumentException("ERR999 INT: " + e.getMessage());
		} catch (IOException e) {
			throw new WrongArgumentException("ERR999 INT: " + e.getMessage());
		}

		//	Create default cleanup data manager
		try {
			// Default cleanup data: dataManager.properties lists a single entry, cleanup.1 =
			// joker.ser, and joker.ser holds a serialized ScreenQualifier with formula "*".
			String cleanup = path + "connector/" + jc.getName() + "/cleanup";
			File dir = new File(cleanup.replace('/', File.separatorChar));
			dir.mkdirs();

			Properties prop = new Properties();
			prop.put("cleanup.1", "joker.ser");
			String fileName = path + "connector/" + jc.getName() + "/dataManager.properties";
			FileOutputStream fos = new FileOutputStream(fileName);
			try {
				prop.store(fos, path);
			} finally {
				fos.close();
			}
			
			ScreenQualifier sq = new ScreenQualifier();
			sq.setName("joker");
			sq.setOperationMark(8);
			sq.setFormula("*");
			fileName = path + "connector/" + jc.getName() + "/cleanup/joker.ser";
			zenvizo.util.Serialization.writeObject(sq, fileName);

		} catch (Exception e) {
			e.printStackTrace();
			throw new WrongArgumentException("ERR999 INT: " + e.getMessage());
		}
		
		//	Create the connection data
		try {
			// Any row left under the same CNX is deleted first, so the insert below cannot collide
			// with stale data.
			PreparedStatement ps = connection.prepareStatement("delete from ZENVIZO_JWTCNX where CNX=?");
			ps.setString(1, jc.getName());
			ps.executeUpdate();
			ps.close();
			
			// Values are positional and must follow the table's column order. Booleans are stored
			// as the strings "true" or "false", which getConnection parses back.
			ps = connection.prepareStatement("insert into ZENVIZO_JWTCNX values(?,?,?,?,?,?,?,?)");
			ps.setString(1, jc.getName());		//	CNX
			ps.setInt(2, jc.getWaitConnection());
			ps.setInt(3, jc.getTimeoutWait());
			ps.setString(4, "" + jc.getTrim());
			ps.setString(5, "" + jc.getUppercase());
			ps.setString(6, "" + jc.getFwdPrint());
			ps.setString(7, "" + jc.getVideoMode());
			// The key binding is stored as a serialized byte array. If serialization fails, or
			// there is no binding, the column is set to null.
			if (jc.getKeyBinding() != null) {
				try {
					byte[] buff = zenvizo.util.Serialization.getByteBuffer(jc.getKeyBinding());
					ps.setBytes(8, buff);
				} catch (java.io.IOException e) {
					e.printStackTrace();
					ps.setBytes(8, null);
				}
			} else
				ps.setBytes(8, null);

			ps.executeUpdate();
			ps.close();
			// Commits explicitly only when the connection is not in auto-commit mode.
			if (!connection.getAutoCommit())
				connection.commit();
		} catch (java.sql.SQLException e) {
			// A database error is only printed. The connection is still registered, and
			// getConnection then falls back to the object's default settings.
			e.printStackTrace();
		}

		//	Register it
        deployedModules.addDeployedObject(deployedObject);
        try {
            deployedModules.save();
            reloadConf();
        } catch (Exception e) {
            throw new RemoteException("ERR999 INT: " + e.getMessage());
        }
	}

	/**
	 * Update a connection
	 * 
	 * @param caller
	 *            the caller
	 * @param jc
	 *            the connection
	 * @throws WrongArgumentException
	 *             the name is missing
	 * @throws IllegalAccessException
	 *             the caller has not an admin's role
	 */
	public void updateConnection(JWTUser caller, JWTConnection jc) throws WrongArgumentException,
			IllegalAccessException, RemoteException {
		// Only the ZENVIZO_JWTCNX row changes. URL, device, screen and the other descriptor
		// properties keep the values written at creation.
		int privilege;
		// As with creation, only privilege 2 may update.
		privilege = getPrivilege(caller);
		if (privilege != 2)	//	2: administrator
			throw new IllegalAccessException("ERR001 authentication error");
		
		if (jc.getName() == null || jc.getName().length() == 0)
			throw new WrongArgumentException("ERR009 name is mandatory");

		//	Update the connection
		try {
			// Parameters are bound through the running index i. Positions 1 to 7 take the settings
			// and position 8 takes the CNX key, matching the SQL order.
			PreparedStatement ps = connection.prepareStatement("update ZENVIZO_JWTCNX set WAITCNX=?, TOWAIT=?, ISTRIM=?, UPPERCASE=?, FWDPRINT=?, VIDEOMODE=?, KEYBINDING=? where CNX=?");
			int i = 1;
			ps.setInt(i++, jc.getWaitConnection());
			ps.setInt(i++, jc.getTimeoutWait());
			ps.setString(i++, "" + jc.getTrim());
			ps.setString(i++, "" + jc.getUppercase());
			ps.setString(i++, "" + jc.getFwdPrint());
			ps.setString(i++, "" + jc.getVideoMode());
			if (jc.getKeyBinding() != null) {
				try {
					byte[] buff = zenvizo.util.Serialization.getByteBuffer(jc.getKeyBinding());
					ps.setBytes(i++, buff);
				} catch (java.io.IOException e) {
					e.printStackTrace();
					ps.setBytes(i++, null);
				}
			} else
				ps.setBytes(i++, null);			
			ps.setString(i++, jc.getName());

			int ret = ps.executeUpdate();
			// Zero updated rows means no row exists under this name. A full row is then inserted
			// with the same layout as in createConnection, so an update also creates missing data.
			if (ret == 0) {			
				ps.close();
				ps = connection.prepareStatement("insert into ZENVIZO_JWTCNX values(?,?,?,?,?,?,?,?)");
				ps.setString(1, jc.getName());		//	CNX
				ps.setInt(2, jc.getWaitConnection());
				ps.setInt(3, jc.getTimeoutWait());
				ps.setString(4, "" + jc.getTrim());
				ps.setString(5, "" + jc.getUppercase());
				ps.setString(6, "" + jc.getFwdPrint());
				ps.setString(7, "" + jc.getVideoMode());
				if (jc.getKeyBinding() != null) {
					try {
						byte[] buff = zenvizo.util.Serialization.getByteBuffer(jc.getKeyBinding());
						ps.setBytes(8, buff);
					} catch (java.io.IOException e) {
						e.printStackTrace();
						ps.setBytes(8, null);
					}
				} else
					ps.setBytes(8, null);
				ps.executeUpdate();
			}
			ps.close();
			if (!connection.getAutoCommit())
				connection.commit();
		} catch (java.sql.SQLException e) {
			// SQL errors are printed and not rethrown, so the caller receives no indication of
			// failure.
			e.printStackTrace();
		}
	}

	/**
	 * Delete a connection
	 * 
	 * @param caller
	 *            the caller
	 * @param name
	 *            the connection name
	 * @throws WrongArgumentException
	 *             the connection does not exists
	 * @throws IllegalAccessException
	 *             the caller has not an admin's role
	 * @throws RemoteException
	 *             in the case of error
	 */
	public void deleteConnection(JWTUser caller, String name) throws WrongArgumentException,
			IllegalAccessException, RemoteException {
		int privilege;

		// Deletion also requires privilege 2 but reports a different error code, ERR002.
		privilege = getPrivilege(caller);
		if (privilege != 2)	//	2: administrator
			throw new IllegalAccessException("ERR002 not enough privilege");

		checkConnectionName(name);

		//	Environnement de zenvizo
		StringBuffer sb = new StringBuffer(Manager.getInstance().getZenvizoHome());
		sb.append(File.separatorChar).append("conf");
		sb.append(File.separatorChar).append("server.xml");
		String serverPath = sb.toString();

		//	Remove from the deployed modules
		DeployedObject deployedObject = new DeployedObject();
		deployedObject.setType("application");
		deployedObject.setPath("apps/TG_" + name);

        // The new array is sized one shorter, assuming exactly one matching entry. If none
        // matches, every entry is copied and the last copy overflows. For example, with 3 entries
        // and no match, the third copy writes to index 2 of a length-2 array, and the exception
        // becomes ERR007 before anything is saved.
        DeployedObject[] depo = manager.getDeployedModules().getDeployedObject();
        DeployedObject[] newdepo = new DeployedObject[depo.length - 1];
        try {
            int j = 0;
            for (int i = 0; i < depo.length; i++) {
                if (!deployedObject.getType().equals(depo[i].getType()) || !deployedObject.getPath().equals(depo[i].getPath()))
                    newdepo[j++] = depo[i];
            }
            // The shortened list is saved and the configuration reloaded before the directory and
            // row are removed, so a failure here leaves files and data intact.
            DeployedModules deployedModules = new DeployedModules(manager.getDeployedModules().getConfigPath());
            deployedModules.setDeployedObject(newdepo);
            deployedModules.save();
            reloadConf();
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
			throw new WrongArgumentException("ERR007 connection does not exists");
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new WrongArgumentException("ERR999 INT: " + ex.getMessage());
        }

		//	Remove the archive
		String path = System.getProperty("zenvizo.base") + "/apps/TG_" + name;
		try {
			File dir = new File(path.replace('/', File.separatorChar));
			// Removes the whole apps/TG_<name> tree after deregistration.
			zenvizo.util.FileUtility.RemoveDirectory(dir, false);

		} catch (Exception e) {
			e.printStackTrace();
			throw new WrongArgumentException("ERR999 INT: " + e.getMessage());
		}

		//	Remove the connection data
		try {
			// Errors while deleting the row are silently ignored; the directory is already gone at
			// this point.
			PreparedStatement ps = connection.prepareStatement("delete from ZENVIZO_JWTCNX where CNX=?");
			ps.setString(1, name);
			ps.executeUpdate();
			ps.close();
			if (!connection.getAutoCommit())
				connection.commit();
		} catch (java.sql.SQLException e) {}
	}

	/**
	 * Get a connection
	 * 
	 * @param caller
	 *            the caller
	 * @param name
	 *            the connection name
	 * @return the connection
	 * @throws WrongArgumentException
	 *             the connection does not exists
	 * @throws IllegalAccessException
	 *             the caller is not an admin and the connection is not in
	 *             its connection list
	 * @throws RemoteException
	 *             in the case of error
	 */
	public JWTConnection getConnection(JWTUser caller, String name) throws WrongArgumentException,
			IllegalAccessException, RemoteException {
		// Defaults assume the connector JNDI name equals the connection name; the scan below may
		// replace them with the service's actual binding.
		String connJndiName = name;
		String appName = "";
		RtConnector rtConnector;
		int privilege;

		privilege = getPrivilege(caller);

		// The initial key has the form "eis/apps/TG_<name>/<name>". It is used when no server
		// object is bound to this name.
		String cnxName = "eis/apps/TG_" + name + "/" + name;
		
//			Get the connector Object containing the C.F.
		Iterator it = Manager.getInstance().serverObjects();
		while (it.hasNext()) {
			RtServerObject rtso = (RtServerObject) it.next();
			// For the server object bound to this name, the first resource ref whose JNDI name
			// starts with "eis" supplies the connector. substring(4) drops the "eis/" prefix, so
			// "eis/HOST" yields "HOST", and the key becomes "eis/" + the application's unix path +
			// "/HOST".
			if (rtso.getJndiName().equals(name)) {
				RtResourceRef[] rtResourceRef = rtso.getRtResourceRef();
				for (int i = 0; rtResourceRef != null && i < rtResourceRef.length; i++) {
					if (rtResourceRef[i].getJndiName().startsWith("eis")) {
						connJndiName = rtResourceRef[i].getJndiName().substring(4);
						appName = rtso.getRtJar().getEnterpriseApplication().getUnixPath();
						cnxName = "eis/" + appName + "/" + connJndiName;
						break;
					}
				}
				break;
			}
		}

		// If the application-scoped key finds no connector, a global "eis/<connector>" key is
		// tried. Only when both miss is the connection reported as nonexistent.
		if ((rtConnector =  Manager.getInstance().getConnector(cnxName))== null) {
			cnxName = "eis/" + connJndiName;
			if ((rtConnector =  Manager.getInstance().getConnector(cnxName)) == null)
				throw new WrongArgumentException("ERR007 connection does not exists");
		}

		// Non-administrators must have the name in their own connection list from getConnexion; a
		// null list is refused like a missing name.
		if (privilege != 2) {	// if not an administrator
			ArrayList l = getConnexion(caller);

			if (l == null)
				throw new IllegalAccessException("ERR008 not in connection list");
			boolean found = false;
			for (int i = 0; i < l.size(); i++) {
				if (name.equals((String) l.get(i))) {
					found = true;
					break;
				}
			}
			if (!found)
				throw new IllegalAccessException("ERR008 not in connection list");
		}

		// Only the six listed property names are copied, matched case-insensitively. Other
		// properties, such as waitConnection, repository or debug, are ignored here; the wait
		// value comes from the table instead.
		ConfigProperty[] configProperty = rtConnector.getConfigProperty();
		JWTConnection cnx = new JWTConnection(name);
		cnx.setMaxcnx(rtConnector.getMaxConnections());
		for (int i = 0; i < configProperty.length; i++) {
			if (configProperty[i].getConfigPropertyName().equalsIgnoreCase("connectionURL"))
				cnx.setUrl((String) configProperty[i].getConfigPropertyValue());
			else if (configProperty[i].getConfigPropertyName().equalsIgnoreCase("deviceName"))
				cnx.setDevice((String) configProperty[i].getConfigPropertyValue());
			else if (configProperty[i].getConfigPropertyName().equalsIgnoreCase("screenType"))
				cnx.setScreen((String) configProperty[i].getConfigPropertyValue());
			else if (configProperty[i].getConfigPropertyName().equalsIgnoreCase("characterSet"))
				cnx.setCharset((String) configProperty[i].getConfigPropertyValue());
			else if (configProperty[i].getConfigPropertyName().equalsIgnoreCase("keyMap"))
				cnx.setKeymap((String) configProperty[i].getConfigPropertyValue());
			else if (configProperty[i].getConfigPropertyName().equalsIgnoreCase("readSpacing"))
				cnx.setReadSpacing(((Integer) configProperty[i].getConfigPropertyValue()).intValue());
		}

		//	Get the connection data
		try {
			// When no row exists, the wait, timeout, flag and key binding fields keep whatever
			// JWTConnection's constructor sets.
			PreparedStatement ps = connection.prepareStatement("select * from ZENVIZO_JWTCNX where CNX=?");
			ps.setString(1, name);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				cnx.setWaitConnection(rs.getInt(2));
				cnx.setTimeoutWait(rs.getInt(3));
				// new Boolean(String) yields true only for "true", ignoring case, so null or any
				// other stored text reads as false.
				cnx.setTrim((new Boolean(rs.getString(4))).booleanValue());
				cnx.setUppercase((new Boolean(rs.getString(5))).booleanValue());
				cnx.setFwdPrint((new Boolean(rs.getString(6))).booleanValue());
				cnx.setVideoMode((new Boolean(rs.getString(7))).booleanValue());
				byte[] buff;
				if ((buff = rs.getBytes(8)) != null) {
					try {
						// A key binding that cannot be deserialized or cast to String[] is skipped
						// silently.
						cnx.setKeyBinding((String[]) zenvizo.util.Serialization.getBufferedObject(buff));
					} catch (Exception e) {};
				}
			}
			rs.close();
			ps.close();
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
		}

		//	Get list of credentials
		checkConnectionName(name);
		try {
			String file = System.getProperty("zenvizo.base") + "/apps/TG_" + name + "/connector/" + name + "/credentials.properties";
			Properties prop = new Properties();
			FileInputStream in = new FileInputStream(file);
			try {
				prop.load(in);
			} finally {
				in.close();
			}
			ArrayList l = new ArrayList();

			// Properties is a Hashtable, so elements() returns entries in hash order, not by
			// credential number.
			for (Enumeration en = prop.elements(); en.hasMoreElements(); ) {
				JWTCredentialMap cm = new JWTCredentialMap();
				StringTokenizer st = new StringTokenizer((String) en.nextElement());
				// Token 0 becomes the device and token 1 the server identity, while a "-" token
				// leaves that field null. Later tokens are read but not stored.
				for (int i = 0; st.hasMoreTokens(); i++) {
					String s = st.nextToken();
					if (s.equals("-"))
						s = null;
					if (s != null) {
						switch(i) {
							case 0: cm.setDevice(s); break;
							case 1: cm.setServerIdentity(s); break;
						}
					}
				}
				l.add(cm);
			}

			JWTCredentialMap[] credentialMap = new JWTCredentialMap[l.size()];
			for (int i = 0; i < credentialMap.length; i++)
				credentialMap[i] = (JWTCredentialMap) l.get(i);
			cnx.setJWTCredentialMap(credentialMap);

		} catch (Exception e) {}

		return cnx;
	}

	/**
	 * List connections
	 * 
	 * @param caller
	 *            the caller
	 * @return the list of connection
	 * @throws IllegalAccessException
	 *             the caller has not enough privilege
	 * @throws RemoteException
	 *             in the case of error
	 */
	public ArrayList listConnection(JWTUser caller) throws IllegalAccessException, RemoteException {
		ArrayList l = null;
		int privilege;

		privilege = getPrivilege(caller);
		// Listing is open to general users (1) as well as administrators (2); every other
		// privilege value is refused.
		if (privilege != 2 && privilege != 1)	//	2: administrator, 1: general
			throw new IllegalAccessException("ERR002 not enough privilege (" + privilege + ")");
		
		for (Iterator it = Manager.getInstance().serverObjects(); it.hasNext(); ) {
			RtServerObject rtso = (RtServerObject) it.next();
			
			// Only services whose class is ServiceTerminalGW count as connections, and each one is
			// reported by its service JNDI name.
			if (rtso instanceof RtService) {
				Service srv = (Service) rtso.getServerObject();
				
				if ("zenvizo.server.system.connectorgw.ServiceTerminalGW".equals(srv.getServiceClass())) {
					if (l == null)
						l = new ArrayList();
					l.add(((RtService) rtso).getJndiName());
				}
			}
		}
		// Returns null, not an empty list, when no terminal gateway service is deployed.
		return l;
	}

	/**
	 * Verify that the connection name denotes a single directory entry
	 * directly inside the apps directory
	 */
	private static void checkConnectionName(String name) throws WrongArgumentException {
		// File.getName keeps only the last path segment, so any separator in the name makes it
		// differ. "abc" passes, while "x/abc" gives getName "abc" instead of "TG_x/abc" and is
		// rejected.
		String dirName = "TG_" + name;
		if (!new File(dirName).getName().equals(dirName))
			throw new WrongArgumentException("ERR009 invalid name");
	}

}

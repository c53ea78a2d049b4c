package zenvizo.util;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.ObjectFactory;
import javax.resource.cci.ConnectionFactory;

import zenvizo.server.resource.ConnectorReference;
import zenvizo.server.resource.JNDIObjectFactory;

/**
 * Factory of the connector resources of web applications: Tomcat calls it for a resource whose
 * ResourceParams name it as "factory". The "connector-location" parameter is the server JNDI name
 * of the connector; the connection factory is resolved as for a bean, through the reference
 * JNDIObjectFactory resolves. The optional "zenvizo.naming.security.principal" and
 * "zenvizo.naming.security.credentials" parameters go into the naming environment of that
 * resolution as the security principal and credentials.
 */
public class TomcatJCAFactory implements ObjectFactory {

	/**
	 * @return the connection factory, or null when obj is not a reference with a
	 * connector-location (null tells the naming manager this factory cannot produce it)
	 */
	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment)
			throws Exception {
		if (!(obj instanceof Reference))
			return null;
		String location = null;
		String principal = null;
		String credentials = null;
		Enumeration en = ((Reference) obj).getAll();
		while (en.hasMoreElements()) {
			RefAddr ra = (RefAddr) en.nextElement();
			Object content = ra.getContent();
			if (content == null)
				continue;
			if ("connector-location".equals(ra.getType()))
				location = content.toString();
			else if ("zenvizo.naming.security.principal".equals(ra.getType()))
				principal = content.toString();
			else if ("zenvizo.naming.security.credentials".equals(ra.getType()))
				credentials = content.toString();
		}
		if (location == null)
			return null;
		Hashtable env = (environment == null) ? new Hashtable() : (Hashtable) environment.clone();
		if (principal != null)
			env.put(Context.SECURITY_PRINCIPAL, principal);
		if (credentials != null)
			env.put(Context.SECURITY_CREDENTIALS, credentials);
		String refName = (name == null) ? location : name.toString();
		Reference connector = new ConnectorReference(ConnectionFactory.class.getName(),
			new StringRefAddr(location, refName), JNDIObjectFactory.class.getName());
		return new JNDIObjectFactory().getObjectInstance(connector, name, nameCtx, env);
	}
}

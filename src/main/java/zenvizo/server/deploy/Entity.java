/*
 * Holds the deployment settings of one entity bean on top of the inherited bean settings: how
 * persistence is managed, the primary key's class name and field, reentrancy and the
 * container-managed fields. The primary key class is resolved lazily from its name, so
 * setPrimKeyClass has to run before getPrimKeyClassClass. clone builds an independent copy by
 * feeding each value back through the setters and cloning the nested descriptor arrays element by
 * element.
 */
package zenvizo.server.deploy;

import java.security.AccessController;
import java.security.PrivilegedExceptionAction;

public class Entity extends Bean {
	static final long serialVersionUID = -4436751501428320334L;
	
	/**
	 * The only accepted persistence types; setPersistenceType matches against them exactly, case
	 * included.
	 */
	public final static String[] psTypes={"Bean","Container"};
	/**
	 * Stays "Bean" until setPersistenceType picks another entry.
	 */
	String persistenceType=psTypes[0];
	String primKeyClass;
	/**
	 * Cache filled by getPrimKeyClassClass; being transient, it is null after deserialization and
	 * gets loaded again on first use.
	 */
	public transient Class primKeyClassClass;
	String primkeyField;
	boolean reentrant;
	CmpField[] cmpField;
	
	/**
	 * Stores the matching array element rather than the argument; any other value, null included,
	 * throws IllegalArgumentException and leaves the current type unchanged.
	 */
	public void setPersistenceType(String value) {
		for(int i=0; i<psTypes.length; i++)
			if(psTypes[i].equals(value)) {
				persistenceType=psTypes[i];
				return;
			}
			throw new IllegalArgumentException();
	}
	public String getPersistenceType() {
		return persistenceType;
	}
	public void setPrimkeyField(String value) {
		// A null value is swallowed and the earlier field kept; otherwise a fresh copy of the
		// string is stored.
		try {primkeyField=new String(value);} catch(NullPointerException nx) {}
	}
	public String getPrimkeyField() {
		return primkeyField;
	}
	public void setPrimKeyClass(String value) {
		// A null value throws NullPointerException here, which is why clone checks for null before
		// calling it.
		primKeyClass=new String(value);
	}
	public String getPrimKeyClass() {
		return primKeyClass;
	}
	/**
	 * Synchronized so concurrent callers share one load; the name is loaded inside a privileged
	 * block through the thread's context class loader, or through the anonymous action class's own
	 * loader when no context loader is set. Any failure, such as an unknown class name, is
	 * rethrown as IllegalArgumentException carrying the original exception's text.
	 */
	public synchronized Class getPrimKeyClassClass() {
		if(primKeyClassClass==null) {
			try {
				primKeyClassClass=(Class)AccessController.doPrivileged(new PrivilegedExceptionAction() {
					public Object run() throws Exception {
						String cn = primKeyClass;
						ClassLoader cl =Thread.currentThread().getContextClassLoader();
						if(cl==null) {
							cl=getClass().getClassLoader();
						}
						return cl.loadClass(cn);
					}
				});
			} catch(Exception x) {
				throw new IllegalArgumentException(x.toString());
			}	
		}
		return primKeyClassClass;
	}
	public void setReentrant(boolean value) {
		reentrant=value;
	}
	public boolean getReentrant() {
		return reentrant;
	}
	public void setCmpField(CmpField[] value) {
		cmpField=value;
	}
	public CmpField[] getCmpField() {
		return cmpField;
	}
	/**
	 * Each nested array is rebuilt at the same length with cloned elements and null slots left
	 * null, so edits to the copy never reach this instance's elements; the cached Class is not
	 * copied and is resolved again on demand.
	 */
	public Object clone() {
		Entity sess = new Entity();
		sess.setDescription(getDescription());
		sess.setDisplayName(getDisplayName());
		sess.setSmallIcon(getSmallIcon());
		sess.setLargeIcon(getLargeIcon());
		if(envEntry!=null) {
			int n=envEntry.length;
			EnvEntry[] obj = new EnvEntry[n];
			for(int i=0; i<n; i++) {
				if(envEntry[i]!=null) {
					obj[i]=(EnvEntry)envEntry[i].clone();
				}
				else {
					obj[i]=null;
				}
			}
			sess.setEnvEntry(obj);
		}
		if(ejbRef!=null) {
			int n=ejbRef.length;
			EjbRef[] obj=new EjbRef[n];
			for(int i=0; i<n; i++) {
				if(ejbRef[i]!=null) {
					obj[i]=(EjbRef)ejbRef[i].clone();
				}
				else {
					obj[i]=null;
				}
			}
			sess.setEjbRef(obj);
		}
		if(ejbLocalRef!=null) {
			int n=ejbLocalRef.length;
			EjbLocalRef[] obj=new EjbLocalRef[n];
			for(int i=0; i<n; i++) {
				if(ejbLocalRef[i]!=null) {
					obj[i]=(EjbLocalRef)ejbLocalRef[i].clone();
				}
				else {
					obj[i]=null;
				}
			}
			sess.setEjbLocalRef(obj);
		}
		if(resourceRef!=null) {
			int n=resourceRef.length;
			ResourceRef[] obj=new ResourceRef[n];
			for(int i=0; i<n; i++) {
				if(resourceRef[i]!=null) {
					obj[i]=(ResourceRef)resourceRef[i].clone();
				}
				else {
					obj[i]=null;
				}
			}
			sess.setResourceRef(obj);
		}
		if(resourceEnvRef!=null) {
			int n=resourceEnvRef.length;
			ResourceEnvRef[] obj=new ResourceEnvRef[n];
			for(int i=0; i<n; i++) {
				if(resourceEnvRef[i]!=null) {
					obj[i]=(ResourceEnvRef)resourceEnvRef[i].clone();
				}
				else {
					obj[i]=null;
				}
			}
			sess.setResourceEnvRef(obj);
		}
		if(securityRoleRef!=null) {
			int n=securityRoleRef.length;
			SecurityRoleRef[] obj=new SecurityRoleRef[n];
			for(int i=0; i<n; i++) {
				if(securityRoleRef[i]!=null) {
					obj[i]=(SecurityRoleRef)securityRoleRef[i].clone();
				} else {
					obj[i]=null;
				}
			}
			sess.setSecurityRoleRef(obj);
		}
		if(getSecurityIdentity()!=null) {
			sess.setSecurityIdentity((SecurityIdentity)getSecurityIdentity().clone());
		}
		sess.setEjbName(getEjbName());
		sess.setEjbClass(getEjbClass());
		sess.setHome(getHome());
		sess.setRemote(getRemote());
		sess.setLocalHome(getLocalHome());
		sess.setLocal(getLocal());
		sess.setPersistenceType(getPersistenceType());
		if(getPrimKeyClass()!=null) {
			sess.setPrimKeyClass(getPrimKeyClass());
		}
		sess.setPrimkeyField(getPrimkeyField());
		sess.setReentrant(getReentrant());
		if(cmpField!=null) {
			int n=cmpField.length;
			CmpField[] obj=new CmpField[n];
			for(int i=0; i<n; i++) {
				if(cmpField[i]!=null) {
					obj[i]=(CmpField)cmpField[i].clone();
				} else {
					obj[i]=null;
				}
			}
			sess.setCmpField(obj);
		}
		return sess;
	}
}

/*
 * Holds the runtime deployment settings of one enterprise bean and derives the SQL it needs for
 * persistence. Plain setters and getters hold the bean name, protocols, call mappings, service
 * data and the entity repository. The first call to any SQL getter maps the bean's fields and
 * builds all six statements at once, from the container-managed fields of the linked Entity and
 * the repository's field maps. `getLocalHomeObject` needs the server object to be set before it
 * can build a local home.
 */
package zenvizo.server.deploy.runtime;

import java.lang.reflect.Field;

import javax.ejb.EntityBean;

import zenvizo.server.LocalHome;
import zenvizo.server.Manager;
import zenvizo.server.deploy.Bean;
import zenvizo.server.deploy.CmpField;
import zenvizo.server.deploy.Entity;

/**
 * Runtime definition of a EJB
 */
public class RtEjb extends RtServerObject
{
	/**
	 * Fixed serial version, so changes to the set of stored fields keep already serialized
	 * instances readable.
	 */
	static final long serialVersionUID=7034592124947532526L;
	// EJB definition
	String ejbName;
	EntityRepository entityRepository;

	// Not stored permanently
	public transient String sqlInsertRequest;
	/**
	 * The SQL strings are built by setSqlRequest and cached here, so null means "not built yet";
	 * being transient they come back null after deserialization and are rebuilt on first use.
	 */
	public transient String sqlUpdateRequest;
	public transient String sqlDeleteRequest;
	public transient String sqlQueryRequest;
	public transient String sqlPrimaryKeyQueryRequest;
	public transient String sqlCreateTableRequest;
	public transient Field[] fieldDefinition;
	public transient LocalHome localHomeObject;

	/**
	 * new String(null) throws NullPointerException, which is turned into IllegalArgumentException,
	 * so the bean name can never be set to null.
	 */
	public void	setEjbName(String n) {
		try {
			this.ejbName=new String(n);
		} catch(NullPointerException x) {
			throw new IllegalArgumentException("ejbName is mandatory !");
		}
	}

	public String getEjbName() {
		return(ejbName);
	}

	/**
	 * Defaults to all three protocols until setProtocol replaces the array; the array is stored by
	 * reference, not copied.
	 */
	String[]	protocol=new String[]{"acp","jrmp","iiop"};
	public void setProtocol(String[] p) {
		this.protocol=p;
	}

	public String[]	getProtocol() {
		return(protocol);
	}

	CallMapping[] callMapping;
	public void setCallMapping(CallMapping[] p) {
		this.callMapping=p;
	}

	public CallMapping[] getCallMapping() {
		return(callMapping);
	}

	// Location of Zenvizo Service
	String serviceLocation;
	/**
	 * A null argument stores null instead of throwing, unlike setEjbName.
	 */
	public void setServiceLocation(String n) {
		try {
			serviceLocation=new String(n);
		} catch(NullPointerException x) {
			serviceLocation=null;
		}
	}

	public String getServiceLocation() {
		return(serviceLocation);
	}

	String serviceProxyClass;

	public void setServiceProxyClass(String n) {
		try {
			serviceProxyClass=new String(n);
		} catch(NullPointerException x) {
			serviceProxyClass=null;
		}
	}

	public String getServiceProxyClass() {
		return(serviceProxyClass);
	}

	// Service deployment time
	long serviceDeployed;
	public void setServiceDeployed(long time) {
		serviceDeployed=time;
	}

	public long getServiceDeployed() {
		return(serviceDeployed);
	}

	// entity repository
	public void setEntityRepository(EntityRepository er) {
		this.entityRepository=er;
	}

	public EntityRepository getEntityRepository() {
		return(entityRepository);
	}

	/**
	 * Returns null when no server object is linked yet or the bean declares no "local" home proxy.
	 * Otherwise it makes a new instance on every call, loads the class through the calling
	 * thread's context class loader, and gives it the JNDI name, the Manager singleton and that
	 * same loader.
	 */
	public synchronized LocalHome getLocalHomeObject() throws Exception {
		Bean bean=(Bean)getServerObject();
		if(bean==null) return(null);
		String home=bean.getHomeProxy("local");
		if(home==null) return(null);

		// create local home object for Entity Beans
		ClassLoader classLoader=Thread.currentThread().getContextClassLoader();
		Class homeClass=classLoader.loadClass(home);
		LocalHome local=(LocalHome)homeClass.newInstance();
		local.setZenvizoName(jndiName);
		Manager mgr=Manager.getInstance();
		local.setZenvizoManager(mgr);
		local.setClassLoader(classLoader);
		return(local);
	}

	/**
	 * Each of the six SQL getters returns the cached string or, if it is still null, runs
	 * setSqlRequest, which fills all six fields at once; being synchronized stops two threads from
	 * building them together.
	 */
	public synchronized String getSqlCreateTableRequest(EntityBean ejb) {
		if(sqlCreateTableRequest!=null) return(sqlCreateTableRequest);
		setSqlRequest(ejb);
		return(sqlCreateTableRequest);
	}

	public synchronized String getSqlInsertRequest(EntityBean ejb) {
		if(sqlInsertRequest!=null) return(sqlInsertRequest);
		setSqlRequest(ejb);
		return(sqlInsertRequest);
	}

	public synchronized String getSqlUpdateRequest(EntityBean ejb) {
		if(sqlUpdateRequest!=null) return(sqlUpdateRequest);
		setSqlRequest(ejb);
		return(sqlUpdateRequest);
	}

	public synchronized String getSqlDeleteRequest(EntityBean ejb) {
		if(sqlDeleteRequest!=null) return(sqlDeleteRequest);
		setSqlRequest(ejb);
		return(sqlDeleteRequest);
	}

	public synchronized String getSqlQueryRequest(EntityBean ejb) {
		if(sqlQueryRequest!=null) return(sqlQueryRequest);
		setSqlRequest(ejb);
		return(sqlQueryRequest);
	}

	public synchronized String getSqlPrimaryKeyQueryRequest(EntityBean ejb) {
		if(sqlPrimaryKeyQueryRequest!=null) return(sqlPrimaryKeyQueryRequest);
		setSqlRequest(ejb);
		return(sqlPrimaryKeyQueryRequest);
	}

	/**
	 * Does nothing when no entity repository is set, so every SQL getter then returns null. The
	 * server object must be an Entity.
	 */
	void setSqlRequest(EntityBean ejb) {
		if(entityRepository==null) return;
		CmpField[] cmpField=((Entity)getServerObject()).getCmpField();
		// Map the cmp fields to the bean class fields
		Class c=ejb.getClass();
		for(int i=0;i<cmpField.length;i++) {
			try {
				// Class.getField only finds public fields, inherited ones included; a CMP field
				// with no such public field is silently skipped here.
				Field f=c.getField(cmpField[i].getFieldName());
				entityRepository.setFieldMapField(cmpField[i].getFieldName(),f);
			} catch(NoSuchFieldException x) {
			}
		}
		String primkeyField=((Entity)getServerObject()).getPrimkeyField();
		StringBuffer buff;
		// Build create table string
		buff=new StringBuffer("create table ");
		buff.append(entityRepository.getTableName());
		buff.append(" (");
		for(int i=0;i<cmpField.length;i++) {
			FieldMap fm;
			// Fields with no FieldMap in the repository's search table are left out of every
			// column list below.
			if((fm=(FieldMap)entityRepository.getSearch().get(cmpField[i].getFieldName()))==null) continue;
			buff.append(fm.getSqlName());
			buff.append(" ");
			buff.append(fm.getSqlType());
			if(fm.getSqlLength()>0) {
				buff.append("(");
				buff.append(fm.getSqlLength());
				buff.append(")");
			}
			if(cmpField[i].getFieldName().equals(primkeyField)) {
				buff.append(" PRIMARY KEY");
			}
			// A comma follows every field but the last, so if the last fields are skipped, one
			// comma is left at the end and is cut off after the loop. Example: table T with id (ID
			// int, primary key) and name (NAME varchar, length 20) gives "create table T (ID int
			// PRIMARY KEY,NAME varchar(20))".
			if(i<(cmpField.length-1)) buff.append(",");
		}
		if(buff.charAt(buff.length()-1)==',') buff.setLength(buff.length()-1);
		buff.append(")");
		sqlCreateTableRequest=buff.toString();
		// Build insert string
		buff=new StringBuffer("insert into ");
		buff.append(entityRepository.getTableName());
		buff.append(" (");
		for(int i=0;i<cmpField.length;i++) {
			FieldMap fm;
			if((fm=(FieldMap)entityRepository.getSearch().get(cmpField[i].getFieldName()))==null) continue;
			buff.append(fm.getSqlName());
			if(i<(cmpField.length-1)) buff.append(",");
		}
		if(buff.charAt(buff.length()-1)==',') buff.setLength(buff.length()-1);
		// With the same two fields this gives "insert into T (ID,NAME) values(?,?)", one
		// placeholder for each mapped column, in CMP field order.
		buff.append(") values(");
		for(int i=0;i<cmpField.length;i++) {
			FieldMap fm;
			if((fm=(FieldMap)entityRepository.getSearch().get(cmpField[i].getFieldName()))==null) continue;
			buff.append("?");
			if(i<(cmpField.length-1)) buff.append(",");
		}
		if(buff.charAt(buff.length()-1)==',') buff.setLength(buff.length()-1);
		buff.append(")");
		sqlInsertRequest=buff.toString();
		// Build update string
		String pk=((FieldMap)entityRepository.getSearch().get(primkeyField)).getSqlName();
		buff=new StringBuffer("update ");
		buff.append(entityRepository.getTableName());
		buff.append(" set ");
		// The key column is also in the set list, so for the example the update is "update T set
		// ID=?,NAME=? where ID=?" and the key value is bound twice.
		for(int i=0;i<cmpField.length;i++) {
			FieldMap fm;
			if((fm=(FieldMap)entityRepository.getSearch().get(cmpField[i].getFieldName()))==null) continue;
			buff.append(fm.getSqlName());
			buff.append("=?");
			if(i<(cmpField.length-1)) buff.append(",");
		}
		if(buff.charAt(buff.length()-1)==',') buff.setLength(buff.length()-1);
		buff.append(" where ");
		buff.append(pk);
		buff.append("=?");
		sqlUpdateRequest=buff.toString();
		// Build delete string
		buff=new StringBuffer("delete from ");
		buff.append(entityRepository.getTableName());
		buff.append(" where ");
		buff.append(pk);
		buff.append("=?");
		sqlDeleteRequest=buff.toString();
		// Build query string
		buff=new StringBuffer("select ");
		for(int i=0;i<cmpField.length;i++) {
			FieldMap fm;
			if((fm=(FieldMap)entityRepository.getSearch().get(cmpField[i].getFieldName()))==null) continue;
			buff.append(fm.getSqlName());
			if(i<(cmpField.length-1)) buff.append(",");
		}
		if(buff.charAt(buff.length()-1)==',') buff.setLength(buff.length()-1);
		buff.append(" from ");
		buff.append(entityRepository.getTableName());
		buff.append(" where ");
		buff.append(pk);
		buff.append("=?");
		sqlQueryRequest=buff.toString();
		// Build primary key query string
		buff=new StringBuffer("select ");
		buff.append(pk);
		buff.append(" from ");
		buff.append(entityRepository.getTableName());
		buff.append(" where ");
		buff.append(pk);
		buff.append("=?");
		sqlPrimaryKeyQueryRequest=buff.toString();
	}

	@Override
	public boolean equals(Object o) {
		// Two beans are equal when their names match and their protocol arrays hold the same
		// entries in any order. Their call mappings must both be null, or hold the same entries in
		// any order. The superclass fields must also match.
		if(o==null || !(o instanceof RtEjb)) return(false);
		RtEjb rt=(RtEjb)o;
		if(!ejbName.equals(rt.getEjbName())) return(false);
		String[] pr=rt.getProtocol();
		// Equal lengths plus each local entry being found in the other array make the protocol
		// comparison ignore order.
		if(protocol.length!=pr.length) return(false);
		for(int i=0;i<protocol.length;i++) {
			boolean found=false;
			for(int j=0;j<pr.length;j++) {
				if(pr[j].equals(protocol[i])) {
					found=true;
					break;
				}
			}
			if(!found) return(false);
		}
		CallMapping[] cm=rt.getCallMapping();
		if(callMapping!=null) {
			if(cm==null) return(false);
			if(callMapping.length!=cm.length) return(false);
			for(int i=0;i<callMapping.length;i++) {
				boolean found=false;
				for(int j=0;j<cm.length;j++) {
					if(cm[j].equals(callMapping[i])) {
						found=true;
						break;
					}
				}
				if(!found) return(false);
			}
		} else if(cm!=null) return(false);
		return(super.equals(rt));
	}
}

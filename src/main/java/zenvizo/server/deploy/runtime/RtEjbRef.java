/*
 * Maps one ejb-ref name to a JNDI name. The static toString renders an array as comma-terminated
 * "name=jndi" pairs, sorted by ref name with StringCompare, for example "a=x,b=y,". A null or
 * empty array gives "".
 */
package zenvizo.server.deploy.runtime;

import java.io.Serializable;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Runtime definition of a ejb-ref from Container External resource context into JNDI
 */
public class RtEjbRef implements Serializable
{
	static final long serialVersionUID=6982726431818828593L;
    String ejbRefName;
    String jndiName;

	public void	setEjbRefName(String n) {
		try {
			ejbRefName=new String(n);
		} catch(NullPointerException x) {
			ejbRefName=null;
		}
	}
	public String getEjbRefName() {
		return(ejbRefName);
	}

	public void setJndiName(String n) {
		try {
			jndiName=new String(n);
		} catch(NullPointerException x) {
			jndiName=null;
		}
	}
	public String getJndiName() {
		return(jndiName);
	}

	public static String toString(RtEjbRef[] ee) {
		if(ee==null || ee.length==0) return("");
		TreeMap prop=new TreeMap(new StringCompare());
		for(int i=0;i<ee.length;i++) {
			// Duplicate ref names keep only the JNDI name of the last such entry, because the map
			// overwrites earlier values.
			prop.put(ee[i].getEjbRefName(),ee[i].getJndiName());
		}
		StringBuffer sb=new StringBuffer();
		for(Iterator it=prop.keySet().iterator();it.hasNext();) {
			String name=(String)it.next();
			sb.append(name);sb.append('=');sb.append((String)prop.get(name));sb.append(',');
		}
		return(sb.toString());
	}
}

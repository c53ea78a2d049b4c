/*
 * Describes one named environment entry whose text value is turned into a boxed object of the
 * declared wrapper type.
 */
package zenvizo.server.deploy;

import java.util.Iterator;
import java.util.TreeMap;

import zenvizo.server.deploy.runtime.StringCompare;

public class EnvEntry extends Description {
	static final long serialVersionUID = 5282454566403933083L;
	String envEntryName;
	String envEntryType;
	Object envEntryValue;
	public void setEnvEntryName(String value) {
		try {envEntryName=new String(value);} catch(NullPointerException nex) {}
	}
	public String getEnvEntryName() {
		return envEntryName;
	}
	/**
	 * Runs the conversion again after a type change; a value still held as a String is parsed into
	 * the new type, while an already converted object fails the String cast and is kept as it is.
	 */
	public void setEnvEntryType(String value) {
		try {
			envEntryType=new String(value);
		} catch(NullPointerException nex) {}
		if(envEntryValue!=null)
			setEnvEntryValue(envEntryValue);
	}
	public String getEnvEntryType() {
		return envEntryType;
	}
	/**
	 * With type java.lang.Integer the text "12" becomes Integer 12; a null type, a non-String
	 * value or text the constructor rejects, such as "abc", lands in the catch and stores the raw
	 * value.
	 */
	public void setEnvEntryValue(Object value) {
		try {
			String val=(String)value;
			if(envEntryType.equals("java.lang.Boolean"))
				envEntryValue=new Boolean(val);
			else if(envEntryType.equals("java.lang.String"))
				envEntryValue=new String(val);
			else if(envEntryType.equals("java.lang.Integer"))
				envEntryValue=new Integer(val);
			else if(envEntryType.equals("java.lang.Long"))
				envEntryValue=new Long(val);
			else if(envEntryType.equals("java.lang.Float"))
				envEntryValue=new Float(val);
			else if(envEntryType.equals("java.lang.Double"))
				envEntryValue=new Double(val);
			else if(envEntryType.equals("java.lang.Byte"))
				envEntryValue=new Byte(val);
			else if(envEntryType.equals("java.lang.Short"))
				envEntryValue=new Short(val);
		} catch(Exception ex) {
			envEntryValue=value;
		}
	}
	public Object getEnvEntryValue() {
		return envEntryValue;
	}
	/**
	 * Writes name=value pairs in the comparator's order, each followed by a comma and null values
	 * as empty; a repeated name keeps the last value, so entries a=1 and a=2 give "a=2,".
	 */
	public static String toString(EnvEntry[] ee) {
		if(ee==null||ee.length==0)
			return "";
		TreeMap prop=new TreeMap(new StringCompare());
		for(int i=0; i<ee.length; i++)
			prop.put(ee[i].getEnvEntryName(), ee[i].getEnvEntryValue()==null ? "" : ee[i].getEnvEntryValue().toString());
		StringBuffer sb=new StringBuffer();
		Iterator it=prop.keySet().iterator();
		while(it.hasNext()) {
			String name=(String)it.next();
			sb.append(name);
			sb.append('=');
			sb.append((String)prop.get(name));
			sb.append(',');
		}
		return sb.toString();
	}
	public Object clone() {
		EnvEntry ee=new EnvEntry();
		ee.setDescription(getDescription());
		ee.setEnvEntryName(getEnvEntryName());
		ee.setEnvEntryType(getEnvEntryType());
		ee.setEnvEntryValue(getEnvEntryValue());
		return ee;
	}
}

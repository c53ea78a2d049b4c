/*
 * Pairs a small and a large icon path, each held as its own string copy.
 */
package zenvizo.server.deploy;

import java.io.Serializable;

public class Icon implements Serializable {
	static final long serialVersionUID = 9186414332895399943L;
	
	String smallIcon;
	String largeIcon;
	
	public void setSmallIcon(String value) {
		// Copies the string; a null value is ignored and the earlier value kept.
		try {smallIcon=new String(value);}catch(NullPointerException nex) {}
	}
	public String getSmallIcon() {
		return smallIcon;
	}
	public void setLargeIcon(String value) {
		try {largeIcon=new String(value);}catch(NullPointerException nex) {}
	}
	public String getLargeIcon() {
		return largeIcon;
	}
	/**
	 * Goes through the setters, so null paths stay null in the copy.
	 */
	public Object clone() {
		Icon icn=new Icon();
		icn.setSmallIcon(getSmallIcon());
		icn.setLargeIcon(getLargeIcon());
		return icn;
	}
}

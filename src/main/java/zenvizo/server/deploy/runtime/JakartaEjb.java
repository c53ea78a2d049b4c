/*
 * Holds one EJB reference from a Context as plain strings. name, home, remote and type mirror Ejb
 * element attributes, while url, ejbLink, principal and credentials mirror the matching
 * ResourceParams parameters. JakartaContext fills it when reading and reads it back when writing.
 */
package zenvizo.server.deploy.runtime;

import java.io.Serializable;

public class JakartaEjb implements Serializable {
  static final long serialVersionUID=4295261694301807565L;

	String name;
	String home;
	String remote;
	String type;
	String url;
	String ejbLink;
	String principal;
	String credentials;

	public JakartaEjb() {
	}

	/**
	 * Takes seven values in the order name, home, remote, url, ejbLink, principal, credentials;
	 * type is not among them and stays null until setType.
	 */
	public JakartaEjb(String n, String h, String r, String u, String e, String p, String c) {
		name=n;
		home=h;
		remote=r;
		url=u;
		ejbLink=e;
		principal=p;
		credentials=c;
	}

  public void setName(String x) {
    name=x;
  }

  public String getName() {
    return name;
  }

  public void setHome(String x) {
    home=x;
  }

  public String getHome() {
    return home;
  }

  public void setRemote(String x) {
    remote=x;
  }

  public String getRemote() {
    return remote;
  }

  public void setType(String x) {
    type=x;
  }

  public String getType() {
    return type;
  }

  public void setUrl(String x) {
    url=x;
  }

  public String getUrl() {
    return url;
  }

  public void setEjbLink(String x) {
    ejbLink=x;
  }

  public String getEjbLink() {
    return ejbLink;
  }

  public void setPrincipal(String x) {
    principal=x;
  }

  public String getPrincipal() {
    return principal;
  }

  public void setCredentials(String x) {
    credentials=x;
  }

  public String getCredentials() {
    return credentials;
  }

	/**
	 * One line of space-separated key=value pairs covering all eight fields; a null field appears
	 * as the text null.
	 */
	public String toString() {
		return "name="+name+
		       " type="+type+
		       " home="+home+
		       " remote="+remote+
		       " url="+url+
		       " ejbLink="+ejbLink+
		       " principal="+principal+
		       " credentials="+credentials;
	}
}

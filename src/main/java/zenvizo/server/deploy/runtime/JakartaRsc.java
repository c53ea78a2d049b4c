/*
 * Holds one resource entry of a Context as plain strings. name, auth and type mirror Resource
 * element attributes, and location, principal and credentials mirror connector-location and the
 * two security parameters. JakartaContext treats a null principal or credentials as absent when
 * writing new markup.
 */
package zenvizo.server.deploy.runtime;

import java.io.Serializable;

public class JakartaRsc implements Serializable {
  static final long serialVersionUID=-8960935510114836900L;

	String name;
	String auth;
	String type;
	String location;
	String principal;
	String credentials;

	public JakartaRsc() {
	}

	/**
	 * Arguments follow the field order: name, auth, type, location, principal, credentials.
	 */
	public JakartaRsc(String n, String a, String t, String l, String p, String c) {
		name=n;
		auth=a;
		type=t;
		location=l;
		principal=p;
		credentials=c;
	}

  public void setName(String x) {
    name=x;
  }

  public String getName() {
    return name;
  }

  public void setAuth(String x) {
    auth=x;
  }

  public String getAuth() {
    return auth;
  }

  public void setType(String x) {
    type=x;
  }

  public String getType() {
    return type;
  }

  public void setLocation(String x) {
    location=x;
  }

  public String getLocation() {
    return location;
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
	 * Key=value pairs for all six fields on one line, with null fields shown as null.
	 */
	public String toString() {
		return "name="+name+
		       " type="+type+
		       " auth="+auth+
		       " location="+location+
		       " principal="+principal+
		       " credentials="+credentials;
	}
}

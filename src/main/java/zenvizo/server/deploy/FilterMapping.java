/*
 * Ties a filter name to a URL pattern and a servlet name; each setter stores the value as given,
 * null included.
 */
package zenvizo.server.deploy;

import java.io.Serializable;

public class FilterMapping implements Serializable {
	static final long serialVersionUID = -6959766160705562679L;
	
	String filterName;
	String urlPattern;
	String servletName;

	public void setFilterName(String x) {
		filterName=x;
	}

	public String getFilterName() {
		return filterName;
	}

	public void setUrlPattern(String x) {
		urlPattern=x;
	}

	public String getUrlPattern() {
		return urlPattern;
	}

	public void setServletName(String x) {
		servletName=x;
	}

	public String getServletName() {
		return servletName;
	}
}

/*
 * Serializable holder for one filter's name, class, icon, display name, description and init
 * parameters, filled through plain setters.
 */
package zenvizo.server.deploy;

import java.io.Serializable;

public class Filter implements Serializable {
	static final long serialVersionUID = 1092936987532269331L;
	
	String icon;
	String filterName;
	String displayName;
    String description;
	String filterClass;
	InitParam[] initParam;

	public void setIcon(String x) {
		icon=x;
	}

	public String getIcon() {
		return icon;
	}

	public void setFilterName(String x) {
		filterName=x;
	}

	public String getFilterName() {
		return filterName;
	}
	
	public void setDisplayName(String x) {
		displayName=x;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public void setDescription(String x) {
		description=x;
	}
	
	public String getDescription() {
		return description;
	}

	public void setFilterClass(String x) {
		filterClass=x;
	}

	public String getFilterClass() {
		return filterClass;
	}

	/**
	 * Keeps the caller's array itself, so later changes to it show through here;
	 * InitParam.getParamValue can look up a single value in it.
	 */
	public void setInitParam(InitParam[] x) {
		initParam=x;
	}

	public InitParam[] getInitParam() {
		return initParam;
	}
}

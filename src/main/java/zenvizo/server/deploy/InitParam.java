/*
 * Name and value pair of one init parameter, plus a static lookup over an array of them.
 */
package zenvizo.server.deploy;

public class InitParam extends Description {
	static final long serialVersionUID = -17949345246969438L;
	
	String paramName;
	String paramValue;
	
	public void setParamName(String value) {
		paramName=value;
	}
	
	public String getParamName() {
		return paramName;
	}
	
	public void setParamValue(String value) {
    paramValue=value;
	}
	
	public String getParamValue() {
    	return paramValue;
  	}
	
	public Object clone() {
		InitParam ip = new InitParam();
		ip.setParamName(getParamName());
		ip.setParamValue(getParamValue());
		return ip;
	}

    /**
     * Scans in array order and returns the first match's value, or null when no name matches;
     * initParams must not be null.
     */
    public static String getParamValue(InitParam[] initParams, String name) {
        for(int i=0; i<initParams.length; i++)
            if(name.equals(initParams[i].getParamName()))
                return initParams[i].getParamValue();
        return null;
    }
}

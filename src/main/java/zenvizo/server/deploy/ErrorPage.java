/*
 * Serializable holder linking an error code or exception type to the location that handles it,
 * with setters storing the given references as they are.
 */
package zenvizo.server.deploy;

import java.io.Serializable;

public class ErrorPage implements Serializable {
	static final long serialVersionUID = -5469873408863893203L;
	
	String errorCode;
	String exceptionType;
	String location;

	public void setErrorCode(String x) {
		errorCode=x;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setExceptionType(String x) {
		exceptionType=x;
	}

	public String getExceptionType() {
		return exceptionType;
	}

	public void setLocation(String x) {
		location=x;
	}

	public String getLocation() {
		return location;
	}
}

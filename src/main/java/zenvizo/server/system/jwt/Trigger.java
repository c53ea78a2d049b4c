package zenvizo.server.system.jwt;

import java.io.Serializable;

import zenvizo.connector.data.ScreenQualifier;
import zenvizo.util.Serialization;

/**
 * Trigger of a terminal connection: when the screen of a request matches the formula (for
 * example contains("Login")>0), the action is run with its parameter; the screen qualifier
 * names the recognized screen.
 */
public class Trigger implements Serializable {

	int request;
	String formula;
	int action;
	String param;
	ScreenQualifier sq;

	public Trigger() {
	}

	public void setRequest(int r) { request = r; }

	public void setFormula(String f) { formula = f; }

	public void setAction(int a) { action = a; }

	public void setParam(String p) { param = p; }

	public void setSQ(ScreenQualifier s) { sq = s; }

	/**
	 * Deep copy, made through serialization.
	 */
	public Object clone() {
		try {
			return Serialization.getBufferedObject(Serialization.getByteBuffer(this));
		} catch (Exception e) {
			throw new IllegalStateException("trigger not copied: " + e);
		}
	}

	public String toString() {
		return "{" + request + "," + formula + "," + action + "," + param + "," + (sq == null ? null : sq.getName()) + "}";
	}

}

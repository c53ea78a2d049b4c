package zenvizo.server.system.jwt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import zenvizo.connector.data.ScreenQualifier;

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
	 * Deep copy; the screen qualifier is copied through serialization.
	 */
	public Object clone() {
		Trigger t = new Trigger();
		t.request = request;
		t.formula = formula;
		t.action = action;
		t.param = param;
		if (sq != null) {
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(bos);
				oos.writeObject(sq);
				oos.close();
				ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
				t.sq = (ScreenQualifier) ois.readObject();
				ois.close();
			} catch (Exception e) {
				throw new IllegalStateException("screen qualifier not copied: " + e);
			}
		}
		return t;
	}

	public String toString() {
		return "{" + request + "," + formula + "," + action + "," + param + "," + (sq == null ? null : sq.getName()) + "}";
	}

}

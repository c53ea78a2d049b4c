package zenvizo.superviser;

/**
 * An EJB used by a process (type 2 EJB, 3 and 4 special EJB jars), or the hidden message driven
 * bean of a receive port (type 1, invisible: its errors count for the process).
 */
public class EjbCell extends ResourceCell {
	boolean invisible;
	String ejbjar;

	public boolean isInvisible() { return invisible; }
	public void setInvisible(boolean b) { invisible=b; }

	public void setEjbjar(String s) { ejbjar=s; }

	void save(StringBuilder sb) {
		super.save(sb);
		field(sb,invisible?"1":"0");
		field(sb,ejbjar);
	}
}

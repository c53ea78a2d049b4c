package zenvizo.superviser;

/**
 * A Java class called by a process (java port).
 */
public class JavaCell extends ResourceCell {
	String className;

	public void setClassName(String s) { className=s; }

	void save(StringBuilder sb) {
		super.save(sb);
		field(sb,className);
	}
}

package zenvizo.superviser;

/**
 * A connector used by a process (resource reference or TCP/IP java port).
 */
public class JcaCell extends ResourceCell {
	String url;

	public void setUrl(String s) { url=s; }

	void save(StringBuilder sb) {
		super.save(sb);
		field(sb,url);
	}
}

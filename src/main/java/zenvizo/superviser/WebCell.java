package zenvizo.superviser;

/**
 * A web service called by a process, or the web service that calls it.
 */
public class WebCell extends ResourceCell {
	String serviceLocation;

	public void setServiceLocation(String s) { serviceLocation=s; }

	void save(StringBuilder sb) {
		super.save(sb);
		field(sb,serviceLocation);
	}
}

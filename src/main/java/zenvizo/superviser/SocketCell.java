package zenvizo.superviser;

/**
 * A TCP port on which a process receives.
 */
public class SocketCell extends ResourceCell {
	int port;

	public void setPort(int p) { port=p; }

	void save(StringBuilder sb) {
		super.save(sb);
		field(sb,""+port);
	}
}

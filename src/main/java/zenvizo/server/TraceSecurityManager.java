package zenvizo.server;

/**
 * Only checkDelete is overridden. Every other check keeps the inherited SecurityManager behaviour.
 */
public class TraceSecurityManager extends SecurityManager {

	// Only traces deletions under the search repository; no permission is checked.
	public void checkDelete(String file) {
		if (file.indexOf("repository/bpm/recherche") != -1)
			new Exception(">>> checkDelete(" + file + ")").printStackTrace();
	}
}

package zenvizo.server.system.jwt;

/**
 * A request of the terminal administration has a wrong argument; the message starts with its
 * code (ERR003 ... ERR010, ERR999 for an internal error).
 */
public class WrongArgumentException extends Exception {

	public WrongArgumentException(String message) {
		super(message);
	}

}

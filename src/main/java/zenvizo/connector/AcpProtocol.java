package zenvizo.connector;

/**
 * Constants of the ACP protocol, shared by the server exchange and the client connection.
 */
public interface AcpProtocol
{
	/**
	 * Handshake written by the server right after accept when no other signature is configured:
	 * three letters, "20" and 0x7F, so a client always reads exactly six bytes.
	 */
	byte[] SIGNATURE = {'A', 'C', 'P', '2', '0', 0x7F};

	/**
	 * Padding bytes appended to an element so that it ends on an even offset.
	 */
	byte[] PAD = {0, 0};

	/**
	 * Frame type names, indexed by frame type (traces only).
	 */
	String[] frameTypes = {"none", "data", "output-description", "output", "info", "end", "last-output",
	                       "last-info", "control", "input-description", "call", "data", "error"};
}

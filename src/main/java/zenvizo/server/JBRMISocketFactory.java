/*
 * RMI socket factory that logs each socket creation with a stack trace. It applies a timeout from
 * the ZENVIZO_RMI_PORT_TIMEOUT property, in milliseconds, defaulting to 60000 when the property is
 * unset or not a number. It binds server sockets requested on port 0 to the ZENVIZO_RMI_PORT
 * property instead.
 */
package zenvizo.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

public class JBRMISocketFactory extends RMISocketFactory
{
	public Socket createSocket(String host, int port)
	throws IOException
	{
		new Exception(">>>>> creating socket to host : " + host+" on port " + port+ " <<<<<").printStackTrace();
		Socket socket = new Socket(host, port);
		int timeout = 60000; 
		try { timeout = Integer.parseInt( System.getProperty( "ZENVIZO_RMI_PORT_TIMEOUT" ) ); }
		catch ( Exception e ) {}
		try {
			socket.setSoTimeout( timeout );
		} catch (Exception e) {
			e.printStackTrace(); 
		}
		return socket;
	}

	public ServerSocket createServerSocket(int port)
	throws IOException
	{
		String rmiPortString = System.getProperty( "ZENVIZO_RMI_PORT" );
		// Port 0 means any free port and is replaced by ZENVIZO_RMI_PORT, which must then hold an
		// integer or parseInt throws. Example: 0 with the property 1100 binds 1100, while 2000
		// stays 2000.
		int rmiPort = port == 0 ? Integer.parseInt(rmiPortString) : port;
		int newport = port;
		newport = port == 0 ? rmiPort : port;
		
		new Exception(">>>>> creating ServerSocket on port " + port + " -> " + newport + " <<<<<").printStackTrace();
		ServerSocket srv = new ServerSocket(newport);
		System.err.println("srv.socket = " + srv.getLocalPort());
		
		int timeout = 60000; 
		try { timeout = Integer.parseInt( System.getProperty( "ZENVIZO_RMI_PORT_TIMEOUT" ) ); }
		catch ( Exception e ) {}
		try {
			// On a server socket this limits how long accept() blocks before throwing
			// SocketTimeoutException.
			srv.setSoTimeout( timeout );
		} catch (Exception e) {
			e.printStackTrace(); 
		}


		return srv;
	}
}

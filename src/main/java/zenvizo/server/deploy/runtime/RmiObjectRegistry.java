/*
 * ObjectRegistry subclass whose constructor sets type to "rmi".
 */
package zenvizo.server.deploy.runtime;

public class RmiObjectRegistry
	extends ObjectRegistry
{
	static final long serialVersionUID = -617428074639356552L;

	public RmiObjectRegistry() {
		type = "rmi";
	}

}

/*
 * Local home interface whose create method produces a LocalDeployment.
 */
package zenvizo.server.system.deploy;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface LocalDeploymentHome extends EJBLocalHome {

	public LocalDeployment create() throws CreateException ;

}

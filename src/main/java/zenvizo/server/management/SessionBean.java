/*
 * Session EJB managed object; all setup is left to the EJB superclass constructor.
 */
package zenvizo.server.management;

import zenvizo.server.deploy.runtime.RtEjb;

public class SessionBean
    extends EJB
{

    public SessionBean( MObjectRegistration mor, RtEjb ejb )
    {
        super( mor, ejb );
    }

}

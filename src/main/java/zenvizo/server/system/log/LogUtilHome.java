package zenvizo.server.system.log;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

//-----------------------------------------------------------------------------
//                             interface LogUtilHome
//-----------------------------------------------------------------------------

public
interface LogUtilHome extends EJBHome
{
    /**
     * create
     */
    LogUtil create()
    throws
        CreateException,
        RemoteException;
}

//-----------------------------------------------------------------------------

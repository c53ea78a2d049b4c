package zenvizo.server.system.log;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

//-----------------------------------------------------------------------------
//                             interface LogUtil
//-----------------------------------------------------------------------------

public
interface LogUtil extends EJBObject
{
    /**
     * getAssociatedData
     */
    public Object[] getAssociatedData(
        String logName,
        String jndiName,
        long   time,
        long   seq
        )
    throws
        RemoteException;
}

//-----------------------------------------------------------------------------

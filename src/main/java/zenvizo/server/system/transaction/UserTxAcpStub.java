/*
 * Client-side proxy for the user-transaction bean that forwards each call through the inherited
 * execute() to the object at getUrl(), naming the remote method and supplying parameter types and
 * argument values. Every method narrows failures the same way: exceptions the method declares are
 * rethrown as they are, and anything else is wrapped in a RemoteException with an empty message
 * and the original as cause. UserTxHomeAcpStub builds instances with the second constructor,
 * passing along its connection, interaction and record factory.
 */
package zenvizo.server.system.transaction;

import java.rmi.RemoteException;

import javax.resource.cci.Interaction;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;

import zenvizo.client.AcpEJBObject;
import zenvizo.client.AcpHomeHandle;
import zenvizo.connector.AcpConnection;
import zenvizo.connector.AcpRecordFactory;

public class UserTxAcpStub extends AcpEJBObject implements UserTx{

	public UserTxAcpStub(String objectHandle, AcpHomeHandle homeHandle){
		super(objectHandle, homeHandle);
	}
	/**
	 * Stores the home's connection, interaction and record factory in the inherited fields, so
	 * calls from this stub go over the channel its home already set up.
	 */
	public UserTxAcpStub(String objectHandle, AcpHomeHandle homeHandle, AcpConnection conn,Interaction interact, AcpRecordFactory rfact){
		super(objectHandle, homeHandle);
		this.connection=conn;
		this.interact=interact;
		this.rfact=rfact;
	}

    public Object create(long timeout) throws RemoteException{
        Object ret = null;
        try {
            Class[] params = new Class[1];
            Object[] args = new Object[1];
            // The primitive Long.TYPE, not Long.class, describes the parameter, so the call is
            // described as create(long); the value itself travels boxed.
            params[0] = Long.TYPE;
            args[0] = new Long(timeout);
            ret = execute(getUrl(),"create",params,args);
        } catch (Exception e) {
            // Only RemoteException is declared here, so any other failure, checked or unchecked,
            // becomes a RemoteException.
            if (e instanceof RemoteException)
                throw(RemoteException) e;
            else {
                throw new RemoteException("", e);
            }
                
        }
    
        return ret;
    }


    
	public int getStatus() throws SystemException, RemoteException {
        Object ret = null;
        try {
            // A no-argument call passes null for both the type and the value arrays.
            Class[] params = null;
            Object[] args = null;
            ret = execute(getUrl(),"getStatus",params,args);
        } catch (Exception e) {
            if (e instanceof SystemException)
                throw(SystemException) e;
            else
            if (e instanceof RemoteException)
                throw(RemoteException) e;
            else {
                throw new RemoteException("", e);
            }
                
        }
    
        // The remote reply is expected as a Long and narrowed to int; this cast sits outside the
        // try, so a null or non-Long reply surfaces as a NullPointerException or
        // ClassCastException instead of a RemoteException.
        return ((Long)ret).intValue();
	}
    
	public void setRollbackOnly() throws SystemException, IllegalStateException, RemoteException{
        try {
            Class[] params = null;
            Object[] args = null;
            execute(getUrl(),"setRollbackOnly",params,args);
        } catch (Exception e) {
            // Declared exceptions are tested in turn and rethrown unchanged; IllegalStateException
            // is unchecked, so without its own branch it would reach the final case and arrive
            // wrapped in a RemoteException.
            if (e instanceof SystemException)
                throw(SystemException) e;
            else            
            if (e instanceof IllegalStateException)
                throw(IllegalStateException) e;
            else                
            if (e instanceof RemoteException)
                throw(RemoteException) e;
            else {
                throw new RemoteException("", e);
            }
                
        }
	}
	
    public void setTransactionTimeout(int seconds) throws SystemException, RemoteException{
        try {
            Class[] params = new Class[1];
            Object[] args = new Object[1];
            // For example, seconds = 30 is sent as types {int} and arguments {Integer(30)}.
            params[0] = Integer.TYPE;
            args[0] = new Integer(seconds);
            execute(getUrl(),"setTransactionTimeout",params,args);
        } catch (Exception e) {
            if (e instanceof SystemException)
                throw(SystemException) e;
            else                
            if (e instanceof RemoteException)
                throw(RemoteException) e;
            else {
                throw new RemoteException("", e);
            }
                
        }
    }

    public void commit() 
        throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException, IllegalStateException, SecurityException, RemoteException{
        try {
            Class[] params = null;
            Object[] args = null;
            execute(getUrl(),"commit",params,args);
        } catch (Exception e) {
            // Each of the seven declared exception types is rethrown as is, including the
            // unchecked IllegalStateException and SecurityException; any other exception is
            // wrapped in RemoteException.
            if (e instanceof RollbackException)
                throw(RollbackException) e;
            else                
            if (e instanceof HeuristicMixedException)
                throw(HeuristicMixedException) e;
            else                
            if (e instanceof HeuristicRollbackException)
                throw(HeuristicRollbackException) e;
            else                
            if (e instanceof SystemException)
                throw(SystemException) e;
            else                
            if (e instanceof IllegalStateException)
                throw(IllegalStateException) e;
            else                
            if (e instanceof SecurityException)
                throw(SecurityException) e;
            else                            
            if (e instanceof RemoteException)
                throw(RemoteException) e;
            else {
                throw new RemoteException("", e);
            }                
        }
    }

    public void rollback() 
        throws SystemException, IllegalStateException, SecurityException, RemoteException{
        try {
            Class[] params = null;
            Object[] args = null;
            execute(getUrl(),"rollback",params,args);
        } catch (Exception e) {
            // Same narrowing as commit, limited to the four types rollback declares.
            if (e instanceof SystemException)
                throw(SystemException) e;
            else            
            if (e instanceof IllegalStateException)
                throw(IllegalStateException) e;
            else            
            if (e instanceof SecurityException)
                throw(SecurityException) e;
            else                
            if (e instanceof RemoteException)
                throw(RemoteException) e;
            else {
                throw new RemoteException("", e);
            }                
        }
    }
}

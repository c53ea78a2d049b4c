/*
 * JRMP user-transaction object that sends each call through the inherited execute(), naming the
 * target as a signature string with its parameter types and passing boxed arguments. Failures are
 * narrowed in one pattern: exceptions the method declares, and EJBException, are rethrown
 * unchanged, while anything else is wrapped in a new EJBException with the original as cause,
 * rather than the RemoteException the ACP stub uses. UserTxHome_JRMP calls ejbCreate on a fresh
 * instance before exporting it.
 */
package zenvizo.server.system.transaction;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;

import zenvizo.server.JrmpExecution;

public class UserTx_JRMP extends JrmpExecution implements UserTx{

    public Object create(long timeout) throws RemoteException{
        String signature="create(long)";
        Object[] args=new Object[1];
        // For example, timeout 60 goes out as signature create(long) with arguments {Long(60)}.
        args[0]=new Long(timeout);
        try{
            return execute(signature, args);
        } catch (Exception e){
            // An unchecked exception other than EJBException, such as IllegalStateException, ends
            // up wrapped in EJBException here.
            if (e instanceof RemoteException)
                throw (RemoteException)e;
            else if (e instanceof EJBException)
                throw (EJBException)e;
            else
                throw new EJBException(e);
        }
    }

    //to create remote EJBObject we can use ejbCreate()
    public UserTx ejbCreate() throws CreateException, RemoteException{
        // The remote result is returned as the caller's UserTx; a reply of another type fails the
        // cast with ClassCastException, which the catch below wraps in EJBException.
        String signature="ejbCreate()";
        try{
            return (UserTx) execute(signature, (Object[])null);
        } catch (Exception e){
            if (e instanceof CreateException)
                throw (CreateException)e;
            else if (e instanceof RemoteException)
                throw (RemoteException)e;
            else if (e instanceof EJBException)
                throw (EJBException)e;
            else
                throw new EJBException(e);
        }
    }
    
    public int getStatus() throws SystemException, RemoteException {
        String signature="getStatus()";
        try{
            // The reply is expected as an Integer; the cast sits inside the try, so a reply of
            // another type ends up as an EJBException.
            return ((Integer) execute(signature, (Object[])null)).intValue();
        } catch (Exception e){
            if (e instanceof SystemException)
                throw (SystemException)e;
            // The branches without else still act as a chain because every matched branch throws.
            if (e instanceof RemoteException)
                throw (RemoteException)e;
            else if (e instanceof EJBException)
                throw (EJBException)e;
            else
                throw new EJBException(e);
        }
    
    }
    
    public void setRollbackOnly() throws SystemException, IllegalStateException, RemoteException{
        String signature="setRollbackOnly()";
        try{
            execute(signature, (Object[])null);
        } catch (Exception e){
            if (e instanceof SystemException)
                throw (SystemException)e;
            // IllegalStateException is listed so it reaches the caller unchanged instead of being
            // wrapped in EJBException.
            if (e instanceof IllegalStateException)
                throw (IllegalStateException)e;            
            if (e instanceof RemoteException)
                throw (RemoteException)e;
            else if (e instanceof EJBException)
                throw (EJBException)e;
            else
                throw new EJBException(e);
        }
    }
    
    public void setTransactionTimeout(int seconds) throws SystemException, RemoteException{
        String signature="setTransactionTimeout(int)";
        Object[] args=new Object[1];
        // seconds = 30 is sent as signature setTransactionTimeout(int) with arguments
        // {Integer(30)}.
        args[0]=new Integer(seconds);
        try{
            execute(signature, args);
        } catch (Exception e){
            if (e instanceof SystemException)
                throw (SystemException)e;
            if (e instanceof RemoteException)
                throw (RemoteException)e;
            else if (e instanceof EJBException)
                throw (EJBException)e;
            else
                throw new EJBException(e);
        }
    }
    
    
    public void commit() 
        throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException, IllegalStateException, SecurityException, RemoteException{
        String signature="commit()";
        try{
            execute(signature, (Object[])null);
        } catch (Exception e){
            // All seven declared types are tested before EJBException; only an exception matching
            // none of them is wrapped.
            if (e instanceof RollbackException)
                throw (RollbackException)e;
            if (e instanceof HeuristicMixedException)
                throw (HeuristicMixedException)e;
            if (e instanceof HeuristicRollbackException)
                throw (HeuristicRollbackException)e;
            if (e instanceof SystemException)
                throw (SystemException)e;
            if (e instanceof IllegalStateException)
                throw (IllegalStateException)e;
            if (e instanceof SecurityException)
                throw (SecurityException)e;
            if (e instanceof RemoteException)
                throw (RemoteException)e;
            else if (e instanceof EJBException)
                throw (EJBException)e;
            else
                throw new EJBException(e);
        }
    }
    
    public void rollback() 
        throws SystemException, IllegalStateException, SecurityException, RemoteException{
        String signature="rollback()";
        try{
            execute(signature, (Object[])null);
        } catch (Exception e){
            // Same narrowing as commit, over the four types rollback declares, with
            // SecurityException passed through unchanged.
            if (e instanceof SystemException)
                throw (SystemException)e;
            if (e instanceof IllegalStateException)
                throw (IllegalStateException)e;
            if (e instanceof SecurityException)
                throw (SecurityException)e;
            if (e instanceof RemoteException)
                throw (RemoteException)e;
            else if (e instanceof EJBException)
                throw (EJBException)e;
            else
                throw new EJBException(e);
        }
    }
    

}

/*
 * Server-side WorkManager that forwards each call through the inherited execute method. It names
 * each call by its Java signature and passes the arguments in order as an Object array. Each
 * result is cast to the interface's return type. Declared checked exceptions and EJBException
 * reach the caller unchanged, and everything else, a failed cast included, is wrapped in a new
 * EJBException.
 */
package zenvizo.server.system.bpm.work;

import java.rmi.RemoteException;
import java.security.cert.CertificateExpiredException;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.EJBException;

import zenvizo.server.JrmpExecution;

public class WorkManager_JRMP extends JrmpExecution implements WorkManager {

   public String authenticate(String user, String password) throws RemoteException, SecurityException {
      // The signature text includes the parameter types, which keeps this call apart from
      // authenticate(java.lang.String) and from the other overloads.
      String methodName = "authenticate(java.lang.String,java.lang.String)";
      Object[] args = new Object[2];
      args[0] = user;
      args[1] = password;
      try {
         return (String)execute( methodName, args );
      } catch(Exception e) {
         if(e instanceof RemoteException)
               throw (RemoteException) e;
         // SecurityException is unchecked but declared, so it is rethrown as-is here instead of
         // being wrapped like other runtime exceptions.
         if(e instanceof SecurityException)
               throw (SecurityException) e;
         if(e instanceof EJBException)
               throw (EJBException) e;
         throw new EJBException(e);
      }
   }

   public String authenticate(String token) throws RemoteException, CertificateExpiredException {
      String methodName = "authenticate(java.lang.String)";
      Object[] args = new Object[1];
      args[0] = token;
      try {
         return (String)execute( methodName, args );
      } catch(Exception e) {
         if(e instanceof RemoteException)
               throw (RemoteException) e;
         // This is the exception type AuthToken.checkExpired throws; it passes through unchanged.
         if(e instanceof CertificateExpiredException)
               throw (CertificateExpiredException) e;
         if(e instanceof EJBException)
               throw (EJBException) e;
         throw new EJBException(e);
      }
   }

   public String[] getRoles(String user) throws RemoteException {
      String methodName = "getRoles(java.lang.String)";
      Object[] args = new Object[1];
      args[0] = user;
      try {
         // A result that is not a String array makes the cast throw ClassCastException inside the
         // try, and that exception ends up wrapped in EJBException.
         return (String[])execute( methodName, args );
      } catch(Exception e) {
         if(e instanceof RemoteException)
               throw (RemoteException) e;
         if(e instanceof EJBException)
               throw (EJBException) e;
         throw new EJBException(e);
      }
   }

   public String[] getRoles() throws RemoteException {
      String methodName = "getRoles()";
      try {
         // Methods without parameters pass null rather than an empty array.
         return (String[])execute( methodName, null );
      } catch(Exception e) {
         if(e instanceof RemoteException)
               throw (RemoteException) e;
         if(e instanceof EJBException)
               throw (EJBException) e;
         throw new EJBException(e);
      }
   }

   public String[] getUsers(String role) throws RemoteException {
      String methodName = "getUsers(java.lang.String)";
      Object[] args = new Object[1];
      args[0] = role;
      try {
         return (String[])execute( methodName, args );
      } catch(Exception e) {
         if(e instanceof RemoteException)
               throw (RemoteException) e;
         if(e instanceof EJBException)
               throw (EJBException) e;
         throw new EJBException(e);
      }
   }

   public String[] getUsers() throws RemoteException {
      String methodName = "getUsers()";
      try {
         return (String[])execute( methodName, null );
      } catch(Exception e) {
         if(e instanceof RemoteException)
               throw (RemoteException) e;
         if(e instanceof EJBException)
               throw (EJBException) e;
         throw new EJBException(e);
      }
   }

   public Map getUsersByRole() throws RemoteException {
      String methodName = "getUsersByRole()";
      try {
         // Returns a raw Map whose key and value types are not fixed by this interface.
         return (Map) execute( methodName, null );
      } catch(Exception e) {
         if(e instanceof RemoteException)
               throw (RemoteException) e;
         if(e instanceof EJBException)
               throw (EJBException) e;
         throw new EJBException(e);
      }
   }

   /**
    * Not part of WorkManager. WorkManagerHome_JRMP.create calls it on a new object before
    * exporting it. It is the one method here that also passes CreateException through.
    */
   public WorkManager ejbCreate() throws CreateException, RemoteException {
      String methodName = "ejbCreate()";
      try {
         return (WorkManager) execute( methodName, null );
      } catch(Exception e) {
         if(e instanceof CreateException)
               throw (CreateException) e;
         if(e instanceof RemoteException)
               throw (RemoteException) e;
         if(e instanceof EJBException)
               throw (EJBException) e;
         throw new EJBException(e);
      }
   }

}

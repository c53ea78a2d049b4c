/*
 * Client stub that carries each JWTUserManagement call to the inherited execute method. It passes
 * execute the URL, the method name, the parameter types and the argument values. Every method
 * follows the same sequence: fill parallel Class and Object arrays, call execute, and cast the
 * result. Failures are mapped back to the checked exceptions the interface declares. Any other
 * exception, including a ClassCastException from the result cast, is wrapped in a RemoteException
 * with an empty message and the original as cause. The connection, interaction and record factory
 * are fields inherited from AcpEJBObject.
 */
package zenvizo.server.system.jwt;

import java.rmi.RemoteException;

import javax.resource.cci.Interaction;

import zenvizo.client.AcpEJBObject;
import zenvizo.client.AcpHomeHandle;
import zenvizo.connector.AcpConnection;
import zenvizo.connector.AcpRecordFactory;

public class JWTUserManagementAcpStub extends 
	AcpEJBObject implements JWTUserManagement
{
   /**
    * Leaves connection, interact and rfact as the superclass sets them.
    */
   public JWTUserManagementAcpStub(String name, AcpHomeHandle handle)
   { super(name,handle); }

   /**
    * Assigns a caller-supplied connection, interaction and record factory to the inherited fields
    * after the superclass constructor has run.
    */
   public JWTUserManagementAcpStub(String name,AcpHomeHandle handle,
      AcpConnection connection,
	  Interaction interact,
	  AcpRecordFactory rfact) {
      super(name,handle);
	  this.connection = connection;
	  this.interact = interact;
	  this.rfact = rfact;
   }

   
   public JWTUser getUser(String name, String password) 
      throws IllegalAccessException,RemoteException
   {
      try {
         Class [] cs = new Class[2];
		 Object [] os = new Object[2];
	     // cs and os must stay index-aligned: cs[i] is the declared type of os[i], even when os[i]
	     // is null.
	     cs[0] = String.class; os[0] = name; 
		 cs[1] = String.class; os[1] = password;
	     // Both getUser stubs send the same method name, so cs[0] is what tells the String and
	     // JWTUser overloads apart.
	     return ( (JWTUser) (execute(getUrl(),"getUser",cs,os)) );
      } catch (Exception e) {
         // Re-throws declared exceptions unchanged so callers can catch them by type.
         if (e instanceof IllegalAccessException) 
            throw (IllegalAccessException)e;
         if (e instanceof RemoteException) 
            throw (RemoteException)e;
         // Wraps everything else, including unchecked exceptions, as a RemoteException.
         throw new RemoteException("",e);
      }
   }
   
   public JWTUser getUser(JWTUser user, String password) 
      throws IllegalAccessException,RemoteException
   {
      try {
         Class [] cs = new Class[2];
		 Object [] os = new Object[2];
	     // The class is written fully qualified, though it is the same JWTUser as this package's.
	     cs[0] = zenvizo.server.system.jwt.JWTUser.class; os[0] = user; 
		 cs[1] = String.class; os[1] = password;
	     return ( (JWTUser) (execute(getUrl(),"getUser",cs,os)) );
      } catch (Exception e) {
         if (e instanceof IllegalAccessException) 
            throw (IllegalAccessException)e;
         if (e instanceof RemoteException) 
            throw (RemoteException)e;
         throw new RemoteException("",e);
      }
   }

   public JWTUser[] listUsers(JWTUser user) 
      throws IllegalAccessException,RemoteException
   {
      try {
         Class [] cs = new Class[1];
		 Object [] os = new Object[1];
	     cs[0] = zenvizo.server.system.jwt.JWTUser.class; os[0] = user; 
	     // The result must really be a JWTUser[]; an Object[] of users would fail this cast and
	     // surface as a RemoteException.
	     return 
		    ( (zenvizo.server.system.jwt.JWTUser[]) 
			   (execute(getUrl(),"listUsers",cs,os)) );
      } catch (Exception e) {
         if (e instanceof IllegalAccessException) 
            throw (IllegalAccessException)e;
         if (e instanceof RemoteException) 
            throw (RemoteException)e;
         throw new RemoteException("",e);
      }
   }

   public void createUser(JWTUser user, JWTUser target)
	  throws WrongArgumentException,IllegalAccessException,RemoteException
   {
      try {
         Class [] cs = new Class[2];
		 Object [] os = new Object[2];
	     cs[0] = zenvizo.server.system.jwt.JWTUser.class; os[0] = user; 
	     cs[1] = zenvizo.server.system.jwt.JWTUser.class; os[1] = target; 
	     // Any value returned by execute is ignored.
	     execute(getUrl(),"createUser",cs,os);
      } catch (Exception e) {
         // WrongArgumentException is tested first; only the three declared types pass through
         // unwrapped.
         if (e instanceof WrongArgumentException) 
            throw (WrongArgumentException)e;
         if (e instanceof IllegalAccessException) 
            throw (IllegalAccessException)e;
         if (e instanceof RemoteException) 
            throw (RemoteException)e;
         throw new RemoteException("",e);
      }
   }
   
   public void deleteUser(JWTUser user, JWTUser target)
	  throws WrongArgumentException,IllegalAccessException,RemoteException
   {
      try {
         Class [] cs = new Class[2];
		 Object [] os = new Object[2];
	     cs[0] = zenvizo.server.system.jwt.JWTUser.class; os[0] = user; 
	     cs[1] = zenvizo.server.system.jwt.JWTUser.class; os[1] = target; 
	     // Like createUser, the result is discarded and only exceptions signal failure.
	     execute(getUrl(),"deleteUser",cs,os);
      } catch (Exception e) {
         if (e instanceof WrongArgumentException) 
            throw (WrongArgumentException)e;
         if (e instanceof IllegalAccessException) 
            throw (IllegalAccessException)e;
         if (e instanceof RemoteException) 
            throw (RemoteException)e;
         throw new RemoteException("",e);
      }
   }
   
   public JWTUser updateUser(JWTUser user, JWTUser target)
	  throws WrongArgumentException,IllegalAccessException,RemoteException
   {
      try {
         Class [] cs = new Class[2];
		 Object [] os = new Object[2];
	     cs[0] = zenvizo.server.system.jwt.JWTUser.class; os[0] = user; 
	     cs[1] = zenvizo.server.system.jwt.JWTUser.class; os[1] = target; 
	     // Returns whatever JWTUser execute yields, or null if execute returns null, since the
	     // cast accepts null.
	     return ( (zenvizo.server.system.jwt.JWTUser) 
		    (execute(getUrl(),"updateUser",cs,os)) );
      } catch (Exception e) {
         if (e instanceof WrongArgumentException) 
            throw (WrongArgumentException)e;
         if (e instanceof IllegalAccessException) 
            throw (IllegalAccessException)e;
         if (e instanceof RemoteException) 
            throw (RemoteException)e;
         throw new RemoteException("",e);
      }
   }
   
   public JWTUser changeUserPassword(JWTUser user, JWTUser target)
	  throws WrongArgumentException,IllegalAccessException,RemoteException
   {
      try {
         Class [] cs = new Class[2];
		 Object [] os = new Object[2];
	     cs[0] = zenvizo.server.system.jwt.JWTUser.class; os[0] = user; 
	     cs[1] = zenvizo.server.system.jwt.JWTUser.class; os[1] = target; 
	     // The new password travels inside target; this call sends two JWTUser arguments and no
	     // separate string.
	     return ( (zenvizo.server.system.jwt.JWTUser) 
		      (execute(getUrl(),"changeUserPassword",cs,os)) );
      } catch (Exception e) {
         if (e instanceof WrongArgumentException) 
            throw (WrongArgumentException)e;
         if (e instanceof IllegalAccessException) 
            throw (IllegalAccessException)e;
         if (e instanceof RemoteException) 
            throw (RemoteException)e;
         throw new RemoteException("",e);
      }
   }
   
   public JWTUser changeDefaultPreferences(JWTUser user, JWTUser target)
	  throws WrongArgumentException,IllegalAccessException,RemoteException
   {
      try {
         Class [] cs = new Class[2];
		 Object [] os = new Object[2];
	     cs[0] = zenvizo.server.system.jwt.JWTUser.class; os[0] = user; 
	     cs[1] = zenvizo.server.system.jwt.JWTUser.class; os[1] = target; 
	     // Same sequence as updateUser, differing only in the method name sent.
	     return ( (zenvizo.server.system.jwt.JWTUser) 
		      (execute(getUrl(),"changeDefaultPreferences",cs,os)) );
      } catch (Exception e) {
         if (e instanceof WrongArgumentException) 
            throw (WrongArgumentException)e;
         if (e instanceof IllegalAccessException) 
            throw (IllegalAccessException)e;
         if (e instanceof RemoteException) 
            throw (RemoteException)e;
         // The empty message leaves the wrapped cause as the only detail.
         throw new RemoteException("",e);
      }
   }
}

/*
 * Implements JWTUserManagement by packing each call into a signature string and an argument array,
 * handing both to the inherited execute method, and casting its result to the declared return
 * type. Each method then narrows whatever execute throws: the checked exceptions it declares, plus
 * EJBException, pass through unchanged, and every other exception is wrapped in a new
 * EJBException. ejbCreate follows the same path for the no-argument creation call. The class keeps
 * no state of its own.
 */
package zenvizo.server.system.jwt;

public class JWTUserManagement_JRMP extends zenvizo.server.JrmpExecution implements zenvizo.server.system.jwt.JWTUserManagement 
{
	
	@Override
	public zenvizo.server.system.jwt.JWTUser getUser(java.lang.String userName,java.lang.String password)
		throws java.lang.IllegalAccessException, java.rmi.RemoteException
	{
		// The signature string, not the argument count, selects the operation: both getUser
		// overloads pass two arguments, so only this string tells them apart. Array positions
		// follow the parameter order in the string.
		java.lang.String sig = "getUser(java.lang.String,java.lang.String)";
		java.lang.Object[] params = new java.lang.Object[2];
		params[0]=userName;
		params[1]=password;
	
		try {
		
			// The cast sits inside the try, so if execute returns something that is not a JWTUser
			// the ClassCastException is caught below and wrapped in EJBException; a null result is
			// simply returned as null.
			return (zenvizo.server.system.jwt.JWTUser)execute(sig, params);
			
		} catch (java.lang.Exception e) {
			if (e instanceof java.lang.IllegalAccessException) {
				throw (java.lang.IllegalAccessException)e;
			}
			if (e instanceof java.rmi.RemoteException) {
				throw (java.rmi.RemoteException)e;
			}
			if (e instanceof javax.ejb.EJBException) {
				throw (javax.ejb.EJBException)e;
			} else {
				throw new javax.ejb.EJBException(e);
			}
		}
	}

	@Override
	public zenvizo.server.system.jwt.JWTUser getUser(zenvizo.server.system.jwt.JWTUser caller,java.lang.String userName)
		throws java.lang.IllegalAccessException, java.rmi.RemoteException
	{
		java.lang.String sig = "getUser(zenvizo.server.system.jwt.JWTUser,java.lang.String)";
		java.lang.Object[] params = new java.lang.Object[2];
		// The caller sits at index 0 and the user name at index 1, in the order the signature
		// lists them.
		params[0]=caller;
		params[1]=userName;
	
		try {
		
			return (zenvizo.server.system.jwt.JWTUser)execute(sig, params);
			
		} catch (java.lang.Exception e) {
			if (e instanceof java.lang.IllegalAccessException) {
				throw (java.lang.IllegalAccessException)e;
			}
			if (e instanceof java.rmi.RemoteException) {
				throw (java.rmi.RemoteException)e;
			}
			if (e instanceof javax.ejb.EJBException) {
				throw (javax.ejb.EJBException)e;
			} else {
				throw new javax.ejb.EJBException(e);
			}
		}
	}

	@Override
	public zenvizo.server.system.jwt.JWTUser[] listUsers(zenvizo.server.system.jwt.JWTUser caller)
		throws java.lang.IllegalAccessException, java.rmi.RemoteException
	{
		java.lang.String sig = "listUsers(zenvizo.server.system.jwt.JWTUser)";
		java.lang.Object[] params = new java.lang.Object[1];
		params[0]=caller;
	
		try {
		
			// The cast applies to the array type itself: a returned Object[] fails it and ends as
			// EJBException even when every element is a JWTUser.
			return (zenvizo.server.system.jwt.JWTUser[])execute(sig, params);
			
		} catch (java.lang.Exception e) {
			if (e instanceof java.lang.IllegalAccessException) {
				throw (java.lang.IllegalAccessException)e;
			}
			if (e instanceof java.rmi.RemoteException) {
				throw (java.rmi.RemoteException)e;
			}
			if (e instanceof javax.ejb.EJBException) {
				throw (javax.ejb.EJBException)e;
			} else {
				throw new javax.ejb.EJBException(e);
			}
		}
	}

	@Override
	public void createUser(zenvizo.server.system.jwt.JWTUser caller,zenvizo.server.system.jwt.JWTUser user)
		throws zenvizo.server.system.jwt.WrongArgumentException, java.lang.IllegalAccessException, java.rmi.RemoteException
	{
		java.lang.String sig = "createUser(zenvizo.server.system.jwt.JWTUser,zenvizo.server.system.jwt.JWTUser)";
		java.lang.Object[] params = new java.lang.Object[2];
		params[0]=caller;
		params[1]=user;
	
		try {
		
			// createUser returns nothing, so any value execute returns is discarded and the
			// outcome is reported only through exceptions.
			execute(sig, params);
			
		} catch (java.lang.Exception e) {
			// The declared checked types are tested one by one; a match is rethrown as is, so
			// callers can still catch it by its own type instead of through EJBException.
			if (e instanceof zenvizo.server.system.jwt.WrongArgumentException) {
				throw (zenvizo.server.system.jwt.WrongArgumentException)e;
			}
			if (e instanceof java.lang.IllegalAccessException) {
				throw (java.lang.IllegalAccessException)e;
			}
			if (e instanceof java.rmi.RemoteException) {
				throw (java.rmi.RemoteException)e;
			}
			if (e instanceof javax.ejb.EJBException) {
				throw (javax.ejb.EJBException)e;
			} else {
				throw new javax.ejb.EJBException(e);
			}
		}
	}

	@Override
	public void deleteUser(zenvizo.server.system.jwt.JWTUser caller,zenvizo.server.system.jwt.JWTUser user)
		throws zenvizo.server.system.jwt.WrongArgumentException, java.lang.IllegalAccessException, java.rmi.RemoteException
	{
		java.lang.String sig = "deleteUser(zenvizo.server.system.jwt.JWTUser,zenvizo.server.system.jwt.JWTUser)";
		java.lang.Object[] params = new java.lang.Object[2];
		params[0]=caller;
		params[1]=user;
	
		try {
		
			// As in createUser, the return value of execute is ignored.
			execute(sig, params);
			
		} catch (java.lang.Exception e) {
			if (e instanceof zenvizo.server.system.jwt.WrongArgumentException) {
				throw (zenvizo.server.system.jwt.WrongArgumentException)e;
			}
			if (e instanceof java.lang.IllegalAccessException) {
				throw (java.lang.IllegalAccessException)e;
			}
			if (e instanceof java.rmi.RemoteException) {
				throw (java.rmi.RemoteException)e;
			}
			if (e instanceof javax.ejb.EJBException) {
				throw (javax.ejb.EJBException)e;
			} else {
				throw new javax.ejb.EJBException(e);
			}
		}
	}

	@Override
	public zenvizo.server.system.jwt.JWTUser updateUser(zenvizo.server.system.jwt.JWTUser caller,zenvizo.server.system.jwt.JWTUser user)
		throws zenvizo.server.system.jwt.WrongArgumentException, java.lang.IllegalAccessException, java.rmi.RemoteException
	{
		java.lang.String sig = "updateUser(zenvizo.server.system.jwt.JWTUser,zenvizo.server.system.jwt.JWTUser)";
		java.lang.Object[] params = new java.lang.Object[2];
		params[0]=caller;
		params[1]=user;
	
		try {
		
			return (zenvizo.server.system.jwt.JWTUser)execute(sig, params);
			
		} catch (java.lang.Exception e) {
			if (e instanceof zenvizo.server.system.jwt.WrongArgumentException) {
				throw (zenvizo.server.system.jwt.WrongArgumentException)e;
			}
			if (e instanceof java.lang.IllegalAccessException) {
				throw (java.lang.IllegalAccessException)e;
			}
			if (e instanceof java.rmi.RemoteException) {
				throw (java.rmi.RemoteException)e;
			}
			if (e instanceof javax.ejb.EJBException) {
				throw (javax.ejb.EJBException)e;
			} else {
				throw new javax.ejb.EJBException(e);
			}
		}
	}

	@Override
	public zenvizo.server.system.jwt.JWTUser changeUserPassword(zenvizo.server.system.jwt.JWTUser caller,zenvizo.server.system.jwt.JWTUser user)
		throws zenvizo.server.system.jwt.WrongArgumentException, java.lang.IllegalAccessException, java.rmi.RemoteException
	{
		java.lang.String sig = "changeUserPassword(zenvizo.server.system.jwt.JWTUser,zenvizo.server.system.jwt.JWTUser)";
		java.lang.Object[] params = new java.lang.Object[2];
		params[0]=caller;
		params[1]=user;
	
		try {
		
			return (zenvizo.server.system.jwt.JWTUser)execute(sig, params);
			
		} catch (java.lang.Exception e) {
			if (e instanceof zenvizo.server.system.jwt.WrongArgumentException) {
				throw (zenvizo.server.system.jwt.WrongArgumentException)e;
			}
			if (e instanceof java.lang.IllegalAccessException) {
				throw (java.lang.IllegalAccessException)e;
			}
			if (e instanceof java.rmi.RemoteException) {
				throw (java.rmi.RemoteException)e;
			}
			if (e instanceof javax.ejb.EJBException) {
				throw (javax.ejb.EJBException)e;
			} else {
				throw new javax.ejb.EJBException(e);
			}
		}
	}

	@Override
	public zenvizo.server.system.jwt.JWTUser changeDefaultPreferences(zenvizo.server.system.jwt.JWTUser caller,zenvizo.server.system.jwt.JWTUser user)
		throws zenvizo.server.system.jwt.WrongArgumentException, java.lang.IllegalAccessException, java.rmi.RemoteException
	{
		java.lang.String sig = "changeDefaultPreferences(zenvizo.server.system.jwt.JWTUser,zenvizo.server.system.jwt.JWTUser)";
		java.lang.Object[] params = new java.lang.Object[2];
		params[0]=caller;
		params[1]=user;
	
		try {
		
			return (zenvizo.server.system.jwt.JWTUser)execute(sig, params);
			
		} catch (java.lang.Exception e) {
			if (e instanceof zenvizo.server.system.jwt.WrongArgumentException) {
				throw (zenvizo.server.system.jwt.WrongArgumentException)e;
			}
			if (e instanceof java.lang.IllegalAccessException) {
				throw (java.lang.IllegalAccessException)e;
			}
			if (e instanceof java.rmi.RemoteException) {
				throw (java.rmi.RemoteException)e;
			}
			if (e instanceof javax.ejb.EJBException) {
				throw (javax.ejb.EJBException)e;
			} else {
				throw new javax.ejb.EJBException(e);
			}
		}
	}

	public zenvizo.server.system.jwt.JWTUserManagement ejbCreate() 
		throws javax.ejb.CreateException, java.rmi.RemoteException 
	{
		java.lang.String sig = "ejbCreate()";
		
		try {
			// With no arguments, null is passed in place of the array.
			return (zenvizo.server.system.jwt.JWTUserManagement)execute(sig, null);
			
		} catch (java.lang.Exception e) {
			// Here the declared checked exceptions are CreateException and RemoteException instead
			// of IllegalAccessException; everything else is handled as in the other methods.
			if (e instanceof javax.ejb.CreateException) {
				throw (javax.ejb.CreateException)e;
			}
			if (e instanceof java.rmi.RemoteException) {
				throw (java.rmi.RemoteException)e;
			}
			if (e instanceof javax.ejb.EJBException) {
				throw (javax.ejb.EJBException)e;
			} else {
				throw new javax.ejb.EJBException(e);
			}
		}
	}
}

/*
 * Client-side RMI stub for the JWT user management home: each call is forwarded through the
 * RemoteRef given to the constructor, naming the target operation with a reflective Method plus a
 * fixed long hash. The static initializer fills the six Method fields once, looking up interface
 * classes through classForName and caching each Class in a static field so later lookups reuse it.
 * Every remote method follows the same pattern: invoke through ref, cast and return the result,
 * rethrow runtime and declared exceptions unchanged, and wrap any other checked exception in
 * UnexpectedException.
 */
package zenvizo.server.system.jwt;

public final class JWTUserManagementHome_JRMP_Stub extends java.rmi.server.RemoteStub
    implements zenvizo.server.system.jwt.JWTUserManagementHome, zenvizo.server.ObjectHandle, javax.ejb.EJBHome, java.rmi.Remote
{
    private static final long serialVersionUID = 2L;	
    
    /**
     * Each Method identifies one remote operation for ref.invoke; these are set once during class
     * initialization and only read afterwards by the matching method below.
     */
    private static java.lang.reflect.Method $method_create_0;
    private static java.lang.reflect.Method $method_createFromHandleKey_1;
    private static java.lang.reflect.Method $method_getEJBMetaData_2;
    private static java.lang.reflect.Method $method_getHomeHandle_3;
    private static java.lang.reflect.Method $method_removeObject_4;
    private static java.lang.reflect.Method $method_removeHandle_5;

    // Lazily resolved class references used by the static initializer
    static Class jwtUserManagementHomeClass;
    static Class objectHandleClass;
    static Class objectClass;
    static Class ejbHomeClass;
    static Class handleClass;

    
    static {
		// Each lookup reuses the cached Class when it is already set, so EJBHome is loaded once
		// here and reused for the other three methods declared on it.
		try {
		    $method_create_0 = 
			(jwtUserManagementHomeClass != null ? jwtUserManagementHomeClass : (jwtUserManagementHomeClass = classForName("zenvizo.server.system.jwt.JWTUserManagementHome"))).getMethod("create", new Class[] {});

		    $method_createFromHandleKey_1 = 
			(objectHandleClass != null ? objectHandleClass : (objectHandleClass = classForName("zenvizo.server.ObjectHandle"))).getMethod("createFromHandleKey", new Class[] {
			    (objectClass != null ? objectClass : (objectClass = classForName("java.lang.Object")))});

		    $method_getEJBMetaData_2 = 
			(ejbHomeClass != null ? ejbHomeClass : (ejbHomeClass = classForName("javax.ejb.EJBHome"))).getMethod("getEJBMetaData", new Class[] {});

		    $method_getHomeHandle_3 = 
			(ejbHomeClass != null ? ejbHomeClass : (ejbHomeClass = classForName("javax.ejb.EJBHome"))).getMethod("getHomeHandle", new Class[] {});

		    // The two remove overloads differ only in parameter type (Object here, Handle below),
		    // so each gets its own Method and its own hash.
		    $method_removeObject_4 = 
			(ejbHomeClass != null ? ejbHomeClass :(ejbHomeClass = classForName("javax.ejb.EJBHome"))).getMethod("remove", new Class[] {
			    (objectClass != null ? objectClass : (objectClass = classForName("java.lang.Object")))});

		    $method_removeHandle_5 = 
			(ejbHomeClass != null ? ejbHomeClass : (ejbHomeClass = classForName("javax.ejb.EJBHome"))).getMethod("remove", new Class[] {
			    (handleClass != null ? handleClass : (handleClass = classForName("javax.ejb.Handle")))});

		} catch (java.lang.NoSuchMethodException e) {
		    // If an interface lacks one of these methods, turning the exception into an Error
		    // makes class initialization fail rather than leaving a Method field null.
		    throw new java.lang.NoSuchMethodError(
			"stub class initialization failed");
		}
    }


    public JWTUserManagementHome_JRMP_Stub(java.rmi.server.RemoteRef $ref) {
		// RemoteStub keeps the reference in its ref field, which every remote method below uses
		// for invoke.
		super($ref);
    }

    static Class classForName(String className) {
	try { return Class.forName(className); }
	catch (ClassNotFoundException e) {
	    // An Error is thrown because the static initializer that calls this cannot throw checked
	    // exceptions.
	    throw new java.lang.NoClassDefFoundError(e.getMessage());
	}
    }

    public zenvizo.server.system.jwt.JWTUserManagement create()
	throws java.rmi.RemoteException,
	       javax.ejb.CreateException
   {
		try {
			// No-argument operations pass null rather than an empty array; the long is the
			// operation hash that RemoteRef.invoke sends with the call.
			return (zenvizo.server.system.jwt.JWTUserManagement) ref.invoke(this,
			    $method_create_0, null, -6314081942962389321L);
		} catch (RuntimeException e) {
			throw e;
		} catch (java.rmi.RemoteException e) {
			throw e;
		} catch (javax.ejb.CreateException e) {
			throw e;
		} catch (Exception e) {
			throw new java.rmi.UnexpectedException("undeclared checked exception", e);
		}
	}
    
	public javax.ejb.EJBObject createFromHandleKey(java.lang.Object key)
	throws java.rmi.RemoteException
   {
		try {
			// The key travels as the single element of the argument array.
			return (javax.ejb.EJBObject) ref.invoke(this,
			    $method_createFromHandleKey_1, new java.lang.Object[]{key},
			    -6910462528416958147L);
		} catch (RuntimeException e) {
			throw e;
		} catch (java.rmi.RemoteException e) {
			throw e;
		} catch (Exception e) {
			throw new java.rmi.UnexpectedException("undeclared checked exception", e);
		}
    }
   
    public javax.ejb.EJBMetaData getEJBMetaData()
    	 throws java.rmi.RemoteException
   {
   	try {
   		return (javax.ejb.EJBMetaData) ref.invoke(this,
   		$method_getEJBMetaData_2, null, 6217030353865232067L);
   	   	} catch (RuntimeException e) {
   	   throw e;
   	   } catch (java.rmi.RemoteException e) {
   	   throw e;
   	   } catch (Exception e) {
   	   throw new java.rmi.UnexpectedException("undeclared checked exception", e);
   	 }
   	}
   
   	public javax.ejb.HomeHandle getHomeHandle()
       	 throws java.rmi.RemoteException
   {
   	try {
   		return (javax.ejb.HomeHandle) ref.invoke(this,
   		$method_getHomeHandle_3, null, -8748260460775500658L);
   	} catch (RuntimeException e) {
   		throw e;
   	  	} catch (java.rmi.RemoteException e) {
   	  		throw e;
   	  } catch (Exception e) {
   	   		throw new java.rmi.UnexpectedException("undeclared checked exception", e);
   	 }
   	}
   
   	public void remove(java.lang.Object obj)
   	  	 throws java.rmi.RemoteException, javax.ejb.RemoveException {
   	 	try {
   	  	   // remove returns nothing, so the result of invoke is discarded.
   	  	   ref.invoke(this,
   	  	    $method_removeObject_4, new java.lang.Object[]{obj},
   	 	    4460578865329725433L);
   	 	} catch (RuntimeException e) {
   	 		throw e;
   	 } catch (java.rmi.RemoteException e) {
   	 		throw e;
   	   } catch (javax.ejb.RemoveException e) {
   	   		throw e;
   	   } catch (Exception e) {
   	   		throw new java.rmi.UnexpectedException(
   	 	    "undeclared checked exception", e);
   	 }
   	}
   
   	public void remove(javax.ejb.Handle handle)
     	 throws java.rmi.RemoteException, javax.ejb.RemoveException
   {
   	 	try {
   	   		// This call uses the Handle overload's own Method and hash, so it is identified
   	   		// separately from remove(Object).
   	   		ref.invoke(this,
   	  		$method_removeHandle_5, new java.lang.Object[]{handle},
   	  		1121126102706750000L);
   	 	} catch (RuntimeException e) {
   	 		throw e;
   	} catch (java.rmi.RemoteException e) {
   		throw e;
   	 } catch (javax.ejb.RemoveException e) {
   	 		throw e; 
   	 } catch (Exception e) {
  		throw new java.rmi.UnexpectedException("undeclared checked exception", e);
   }
 }

}

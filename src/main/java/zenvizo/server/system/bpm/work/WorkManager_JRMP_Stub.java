/*
 * Acts as the client-side proxy for a remote WorkManager bean, forwarding each call of the
 * WorkManager and EJBObject interfaces through the RemoteRef inherited from RemoteStub. The static
 * initializer looks up one reflective Method per remote operation, once, when the class loads.
 * Each method passes its Method, its arguments boxed in an Object array (null for no arguments)
 * and a fixed hash to ref.invoke, then casts the reply to the declared return type. Runtime
 * exceptions, RemoteException and the method's declared checked exceptions reach the caller
 * unchanged; any other checked exception is wrapped in UnexpectedException.
 */
package zenvizo.server.system.bpm.work;

/**
 * RMI stub for the WorkManager remote interface.
 */
public final class WorkManager_JRMP_Stub extends java.rmi.server.RemoteStub implements WorkManager, javax.ejb.EJBObject {
  /**
   * RemoteStub is serializable, so this value must match on both ends when a stub is passed or
   * stored in serialized form; changing it makes older serialized stubs unreadable.
   */
  private static final long serialVersionUID = 2;
  
  /**
   * One reflective handle per remote operation, handed to ref.invoke; the numeric suffix tells
   * overloads apart, so _0 and _1 are authenticate(String) and authenticate(String, String).
   */
  private static java.lang.reflect.Method $method_authenticate_0;
  private static java.lang.reflect.Method $method_authenticate_1;
  private static java.lang.reflect.Method $method_getEJBHome_2;
  private static java.lang.reflect.Method $method_getHandle_3;
  private static java.lang.reflect.Method $method_getPrimaryKey_4;
  private static java.lang.reflect.Method $method_getRoles_5;
  private static java.lang.reflect.Method $method_getRoles_6;
  private static java.lang.reflect.Method $method_getUsers_7;
  private static java.lang.reflect.Method $method_getUsers_8;
  private static java.lang.reflect.Method $method_getUsersByRole_9;
  private static java.lang.reflect.Method $method_isIdentical_10;
  private static java.lang.reflect.Method $method_remove_11;
  
  /**
   * Class caches filled on first use inside the static initializer, so each interface or class
   * name is resolved through classForName at most once.
   */
  static java.lang.Class workManagerClass;
  static java.lang.Class stringClass;
  static java.lang.Class ejbObjectClass;	
  static {
    try {
      // Each ternary returns the cached Class if set and otherwise loads and caches it; getMethod
      // then selects the overload by its exact parameter types.
      $method_authenticate_0 = (workManagerClass != null ? workManagerClass : (workManagerClass = classForName("zenvizo.server.system.bpm.work.WorkManager"))).getMethod("authenticate", new java.lang.Class[] {(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")))});
      // Two String parameters pick the authenticate overload that takes two arguments, distinct
      // from the one-argument handle above.
      $method_authenticate_1 = (workManagerClass != null ? workManagerClass : (workManagerClass = classForName("zenvizo.server.system.bpm.work.WorkManager"))).getMethod("authenticate", new java.lang.Class[] {(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")))});
      // The EJBObject operations are resolved on javax.ejb.EJBObject rather than WorkManager, so
      // that interface must be loadable when this class initializes.
      $method_getEJBHome_2 = (ejbObjectClass != null ? ejbObjectClass : (ejbObjectClass = classForName("javax.ejb.EJBObject"))).getMethod("getEJBHome", new java.lang.Class[] {});
      $method_getHandle_3 = (ejbObjectClass != null ? ejbObjectClass : (ejbObjectClass = classForName("javax.ejb.EJBObject"))).getMethod("getHandle", new java.lang.Class[] {});
      $method_getPrimaryKey_4 = (ejbObjectClass != null ? ejbObjectClass : (ejbObjectClass = classForName("javax.ejb.EJBObject"))).getMethod("getPrimaryKey", new java.lang.Class[] {});
      $method_getRoles_5 = (workManagerClass != null ? workManagerClass : (workManagerClass = classForName("zenvizo.server.system.bpm.work.WorkManager"))).getMethod("getRoles", new java.lang.Class[] {});
      $method_getRoles_6 = (workManagerClass != null ? workManagerClass : (workManagerClass = classForName("zenvizo.server.system.bpm.work.WorkManager"))).getMethod("getRoles", new java.lang.Class[] {(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")))});
      $method_getUsers_7 = (workManagerClass != null ? workManagerClass : (workManagerClass = classForName("zenvizo.server.system.bpm.work.WorkManager"))).getMethod("getUsers", new java.lang.Class[] {});
      $method_getUsers_8 = (workManagerClass != null ? workManagerClass : (workManagerClass = classForName("zenvizo.server.system.bpm.work.WorkManager"))).getMethod("getUsers", new java.lang.Class[] {(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")))});
      $method_getUsersByRole_9 = (workManagerClass != null ? workManagerClass : (workManagerClass = classForName("zenvizo.server.system.bpm.work.WorkManager"))).getMethod("getUsersByRole", new java.lang.Class[] {});
      // The parameter type is itself EJBObject, so the same cache supplies both the declaring
      // class and the argument type.
      $method_isIdentical_10 = (ejbObjectClass != null ? ejbObjectClass : (ejbObjectClass = classForName("javax.ejb.EJBObject"))).getMethod("isIdentical", new java.lang.Class[] {(ejbObjectClass != null ? ejbObjectClass : (ejbObjectClass = classForName("javax.ejb.EJBObject")))});
      $method_remove_11 = (ejbObjectClass != null ? ejbObjectClass : (ejbObjectClass = classForName("javax.ejb.EJBObject"))).getMethod("remove", new java.lang.Class[] {});
    } catch (java.lang.NoSuchMethodException e) {
      // Because NoSuchMethodError is an Error, it leaves the static initializer unwrapped; the
      // class then fails to initialize and later uses get NoClassDefFoundError.
      throw new java.lang.NoSuchMethodError(
        "stub class initialization failed");
    }
  }
  /**
   * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, which lets
   * the lookup be nested inside the field-initializing expressions above.
   */
  static java.lang.Class classForName(java.lang.String className) {
      try {
          return java.lang.Class.forName(className);
      } catch (java.lang.ClassNotFoundException e) {
          throw new java.lang.NoClassDefFoundError(e.getMessage());
      }
  }
  
  // constructors
  public WorkManager_JRMP_Stub(java.rmi.server.RemoteRef ref) {
    // Stores the remote reference that every method below uses for ref.invoke.
    super(ref);
  }
  
  // methods from remote interfaces
  
  // implementation of authenticate(String)
  public java.lang.String authenticate(java.lang.String $param_String_1)
    throws java.rmi.RemoteException, java.security.cert.CertificateExpiredException
  {
    try {
      // The long argument is the hash RMI uses to identify this operation on the server; it must
      // stay paired with the Method handle passed beside it.
      java.lang.Object $result = ref.invoke(this, $method_authenticate_0, new java.lang.Object[] {$param_String_1}, -8720302884961286743L);
      return ((java.lang.String) $result);
    } catch (java.lang.RuntimeException e) {
      // Runtime exceptions are rethrown before the generic Exception clause, which would otherwise
      // wrap them.
      throw e;
    } catch (java.rmi.RemoteException e) {
      throw e;
    } catch (java.security.cert.CertificateExpiredException e) {
      // Declared by authenticate(String), so it passes through unwrapped instead of becoming an
      // UnexpectedException.
      throw e;
    } catch (java.lang.Exception e) {
      // UnexpectedException is a RemoteException subtype, which keeps this method within its
      // throws clause for any checked exception it does not declare.
      throw new java.rmi.UnexpectedException("undeclared checked exception", e);
    }
  }
  
  // implementation of authenticate(String, String)
  public java.lang.String authenticate(java.lang.String $param_String_1, java.lang.String $param_String_2)
    throws java.lang.SecurityException, java.rmi.RemoteException
  {
    try {
      // SecurityException in the throws clause is a RuntimeException, so the first catch clause
      // already passes it through.
      java.lang.Object $result = ref.invoke(this, $method_authenticate_1, new java.lang.Object[] {$param_String_1, $param_String_2}, -3388743342204244461L);
      return ((java.lang.String) $result);
    } catch (java.lang.RuntimeException e) {
      throw e;
    } catch (java.rmi.RemoteException e) {
      throw e;
    } catch (java.lang.Exception e) {
      throw new java.rmi.UnexpectedException("undeclared checked exception", e);
    }
  }
  
  // implementation of getEJBHome()
  public javax.ejb.EJBHome getEJBHome()
    throws java.rmi.RemoteException
  {
    try {
      // A null argument array is passed for operations without parameters.
      java.lang.Object $result = ref.invoke(this, $method_getEJBHome_2, null, 3163754803894080547L);
      return ((javax.ejb.EJBHome) $result);
    } catch (java.lang.RuntimeException e) {
      throw e;
    } catch (java.rmi.RemoteException e) {
      throw e;
    } catch (java.lang.Exception e) {
      throw new java.rmi.UnexpectedException("undeclared checked exception", e);
    }
  }
  
  // implementation of getHandle()
  public javax.ejb.Handle getHandle()
    throws java.rmi.RemoteException
  {
    try {
      java.lang.Object $result = ref.invoke(this, $method_getHandle_3, null, -1299374689989208114L);
      return ((javax.ejb.Handle) $result);
    } catch (java.lang.RuntimeException e) {
      throw e;
    } catch (java.rmi.RemoteException e) {
      throw e;
    } catch (java.lang.Exception e) {
      throw new java.rmi.UnexpectedException("undeclared checked exception", e);
    }
  }
  
  // implementation of getPrimaryKey()
  public java.lang.Object getPrimaryKey()
    throws java.rmi.RemoteException
  {
    try {
      java.lang.Object $result = ref.invoke(this, $method_getPrimaryKey_4, null, 4840115071604865751L);
      // No cast is needed because the primary key is returned as Object.
      return $result;
    } catch (java.lang.RuntimeException e) {
      throw e;
    } catch (java.rmi.RemoteException e) {
      throw e;
    } catch (java.lang.Exception e) {
      throw new java.rmi.UnexpectedException("undeclared checked exception", e);
    }
  }
  
  // implementation of getRoles()
  public java.lang.String[] getRoles()
    throws java.rmi.RemoteException
  {
    try {
      java.lang.Object $result = ref.invoke(this, $method_getRoles_5, null, -4347175108565248576L);
      // A reply of any type other than String[] fails here with ClassCastException, which the
      // RuntimeException clause passes on.
      return ((java.lang.String[]) $result);
    } catch (java.lang.RuntimeException e) {
      throw e;
    } catch (java.rmi.RemoteException e) {
      throw e;
    } catch (java.lang.Exception e) {
      throw new java.rmi.UnexpectedException("undeclared checked exception", e);
    }
  }
  
  // implementation of getRoles(String)
  public java.lang.String[] getRoles(java.lang.String $param_String_1)
    throws java.rmi.RemoteException
  {
    try {
      java.lang.Object $result = ref.invoke(this, $method_getRoles_6, new java.lang.Object[] {$param_String_1}, 6196987728283181664L);
      return ((java.lang.String[]) $result);
    } catch (java.lang.RuntimeException e) {
      throw e;
    } catch (java.rmi.RemoteException e) {
      throw e;
    } catch (java.lang.Exception e) {
      throw new java.rmi.UnexpectedException("undeclared checked exception", e);
    }
  }
  
  // implementation of getUsers()
  public java.lang.String[] getUsers()
    throws java.rmi.RemoteException
  {
    try {
      java.lang.Object $result = ref.invoke(this, $method_getUsers_7, null, 3549044851388320877L);
      return ((java.lang.String[]) $result);
    } catch (java.lang.RuntimeException e) {
      throw e;
    } catch (java.rmi.RemoteException e) {
      throw e;
    } catch (java.lang.Exception e) {
      throw new java.rmi.UnexpectedException("undeclared checked exception", e);
    }
  }
  
  // implementation of getUsers(String)
  public java.lang.String[] getUsers(java.lang.String $param_String_1)
    throws java.rmi.RemoteException
  {
    try {
      java.lang.Object $result = ref.invoke(this, $method_getUsers_8, new java.lang.Object[] {$param_String_1}, 4741586785500268697L);
      return ((java.lang.String[]) $result);
    } catch (java.lang.RuntimeException e) {
      throw e;
    } catch (java.rmi.RemoteException e) {
      throw e;
    } catch (java.lang.Exception e) {
      throw new java.rmi.UnexpectedException("undeclared checked exception", e);
    }
  }
  
  // implementation of getUsersByRole()
  public java.util.Map getUsersByRole()
    throws java.rmi.RemoteException
  {
    try {
      java.lang.Object $result = ref.invoke(this, $method_getUsersByRole_9, null, 1086775743617503668L);
      return ((java.util.Map) $result);
    } catch (java.lang.RuntimeException e) {
      throw e;
    } catch (java.rmi.RemoteException e) {
      throw e;
    } catch (java.lang.Exception e) {
      throw new java.rmi.UnexpectedException("undeclared checked exception", e);
    }
  }
  
  // implementation of isIdentical(EJBObject)
  public boolean isIdentical(javax.ejb.EJBObject $param_EJBObject_1)
    throws java.rmi.RemoteException
  {
    try {
      java.lang.Object $result = ref.invoke(this, $method_isIdentical_10, new java.lang.Object[] {$param_EJBObject_1}, -5909123752501984271L);
      // The reply arrives boxed as a Boolean and is unboxed to match the primitive return type.
      return ((java.lang.Boolean) $result).booleanValue();
    } catch (java.lang.RuntimeException e) {
      throw e;
    } catch (java.rmi.RemoteException e) {
      throw e;
    } catch (java.lang.Exception e) {
      throw new java.rmi.UnexpectedException("undeclared checked exception", e);
    }
  }
  
  // implementation of remove()
  public void remove()
    throws java.rmi.RemoteException, javax.ejb.RemoveException
  {
    try {
      // The reply of a void operation is ignored.
      ref.invoke(this, $method_remove_11, null, -5013858639939630501L);
    } catch (java.lang.RuntimeException e) {
      throw e;
    } catch (java.rmi.RemoteException e) {
      throw e;
    } catch (javax.ejb.RemoveException e) {
      // RemoveException is declared by remove(), so it reaches the caller unchanged.
      throw e;
    } catch (java.lang.Exception e) {
      throw new java.rmi.UnexpectedException("undeclared checked exception", e);
    }
  }
}

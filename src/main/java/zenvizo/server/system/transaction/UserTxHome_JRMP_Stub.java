/*
 * Client-side RMI stub for the user-transaction home: each home method hands its reflected Method,
 * its arguments and a fixed long operation number to the RemoteRef, and returns the cast result.
 * Method objects are resolved once in the static initializer, with interface classes loaded lazily
 * and cached in static fields. Runtime exceptions and the declared checked exceptions pass through
 * unchanged; any other checked exception is wrapped in java.rmi.UnexpectedException.
 */
package zenvizo.server.system.transaction;

import java.lang.reflect.Method;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

import zenvizo.server.ObjectHandle;

public final class UserTxHome_JRMP_Stub
                   extends RemoteStub
                   implements UserTxHome, ObjectHandle, javax.ejb.EJBHome, java.rmi.Remote {
                /**
                 * Fixed serialization version; changing it makes stubs serialized under one value
                 * unreadable under the other.
                 */
                private static final long serialVersionUID = 2;
                
                /**
                 * Set only by the static initializer below, as are the other $method fields
                 * declared further down; none of them may get an initializer, since a field
                 * initializer placed after the static block would run later and overwrite the
                 * resolved Method.
                 */
                private static Method $method_create_0;
                
                /**
                 * Lazy caches for classes looked up by name; each is loaded on first use in the
                 * static block and reused by later lookups.
                 */
                static Class classObject;
                static Class classEJBHome;
                static Class classHandle;
                
                static {
                    try {
                        String s;
                        // The empty Class array selects the no-argument create declared by
                        // UserTxHome.
                        $method_create_0 = zenvizo.server.system.transaction.UserTxHome.class.getMethod(s="create", 
                                                                               new Class[] { });
                        // createFromHandleKey is resolved on ObjectHandle with a single Object
                        // parameter.
                        $method_createFromHandleKey_1 = zenvizo.server.ObjectHandle.class.getMethod(s="createFromHandleKey", 
                                                                               new Class[] { (classObject != null ? classObject :(classObject = classForName("java.lang.Object"))) });
                        $method_getEJBMetaData_2 = (classEJBHome != null ? classEJBHome :(classEJBHome = classForName("javax.ejb.EJBHome"))).
                            getMethod(s="getEJBMetaData", 
                                                                               new Class[] { });
                        $method_getHomeHandle_3 = (classEJBHome != null ? classEJBHome :(classEJBHome = classForName("javax.ejb.EJBHome"))).
                            getMethod(s="getHomeHandle", 
                                                                               new Class[] { });
                        // The two remove overloads are told apart only by parameter type, Object
                        // here and javax.ejb.Handle below, and each keeps its own Method and
                        // operation number.
                        $method_remove_4 = (classEJBHome != null ? classEJBHome :(classEJBHome = classForName("javax.ejb.EJBHome"))).
                            getMethod(s="remove", 
                                                                               new Class[] { (classObject != null ? classObject :(classObject = classForName("java.lang.Object"))) });
                        $method_remove_5 = (classEJBHome != null ? classEJBHome :(classEJBHome = classForName("javax.ejb.EJBHome"))).
                            getMethod(s="remove", 
                                                                               new Class[] { (classHandle != null ? classHandle :(classHandle = classForName("javax.ejb.Handle"))) });
                    } catch (NoSuchMethodException e) {
                        // A missing method turns into an Error during class initialization, so the
                        // stub class fails to initialize and cannot be used at all rather than
                        // failing on a later call.
                        throw new NoSuchMethodError(
                            "stub class initialization failed");
                    }
                }
                
                /**
                 * The RemoteRef reaches the exported home; RemoteStub keeps it in the inherited
                 * ref field used by every method.
                 */
                public UserTxHome_JRMP_Stub(RemoteRef ref) {
                    super(ref);
                }
                /**
                 * Converts a missing class into NoClassDefFoundError, an Error, so the failure
                 * escapes the NoSuchMethodException handler in the static block.
                 */
                static Class classForName(String className) {
                    try {
                        return Class.forName(className);
                    } catch (ClassNotFoundException x) {
                        throw new NoClassDefFoundError(x.getMessage());
                    }
                    
                }
                
                public zenvizo.server.system.transaction.UserTx create()
                    throws java.rmi.RemoteException, javax.ejb.CreateException
                {
                    try {
                        // The long argument identifies this operation to the remote side and must
                        // stay paired with this Method; null stands for no arguments.
                        return (zenvizo.server.system.transaction.UserTx)ref.invoke(this, $method_create_0, null, 3616436418214860936L);
                    } catch (RuntimeException e) {
                        throw e;
                    } catch (java.rmi.RemoteException e) {
                        throw e;
                    } catch (javax.ejb.CreateException e) {
                        throw e;
                    } catch (Exception e) {
                        // Only checked exceptions that create does not declare reach this branch.
                        throw new java.rmi.UnexpectedException("undeclared checked exception", e);
                    }
                }
                private static Method $method_createFromHandleKey_1;
                
                /**
                 * Sends the key as the only argument and casts the reply to EJBObject.
                 */
                public javax.ejb.EJBObject createFromHandleKey(Object $key)
                    throws java.rmi.RemoteException
                {
                    try {
                        return (javax.ejb.EJBObject)ref.invoke(this, $method_createFromHandleKey_1, new Object[] { $key }, -6910462528416958147L);
                    } catch (RuntimeException e) {
                        throw e;
                    } catch (java.rmi.RemoteException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new java.rmi.UnexpectedException("undeclared checked exception", e);
                    }
                }
                private static Method $method_getEJBMetaData_2;
                
                /**
                 * No-argument calls like this pass null as the argument array.
                 */
                public javax.ejb.EJBMetaData getEJBMetaData()
                    throws java.rmi.RemoteException
                {
                    try {
                        return (javax.ejb.EJBMetaData)ref.invoke(this, $method_getEJBMetaData_2, null, 6217030353865232067L);
                    } catch (RuntimeException e) {
                        throw e;
                    } catch (java.rmi.RemoteException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new java.rmi.UnexpectedException("undeclared checked exception", e);
                    }
                }
                private static Method $method_getHomeHandle_3;
                
                public javax.ejb.HomeHandle getHomeHandle()
                    throws java.rmi.RemoteException
                {
                    try {
                        return (javax.ejb.HomeHandle)ref.invoke(this, $method_getHomeHandle_3, null, -8748260460775500658L);
                    } catch (RuntimeException e) {
                        throw e;
                    } catch (java.rmi.RemoteException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new java.rmi.UnexpectedException("undeclared checked exception", e);
                    }
                }
                private static Method $method_remove_4;
                
                /**
                 * Besides runtime and remote failures, RemoveException passes through unchanged;
                 * other checked exceptions become UnexpectedException.
                 */
                public void remove(Object $key)
                    throws java.rmi.RemoteException, javax.ejb.RemoveException
                {
                    try {
                        ref.invoke(this, $method_remove_4, new Object[] { $key }, 4460578865329725433L);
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
                private static Method $method_remove_5;
                
                /**
                 * Same as the Object overload but bound to the Handle variant and its own
                 * operation number.
                 */
                public void remove(javax.ejb.Handle $key)
                    throws java.rmi.RemoteException, javax.ejb.RemoveException
                {
                    try {
                        ref.invoke(this, $method_remove_5, new Object[] { $key }, 1121126102706750000L);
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

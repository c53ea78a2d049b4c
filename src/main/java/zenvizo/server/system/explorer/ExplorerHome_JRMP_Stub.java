/*
 * Client-side RMI proxy for the Explorer home. Each method forwards its call through the RemoteRef
 * given to the constructor, naming the target by a reflected Method and a long hash, and casts the
 * returned Object to the declared type. The Method objects are looked up once, when the class is
 * initialized, and held in static fields shared by all instances. Unchecked exceptions and the
 * checked ones a method declares pass through, and any other checked exception is wrapped in
 * java.rmi.UnexpectedException.
 */
package zenvizo.server.system.explorer;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.RemoveException;

import zenvizo.server.ObjectHandle;

public final class ExplorerHome_JRMP_Stub extends RemoteStub implements ExplorerHome, ObjectHandle, javax.ejb.EJBHome, java.rmi.Remote {
     /**
      * A fixed serialization id, so a serialized stub is read back against this class without
      * relying on a computed default.
      */
     private static final long serialVersionUID = 2;

     /**
      * Each of these fields is filled once in the static initializer and only read afterwards, so
      * calls never repeat the reflective lookup.
      */
     private static java.lang.reflect.Method $method_create_0;
     private static java.lang.reflect.Method $method_createFromHandleKey_1;
     private static java.lang.reflect.Method $method_getEJBMetaData_2;
     private static java.lang.reflect.Method $method_getHomeHandle_3;
     private static java.lang.reflect.Method $method_remove_4;
     private static java.lang.reflect.Method $method_remove_5;

			/**
			 * Class objects are loaded on first use and then reused. For example, ejbHomeClass is
			 * loaded for getEJBMetaData and reused for getHomeHandle and both remove methods.
			 */
			static Class explorerHomeClass;
			static Class objectHandleClass;
			static Class objectClass;
			static Class ejbHomeClass;
			static Class handleClass;

     /**
      * RemoteStub keeps this RemoteRef as ref, which every forwarding method below uses.
      */
     public ExplorerHome_JRMP_Stub(RemoteRef ref) {
          super(ref);
     }

     static {
          try {
               $method_create_0 = (explorerHomeClass!=null?explorerHomeClass:(explorerHomeClass=loadClass("zenvizo.server.system.explorer.ExplorerHome"))).getMethod("create",new Class[]{ });
               $method_createFromHandleKey_1 = (objectHandleClass!=null?objectHandleClass:(objectHandleClass=loadClass("zenvizo.server.ObjectHandle"))).getMethod("createFromHandleKey",new Class[]{ objectClass!=null?objectClass:(objectClass=loadClass("java.lang.Object")) });
               $method_getEJBMetaData_2 = (ejbHomeClass!=null?ejbHomeClass:(ejbHomeClass=loadClass("javax.ejb.EJBHome"))).getMethod("getEJBMetaData",new Class[]{ });
               $method_getHomeHandle_3 = (ejbHomeClass!=null?ejbHomeClass:(ejbHomeClass=loadClass("javax.ejb.EJBHome"))).getMethod("getHomeHandle",new Class[]{ });
               // getMethod matches exact parameter types, which is how the two remove overloads
               // resolve to different Method objects: one taking Object, the other taking Handle.
               $method_remove_4 = (ejbHomeClass!=null?ejbHomeClass:(ejbHomeClass=loadClass("javax.ejb.EJBHome"))).getMethod("remove",new Class[]{ objectClass!=null?objectClass:(objectClass=loadClass("java.lang.Object")) });
               $method_remove_5 = (ejbHomeClass!=null?ejbHomeClass:(ejbHomeClass=loadClass("javax.ejb.EJBHome"))).getMethod("remove",new Class[]{ handleClass!=null?handleClass:(handleClass=loadClass("javax.ejb.Handle")) });
          } catch (NoSuchMethodException e) {
               // A missing method makes class initialization fail, so the stub cannot be used at
               // all rather than failing on each call.
               throw new NoSuchMethodError(
                    "stub class initialization failed");
          }
     }

			/**
			 * Turns ClassNotFoundException into NoClassDefFoundError, an Error. The static
			 * initializer catches only NoSuchMethodException, so this escapes and class loading
			 * fails.
			 */
			static Class loadClass(String name)
				{
					try
						{
							return Class.forName(name);
						} 
					catch (ClassNotFoundException e)
						{
							throw new NoClassDefFoundError(e.getMessage());
						}
				}
		
     // implementation of create()
     public zenvizo.server.system.explorer.Explorer create()
          throws java.rmi.RemoteException, javax.ejb.CreateException
     {
          try {
               // The long is the method hash that RemoteRef.invoke requires and must stay paired
               // with its Method. The null argument array means the call has no parameters.
               Object $result = ref.invoke(this, $method_create_0, null, 
-7250038573115739094L);
               return ((zenvizo.server.system.explorer.Explorer) $result);
          } catch (RuntimeException e) {
               throw e;
          } catch (java.rmi.RemoteException e) {
               throw e;
          } catch (javax.ejb.CreateException e) {
               throw e;
          } catch (Exception e) {
               throw new java.rmi.UnexpectedException(
                    "undeclared checked exception", e);
          }
     }

     // implementation of createFromHandleKey(Object)
     public javax.ejb.EJBObject createFromHandleKey(Object $param_Object_1)
          throws java.rmi.RemoteException
     {
          try {
               // The single parameter travels in a one-element array. If the server returns a
               // non-EJBObject, the cast throws ClassCastException, which the RuntimeException
               // clause rethrows as is.
               Object $result = ref.invoke(this, $method_createFromHandleKey_1,
                                           new Object[] {$param_Object_1}, 
-6910462528416958147L);
               return ((javax.ejb.EJBObject) $result);
          } catch (RuntimeException e) {
               throw e;
          } catch (java.rmi.RemoteException e) {
               throw e;
          } catch (Exception e) {
               throw new java.rmi.UnexpectedException(
                    "undeclared checked exception", e);
          }
     }

     // implementation of getEJBMetaData()
     public javax.ejb.EJBMetaData getEJBMetaData()
          throws java.rmi.RemoteException
     {
          try {
               Object $result = ref.invoke(this, $method_getEJBMetaData_2, null,
                                           6217030353865232067L);
               return ((javax.ejb.EJBMetaData) $result);
          } catch (RuntimeException e) {
               throw e;
          } catch (java.rmi.RemoteException e) {
               throw e;
          } catch (Exception e) {
               throw new java.rmi.UnexpectedException(
                    "undeclared checked exception", e);
          }
     }

     // implementation of getHomeHandle()
     public javax.ejb.HomeHandle getHomeHandle()
          throws java.rmi.RemoteException
     {
          try {
               Object $result = ref.invoke(this, $method_getHomeHandle_3, null, 
-8748260460775500658L);
               return ((javax.ejb.HomeHandle) $result);
          } catch (RuntimeException e) {
               throw e;
          } catch (java.rmi.RemoteException e) {
               throw e;
          } catch (Exception e) {
               throw new java.rmi.UnexpectedException(
                    "undeclared checked exception", e);
          }
     }

     // implementation of remove(Object)
     public void remove(Object $param_Object_1)
          throws java.rmi.RemoteException, javax.ejb.RemoveException
     {
          try {
               // No result is read for this void call, so only an exception reports a failure
               // back.
               ref.invoke(this, $method_remove_4, new Object[] {$param_Object_1}, 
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

     // implementation of remove(Handle)
     public void remove(javax.ejb.Handle $param_Handle_1)
          throws java.rmi.RemoteException, javax.ejb.RemoveException
     {
          try {
               // Same call shape as remove(Object), but bound to the Handle overload's Method and
               // its own hash.
               ref.invoke(this, $method_remove_5, new Object[] {$param_Handle_1},
1121126102706750000L);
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

}

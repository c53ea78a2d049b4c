/*
 * RMI client stub for DeploymentHome. Each method forwards to the RemoteRef with a reflected
 * Method and the fixed method hash that RemoteRef.invoke takes, then sorts the exceptions that
 * come back. The static initializer resolves all six Method objects once, when the class loads,
 * and caches each Class it loads in a static field so it is loaded only once. Runtime exceptions
 * and declared checked exceptions pass through unchanged; any other checked exception is wrapped
 * in UnexpectedException.
 */
package zenvizo.server.system.deploy;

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

public final class DeploymentHome_JRMP_Stub
extends RemoteStub
implements DeploymentHome, ObjectHandle, EJBHome, Remote {
   /**
    * Kept fixed because stubs are serialized when they cross RMI; changing it would stop instances
    * written with the old value from deserializing.
    */
   private static final long serialVersionUID = 2;
   private static Method methodCreate;
   private static Method methodCreateFromHandleKey;
   private static Method methodGetEJBMetaData;
   private static Method methodGetHomeHandle;
   private static Method methodRemoveObject;
   private static Method methodRemoveHandle;

   /**
    * Filled lazily by the null checks in the static block; for example, classEJBHome is loaded on
    * the first of its four uses and reused by the other three.
    */
   static Class classDeploymentHome;
   static Class classObjectHandle;
   static Class classObject;
   static Class classEJBHome;
   static Class classHandle;

   static {
      // A missing method makes class initialization fail with NoSuchMethodError, and a missing
      // class fails earlier with NoClassDefFoundError from loadClass, so a half-built stub class
      // can never be used.
      try {   
         methodCreate =
           (classDeploymentHome != null ? classDeploymentHome :
         (classDeploymentHome = loadClass("zenvizo.server.system.deploy.DeploymentHome"))
           ).getMethod("create", new Class[0]);
         // The lookup uses Object as the parameter type, so it finds createFromHandleKey(Object)
         // as ObjectHandle declares it.
         methodCreateFromHandleKey =
           (classObjectHandle != null ? classObjectHandle :
         (classObjectHandle = loadClass("zenvizo.server.ObjectHandle"))
           ).getMethod("createFromHandleKey", new Class[] {
           (classObject != null ? classObject :
         (classObject = loadClass("java.lang.Object"))) });
         methodGetEJBMetaData =
           (classEJBHome != null ? classEJBHome :
         (classEJBHome = loadClass("javax.ejb.EJBHome"))
           ).getMethod("getEJBMetaData", new Class[0]);
         methodGetHomeHandle =
           (classEJBHome != null ? classEJBHome :
         (classEJBHome = loadClass("javax.ejb.EJBHome"))
           ).getMethod("getHomeHandle", new Class[0]);
         // The two remove overloads are told apart only by parameter type, Object here and Handle
         // below, and each must match its stub method so the server runs the intended overload.
         methodRemoveObject =
           (classEJBHome != null ? classEJBHome :
         (classEJBHome = loadClass("javax.ejb.EJBHome"))
           ).getMethod("remove", new Class[] {
           (classObject != null ? classObject :
         (classObject = loadClass("java.lang.Object"))) });
         methodRemoveHandle =
           (classEJBHome != null ? classEJBHome :
         (classEJBHome = loadClass("javax.ejb.EJBHome"))
           ).getMethod("remove", new Class[] {
           (classHandle != null ? classHandle :
         (classHandle = loadClass("javax.ejb.Handle"))) });
      } catch (NoSuchMethodException e) {
         throw new NoSuchMethodError(
             "stub class initialization failed");
      }
   }
   public DeploymentHome_JRMP_Stub(RemoteRef ref) {
      super(ref);
   }

   /**
    * Turns the checked ClassNotFoundException into an Error, because a static initializer cannot
    * throw a checked exception.
    */
   static Class loadClass(String cn) {
      try {
         return Class.forName(cn);
      } catch (ClassNotFoundException x) {
         throw new NoClassDefFoundError(x.getMessage());
      }
   }
   public Deployment create()
   throws RemoteException, CreateException {
      try {
         // A null argument array stands for the no-argument create; the returned object is cast to
         // Deployment.
         return (Deployment)ref.invoke(this, methodCreate,
                                       null, -610857107689220031L);
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (CreateException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }
   /**
    * The key is sent as the single argument, so it must be serializable or remote for RMI to
    * marshal it.
    */
   public EJBObject createFromHandleKey(Object obj)
   throws RemoteException {
      try {
         return (EJBObject)ref.invoke(this, methodCreateFromHandleKey,
                                      new Object[] { obj }, -6910462528416958147L);
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }
   public EJBMetaData getEJBMetaData()
   throws RemoteException {
      try {
         return (EJBMetaData)ref.invoke(this, methodGetEJBMetaData,
                                        null, 6217030353865232067L);
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }
   public HomeHandle getHomeHandle()
   throws RemoteException {
      try {
         return (HomeHandle)ref.invoke(this, methodGetHomeHandle,
                                       null, -8748260460775500658L);
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }
   /**
    * Java picks between the two remove overloads by the static type at compile time, so a Handle
    * held in an Object variable is sent through this method and not the Handle one.
    */
   public void remove(Object obj)
   throws RemoteException, RemoveException {
      try {
         ref.invoke(this, methodRemoveObject, new Object[] { obj },
                    4460578865329725433L);
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (RemoveException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }
   /**
    * RemoveException is rethrown as declared; any other checked exception becomes
    * UnexpectedException.
    */
   public void remove(Handle obj)
   throws RemoteException, RemoveException {
      try {
         ref.invoke(this, methodRemoveHandle, new Object[] { obj },
                    1121126102706750000L);
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (RemoveException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }
}

/*
 * Client-side RMI proxy for WorkManagerHome that forwards each home method over the stub's remote
 * reference instead of running it locally. Once per class load, a static block looks up the
 * reflected Method for each of the six remote operations. It loads the declaring interfaces by
 * name and caches the Class objects in static fields. Every call passes its Method, an argument
 * array and a fixed long to RemoteRef.invoke, then casts the returned object to the declared type.
 * Runtime, remote and declared checked exceptions reach the caller unchanged, and any other
 * checked exception is wrapped in UnexpectedException.
 */
package zenvizo.server.system.bpm.work;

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

public final class WorkManagerHome_JRMP_Stub extends RemoteStub implements WorkManagerHome, ObjectHandle, EJBHome, Remote {

   /**
    * Fixes the serialized form's version, since a RemoteStub is serialized when it is passed
    * between JVMs.
    */
   private static final long serialVersionUID = 2;

   /**
    * Each Method is resolved against the interface that declares it; the two remove fields differ
    * only by parameter type, Object or Handle.
    */
   private static Method $method_create_0;
   private static Method $method_createFromHandleKey_1;
   private static Method $method_getEJBMetaData_2;
   private static Method $method_getHomeHandle_3;
   private static Method $method_remove_4;
   private static Method $method_remove_5;

   /**
    * Class cache filled lazily by the static block; each lookup below reuses the field once it is
    * set, so EJBHome is loaded only the first time it is needed.
    */
   static Class workManagerHomeClass;
   static Class objectHandleClass;
   static Class objectClass;
   static Class ejbHomeClass;
   static Class handleClass;

   static {
      try {
         Class cl0, cl1;
         cl0 = workManagerHomeClass;
         if (workManagerHomeClass == null) {
            cl0 = workManagerHomeClass = loadClass("zenvizo.server.system.bpm.work.WorkManagerHome");
         }
         $method_create_0 = cl0.getMethod("create");
         cl0 = objectHandleClass;
         if (objectHandleClass == null) {
            cl0 = objectHandleClass = loadClass("zenvizo.server.ObjectHandle");
         }
         cl1 = objectClass;
         if (objectClass == null) {
            cl1 = objectClass = loadClass("java.lang.Object");
         }
         // createFromHandleKey is looked up on ObjectHandle with one Object parameter, so it must
         // match that interface's signature exactly.
         $method_createFromHandleKey_1 = cl0.getMethod("createFromHandleKey", cl1);
         cl0 = ejbHomeClass;
         if (ejbHomeClass == null) {
            cl0 = ejbHomeClass = loadClass("javax.ejb.EJBHome");
         }
         $method_getEJBMetaData_2 = cl0.getMethod("getEJBMetaData");
         cl0 = ejbHomeClass;
         if (ejbHomeClass == null) {
            cl0 = ejbHomeClass = loadClass("javax.ejb.EJBHome");
         }
         $method_getHomeHandle_3 = cl0.getMethod("getHomeHandle");
         cl0 = ejbHomeClass;
         if (ejbHomeClass == null) {
            cl0 = ejbHomeClass = loadClass("javax.ejb.EJBHome");
         }
         cl1 = objectClass;
         if (objectClass == null) {
            cl1 = objectClass = loadClass("java.lang.Object");
         }
         $method_remove_4 = cl0.getMethod("remove", cl1);
         cl0 = ejbHomeClass;
         if (ejbHomeClass == null) {
            cl0 = ejbHomeClass = loadClass("javax.ejb.EJBHome");
         }
         cl1 = handleClass;
         if (handleClass == null) {
            cl1 = handleClass = loadClass("javax.ejb.Handle");
         }
         $method_remove_5 = cl0.getMethod("remove", cl1);
      } catch (NoSuchMethodException e) {
         // A missing method means the stub does not match the interfaces it serves, so class
         // initialization fails with an Error rather than a checked exception.
         throw new NoSuchMethodError("stub class initialization failed");
      }
   }

   /** Constructs a stub with the specified remote ref. */
   public WorkManagerHome_JRMP_Stub(RemoteRef ref) {
      super(ref);
   }

   /** Loads and returns the specified class. */
   static Class loadClass(String name) {
      try {
         // Uses Class.forName, so classes resolve through the loader of this stub class; a missing
         // class becomes NoClassDefFoundError.
         return Class.forName(name);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   /** Invokes the remote "create" method on the stub's remote ref. */
   public WorkManager create() throws RemoteException, CreateException {
      try {
         // No arguments are sent, so the array is null; a result that is not a WorkManager makes
         // the cast throw ClassCastException, which the RuntimeException branch rethrows.
         Object result = ref.invoke(this, $method_create_0, null, 6650471293724655160l);
         return (WorkManager) result;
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

   /** Invokes the remote "createFromHandleKey" method on the stub's remote ref. */
   public EJBObject createFromHandleKey(Object handleKey) throws RemoteException {
      try {
         // The handle key travels as the single element of the argument array.
         Object result = ref.invoke(this, $method_createFromHandleKey_1, new Object[] { handleKey }, -6910462528416958147l);
         return (EJBObject) result;
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   /** Invokes the remote "getEJBMetaData" method on the stub's remote ref. */
   public EJBMetaData getEJBMetaData() throws RemoteException {
      try {
         Object result = ref.invoke(this, $method_getEJBMetaData_2, null, 6217030353865232067l);
         return (EJBMetaData) result;
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   /** Invokes the remote "getHomeHandle" method on the stub's remote ref. */
   public HomeHandle getHomeHandle() throws RemoteException {
      try {
         Object result = ref.invoke(this, $method_getHomeHandle_3, null, -8748260460775500658l);
         return (HomeHandle) result;
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   /** Invokes the remote "remove" method on the stub's remote ref. */
   public void remove(Object primaryKey) throws RemoteException, RemoveException {
      try {
         // The result is discarded; success shows only as returning without an exception.
         ref.invoke(this, $method_remove_4, new Object[] { primaryKey }, 4460578865329725433l);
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

   /** Invokes the remote "remove" method on the stub's remote ref. */
   public void remove(Handle handle) throws RemoteException, RemoveException {
      try {
         // Same operation name as the Object overload but a distinct Method, so the Handle variant
         // is the one invoked.
         ref.invoke(this, $method_remove_5, new Object[] { handle }, 1121126102706750000l);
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

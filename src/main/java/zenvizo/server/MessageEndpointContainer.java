/*
 * Holds one message-driven bean instance, loaded through the bean jar's class loader, and runs
 * calls on it through execute(). execute() allows only one call at a time through the inExecution
 * flag. It runs setMessageDrivenContext and ejbCreate lazily on the first call that is not
 * ejbCreate, tracks the INITIAL, CREATED and REMOVED states, and brackets business methods with
 * setTransactionContext/endTransactionContext. Unchecked failures set discard, and errors reach
 * the caller as EJBException. The same object is the bean's MessageDrivenContext for rollback
 * queries and passes SessionSynchronization callbacks on to the bean.
 */
package zenvizo.server;

import java.io.InvalidObjectException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.security.Principal;
import java.util.EventObject;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.ejb.SessionSynchronization;
import javax.naming.Context;
import javax.transaction.Status;

import zenvizo.server.deploy.MessageDriven;
import zenvizo.server.deploy.runtime.RtMessageDriven;
import zenvizo.util.DebugTrace;

/** 
 * MessageDrivenBaen container. 
 */
public class MessageEndpointContainer 
   extends BeanContainer 
   implements MessageDrivenContext, SessionSynchronization
{      
   /** Message driven context set */
   transient boolean contextSet = false;
   
   /** Default constructor */
   public MessageEndpointContainer()
   {
   }
   
   /** Creates an MDB container */
   MessageEndpointContainer(RtMessageDriven rtso) throws Exception 
   {
      // Loads and instantiates the bean class named in the descriptor; any loading or
      // instantiation failure propagates from this constructor.
      setRtServerObject(rtso);
      MessageDriven mdb = (MessageDriven)rtso.getServerObject();
      target = mdb.getJar().getClassLoader().loadClass(mdb.getEjbClass()).newInstance();
      sessionIdentity = "R";
   }
   
   /** Server bean execution */
   public Object execute(String ms, Method method, Object[] params, ExecutionContext ctx) 
      throws Exception 
   {
      DebugTrace.time("MessageEndpointContainer-execute");
      
      // The counter and the busy flag are checked and set under the monitor, so a concurrent
      // second call fails at once with EJBException instead of waiting. The exit paths below clear
      // inExecution before they return or throw.
      synchronized(this)
      {
         executions++;
         if (inExecution)
         {
            throw new EJBException("Concurrent execution not allowed");
         }
         inExecution = true;
      }
      
      methodSign = ms;
      setExecutionContext(ctx);
      
      // Once in life token
      Method create = null;
      
      // On the first call that is not ejbCreate, the container creates the bean itself: it sets
      // the context, invokes the descriptor's create method, and moves to CREATED. For example, a
      // first onMessage call runs setMessageDrivenContext, then ejbCreate, then onMessage.
      try 
      {
         // Once only create
         if (state == INITIAL && !methodSign.startsWith("ejbCreate"))                  
         {                                                                                  
            // An ejbRemove arriving before any creation only marks the bean REMOVED and returns
            // null, with no bean callback.
            if (methodSign.startsWith("ejbRemove")) 
            {                                                                               
               // ejbRemove as the first method - set state & do nothing                    
               state = REMOVED;                                                       
               inExecution = false;
               return null;                                                                 
            } 
            // methodType records which callback is running while the bean executes it.
            methodType = MET_SESSION_CONTEXT;
            ((MessageDrivenBean)target).setMessageDrivenContext(this);
            contextSet = true;
            methodType = MET_EJB_CREATE;
            create = ((MessageDriven)application).getCreateMethod();
            if (create == null)
            {
               throw new NoSuchMethodException("ejbCreate()");
            }
            create.invoke(target, (Object[])null);
            state = CREATED;                                                           
         } 
      } 
      catch (InvocationTargetException itx)
      {
         // Exceptions thrown by ejbCreate mark the instance for discard, and throwRightException
         // then reports the cause.
         discard = true;
         inExecution = false;
         throwRightException(itx.getTargetException(), create);
      } 
      catch (IllegalArgumentException iax)
      {
         discard = true;
         inExecution = false;
         throw new EJBException(new InvalidObjectException(iax.getMessage()));
      } 
      catch (IllegalAccessException iaex)
      {
         discard = true;
         inExecution = false;
         throw new EJBException(iaex);
      }
      catch (Throwable th)
      {
         // For other throwables the instance is kept only when the create method ran and isChecked
         // accepts the throwable for it; a failure before create was chosen always discards.
         if (create != null)
         {
            if (!isChecked(th, create))
            {
               discard = true;
            }
         }
         else
         {
            discard = true;
         }
         inExecution = false;
         
         if (th instanceof Exception)
         {
            throw new EJBException((Exception)th);
         }
         else
         {
            throw new EJBException(th.toString());
         }
      }
      
      // startListener is notified after the create phase, before the REMOVED check rejects the
      // call.
      if (startListener != null)
      {
         startListener.started(new EventObject(this));
      }
      
      // A removed bean (state REMOVED) rejects every later call.
      if (state == REMOVED)
      {
         inExecution = false;
         throw new NoSuchObjectException(name);
      }

      execContext.setObjectHandler(getObjectHandler());
      
      methodType = 0;
 
      // The ejbRemove call itself still runs, but it moves the bean to state REMOVED first.
      if (methodSign.startsWith("ejbRemove")) 
      {                                                                               
         state = REMOVED;
         methodType = MET_EJB_REMOVE;
      }
      
      // When the bean is being created by an explicit ejbCreate call, the context has not been set
      // yet, so it is set here before that ejbCreate runs.
      if (!contextSet)
      {
         methodType = MET_SESSION_CONTEXT;
         ((MessageDrivenBean)target).setMessageDrivenContext(this);
         contextSet = true;
         methodType = 0;
      }
      
      if (methodSign.startsWith("ejbCreate")) 
      {
         // ejbCreate is accepted only before the bean reaches state CREATED.
         if (state == CREATED) // only once
         {
            inExecution = false;
            throw new EJBException(new IllegalStateException("created"));
         }
         // Marks an explicit ejbCreate, which the state = CREATED step at the end of this method
         // relies on.
         methodType = MET_EJB_CREATE;
      }
      
      boolean transactionCtx = false;
      // Only business calls, where methodType is still 0, get a transaction context; ejbCreate and
      // ejbRemove run without one.
      if (methodType == 0) 
      {
         DebugTrace.time("MessageEndpointContainer-setTransactionContext");
         methodType = MET_BUSINESS;
         try 
         {
            setTransactionContext(method);
            transactionCtx = true;
         }
         catch (Exception x)
         {
            inExecution = false;
            throw x;
         }
      }         
         
      Object ret = null;
      DebugTrace.time("MessageEndpointContainer-invoke");
      try
      {
         // Invokes the requested method on the bean; for lifecycle calls this is the ejbCreate or
         // ejbRemove method that was passed in.
         ret = method.invoke(target, params);
      }
      catch (InvocationTargetException itx)
      {
         // Each failure path ends an open transaction context, passing the cause, before the
         // exception is reported.
         inExecution = false;
         if (transactionCtx)
         {
            endTransactionContext(method, itx.getTargetException());
         }
         throwRightException(itx.getTargetException(), method);
      }
      catch (IllegalArgumentException iax)
      {
         inExecution = false;
         if (transactionCtx)
         {
            endTransactionContext(method, iax);
         }
         discard = true;
         throw new EJBException(new InvalidObjectException(iax.getMessage()));
      }
      catch (IllegalAccessException iaex)
      {
         inExecution = false;
         if (transactionCtx)
         {
            endTransactionContext(method, iaex);
         }
         discard = true;
         throw new EJBException(iaex);
      }
      catch (Throwable th)
      {
         inExecution = false;
         if (transactionCtx)
         {
            endTransactionContext(method, th);
         }
         // Only throwables that isChecked accepts for this method keep the instance; all others
         // set discard.
         if (!isChecked(th, method))
         {
            discard = true;
         }
         
         if (th instanceof Exception)
         {
            throw new EJBException((Exception)th);
         }
         else
         {
            throw new EJBException(th.toString());
         }
      }
      if (transactionCtx)
      {
         DebugTrace.time("MessageEndpointContainer-endTransactionContext");
         endTransactionContext(method, null);
      }           
      // Only an explicit ejbCreate that returned normally moves the bean to CREATED.
      if (methodType == MET_EJB_CREATE) 
      {                                                                               
         state = CREATED;                                                        
      }                                                                               
    
      // unlock & wake up
      inExecution = false;    
      
      return ret;
   }
   
   /** Get the bean instance */
   MessageDrivenBean getBean()
   {
      return (MessageDrivenBean)target;
   }
   
   /** @see javax.ejb.EJBContext#getCallerPrincipal()  */
   public Principal getCallerPrincipal() 
   {
      // No caller identity is tracked for message-driven calls, so the principal and home are null
      // and isCallerInRole is always false.
      return null;
   }

   /** @see javax.ejb.EJBContext#getEJBHome() */
   public EJBHome getEJBHome() 
   {
      return null;
   }

   /** @see javax.ejb.EJBContext#isCallerInRole(java.lang.String) */
   public boolean isCallerInRole(String roleName) 
   {
      return false;
   }

   /** @see javax.ejb.EJBContext#setRollbackOnly() */
   public void setRollbackOnly() throws IllegalStateException 
   {
      if (currentTx == null)
      {
         throw new IllegalStateException("No transaction context");
      }
      // setRollbackOnly is rejected with no transaction, with transType TX_BEAN, or with transaction
      // attribute TX_SUPPORTS.
      if (transType == TX_BEAN)
      {
         throw new IllegalStateException("Bean transaction type");
      }
      if (getTransAttribute(methodSign) == TX_SUPPORTS)
      {
         throw new IllegalStateException("Supports transaction attribute");
      }
      try
      {
         // Marks the current transaction for rollback only; any provider failure is rethrown as
         // IllegalStateException.
         currentTx.setRollbackOnly();
      }
      catch (Exception x)
      {
         throw new IllegalStateException(x.toString());
      }
   }

   /** @see javax.ejb.EJBContext#getRollbackOnly() */
   public boolean getRollbackOnly() throws IllegalStateException 
   {      
      if (currentTx == null)
      {
         throw new IllegalStateException("No transaction context");
      }
      if (transType == TX_BEAN)
      {
         throw new IllegalStateException("Bean transaction type");
      }
      if (getTransAttribute(methodSign) == TX_SUPPORTS)
      {
         throw new IllegalStateException("Supports transaction attribute");
      }
      try
      {
         // True only for STATUS_MARKED_ROLLBACK; any other status, including one that has already
         // rolled back, reports false.
         return (currentTx.getStatus() == Status.STATUS_MARKED_ROLLBACK);
      }
      catch (Exception x)
      {
         throw new IllegalStateException(x.toString());
      }
   }
   
   /** @see #setSessionSynchronization() */
   public void afterBegin() throws EJBException, RemoteException 
   {
      // methodType is updated before the call is passed on, and the bean must implement
      // SessionSynchronization or the cast fails.
      methodType = MET_AFTER_BEGIN;
      ((SessionSynchronization)target).afterBegin();
   }

   /**  @see #setSessionSynchronization() */
   public void beforeCompletion() throws EJBException, RemoteException 
   {
      // Completion may run on a non-application thread. There, the bean's naming environment is
      // installed for the bean callback, and unset after it.
      Context environment = null;
      if (!isApplicationThread())
      {
         environment = manager.getEnvironment(rtServerObject);
      }
      methodType = MET_BEFORE_COMPLETION;
      try
      {
         ((SessionSynchronization)target).beforeCompletion();
      }
      finally
      {
         if (environment != null)
         {
            // The environment is unset in finally, so a failing beforeCompletion does not leave
            // the bean's naming environment installed on the thread.
            manager.unsetEnvironment();
         }
      }
   }

   /**  @see #setSessionSynchronization() */
   public void afterCompletion(boolean commited) throws EJBException, RemoteException 
   {
      // Passes the commit outcome on to the bean unchanged after marking the phase.
      methodType = MET_AFTER_COMPLETION;
      ((SessionSynchronization)target).afterCompletion(commited);
   }

}

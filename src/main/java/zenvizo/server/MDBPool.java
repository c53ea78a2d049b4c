/*
 * Pools message-driven bean containers and serves as the JMS ServerSessionPool behind a connection
 * consumer on a queue or topic. The constructor derives the acknowledge mode, the transacted flag,
 * durability, the selector and the consumer batch size from the deployment. enable() then opens
 * the connection and resolves the destination through initialize(), and registers this pool with a
 * connection consumer. When the provider calls getServerSession(), the pool looks up a container
 * through the inherited getSession(); matchSession() hands out the first idle container and
 * startSession() builds a new one, with its own JMS session and MDBExecution listener. Container
 * state events return through stateChanged(), and disable() and destroy() stop delivery, drain
 * busy containers and drop instances.
 */
package zenvizo.server;

import java.io.PrintWriter;
import java.rmi.NoSuchObjectException;
import java.util.Iterator;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.ResourceAllocationException;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;

import zenvizo.jms.Delegate;
import zenvizo.jms.FSQueueConnectionFactory;
import zenvizo.jms.FSTopicConnectionFactory;
import zenvizo.manager.StateEvent;
import zenvizo.server.deploy.MessageDriven;
import zenvizo.server.deploy.runtime.ResourcePrincipal;
import zenvizo.server.deploy.runtime.RtMessageDriven;
import zenvizo.server.deploy.runtime.RtServerObject;
import zenvizo.server.deploy.runtime.User;
import zenvizo.server.log.ServerTrace;
import zenvizo.util.ClassVersion;
import zenvizo.util.LogRecord;

import tyrex.concurrency.LockMode;
import tyrex.concurrency.LockNotHeldException;
import tyrex.concurrency.LockSet;

/** 
 * MDBs pool. Bean pooling corresponds to activation/deactivation 
 * (setMessageDrivenContext/unsetMessageDrivenContext) of container 
 * not to pool in/out semantics. So the pool is composed of one single list
 * which contains both active (setMessageDrivenContext/unsetMessageDrivenContext) 
 * elements. 
 */ 
@ClassVersion(
date="30/06/2009",
reason="If the destination is not found, (process deployment, first phase), the connection is now closed so second phase succeeds."
)
public class MDBPool extends ServerPool implements ServerSessionPool
{
   /**
    * Fully qualified class names compared with the runtime class of the resolved connection
    * factory in initialize(); a match only counts when the credentials came from the system group
    * (admin non-null), and then the fixed credentials assigned there replace them.
    */
   public static final String MQSeriesQF = "com.ibm.mq.jms.MQQueueConnectionFactory";
   public static final String MQSeriesTF = "com.ibm.mq.jms.MQTopicConnectionFactory";
   
   /** MDB name */
   String name;
   
   /** Destination connection */
   Connection connection;
   
   /** Topic/Queue */
   Destination destination;
   
   /** Message driven bean */
   RtMessageDriven rtMessageDriven;
   
   /** Message selector */
   String messageSelector;
   
   /** Durable subscription */
   boolean durable;
    
   /** MDB user name */
   String user;
   
   /** MDB password */
   String pass;
   
   /** Log writer */
   PrintWriter logWriter;
    
   /** Message acknownledge */
   int ackMode = Session.AUTO_ACKNOWLEDGE;
   
   /** Auto acknowledge */
   boolean autoAck;
   
   /** Transacted session */
   boolean transacted;
   
   /** Enabled */
   boolean enabled;
   
   /** Max pending messages count */
   int maxMessages = 16;
   
   /** Line end */
   String newLine = System.getProperty("line.separator");
   
   /** Server is in shutdown */
   boolean destroying;
      
   /** Connection consummer */
   ConnectionConsumer consummer;
   
   /** JEEFS Direct access queue/topic */
   boolean jeefs;
 
   /**
    * Reads the deployment settings once; the connection is not opened here, that waits for
    * enable(). maxMessages takes the bean's max instances only when that is positive, so 0 or a
    * negative value keeps 16. The credentials later given to each execution context are the
    * manager's generic "mdb" user and password, not the resource principal used for the
    * connection.
    */
   MDBPool(Manager mgr, RtMessageDriven md) 
   {
      super(mgr);
      setRtServerObject(md);
      rtMessageDriven = md;
      name = rtMessageDriven.getJndiName();
      
      int mm = rtMessageDriven.getMaxInstances();
      if (mm > 0)
      {
         maxMessages = mm;
      }
      
      MessageDriven bean = (MessageDriven)md.getServerObject();
      // A missing destination descriptor shows up as a NullPointerException, which leaves durable
      // false and so selects a non-durable topic subscription; durable is true only for the exact
      // string "Durable".
      try 
      {
         durable = "Durable".equals(bean.getMessageDrivenDestination().getSubscriptionDurability());
      } 
      catch (NullPointerException npx) 
      {
      }
      
      messageSelector = bean.getMessageSelector();
      
      // The onMessage transaction attribute decides first, then the descriptor's acknowledge mode.
      // Required with no ack gives a transacted session with CLIENT_ACKNOWLEDGE. Required with
      // Client-acknowledge gives a non-transacted session with CLIENT_ACKNOWLEDGE. Outside
      // Required, Dups-ok-acknowledge gives DUPS_OK_ACKNOWLEDGE with autoAck true, and an
      // unmatched or null ack keeps AUTO_ACKNOWLEDGE with autoAck false.
      String transAttr = rtMessageDriven.getTransAttribute("Remote.onMessage(javax.jms.Message)");
      String ack = bean.getAcknowledgeMode();
      if ("Required".equals(transAttr))
      {
         transacted = true;
         ackMode = Session.CLIENT_ACKNOWLEDGE;
         if ("Client-acknowledge".equals(ack))
         {
            transacted = false;
         }
      }
      else if ("Auto-acknowledge".equals(ack))
      {
         ackMode = Session.AUTO_ACKNOWLEDGE;
         autoAck = true;
      }
      else if ("Dups-ok-acknowledge".equals(ack))
      {
         ackMode = Session.DUPS_OK_ACKNOWLEDGE;
         autoAck = true;
      } 
      else if ("Client-acknowledge".equals(ack))
      {
         ackMode = Session.CLIENT_ACKNOWLEDGE;
      } 
      user = mgr.getGenericUser("mdb");
      pass = mgr.getGenericPassword("mdb");
      logWriter = mgr.getLogWriter();
   }  
   
   /** Enable */
   void enable() throws JMSException
   {
      // initialize() does nothing when a connection already exists, so re-enabling after disable()
      // reuses it; if it throws, the exception propagates and enabled stays false.
      initialize();
      if (connection instanceof QueueConnection)
      {
         // The pool itself is passed as the ServerSessionPool, and maxMessages caps how many
         // messages the provider may assign to one server session at a time.
         consummer = ((QueueConnection)connection).createConnectionConsumer
            ((Queue)destination, messageSelector, this, maxMessages);        
         // Delivery starts only after the consumer is registered, so no message arrives before the
         // pool can hand out sessions.
         connection.start();
      } 
      else if (connection instanceof TopicConnection)
      {
         if (durable)
         {
            // A durable subscription is identified by client ID plus subscription name, and both
            // use the bean's JNDI name. The ID is set only when it differs, because JMS rejects
            // setClientID with IllegalStateException on a connection that has already been used,
            // as happens after disable()/enable().
            if (!name.equals(connection.getClientID()))
            {
               connection.setClientID(name);
            }
            consummer = ((TopicConnection)connection).createDurableConnectionConsumer
               ((Topic)destination, name, messageSelector, this, maxMessages);
         }
         else
         {
            consummer = ((TopicConnection)connection).
               createConnectionConsumer((Topic)destination, messageSelector, this, maxMessages);
         }
         connection.start();
      }
      enabled = true;
   }
   
   /** Disable. can be blocked by transaction commit (Beware of deadlock caution!) */
   void disable() throws JMSException 
   {
      if (enabled)
      {
         // Stopping the connection first prevents new deliveries while the in-use containers are
         // drained below.
         connection.stop();

         // Every configuration write lock held by this thread is released and counted, so
         // in-flight containers are not blocked on a lock this thread holds while it waits. For
         // example, a thread holding the write lock twice unlocks twice, the third unlock throws
         // LockNotHeldException, the wait runs, and then the lock is taken twice again.
         LockSet configLock = manager.getLock("config");          
         int nlocks = 0;
         try
         {
            // Release every write lock held on the configuration, counting them
            for (;;)
            {
               configLock.unlock(LockMode.Write);
               manager.traceUnlock(LockMode.Write);
               nlocks++;
            }
         }
         catch (LockNotHeldException x)
         {
            // The loop rechecks the used list every 500 ms even without a notify; wait() releases
            // the pool monitor while it sleeps.
            synchronized (this)
            {
               while (used.size() > 0)
               {
                  try
                  {
                     this.wait(500);
                  }
                  catch (Exception x1)
                  {
                  }
               }
            }
            // Reacquires exactly the number of write locks released above, so the caller's lock
            // depth is restored.
            for (int i = 0; i < nlocks; i++)
            {
               configLock.lock(LockMode.Write);
               manager.traceLock(LockMode.Write);
            }
            
            // The consumer is closed only after no container is in use; the connection stays open
            // for a later enable().
            consummer.close();
         }
      }
      // Also reached when the pool was never enabled, so calling disable() twice is harmless.
      enabled = false;
   }
   
   /** Is enabled */
   public boolean isEnabled()
   {
      return enabled;
   }
   
   /** 
    * Enterprise container call.
    * @return MDBExecution MDB Execution context.
    */
   public ServerSession getServerSession() throws JMSException
   {
      // The start time is kept so that a failure record can report how many milliseconds the call
      // waited.
      long reqTime = System.currentTimeMillis();
      try
      {
         // The pool's RtMessageDriven goes in args[0]; startSession() recognises that type as the
         // call made here.
         Object[] args = new Object[1];
         args[0] = rtMessageDriven;

         StringBuffer sb = null;
         // serverTrace is fetched lazily from the manager, here and in the other entry points.
         if (serverTrace == null)
         {
            serverTrace = manager.getServerTrace();
         }
         if (serverTrace.isEnabled(ServerTrace.TRACE_MANAGER))
         {
            sb = new StringBuffer("\t<name>"); 
            sb.append(name).append("</name>").append(newLine);
            sb.append("\t<protocol>mdb</protocol>").append(newLine);
         }
          
         // The cast relies on pool entries being the MDBContainer objects that startSession()
         // creates.
         MDBContainer container = 
            (MDBContainer)getSession(args);
         if (sb != null)
         {
            if (container != null)
            {
               sb.append("\t<mdb>").append(container.toString());
               sb.append("</mdb>").append(newLine);
            }
            else
            {
               sb.append("\t<mdb></mdb>").append(newLine);
            }
            serverTrace.trace("manager-getsession", sb.toString());
         }
         // A null container becomes NoSuchObjectException, which the catch below turns into a
         // logged error and a null return.
         if (container == null) 
         {
            throw new NoSuchObjectException(name);
         }
         // The MDBExecution bound to the container in startSession() is what the provider receives
         // as the ServerSession.
         return container.getExecution();
      }
      catch (Throwable th)
      {
         // Any failure is printed and logged as container.call-error with the bean name, type mdb
         // and elapsed milliseconds. The extra fields are added only when the name field is
         // accepted, and the method returns null rather than throwing.
         th.printStackTrace();
         LogRecord logRecord = manager.getLogRecord();
         if (logRecord.fill("error", "container.call-error"))
         {
            logRecord.setError(th);
            if (logRecord.addField("name", name))
            {
               logRecord.addField("type", "mdb");
               logRecord.addField("waited", Long.toString(System.currentTimeMillis() - reqTime));
            }
            logWriter.print(logRecord);
            logWriter.flush();
         }
      }
      return null;
   }
      
   /** 
    * Find an MDB container in pool that matches the specified arguments 
    * (message object id). 
    */
   public Object matchSession(Object[] args) throws Exception 
   {
      if (serverTrace == null)
      {
         serverTrace = manager.getServerTrace();
      }
      StringBuffer trace = null;
      if (serverTrace.isEnabled(ServerTrace.TRACE_POOLS))
      {
         trace = new StringBuffer("\t<pool>");
         trace.append(name).append("</pool>").append(newLine);
         trace.append("\t<match-type>mdb</match-type>").append(newLine);
      }
      
      // args is not inspected; the first idle container is the match.
      Object sess = getFirstAvailable(); 
      if (sess != null)
      {
         if (trace != null)
         {
            trace.append("\t<available>").append(sess.toString()).append("</available>").append(newLine);
            trace.append("\t<found>").append(sess.toString()).append("</found>").append(newLine);
            serverTrace.trace("mdb-pool", trace.toString());
         }
         
         Container con = (Container)sess;
         // Resets the context's execution id to the container's own id before the container is
         // handed out again.
         con.getExecutionContext().setExecutionId(con.getExecutionId());
         return sess;
      }
      if (trace != null)
      {
         trace.append("\t<found></found>").append(newLine);
         serverTrace.trace("mdb-pool", trace.toString());
      }
      return null;
   }
   
   /** 
    * Create a new MDB container. 
    * Starts the MDBContainer and bind to it an MDBExecution instance.
    */
   public Object startSession(String id, Object[] args) throws Exception 
   {
      // Create a session
      Session sess = null;
      // Each container gets its own JMS session built from the pool's transacted flag and ackMode.
      // When the factory was a direct-access one (jeefs), the session comes from Delegate instead
      // of the connection. A connection of neither type leaves sess null.
      if (connection instanceof QueueConnection)
      {
         if (jeefs)
         {
            sess = Delegate.createMDBQueueSession(transacted, ackMode);
         }
         else
         {
            sess = ((QueueConnection)connection).createQueueSession(transacted, ackMode);
         }
      }
      else if (connection instanceof TopicConnection)
      {
         if (jeefs)
         {
            sess = Delegate.createMDBTopicSession(transacted, ackMode);
         }
         else
         {
            sess = ((TopicConnection)connection).createTopicSession(transacted, ackMode);
         }
      }
      
      RtMessageDriven rtso = null;
      // When the call comes from getServerSession(), args[0] is the pool's RtMessageDriven;
      // otherwise the runtime object is read from args[3], so that caller must pass at least four
      // entries.
      if (args[0] instanceof RtMessageDriven)
      {
         // At ejbCreate time
         rtso = (RtMessageDriven)args[0];
      }
      else
      {
         // At onMessage time
         rtso = (RtMessageDriven)args[3];
      }
      
      // The runtime object chosen above receives the pool's autoAck flag before the container is
      // built around it.
      rtso.setAutoAck(autoAck);
      
      // Create a container
      MDBContainer ct = new MDBContainer(rtso, transacted);
      // The context always names the pool's rtMessageDriven and the generic mdb credentials, even
      // when rtso came from args[3].
      ExecutionContext context = new ExecutionContext();
      context.setUserName(user);
      context.setPassword(pass);
      context.setRtServerObject(rtMessageDriven);
      context.setProtocol("mdb");
      context.setExecutionId(ct.getExecutionId());
      ct.setExecutionContext(context);
      // The pool registers as the container's listener, so its state events reach stateChanged().
      ct.addStateChangedListener(this);
      
      // Associate an MDB execution
      MDBExecution exec = new MDBExecution(rtso, sess, ct);
      // The new MDBExecution becomes the session's message listener, which ties the messages
      // delivered to this session to this container.
      sess.setMessageListener(exec);

      if (serverTrace == null)
      {
         serverTrace = manager.getServerTrace();
      }
      if (serverTrace.isEnabled(ServerTrace.TRACE_POOLS))
      {
         StringBuffer trace = new StringBuffer("\t<pool>");
         trace.append(this.toString()).append("</pool>").append(newLine);
         trace.append("\t<start>").append(name).append("</start>").append(newLine);
         trace.append("\t<started>").append(ct.toString()).append("</started>").append(newLine);
         trace.append("\t<type>mdb</type>").append(newLine);
         serverTrace.trace("mdb-pool", trace.toString());
      }
      return ct; 
   }
   
   /** Call parent method and additionally close resources */
   protected void setAvailable(Object o, int to)
   {
      // After the parent takes the object back, a pool that is empty with removeWhenEmpty set
      // closes and drops its connection. Because initialize() tests for a null connection, the
      // next enable() opens a fresh one.
      super.setAvailable(o, to);
      if (current == 0 && removeWhenEmpty)
      {
         try
         {
            connection.close();
         }
         catch (Throwable x)
         {
            x.printStackTrace();
         }
         connection = null;
      }
   }
   
   /** Call parent method and additionally close resources */
   public synchronized boolean remove(Object o)
   {
      // Same empty-pool close as setAvailable(), but close failures are silently ignored here
      // instead of printed.
      boolean ok = super.remove(o);
      if (current == 0 && removeWhenEmpty)
      {
         try
         {
            connection.close();
         }
         catch (Throwable x)
         {
         }
         connection = null;
      }
      return ok;
   }
      
   /** Destroy method. Stops the container and releases resources. */
   public void destroy(Object o)
   {
      // An execution that has already quit returns at once, so destroying the same container twice
      // does nothing the second time.
      MDBContainer ct = (MDBContainer)o;
      MDBExecution exec = ct.getExecution();
      if (exec.isQuitted())
      {
         return; // the container is already quitted
      }
      
      if (serverTrace.isEnabled(ServerTrace.TRACE_POOLS))
      {
         StringBuffer trace = new StringBuffer("\t<pool>");
         trace.append(name).append("</pool>").append(newLine);
         trace.append("\t<destroy>").append(o.toString()).append("</destroy>").append(newLine);
         trace.append("\t<type>mdb</type>").append(newLine);
         serverTrace.trace("mdb-pool", trace.toString());
      }
      
      // The execution is quit first. ejbRemove() then runs only if its container still exists and
      // is not removed, after which execution and container are unlinked so the pair cannot be
      // reused.
      exec.quit();
      if (exec.container != null && !exec.container.isRemoved())
      {
         exec.execute("ejbRemove()", null);
         exec.container = null;
         ct.setExecution(null);
      }
      
      // Unless the container's state change is already 2 or 3, the pool listener gets an event
      // with id 2, the same id stateChanged() uses for a container that must stop.
      if (ct.getStateChange() != 3 && 
         ct.getStateChange() != 2)
      {
         if (listener != null)
         {
            StateEvent evt = new StateEvent(2, o);
            listener.poolStateChanged(evt);
         }
      }
   }
   
   /** State change handler. Sets the state associated with container events */
   public void stateChanged(StateEvent evt)
   {
      if (serverTrace == null)
      {
         serverTrace = manager.getServerTrace();
      }
      if (serverTrace.isEnabled(ServerTrace.TRACE_POOLS))
      {
         StringBuffer trace = new StringBuffer("\t<pool>");
         trace.append(name).append("</pool>").append(newLine);
         trace.append("\t<state-changed>").append(StateEvent.idName[evt.getId()]).append("</state-changed>").append(newLine);
         trace.append("\t<source>").append(evt.getSource().toString()).append("</source>").append(newLine);
         serverTrace.trace("mdb-pool", trace.toString());
      }
      
      // An id 1 event from a container whose getMustStop() is true is rewritten to id 2 before
      // handling.
      if (evt.getId() == 1)
      {
         if (((Container)evt.getSource()).getMustStop())
         {
            evt.setId(2); 
         }
      }
      
      // While destroy() runs, the parent's handling is skipped: the reporting container is removed
      // and destroyed at once instead of going back to the pool.
      if (!destroying)
      {
         super.stateChanged(evt);
      }
      else
      {
         remove(evt.getSource());
         destroy(evt.getSource());
      }
   } 
   
   /**
    * Opens the connection and resolves the destination at most once. The work is synchronized on
    * the pool and guarded by connection == null. Credentials come from the bean's resource
    * principal when one exists, otherwise from the first member of the system group.
    */
   private void initialize() throws JMSException
   {
      synchronized (this)
      {
         if (connection == null)
         {
            ResourcePrincipal rp = rtMessageDriven.getResourcePrincipal();
            
            // Connection with the resource principal
            String user = null;
            String pass = null;
            String[] admin = null;
            if (rp != null)
            {
               user = rp.getUser();
               pass = rp.getPassword();
               if (pass != null)
               {
                  try 
                  {
                     // If decryption fails, the password is used exactly as stored.
                     pass = new User().decrypt(pass);
                  } 
                  catch (Exception ignore) 
                  {
                  }
               }
            }
            else          
            {
               // Connection with the system deployer login & password
               admin = manager.getPrincipals().getGroup("system").getMember();
               // admin stays non-null only on this path, which is what lets the provider-specific
               // override below apply.
               User usr = manager.getPrincipals().getUser(admin[0]);
               user = usr.getName();
               pass = usr.getEncryptedPassword();
               if (pass != null)
               {
                  try 
                  {
                     // If decryption fails, the user's plain password is used instead.
                     pass = usr.decrypt(pass);
                  } 
                  catch (Exception ignore) 
                  {
                     pass = usr.getPassword();
                  }
               }
            }
            
            // A factory that cannot be found fails with ResourceAllocationException before any
            // connection is opened.
            Object f = manager.getJms(rtMessageDriven.getConnectionFactory());
            if (f == null) 
            {
               throw new ResourceAllocationException(rtMessageDriven.getConnectionFactory() + " : null factory");
            }
            // The factory's interface chooses the branch; a factory implementing both interfaces
            // is treated as a queue factory.
            if (f instanceof QueueConnectionFactory) // Queue
            {
               // An FSQueueConnectionFactory sets jeefs, so startSession() creates sessions
               // through Delegate rather than through this connection.
               if (f instanceof FSQueueConnectionFactory)
               {
                  jeefs = true;
               }
               else if (MQSeriesQF.equals(f.getClass().getName()) && admin != null)
               {
                  // Setup MQSeries connection
                  user = "";                        // MQSeries administrator
                  pass = "";                        // MQSeries password
               }
               QueueConnectionFactory qf = (QueueConnectionFactory)f;
               // A resource principal without a user name connects with the factory's default
               // identity.
               if (user == null)
               {
                  connection = qf.createQueueConnection();
               }
               else
               {
                  connection = qf.createQueueConnection(user, pass);
               }
               // The destination is looked up as configured, then once more with the "jms/" prefix
               // toggled. For example "jms/orders" is retried as "orders", and "orders" as
               // "jms/orders".
               String destJndi = rtMessageDriven.getDestination();
               Object d = manager.getJms(destJndi);
               if (d == null)
               {
                  if (destJndi.startsWith("jms/"))
                  {
                     destJndi = destJndi.substring(4);
                  }
                  else
                  {
                     destJndi = "jms/" + destJndi;
                  }
                  d = manager.getJms(destJndi);
               }
               // On an unresolved destination the connection just opened is closed and set to
               // null, so that the next initialize() starts over instead of reusing a half-set-up
               // connection.
               if (d == null)
               {
                  // Can normally happen if the deployment does not reference 
                  // the resource-ref in sun-ejb-jar.xml
                  try
                  {
                     connection.close(); 
                  }
                  catch (Throwable thx)
                  {
                  }
                  connection = null;
                  
                  throw new ResourceAllocationException(rtMessageDriven.getDestination() + " : unknown resource");
               }
               // The bound resource may be a Queue or a String naming a provider queue. A String
               // is turned into a Queue through a short-lived non-transacted session that is
               // closed right after; any other type is rejected.
               if (!(d instanceof Queue)) 
               {
                  if (!(d instanceof String))
                  {
                     throw new ResourceAllocationException(rtMessageDriven.getDestination() + " : " + d.getClass().getName());
                  }
                  QueueConnection qc = (QueueConnection)connection;
                  QueueSession sess = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
                  d = sess.createQueue((String)d);
                  sess.close();
               }
               destination = (Destination)d;
            } 
            else if (f instanceof TopicConnectionFactory) // Topic 
            { 
               if (f instanceof FSTopicConnectionFactory)
               {
                  jeefs = true;
               }
               else if (MQSeriesTF.equals(f.getClass().getName()) && admin != null)
               {
                  // Setup MQSeries connection
                  user = "";                        // MQSeries administrator
                  pass = "";                        // MQSeries password
               }
               TopicConnectionFactory tf = (TopicConnectionFactory)f;
               if (user == null)
               {
                  connection = tf.createTopicConnection();
               }
               else
               {
                  connection = tf.createTopicConnection(user, pass);
               }
               // Unlike the queue branch, the topic destination is looked up only under its
               // configured name, with no "jms/" retry.
               Object d = manager.getJms(rtMessageDriven.getDestination());
               if (d == null)
               {
                  try
                  {
                     connection.close(); 
                  }
                  catch (Throwable thx)
                  {
                  }
                  connection = null;
                  
                  throw new ResourceAllocationException(rtMessageDriven.getDestination() + " : null destination"); 
               }
               // As for queues: a String is resolved into a Topic through a temporary session, and
               // any other non-Topic type is rejected.
               if (!(d instanceof Topic)) 
               {
                  if (!(d instanceof String))
                  {
                     throw new ResourceAllocationException(rtMessageDriven.getDestination() + " : " + d.getClass().getName());
                  }
                  TopicConnection tc = (TopicConnection)connection;
                  TopicSession sess = tc.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
                  d = sess.createTopic((String)d);
                  sess.close();
               }
               destination = (Destination)d;
            }
            else
            {
               // A factory that is neither a queue nor a topic factory is rejected under the
               // bean's JNDI name and the factory's class name; no connection was opened on this
               // path.
               throw new ResourceAllocationException(rtMessageDriven.getJndiName() + " : " + 
                  f.getClass().getName());
            }
         }
      }
   }
   
   public boolean getTransacted()
   {
      return transacted;
   }
   
   /** 
    * Shuts down the pool. Disables the MDB for messages reception, and 
    * destroys all available instances.
    */
   public void destroy()
   {
      // Failures from disable() are swallowed so that destruction continues. destroying is then
      // set, so that containers reporting state changes meanwhile are removed and destroyed
      // directly in stateChanged().
      synchronized (this)
      {
         try 
         { 
            disable();
         } 
         catch (Throwable x) 
         {
         }
         destroying = true;
         // Every available instance is removed and then destroyed, and destroyCount counts them.
         Iterator it = available();
         Object o;
         while (it.hasNext())
         {
            o = it.next();
            remove(o);
            destroy(o);
            destroyCount++;
         }
         // Same empty-pool close as remove() and setAvailable(), with close errors ignored.
         if (current == 0 && removeWhenEmpty)
         {
            try
            {
               connection.close();
            }
            catch (Throwable x)
            {
            }
            connection = null;
         }      
      }
      // Cleared after the monitor is released, so later state events go to the parent handler
      // again.
      destroying = false;
   }
   
   /** @see ServerPool#setRtServerObject(RtServerObject) */
   void setRtServerObject(RtServerObject rt)
   {
      // Keeps the typed rtMessageDriven field in step with the parent's runtime object.
      super.setRtServerObject(rt);
      rtMessageDriven = (RtMessageDriven)rt;
   }
}

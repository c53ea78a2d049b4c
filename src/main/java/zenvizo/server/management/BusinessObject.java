/*
 * Abstract management base for deployed business objects, EJBs and services, backed by a runtime
 * server object held in target. The constructor appends pool and trace attributes plus the
 * stopInstance and viewTrace operations to the lists that subclasses also extend. It sets the
 * initial state to STOPPED when auto-enable is off for either the jar or its application. Start
 * and stop go through the manager's enable and disable calls and write a log record. Pool settings
 * are written both to the runtime object and to the live pool looked up by poolName. Instance
 * lookups skip containers whose name differs from filter when filter is set.
 */
package zenvizo.server.management;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ObjectName;

import zenvizo.manager.AbstractPool;
import zenvizo.server.Container;
import zenvizo.server.deploy.Bean;
import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.server.deploy.runtime.RtEjb;
import zenvizo.server.deploy.runtime.RtJar;
import zenvizo.server.deploy.runtime.RtServerObject;
import zenvizo.server.deploy.runtime.RtService;
import zenvizo.server.system.management.BeanInstance;
import zenvizo.util.FileContent;
import zenvizo.util.LogRecord;

/**
 * Business object manageable object.
 * It models business objects : EJB and services.
 * The major service is the management of the pool life cycle.
 */

public abstract class BusinessObject
   extends StateManagement
{
   /**
    * Six attributes: waitTimeout, maxInstances and traceLevel can be written, the other three are
    * read-only.
    */
   static final MBeanAttributeInfo[] attrBO =
   {
      new MBeanAttributeInfo("instances","zenvizo.server.system.management.BeanInstance []",
                        LocalizedMessages.getString("BO.attr.instances"),
                        true,false,false),
      new MBeanAttributeInfo("waitTimeout","java.lang.Integer",
                        LocalizedMessages.getString("BO.attr.waitTimeout"),
                        true,true,false),
      new MBeanAttributeInfo("maxInstances","java.lang.Integer",
                        LocalizedMessages.getString("BO.attr.maxInstances"),
                        true,true,false),
      new MBeanAttributeInfo("traceFile","java.lang.String",
                        LocalizedMessages.getString("BO.attr.traceFile"),
                        true,false,false),
      new MBeanAttributeInfo("traceLevel","java.lang.Integer",
                        LocalizedMessages.getString("BO.attr.traceLevel"),
                        true,true,false),
      new MBeanAttributeInfo("url","java.lang.String[]",
                        LocalizedMessages.getString("BO.attr.url"),
                        true,false,false),
   };

   String jndiName;
   String poolName;
   /**
    * When filter is non-null, only pool containers whose name equals it are listed or stopped;
    * poolName selects the pool from the manager.
    */
   String filter;

// constructor
   public BusinessObject(MObjectRegistration mor, RtServerObject so)
   {
      super(mor);
      target = so;

      // These attribute and operation arrays are added to the same lists that subclasses such as
      // EJB append to in their own constructors.
      subBAI.add(attrBO);

      MBeanOperationInfo[] opBO = new MBeanOperationInfo[2];
      MBeanParameterInfo[] pi = new MBeanParameterInfo[1];
      pi[0] = new MBeanParameterInfo("name","java.lang.String",
              LocalizedMessages.getString("BO.para.insname"));
      opBO[0] = new MBeanOperationInfo("stopInstance",
              LocalizedMessages.getString("BO.oper.stopInstance"),
              pi,"java.lang.Void",MBeanOperationInfo.INFO);
      opBO[1] = new MBeanOperationInfo("viewTrace",
              LocalizedMessages.getString("BO.viewTrace.descr"),
              new MBeanParameterInfo[0],"java.lang.String",
              MBeanOperationInfo.ACTION);
      subOper.add(opBO);

      RtJar rtJar = so.getRtJar();
      // Auto-enable needs both the jar and its enterprise application to allow it; the application
      // is only asked when the jar says yes.
      boolean enable = rtJar.getAutoEnable();
      if(enable)
         enable = rtJar.getEnterpriseApplication().getAutoEnable();
      // When auto-enable is on, the state set by the superclass constructor is kept.
      if(!enable) state = STOPPED;
   }

   @Override
   public synchronized void start()
      throws Exception
   {
// attempt to start
      if(state == RUNNING) return;

// verify the Application state.
      RtJar rtJar = ((RtServerObject)target).getRtJar();
      ObjectName on = rtJar.getObjectName();
      // The parent jar's management object must be RUNNING, so a bean cannot be started inside a
      // stopped application.
      int st = mObjectRegistration.getState(on);
      if(st != RUNNING)
         throw new IllegalStateException(LocalizedMessages.getString("ERR.parent-stopped"));

// request
      if(!manager.enableServerObject((RtServerObject)target))
      {
         // A refused enable leaves the object FAILED, which callers can tell apart from a plain
         // stop.
         state = FAILED;
         throw new Exception("Could not be started");
      }
      state = RUNNING;

      LogRecord logRecord = manager.getLogRecord();
      PrintWriter logWriter = manager.getLogWriter();
      // The record is written only when fill accepts the level and key.
      if(logRecord.fill("info","manager.start-ejb"))
      {
         logRecord.addField("name",((RtServerObject)target).getJndiName());
         logWriter.print(logRecord);
         logWriter.flush();
      }
   }

   @Override
   public synchronized void startRecursive()
      throws Exception
   {
      start();
   }

   @Override
   public synchronized void stop()
      throws Exception
   {
      // Stopping a bean that is not running does nothing; if disable fails, the state stays
      // RUNNING.
      if(state != RUNNING)
         return;

      if(!manager.disableServerObject((RtServerObject)target))
         throw new Exception("Could not be stopped");
      state = STOPPED;

      LogRecord logRecord = manager.getLogRecord();
      PrintWriter logWriter = manager.getLogWriter();
      if(logRecord.fill("info","manager.stop-ejb"))
      {
         logRecord.addField("name",((RtServerObject)target).getJndiName());
         logWriter.print(logRecord);
         logWriter.flush();
      }
   }

// methods implementation
   public synchronized void stopInstance(String name)
   {
// find instance
      AbstractPool pool = manager.getPool(poolName);
      ArrayList inst = new ArrayList();
      Container sc = null;
      if(pool != null)
      {
         // Both iterators are taken before either scan, and idle containers are searched before
         // busy ones.
         Iterator avail = pool.available();
         Iterator used = pool.used();

         while(avail.hasNext())
         {
            sc = (Container)avail.next();
            if((filter != null) && !sc.getName().equals(filter))
            {
               sc = null;
               continue;
            }
            // Instances are matched by comparing their object handler with the given name.
            if(sc.getObjectHandler().equals(name))
               break;
            sc = null;
         }
         if(sc != null)
         {
            // An idle match is signalled directly through fireStateChanged(2), and the method
            // returns.
            sc.fireStateChanged(2);
            return;
         }

         while(used.hasNext())
         {
            sc = (Container)used.next();
            if((filter != null) && !sc.getName().equals(filter))
            {
               sc = null;
               continue;
            }
            if(sc.getObjectHandler().equals(name))
               break;
            sc = null;
         }
         if(sc != null)
         {
            // A busy match is only flagged with setMustStop(true) instead of being signalled
            // directly.
            sc.setMustStop(true);
            return;
         }
      }
      // Reached when the pool does not exist or no container in either list matches the name.
      throw new IllegalArgumentException("Instance not found:"+name);
   }

// attribute implementation
   public synchronized BeanInstance[] getInstances()
   {
      try
      {
// search instances
         AbstractPool pool = manager.getPool(poolName);
         ArrayList inst = new ArrayList();
         if(pool != null)
         {
            Iterator avail = pool.available();
            Iterator used = pool.used();

            while(avail.hasNext())
            {
               Container sc = (Container)avail.next();
               if((filter != null) && !sc.getName().equals(filter))
                  continue;
               // The second argument marks the container's list: 0 for available, 1 for used.
               BeanInstance bi = new BeanInstance(sc,0);
               inst.add(bi);
            }

            while(used.hasNext())
            {
               Container sc = (Container)used.next();
               if((filter != null) && !sc.getName().equals(filter))
                  continue;
               BeanInstance bi = new BeanInstance(sc,1);
               inst.add(bi);
            }
         }
// return
         if(inst.size() == 0)
            return null;
         // An empty result is returned as null, not as an empty array.
         return (BeanInstance[])inst.toArray(new BeanInstance[inst.size()]);
      }
      catch(Throwable th)
      {
         // Any failure during the scan is printed and reported as null, the same as having no
         // instances.
         th.printStackTrace();
         return null;
      }
   }

   public synchronized Integer getWaitTimeout()
   {
      return new Integer(((RtServerObject)target).getWaitTimeout());
   }

   public synchronized void setWaitTimeout(Integer value)
   {
      int val = value.intValue();
      // Negative values are ignored without error; zero is accepted. A null value throws
      // NullPointerException.
      if(val < 0) return;
      ((RtServerObject)target).setWaitTimeout(val);

// change inside pool
      AbstractPool pool = manager.getPool(poolName);
      if(pool != null)
         pool.setWaitTimeout(value.intValue());
   }

   public synchronized Integer getMaxInstances()
   {
      return new Integer(((RtServerObject)target).getMaxInstances());
   }

   public synchronized void setMaxInstances(Integer value)
   {
      int val = value.intValue();
      if(val < 0) return;
      ((RtServerObject)target).setMaxInstances(val);

// change inside pool
      AbstractPool pool = manager.getPool(poolName);
      // The new maximum is also pushed into the live pool when one exists.
      if(pool != null)
         pool.setMaximum(val);
   }

   public synchronized String getTraceFile()
   {
      return ((RtServerObject)target).getTrace();
   }

   public synchronized int getTraceLevel()
   {
      return ((RtServerObject)target).getTraceLevel();
   }

   /**
    * No range check is done here; the level goes straight to the runtime object.
    */
   public synchronized void setTraceLevel(int level)
      throws Exception
   {
      ((RtServerObject)target).setTraceLevel(level);
   }

   public synchronized String[] getUrl()
   {
      // Each URL is the manager's uid prefix for a protocol followed by the JNDI name.
      ArrayList url = new ArrayList();
      // A service gets exactly one URL, on the acp protocol.
      if(target instanceof RtService)
      {
         StringBuffer sb = new StringBuffer();
         sb.append(manager.getUid("acp"));
         sb.append(((RtServerObject)target).getJndiName());
         url.add(sb.toString());
      }
      else if(target instanceof RtEjb)
      {
         RtEjb rt = (RtEjb)target;
         // An EJB without a remote interface gets no URLs, so the method returns null.
         if(((Bean)rt.getServerObject()).getRemote() != null)
         {
            String[] proto = rt.getProtocol();
            if(proto != null)
            {
               for(int i=0; i<proto.length; i++)
               {
                  StringBuffer sb = new StringBuffer();
                  if("jrmp".equals(proto[i]))
                  {
                     sb.append(manager.getUid("rmi"));
                     sb.append(rt.getJndiName());
                     url.add(sb.toString());
                  }
                  else if("iiop".equals(proto[i]))
                  {
                     sb.append(manager.getUid("iiop"));
                     sb.append(rt.getJndiName());
                     url.add(sb.toString());
                  }
                  else if("acp".equals(proto[i]))
                  {
                     // The acp protocol gives two URLs: for JNDI name "Foo", uid("rmi") +
                     // "acp/Foo" and uid("acp") + "Foo". Any protocol other than jrmp, iiop or acp
                     // adds nothing.
                     sb.append(manager.getUid("rmi"));
                     sb.append("acp/");
                     sb.append(rt.getJndiName());
                     url.add(sb.toString());
                     // The buffer is cleared so it can be reused for the second URL.
                     sb.setLength(0);
                     sb.append(manager.getUid("acp"));
                     sb.append(rt.getJndiName());
                     url.add(sb.toString());
                  }
               }
            }
         }
      }
      if(url.size() == 0)
         return null;
      return (String[])url.toArray(new String[url.size()]);
   }

   public synchronized String viewTrace()
      throws Exception
   {
      // Without a trace file there is nothing to show, so the method returns null.
      if(getTraceFile() == null)
         return null;
      String file = getTraceFile();
      File tf = new File(file);
// relative paths are resolved against the base directory
      File dir = null;
      // A relative name is resolved under the base directory. "ejb.log" becomes base/logs holding
      // "ejb.log", while "t/ejb.log" becomes base/t holding "ejb.log".
      if(!tf.isAbsolute())
      {
         dir = tf.getParentFile();
         StringBuffer sb = new StringBuffer(DeployDescriptor.zenvizoBase);
         sb.append(File.separatorChar);
         if(dir == null)
         {
            sb.append("logs");
         }
         else
         {
            sb.append(dir.getPath());
            file = tf.getName();
         }
         dir = new File(sb.toString());
      }
      else
      {
         dir = tf.getParentFile();
         file = tf.getName();
      }

// look for patterns
      int question = file.indexOf("?");

// regexp on question 
      if(question == -1)
      {
         // Without a "?" the exact file is used, and a missing or unreadable file gives null.
         StringBuffer sb = new StringBuffer(dir.getPath());
         sb.append(File.separatorChar).append(file);
         tf = new File(sb.toString());
         if(!tf.exists() || !tf.canRead())
            return null;
      }
      else
      {
// search files
         Filter flt = new Filter(file);
// list files
         File[] lst = dir.listFiles(flt);
         // listFiles returns null when dir is not a readable directory, and both null and no
         // matches give null.
         if((lst == null) || (lst.length == 0))
            return null;

// loop for the last file by the date.
         File last = null;
         long time = 0;
         // The most recently modified match wins. Files reporting a time of 0 are never chosen, so
         // last can stay null.
         for(int i=0; i<lst.length; i++)
         {
            if(lst[i].lastModified() > time)
            {
               time = lst[i].lastModified();
               last = lst[i];
            }
         }
         if(last == null)
            return null;
         tf = last;
      }

      // Content is limited to 65536 bytes: a 100000-byte file yields 65536 characters, a 1000-byte
      // file yields 1000.
      long size = tf.length();
      long length = size;
// trace file limit 64k
      if(size > (64*1024))
         length = (64 * 1024);
      byte[] cont = FileContent.getContent(tf,(int)length);
      // ISO-8859-1 maps each byte to one character, so the string length equals the byte count.
      return new String(cont,0,(int)length,"ISO-8859-1");
   }
}

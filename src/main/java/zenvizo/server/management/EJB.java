/*
 * Adds EJB-specific management to the business object: a writable persistence value and, for beans
 * that are not message-driven, four read-only lists of interface methods. Each list is built by
 * loading the named home, remote, local home or local interface through the jar's class loader and
 * turning each public method into text. Writing persistence updates both the runtime object and
 * the live pool's lease.
 */
package zenvizo.server.management;

import java.lang.reflect.Method;

import javax.management.MBeanAttributeInfo;

import zenvizo.manager.AbstractPool;
import zenvizo.server.deploy.Bean;
import zenvizo.server.deploy.runtime.RtEjb;
import zenvizo.server.deploy.runtime.RtMessageDriven;
import zenvizo.server.deploy.runtime.RtServerObject;

/**
 * EJB manageable object.
 * It models EJB. It supplies also the list of methods (home,remote)
 */

public abstract class EJB
   extends BusinessObject
{
   static final MBeanAttributeInfo[] attrEjb =
   {
      new MBeanAttributeInfo("persistence","java.lang.Integer",
             LocalizedMessages.getString("EJB.attr.persistence"),
             true,true,false),
   };

   static final MBeanAttributeInfo[] attrMet =
   {
      new MBeanAttributeInfo("homeMethods","java.lang.String[]",
             LocalizedMessages.getString("EJB.attr.home"),
             true,false,false),
      new MBeanAttributeInfo("remoteMethods","java.lang.String[]",
             LocalizedMessages.getString("EJB.attr.remote"),
             true,false,false),
      new MBeanAttributeInfo("localHomeMethods","java.lang.String[]",
             LocalizedMessages.getString("EJB.attr.localHome"),
             true,false,false),
      new MBeanAttributeInfo("localMethods","java.lang.String[]",
             LocalizedMessages.getString("EJB.attr.local"),
             true,false,false),
   };


// constructor
   public EJB(MObjectRegistration mor, RtServerObject ejb)
   {
      super(mor,ejb);
      subBAI.add(attrEjb);
      // Message-driven beans have no home or component interfaces, so the method-list attributes
      // are left out for them.
      if(!(ejb instanceof RtMessageDriven))
        subBAI.add(attrMet);
   }

   public synchronized Integer getPersistence()
   {
      return new Integer(((RtServerObject)target).getPersistence());
   }

   public synchronized void setPersistence(Integer value)
   {
      int val = value.intValue();
      // Negative values are ignored without error, and a null value throws NullPointerException.
      if(val < 0) return;
      ((RtServerObject)target).setPersistence(val);

// change inside pool
      AbstractPool pool = manager.getPool(poolName);
      if(pool != null)
         pool.setLease(val);
   }

// attribute implementation
   public String[] getHomeMethods()
   {
      RtEjb rt = (RtEjb)target;
      return getMethods(((Bean)rt.getServerObject()).getHome());
   }

   public String[] getRemoteMethods()
   {
      RtEjb rt = (RtEjb)target;
      return getMethods(((Bean)rt.getServerObject()).getRemote());
   }

   public String[] getLocalHomeMethods()
   {
      RtEjb rt = (RtEjb)target;
      return getMethods(((Bean)rt.getServerObject()).getLocalHome());
   }

   public String[] getLocalMethods()
   {
      RtEjb rt = (RtEjb)target;
      return getMethods(((Bean)rt.getServerObject()).getLocal());
   }

   public String[] getMethods(String name)
   {
      // A bean with no interface of that kind gives null.
      if(name == null)
         return null;
      String[] mlist = null;
      ClassLoader cload = ((RtServerObject)target).getRtJar().getJar().getClassLoader();
      try
      {
         Class cl = cload.loadClass(name);
         // getMethods returns every public method, inherited ones included.
         Method[] mets = cl.getMethods();
         mlist = new String[mets.length];
         // "public abstract " is 16 characters long, so skip is 15 and the leading space is kept:
         // "public abstract void p.I.m()" becomes " void p.I.m()".
         int skip = "public abstract ".length() - 1;
         for(int i=0; i<mets.length; i++)
            mlist[i] = mets[i].toString().substring(skip);
      }
      catch(Throwable th)
      {
         // If the class cannot be loaded, the error is printed and the method returns null.
         th.printStackTrace();
      }
      return mlist;
   }
}

/*
 * Authenticates a user name and password and checks role membership against an ordered chain of
 * login modules. init builds the chain: a GenericZenvizoModule first, then each auto-enabled login
 * configuration entry from the server whose class is an ExternalModule. login and hasRole walk
 * that chain in order and stop at the first module that answers yes. init must run before either
 * call; otherwise the chain is empty and both return false.
 */
package zenvizo.server.security;

import java.util.ArrayList;

import zenvizo.server.Manager;
import zenvizo.server.deploy.runtime.LoginConfigEntry;

public class TomcatSecurity
{
  /**
   * Ordered module chain. Every entry is used as a GenericUsage, and its list position decides
   * which module is asked first.
   */
  ArrayList modules = new ArrayList();
  boolean debug = false;
  
  public void init()
  {
    if (debug) System.err.println("==> TomcatSecurity.init()");
    
    // The built-in module is configured with no options and added before any external one, so it
    // is always consulted first.
    GenericZenvizoModule gm = new GenericZenvizoModule();
    gm.configure(null);
    modules.add(gm);
    
    LoginConfigEntry[] lce = Manager.getInstance().getZenvizoServer().getLoginConfigEntry();
    
    for (int i = 0; lce != null && i < lce.length; i++)
    {
      if (lce[i].getAutoEnable())
      {
        try
        {
          // Loads the configured class by name and creates it with its no-argument constructor.
          // Objects that are not ExternalModule instances are dropped. Any failure in loading,
          // creating or configuring is printed and skips only that entry.
          Object o = Class.forName(lce[i].getLoginModuleClass()).newInstance();
          if (o instanceof ExternalModule)
          {
            ExternalModule em = (ExternalModule)o;
            em.configure(lce[i].getOptions());
            em.setControlFlag(lce[i].getControlFlag());
            modules.add(em);
            if (debug) System.err.println("==> TomcatSecurity.init(): add EM " + lce[i].getName());
          }
        }
        catch (Throwable t) { t.printStackTrace(); }
      }
    }
  }
  
  public boolean login(String username, String password)
  { 
    if (debug) System.err.println("==> TomcatSecurity.login(" + username + ",****)");
    
    try 
    {    
      // Returns true on the first module whose login succeeds, and later modules are not asked. An
      // exception from any module ends the search and yields false.
      for (int i = 0; i < modules.size(); i++)
      {
        if (debug) System.err.println("\tsearch user in module " + i + " (" + ((GenericUsage)modules.get(i)).getName() + ")");
      
        if (((GenericUsage)modules.get(i)).login(username, password))
        {
          if (debug) System.err.println("\tfound user in module " + i + " (" + ((GenericUsage)modules.get(i)).getName() + ")");
          return true;
        }
        else
        {
          if (debug) System.err.println("\tnot user found in module " + i + " (" + ((GenericUsage)modules.get(i)).getName() + ")");
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
      
    return false;
  } 
  
  
 
  /**
   * Checks each module's role list for the role; context is only logged. If a module gives no
   * roles, or roles without a match, it is refreshed once and asked again. The refresh calls
   * uncache and logs in again with the first element of what uncache returned.
   */
  public boolean hasRole(String user, String role, String context)
  {
    if (debug) System.err.println("==> TomcatSecurity.hasRole(" + user + "," + role + "," + context + ")");
     
    
    for (int i = 0; i < modules.size(); i++)
    {
      if (debug) System.err.println("\tsearch role in module " + i + " (" + ((GenericUsage)modules.get(i)).getName() + ")");

      try 
      {
        boolean uncached = false;
        String[] r = ((GenericUsage)modules.get(i)).getRoles(user);
        // A null role list uses up the one retry here. uncached records that, so the second retry
        // block below is skipped.
        if (r == null)
        {
          if (debug) System.err.println("\tnot role for user '" + user + "' in module " + i + " (" + ((GenericUsage)modules.get(i)).getName() + ") - retry");

          Object[] obj = (Object[])((GenericUsage)modules.get(i)).uncache(user);
          if (obj == null)
          {
            // Nothing cached to replay, so this module cannot answer and the loop moves to the
            // next one.
            continue;
          }
          ((GenericUsage)modules.get(i)).login(user, (String)obj[0]); 
          uncached = true;
          
          r = ((GenericUsage)modules.get(i)).getRoles(user);
          if (r == null)
          {
            continue;
          }
        }
        
        for (int j = 0; j < r.length; j++)
        {
          if (role.equals(r[j]))
          {
            if (debug) System.err.println("\trole " + j + " found in module " + i + " (" + ((GenericUsage)modules.get(i)).getName() + ")");
            return true;
          }
        }
        
        // The first lookup gave roles but none matched, so the module is refreshed the same way
        // and checked once more.
        if (!uncached)
        {
          if (debug) System.err.println("\tnot role found in module " + i + " (" + ((GenericUsage)modules.get(i)).getName() + ") - retry");

          Object[] obj = (Object[])((GenericUsage)modules.get(i)).uncache(user);
          if (obj == null)
          {
            if (debug) System.err.println("\tnot role for user '" + user + "' in module " + i + " (" + ((GenericUsage)modules.get(i)).getName() + ") - abort");
            continue;
          }
          else
          {
            ((GenericUsage)modules.get(i)).login(user, (String)obj[0]);
            
            r = ((GenericUsage)modules.get(i)).getRoles(user);
            if (r == null)
            {
              if (debug) System.err.println("\tnot role for user '" + user + "' in module " + i + " (" + ((GenericUsage)modules.get(i)).getName() + ") - abort");
              continue;
            }
            else
            {
              for (int j = 0; j < r.length; j++)
              {
                if (role.equals(r[j]))
                {
                  if (debug) System.err.println("\trole " + j + " found in module " + i + " (" + ((GenericUsage)modules.get(i)).getName() + ")");
                  return true;
                }
              }
            }
          }
        }
        
        if (debug) System.err.println("\tnot role found in module " + i + " (" + ((GenericUsage)modules.get(i)).getName() + ") - abort");
      }
      catch (IllegalStateException e)
      {
        if (debug) System.err.println("\t-> no user found in module " + i + " (" + ((GenericUsage)modules.get(i)).getName() + ")");
        continue;
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      
    }
    
    return false;
  } 
  
}

// end of TomcatSecurity.java
//----------------------------------------------------------------------------

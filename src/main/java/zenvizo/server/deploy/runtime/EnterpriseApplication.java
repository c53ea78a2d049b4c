/*
 * Holds the runtime state of one deployed enterprise application: its EJB jars, service jars, web
 * modules and connectors, its role mappings, and lookup tables keyed by JNDI name. The module
 * arrays and the path are set first. loadComponents() then loads every module, registers the
 * connectors by JNDI name and calls createClassPath(), which may set up a BI database schema
 * before giving the modules either one shared class loader or a loader per module. The
 * updateComponent and replace methods swap a single module or connector in place and keep
 * serverObjects and connectors in step with the arrays. Roles for a subject are built from the
 * role map on first request and cached per principal name in rolesBySubject. The transient fields
 * are runtime state that Java serialization skips.
 */
package zenvizo.server.deploy.runtime;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.sql.DataSource;

import zenvizo.process.GenUtility;
import zenvizo.process.bi.SchemaGenerator;
import zenvizo.process.bi.SchemaManager;
import zenvizo.server.Manager;
import zenvizo.server.deploy.Application;
import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.server.deploy.EjbLocalRef;
import zenvizo.server.deploy.Module;
import zenvizo.util.ClassVersion;
import zenvizo.util.DeploymentException;
import zenvizo.util.FileContent;
import zenvizo.util.LoadedObject;

/**
 * getModuleId(), which getApplicationName() falls back to, is inherited from NamedDescription.
 */
@ClassVersion(
        date = "16/05/2008",
        reason = "getUnixPath() failed for windows UNC and the application could not be loaded."
)
public class EnterpriseApplication extends NamedDescription implements LoadedObject {
   static final long serialVersionUID =-941162785745697149L;

   /**
    * May stay null, in which case getApplicationName() returns the module id instead.
    */
   String applicationName;
   /**
    * Only the exact value "application" makes createClassPath() build one shared class loader. Any
    * other value, including null, gives each EJB jar and each service jar its own loader.
    */
   String classLoaderType;
   RoleMap[] roleMap;
   /**
    * Text form of roleMap, kept in step by setRoleMap(). equals() compares this string rather than
    * the array.
    */
   String roleMapString;
   RtEjbJar[] rtEjbJar;
   RtServiceJar[] rtServiceJar;
   RtWar[] rtWar;

   /**
    * Directly configured connectors. When this is null, getRtConnector() falls back to the
    * connectors of the zenvizo RAs.
    */
   RtConnector[] rtConnector;

   /**
    * When set, createClassPath() looks for a BI data source in the first EJB. getModuleById() then
    * also accepts an EJB jar or connector whose name matches even when its module id differs.
    */
   boolean businessProcess=false;
   boolean bi=false;
   /**
    * Passed to the schema generator in configureBi() as its exclusion list.
    */
   String[] excludeBiSchema;

   /**
    * RA descriptors that setPath() reads for the connector modules listed in application.xml.
    */
   public transient ZenvizoRa[] zenvizoRa;

   /**
    * Parsed application.xml, set by setPath().
    */
   public transient Application application;

   boolean autoEnable=true;

   long lastModified;

   public transient long loadTime;
   /**
    * Maps JNDI names to loaded server objects. The updateComponent overloads remap entries when a
    * jar is swapped, and getImposedRole() and getLocalUrls() look names up here.
    */
   public transient HashMap serverObjects;
   /**
    * Maps connector JNDI names to connectors. loadComponents() fills it, and both
    * replace(RtConnector, RtConnector) and updateComponent(String, RtConnector) move an entry when
    * the JNDI name changes.
    */
   public transient HashMap connectors;
   /**
    * '/'-separated application path, possibly with a "file:" prefix. It is the source of the
    * cached sysDepPath and unixPath.
    */
   public transient String path;
   public transient String sysDepPath;
   public transient String unixPath;
   /**
    * Caches role arrays by principal name. The map is synchronized, and the read-then-write steps
    * in getRole() and addRolesBySubject() also lock on it.
    */
   public transient Map rolesBySubject;
   /**
    * Read once when the class is initialized. getUnixPath() strips this prefix from paths, and
    * createApplicationClassPath() puts it back to reach the directory.
    */
   static String zenvizoBase    =System.getProperty("zenvizo.base");
   static String zenvizoHome    =System.getProperty("zenvizo.home");
   /**
    * Set when a setter assigns a fresh module id, so the caller can persist the descriptor.
    * needsSave() reads it and resets it.
    */
   public transient boolean needsSave=false;

   /**
    * Loader for BI classes, set by configureBi(). getParentClassLoader() returns
    * Manager.classLoader while it is null.
    */
   public transient ClassLoader parentClassLoader;
   public transient String license;
   /**
    * Contents of schema.sql as read by loadBiSchema(). saveBiSchema() writes them to
    * schema.sql.bak.
    */
   public transient String biSchema;

   /**
    * Creates the lookup maps and records the creation time as the load time. The methods that use
    * these maps also recreate a map whenever they find it null.
    */
   public EnterpriseApplication() {
      serverObjects=new HashMap();
      connectors=new HashMap();
      rolesBySubject=Collections.synchronizedMap(new HashMap());
      loadTime=System.currentTimeMillis();
   }

   /**
    * Recomputes roleMapString together with the array so that equals() sees the change.
    */
   public void setRoleMap(RoleMap[] map) {
      roleMap=map;
      roleMapString=RoleMap.toString(roleMap);
   }

   public RoleMap[] getRoleMap() {
      return roleMap;
   }

   /**
    * Gives every jar without a module id a fresh target id and sets needsSave. A null array is
    * accepted and just stored.
    */
   public void setRtEjbJar(RtEjbJar[] modules) {
      rtEjbJar=modules;
      if(rtEjbJar!=null) {
         for(int i=0; i<rtEjbJar.length; i++) {
            if(rtEjbJar[i].getModuleId()==null) {
               rtEjbJar[i].setModuleId(DeployDescriptor.createTargetModuleId());
               needsSave=true;
            }
         }
      }
   }

   public RtEjbJar[] getRtEjbJar() {
      return rtEjbJar;
   }

   /**
    * Same id assignment as setRtEjbJar(), here for service jars.
    */
   public void setRtServiceJar(RtServiceJar[] modules) {
      rtServiceJar=modules;
      if(rtServiceJar!=null) {
         for(int i=0; i<rtServiceJar.length; i++) {
            if(rtServiceJar[i].getModuleId()==null) {
               rtServiceJar[i].setModuleId(DeployDescriptor.createTargetModuleId());
               needsSave=true;
            }
         }
      }
   }

   public RtServiceJar[] getRtServiceJar() {
      return rtServiceJar;
   }

   /**
    * Same id assignment as setRtEjbJar(), here for web modules.
    */
   public void setRtWar(RtWar[] modules) {
      rtWar=modules;
      if(rtWar!=null) {
         for(int i=0; i<rtWar.length; i++) {
            if(rtWar[i].getModuleId()==null) {
               rtWar[i].setModuleId(DeployDescriptor.createTargetModuleId());
               needsSave=true;
            }
         }
      }
   }

   public RtWar[] getRtWar() {
      return rtWar;
   }

   /**
    * Same id assignment as setRtEjbJar(), here for direct connectors. The connectors of the
    * zenvizo RAs get their ids in setPath() instead.
    */
   public void setRtConnector(RtConnector[] modules) {
      rtConnector=modules;
      if(rtConnector!=null) {
         for(int i=0; i<rtConnector.length; i++) {
            if(rtConnector[i].getModuleId()==null) {
               rtConnector[i].setModuleId(DeployDescriptor.createTargetModuleId());
               needsSave=true;
            }
         }
      }
   }

   /**
    * Read-and-clear. Example: after setRtWar() with two wars lacking ids, the first call returns
    * true and the next returns false until a setter assigns another id.
    */
   public boolean needsSave() {
      boolean save=needsSave;
      needsSave=false;
      return save;
   }

   /**
    * Own connectors win. Otherwise the connectors of all zenvizo RAs are flattened into a new
    * array, which is empty when the RAs have none. It returns null only when neither exists.
    * Replacing an entry in the flattened array does not change the RAs.
    */
   public RtConnector[] getRtConnector() {
      if(rtConnector!=null) {
         return rtConnector;
      }

      if(zenvizoRa==null) {
         return null;
      }

      ArrayList lst=new ArrayList();
      for(int i=0; i<zenvizoRa.length; i++) {
         RtConnector[] rtc=zenvizoRa[i].getRtConnector();
         if(rtc!=null) {
            for(int j=0; j<rtc.length; j++) {
               lst.add(rtc[j]);
            }
         }
      }

      // Converting with a typed empty array yields an RtConnector[] sized to the collected count.
      // RAs whose getter returns null add nothing.
      return (RtConnector[])lst.toArray(new RtConnector[0]);
   }

   /**
    * True only for directly set connectors, not for those coming from zenvizo RAs.
    */
   public boolean hasRtConnector() {
      return rtConnector!=null;
   }

   public void setAutoEnable(boolean how) {
      autoEnable=how;
   }

   public boolean getAutoEnable() {
      return autoEnable;
   }

   /**
    * Copies through new String, so a null name throws NullPointerException.
    */
   public void setApplicationName(String name) {
      applicationName=new String(name);
   }

   public String getApplicationName() {
      if(applicationName==null) {
         return getModuleId();
      }

      return applicationName;
   }

   public void setClassLoaderType(String type) {
      classLoaderType=new String(type);
   }

   public String getClassLoaderType() {
      return classLoaderType;
   }

   public String getPath() {
      return path;
   }

   /**
    * Native-separator form of path, computed once. path must be set before the first call, and the
    * cached value is not recomputed when path changes later.
    */
   public synchronized String getSysDepPath() {
      if(sysDepPath==null) {
         sysDepPath=path.replace('/', File.separatorChar);
      }

      return sysDepPath;
   }

   /**
    * Builds a '/'-separated path relative to zenvizo.base, computed once and cached. Separators are
    * made platform-specific before the base prefix is stripped, so a base written in native form
    * still matches. Example on Windows with base "C:\jb": "file:C:/jb/apps/x" becomes
    * "C:\jb\apps\x", then "\apps\x", then "apps/x". A path outside the base keeps its full form,
    * minus any leading '/'.
    */
   public synchronized String getUnixPath() {
      if(unixPath==null) {
         // Strips a "file:" URL prefix so the base comparison below works on a plain file path.
         if(path.startsWith("file:")) {
            unixPath=path.substring("file:".length());
         } else {
            unixPath=path;
         }

         unixPath=unixPath.replace('/', File.separatorChar);

         if(zenvizoBase!=null) {
            // A plain text prefix test, so the base must match the path exactly, including case.
            if(unixPath.startsWith(zenvizoBase)) {
               unixPath=unixPath.substring(zenvizoBase.length());
            }
         }

         unixPath=unixPath.replace(File.separatorChar, '/');
         // Drops the separator left over after the base was removed.
         if(unixPath.startsWith("/")) {
            unixPath=unixPath.substring(1);
         }
      }

      return unixPath;
   }

   /**
    * Dispatches on the runtime type of old to the typed overloads. upd must be of the same module
    * type or the cast throws ClassCastException. Wars and connectors fall through unchanged.
    */
   public void updateComponent(RtJar old, RtJar upd) throws Exception {
      boolean updated=false;
      if(old instanceof RtEjbJar) {
         updated=updateComponent((RtEjbJar)old, (RtEjbJar)upd);
      } else if(old instanceof RtServiceJar) {
         updated=updateComponent((RtServiceJar)old, (RtServiceJar)upd);
      }
   }

   /**
    * Swaps old for upd in rtServiceJar, matching by identity, and then remaps the services by JNDI
    * name. Returns false and leaves the map untouched when old is not in the array. rtServiceJar
    * must be set, and both jars must return a service array.
    */
   public synchronized boolean updateComponent(RtServiceJar old, RtServiceJar upd) {
      if(serverObjects==null) {
         serverObjects=new HashMap();
      }

      boolean found=false;
      RtService[] oldSo=old.getRtService();
      RtService[] newSo=upd.getRtService();

      // Comparison is by reference, so an equal but distinct jar is not found.
      for(int i=0; i<rtServiceJar.length; i++) {
         if(rtServiceJar[i]==old) {
            rtServiceJar[i]=upd;
            found=true;
            break;
         }
      }

      if(!found) {
         return false;
      }

      // Old names are removed before the new ones are added, so a JNDI name kept by the new jar
      // ends up pointing at the new object.
      for(int i=0; i<oldSo.length; i++) {
         serverObjects.remove(oldSo[i].getJndiName());
      }

      for(int i=0; i<newSo.length; i++) {
         String jndi=newSo[i].getJndiName();
         String name=newSo[i].getServiceName();
         // Each entry is resolved again through upd by service name, so the map holds whatever upd
         // returns for that name.
         serverObjects.put(jndi, upd.getRtServerObject(name));
      }

      return true;
   }

   /**
    * Dispatches on the type of upd and acts only when old is found in the matching array.
    * updateComponent() remaps the server objects, the slot is set to upd, and upd is linked back
    * to this application. When old is absent, nothing changes.
    */
   public void replace(RtJar old, RtJar upd) throws Exception {
      if(upd instanceof RtEjbJar) {
         for(int i=0; i<rtEjbJar.length; i++) {
            if(rtEjbJar[i]==old) {
               updateComponent(old, upd);
               rtEjbJar[i]=(RtEjbJar)upd;
               upd.setEnterpriseApplication(this);
               return;
            }
         }
      } else if(upd instanceof RtServiceJar) {
         for(int i=0; i<rtServiceJar.length; i++) {
            if(rtServiceJar[i]==old) {
               updateComponent(old, upd);
               rtServiceJar[i]=(RtServiceJar)upd;
               upd.setEnterpriseApplication(this);
               return;
            }
         }
      }
   }

   /**
    * Searches the direct connectors first, and only when there are none the zenvizo RAs. For an
    * RA, both the array slot and the RA itself are updated. On a hit the connectors map drops the
    * old JNDI name and adds the new one, which handles a changed name. When nothing matches,
    * nothing changes.
    */
   public void replace(RtConnector old, RtConnector upd) {
      if(connectors==null) {
         connectors=new HashMap();
      }

      if(rtConnector!=null) {
         for(int i=0; i<rtConnector.length; i++) {
            if(rtConnector[i]==old) {
               rtConnector[i]=upd;
               upd.setEnterpriseApplication(this);
               connectors.remove(old.getJndiName());
               connectors.put(upd.getJndiName(), upd);
               return;
            }
         }
      } else if(zenvizoRa!=null) {
         for(int i=0; i<zenvizoRa.length; i++) {
            RtConnector[] rtc=zenvizoRa[i].getRtConnector();
            if(rtc!=null) {
               for(int j=0; j<rtc.length; j++) {
                  if(rtc[j]==old) {
                     rtc[j]=upd;
                     zenvizoRa[i].replace(old, upd);
                     upd.setEnterpriseApplication(this);
                     connectors.remove(old.getJndiName());
                     connectors.put(upd.getJndiName(), upd);
                     return;
                  }
               }
            }
         }
      }
   }

   /**
    * Same identity swap as the service-jar overload, but it remaps two groups: EJBs from
    * getRtEjb() and message-driven beans. Either jar may return null for either group.
    */
   public synchronized boolean updateComponent(RtEjbJar old, RtEjbJar upd) {
      boolean found=false;
      if(serverObjects==null) {
         serverObjects=new HashMap();
      }

      for(int i=0; i<rtEjbJar.length; i++) {
         if(rtEjbJar[i]==old) {
            rtEjbJar[i]=upd;
            found=true;
            break;
         }
      }

      if(!found) {
         return false;
      }

      RtServerObject[] oldSo=old.getRtEjb();
      RtServerObject[] newSo=upd.getRtEjb();

      if(oldSo!=null) {
         for(int i=0; i<oldSo.length; i++) {
            serverObjects.remove(oldSo[i].getJndiName());
         }
      }

      if(newSo!=null) {
         for(int i=0; i<newSo.length; i++) {
            String jndi=newSo[i].getJndiName();
            // The entry stored is what upd resolves for the EJB name, not the array element
            // itself.
            String name=((RtEjb)newSo[i]).getEjbName();
            serverObjects.put(jndi, upd.getRtServerObject(name));
         }
      }

      oldSo=old.getRtMessageDriven();
      newSo=upd.getRtMessageDriven();

      if(oldSo!=null) {
         for(int i=0; i<oldSo.length; i++) {
            serverObjects.remove(oldSo[i].getJndiName());
         }
      }

      if(newSo!=null) {
         for(int i=0; i<newSo.length; i++) {
            String jndi=newSo[i].getJndiName();
            String name=((RtMessageDriven)newSo[i]).getEjbName();
            serverObjects.put(jndi, upd.getRtServerObject(name));
         }
      }

      return true;
   }

   /**
    * Replaces whichever connector is registered under jndi with rtc, and does nothing when jndi is
    * unknown. Only the array slot and the connectors map change.
    */
   public synchronized void updateComponent(String jndi, RtConnector rtc) {
      RtConnector old=null;
      if(connectors==null) {
         connectors=new HashMap();
      }

      // The cast sits inside the try, so a value of another type leaves old null and the method
      // returns.
      try {
         old=(RtConnector)connectors.get(jndi);
      } catch(Exception x) {}

      if(old==null) {
         return;
      }

      if(rtConnector!=null) {
         for(int i=0; i<rtConnector.length; i++) {
            if(rtConnector[i]==old) {
               rtConnector[i]=rtc;
               connectors.remove(old.getJndiName());
               connectors.put(rtc.getJndiName(), rtc);
               return;
            }
         }

         // When direct connectors exist but none of them matches, the RAs are not searched.
         return;
      }

      for(int i=0; i<zenvizoRa.length; i++) {
         RtConnector[] jbrtc=zenvizoRa[i].getRtConnector();
         if(jbrtc!=null) {
            for(int j=0; j<jbrtc.length; j++) {
               if(jbrtc[j]==old) {
                  jbrtc[j]=rtc;
                  connectors.remove(old.getJndiName());
                  connectors.put(rtc.getJndiName(), rtc);
                  return;
               }
            }
         }
      }

      return;
   }

   /**
    * Loads the modules in a fixed order: EJB jars, service jars, wars, connectors, and finally the
    * class paths. Each module is linked to this application before it loads and receives the
    * shared timestamp lt. An exception from any load stops the rest, and createClassPath() is then
    * never reached.
    */
   public synchronized void loadComponents() throws Exception {
      int i=0;
      long lt=System.currentTimeMillis();
      if(rtEjbJar!=null) {
         for(i=0; i<rtEjbJar.length; i++) {
            rtEjbJar[i].setEnterpriseApplication(this);
            rtEjbJar[i].loadEjbJar();
            rtEjbJar[i].setLoadTime(lt);
         }
      }

      if(rtServiceJar!=null) {
         for(i=0; i<rtServiceJar.length; i++) {
            rtServiceJar[i].setEnterpriseApplication(this);
            rtServiceJar[i].loadServiceJar();
            rtServiceJar[i].setLoadTime(lt);
         }
      }

      if(rtWar!=null) {
         for(i=0; i<rtWar.length; i++) {
            rtWar[i].setEnterpriseApplication(this);
            rtWar[i].loadWar();
            rtWar[i].setLoadTime(lt);
         }
      }
      
      // Goes through getRtConnector(), so the connectors of the zenvizo RAs are loaded here when
      // no direct connectors are set.
      RtConnector[] rtc=getRtConnector();
      if(rtc!=null) {
         if(connectors==null) {
            connectors=new HashMap();
         }

         // connectors sharing the same path share one loaded instance
         HashMap loaded=new HashMap();
         for(i=0; i<rtc.length; i++) {
            rtc[i].setEnterpriseApplication(this);

            // Example: for three connectors where the first and third share a path, the first
            // loads, and the third calls useConnector() with it. Only the loaded one gets a load
            // time, while all three are registered by JNDI name.
            RtConnector con=(RtConnector)loaded.get(rtc[i].getPath());
            if(con==null) {
               rtc[i].loadConnector();
               rtc[i].setLoadTime(lt);
               con=rtc[i];
               loaded.put(rtc[i].getPath(), con);
            } else {
               rtc[i].useConnector(con);
            }

            connectors.put(rtc[i].getJndiName(), rtc[i]);
         }
      }

      // Class loaders are built only after every module has loaded.
      createClassPath();
   }

   /**
    * Builds one ordered, duplicate-free URL list for a shared application class loader. The order
    * is EJB jars, service jars, direct connectors, connectors of the zenvizo RAs, then jars found
    * directly in the application directory. A URL keeps only its first position.
    */
   public List createApplicationClassPath() {
      // just take all urls from all modules in a merged application
      // classloader. The jars of the application directory are also included.

      ArrayList urls=new ArrayList();
      // Shared URLs are added once, from the first EJB jar processed, or from the first service
      // jar when no EJB jar came first.
      boolean sharedOk=false;
      if(rtEjbJar!=null) {
         for(int i=0; i<rtEjbJar.length; i++) {
            List cp=DeployDescriptor.getEjbJarClassPath(rtEjbJar[i]);

            // contains() keeps each URL at its first position, so a later duplicate is dropped.
            int sz=cp.size();
            for(int j=0; j<sz; j++) {
               if(!urls.contains(cp.get(j))) {
                  urls.add(cp.get(j));
               }
            }

            // Hands the growing list to the jar, which may append its web-service paths.
            rtEjbJar[i].addWebsvcsPath(urls);

            if(!sharedOk) {
               sharedOk=true;
               String[] shared=rtEjbJar[i].getSharedUrl();
               for(int j=0; j<shared.length; j++) {
                  if(!urls.contains(shared[j])) {
                     urls.add(shared[j]);
                  }
               }
            }
         }
      }

      if(rtServiceJar!=null) {
         for(int i=0; i<rtServiceJar.length; i++) {
            List cp=DeployDescriptor.getEjbJarClassPath(rtServiceJar[i]);

            int sz=cp.size();
            for(int j=0; j<sz; j++) {
               if(!urls.contains(cp.get(j))) {
                  urls.add(cp.get(j));
               }
            }

            rtServiceJar[i].addWebsvcsPath(urls);

            if(!sharedOk) {
               sharedOk=true;
               String[] shared=rtServiceJar[i].getSharedUrl();
               for(int j=0; j<shared.length; j++) {
                  if(!urls.contains(shared[j])) {
                     urls.add(shared[j]);
                  }
               }
            }
         }
      }

      if(rtConnector!=null) {
         for(int i=0; i<rtConnector.length; i++) {
            // A failure for one connector is printed and skipped, so the others still contribute.
            try {
               List cp=DeployDescriptor.getConnectorClassPath(rtConnector[i]);

               int sz=cp.size();
               for(int j=0; j<sz; j++) {
                  if(!urls.contains(cp.get(j))) {
                     urls.add(cp.get(j));
                  }
               }
            } catch(Exception x) {
               x.printStackTrace();
            }
         }
      }

      if(zenvizoRa!=null) {
         for(int i=0; i<zenvizoRa.length; i++) {
            RtConnector[] rtc=zenvizoRa[i].getRtConnector();
            if(rtc!=null) {
               for(int j=0; j<rtc.length; j++) {
                  try {
                     List cp=DeployDescriptor.getConnectorClassPath(rtc[j]);

                     int sz=cp.size();
                     for(int k=0; k<sz; k++) {
                        if(!urls.contains(cp.get(k))) {
                           urls.add(cp.get(k));
                        }
                     }
                  } catch(Exception x) {
                     x.printStackTrace();
                  }
               }
            }
         }
      }

      // add the jars found directly in the application directory

      StringBuffer sb=new StringBuffer();
      // getUnixPath() has dropped the zenvizo.base prefix, so it is put back here to reach the
      // application directory. zenvizo.base must be set, and the directory must exist for
      // listFiles() to return an array.
      if(!getUnixPath().startsWith(zenvizoBase.replace(File.separatorChar, '/'))) {
         // Example: base "/opt/z" and unix path "apps/x" give "/opt/z/apps/x".
         sb.append(zenvizoBase).append('/');
      }

      sb.append(getUnixPath());
      String eadir=sb.toString();
      // Converted to native separators before the directory is listed.
      eadir=eadir.replace('/', File.separatorChar);

      File[] cp=new File(eadir).listFiles();
      // Only top-level entries ending in ".jar" are added, in the order listFiles() gives them,
      // which that API does not specify.
      for(int i=0; i<cp.length; i++) {
         if(cp[i].getName().endsWith(".jar")) {
            try {
               // A jar whose URL cannot be formed is skipped silently.
               String url=cp[i].toURL().toString();
               if(!urls.contains(url)) {
                  urls.add(url);
               }
            } catch(MalformedURLException mue) {}
         }
      }

      return urls;
   }

   /**
    * Turns each string into a file URL. Strings already starting with "file:" are parsed as they
    * are, and the others become file URLs with the text as path, so "/a/b.jar" gives
    * file:/a/b.jar. Malformed entries are printed and dropped, duplicates are skipped, and the
    * loader's parent is Manager.classLoader.
    */
   public ClassLoader createApplicationClassLoader(List urls) {
      int sz=urls.size();
      ArrayList urlList=new ArrayList();
      URL url=null;

      for(int i=0; i<sz; i++) {
         try {
            String urlName=(String)urls.get(i);
            if(urlName.startsWith("file:")) {
               url=new URL(urlName);
            } else {
               url=new URL("file", null, urlName);
            }

            if(!urlList.contains(url)) {
               urlList.add(url);
            }
         } catch(MalformedURLException mx) {
            mx.printStackTrace();
         }
      }

      ClassLoader classLoader=null;
      try {
         classLoader=new URLClassLoader(
            (URL[])urlList.toArray(new URL[0]), Manager.classLoader
         );

      } catch(Exception mx) {
         // If the loader cannot be created, the loader of this class is returned instead.
         classLoader=this.getClass().getClassLoader();
      }

      return classLoader;
   }

   /**
    * Sets up the BI schema. It generates a schema under path/bi, loads schema.sql, updates the
    * database through the data source when a schema was produced, and registers a new Hibernate
    * configuration when the schema changed or none exists yet. A null jds returns at once. The
    * caller's context class loader is restored in the finally block whatever happens.
    */
   void configureBi(JdbcSource jds) throws Exception {
      if(jds==null) {
         return;
      }

      String biPath=getPath()+"/bi";
      biPath.replace(File.separatorChar, '/');
      System.err.println("CONFIGURE BI-PATH "+biPath);

      Manager mgr=Manager.getInstance();
      Hibernate hib=mgr.getHibernate(getApplicationName());

      if(hib!=null) {
         // Generation runs with the existing configuration's loader when there is one, and
         // otherwise with newPc.
         parentClassLoader=hib.getClassLoader();
      }

      // generate the schema, update the database and register a new
      // Hibernate configuration for the application if needed

      URL[] biUrl=new URL[1];
      // The trailing '/' makes URLClassLoader treat the URL as a directory rather than a jar.
      biUrl[0]=new URL("file", null, biPath+"/");

      ClassLoader newPc=new URLClassLoader(biUrl, Manager.classLoader);
      if(hib==null) {
         parentClassLoader=newPc;
      }

      ClassLoader initialLoader=Thread.currentThread().getContextClassLoader();
      boolean updated=false;

      try {
         String drv=jds.getResource().getDriver();
         SchemaGenerator schGen=new SchemaGenerator();
         schGen.setClassLoader(parentClassLoader);
         String schPath=biPath+File.separatorChar+GenUtility.toJavaName(getApplicationName());
         schPath=schPath.replace('/', File.separatorChar);
         schGen.setExclude(getExcludeBiSchema());

         System.err.println("GENERATE-SCHEMA in "+schPath);
         // Only a non-null result triggers the database update below. loadBiSchema() runs either
         // way.
         String schema=schGen.generate("schema", schPath, schPath, drv, false);
         loadBiSchema();

         if(schema!=null) {
            DataSource dw=(DataSource)jds.getContent();
            Connection connection=dw.getConnection();
            try {
               SchemaManager sm=new SchemaManager(schPath);
               sm.setConnection(connection);
               updated=sm.updateSchema();
            } finally {
               // The connection is closed even when the schema update throws.
               connection.close();
            }
         }

         // A new Hibernate configuration is built when the update changed the schema or the
         // manager has none for this application. Its loader becomes parentClassLoader and is the
         // thread's context loader while configure() runs.
         if(updated||mgr.getHibernate(getApplicationName())==null) {
            parentClassLoader=newPc;
            Thread.currentThread().setContextClassLoader(parentClassLoader);

            Hibernate hibernate=new Hibernate();
            hibernate.addPath(biPath);
            hibernate.addId("bi");
            hibernate.setDriver(drv);
            hibernate.configure();
            hibernate.setClassLoader(parentClassLoader);
            mgr.putHibernate(getApplicationName(), hibernate);
            // Writes schema.sql.bak only when it does not exist yet.
            saveBiSchema();
         }
      } finally {
         if(Thread.currentThread().getContextClassLoader()!=initialLoader) {
            Thread.currentThread().setContextClassLoader(initialLoader);
         }
      }
   }

   /**
    * BI setup runs first so the BI loader exists before the module loaders are made. It expects at
    * least one EJB jar whose first EJB has resource refs. The first ref named "jdbc/bi" or "bi"
    * that has a registered data source is used, and later refs are ignored.
    */
   public void createClassPath() throws Exception {
      int i=0;

      if(businessProcess) {
         Manager mgr=Manager.getInstance();
         RtEjb[] ejb=rtEjbJar[0].getRtEjb();

         RtResourceRef[] rr=ejb[0].getRtResourceRef();
         for(i=0; i<rr.length; i++) {
            if("jdbc/bi".equals(rr[i].getResRefName())||"bi".equals(rr[i].getResRefName())) {
               String jndi=rr[i].getJndiName();
               JdbcSource jds=(JdbcSource)mgr.getJdbcDataSource(jndi);
               if(jds!=null) {
                  configureBi(jds);
                  break;
               }
            }
         }
      }

      // With "application", every module and connector, including those of the RAs, gets the same
      // loader, built from the merged class path.
      if("application".equals(classLoaderType)) {
         List cp=createApplicationClassPath();
         ClassLoader classLoader=createApplicationClassLoader(cp);
         if(rtEjbJar!=null) {
            for(i=0; i<rtEjbJar.length; i++) {
               rtEjbJar[i].createClassPathList();
               rtEjbJar[i].setClassLoader(classLoader);

               // The system application, whose path ends in "zenvizo/server/system", gets no
               // proxies.
               if(!getUnixPath().endsWith("zenvizo/server/system")) {
                  rtEjbJar[i].createProxies();
               }
            }
         }

         if(rtServiceJar!=null) {
            for(i=0; i<rtServiceJar.length; i++) {
               rtServiceJar[i].createClassPathList();
               rtServiceJar[i].setClassLoader(classLoader);
            }
         }

         if(rtConnector!=null) {
            for(i=0; i<rtConnector.length; i++) {
               rtConnector[i].setClassLoader(classLoader);
            }
         }

         if(zenvizoRa!=null) {
            for(i=0; i<zenvizoRa.length; i++) {
               RtConnector[] rtc=zenvizoRa[i].getRtConnector();
               if(rtc!=null) {
                  for(int j=0; j<rtc.length; j++) {
                     rtc[j].setClassLoader(classLoader);
                  }
               }
            }
         }
      } else {
         // Per-module mode: each EJB jar gets a loader from its own class path. Connectors and
         // wars get no loader here.
         if(rtEjbJar!=null) {
            for(i=0; i<rtEjbJar.length; i++) {
               List urls=
                  DeployDescriptor.getEjbJarClassPath(rtEjbJar[i]);

               rtEjbJar[i].createClassLoader(urls);

               // Same exception for the system application as in the shared-loader branch.
               if(!getUnixPath().endsWith("zenvizo/server/system")) {
                  rtEjbJar[i].createProxies();
               }
            }
         }

         if(rtServiceJar!=null) {
            for(i=0; i<rtServiceJar.length; i++) {
               rtServiceJar[i].createClassPathList();
               // A service jar's loader gets only the directories of the EJB jars that its
               // services reference locally, as collected by getLocalUrls().
               ArrayList urls=new ArrayList();
               RtService[] rtService=rtServiceJar[i].getRtService();
               for(int j=0; j<rtService.length; j++) {
                  getLocalUrls(urls, rtService[j]);
               }

               rtServiceJar[i].createClassLoader(urls);
            }
         }
      }
   }

   /**
    * For each local EJB reference of rtSo, maps the reference name to its runtime JNDI name, finds
    * the bean in serverObjects and adds the absolute unix path of its jar with a trailing '/'. For
    * example, "/apps/x/ejb" becomes "/apps/x/ejb/". References without a runtime mapping, or whose
    * bean is not registered, are skipped.
    */
   void getLocalUrls(ArrayList urls, RtServerObject rtSo) {
      EjbLocalRef[] eLocalRef=rtSo.getServerObject().getEjbLocalRef();
      if(eLocalRef==null) {
         return;
      }

      for(int i=0; i<eLocalRef.length; i++) {
         String jndiName=eLocalRef[i].getEjbRefName();
         RtEjbLocalRef rtEjbLocalRef=rtSo.getRtEjbLocalRef(jndiName);

         if(rtEjbLocalRef!=null) {
            jndiName=rtEjbLocalRef.getJndiName();

            RtServerObject bean=getJndiRtServerObject(jndiName);

            if(bean!=null) {
               StringBuffer sb=new StringBuffer();
               
               sb.append(bean.getRtJar().getAbsoluteUnixPath());

               if( !bean.getRtJar().getAbsoluteUnixPath().endsWith("/")){
                    sb.append('/');
               }

               urls.add(sb.toString());
            }
         }
      }
   }

   /**
    * Returns Manager.classLoader until configureBi() has set a BI loader.
    */
   ClassLoader getParentClassLoader() {
      if(parentClassLoader==null) {
         return Manager.classLoader;
      }

      return parentClassLoader;
   }

   /**
    * Accepts a single EJB jar, connector or war, or an array of one of those types, and appends it
    * to the matching array, creating the array when it is null. Example: with two EJB jars
    * present, an array of three gives a new array of five, with the old jars at 0 and 1. Any other
    * object, such as a service jar, is ignored. Appended modules get no module id here.
    */
   public synchronized void addModule(Object mod) {
      if(mod==null) {
         return;
      }

      if(mod instanceof RtEjbJar) {
         RtEjbJar[] rt=new RtEjbJar[1];
         rt[0]=(RtEjbJar)mod;
         mod=rt;
      } else if(mod instanceof RtConnector) {
         RtConnector[] rt=new RtConnector[1];
         rt[0]=(RtConnector)mod;
         mod=rt;
      } else if(mod instanceof RtWar) {
         RtWar[] rt=new RtWar[1];
         rt[0]=(RtWar)mod;
         mod=rt;
      }

      if(mod instanceof RtEjbJar[]) {
         RtEjbJar[] val=(RtEjbJar[])mod;

         int sz=0;
         int start=0;
         if(rtEjbJar!=null) {
            sz=rtEjbJar.length;
            start=sz;
         }

         sz+=val.length;
         RtEjbJar[] rt=new RtEjbJar[sz];

         if(rtEjbJar!=null) {
            System.arraycopy(rtEjbJar, 0, rt, 0, start);
         };

         System.arraycopy(val, 0, rt, start, val.length);
         rtEjbJar=rt;
      } else if(mod instanceof RtConnector[]) {
         RtConnector[] val=(RtConnector[])mod;

         int sz=0;
         int start=0;
         if(rtConnector!=null) {
            sz=rtConnector.length;
            start=sz;
         }

         sz+=val.length;
         RtConnector[] rt=new RtConnector[sz];

         if(rtConnector!=null) {
            System.arraycopy(rtConnector, 0, rt, 0, start);
         };

         System.arraycopy(val, 0, rt, start, val.length);
         rtConnector=rt;
      } else if(mod instanceof RtWar[]) {
         RtWar[] val=(RtWar[])mod;

         int sz=0;
         int start=0;
         if(rtWar!=null) {
            sz=rtWar.length;
            start=sz;
         }

         sz+=val.length;
         RtWar[] rt=new RtWar[sz];

         if(rtWar!=null) {
            System.arraycopy(rtWar, 0, rt, 0, start);
         };

         System.arraycopy(val, 0, rt, start, val.length);
         rtWar=rt;
      }
   }

   /**
    * Stores the object under the name given. All the lookups below read the same map.
    */
   synchronized void putRtServerObject(String name, RtServerObject so) {
      if(serverObjects==null) {
         serverObjects=new HashMap();
      }

      serverObjects.put(name, so);
   }

   public synchronized RtServerObject getJndiRtServerObject(String name) {
      if(serverObjects==null) {
         serverObjects=new HashMap();
      }

      return (RtServerObject)serverObjects.get(name);
   }

   /**
    * Returns an iterator over the live values view. The lock covers only creating the iterator,
    * not walking it.
    */
   public synchronized Iterator rtServerObjects() {
      if(serverObjects==null) {
         serverObjects=new HashMap();
      }

      return serverObjects.values().iterator();
   }

   public synchronized RtConnector getRtConnector(String name) {
      if(connectors==null) {
         connectors=new HashMap();
      }

      return (RtConnector)connectors.get(name);
   }

   public synchronized Iterator rtConnectors() {
      if(connectors==null) {
         connectors=new HashMap();
      }

      return connectors.values().iterator();
   }

   /**
    * Searches EJB jars before service jars by object name and returns the first hit. Wars and
    * connectors are not searched.
    */
   public synchronized RtServerObject getRtServerObject(String objName) {
      int i=0;
      RtServerObject so=null;

      if(rtEjbJar!=null) {
         for(i=0; i<rtEjbJar.length; i++) {
            so=rtEjbJar[i].getRtServerObject(objName);
            if(so!=null) {
               return so;
            }
         }
      }

      if(rtServiceJar!=null) {
         for(i=0; i<rtServiceJar.length; i++) {
            so=rtServiceJar[i].getRtServerObject(objName);
            if(so!=null) {
               return so;
            }
         }
      }

      return null;
   }

   /**
    * Nulls each module slot before dropping the arrays, so any other holder of the same arrays
    * loses its entries too. It then empties the three maps. The modules are not unlinked.
    */
   public void clear() {
      int i=0;
      if(rtEjbJar!=null) {
         for(i=0; i<rtEjbJar.length; i++) {
            rtEjbJar[i]=null;
         }
      }

      if(rtServiceJar!=null) {
         for(i=0; i<rtServiceJar.length; i++) {
            rtServiceJar[i]=null;
         }
      }

      if(rtWar!=null) {
         for(i=0; i<rtWar.length; i++) {
            rtWar[i]=null;
         }
      }

      if(rtConnector!=null) {
         for(i=0; i<rtConnector.length; i++) {
            rtConnector[i]=null;
         }
      }

      zenvizoRa=null;
      rtEjbJar=null;
      rtServiceJar=null;
      rtWar=null;
      rtConnector=null;
      roleMap=null;

      if(serverObjects==null) {
         serverObjects=new HashMap();
      } else {
         serverObjects.clear();
      }

      if(connectors==null) {
         connectors=new HashMap();
      } else {
         connectors.clear();
      }

      if(rolesBySubject==null) {
         rolesBySubject=Collections.synchronizedMap(new HashMap());
      } else {
         rolesBySubject.clear();
      }
   }

   /**
    * Calls unlink() on each module but keeps the arrays and maps. Connectors of the zenvizo RAs
    * are not included.
    */
   public void unlink() {
      int i=0;
      if(rtEjbJar!=null) {
         for(i=0; i<rtEjbJar.length; i++) {
            rtEjbJar[i].unlink();
         }
      }

      if(rtServiceJar!=null) {
         for(i=0; i<rtServiceJar.length; i++) {
            rtServiceJar[i].unlink();
         }
      }

      if(rtWar!=null) {
         for(i=0; i<rtWar.length; i++) {
            rtWar[i].unlink();
         }
      }

      if(rtConnector!=null) {
         for(i=0; i<rtConnector.length; i++) {
            rtConnector[i].unlink();
         }
      }
   }

   /**
    * Matches by name suffix across EJB jars, service jars, wars and then direct connectors, and
    * returns the first hit. A suffix such as "ejb.jar" also matches "a-ejb.jar", so the search
    * order decides between such modules.
    */
   public Object getModule(String name) {
      int i=0;
      if(rtEjbJar!=null) {
         for(i=0; i<rtEjbJar.length; i++) {
            if(rtEjbJar[i].getName().endsWith(name)) {
               return rtEjbJar[i];
            }
         }
      }

      if(rtServiceJar!=null) {
         for(i=0; i<rtServiceJar.length; i++) {
            if(rtServiceJar[i].getName().endsWith(name)) {
               return rtServiceJar[i];
            }
         }
      }

      if(rtWar!=null) {
         for(i=0; i<rtWar.length; i++) {
            if(rtWar[i].getName().endsWith(name)) {
               return rtWar[i];
            }
         }
      }

      if(rtConnector!=null) {
         for(i=0; i<rtConnector.length; i++) {
            if(rtConnector[i].getName().endsWith(name)) {
               return rtConnector[i];
            }
         }
      }

      return null;
   }

   /**
    * Splits id into a module name and a target module id through DeployDescriptor, and requires
    * both to match. Each candidate whose name matches must have a non-null module id for the
    * comparison.
    */
   public Object getModuleById(String id) {
      int i=0;
      String name=DeployDescriptor.deleteTargetModuleId(id);
      String mid=DeployDescriptor.getTargetModuleId(id);

      if(rtEjbJar!=null) {
         for(i=0; i<rtEjbJar.length; i++) {
            if(rtEjbJar[i].getName().endsWith(name)) {
               if(rtEjbJar[i].getModuleId().equals(mid)) {
                  return rtEjbJar[i];
               }

               if(businessProcess) {
                  return rtEjbJar[i];
               }
            }
         }
      }

      if(rtServiceJar!=null) {
         for(i=0; i<rtServiceJar.length; i++) {
            if(rtServiceJar[i].getName().endsWith(name) &&
                  rtServiceJar[i].getModuleId().equals(mid)) {

               return rtServiceJar[i];
            }
         }
      }

      if(rtWar!=null) {
         for(i=0; i<rtWar.length; i++) {
            if(rtWar[i].getName().endsWith(name) &&
                  rtWar[i].getModuleId().equals(mid)) {

               return rtWar[i];
            }
         }
      }

      if(rtConnector!=null) {
         for(i=0; i<rtConnector.length; i++) {
            if(rtConnector[i].getName().endsWith(name)) {
               if(rtConnector[i].getModuleId().equals(mid)) {
                  return rtConnector[i];
               }

               if(businessProcess) {
                  return rtConnector[i];
               }
            }
         }
      }

      return null;
   }

   /**
    * Same suffix search and order as getModule(), reduced to a yes or no.
    */
   public boolean hasModule(String name) {
      int i=0;

      if(rtEjbJar!=null) {
         for(i=0; i<rtEjbJar.length; i++) {
            if(rtEjbJar[i].getName().endsWith(name)) {
               return true;
            }
         }
      }

      if(rtServiceJar!=null) {
         for(i=0; i<rtServiceJar.length; i++) {
            if(rtServiceJar[i].getName().endsWith(name)) {
               return true;
            }
         }
      }

      if(rtWar!=null) {
         for(i=0; i<rtWar.length; i++) {
            if(rtWar[i].getName().endsWith(name)) {
               return true;
            }
         }
      }

      if(rtConnector!=null) {
         for(i=0; i<rtConnector.length; i++) {
            if(rtConnector[i].getName().endsWith(name)) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Uses only the first principal the iterator returns, which must be a User. A subject with no
    * principals gives null, and that null is then used as the map key.
    */
   private String getPrincipalName(Subject s) {
      Iterator it=s.getPrincipals().iterator();
      if(it.hasNext()) {
         return ((User)it.next()).getName();
      }

      return null;
   }

   /**
    * Merges roles into the subject's cached roles, filling them through getRole() first if needed,
    * and stores the merged array only when something new was added. Example: cached {a, public}
    * plus {public, b} stores {a, public, b}.
    */
   public void addRolesBySubject(Subject s, String[] roles) {
      if(rolesBySubject==null) {
         rolesBySubject=Collections.synchronizedMap(new HashMap());
      }

      // The lock spans both the read and the write so that two concurrent merges cannot lose each
      // other's roles. getRole() takes the same lock again, which Java monitors allow.
      synchronized(rolesBySubject) {
         String[] allRole=getRole(s);
         ArrayList lst=new ArrayList();
         if(allRole!=null) {
            for(int i=0; i<allRole.length; i++) {
               lst.add(allRole[i]);
            }
         }

         boolean changed=false;
         if(roles!=null) {
            for(int i=0; i<roles.length; i++) {
               if(!lst.contains(roles[i])) {
                  lst.add(roles[i]);
                  changed=true;
               }
            }
         }

         if(changed) {
            rolesBySubject.put(getPrincipalName(s), lst.toArray(new String[0]));
         }
      }
   }

   /**
    * Returns the cached array when there is one. Without a role map it returns {"public"} and
    * caches nothing. Otherwise it collects the role of every map entry that holds any principal's
    * name, appends "public" and caches the result under the first principal's name. Example:
    * principals u1 and u2, with admin holding u1 and ops holding u2, give {admin, ops, public}.
    */
   public String[] getRole(Subject s) {
      if(rolesBySubject==null) {
         rolesBySubject=Collections.synchronizedMap(new HashMap());
      }

      synchronized(rolesBySubject) {
         String[] roles=(String[])rolesBySubject.get(getPrincipalName(s));
         if(roles!=null) {
            // The cached array itself is returned, so every caller shares the same instance.
            return roles;
         }

         if(roleMap==null) {
            String[] rl={"public"};
            return rl;
         }

         LinkedList lst=new LinkedList();

         Iterator it=s.getPrincipals().iterator();

         while(it.hasNext()) {
            String userName=((ZenvizoPrincipal)it.next()).getName();
            for(int i=0; i<roleMap.length; i++) {
               if(roleMap[i].hasUser(userName)) {
                  lst.add(roleMap[i].getRoleName());
               }
            }
         }

         lst.add("public");
         roles=(String[])lst.toArray(new String[0]);
         rolesBySubject.put(getPrincipalName(s), roles);

         return roles;
      }
   }

   /**
    * Looks the name up in serverObjects, and when it is absent retries with the text before the
    * first '.', so "Bean.method" falls back to "Bean". Throws IllegalArgumentException when
    * neither key is found, or when the name has no '.' after its first character. Returns the
    * object's run-as role name.
    */
   public synchronized String getImposedRole(String name) {
      if(serverObjects==null) {
         serverObjects=new HashMap();
      }

      RtServerObject so=(RtServerObject)serverObjects.get(name);

      if(so==null) {
         int point=name.indexOf('.');
         if(point<=0) {
            throw new IllegalArgumentException();
         }

         name=name.substring(0, point);
         so=(RtServerObject)serverObjects.get(name);
      }

      if(so==null) {
         throw new IllegalArgumentException();
      }

      try {
         // Any exception along this chain, such as a missing security identity, is swallowed and
         // leads to null.
         return so.getServerObject().getSecurityIdentity().getRunAsSpecifiedIdentity().getRoleName();
      } catch(Exception x) {}

      return null;
   }

   /**
    * Compares the application name, the role map text, the auto-enable flag, and each module array
    * and zenvizoRa element by element in order. Two null arrays count as equal, while a null and a
    * non-null one do not. Paths, load times and the lookup maps are not compared.
    */
   @Override
   public boolean equals(Object o) {
      if(o==null||!(o instanceof EnterpriseApplication)) {
         return false;
      }

      EnterpriseApplication ea=(EnterpriseApplication)o;
      if(!getApplicationName().equals(ea.getApplicationName())) {
         return false;
      }

      if(roleMapString==null?ea.roleMapString!=null:!roleMapString.equals(ea.roleMapString)) {
         return false;
      }

      if(autoEnable!=ea.getAutoEnable()) {
         return false;
      }

      RtEjbJar[] rte=ea.getRtEjbJar();
      if(rtEjbJar==null&&rte!=null||rtEjbJar!=null&&rte==null) {
         return false;
      }

      if(rtEjbJar!=null&&rte!=null) {
         if(rtEjbJar.length!=rte.length) {
            return false;
         }

         for(int i=0; i<rtEjbJar.length; i++) {
            if(!rtEjbJar[i].equals(rte[i])) {
               return false;
            }
         }
      }

      RtServiceJar[] rts=ea.getRtServiceJar();
      if(rtServiceJar==null&&rts!=null||rtServiceJar!=null&&rts==null) {
         return false;
      }

      if(rtServiceJar!=null&&rts!=null) {
         if(rtServiceJar.length!=rts.length) {
            return false;
         }

         for(int i=0; i<rtServiceJar.length; i++) {
            if(!rtServiceJar[i].equals(rts[i])) {
               return false;
            }
         }
      }

      RtWar[] rtw=ea.getRtWar();
      if(rtWar==null&&rtw!=null||rtWar!=null&&rtw==null) {
         return false;
      }

      if(rtWar!=null&&rtw!=null) {
         if(rtWar.length!=rtw.length) {
            return false;
         }

         for(int i=0; i<rtWar.length; i++) {
            if(!rtWar[i].equals(rtw[i])) {
               return false;
            }
         }
      }

      // Reads the field rather than getRtConnector(), so connectors that come only from RAs are
      // compared through zenvizoRa below.
      RtConnector[] rtc=ea.rtConnector;
      if(rtConnector==null&&rtc!=null||rtConnector!=null&&rtc==null) {
         return false;
      }

      if(rtConnector!=null&&rtc!=null) {
         if(rtConnector.length!=rtc.length) {
            return false;
         }

         for(int i=0; i<rtConnector.length; i++) {
            if(!rtConnector[i].equals(rtc[i])) {
               return false;
            }
         }
      }

      ZenvizoRa[] jbra=ea.getZenvizoRa();
      if(zenvizoRa==null&&jbra!=null||zenvizoRa!=null&&jbra==null) {
         return false;
      }

      if(zenvizoRa!=null&&jbra!=null) {
         if(zenvizoRa.length!=jbra.length) {
            return false;
         }

         for(int i=0; i<zenvizoRa.length; i++) {
            if(!zenvizoRa[i].equals(jbra[i])) {
               return false;
            }
         }
      }

      return true;
   }

   ZenvizoRa[] getZenvizoRa() {
      return zenvizoRa;
   }

   @Override
   protected void finalize() throws Throwable {}

   public void setLoadTime(long lt) {
      loadTime=lt;
   }

   public long getLoadTime() {
      return loadTime;
   }

   public void setLastModified(long lt) {
      lastModified=lt;
   }

   public long getLastModified() {
      return lastModified;
   }

   public void setBusinessProcess(boolean how) {
      businessProcess=how;
   }

   public boolean getBusinessProcess() {
      return businessProcess;
   }

   public void setBi(boolean how) {
      bi=how;
   }

   public boolean getBi() {
      return bi;
   }

   public void setExcludeBiSchema(String[] val) {
      excludeBiSchema=val;
   }

   public String[] getExcludeBiSchema() {
      return excludeBiSchema;
   }

   public void setLicense(String value) {
      license=value;
   }

   public String getLicense() {
      return license;
   }

   /**
    * With direct connectors and no zenvizo RAs, each connector's path becomes its name and
    * application.xml is not read. Otherwise each connector module of application.xml gets its
    * zenvizo-ra.xml loaded from the module directory.
    */
   public void setPath(String p)
      throws Exception {
      // A null p throws here, before anything else changes.
      path=new String(p);

      int i=0;
      if(rtConnector!=null&&zenvizoRa==null) {
         for(i=0; i<rtConnector.length; i++) {
            rtConnector[i].setPath(rtConnector[i].getName());
         }

         return;
      }

      ArrayList lst=new ArrayList();

      try {
         // application.xml is read from the native-form path, which getSysDepPath() caches on its
         // first call.
         application=(Application)DeployDescriptor.load(null, getSysDepPath(), "application.xml");
         Module[] md=application.getModule();

         for(i=0; i<md.length; i++) {
            String con=md[i].getConnector();
            if(con!=null) {
               String cpath=con;

               // Removes the last four characters, so "res.rar" gives "res", used as the module
               // directory name.
               if(con.endsWith("rar")) {
                  cpath=con.substring(0, con.length()-4);
               }

               ZenvizoRa jbra=null;

               String jbraPath=getSysDepPath()+File.separator+cpath;
               try {
                  jbra=(ZenvizoRa)DeployDescriptor.load(null, jbraPath, "zenvizo-ra.xml");
                  jbra.setPath(path+"/"+cpath);
                  lst.add(jbra);
               } catch(Exception x) {
                  x.printStackTrace();
               }
            }
         }
      } catch(FileNotFoundException x) {
      } catch(DeploymentException x) {
         // A missing application.xml, whether thrown directly or wrapped in a DeploymentException,
         // leaves the list empty. Other deployment errors are rethrown, and
         // IllegalArgumentException is ignored.
         Throwable linked=x.getLinkedException();

         if(linked==null||!(linked instanceof FileNotFoundException)) {
            throw x;
         }
      } catch(IllegalArgumentException x) {}

      // When no RA was found, zenvizoRa keeps its previous value.
      if(lst.size()==0) {
         return;
      }

      zenvizoRa=(ZenvizoRa[])lst.toArray(new ZenvizoRa[0]);
      for(i=0; i<zenvizoRa.length; i++) {
         RtConnector[] rtc=zenvizoRa[i].getRtConnector();
         // This local flag shadows the field, so ids assigned here do not affect needsSave().
         boolean needsSave=false;

         if(rtc!=null) {
            for(int j=0; j<rtc.length; j++) {
               if(rtc[j].getModuleId()==null) {
                  rtc[j].setModuleId(DeployDescriptor.createTargetModuleId());
                  needsSave=true;
               }
            }

            // Connectors that received new module ids get their RA descriptor written to META-INF
            // and reread, unless zenvizo.connector.standalone is set.
            if(needsSave&&System.getProperty("zenvizo.connector.standalone")==null) {
               String jbp=zenvizoRa[i].getPath();
               DeployDescriptor.saveInMetaInf(jbp, "zenvizo-ra.xml", zenvizoRa[i]);
               DeployDescriptor.resetFromDirectory(jbp, "zenvizo-ra.xml");
               zenvizoRa[i].setLastModified(System.currentTimeMillis());
            }
         }
      }
   }

   /**
    * Reads path/bi/<Java name of the application>/schema.sql into biSchema, decoding with the
    * platform charset. A read failure is printed and leaves biSchema unchanged.
    */
   public void loadBiSchema() {
      StringBuilder sb= new StringBuilder(getSysDepPath());
      sb.append(File.separatorChar).append("bi").append(File.separatorChar);
      sb.append(GenUtility.toJavaName(getApplicationName()));
      sb.append(File.separatorChar);
      sb.append("schema.sql");

      // This local variable shadows the path field.
      String path=sb.toString().replace('/', File.separatorChar);
      System.err.println("LOAD-BI-SCHEMA "+path);

      try {
         byte[] content=FileContent.getContent(path);
         biSchema=new String(content);
      } catch(Exception x){
         System.err.println(x);
      }
   }

   /**
    * Writes biSchema to schema.sql.bak beside schema.sql, only once: an existing backup is never
    * overwritten, and nothing happens while biSchema is null. A write error is printed and the
    * writer is closed.
    */
   public void saveBiSchema() {
      if(biSchema==null) {
         return;
      }

      StringBuilder sb=new StringBuilder(getSysDepPath());
      sb.append(File.separatorChar).append("bi").append(File.separatorChar);
      sb.append(GenUtility.toJavaName(getApplicationName()));
      sb.append(File.separatorChar);
      sb.append("schema.sql.bak");

      String path=sb.toString().replace('/', File.separatorChar);
      File sf=new File(path);

      System.err.println("SAVE-BI-SCHEMA "+path+" exists "+sf.exists());
      if(sf.exists()) {
         return;
      }

      Writer out=null;
      try {
         out=new BufferedWriter(new FileWriter(sf));
         out.write(biSchema);
         out.close();
      } catch(Exception x) {
         System.err.println(x);
         if(out!=null) {
            try {
               out.close();
            } catch(Exception y) {}
         }
      }
   }
   }

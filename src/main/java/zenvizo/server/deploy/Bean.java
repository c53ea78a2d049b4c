/*
 * Holds the deployment names of one EJB (bean name, bean class, home, remote, local home and local
 * interfaces) and builds two things from them: reflective method tables for the bean class, and
 * generated proxy classes for each access protocol. Setting the home or local-home name also fixes
 * the proxy class names through getHomeProxy. getMethods, getLocalMethods and getMethod fill their
 * map lazily through describeMethods, which reads the interfaces and the bean class through the
 * jar's class loader. createProxies runs createProxy once per wanted protocol, which regenerates a
 * proxy only when its class file is older than the bean class and then sets proxyCreated. The
 * public methods that touch these shared fields are synchronized on the bean, but setHome,
 * setLocalHome, getHomeProxy and resetProxyCreated are not.
 */
package zenvizo.server.deploy;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import zenvizo.server.log.ServerTrace;
import zenvizo.tools.Generator;

/**
 * Cette classe est commune à tous les types de bean, elle contient les attribus de l'élément commun à tous les EJB.
 */
public class Bean
extends ServerObject
{
    static final long serialVersionUID =4043587177699346673L;
    /**
     * A null value passed to setEjbName makes new String throw; the exception is swallowed and the
     * previous name is kept.
     */
    String ejbName;         // non null
    String ejbClass;        // non null
    String home;
    String remote;
    String localHome;
    String local;

    /**
     * Built by describeMethods. Each accepted method is stored under its full signature and, while
     * its name is not overloaded, also under its plain name.
     */
    public transient Map methods;
    public transient Map localMethods;
    public transient String name;
    /**
     * Proxy class names are derived once by getHomeProxy and kept, so a later setHome or
     * setLocalHome with a different value does not change a name that is already set.
     */
    public transient String  localProxy;
    public transient String  acpProxy;
    public transient String  jrmpProxy;
    public transient String  iiopProxy;
    /**
     * Not transient, unlike the fields around it. createProxy sets it only after a generation run
     * that reported no kept error, and createProxies returns at once while it is true.
     */
    boolean proxyCreated = false;
    /**
     * Each generator is created on the first createProxies call that needs its protocol and is
     * then reused.
     */
    public transient Generator localGenerator;
    public transient Generator acpGenerator;
    public transient Generator jrmpGenerator;
    public transient Generator iiopGenerator;

    /**
     * Déclare le nom de l'EJB.
     */
    public void setEjbName(String value)
    {
        try 
        {
            ejbName = new String(value);
        }
        catch (NullPointerException  ex) {} // peut être abandonné si absent
    }
    /**
     * Fournit la valeur du nom de l'EJB.
     */
    public String getEjbName()
    {
        return ejbName;
    }

    /**
     * Déclare le nom de la classe de l'interface HOME du bean.
     */
    public void setHome(String value)
    {
        try 
        {
            // An empty string clears the field. A null value fails inside new String, the
            // exception is swallowed and the old value stays, so no proxy names are computed.
            if (!"".equals(value))
            {
                home = new String(value);
            // calcule les noms de classe des proxies de l'interface HOME
                getHomeProxy("acp");
                getHomeProxy("jrmp");
                getHomeProxy("iiop");
            }
            else
            {
                home = null;
            }
        }
        catch (NullPointerException  ex) {} // peut être abandonné si absent
    }
    /**
     * Fournit la valeur du nom de la classe de l'interface HOME du bean.
     */
    public String getHome()
    {
        return home;
    }

    /**
     * Déclare le nom de la classe de l'interface Remote du bean.
     */
    public void setRemote(String value)
    {
        try 
        {
            if (!"".equals(value))
            {
                remote = new String(value);
            }
            else
            {
                remote = null;
            }
        }
        catch (NullPointerException  ex) {} // peut être abandonné si absent
    }
    /**
     * Fournit la valeur du nom de la classe de l'interface Remote du bean.
     */
    public String getRemote()
    {
        return remote;
    }

    /**
     * Déclare le nom de la classe de l'interface LOCALHOME du bean.
     */
    public void setLocalHome(String value)
    {
        try 
        {
            if (!"".equals(value))
            {
                localHome = new String(value);
            // calcule le nom de classe du proxy de l'interface LOCALHOME
                getHomeProxy("local");
            }
            else
            {
                localHome = null;
            }
        }
        catch (NullPointerException  ex) {} // peut être abandonné si absent
    }
    /**
     * Fournit la valeur du nom de la classe de l'interface LOCALHOME du bean.
     */
    public String getLocalHome()
    {
        return localHome;
    }

    /**
     * Déclare le nom de la classe de l'interface Local du bean.
     */
    public void setLocal(String value)
    {
        try 
        {
            if (!"".equals(value))
            {
                local = new String(value);
            }
            else
            {
                local = null;
            }
        }
        catch (NullPointerException  ex) {} // peut être abandonné si absent
    }
    /**
     * Fournit la valeur du nom de la classe de l'interface Local du bean.
     */
    public String getLocal()
    {
        return local;
    }

    /**
     * Déclare le nom de la classe du bean.
     */
    public void setEjbClass(String value)
    {
        try 
        {
            ejbClass = new String(value);
        }
        catch (NullPointerException  ex) {} // peut être abandonné si absent
    }
    /**
     * Fournit la valeur du nom de la classe du bean.
     */
    public String getEjbClass()
    {
        return ejbClass;
    }

    /**
     * Clearing both maps makes the next lookup reload the interfaces and the bean class, for
     * example after the jar's classes have changed.
     */
    synchronized public void resetMethods()
    {
        localMethods = null;
        methods = null;
    }
    /**
     * Load remote methods
     */
    synchronized public Map getMethods()
    {
        // This can still return null when describeMethods fails, because its catch block resets
        // the field. The next call then tries again.
        if (methods == null)
        {
            describeMethods(false);
        }
        return methods;
    }
    /**
     * Load local methods
     */
    synchronized public Map getLocalMethods()
    {
        if (localMethods == null)
        {
            describeMethods(true);
        }
        return localMethods;
    }

    /**
     * Fournit la méthode du bean correspondant au nom ou à la signature spécifié.
     */
    synchronized public Method getMethod(String name)
    {
        // The calling thread's name selects the table. Names starting with "LOCAL" use the
        // local-interface methods, and all other names use the remote ones.
        String thname = Thread.currentThread().getName();
        Map beanMethods = null;
        if (thname.startsWith("LOCAL"))
        {
            if (localMethods == null)
            {
                describeMethods(true);
            }
            beanMethods = localMethods;
        // cas de MEJB
            if (beanMethods == null && thname.startsWith("LOCAL-mgmt/LocalMEJB"))
            {
                if (methods == null)
                {     
                    describeMethods(false);
                }
                beanMethods = methods;
            }
        }
        else
        {
            if (methods == null)
            {
                describeMethods(false);
            }
            beanMethods = methods;
        }
        try
        {
            // The key may be a full signature or, for a method that is not overloaded, its bare
            // name. A null table throws here and the method returns null.
            return (Method)beanMethods.get(name);
        }
        catch (Exception x)
        {
        }
        return null;
    }


    /**
     * Builds the set of signatures the bean class must provide, then keeps only the bean-class
     * methods whose signatures are in that set. Any failure leaves the chosen map null instead of
     * half-filled.
     */
    private void describeMethods(boolean loc)
    {
        Map beanMethods = null;
        String beanHome = null;
        String beanBean = null;
        if (loc)
        {
            localMethods = new HashMap();
            beanMethods = localMethods;
            beanHome = localHome;
            beanBean = local;
        }
        else
        {
            methods = new HashMap();
            beanMethods = methods;
            beanHome = home;
            beanBean = remote;
        }

        boolean entity = false;
        // Only beans that are instances of Entity also accept ejbPostCreate methods and finder
        // methods.
        if (this instanceof Entity)
            entity = true;

        try
        {
            Set signatures = new HashSet();
            StringBuffer sb;
    // Collect signatures for HOME methods
            Method[] mts = null;
            mts = getJar().getClassLoader().loadClass(beanHome).getMethods();
            for (int i=0; i<mts.length; i++)
            {
                // Each create method in the home interface maps to a bean method by dropping the
                // first letter of its signature and adding a prefix. If the signature is
                // "create(int)", the entry becomes "ejbCreate(int)", and for an entity also
                // "ejbPostCreate(int)".
                if (mts[i].getName().equals("create"))
                {
                    String sign = signature(mts[i]);
                    sb = new StringBuffer("ejbC");
                    sb.append(sign.substring(1));
                    signatures.add(sb.toString());
                    if (entity)
                    {
                        sb.setLength(0);
                        sb.append("ejbPostC");
                        sb.append(sign.substring(1));
                        signatures.add(sb.toString());
                    }
                }
                else if (entity && mts[i].getName().startsWith("find"))
                {
                    // A finder such as "findAll()" becomes "ejbFindAll()" in the same way.
                    String sign = signature(mts[i]);
                    sb = new StringBuffer("ejbF");
                    sb.append(sign.substring(1));
                    signatures.add(sb.toString());
                }
            }
            // Timer and remove callbacks are accepted whether or not any interface declares them.
            signatures.add("ejbTimeout(javax.ejb.Timer)");
            signatures.add("ejbRemove()");
    // Collect signatures for Remote or Local methods
            mts = getJar().getClassLoader().loadClass(beanBean).getMethods();
            for (int i=0; i<mts.length; i++)
            {
                signatures.add(signature(mts[i]));
            }
            Set names = new HashSet();  // used to detect overloaded methods
    // Collect actual methods for which signatures are known
            mts = getJar().getClassLoader().loadClass(ejbClass).getMethods();
            for (int i=0; i<mts.length; i++)
            {
                String sign = signature(mts[i]);
                if (signatures.contains(sign))
                {
                    beanMethods.put(sign, mts[i]);
                    String mtName = mts[i].getName();
                    // At the second method seen with the same name, the bare-name key is removed.
                    // The name stays in the set, so a third overload does not bring the key back,
                    // and overloaded methods can then be found only by full signature.
                    if (names.contains(mtName)) // overloaded, remove
                    {
                        beanMethods.remove(mtName);
                    }
                    else
                    {
                        beanMethods.put(mtName, mts[i]);
                        names.add(mtName);
                    }
                }
            }
        }
        catch (Exception x)
          {
           // Resetting to null means the failure is not remembered, so each later lookup retries
           // the whole introspection.
           if (loc)
              localMethods = null;
           else
              methods = null;
        }
    }

    public String getName()
    {
        return ejbName;
    }

    //======================================================================================================
    /**
     * Creation des proxys a la volée
     */
    synchronized public void createProxies(String path, String[] protocol) throws Exception
    {
        // Beans whose class is in the server's own zenvizo package get no generated proxies.
        if (ejbClass.startsWith("zenvizo.")) return; // EJB interne du serveur
    // Creation une seule fois
        if (proxyCreated) return;

            // The local proxy is handled before the remote protocols. Remote proxies are built
            // only when a home interface is declared. Protocol names other than acp, jrmp and iiop
            // are ignored.
            if (getLocalHome() != null)
            {
                if (localGenerator == null)
                {
                    localGenerator = new Generator("local" );
                }
                if (localProxy == null)
                {
                    getHomeProxy("local");
                }
                createProxy(path, localGenerator, localProxy);
            }
            if (home != null)
            {
                for (int i=0; i<protocol.length; i++)
                {
                    if ("acp".equals(protocol[i]))
                    {
                        if (acpGenerator == null)
                        {
                            acpGenerator = new Generator("acp"  );
                        }
                        if (acpProxy == null)
                        {
                            getHomeProxy("acp");
                        }
                        createProxy(path, acpGenerator, acpProxy);
                    }
                    else
                    if ("jrmp".equals(protocol[i]))
                    {
                        if (jrmpGenerator == null)
                        {
                            jrmpGenerator = new Generator("jrmp" );
                        }
                        if (jrmpProxy == null)
                        {
                            getHomeProxy("jrmp");
                        }
                        createProxy(path, jrmpGenerator, jrmpProxy);
                    }
                    else
                    if ("iiop".equals(protocol[i]))
                    {
                        if (iiopGenerator == null)
                        {
                            iiopGenerator = new Generator("iiop" );
                        }
                        if (iiopProxy == null)
                        {
                            getHomeProxy("iiop");
                        }
                        createProxy(path, iiopGenerator, iiopProxy);
                    }
                }
            }
    }

    synchronized public void createProxy(String path, Generator generator, String proxy) throws Exception
    {
        try
        {
            // The proxy class file's path is the class path that DeployDescriptor reports for the
            // loaded class, followed by the class name with dots turned into directory separators
            // and ".class" added. On Unix, "shop.CartHome_JRMP" becomes
            // "<classpath>shop/CartHome_JRMP.class".
            Class cl = jar.getClassLoader().loadClass(proxy);
            StringBuffer sb = new StringBuffer();
            sb.append(DeployDescriptor.getClassPath(cl));
            sb.append(proxy.replace('.', File.separatorChar));
            sb.append(".class");
            String urlProx = sb.toString();
            cl = jar.getClassLoader().loadClass(ejbClass);
            sb = new StringBuffer();
            sb.append(DeployDescriptor.getClassPath(cl));
            sb.append(ejbClass.replace('.', File.separatorChar));
            sb.append(".class");
            String url = sb.toString();

            // A proxy at least as new as the bean class is kept as it is. This early return does
            // not set proxyCreated.
            if (DeployDescriptor.lastModified(urlProx) >= DeployDescriptor.lastModified(url))
            {
                return;
            }
        }
            catch (Exception x)
            {
            }
        // The kind shown in the message comes from the proxy name's suffix: "_IIOP" gives iiop,
        // "_JRMP" gives jrmp, and any other suffix gives acp.
        String type = "acp";
        if (proxy.endsWith("_IIOP"))
        {
            type = "iiop";
        }
        else
        if (proxy.endsWith("_JRMP"))
        {
            type = "jrmp";
        }
        System.err.println("Generating "+ type + " proxies for "+path.replace('/',File.separatorChar));
        generator.setEjbJar((EjbJar)getJar());
        generator.setDestinationPath(path.replace('/',File.separatorChar));
        // The generator is limited to this single bean by its EJB name.
        ArrayList ejbs = new ArrayList();
        ejbs.add(getEjbName());
        generator.setEjbList(ejbs);
        StringBuffer clp = new StringBuffer();
        // This cast expects the jar's loader to be a URLClassLoader; any other loader makes
        // createProxy throw ClassCastException to its caller.
        URLClassLoader cl = (URLClassLoader) getJar().getClassLoader();
        boolean first = true;
        // Builds the classpath from the URLs of the parent URLClassLoaders, starting with the
        // nearest ancestor, followed by the jar loader's own URLs. Dropping the first five
        // characters turns "file:/opt/lib/a.jar" into "/opt/lib/a.jar".
        while (cl.getParent() != null && cl.getParent() instanceof URLClassLoader)
        {
            cl = (URLClassLoader) cl.getParent();
            URL[] urls = cl.getURLs();
            for (int i=0; i<urls.length; i++)
            {
                if (!first)
                {
                    clp.append(File.pathSeparator);
                }
                else
                    first = false;
                clp.append (urls[i].toString().substring(5)); // "file:"
            }
        }
        cl = (URLClassLoader) getJar().getClassLoader();
        URL[] urls = cl.getURLs();
        for (int i=0; i<urls.length; i++)
        {
            clp.append(File.pathSeparator);
            clp.append (urls[i].toString().substring(5)); // "file:"
        }
        boolean proxyTrace = false;
        try
        {
            // Bit 0x400 (1024) of zenvizo.trace-level turns on verbose, debug and keep. A missing
            // or non-numeric property leaves them off.
            int i = Integer.parseInt(System.getProperty("zenvizo.trace-level"));
            if ((i & ServerTrace.TRACE_PROXY_GENERATOR) == ServerTrace.TRACE_PROXY_GENERATOR)
            {
                proxyTrace = true;
            }
        }
        catch (Exception x)
        {
        }
if (proxyTrace)
{
    generator.setVerbose(true);
    generator.setDebug(true);
    generator.setKeep(true);
}
        generator.setClassPath(clp.toString());
        generator.setClassLoader(getJar().getClassLoader());
        generator.process();
        // The error map goes from class name to message lines. Only the first entry with non-null
        // lines is examined, because the loop breaks after it.
        HashMap errors = generator.getErrorMessages();
        if (errors != null )
        {
            Exception e = null;
            Iterator it = errors.keySet().iterator();
            while (it.hasNext())
            {
                String clazz = (String)it.next();
                String[] reason = (String[]) errors.get(clazz);
                if (reason == null)
                {
                    continue;
                }
                String nl = System.getProperty("line.separator");
                StringBuffer sb = new StringBuffer();
                for (int ii=0; ii<reason.length; ii++)
                {
                    // Lines starting with "Note", and lines that start with "^" after trimming,
                    // are dropped. The rest are joined with the platform line separator.
                    if (!reason[ii].startsWith("Note") && !reason[ii].trim().startsWith("^"))
                    {
                        if (sb.length() > 0)
                        {
                            sb.append(nl);
                        }
                        sb.append(reason[ii]);
                    }
                }
                // If every line was dropped, no exception is built and the run still counts as a
                // success.
                if (sb.length() > 0)
                {
                    // The thrown exception names the bean, and its cause carries the class name
                    // and the kept message text.
                    e = new Exception("error while generating stub for " + getEjbName());
                    Exception cause = new Exception(clazz+": "+sb.toString());
                    try
                    {
                        e.initCause(cause);
                    }
                    catch (Throwable tr)
                    {
                        tr.printStackTrace();
                    }
                }
                break;
            }
            if (e != null)
            {
                throw e;
            }
        }
        // Reached only after process has run and no kept error was found.
        proxyCreated = true;
    }

    //---------------------------------------------------------------------------------------------------------------

    /**
     * Fournit le nom de classe du proxy correspondant au type de protocole associé à cet EJB.
     */
    public String getHomeProxy(String type)
    {
        // Each name is computed on first request and cached. For a home of "shop.CartHome", the
        // names are "shop.CartHomeAcpStub", "shop.CartHome_JRMP" and "shop.CartHome_IIOP"; a local
        // home of "shop.CartLocalHome" gives "shop.CartLocalHome_LOCAL". An unknown type returns
        // null.
        if ("acp".equals(type))
        {
            if (acpProxy == null)
            {
                // A null home makes the StringBuffer constructor throw NullPointerException, which
                // is why createProxies checks home first.
                StringBuffer sb = new StringBuffer(home);
                sb.append("AcpStub");
                acpProxy = sb.toString();
            }
            return acpProxy;
        }
        else
        if ("jrmp".equals(type))
        {
            if (jrmpProxy == null)
            {
                StringBuffer sb = new StringBuffer(home);
                sb.append("_JRMP");
                jrmpProxy = sb.toString();
            }
            return jrmpProxy;
        }
        else
        if ("iiop".equals(type))
        {
            if (iiopProxy == null)
            {
                StringBuffer sb = new StringBuffer(home);
                sb.append("_IIOP");
                iiopProxy = sb.toString();
            }
            return iiopProxy;
        }
        else
        if ("local".equals(type))
        {
            if (localProxy == null)
            {
                StringBuffer sb = new StringBuffer(localHome);
                sb.append("_LOCAL");
                localProxy = sb.toString();
            }
            return localProxy;
        }
        return  null;
    }

    /**
     * Lets the next createProxies call run again. Proxies that are still up to date are skipped by
     * the timestamp check in createProxy.
     */
    public void resetProxyCreated()
    {
        proxyCreated = false;
    }




}

/*
 * Keeps EJB home stubs bound in up to three naming systems: one RMI registry that holds both
 * "acp/"-prefixed ACP homes and plain JRMP homes, and a CosNaming service reached through JNDI for
 * IIOP homes. createRegistries must run first, because it sets registry and cosUrl from the server
 * configuration. The bind methods then load each bean's home proxy class through the bean jar's
 * class loader, instantiate and export it, bind it, and record it in acpBound, rmiBound or
 * cosBound. The unbind and reconfiguration paths work only from those maps, so a name that was
 * never recorded is never removed.
 */
package zenvizo.server;

import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import zenvizo.server.deploy.Bean;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.CosObjectRegistry;
import zenvizo.server.deploy.runtime.EnterpriseApplication;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.server.deploy.runtime.RmiObjectRegistry;
import zenvizo.server.deploy.runtime.RtEjb;
import zenvizo.server.deploy.runtime.RtEjbJar;
import zenvizo.server.deploy.runtime.RtServerObject;
import zenvizo.server.jrmp.JRMI;
import zenvizo.server.management.UpdateEvent;
import zenvizo.transaction.UserTransactionImpl;
import zenvizo.util.LogRecord;
import zenvizo.util.URLParser;

/**
 * This class manages the lifecycle of the JNDI protocols' registries and the same
 * protocols' stubs.
 */
public class NamingManager {
    // JNDI protocols
    static final int ACP = 1;
    /**
     * Single-bit protocol codes (ACP=1, RMI=2, COS=4); hasBindings and getBounds switch on exactly
     * one of them, so combined flags match no case.
     */
    static final int RMI = (1 << 1);
    static final int COS = (1 << 2);

    /**
     * The manager supplies the log writer, uid prefixes, node name, restart flag, server object
     * lookup and management registration used throughout.
     */
    Manager manager;
    LogRecord logRecord;
    PrintWriter logWriter;

    /**
     * Shared by ACP and JRMP bindings; null until createRmiRegistry commits, and while null
     * unbindAcp and unbindJRMP return false without touching their maps.
     */
    Registry registry;
    String rmiUrl;
    /**
     * 1099 is the standard RMI registry port; it is replaced only when createRmiRegistry completes
     * without an exception.
     */
    int rmiRegistryPort = 1099;

    // URL of the CosNaming server
    String cosUrl;

    // Maps of bounds keyed by JNDI name
    HashMap acpBound;
    /**
     * acpBound maps each "acp/..." name to itself, while rmiBound and cosBound map names with
     * "ejb/" stripped to the exported home, which is what unbindJRMP and unbindIIOP unexport.
     */
    HashMap rmiBound;
    HashMap cosBound;

    /**
     * The last applied configurations; createRegistries compares new ones to these with equals to
     * decide whether anything must be recreated.
     */
    RmiObjectRegistry rmiObjectRegistry;
    CosObjectRegistry cosObjectRegistry;
    /**
     * Set only when this manager starts a name server; while non-null, createCosRegistry(String)
     * connects to localhost instead of the URL's host.
     */
    TNSCreator tnsCreator;

    /**
     * Creates a NamingManager.
     */
    NamingManager(Manager mgr) {
        // Nothing is created or bound here; the registry fields stay null until createRegistries
        // runs.
        manager = mgr;
        logWriter = manager.getLogWriter();
        logRecord = manager.getLogRecord();

        acpBound = new HashMap();
        rmiBound = new HashMap();
        cosBound = new HashMap();
    }

    /**
     * Binds the EJB remote stubs of an RtEjbJar to the naming system(s).
     */
    synchronized boolean bindClientStubs(RtEjbJar rt) {
        // Returns true if at least one bean of the jar was bound to at least one protocol; a jar
        // with no beans returns false.
        boolean done = false;
        RtEjb[] rtEjb = rt.getRtEjb();
        if (rtEjb == null)
            return false;

        // One uid is read per jar, so every ACP home of this jar is built with the same prefix.
        String uid = manager.getUid("acp");

        // Bind EJB objects
        for (int j = 0; j < rtEjb.length; j++)
            if (bindAllProto(rtEjb[j], uid))
                done = true;
        return done;
    }

    /**
     * Binds the EJB remote stubs of an EnterpriseApplication to the naming system(s).
     */
    synchronized boolean bindClientStubs(EnterpriseApplication ea) {
        // The nested call re-enters the monitor of this object, which Java allows, so every jar is
        // bound under one lock.
        boolean done = false;
        RtEjbJar[] rtEjbJar = ea.getRtEjbJar();
        if (rtEjbJar == null)
            return false;

        for (int i = 0; i < rtEjbJar.length; i++)
            if (bindClientStubs(rtEjbJar[i]))
                done = true;
        return done;
    }

    /**
     * Binds to all requested protocols.
     */
    boolean bindAllProto(RtServerObject rtso, String uid) {
        // Each protocol gets its own try block, so a failure in ACP still lets JRMP and IIOP run.
        // For example, protocols {"jrmp","iiop"} skip ACP and call bindJRMP then bindIIOP. The
        // break makes a duplicated protocol entry bind only once. done becomes true even when the
        // bind method returned early because the bean has no home.
        boolean done = false;
        Bean bean = (Bean) rtso.getServerObject();
        String name = rtso.getJndiName();
        String[] proto = ((RtEjb) rtso).getProtocol();

        try {
            for (int i = 0; i < proto.length; i++)
                if ("acp".equals(proto[i])) {
                    bindAcp(rtso, uid);
                    done = true;
                    break;
                }
        } catch (Throwable x) {
            // A failure is logged with the protocol type and name, and done keeps its earlier
            // value.
            logRecord.fill("error", "naming.bind-error");
            logRecord.addField("type", "acp");
            logRecord.addField("name", name);
            logRecord.setError(x);
            logWriter.print(logRecord);
            logWriter.flush();
            x.printStackTrace();
        }

        try {
            for (int i = 0; i < proto.length; i++)
                if ("jrmp".equals(proto[i])) {
                    bindJRMP(rtso);
                    done = true;
                    break;
                }
        } catch (Throwable x) {
            logRecord.fill("error", "naming.bind-error");
            logRecord.addField("type", "rmi");
            logRecord.addField("name", name);
            logRecord.setError(x);
            logWriter.print(logRecord);
            logWriter.flush();
            x.printStackTrace();
        }

        try {
            for (int i = 0; i < proto.length; i++)
                if ("iiop".equals(proto[i])) {
                    bindIIOP(rtso);
                    done = true;
                    break;
                }
        } catch (Throwable x) {
            logRecord.fill("error", "naming.bind-error");
            logRecord.addField("type", "iiop");
            logRecord.addField("name", name);
            logRecord.setError(x);
            logWriter.print(logRecord);
            logWriter.flush();
            x.printStackTrace();
        }

        return done;
    }

    /**
     * Acp binding of an RtServerObject.
     */
    private void bindAcp(RtServerObject rtso, String uid) throws Exception {
        // Must be Remote home interface binding
        Bean bean = (Bean) rtso.getServerObject();
        // Beans without a remote home are left unbound, but bindAllProto still counts the call as
        // done.
        if (bean.getHome() == null)
            return;

        // The registry name drops any "ejb/" prefix, so "ejb/Account" is bound as "acp/Account".
        String name = rtso.getJndiName();
        if (name.startsWith("ejb/"))
            name = name.substring("ejb/".length());

        // UserTransaction gets a UserTransactionImpl built from the uid instead of a loaded home
        // proxy class.
        if (name.equals("UserTransaction")) {
            // Reference to transaction manager
            getRegistry("rmi");
            // getRegistry("rmi") only returns the registry field; if createRegistries has not set
            // it, rebind fails and bindAllProto logs the error.
            registry.rebind("acp/UserTransaction", new UserTransactionImpl(uid));
            // Add to acpBound map
            acpBound.put("acp/UserTransaction", "acp/UserTransaction");
            return;
        }
        // The ACP home proxy class must have a public constructor taking one String.
        ClassLoader cl = bean.getJar().getClassLoader();
        String home = bean.getHomeProxy("acp");
        Class homeClass = cl.loadClass(home);

        Class[] pars = new Class[1];
        pars[0] = String.class;
        Constructor con = homeClass.getConstructor(pars);

        StringBuffer sb = new StringBuffer("acp/");
        sb.append(name);
        name = sb.toString();
        // The constructor argument uses the full unstripped JNDI name, e.g. uid + "ejb/Account",
        // while the registry key is "acp/Account".
        Object[] args = new Object[1];

        // ACP objects bound under "acpUID" namespace
        args[0] = uid + rtso.getJndiName();

        Remote rem = (Remote) con.newInstance(args);

        getRegistry("rmi");

        // rebind silently replaces any object already bound under the same name.
        registry.rebind(name, rem);

        // add to acpBound map
        acpBound.put(name, name);
    }

    /**
     * RMI binding of an RtServerObject.
     */
    private void bindJRMP(RtServerObject rtso) throws Exception {
        // Must be Remote home interface binding
        Bean bean = (Bean) rtso.getServerObject();
        if (bean.getHome() == null)
            return;

        // The JRMP proxy class needs a no-argument constructor and must be an RmiHome; it receives
        // the full JNDI name and the manager.
        String home = bean.getHomeProxy("jrmp");
        String name = rtso.getJndiName();
        if (name.startsWith("ejb/"))
            name = name.substring("ejb/".length());

        ClassLoader cl = bean.getJar().getClassLoader();
        Class homeClass = cl.loadClass(home);
        RmiHome rem = (RmiHome) homeClass.newInstance();
        rem.setZenvizoName(rtso.getJndiName());
        rem.setZenvizoManager(manager);

        getRegistry("rmi");

        // The home is exported before binding, so the registry receives a reference to a live
        // remote object.
        JRMI.exportObject(rem);

        // For UserTransaction, a UserTransactionImpl built from the "rmi" uid plus
        // "UserTransactionFactory" takes the "UserTransaction" name. The home itself moves to
        // "UserTransactionFactory", and rmiBound records it under that name.
        if (name.equals("UserTransaction")) {
            // JRMI client accesses standard UTX using factory
            StringBuffer ut = new StringBuffer(manager.getUid("rmi"));
            ut.append("UserTransactionFactory");
            UserTransactionImpl utx = new UserTransactionImpl(ut.toString());
            registry.rebind("UserTransaction", utx);
            name = "UserTransactionFactory";
        }
        registry.rebind(name, rem);

        // add to rmiBound map
        rmiBound.put(name, rem);
    }

    /**
     * CORBA CosNamingBinding of an RtServerObject.
     */
    private void bindIIOP(RtServerObject rtso) throws Exception {
        // Must be Remote home interface binding
        Bean bean = (Bean) rtso.getServerObject();
        if (bean.getHome() == null)
            return;

        // Each call opens a new InitialContext; a null result (no cosUrl) skips IIOP binding
        // without any error.
        Context cosNaming = (Context) getRegistry("cos");
        if (cosNaming == null)
            return;

        String home = bean.getHomeProxy("iiop");
        String name = rtso.getJndiName();
        if (name.startsWith("ejb/"))
            name = name.substring("ejb/".length());
        // UserTransaction is never bound in CosNaming.
        if (name.equals("UserTransaction"))
            return;

        ClassLoader cl = bean.getJar().getClassLoader();
        Class homeClass = cl.loadClass(home);
        RmiHome rem = (RmiHome) homeClass.newInstance();
        rem.setZenvizoName(rtso.getJndiName());
        rem.setZenvizoManager(manager);
        // The home is exported with PortableRemoteObject, not JRMI, so it is reachable over IIOP.
        PortableRemoteObject.exportObject(rem);

        // The name is split by the CosNaming parser, so "a/b/C" creates the subcontexts a and a/b
        // when they are missing.
        // The served ORB makes the home's stub from a class of the thread's context class loader.
        ClassLoader boot = Thread.currentThread().getContextClassLoader();
        // The finally block restores the previous loader even if binding throws.
        Thread.currentThread().setContextClassLoader(cl);
        try {
            // addCosBinding closes the context it ends on after the final rebind.
            addCosBinding(cosNaming, cosNaming.getNameParser("").parse(name).getAll(), rem);
        } finally {
            Thread.currentThread().setContextClassLoader(boot);
        }

        // add to cosBound map
        cosBound.put(name, rem);
    }

    /**
     * Unbinds EJB remote stubs bound to an RtEjbJar.
     */
    synchronized boolean unbindClientStubs(RtEjbJar rt) {
        // Each name is tried against all three protocols; an unbind returns false for a name it
        // never recorded, so done reports whether anything was removed.
        boolean done = false;
        RtServerObject rtso[] = rt.getRtEjb();
        if (rtso == null)
            return false;

        // Unbind EJB objects
        for (int j = 0; j < rtso.length; j++) {
            String name = rtso[j].getJndiName();
            if (unbindAcp(name))
                done = true;
            if (unbindJRMP(name))
                done = true;
            if (unbindIIOP(name))
                done = true;
        }
        return done;
    }

    /**
     * Unbinds EJB remote stubs bound to all RtEjbJars of an EnterpriseApplication.
     */
    synchronized boolean unbindClientStubs(EnterpriseApplication ea) {
        boolean done = false;
        // Holds this object's lock and then the application's lock while the jars are walked;
        // returning inside the block releases both.
        synchronized (ea) {
            RtEjbJar[] rtEjbJar = ea.getRtEjbJar();
            if (rtEjbJar == null)
                return false;

            for (int i = 0; i < rtEjbJar.length; i++)
                if (unbindClientStubs(rtEjbJar[i]))
                    done = true;
        }
        return done;
    }

    /**
     * Rebinds the ACP objects bound to the prefix acpUid. The acpUid must
     * be now replaced.
     */
    public void rebindAcp() {
        // Remove old bounds
        Map unbind = (Map) acpBound.clone();
        // The loop runs over a snapshot because unbindAcp removes entries from acpBound.
        for (Iterator it = unbind.keySet().iterator(); it.hasNext();) {
            String name = (String) it.next();
            unbindAcp(name);
        }

        // Create bounds under new acpUid
        String uid = manager.getUid("acp");
        // The same snapshot is used again, since acpBound has just been emptied of these names.
        for (Iterator it = unbind.keySet().iterator(); it.hasNext();) {
            String name = (String) it.next();
            // Keys always start with "acp/" because bindAcp and unbindAcp normalise them, e.g.
            // "acp/Account" becomes "Account".
            String rn = name.substring(4); // remove acp/
            RtServerObject rt = null;
            try {
                // bindAcp stripped "ejb/", so the server object is looked up first by the bare
                // name and then with "ejb/" restored; exceptions count as not found.
                rt = manager.getRtServerObject(rn);
            }
            catch (Exception x) {
            }
            if (rt == null) {
                try {
                    rt = manager.getRtServerObject("ejb/" + rn);
                }
                catch (Exception x) {
                }
            }
            try {
                // A name whose server object can no longer be found is dropped rather than
                // rebound.
                if (rt != null)
                    bindAcp(rt, uid);
            } catch (Throwable x) {
                logRecord.fill("error", "naming.bind-error");
                logRecord.addField("type", "acp");
                logRecord.addField("name", name);
                logRecord.setError(x);
                logWriter.print(logRecord);
                logWriter.flush();
                x.printStackTrace();
            }
        }
    }

    /**
     * Return values are ignored; a name recorded under no protocol is a no-op.
     */
    public void unbindAllProto(String jndi) {
        unbindAcp(jndi);
        unbindJRMP(jndi);
        unbindIIOP(jndi);
    }

    /**
     * Unbinds all ACP objects.
     */
    public void unbindAcp() {
        // getBounds returns a copy, so unbindAcp may remove entries while this loop runs.
        Map unbind = getBounds(NamingManager.ACP);
        for (Iterator it = unbind.keySet().iterator(); it.hasNext();) {
            String name = (String) it.next();
            unbindAcp(name);
        }
    }

    /**
     * Unbinds all objects of all protocols.
     */
    public void unbindAllProto(LogRecord lr, boolean doLog) {
        // Names are added to lr only when doLog is set; each protocol is cleared from its own
        // snapshot.
        Map unbind = getBounds(NamingManager.ACP);
        for (Iterator it = unbind.keySet().iterator(); it.hasNext();) {
            String name = (String) it.next();
            unbindAcp(name);
            if (doLog)
                lr.addField("unbound-acp", "acp/" + name);
        }

        unbind = getBounds(NamingManager.RMI);
        for (Iterator it = unbind.keySet().iterator(); it.hasNext();) {
            String name = (String) it.next();
            unbindJRMP(name);
            if (doLog)
                lr.addField("unbound-rmi", name);
        }

        unbind = getBounds(NamingManager.COS);
        for (Iterator it = unbind.keySet().iterator(); it.hasNext();) {
            String name = (String) it.next();
            unbindIIOP(name);
            if (doLog)
                lr.addField("unbound-iiop", name);
        }
    }

    /**
     * Unbinds all ACP and RMI objects.
     */
    private void unbindAcpRmi() {
        // Used when RMI naming is removed from the configuration; COS bindings are left in place.
        Map unbind = getBounds(NamingManager.ACP);
        for (Iterator it = unbind.keySet().iterator(); it.hasNext();) {
            String name = (String) it.next();
            unbindAcp(name);
        }

        unbind = getBounds(NamingManager.RMI);
        for (Iterator it = unbind.keySet().iterator(); it.hasNext();) {
            String name = (String) it.next();
            unbindJRMP(name);
        }
    }

    /**
     * Unbinds all COS objects.
     */
    private void unbindCos() {
        // Targets the CosNaming server at the current cosUrl.
        unbindCos(cosUrl);
    }

    /**
     * Unbinds all COS objects.
     */
    private void unbindCos(String url) {
        // The url parameter lets the caller choose which CosNaming server the recorded names are
        // removed from.
        Map unbind = getBounds(NamingManager.COS);
        for (Iterator it = unbind.keySet().iterator(); it.hasNext();) {
            String name = (String) it.next();
            unbindIIOP(url, name);
        }
    }

    /**
     * Unbinds an ACP object.
     */
    private boolean unbindAcp(String name) {
        // Normalises "ejb/X", "X" and "acp/X" to the single key "acp/X".
        if (name.startsWith("ejb/"))
            name = name.substring("ejb/".length());
        if (!name.startsWith("acp/"))
            name = "acp/" + name;
        // Without a registry the name counts as not bound, even if acpBound still lists it.
        if (registry == null || !acpBound.containsKey(name))
            return false;

        StringBuffer sb = new StringBuffer();
        sb.append(name);
        try {
            // lookup throws if the name is absent; that exception is printed and the map entry is
            // still removed.
            Remote rem = registry.lookup(sb.toString());
            if (rem != null) {
                registry.unbind(sb.toString());
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
        acpBound.remove(name);
        // Returns true whenever the name was recorded, even if the registry call failed.
        return true;
    }

    /**
     * Unbinds an RMI object
     */
    private boolean unbindJRMP(String name) {
        // Only "ejb/" is stripped, matching the keys bindJRMP stores.
        if (name.startsWith("ejb/"))
            name = name.substring("ejb/".length());
        if (registry == null || !rmiBound.containsKey(name))
            return false;

        try {
            Remote rem = (Remote) rmiBound.get(name);
            if (rem != null) {
                // Passing true unexports the home even while calls are in progress, before the
                // name is removed from the registry.
                UnicastRemoteObject.unexportObject(rem, true);
                registry.unbind(name);
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
        rmiBound.remove(name);
        return true;
    }

    /**
     * Unbinds a COS object
     */
    private boolean unbindIIOP(String name) {
        return unbindIIOP(cosUrl, name);
    }

    /**
     * Unbinds a COS object
     */
    private boolean unbindIIOP(String url, String name) {
        // Unlike the RMI paths, this one does not depend on the registry field, only on cosBound.
        if (name.startsWith("ejb/"))
            name = name.substring("ejb/".length());
        if (!cosBound.containsKey(name))
            return false;

        Context cosNaming = null;
        try {
            // A fresh context is opened for every unbind and closed in the finally block.
            cosNaming = createCosRegistry(url);
            Remote rem = (Remote) cosBound.get(name);
            if (rem != null) {
                // The name is split like in bindIIOP, so emptied parent subcontexts are destroyed
                // as well.
                removeCosBinding(cosNaming, cosNaming.getNameParser("").parse(name).getAll());
                PortableRemoteObject.unexportObject(rem);
            }
        } catch (Exception x) {
            x.printStackTrace();
        } finally {
            try {
                if (cosNaming != null)
                    cosNaming.close();
            } catch (NamingException x) {
            }
        }
        cosBound.remove(name);
        return true;
    }

    /**
     * Gets the registry for a naming protocol.
     */
    Object getRegistry(String type) throws Exception {
        // "rmi" returns the existing registry (possibly null), and "cos" returns a new context
        // that the caller must close.
        if ("rmi".equals(type))
            return registry;
        else if ("cos".equals(type) && cosUrl != null)
            return createCosRegistry(cosUrl);
        else
            return null;
    }

    /**
     * Gets the RMI registry port.
     */
    int getRegistryPort(String type) {
        // Only "rmi" has a port here; every other type yields -1.
        if (type.equals("rmi"))
            return rmiRegistryPort;
        else
            return (-1);
    }

    /**
     * Gets the URL of the CosNaming service.
     */
    String getCosNamingUrl() {
        return cosUrl;
    }

    /**
     * Gets the URL of the RMI Remote Object Registry.
     */
    String getRmiNamingUrl() {
        return rmiUrl;
    }

    /**
     * Binds the CORBA object obj to a namespace path.
     */
    private void addCosBinding(Context ctx, Enumeration path, Object obj) throws NamingException {
        // Empty components are skipped, so a leading slash in "/a/B" does not create an empty
        // subcontext.
        String comp = null;
        do {
            comp = (String) path.nextElement();
        } while (comp.length() == 0);

        // The last component is rebound in the current context, which is then closed.
        if (!path.hasMoreElements()) {
            ctx.rebind(comp, obj);
            ctx.close();
            return;
        }

        try {
            // An existing subcontext is reused and a missing one is created. For "a/b/C", a is
            // found or created, then b inside a, and C is rebound in a/b.
            ctx = (Context) ctx.lookup(comp);
        } catch (NamingException nex) {
            ctx = ctx.createSubcontext(comp);
        }
        addCosBinding(ctx, path, obj);
    }

    /**
     * Unbinds a CORBA object from a namespace path.
     */
    private void removeCosBinding(Context ctx, Enumeration path) throws NamingException {
        // Empty components are not skipped here, unlike in addCosBinding.
        String comp = (String) path.nextElement();
        if (!path.hasMoreElements()) {
            ctx.unbind(comp);
            return;
        }

        Context ctx2 = (Context) ctx.lookup(comp);
        removeCosBinding(ctx2, path);

        // Runs after the recursive removal, so empty subcontexts are destroyed bottom-up. Removing
        // "a/b/C" drops b if it is now empty, then a if it is now empty.
        if (!ctx2.listBindings("").hasMore())
            ctx.destroySubcontext(comp);
    }

    /**
     * Tells if there are bindings of a naming protocol.
     */
    boolean hasBindings(int type) {
        // Unknown codes report no bindings.
        switch (type) {
            case ACP:
                return acpBound.size() > 0;
            case RMI:
                return rmiBound.size() > 0;
            case COS:
                return cosBound.size() > 0;
            default:
                return false;
        }
    }

    /**
     * Gets a Map with the objects bound to a naming protocol.
     */
    synchronized Map getBounds(int type) {
        // The copy is taken under this object's lock; an unknown code returns null.
        Map bounds = null;
        switch (type) {
            case ACP:
                bounds = (Map) acpBound.clone();
                break;
            case RMI:
                bounds = (Map) rmiBound.clone();
                break;
            case COS:
                bounds = (Map) cosBound.clone();
                break;
        }
        return bounds;
    }

    /**
     * Creates the naming registries at server startup or as a result of a
     * configuration update.
     */
    void createRegistries(ZenvizoServer js) {
        // Runs at startup and on every configuration update, and only touches a protocol whose
        // configuration changed.
        RmiObjectRegistry rmiConf = js.getRmiObjectRegistry();
        // When RMI naming is removed, ACP and RMI names are unbound, but the registry and
        // rmiObjectRegistry fields keep their values.
        if (rmiConf == null) {
            if (rmiObjectRegistry != null) {
                // RMI naming removed on server reconfiguration
                unbindAcpRmi();
            }
        }
        else {
            try {
                // On first run rmiObjectRegistry is null, so equals fails and the registry is
                // created.
                if (!rmiConf.equals(rmiObjectRegistry)) {
                    createRmiRegistry(rmiConf);
                }
            } catch (Throwable x) {
                // createRmiRegistry commits its fields last, so after an error the previous
                // registry stays in use.
                logRecord.fill("error", "naming.create-error");
                logRecord.addField("type", "rmi");
                logRecord.setError(x);
                logWriter.print(logRecord);
                logWriter.flush();
            }
        }

        CosObjectRegistry cosConf = js.getCosObjectRegistry();
        if (cosConf == null) {
            if (cosObjectRegistry != null)
                unbindCos();
        }
        else {
            try {
                // A move is needed only when one CosNaming configuration replaces another, not on
                // first creation.
                boolean unbind = false;

                // Tells if must move bindings
                if (cosObjectRegistry != null && !cosConf.equals(cosObjectRegistry))
                    unbind = true;

                String oldCosUrl = null;
                TNSCreator oldTns = null;
                // The old URL and name server are saved before createCosRegistry overwrites them.
                if (!cosConf.equals(cosObjectRegistry)) {
                    // CosObjectRegistry modified
                    oldCosUrl = cosUrl;
                    oldTns = tnsCreator;
                    createCosRegistry(cosConf);
                }

                // Rebinds to the new CosNaming registry and stops the old one
                if (unbind) {
                    // Each recorded home is bound again at the new cosUrl under the same key;
                    // nothing is removed from the old server before it is stopped.
                    Map bounds = (Map) cosBound.clone();
                    for (Iterator it = bounds.entrySet().iterator(); it.hasNext();) {
                        Map.Entry ent = (Map.Entry) it.next();
                        String name = (String) ent.getKey();
                        try {
                            RmiHome rem = (RmiHome) ent.getValue();
                            Context cosNaming = (Context) getRegistry("cos");
                            addCosBinding(cosNaming, cosNaming.getNameParser("").parse(name).getAll(), rem);
                            cosBound.put(name, rem);
                        } catch (Throwable x) {
                            logRecord.fill("error", "naming.bind-error");
                            logRecord.addField("type", "iiop");
                            logRecord.addField("name", name);
                            logRecord.setError(x);
                            logWriter.print(logRecord);
                            logWriter.flush();
                            x.printStackTrace();
                        }
                    }

                    try {
                        // oldTns is null when the previous configuration started no name server;
                        // any throwable from stop is ignored.
                        oldTns.stop();
                    } catch (Throwable th) {
                    }
                }
            } catch (Throwable x) {
                x.printStackTrace();
                logRecord.fill("error", "naming.create-error");
                logRecord.addField("type", "cos");
                logRecord.setError(x);
                logWriter.print(logRecord);
                logWriter.flush();
            }
        }
    }

    /**
     * Creates the RMI Naming Registry at server restart, server startup, or
     * reconfiguration.
     */
    private void createRmiRegistry(RmiObjectRegistry rmiConf) throws Exception {
        // Configuration attributes
        ConfigProperty[] cp = rmiConf.getConfigProperty();
        // When the configuration has no properties, nothing is changed or committed.
        int port = 1099;
        if (cp != null) {
            // Create or locate registry
            String regUrl = null;
            String host = null;
            boolean create = false;
            boolean tryCreate = false;

            // The first "url" or "portNumber" property wins because of the break.
            for (int j = 0; j < cp.length; j++) {
                String cpn = cp[j].getConfigPropertyName();

                if ("url".equals(cpn)) {
                    regUrl = (String) cp[j].getConfigPropertyValue();
                    URLParser url = new URLParser(regUrl);
                    // Only rmi URLs are accepted; the URL's port replaces 1099 when it is
                    // positive.
                    if (!"rmi".equals(url.getProtocol()))
                        throw new IllegalArgumentException(regUrl);
                    host = url.getHost();
                    if (url.getPort() > 0)
                        port = url.getPort();

                    // In the url branch only "yes" creates; "try" falls through to locating an
                    // existing registry.
                    create = "yes".equals(rmiConf.getCreate());
                    break;
                }
                else if ("portNumber".equals(cpn)) {
                    // supports old port number attribute
                    String pn = (String) cp[j].getConfigPropertyValue();
                    // With portNumber, host stays null, and LocateRegistry then uses the local
                    // host.
                    port = Integer.parseInt(pn);
                    create = "yes".equals(rmiConf.getCreate());
                    tryCreate = "try".equals(rmiConf.getCreate());
                    break;
                }
            }

            // On restart, "yes" is downgraded to try, so an existing registry on the port is
            // located instead of causing a failure.
            if (manager.getRestarted() && create) {
                // Server restarting?
                create = false;
                tryCreate = true;
            }

            // Without a configured url, the RMI naming url is built from the node name
            if (regUrl == null && port != 0) {
                StringBuffer sb = new StringBuffer("rmi://");
                sb.append(manager.getNode()).append(':');
                sb.append(Integer.toString(port)).append('/');
                regUrl = sb.toString();
            }
            else if (!regUrl.endsWith("/"))
                regUrl = regUrl + "/";

            Registry reg = null;
            // With create, a failing createRegistry is rethrown; with try, it falls back to
            // getRegistry on the same host and port.
            if (create || tryCreate) {
                try {
                    reg = LocateRegistry.createRegistry(port);
                } catch (Exception e) {
                    if (create)
                        throw e;
                    else
                        reg = LocateRegistry.getRegistry(host, port);
                }
            }
            else
                reg = LocateRegistry.getRegistry(host, port);

            // Commits only if no exceptions occur
            rmiRegistryPort = port;
            rmiUrl = regUrl;
            registry = reg;
            rmiObjectRegistry = rmiConf;

            // Notify management of the update
            ObjectName son = manager.getServerObjectName();
            // Management is told about the new registry only after the fields are committed.
            UpdateEvent evt = new UpdateEvent(son, rmiConf, UpdateEvent.CREATED, null);
            manager.getMObjectRegistration().updated(evt);
        }
    }

    /**
     * Creates the Cos Naming Registry at server restart, server startup, or
     * reconfiguration.
     */
    private void createCosRegistry(CosObjectRegistry cosConf) throws Exception {
        // Configuration attributes
        ConfigProperty[] cp = cosConf.getConfigProperty();
        // Zero means unset for both port and wait; the null and zero guards below keep only the
        // first value of each property.
        int port = 0;
        int wait = 0;
        String tnsClass = null;
        if (cp != null) {
            // Create or locate registry
            String regUrl = null;
            boolean create = false;
            boolean tryCreate = false;

            // There is no break, so later properties still count. A url with port 2809 makes a
            // later portNumber be ignored, while a url without a port lets portNumber fill it in.
            for (int j = 0; j < cp.length; j++) {
                String cpn = cp[j].getConfigPropertyName();

                if (regUrl == null && "url".equals(cpn)) {
                    regUrl = (String) cp[j].getConfigPropertyValue();
                    URLParser url = new URLParser(regUrl);
                    if (!"iiop".equals(url.getProtocol()))
                        throw new IllegalArgumentException(regUrl);
                    if (url.getPort() > 0)
                        port = url.getPort();
                }
                else if (port == 0 && "portNumber".equals(cpn)) {
                    // supports old port number attribute
                    String pn = (String) cp[j].getConfigPropertyValue();
                    port = Integer.parseInt(pn);
                }
                else if (tnsClass == null && "tns-class".equals(cpn)) {
                    tnsClass = (String) cp[j].getConfigPropertyValue();
                }
                else if (wait == 0 && "wait".equals(cpn)) {
                    String pn = (String) cp[j].getConfigPropertyValue();
                    // wait is a pause in milliseconds before the name server is probed.
                    wait = Integer.parseInt(pn);
                }
            }

            // create and tryCreate are read once, after all properties have been seen.
            create = "yes".equals(cosConf.getCreate());
            tryCreate = "try".equals(cosConf.getCreate());

            if (regUrl == null) {
                // A name server address needs either a url or a non-zero port.
                if (port == 0)
                    throw new IllegalArgumentException("port=0");
                StringBuffer sb = new StringBuffer("iiop://");
                sb.append(manager.getNode()).append(':');
                sb.append(Integer.toString(port)).append('/');
                regUrl = sb.toString();
            }
            else if (!regUrl.endsWith("/"))
                regUrl = regUrl + "/";

            if (create || tryCreate) {
                // Port can still be 0 only when a url without a port was given; it then defaults
                // to 9000 unless the built URL yields one.
                if (port == 0) {
                    port = 9000;
                    try {
                        URLParser parsed = new URLParser(regUrl);
                        if (parsed.getPort() > 0)
                            port = parsed.getPort();
                    } catch (Exception x) {
                    }
                }
                try {
                    // The ORBs of this JVM, the name server's and the homes', listen on the url's
                    // host only.
                    String host = new URLParser(regUrl).getHost();
                    System.setProperty("com.sun.corba.ee.ORBServerHost", host);
                    // The name server runs through TNSCreator with the chosen port and class,
                    // logging to the shared writer.
                    tnsCreator = new TNSCreator(port, tnsClass, logWriter);
                    tnsCreator.start();
                    if (wait > 0)
                        Thread.sleep(wait);
                    // The name server's main leaves its persistent port in the system properties,
                    // where every later ORB of this JVM would take it as its own: once the name
                    // server listens, it is removed.
                    for (int i = 0; i < 300 && tnsCreator.isAlive(); i++) {
                        try {
                            new java.net.Socket(host, port).close();
                            break;
                        } catch (java.io.IOException notYet) {
                            Thread.sleep(100);
                        }
                    }
                    // The property is removed whether or not the probe ever connected.
                    System.getProperties().remove("com.sun.corba.ee.POA.ORBPersistentServerPort");
                } catch (Exception ex) {
                    // In try mode errors are swallowed, and cosUrl is still committed below.
                    if (create)
                        throw ex;
                }
            }

            // Commits only if no exceptions occur
            cosUrl = regUrl;
            cosObjectRegistry = cosConf;

            // Notify management of the update
            ObjectName son = manager.getServerObjectName();
            UpdateEvent evt = new UpdateEvent(son, cosConf, UpdateEvent.CREATED, null);
            manager.getMObjectRegistration().updated(evt);
        }
    }

    /**
     * Creates the InitialContext to the Cos Naming Registry at server startup or
     * reconfiguration.
     */
    private Context createCosRegistry(String url) throws Exception {
        // A null url yields a null context, which callers treat as COS being disabled.
        if (url != null) {
            // When this manager started the name server, the URL's host is replaced with
            // localhost.
            if (tnsCreator != null) {
                URLParser parsed = new URLParser(url);
                parsed.setHost("localhost");
                url = parsed.getAccessPoint();
            }
            Hashtable env = new Hashtable();
            env.put(Context.INITIAL_CONTEXT_FACTORY, "org.glassfish.jndi.cosnaming.CNCtxFactory");
            // The served provider names no state factory of its own, which binds a home (a Remote).
            env.put(Context.STATE_FACTORIES, "org.glassfish.jndi.cosnaming.RemoteToCorba");
            // The trailing slash added by createCosRegistry is removed before the URL is used as
            // the provider URL.
            if (url.endsWith("/"))
                url = url.substring(0, url.length() - 1);
            env.put(Context.PROVIDER_URL, url);
            // A new InitialContext is built on every call; each caller must close its own.
            return new InitialContext(env);
        }
        return null;
    }

    /**
     * Stops the NamingManager services at server shutdown.
     */
    void stopNaming() {
        try {
            // Only the RMI registry is unexported; recorded bindings and any started name server
            // are left as they are, and a failure is printed.
            UnicastRemoteObject.unexportObject(registry, true);
        } catch (Exception x) {
            x.printStackTrace();
        }
    }
}

/*
 * Connects message-driven beans to inbound resource adapters and disconnects them, holding the
 * manager's "config" write lock. The bulk link and unlink methods walk the manager's server
 * objects and act on each RtMessageDriven. They act either on every bean that names an adapter or
 * only on beans naming a given connector's JNDI name. Linking one bean resolves its connector,
 * builds and configures its ActivationSpec on the first link, starts the adapter if this class has
 * not started it, and activates the endpoint with a new MessageEndpointFactoryImpl. The static
 * started set and factories map are shared by all instances, and unlinking uses factories to
 * deactivate endpoints and to decide whether an adapter can be stopped.
 */
package zenvizo.server;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.resource.spi.ActivationSpec;
import javax.resource.spi.ResourceAdapter;

import zenvizo.connector.cci.ActivationListener;
import zenvizo.connector.in.AbstractActivationSpec;
import zenvizo.connector.in.DelegateConIn;
import zenvizo.server.deploy.ActivationConfig;
import zenvizo.server.deploy.ActivationConfigProperty;
import zenvizo.server.deploy.Activationspec;
import zenvizo.server.deploy.Connector;
import zenvizo.server.deploy.InboundResourceadapter;
import zenvizo.server.deploy.MessageDriven;
import zenvizo.server.deploy.Messagelistener;
import zenvizo.server.deploy.runtime.RtConnector;
import zenvizo.server.deploy.runtime.RtMessageDriven;
import zenvizo.util.LogRecord;

import tyrex.concurrency.LockMode;
import tyrex.concurrency.LockNotHeldException;
import tyrex.concurrency.LockSet;

public class MessageEndpointLinker
{
    Manager manager;
    /**
     * The bulk methods lock it and then call per-bean methods that lock it again; every lock is
     * matched by its own unlock.
     */
    LockSet configLock;
    /**
     * Adapters this class has started; an adapter is added after start returns and removed when
     * unlinking stops it.
     */
    static Set started = new HashSet();
    /**
     * Maps each activated RtMessageDriven to its factory. An entry is added only after
     * endpointActivation returns and is removed at deactivation, and inUse scans its keys.
     */
    static Map factories = new HashMap();
    
    MessageEndpointLinker(Manager mgr) {
        manager = mgr;
        configLock = manager.getLock("config");
    }

    /**
     * Beans with no adapter name are skipped. The lock is released in the finally, and a
     * LockNotHeldException on unlock is ignored.
     */
    void link() {
        try
        {
            configLock.lock(LockMode.Write);
            manager.traceLock(LockMode.Write);

            Iterator it = manager.serverObjects();
            while(it.hasNext()) {
                Object rts = it.next();
                if(!(rts instanceof RtMessageDriven)) {
                    continue;
                }
                RtMessageDriven rtm = (RtMessageDriven)rts;
                String ra = rtm.getResourceAdapter();
                if(ra == null) {
                    continue;
                }
                
                link(rtm);
            }
        }
        finally {
            try {
                configLock.unlock(LockMode.Write);
                manager.traceUnlock(LockMode.Write);
            }
            catch(LockNotHeldException x) {
            }
        }        
    }

    /**
     * A bean with a null adapter name simply fails the equals test here.
     */
    void link(RtConnector rtc) {
        try
        {
            configLock.lock(LockMode.Write);
            manager.traceLock(LockMode.Write);

            Iterator it = manager.serverObjects();
            while(it.hasNext()) {
                Object rts = it.next();
                if(!(rts instanceof RtMessageDriven)) {
                    continue;
                }
                RtMessageDriven rtm = (RtMessageDriven)rts;
                String ra = rtm.getResourceAdapter();
                // Every bean whose adapter name equals this connector's JNDI name is linked.
                if(rtc.getJndiName().equals(ra)) {
                    link(rtm);
                }
            }
        }
        finally {
            try {
                configLock.unlock(LockMode.Write);
                manager.traceUnlock(LockMode.Write);
            }
            catch(LockNotHeldException x) {
            }
        }        
    }
    
    /**
     * Resolving, configuring, starting and activating errors are all caught and logged, so a bulk
     * caller moves on to the next bean; the lock taken here is released after the catch.
     */
    void link(RtMessageDriven rtm)
    {
        MessageDriven md = (MessageDriven)rtm.getServerObject();
        String type = md.getMessagingType();

        configLock.lock(LockMode.Write);
        manager.traceLock(LockMode.Write);
        
        // The connector is first looked up under the application's path. For adapter "eis/Mail"
        // and application path "shop", "eis/shop/Mail" is tried; without the prefix, "Mail" gives
        // "shop/Mail". If that fails, the name is used as given.
        boolean eis = true;
        String jndi = rtm.getResourceAdapter();
        if(jndi.startsWith("eis/") == false) {
            eis = false;
        }

        StringBuffer sb = new StringBuffer();
        if(eis) {
            sb.append("eis/");
        }
        sb.append(rtm.getRtJar().getEnterpriseApplication().getUnixPath());
        sb.append("/");
        if(eis) {
            sb.append(jndi.substring(4));
        }
        else {
            sb.append(jndi);
        }
        RtConnector rtc = manager.getConnector(sb.toString());

        // todo: throw exception if there is no resource adapter
        if(rtc == null) {
            rtc = manager.getConnector(jndi);
        }

        try {
            // A spec already stored on rtm, kept there by unlink, is reused with its connector,
            // which skips the listener lookup and configuration.
            ActivationSpec asInstance = rtm.getActivationSpec();
            if(asInstance == null) {
                rtm.getResourceAdapter();
                Connector con = rtc.getConnector();
                InboundResourceadapter ira = con.getResourceadapter().getInboundResourceadapter();
                Messagelistener[] ml = ira.getMessageadapter().getMessagelistener();
                Activationspec as = null;
                // The first message listener whose type equals the bean's messaging type supplies
                // the spec class.
                for(int i = 0; i < ml.length; i++) {
                    if(ml[i].getMessagelistenerType().equals(type)) {
                        as = ml[i].getActivationspec();
                        break;
                    }
                }

                // The spec class is loaded with the connector's class loader and created through
                // its no-argument constructor.
                ClassLoader cl = rtc.getClassLoader();
                asInstance = (ActivationSpec)cl.loadClass(as.getActivationspecClass()).newInstance();

                ActivationConfigProperty[] acp = null;
                ActivationConfig ac = md.getActivationConfig();
                if(ac != null) {
                    acp = ac.getActivationConfigProperty();
                }                  
                // Runtime properties are applied after the descriptor's, so where both name a
                // property the runtime value is applied last.
                ActivationConfigProperty.configure(asInstance, acp, true);
                acp = rtm.getActivationConfigProperty();
                ActivationConfigProperty.configure(asInstance, acp, true);

                // The framework's own specs also receive the bean's JNDI name. An optional
                // activation listener is loaded through the bean jar's loader, not the
                // connector's, so it can be a class packaged with the bean.
                if(asInstance instanceof AbstractActivationSpec) {
                    AbstractActivationSpec aas = (AbstractActivationSpec)asInstance;
                    aas.setMessageEndpointName(rtm.getJndiName());
                    if(aas.getActivationListenerClass() != null) {
                        String alc = aas.getActivationListenerClass();
                        ClassLoader bcl = rtm.getRtJar().getJar().getClassLoader();
                        ActivationListener al = (ActivationListener)bcl.loadClass(alc).newInstance();
                        DelegateConIn.setActivationListener(aas, al);
                    }
                }
                // The spec and connector are stored only after configuration succeeds; if anything
                // above throws, the next link starts over.
                rtm.setActivationSpec(asInstance);
                rtm.setRtConnector(rtc);
            }

            ResourceAdapter ra = rtc.getResourceAdapter(manager);
            // start() is called only when the adapter is not started yet.
            if(!started.contains(ra)) {
                // start gets a new BootstrapContextImpl and runs at most once per adapter until
                // unlink stops it.
                ra.start(new BootstrapContextImpl());
                started.add(ra);
            }

            // The adapter is set on the spec on every link, including when the spec is reused.
            asInstance.setResourceAdapter(ra);

            MessageEndpointFactoryImpl mef = new MessageEndpointFactoryImpl(rtm);
            ra.endpointActivation(mef, asInstance);
            factories.put(rtm, mef);
        }
        catch(Throwable x) {
            // rtc is still null only when neither name resolved a connector, so that case is
            // reported on standard error as a missing adapter.
            if(rtc != null) {
                // create log record
                LogRecord logRecord = LogRecord.newInstance();
                PrintWriter logWriter = manager.getLogWriter();
                logRecord.fill("error", "manager.module-error");
                logRecord.addField("type", "message-endpoint");
                logRecord.addField("name", rtm.getJndiName());
                logRecord.addField("operation", "start");                                         
                logRecord.addField("resource-adapter", rtm.getResourceAdapter());
                logRecord.setError(x);

                logWriter.print(logRecord);
                logWriter.flush();
            }
            else {
                System.err.println("Linking message endpoint " + rtm.getJndiName() +
                  " to resource adapter " + rtm.getResourceAdapter() +
                  " failed : the resource adapter does not exist.");
            }
        }

        try {
            configLock.unlock(LockMode.Write);
            manager.traceUnlock(LockMode.Write);
        }
        catch(LockNotHeldException x) {
        }        
    }

    /**
     * Unlinks every bean that names an adapter, with stop requested, so each adapter is stopped
     * once its last active endpoint is gone.
     */
    void unlink()
    {
        configLock.lock(LockMode.Write);
        manager.traceLock(LockMode.Write);

        Iterator it = manager.serverObjects();
        while(it.hasNext()) {
            Object rts = it.next();
            if(!(rts instanceof RtMessageDriven)) {
                continue;
            }
            RtMessageDriven rtm = (RtMessageDriven)rts;
            String ra = rtm.getResourceAdapter();
            if(ra == null) {
                continue;
            }
            unlink(rtm, true);
        }
        try {
            configLock.unlock(LockMode.Write);
            manager.traceUnlock(LockMode.Write);
        }
        catch(LockNotHeldException x) {
        }
    }
    
    /**
     * Returns true only when a spec existed and deactivation (and stop, if requested and no other
     * linked bean uses the adapter) completed.
     * The spec and connector stay on rtm, so a later link reuses them.
     */
    boolean unlink(RtMessageDriven rtm, boolean stop) {
        boolean ret = false;
        MessageDriven md = (MessageDriven)rtm.getServerObject();
        md.getMessagingType();

        configLock.lock(LockMode.Write);
        manager.traceLock(LockMode.Write);

        // A bean that was never linked has no connector and returns false without touching any
        // adapter.
        RtConnector rtc = rtm.getRtConnector();
        if(rtc != null) {
            try {
                ActivationSpec asInstance = rtm.getActivationSpec();
                if(asInstance != null) {
                    ResourceAdapter ra = rtc.getResourceAdapter(manager);
                    // The factory leaves the map before inUse runs, so this bean no longer counts
                    // as a user of the connector.
                    ra.endpointDeactivation((MessageEndpointFactoryImpl)factories.remove(rtm), asInstance);
                    // The adapter is stopped only when no remaining factory belongs to the same
                    // connector; removing it from started lets a later link start it again.
                    if(stop && !inUse(rtc)) {
                        ra.stop();
                        started.remove(ra);
                    }
                    ret = true;
                }
            }
            catch(Throwable x) {
                // create log record
                LogRecord logRecord = LogRecord.newInstance();
                PrintWriter logWriter = manager.getLogWriter();
                logRecord.fill("error", "manager.module-error");
                logRecord.addField("type", "message-endpoint");
                logRecord.addField("operation", "stop");                                         
                logRecord.addField("name", rtm.getJndiName());
                logRecord.addField("resource-adapter", rtm.getResourceAdapter());
                logRecord.setError(x);

                logWriter.print(logRecord);
                logWriter.flush();
            }
        }
        try {
            configLock.unlock(LockMode.Write);
            manager.traceUnlock(LockMode.Write);
        }
        catch(LockNotHeldException x) {
        }

        return ret;
    }    

    /**
     * Compares connectors by identity and counts only beans whose endpoint activation succeeded
     * and has not been undone.
     */
    private boolean inUse(RtConnector rtc) {
        Iterator it = factories.keySet().iterator();
        while(it.hasNext()) {
            if(((RtMessageDriven)it.next()).getRtConnector() == rtc) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlinks and possibly stops in the same way as unlink(), but only for beans bound to this
     * connector.
     */
    void unlink(RtConnector rtc) {
        configLock.lock(LockMode.Write);
        manager.traceLock(LockMode.Write);

        Iterator it = manager.serverObjects();
        while(it.hasNext()) {
            Object rts = it.next();
            if(!(rts instanceof RtMessageDriven)) {
                continue;
            }
            RtMessageDriven rtm = (RtMessageDriven)rts;
            String ra = rtm.getResourceAdapter();
            // Every bean bound to this connector is unlinked.
            if(rtc.getJndiName().equals(ra)) {
                unlink(rtm, true);
            }
        }
        try {
            configLock.unlock(LockMode.Write);
            manager.traceUnlock(LockMode.Write);
        }
        catch(LockNotHeldException x) {
        }        
    }    
}

package zenvizo.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.rmi.NoSuchObjectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;

import javax.management.ObjectName;
import javax.resource.spi.ManagedConnectionFactory;

import zenvizo.license.LicenseException;
import zenvizo.license.client.LicenseClientImpl;
import zenvizo.manager.StateEvent;
import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.server.deploy.MessageDriven;
import zenvizo.server.deploy.Session;
import zenvizo.server.deploy.runtime.CallMapping;
import zenvizo.server.deploy.runtime.DeployedModules;
import zenvizo.server.deploy.runtime.DeployedObject;
import zenvizo.server.deploy.runtime.DeploymentConfig;
import zenvizo.server.deploy.runtime.EnterpriseApplication;
import zenvizo.server.deploy.runtime.ZenvizoEa;
import zenvizo.server.deploy.runtime.ZenvizoRa;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.server.deploy.runtime.LicenseConfig;
import zenvizo.server.deploy.runtime.RtConnector;
import zenvizo.server.deploy.runtime.TomcatEmbedded;
import zenvizo.server.deploy.runtime.RtEjb;
import zenvizo.server.deploy.runtime.RtEjbJar;
import zenvizo.server.deploy.runtime.RtJar;
import zenvizo.server.deploy.runtime.RtMessageDriven;
import zenvizo.server.deploy.runtime.RtServerObject;
import zenvizo.server.deploy.runtime.RtServiceJar;
import zenvizo.server.deploy.runtime.RtWar;
import zenvizo.server.deploy.runtime.TomcatConfig;
import zenvizo.server.deploy.runtime.User;
import zenvizo.server.log.ServerTrace;
import zenvizo.server.management.MObjectRegistration;
import zenvizo.server.management.StateManagement;
import zenvizo.server.management.UpdateEvent;
import zenvizo.tools.WebsvcsSrv;
import zenvizo.util.ClassVersion;
import zenvizo.util.DeploymentException;
import zenvizo.util.LogRecord;
import zenvizo.util.URLParser;

import tyrex.concurrency.LockMode;
import tyrex.concurrency.LockNotHeldException;
import tyrex.concurrency.LockSet;

/**
 * The deployed components are the runtime image of the current
 * set of deployed modules.
 * This object routes the requests from the container fitting the
 * corresponding request to the correct deployed object. When a server
 * is deployed or removed this object has the responsibility to
 * find every usable object in the runtime image and put it at
 * the corresponding place in its data structures so it always
 * represents the active set of deployed modules.
 */
@ClassVersion( date="19/03/2008",
    reason="When re-enabling an identical MDB at deployment time, if the destination isn't available, "+
    "the exception stops the deployment." )
class DeployedComponents {
    /**
     * The system manager.
     */
    Manager manager;
    /**
     * The configuration lock.
     */
    LockSet configLock;
    /**
     * Log reference.
     */
    LogRecord logRecord;
    /**
     * Pool reference.
     */
    ServerPoolManager poolManager;
    /**
     * The manager of ManagedObject registration.
     */
    MObjectRegistration mObjectRegistration;
    /**
     * The deployed ServerObjects.
     */
    HashMap serverObjects;
    /**
     * The deployed Connectors.
     */
    HashMap connectors;
    /**
     * The call mappings.
     */
    HashMap callMapping;

    /**
     * True until the first time the structure is built
     */
    boolean first = true;
    /**
     * Client license reference (to access the network license server)
     */
    LicenseClientImpl licenseClient;
    /**
     * Creates the deployed components for the given manager.
     * @param mgr the zenvizo Manager.
     */
    DeployedComponents( Manager mgr ) {
        manager = mgr;
        configLock = manager.getLock("config");
        logRecord = manager.getLogRecord();
        poolManager = manager.getPoolManager();
        mObjectRegistration = manager.getMObjectRegistration();

        connectors = new HashMap();
        serverObjects   = new HashMap();
        callMapping  = new HashMap();

        connectLicense();
    }
    /**
     * Rebuilds the data structures with the configuration passed.
     * @param old the preceding data structures.
     * @param upd the new data structures.
     */
    void loadComponents(DeployedModules old, DeployedModules upd ) {
        var logWriter = manager.getLogWriter();
        ObjectName sn = manager.getServerObjectName();
        DeployedObject[] configs = upd.getDeployedObject();
        String path = null;
        // The write lock is held for the whole rebuild. Readers such as getRtServerObject and
        // getConnector wait until the new image is complete.
        configLock.lock( LockMode.Write );
        manager.traceLock(LockMode.Write);
        try {
        for (int i=0; i<configs.length; i++) {
            // lastPath is reset for each module, so a path added to an error log belongs to the
            // module that failed.
            DeployDescriptor.lastPath = null;
            try {
                path = configs[i].getUnixPath();
                DeployedObject exists = null;
                if(old != null)
                    exists = old.getDeployedObject(path);
                reloadDeployedModule(exists,configs[i]);
            } catch( Throwable lx ) {
                lx.printStackTrace();
                logRecord.fill("error", "manager.module-error");
                logRecord.addField("type", configs[i].getType());
                logRecord.addField("name", configs[i].getName());
                logRecord.addField("deployed-object", configs[i].getUnixPath());
                if( DeployDescriptor.lastPath != null )
                    logRecord.addField("path",DeployDescriptor.lastPath);
                logRecord.setError(lx);
                logWriter.print(logRecord);
                logWriter.flush();
            }
        }
        // This second pass removes modules present in the old set but absent from the new one.
        // Calling reloadDeployedModule with null takes its deletion branch.
        if( old != null ) {
            configs = old.getDeployedObject();
            WebsvcsSrv webdep = configureWebsvcsSrv();
            for (int i=0; i<configs.length; i++) {
                if( upd.getDeployedObject(configs[i].getUnixPath()) == null ) {
                    var content = configs[i].getContent();
                    if( content != null ) {
                        // Web services of a removed application are undeployed before its runtime
                        // content is cleared.
                        if( "application".equals(configs[i].getType()) && webdep != null ) {
                            var ea = (EnterpriseApplication [])content;
                            for(int j=0; j<ea.length; j++)
                                webdep.undeployAll(ea[j]);
                        }
                        try {
                            reloadDeployedModule(configs[i],null);
                        } catch(Throwable th) {
                            th.printStackTrace();
                        }
                    }
                }
            }
        }
        } finally {
            try{
                configLock.unlock( LockMode.Write );
                manager.traceUnlock(LockMode.Write);
            } catch( LockNotHeldException x ) {}
        }
        if(first) {
            first = false;
            System.out.println("Deployed modules loaded!");
        }
    }
    /**
     * Reloads a deployed module.
     * @param old the old module.
     * @param upd the update.
     * @return true is the module has been effectively reloaded.
     * @exception Exception if an exception arises during reloading.
     */
    public boolean reloadDeployedModule(DeployedObject old, DeployedObject upd) throws Exception {
        if(traceDeploy())
            System.err.println("DeployedComponents.reloadDeployedModule "+
                               " old "+old+" upd "+upd+(upd != null ? " "+upd.getSysDepPath() : ""));
        Object cont = null;
        String type = null;
        String path = null;
        // check if the deployed object must be changed or not
        if( old != null && upd != null ) {
            if(traceDeploy())
                System.err.println("\tDeployedComponents.lastModified "+
                                   DeployDescriptor.lastModified(old.getSysDepPath())+" oldLoadTime "+
                                   old.getLoadTime()+" now "+System.currentTimeMillis()+
                                   " old content "+old.getContent());
            // The system module is never reloaded. Any other module is skipped only when its
            // auto-enable flag is unchanged and it was loaded no earlier than its descriptor's
            // last change. For example, a module loaded at 1000 whose descriptor was modified at
            // 900 is skipped.
            if( old.getUnixPath().equals("zenvizo/server/system") ||
                    (upd.getAutoEnable() == old.getAutoEnable() &&
                     old.getLoadTime() >= DeployDescriptor.lastModified(old.getSysDepPath()) ) ) {
                if(traceDeploy())
                    System.err.println("DeployedComponents "+old.getSysDepPath()+" nothing to do!");
                // The new deployed object takes over the running content and business-process
                // flag. Without this, the new module list would point at no runtime objects, even
                // though nothing was reloaded.
                if(old != upd) {
                    upd.setContent(old.getContent());
                    upd.setBusinessProcess(old.getBusinessProcess());
                }
                return false;
            }
        }
        // reload the deployed object
        boolean enable = true;
        if( upd != null ) {
            type = upd.getType();
            path = upd.getSysDepPath();
            enable = upd.getAutoEnable();
            String file = null;
            if("application".equals(type))
                file = "zenvizo-ea.xml";
            else if("resourceAdapter".equals(type))
                file = "zenvizo-ra.xml";
            try {
                cont = DeployDescriptor.load(null,path,file);
            } catch( DeploymentException dx ) {
                dx.getLinkedException();
                throw dx;
            }
        } else {
            type = old.getType();
            path = old.getSysDepPath();
        }
        // Out of "old" and "upd", if "upd" is defined, the "upd" state is newer and this is the one reloaded. If the
        // "upd" is NOT defined, the "old" encodes the last deletion to process.
        if( cont != null ) {
            if("application".equals(type)) {
                EnterpriseApplication[] ea = null;
                if( cont instanceof EnterpriseApplication ) {
                    ea = new EnterpriseApplication[1];
                    ea[0] = (EnterpriseApplication)cont;
                } else if( cont instanceof ZenvizoEa ) {
                    ZenvizoEa jea = (ZenvizoEa)cont;
                    ea = jea.getEnterpriseApplication();
                    upd.setBusinessProcess(jea.getBusinessProcess());
                }
                EnterpriseApplication[] oldea = null;
                if( old != null )
                    oldea = (EnterpriseApplication[])old.getContent();
                for( int i=0; i<ea.length; i++ ) {
                    if(traceDeploy())
                        System.err.println("\tDeployedComponents.appli "+ea[i].getApplicationName()+" id "+ea[i].getModuleId());
                    DeployDescriptor.lastPath = null;
                    ea[i].loadComponents();
                    mObjectRegistration.createObjectName(ea[i]);
                    EnterpriseApplication oea = null;
                    if( old != null &&
                            (oea = (EnterpriseApplication)old.getModule(ea[i].getModuleId())) != null &&
                            oea.getLoadTime() >= DeployDescriptor.lastModifiedContent(path) && ea[i].equals(oea) ) {
                        if(traceDeploy())
                            System.err.println("\t\tappli "+ea[i].getApplicationName()+" nothing to do");
                        // The running application instance is kept in the stored array instead of
                        // the freshly parsed one.
                        ea[i] = oea;
                    } else
                        reloadEA(oea,ea[i],enable);
                }
                if( oldea != null ) {
                    for( int i=0; i<oldea.length; i++ ) {
                        // is this application still deployed?
                        EnterpriseApplication newea = null;
                        for( int j=0; j<ea.length; j++ )
                            if( Objects.equals(ea[j].getModuleId(), oldea[i].getModuleId()) )
                                newea = ea[j];
                        if( newea == null )
                            reloadEA(oldea[i],null,true);
                    }
                }
                upd.setContent(ea);
            } else if("resourceAdapter".equals(type)) {
                RtConnector[] rt = null;
                RtConnector[] oldrt = null;
                if( cont instanceof RtConnector ) {
                    rt = new RtConnector[1];
                    rt[0] = (RtConnector)cont;
                    rt[0].setPath(path);
                } else {
                    ZenvizoRa jbra = (ZenvizoRa)cont;
                    jbra.setPath(path);
                    rt = jbra.getRtConnector();
                }
                if( old != null ) {
                    oldrt = (RtConnector[])old.getContent();
                }
                for( int i=0; i<rt.length; i++ ) {
                    DeployDescriptor.lastPath = null;
                    // An unnamed connector takes the deployed object's unix path as its name.
                    if( rt[i].getName() == null )
                        rt[i].setName(upd.getUnixPath());
                    // Only the first connector of the descriptor loads the connector. The others
                    // share it through useConnector(rt[0]), so index 0 must be loaded before any
                    // later entry.
                    if( i == 0 )
                        rt[i].loadConnector();
                    else
                        rt[i].useConnector(rt[0]);
                    RtConnector ort = null;
                    if( old != null &&
                            (ort = (RtConnector)old.getModule(rt[i].getModuleId())) != null &&
                            ort.getLoadTime() >= DeployDescriptor.lastModifiedContent(ort.getSysDepPath()) &&
                            rt[i].equals(ort) )
                        rt[i] = ort;
                    else
                        reloadConnector(ort,rt[i],upd.getAutoEnable());
                }
                if( oldrt != null ) {
                    for( int i=0; i<oldrt.length; i++ ) {
                        // is this connector still deployed?
                        RtConnector newrt = null;
                        for( int j=0; j<rt.length; j++ )
                            if( Objects.equals(rt[j].getModuleId(), oldrt[i].getModuleId()) )
                                newrt = rt[j];
                        if( newrt == null )
                            reloadConnector(oldrt[i],null,true);
                    }
                }
                upd.setContent(rt);
            }
        } else {
            // With no new descriptor, everything the old module held is removed. If there was
            // nothing to remove, false is returned.
            if( old != null && old.getContent() != null ) {
                cont = old.getContent();
                enable = old.getAutoEnable();
                if(cont instanceof EnterpriseApplication[]) {
                    EnterpriseApplication[] ea = (EnterpriseApplication[])cont;
                    for( int i=0; i<ea.length; i++ ) {
                        reloadEA(ea[i],null,true);
                    }
                } else if( cont instanceof RtConnector[] ) {
                    RtConnector[] rt = (RtConnector[])cont;
                    for( int i=0; i<rt.length; i++ )
                        reloadConnector(rt[i],null,true);
                }
            }
            else
                return false;
        }
        return true;
    }
    /**
     * Reloads the application represented by its entry point.
     * @param old the old entry point.
     * @param upd the new entry point.
     * @exception Exception if the application reload raises an exception.
     */
    public void reloadEnterpriseApplication( EnterpriseApplication old, EnterpriseApplication upd )
    throws Exception {
        configLock.lock( LockMode.Write );
        manager.traceLock(LockMode.Write);
        try {
            boolean enable = true;
            if( traceDeploy() )
                System.err.println("DeployedComponents.reloadEnterpriseApplication "+upd.getUnixPath());
            DeployedObject dobj = manager.getDeployedModules().getDeployedObject(upd.getUnixPath());
            if( dobj != null )
                enable = dobj.getAutoEnable();
            reloadEA(old,upd,enable);
            if(upd != null) {
                // Class paths are resolved after reloadEA, which binds the client stubs that
                // resolveClassPath looks up.
                RtJar[] rtjar = upd.getRtEjbJar();
                if(rtjar != null) {
                    for(int k = 0; k < rtjar.length; k++)
                        resolveClassPath(rtjar[k]);
                }
                rtjar = upd.getRtServiceJar();
                if(rtjar != null) {
                    for(int k = 0; k < rtjar.length; k++)
                        resolveClassPath(rtjar[k]);
                }
            }
            if(old != null && upd != null )
                dobj.replace(upd);
        } finally {
            try{
                configLock.unlock( LockMode.Write );
                manager.traceUnlock(LockMode.Write);
            } catch( LockNotHeldException x ) {}
        }
    }
    /**
     * Reloads a deployed application.
     * @param old the old entry point for the application deployed object.
     * @param upd the new entry point for the application deployed object.
     * @param enable the enabling state of this reload operation.
     * @exception Exception if the reload raised an error.
     */
    void reloadEA(EnterpriseApplication old, EnterpriseApplication upd, boolean enable)
    throws Exception  {
        if(traceDeploy())
            System.err.println("DeployedComponents.reloadEA "+(upd == null ? "null" : upd.getUnixPath())+
                               " enable "+enable+" old="+old);
        var logWriter = manager.getLogWriter();
        NamingManager namingManager = manager.getNamingManager();
        /**
         * The lists of modules that are the same and that can not be cleared nor loaded again.
         */
        ArrayList sameEjb = new ArrayList();
        ArrayList sameSrv = new ArrayList();
        ArrayList sameWar = new ArrayList();
        ArrayList sameCon = new ArrayList();
        /**
         * The application level
         */
        boolean appClassLoader = ((upd != null) && "application".equals(upd.getClassLoaderType()));
        if( old != null ) { // this is an enterprise application
            if(traceDeploy())
                System.err.println("DeployedComponents.clean appli "+old.getApplicationName());
            // The business license is returned before the application is cleared.
            if( old.getLicense() != null && old.getLicense().length() > 0 ) {
                freeLicense(old.getLicense());
                old.setLicense(null);
            }
            // clean up the client stub part
            namingManager.unbindClientStubs(old);
            // clean up the internal parts and close the app
            ObjectName aon = old.getObjectName();
            RtEjbJar[] rtEjbJar = old.getRtEjbJar();
            if( rtEjbJar != null ) {
                for(int i=0; i<rtEjbJar.length; i++) {
                    if(traceDeploy())
                        System.err.println("DeployedComponents.clean EjbJar "+rtEjbJar[i].getUnixPath()+" id "+rtEjbJar[i].getModuleId()+" "+rtEjbJar[i]+" appClassLoader="+appClassLoader);
                    RtEjbJar ujar = null;
                    // if the jar is the same, do not process at all
                    if (upd != null && !appClassLoader) {
                        String jarPath = rtEjbJar[i].getName();
                        ujar = (RtEjbJar)upd.getModuleById(jarPath+"/"+rtEjbJar[i].getModuleId());
                        if(traceDeploy())
                            System.err.println("\tEjbJar "+rtEjbJar[i].getUnixPath()+" id "+jarPath+"/"+rtEjbJar[i].getModuleId()+" new "+ujar);
                        // A jar is reused only when the new application has a jar with the same
                        // name and module id, the old jar was loaded no earlier than its file's
                        // last change, and the two are equal. For example, name "a.jar" and id
                        // "m1" give the key "a.jar/m1".
                        if( ujar != null &&
                                rtEjbJar[i].getLoadTime() >=
                                DeployDescriptor.lastModified(rtEjbJar[i].getSysDepName()) &&
                                rtEjbJar[i].equals(ujar) ) {
                            // The new application keeps the running jar instead of the freshly
                            // parsed one, so pools and registrations stay attached to the same
                            // objects.
                            upd.replace(ujar,rtEjbJar[i]);
                            sameEjb.add(new Boolean(true));
                            if(traceDeploy())
                                System.err.println("\tEJBJar same "+jarPath+" id "+rtEjbJar[i].getModuleId()+" nothing to do, identical");
                            unreg(aon,rtEjbJar[i]);
                            // A reused jar's queue-driven MDBs are enabled again. A failure, such
                            // as an unavailable destination, is reported as an event for that MDB
                            // and does not stop the deployment.
                            reEnableMDB(aon,rtEjbJar[i]);
                            continue;
                        }
                    }
                    sameEjb.add(new Boolean(false));
                    cleanServerObjects(aon,rtEjbJar[i],ujar);
                }
            }
            RtServiceJar[] rtServiceJar = old.getRtServiceJar();
            if( rtServiceJar != null ) {
                for(int i=0; i<rtServiceJar.length; i++) {
                    RtServiceJar ujar = null;
                    // if the jar is the same, do not process at all
                    if (upd != null && !appClassLoader) {
                        String jarPath = rtServiceJar[i].getName();
                        ujar = (RtServiceJar)upd.getModuleById(jarPath+"/"+rtServiceJar[i].getModuleId());
                        if( ujar != null &&
                                rtServiceJar[i].getLoadTime() >=
                                DeployDescriptor.lastModified(rtServiceJar[i].getSysDepName()) &&
                                rtServiceJar[i].equals(ujar) ) {
                            upd.replace(ujar,rtServiceJar[i]);
                            sameSrv.add(new Boolean(true));
                            unreg(aon,rtServiceJar[i]);
                            continue;
                        }
                    }
                    sameSrv.add(new Boolean(false));
                    cleanServerObjects(aon,rtServiceJar[i],ujar);
                }
            }
            RtConnector[] rtCon = old.getRtConnector();
            if( rtCon != null ) {
                for(int i=0; i<rtCon.length; i++) {
                    // if the connector is the same, do not process at all
                    RtConnector uco;
                    // Connectors are matched by JNDI name, not module id, and their change time is
                    // read from the absolute path.
                    if (upd != null && !appClassLoader &&
                            (uco = upd.getRtConnector(rtCon[i].getJndiName())) != null &&
                            rtCon[i].getLoadTime() >= DeployDescriptor.lastModified(rtCon[i].getAbsolutePath()) &&
                            rtCon[i].equals(uco)) {
                        upd.replace(uco,rtCon[i]);
                        sameCon.add( new Boolean(true) );
                        unreg(aon,rtCon[i]);
                    } else {
                        sameCon.add( new Boolean(false) );
                        reloadConnector(rtCon[i],null,true);
                    }
                }
            }

            RtWar[] rtWar = old.getRtWar();
            if( rtWar != null ) {
                for(int i=0; i<rtWar.length; i++) {
                    RtWar ujar = null;
                    if( upd != null && !appClassLoader ) {
                        String jarPath = rtWar[i].getName();
                        ujar = (RtWar)upd.getModuleById(jarPath+"/"+rtWar[i].getModuleId());
                        if( ujar != null && rtWar[i].equals(ujar) ) {
                            sameWar.add( new Boolean(true) );
                            unreg(aon,rtWar[i]);
                            continue;
                        }
                    }
                    sameWar.add( new Boolean(false) );
                }
            }
            // The old application is cleared only after all of its parts have been handled.
            old.clear();
            UpdateEvent ue = new UpdateEvent(manager.getServerObjectName(), old, 2, null);
            mObjectRegistration.updated(ue);
        }
        if(upd != null) {
            if(enable)
                enable = upd.getAutoEnable();
            // register here, fully configured application
            if(traceDeploy())
                System.err.println("DeployedComponents.load application:"+upd.getApplicationName()+" enable:"+enable+" id "+upd.getUnixPath()+" old:"+old);
            UpdateEvent ue = new UpdateEvent(manager.getServerObjectName(), upd, 1, null);
            if( !enable )
                ue.setState(3);
            if( !"zenvizo/server/system".equals(upd.getUnixPath()) ) {
                try {
                    // A license is requested only for an enabled business-process application that
                    // is not a runtime process dispatcher. The system application never asks for
                    // one.
                    if(enable && upd.getBusinessProcess() && !isRunTimeProcess(upd) )
                        upd.setLicense(requestLicense());
                } catch( LicenseException le ) {
                    enable = false;
                    ue.setState(4);
                    logRecord.fill("error", "security.license-overflow");
                    logRecord.addField("name", upd.getApplicationName());
                    logRecord.addField("type", "application");
                    logRecord.addField("licence", "bpm");
                    manager.getLogWriter().print(logRecord);
                    manager.getLogWriter().flush();
                } catch( Throwable t ) {
                    t.printStackTrace();
                    enable = false;
                    ue.setState(4);
                }
            }
            // The application is registered before its jars, service jars, wars and connectors.
            mObjectRegistration.updated(ue);
            ObjectName aon = upd.getObjectName();
            RtEjbJar[] rtEjbJar = upd.getRtEjbJar();
            // create the class path for an application class loader or when some jars are reused
            if( appClassLoader || sameEjb.size()+sameSrv.size() > 0 )
                upd.createClassPath();
            if( rtEjbJar != null ) {
                // The sameEjb, sameSrv, sameWar and sameCon lists are filled by position while
                // walking the old application's arrays. Position i in the new arrays is read
                // against position i in the old ones. Any index past the end of a list counts as
                // not reused.
                int sz = sameEjb.size();
                for(int i=0; i<rtEjbJar.length; i++) {
                    boolean same = false;
                    if( i < sz )
                        same = ((Boolean)sameEjb.get(i)).booleanValue();
                    if( !same ) {
                        if(traceDeploy())
                            System.err.println("\tload EjbJar:"+rtEjbJar[i].getUnixPath()+"/"+rtEjbJar[i].getModuleId());
                        RtEjbJar oj = null;
                        if( old != null ) {
                            String p = rtEjbJar[i].getName();
                            oj = (RtEjbJar)old.getModuleById(p+"/"+rtEjbJar[i].getModuleId());
                        }
                        addServerObjects(aon,oj,rtEjbJar[i],enable);
                    } else {
                        if(traceDeploy())
                            System.err.println("\tregister same EjbJar:"+rtEjbJar[i].getUnixPath()+"/"+rtEjbJar[i].getModuleId());
                        reg(aon,rtEjbJar[i],enable);
                    }
                }
            }
            RtServiceJar[] rtServiceJar = upd.getRtServiceJar();
            if( rtServiceJar != null ) {
                int sz = sameSrv.size();
                for(int i=0; i<rtServiceJar.length; i++) {
                    boolean same = false;
                    if( i < sz )
                        same = ((Boolean)sameSrv.get(i)).booleanValue();
                    if( !same ) {
                        RtServiceJar oj = null;
                        if( old != null ) {
                            String p = rtServiceJar[i].getName();
                            oj = (RtServiceJar)old.getModuleById(p+"/"+rtServiceJar[i].getModuleId());
                        }
                        addServerObjects(aon,oj,rtServiceJar[i],enable);
                    } else
                        reg(aon,rtServiceJar[i],enable);
                }
            }
            RtWar[] rtWar = upd.getRtWar();
            if( rtWar != null ) {
                int sz = sameWar.size();
                for(int i=0; i<rtWar.length; i++) {
                    boolean same = false;
                    if( i < sz )
                        same = ((Boolean)sameWar.get(i)).booleanValue();
                    if( !same ) {
                        RtWar oj = null;
                        if( old != null ) {
                            String p = rtWar[i].getName();
                            oj = (RtWar)old.getModuleById(p+"/"+rtWar[i].getModuleId());
                        }
                        addWarObjects(aon,oj,rtWar[i],enable);
                    } else
                        reg(aon,rtWar[i],enable);
                }
            }
            RtConnector[] rtCon = upd.getRtConnector();
            if( rtCon != null ) {
                int sz = sameCon.size();
                for(int i=0; i<rtCon.length; i++) {
                    boolean same = false;
                    if( i < sz )
                        same = ((Boolean)sameCon.get(i)).booleanValue();
                    if( !same ) {
                        mObjectRegistration.createObjectName(rtCon[i]);
                        reloadConnector(null,rtCon[i],enable);
                    } else {
                        // A reused connector is put back under its canonical name. Its message
                        // endpoints are unlinked before being linked again, so an enabled
                        // connector is never linked twice.
                        connectors.put(rtCon[i].getCanonicalJndiName(),rtCon[i]);
                        if( rtCon[i].hasResourceAdapter() ) {
                            MessageEndpointLinker linker = new MessageEndpointLinker(manager);
                            linker.unlink(rtCon[i]);
                            if(enable)
                                linker.link( rtCon[i] );
                        }
                        reg(aon,rtCon[i],enable);
                    }
                }
            }
            // Client stubs are bound only after every part has been registered.
            namingManager.bindClientStubs(upd);
        }
        if( old != null && upd != null ) {
            WebsvcsSrv webdep = configureWebsvcsSrv();
            if( webdep != null )
                webdep.undeployMissing(upd);
        }
    }
    /**
     * Reloads the connector represented by its entry point.
     * @param old the old entry point.
     * @exception Exception reconfiguration raised an error.
     */
    public void reloadConnector( RtConnector old ) throws Exception {
        RtConnector upd = null;
        String path = old.getPath();
        configLock.lock( LockMode.Write );
        manager.traceLock(LockMode.Write);
        boolean enable = true;
        try {
            RtConnector newRt = null;
            int type = old.getReloadType();
            if(type == RtConnector.RELOAD_NO)
                return;
            EnterpriseApplication ea = old.getEnterpriseApplication();
            // The reload type is a bit set. 0 does nothing, bit 1 or 2 reloads this connector and
            // repoints the connectors sharing it, and bit 4 takes the new configuration from
            // getLoaded2compare. The return at 0 still releases the lock through the finally
            // block.
            if((type & RtConnector.RELOAD_CLASSPATH) == RtConnector.RELOAD_CLASSPATH || (type & RtConnector.RELOAD_ALL_CF) == RtConnector.RELOAD_ALL_CF) {
                old.loadConnector();
                // if the ea is still active rebuild the usedConnector part of embedded connectors
                if(ea != null) {
                    // Embedded connectors sharing this connector's path are repointed to the
                    // reloaded one. The connector itself is skipped by module id.
                    Iterator it = ea.rtConnectors();
                    String myName = old.getName();
                    String id = old.getModuleId();
                    while (it.hasNext()) {
                        RtConnector rt = (RtConnector)it.next();
                        if(rt.getModuleId().equals(id) )
                            continue; // myself
                        if( path.equals(rt.getPath()) )
                            rt.useConnector(old);
                    }
                } else {
                    // find all the links to this master through the deployed object
                    String where = old.getPath();
                    DeployedObject dobj = manager.getDeployedModules().getDeployedObject(where);
                    if( dobj != null ) {
                        // For a standalone resource adapter, every other connector of the same
                        // deployed object is repointed.
                        RtConnector[] allrt = (RtConnector[])dobj.getContent();
                        String id = old.getModuleId();
                        for( int i=0; i<allrt.length; i++ ) {
                            if( allrt[i].getModuleId().equals(id) )
                                continue;
                            allrt[i].useConnector(old);
                        }
                    }
                }
            }
            if((type & RtConnector.RELOAD_CF) == RtConnector.RELOAD_CF) {
                Object loaded = old.getLoaded2compare();
                if( loaded instanceof EnterpriseApplication ) {
                    // get the config corresponding to the id thanks to the loaded repository
                    EnterpriseApplication newEa = (EnterpriseApplication)loaded;
                    newRt = (RtConnector)newEa.getModuleById(old.getModuleId());
                    newRt.setPath(old.getPath());
                    newRt.useConnector(old);
                    ea.replace(old,newRt);
                } else {
                    ZenvizoRa jra = (ZenvizoRa)loaded;
                    newRt = jra.getRtConnectorById(old.getModuleId());
                    newRt.setPath(old.getPath());
                    newRt.useConnector(old);
                    if( ea != null ) {
                        ea.replace(old,newRt);
                    }
                }
            }
            // With a new configuration, the old connector is replaced. With only bit 1 set, it is
            // refreshed in place: reloadRA then keeps the map entry and registration, notifies the
            // pool, drops the managed connection factory and links the message endpoints anew.
            // With bit 2 alone, reloadRA is not called.
            if( newRt != null ) {
                enable = newRt.getAutoEnable();
                reloadRA(old,newRt,enable);
            } else if((type & RtConnector.RELOAD_CLASSPATH) == RtConnector.RELOAD_CLASSPATH)
                reloadRA(old,old,true);
        } finally {
            try{
                configLock.unlock( LockMode.Write );
                manager.traceUnlock(LockMode.Write);
            } catch( LockNotHeldException x ) {}
        }
    }
    /**
     * Reloads the connector.
     * @param old the old connector config.
     * @param upd the new connector config.
     * @param enable the enable state.
     * @exception Exception if the reconfiguration raised an error.
     */
    public void reloadConnector( RtConnector old, RtConnector upd, boolean enable )
    throws Exception {
        configLock.lock( LockMode.Write );
        manager.traceLock(LockMode.Write);
        try {
            reloadRA(old,upd,enable);
        } finally {
            try{
                configLock.unlock( LockMode.Write );
                manager.traceUnlock(LockMode.Write);
            } catch( LockNotHeldException x ) {}
        }
    }
    /**
     * Reloads a resource adaptor given its old config and its updated new one. Here, clear it and
     * reinstall the new version if this is an update, just clear it when destroyed.
     * @param old the old configuration of the resource adaptor.
     * @param upd the new configuration to enable.
     * @param enable the enable state when is up.
     * @exception Exception if the enable/disable operation raised an error
     */
    void reloadRA( RtConnector old, RtConnector upd, boolean enable )
    throws Exception {
        if( old != null ) {
            ObjectName aon = null;
            // A refresh in place passes the same object as old and upd. In that case it stays in
            // the connectors map and is not unregistered; only its message endpoints are unlinked,
            // to be linked again below.
            if( old != upd ) {
                if( old.getEnterpriseApplication() == null )
                    aon = manager.getServerObjectName();
                else
                    aon = old.getEnterpriseApplication().getObjectName();
                connectors.remove(old.getCanonicalJndiName());
            }
            // handle the resource in this old which is going to change
            Object mcf = old.getManagedConnectionFactory();
            // Connection pools are keyed by the managed connection factory object. The lookup must
            // happen before the factory is cleared below, or the pool would no longer be found.
            ServerConnectionPool pool = (ServerConnectionPool)poolManager.get(mcf);
            if( pool != null ) {
                StateEvent sevt = new StateEvent(5,mcf);
                sevt.setPool(pool);
                poolManager.poolStateChanged(sevt);
                pool.resetExpirationTime();
            }
            if(old == upd) {
                old.setManagedConnectionFactory(null);
                if( old.hasResourceAdapter() )
                    new MessageEndpointLinker(manager).unlink(old);
            } else {
                UpdateEvent ue = new UpdateEvent(aon, old, UpdateEvent.REMOVED, null);
                mObjectRegistration.updated(ue);
                old.unlink();
                if( old.hasResourceAdapter() ) {
                    MessageEndpointLinker linker = new MessageEndpointLinker(manager);
                    linker.unlink(old);
                }
            }
        }
        if( upd != null ) {
            mObjectRegistration.createObjectName(upd);
            ObjectName aon = null;
            if( upd.getEnterpriseApplication() == null )
                aon = manager.getServerObjectName();
            else {
                EnterpriseApplication ea = upd.getEnterpriseApplication();
                aon = ea.getObjectName();
            }
            // The caller's flag can only be narrowed by the connector's own auto-enable. A
            // disabled connector is registered but never put in the connectors map, so
            // getConnector does not find it.
            if(enable)
                enable = upd.getAutoEnable();
            UpdateEvent ue = new UpdateEvent(aon, upd, UpdateEvent.CREATED, null);
            if(enable) {
                connectors.put( upd.getCanonicalJndiName(),upd);
                MessageEndpointLinker linker = new MessageEndpointLinker(manager);
                linker.link(upd);
            } else
                ue.setState(StateManagement.STOPPED);
            mObjectRegistration.updated(ue);
        }
    }
    /**
     * Gets the call mapped on this service name if any...
     * @param name the service name.
     */
    String getMappedCall( String name ) {
        String mc = (String)callMapping.get(name);
        if( mc != null )
            return mc;
        // A name with no mapping is returned unchanged.
        return name;
    }
    /**
     * Gets the remote server object associated with this name.
     * @param name the lookup name.
     * @exception NoSuchObjectException if the object doesn't exist.
     */
    RtServerObject getRtServerObject(String name) throws NoSuchObjectException {
        configLock.lock( LockMode.Read );
        manager.traceLock(LockMode.Read);
        var so = (RtServerObject)serverObjects.get(name);
        if( so == null ) {
            // If no exact match is found, the part before the first dot is tried. For example,
            // "ejb/Cart.add" falls back to "ejb/Cart". A name starting with a dot gets no
            // fallback. The exception then carries the shortened name.
            int point = name.indexOf('.');
            if( point > 0 ) {
                name =  name.substring(0,point);
                so = (RtServerObject)serverObjects.get(name);
            }
        }
        try {
            configLock.unlock( LockMode.Read );
            manager.traceUnlock(LockMode.Read);
        } catch( LockNotHeldException x ) {}
        if( so == null )
            throw new NoSuchObjectException(name);
        return so;
    }
    /**
     * Gets the remote connector associated with this mcf.
     * @param mcf the managed connection factory associated with this mcf.
     */
    RtConnector getRtConnector(ManagedConnectionFactory mcf ) {
        RtConnector found = null;
        configLock.lock( LockMode.Read );
        manager.traceLock(LockMode.Read);
        var it = connectors.keySet().iterator();
        while( it.hasNext() ) {
            RtConnector rc = (RtConnector)connectors.get(it.next());
            if(mcf.equals(rc.getManagedConnectionFactory())) {
                found = rc;
                break;
            }
        }
        try {
            configLock.unlock( LockMode.Read );
            manager.traceUnlock(LockMode.Read);
        } catch( LockNotHeldException x ) {}
        return found;
    }
    /**
     * Gets the connector associated with this name. Keep in mind that the scoping must include the
     * deployment canonic name when the connector is embedded in an application. To ease the process,
     * if the current execution thread context has the execution container inside an application,
     * then this method transforms the name to get the canonic name by its own. So client applications
     * are spared from this technical constraint in that he can get easily a connector by its local
     * name using getConnector(local-name) method.
     * @param name the lookup name.
     */
    RtConnector getConnector(String name) {
        RtConnector rt = null;
        String canonical = null;
        if( name.startsWith("eis/apps/") )
            canonical = name;
        else {
            try {
                var ea = (EnterpriseApplication)manager.getExecutionThreadContext().getContainer().getEnterpriseApplication();
                var sb = new StringBuffer(name);
                // The application's unix path is inserted after the first four characters, which
                // are assumed to be "eis/". For example, "eis/Pool" in an application at
                // "apps/shop" becomes "eis/apps/shop/Pool".
                sb.insert("eis/".length(), ea.getUnixPath()+"/");
                canonical = sb.toString();
            } catch( Exception x ) {
            }
        }
        configLock.lock( LockMode.Read );
        manager.traceLock(LockMode.Read);
        rt = (RtConnector)connectors.get(canonical);
        if( rt == null )
            rt = (RtConnector)connectors.get(name);
        try {
            configLock.unlock( LockMode.Read );
            manager.traceUnlock(LockMode.Read);
        } catch( LockNotHeldException x ) {}
        return rt;
    }
    /**
     * Gets the managed object names list.
     * @return the iterator on the list of names of managed objects.
     */
    Iterator serverObjectsKeys() {
        // The iterator walks a shallow copy, so later changes to the map do not affect it. The
        // entries themselves are shared.
        var so = (Map)serverObjects.clone();
        return so.keySet().iterator();
    }
    /**
     * Gets the managed objects list.
     * @return the iterator on a clone of the managed object list values.
     */
    Iterator serverObjects() {
        var so = (Map)serverObjects.clone();
        return so.values().iterator();
    }
    /**
     * Gets the connector names list
     * @return the iterator on a clone of the connector names list.
     */
    Iterator connectorsKeys() {
        var con = (Map)connectors.clone();
        return con.keySet().iterator();
    }
    /**
     * add a new server object to the list
     * @param so  the server object to add
     * @return whether the object was added.
     */
    boolean addComponent(RtServerObject so) {
        String jndi = so.getJndiName();
        // A JNDI name already in use returns false and leaves the maps unchanged.
        if( serverObjects.get(jndi) != null )
            return false;
        if(so instanceof RtMessageDriven) {
            RtMessageDriven rtm = (RtMessageDriven)so;
            if( rtm.getResourceAdapter() == null ) {
                try {
                    // An MDB that fails to start is not added.
                    enableMDB(rtm,manager.getLogWriter());
                } catch( Throwable x ) {
                    return false;
                }
            } else {
                MessageEndpointLinker linker = new MessageEndpointLinker(manager);
                linker.link(rtm);
            }
        } else {
            ServerPool pool = (ServerPool)poolManager.get(jndi);
            if( pool != null ) {
                // Each server object may have a companion pool named "*ready*" plus its JNDI name,
                // for example "*ready*ejb/Cart". Both are kept while the object is deployed.
                pool.setRemoveWhenEmpty(false);
                StringBuffer readyName = new StringBuffer("*ready*");
                readyName.append(jndi);
                pool = (ServerPool)poolManager.get(readyName.toString());
                if( pool != null )
                    pool.setRemoveWhenEmpty(false);
            }
        }
        if(so instanceof RtEjb) {
            CallMapping[] cm = ((RtEjb)so).getCallMapping();
            if(cm != null) {
                for(int i=0; i<cm.length; i++) {
                    if(callMapping.get(cm[i].getServiceName()) != null)
                        return false;
                    // Each value has the form JNDI name, a dot, then the method. getMappedCall
                    // returns it, and removal matches on its prefix.
                    callMapping.put(cm[i].getServiceName(),jndi+'.'+cm[i].getMethod());
                }
            }
        }
        serverObjects.put(jndi,so);
        return true;
    }
    /**
     * removes a server object from the list
     * @param so the server object to remove
     * @return whether the object was present.
     */
    boolean removeComponent(RtServerObject so) {
        String jndi = so.getJndiName();
        if( serverObjects.get(jndi) == null )
            return false;
        if(so instanceof RtMessageDriven ) {
            RtMessageDriven rtm = (RtMessageDriven)so;
            if( rtm.getResourceAdapter() == null ) {
                System.err.println("==> disableMDB("+jndi+")");
                disableMDB(rtm,manager.getLogWriter());
            } else {
                MessageEndpointLinker linker = new MessageEndpointLinker(manager);
                linker.unlink( rtm, false);
            }
        } else {
            ServerPool pool = (ServerPool)poolManager.get(jndi);
            if( pool != null ) {
                pool.setRemoveWhenEmpty(true);
                StringBuffer readyName = new StringBuffer("*ready*");
                readyName.append(jndi);
                pool = (ServerPool)poolManager.get(readyName.toString());
                if( pool != null )
                    pool.setRemoveWhenEmpty(true);
            }
        }
        if(so instanceof RtEjb) {
            var st = jndi + '.';
            var it = callMapping.entrySet().iterator();
            while (it.hasNext()) {
                // The prefix includes the dot. Removing "ejb/Cart" drops "ejb/Cart.add" but keeps
                // "ejb/CartItem.add".
                if (((String)((Map.Entry)it.next()).getValue()).startsWith(st)) {
                    it.remove();
                }
            }
        }
        serverObjects.remove(jndi);
        return true;
    }
    /**
     * Add a connector to the list
     * @param con the connector to add
     * @return whether the object wasn't present.
     */
    boolean addComponent(RtConnector con) {
        String jndi = con.getCanonicalJndiName();
        if( connectors.get(jndi) != null )
            return false;
        ServerConnectionPool pool = (ServerConnectionPool)poolManager.get(con.getManagedConnectionFactory());
        if( pool != null )
            pool.setRemoveWhenEmpty(false);
        connectors.put(jndi,con);
        new MessageEndpointLinker(manager).link(con);
        return true;
    }
    /**
     * Removes a connector from the list.
     * @param con the connector to remove
     * @return whether the object was present
     */
    boolean removeComponent(RtConnector con) {
        // A null connector or one not in the map returns false and changes nothing.
        if( con == null )
            return false;
        String jndi = con.getCanonicalJndiName();
        if( connectors.get(jndi) == null )
            return false;
        if( con.hasResourceAdapter() ) {
            new MessageEndpointLinker(manager).unlink(con);
        }
        ServerConnectionPool pool = (ServerConnectionPool)poolManager.get(con.getManagedConnectionFactory());
        if( pool != null )
            pool.setRemoveWhenEmpty(true);
        connectors.remove(jndi);
        return true;
    }

    /**
     * Enables an MDB.
     * @param rt the runtime object corresponding to the MDB.
     * @param logWriter the direct log output.
     * @exception Exception if the MDB enabling went wrong.
     */
    private void enableMDB( RtMessageDriven rt, PrintWriter logWriter )
    throws Exception {
        var md = (MessageDriven)rt.getServerObject();
        if( md.getMessageDrivenDestination() == null )
            md.forceSpecVersion("2.1","2.0");
        String jndi = rt.getJndiName();
        MDBPool pool = (MDBPool)poolManager.get(jndi);
        if( pool == null ) {
            pool = new MDBPool(manager,rt);
            poolManager.put(jndi,pool);
        }
        if(traceDeploy())
            System.err.println("DeployedComponents.enableMDB "+jndi);
        // The pool is repointed on every call, even when it is already enabled or the first load
        // is running. This keeps it on the current runtime object after a reload.
        pool.setRtServerObject(rt);
        // While the first load is still running, this only prepares the pool and points it at the
        // runtime object, without starting it. The first flag is cleared at the end of
        // loadComponents, and postEnableJmsMDB then starts these MDBs. A pool that is already
        // enabled is left running.
        if( pool.isEnabled() || this.first )
            return;
        try {
            pool.enable();
            if( logRecord.fill("manager.mdb-enabled") ) {
                logRecord.addField("name",jndi);
                logWriter.print(logRecord);
                logWriter.flush();
            }
        } catch (Exception x) {
            // log and rethrow
            x.printStackTrace();
            logRecord.fill("error", "manager.mdb-start-error");
            logRecord.addField("name",jndi);
            logRecord.setError(x);
            logWriter.print(logRecord);
            logWriter.flush();
            // The exception is rethrown after logging. Callers turn it into a failure event or
            // drop the object.
            throw x;
        }
    }
    /**
     * Post enables the JMS MDBs.
     */
    void postEnableJmsMDB() {
        var log        = manager.getLogWriter();
        DeployedModules dm = manager.getDeployedModules();
        // load the MDBs if necessary
        var it = serverObjects();
        while( it.hasNext() ) {
            var rts = (RtServerObject)it.next();
            if( !(rts instanceof RtMessageDriven) )
                continue;
            RtMessageDriven rtmdb = (RtMessageDriven)rts;
            // MDBs with a resource adapter are skipped here, since they are started through
            // MessageEndpointLinker instead.
            if( rtmdb.getResourceAdapter() != null )
                continue;
            var ea = rts.getRtJar().getEnterpriseApplication();
            DeployedObject dobj = dm.getDeployedObject(ea.getPath());
            boolean enable = true;
            if( dobj != null )
                enable = dobj.getAutoEnable();
            // Any one auto-enable flag is enough: the deployed object's, the jar's or the
            // application's. When no deployed object is found, the default true enables the MDB.
            enable = enable || rts.getRtJar().getAutoEnable() || ea.getAutoEnable();
            if(!enable)
                continue;
            try {
                enableMDB((RtMessageDriven)rts,log);
            } catch( Throwable x ) {
                ObjectName aon = ea.getObjectName();
                var ue = new UpdateEvent(aon,rts,UpdateEvent.FAILED,x);
                mObjectRegistration.updated(ue);
            }
        }
    }
    /**
     * Disables the embedded mdb.
     * @param rt the runtime descriptor fo the MDB.
     * @param logWriter another log output channel.
     */
    private void disableMDB( RtMessageDriven rt, PrintWriter logWriter ) {
        String jndi = rt.getJndiName();
        MDBPool pool = (MDBPool)poolManager.get(jndi);
        if( pool == null )
            return;
        pool.resetExpirationTime();
        pool.setRemoveWhenEmpty(true);
        // The pool is removed from the pool manager before it is disabled, so later lookups by
        // this JNDI name no longer return it. Disable errors are logged and not thrown.
        poolManager.remove(jndi);
        try {
            pool.disable();
            if( logRecord.fill("manager.mdb-disabled") ) {
                logRecord.addField("name",jndi);
                logWriter.print(logRecord);
                logWriter.flush();
            }
        } catch (Throwable x) {
            //log and forget
            logRecord.fill("error", "manager.mdb-stop-error");
            logRecord.addField("name",jndi);
            logRecord.setError(x);
            logWriter.print(logRecord);
            logWriter.flush();
            x.printStackTrace();
        }
    }
    /**
     * Removes the server objects of a jar from the runtime image.
     * @param aon the application object name.
     * @param old the jar to clean.
     * @param upd the jar replacing it, if any.
     */
    private void cleanServerObjects( ObjectName aon, RtJar old, RtJar upd ) {
        var it = old.rtServerObjects();
        while( it.hasNext() ){
            var rtso = (RtServerObject)it.next();
            String jndi = rtso.getJndiName();
            serverObjects.remove(jndi); // never any twins ....
            // remove the call mappings (@service)
            if(rtso instanceof RtEjb) {
                var st = jndi + '.';
                var ci = callMapping.entrySet().iterator();
                while(ci.hasNext()) {
                    if (((String)((Map.Entry)ci.next()).getValue()).startsWith(st)) {
                        ci.remove();
                    }
                }
            }
            // reinit the pools
            RtServerObject newso = null;
            // When the replacement jar has an object under the same JNDI name, its pool is kept
            // and pointed at the new object. Otherwise the pool is released when empty, a
            // queue-driven MDB is disabled, and the "*ready*" companion pool is released too.
            if (upd != null)
                newso = upd.getJndiRtServerObject(jndi);
            ServerPool pool = (ServerPool)poolManager.get(jndi);
            if( pool != null ) {
                // if the so no longer exists or is now a different runtime
                if( newso == null ) {
                    pool.resetExpirationTime();
                    pool.setRemoveWhenEmpty(true);
                    if( rtso instanceof RtMessageDriven ) {
                        if( ((RtMessageDriven)rtso).getResourceAdapter() == null ) {
                            var log = manager.getLogWriter();
                            disableMDB( (RtMessageDriven)rtso, log);
                        }
                    } else {
                        // Clear also the ready pools for the entity beans
                        var readyName = new StringBuffer("*ready*");
                        readyName.append(jndi);
                        pool = (ServerPool)poolManager.get(readyName.toString());
                        if( pool != null ){
                            pool.resetExpirationTime();
                            pool.setRemoveWhenEmpty(true);
                        }
                    }
                } else {
                    pool.setRtServerObject(newso);
                    pool.resetExpirationTime();
                }
            }
            // MDBs driven by a resource adapter are unlinked whether or not they have a pool.
            if( (rtso instanceof RtMessageDriven) && ((RtMessageDriven)rtso).getResourceAdapter() != null ) {
                new MessageEndpointLinker(manager).unlink( (RtMessageDriven)rtso, false);
            }
        }
        // The jar is unlinked only after all of its objects have been removed from the maps.
        old.unlink();
        var ue = new UpdateEvent(aon, old, UpdateEvent.REMOVED, null);
        mObjectRegistration.updated(ue);
    }
    /**
     * Adds the server objects of a jar to the runtime image.
     * @param aon the application object name.
     * @param old the jar being replaced, if any.
     * @param upd the jar to add.
     * @param enable the enable state.
     */
    private void addServerObjects( ObjectName aon, RtJar old, RtJar upd, boolean enable ) {
        // The jar is registered before its objects, so their events can refer to an existing
        // parent.
        var ue = new UpdateEvent(aon, upd, UpdateEvent.CREATED, null);
        if(enable)
            enable = upd.getAutoEnable();
        if( !enable )
            ue.setState(StateManagement.STOPPED);
        if(traceDeploy())
            System.err.println("DeployedComponents.addServerObjects for "+upd.getUnixPath()+" enable:"+enable );
        mObjectRegistration.updated(ue);
        var it = upd.rtServerObjects();
        while(it.hasNext()){
            RtServerObject rtso = (RtServerObject)it.next();
            ue = new UpdateEvent(aon, rtso, UpdateEvent.CREATED, null);
            if(!enable)
                ue.setState(StateManagement.STOPPED);
            mObjectRegistration.updated(ue);
            if(traceDeploy())
                System.err.println("\tprocess "+rtso.getJndiName()+" "+rtso+" enable "+enable);
            if(enable) {
                if(traceDeploy())
                    System.err.println("\tadd "+rtso.getJndiName()+" "+rtso);
                if( rtso instanceof RtMessageDriven) {
                    if( ((RtMessageDriven)rtso).getResourceAdapter() == null ) {
                        var log = manager.getLogWriter();
                        try {
                            enableMDB((RtMessageDriven)rtso,log);
                        } catch( Throwable x ) {
                            ue = new UpdateEvent(aon, rtso, UpdateEvent.FAILED, x);
                            mObjectRegistration.updated(ue);
                            // An MDB that fails to start is reported and skipped. It gets neither
                            // a map entry nor call mappings.
                            continue;
                        }
                    } else {
                        new MessageEndpointLinker(manager).link((RtMessageDriven)rtso);
                    }
                }
            }
            if(traceDeploy())
                System.err.println("\tadd2map jar "+upd.getName()+" ejb "+rtso.getJndiName());
            // A JNDI name already present aborts the rest of this jar with an exception. Objects
            // handled before it stay in the map.
            if( serverObjects.get(rtso.getJndiName()) != null )
                throw new IllegalArgumentException(LogRecord.getServerString("manager.name-unique-error")+" : "+
                                                   rtso.getJndiName());
            // if this is an EJB add the service names
            if(rtso instanceof RtEjb) {
                CallMapping[] cm = ((RtEjb)rtso).getCallMapping();
                if(cm != null) {
                    var start = rtso.getJndiName()+ '.';
                    for(int i=0; i<cm.length; i++) {
                        if(callMapping.get(cm[i].getServiceName()) != null)
                            throw new IllegalArgumentException(LogRecord.getServerString("manager.name-unique-error")+" : "+
                                                               rtso.getJndiName()+":"+cm[i].getServiceName());
                        callMapping.put(cm[i].getServiceName(),start+cm[i].getMethod());
                    }
                }
            }
            // Disabled objects are registered for management but never placed in the routing map.
            if(enable)
                serverObjects.put(rtso.getJndiName(),rtso);
        }
    }

    private void addWarObjects( ObjectName aon, RtWar old, RtWar upd, boolean enable ) {
        var ue = new UpdateEvent(aon, upd, UpdateEvent.CREATED, null);
        if(!enable)
            ue.setState(StateManagement.STOPPED);
        mObjectRegistration.updated(ue);
    }
    /**
     * Reloads a simple Jar
     * @param old the old state of the jar
     * @return the updated one to publish and to deploy.
     * @exception Exception raised if the reload of that jar raises an exception.
     */
    public RtJar reloadJar( RtJar old )
    throws Exception {
        if( traceDeploy() )
            System.err.println("DeployedComponents.reloadJar "+old.getSysDepName());
        configLock.lock( LockMode.Write );
        manager.traceLock(LockMode.Write);
        RtJar upd = null;
        try {
            boolean enable = true;
            String eaPath = old.getEnterpriseApplication().getSysDepPath();
            EnterpriseApplication newEa = null;
            var cont = DeployDescriptor.load(null,eaPath,"zenvizo-ea.xml");
            EnterpriseApplication[] ea = null;
            if( cont instanceof EnterpriseApplication ) {
                ea = new EnterpriseApplication[1];
                ea[0] = (EnterpriseApplication)cont;
            } else if( cont instanceof ZenvizoEa ) {
                ea = ((ZenvizoEa)cont).getEnterpriseApplication();
            }
            String an = old.getEnterpriseApplication().getApplicationName();
            // The matching application in the reloaded descriptor is found by application name.
            for(int i=0; i<ea.length; i++) {
                if(an.equals(ea[i].getApplicationName())){
                    newEa = ea[i];
                    break;
                }
            }
            String jarPath = old.getName();
            // New and old jars are matched by name plus "/" plus module id.
            upd = (RtJar)newEa.getModuleById(jarPath+'/'+old.getModuleId());
            String where = newEa.getUnixPath().replace(File.separatorChar,'/');
            DeployedObject dobj = manager.getDeployedModules().getDeployedObject(where);
            if( dobj != null )
                enable = dobj.getAutoEnable();
            if(enable)
                enable = newEa.getAutoEnable();
            // A jar missing from the reloaded descriptor raises an exception carrying its name.
            // The finally block still releases the lock.
            if( upd == null )
                throw new IllegalArgumentException(jarPath);
            upd.setEnterpriseApplication(old.getEnterpriseApplication());
            // A null return means the jar is unchanged and nothing was reloaded. The jar is tied
            // to its application before the comparison.
            if(old.getLoadTime() >= DeployDescriptor.lastModified(old.getSysDepName()) && old.equals(upd) ) {
                if(traceDeploy())
                    System.err.println("\tReload jar "+eaPath+" "+old.getSysDepName()+" Nothing to do");
                return null;
            }
            // Reload the components of the application, even in the jars that do not have changed
            newEa.loadComponents();
            NamingManager namingManager = manager.getNamingManager();
            EnterpriseApplication oldEa = old.getEnterpriseApplication();
            upd.setEnterpriseApplication(oldEa);
            ObjectName aon = oldEa.getObjectName();
            // The order matters. Old stubs are unbound before their objects are removed, and new
            // stubs are bound only after the jar has replaced the old one in the application.
            if(old instanceof RtEjbJar)
                namingManager.unbindClientStubs((RtEjbJar)old);
            cleanServerObjects (aon, old, upd);
            addServerObjects(aon, old, upd, enable);
            oldEa.replace(old,upd);
            if(old instanceof RtEjbJar)
                namingManager.bindClientStubs((RtEjbJar)upd);
            if(upd != null)
                resolveClassPath(upd);
            if(traceDeploy())
                System.err.println("\treloadded jar "+eaPath+" "+upd.getSysDepName());
            return upd;
        } finally {
            try{
                configLock.unlock( LockMode.Write );
                manager.traceUnlock(LockMode.Write);
            } catch( LockNotHeldException x ) {}
        }
    }
    /**
     * Resolve the unresolved paths stored during the loading operation
     * in the class loader of the jar whose references are given.
     * Local rmi and iiop references are looked up in the bound remote
     * objects and the class loader of the jar is updated with the
     * resolved class paths.
     * @param rtjar the jar to check in order to resolve the unresolved
     *        classpath entries.
     */
    void resolveClassPath(RtJar rtjar) {
        /**
         * Returns the list of the unresolved urls for this jar to resolve.
         * If there is nothing to resolve we do nothing
         * The list is resolved in place. So we don't have to update
         * it
         */
        List unresolved = rtjar.getUnresolvedClassPath();
        if(unresolved == null || unresolved.size() == 0)
            return ;
        // resolve them!
        NamingManager namingManager = manager.getNamingManager();
        for( int i=0; i<unresolved.size(); i++ ){
            String un = (String)unresolved.get(i);
            // To be sure the name entered is jndi name and not an rmi url
            String jndi = un;
            // For an rmi or iiop URL, the file part becomes the JNDI name. Only URLs on localhost
            // or this node are resolved. Entries for other hosts are left unchanged. If parsing
            // fails, the full URL is used as the name.
            if( un.startsWith("rmi://") || un.startsWith("iiop://")) {
                try {
                    var parsed = new URLParser(un);
                    jndi = parsed.getFile();
                    String host = parsed.getHost();
                    // only local hosts are resolved here
                    if( "localhost".equals(host) || manager.getNode().equals(host) ){}
                    else
                        continue;
                } catch( Exception x ) {}
            }
            Object rem = null;
            Map bounds = null;
            // Perhaps the searched stub have been loaded in the jndi servers
            if( !un.startsWith("iiop://") ) {
                bounds = namingManager.getBounds(NamingManager.RMI);
                if( bounds != null ) {
                    rem = bounds.get(jndi);
                    // The name is also tried without its "ejb/" prefix, for example "ejb/Cart" as
                    // "Cart".
                    if( rem == null && jndi.startsWith("ejb/") )
                        rem = bounds.get(jndi.substring("ejb/".length()));
                }
            }
            if( rem == null && un.startsWith("iiop://") ) {
                bounds = namingManager.getBounds(NamingManager.COS);
                if( bounds != null ) {
                    rem = bounds.get(jndi);
                    if( rem == null && jndi.startsWith("ejb/") )
                        rem = bounds.get(jndi.substring("ejb/".length()));
                }
            }
            // Now try to get the URL and update the class loader
            if( rem != null )
                unresolved.set(i,DeployDescriptor.getClassPath(rem));
            else
                unresolved.set(i,null);
        }
        // Now update the class loader, it could be ejb stubs and therefore we have to rebind the stubs...
        boolean updated = rtjar.updateClassLoader();
        // Stubs are rebound only when the class loader actually changed, so that they come from
        // the updated loader.
        if(updated && rtjar instanceof RtEjbJar) {
            namingManager.unbindClientStubs((RtEjbJar)rtjar);
            namingManager.bindClientStubs((RtEjbJar)rtjar);
        }
    }
    /**
     * Performs a managed object unregistration to the deployed component manager.
     * @param targ the target component to unregister.
     */
    void unreg( ObjectName list, Object targ ) {
        var ue = new UpdateEvent(list, targ, UpdateEvent.REMOVED, null);
        if(traceDeploy())
            System.err.println("DeployedComponents.unreg "+ue);
        mObjectRegistration.updated(ue);
        if( targ instanceof RtJar ) {
            if(traceDeploy())
                System.err.println("\tunreg RtEjbJar");
            var it = ((RtJar)targ).rtServerObjects();
            while( it.hasNext() ) {
                RtServerObject rtso = (RtServerObject)it.next();
                rtso.resetMethods();
                String jndi = rtso.getJndiName();
                ServerPool pool = (ServerPool)poolManager.get(jndi);
                if( traceDeploy() )
                    System.err.println("\tunreg clean pool "+jndi+" pool:"+pool);
                if(pool != null) {
                    // Pools are kept and only have their expiration reset. The jar itself stays
                    // deployed.
                    pool.resetExpirationTime();
                    // Clear also the ready pools for the entity beans
                    var readyName = new StringBuffer("*ready*");
                    readyName.append(jndi);
                    pool = (ServerPool)poolManager.get(readyName.toString());
                    if( pool != null )
                        pool.resetExpirationTime();
                }
            }
        } else if( targ instanceof RtConnector ) {
            RtConnector con = (RtConnector)targ;
            Object mcf = con.getManagedConnectionFactory();
            var pool = (ServerConnectionPool)poolManager.get(mcf);
            if( pool != null )
                pool.resetExpirationTime();
        }
    }
    /**
     * Re-enables the JMS MDBs of a jar.
     * @param aon the application associated with it.
     * @param targ the target object to enable.
     * @exception Exception if the enabling went wrong.
     */
    void reEnableMDB(ObjectName aon, Object targ) throws Exception {
        if(traceDeploy())
            System.err.println("DeployedComponents.reEnableMDB");
        if( targ instanceof RtJar ) {
            var it = ((RtJar)targ).rtServerObjects();
            while( it.hasNext() ) {
                var rtso = (RtServerObject)it.next();
                // Only MDBs without a resource adapter are started here. Each failure is reported
                // as an event, and the remaining MDBs are still processed.
                if( (rtso instanceof RtMessageDriven) &&
                        ((RtMessageDriven)rtso).getResourceAdapter() == null )
                    try {
                    enableMDB((RtMessageDriven)rtso,manager.getLogWriter());
                } catch( Exception x ) {
                    var ue = new UpdateEvent(aon, rtso, UpdateEvent.FAILED, x);
                    mObjectRegistration.updated(ue);
                }
            }
        }
    }
    /**
     * Performs a managed object registration to the deployed component manager.
     * @param targ the target component to register.
     */
    void reg( ObjectName list, Object targ, boolean enable ) {
        var ue = new UpdateEvent(list, targ, UpdateEvent.CREATED, null);
        if(enable) {
            // A war keeps the caller's flag. Connectors and all other targets, which must be
            // RtJar, narrow it with their own auto-enable.
            if(targ instanceof RtConnector)
                enable = ((RtConnector)targ).getAutoEnable();
            else if(targ instanceof RtWar)
                enable = true;
            else
                enable = ((RtJar)targ).getAutoEnable();
        }
        if( !enable )
            ue.setState(StateManagement.STOPPED);
        if( traceDeploy() )
            System.err.println("DeployedComponents.register "+ue);
        mObjectRegistration.updated(ue);
    }
    /**
     * After the deployment of application, applies the webservices deployment if it is configured.
     * @param mods the deployed modules if some application has been deployed.
     */
    void publishWebservices(DeployedModules mods) {
        WebsvcsSrv webdep = configureWebsvcsSrv();
        // Without a web container there is no web service deployer, and nothing is published.
        if( webdep == null ) return;
        configLock.lock( LockMode.Write );
        manager.traceLock(LockMode.Write);
        DeployedObject[] configs = mods.getDeployedObject();
        for (int i = 0; i < configs.length; i++) {
            if( !("application".equals(configs[i].getType())) )
                continue;
            try {
                var jbea = new ZenvizoEa();
                jbea.setBusinessProcess(configs[i].getBusinessProcess());
                EnterpriseApplication[] ea = (EnterpriseApplication[])configs[i].getContent();
                jbea.setEnterpriseApplication(ea);
                webdep.deploy(jbea);
            } catch (Throwable th) {
                var logWriter = manager.getLogWriter();
                logRecord.fill("error", "manager.websvc-error");
                logRecord.addField("type", configs[i].getType());
                logRecord.addField("deployed-object", configs[i].getPath());
                logRecord.setError(th);
                logWriter.print(logRecord);
                logWriter.flush();
            }
        }
        try{
            configLock.unlock( LockMode.Write );
            manager.traceUnlock(LockMode.Write);
        } catch( LockNotHeldException x ) {}
        var sb = new StringBuffer(DeployDescriptor.zenvizoBase);
        sb.append("/conf/websvcs.undeploy");
        var undep = new File(sb.toString().replace('/',File.separatorChar));
        BufferedReader inp = null;
        ArrayList lines = new ArrayList();
        try {
            inp = new BufferedReader(new FileReader(undep));
            String line = null;
            try {
                while( (line=inp.readLine()) != null )
                    lines.add(line);
            } catch( IOException iox ) {
            }
        } catch( FileNotFoundException x ) {
        } finally {
            try {
                inp.close();
            } catch( Exception x ){}
        }
        int sz = lines.size();
        // A missing or empty undeploy file means there is nothing to report.
        if( sz == 0 )
            return;
        if(!logRecord.fill("start","adapter.ready"))
            return;
        var logWriter = manager.getLogWriter();
        logRecord.addField("type","webservices");
        logRecord.addField("URL",webdep.getAxisUrl());
        String metaInf = File.separator+"META-INF"+File.separator;
        String line = null;
        for( int i=0; i<sz; i++) {
            line = (String)lines.get(i);
            // Each undeploy line needs at least four whitespace-separated tokens: a file path, an
            // ignored token, the EJB name and a fourth token. The path, which may hold spaces, is
            // cut before its "/META-INF/" part.
            int mt = line.indexOf(metaInf);
            var st = new StringTokenizer(mt > 0 ? line.substring(line.indexOf(' ', mt)) : line);
            String ft = (mt > 0) ? line.substring(0,mt) : st.nextToken();
            st.nextToken();
            String ejb = st.nextToken();
            logRecord.addField("ejb",ft+"/"+ejb+" "+st.nextToken());

        }
        logWriter.print(logRecord);
        logWriter.flush();
    }
    /**
     * Configures the webservice deployer using the available information that can be extraced from the container.
     */
    WebsvcsSrv configureWebsvcsSrv() {
        // prepare the axis deployment
        if(manager.getWebContainer() == null)
            return null;
        var js  = manager.getZenvizoServer();
        var webdep = new WebsvcsSrv();
        var tc   = js.getTomcatConfig();
        int port  = tc.getHttpPort();
        var sb   = new StringBuffer("http://localhost:");
        sb.append(port);
        String axis = tc.getAxisContext();
        if( axis == null )
            axis = "/axis";
        else if( !axis.startsWith("/") )
            axis = "/"+axis;
        sb.append(axis);
        if( tc.getCatalinaManager() != null )
            webdep.setAxisClassLoader(((TomcatEmbedded) tc.getCatalinaManager()).getClassLoader(axis));
        if( !axis.endsWith("/") )
            sb.append('/');
        sb.append("services/");
        webdep.setAxisUrl(sb.toString());
        sb.append("AdminService");
        webdep.setAxisAdminUrl(sb.toString());
        axis = tc.getAxisPath();
        if( axis != null )
            webdep.setAxis(axis);
        URLParser parsed = null;
        try {
            parsed = new URLParser(manager.getUid("rmi"));
            parsed.setProtocol("jbrmi");
        } catch( Exception x ) {
        }
        String jndiUrl = parsed.toString();
        // The jbrmi URL is passed on without a trailing slash.
        if(jndiUrl.endsWith("/"))
            jndiUrl = jndiUrl.substring(0,jndiUrl.length()-1);
        webdep.setJndiUrl(jndiUrl);
        // The first member of the "system" group is used as the web services administrator. Its
        // password is decrypted when only the encrypted form is set.
        String[] sys = manager.getPrincipals().getGroup("system").getMember();
        var admin = manager.getPrincipals().getUser(sys[0]);
        String pass = admin.getPassword();
        if( pass == null && admin.getEncryptedPassword() != null )
            pass = admin.decrypt(admin.getEncryptedPassword());
        webdep.setServerAdmin(admin.getName(), pass);
        webdep.setDebug(manager.getServerTrace().isEnabled(ServerTrace.TRACE_WEBSRV));
        return webdep;
    }
    /**
     * Connects the client to the license server.
     */
    private void connectLicense() {
        String category = manager.getZenvizoServer().getLicenseCategory();
        if( category == null )
            category = "";
        LicenseConfig lc = manager.getZenvizoServer().getLicenseConfig();
        String url = null;
        if( lc != null ) {
            // With forceLocal, the manager's license server URL is tried first, then the
            // configured JNDI name. When only a license server is configured, the fallback is this
            // server's rmi uid followed by "zenvizo/LicenseServer".
            if( lc.getForceLocal() ) {
                url = manager.getLicenseServerUrl();
                if( url == null ) {
                    url = lc.getJndiName();
                    if( (url == null || url.length() == 0) && lc.getLicenseServer() != null )
                        url = manager.getUid("rmi")+"zenvizo/LicenseServer";
                }
            } else {
                url = lc.getJndiName();
                if( (url == null || url.length() == 0) && lc.getLicenseServer() != null ) {
                    url = manager.getUid("rmi")+"zenvizo/LicenseServer";
                }
            }
        }
        var logWriter = manager.getLogWriter();
        var logRecord = manager.getLogRecord();
        try {
            // The debug flag is taken from one bit of the server trace level.
            boolean debug = ((manager.getZenvizoServer().getTraceLevel() & 0x2000) > 0);
            if( url == null || url.length() == 0)
                licenseClient = new LicenseClientImpl(category,"srv.bpm",
                                                      10000,
                                                      debug);
            else
                licenseClient = new LicenseClientImpl(category,"srv.bpm",url,debug);
            // Connection failures are logged and not thrown, so the components are still built.
            licenseClient.connect();
        } catch( Throwable t ) {
            t.printStackTrace();
            if( logRecord.fill("error","security.process-license-error") ) {
                if( url != null &&!logRecord.addField("license-server",url) )
                    return;
                logRecord.addField("category",category);
                logWriter.print(logRecord);
                logWriter.flush();
            }
        }
    }
    /**
     * Requests a license for business enterprise application.
     * @return the license for this client.
     * @exception LicenseException Issued when that license can not be afforded.
     */
    String requestLicense() throws LicenseException {
        var l = licenseClient.request(5000);
        return l;
    }
    /**
     * Frees the license object in parameter.
     * @param lic the license to free.
     */
    void freeLicense(String lic) {
        if( lic == null )
            return;
        // Release failures are printed and not thrown, so application cleanup continues.
        try {
            licenseClient.free(lic);
        } catch( Throwable t ) {
            t.printStackTrace();
        }
    }
    /**
     * Determines if the enterprise application contains a published process dispatcher.
     * @param ea the enterprise application to test.
     * @return true if that application is a run time published process.
     */
    private boolean isRunTimeProcess(EnterpriseApplication ea) {
        try {
            // Only the first EJB of the first EJB jar is checked, and only its direct superclass.
            // Any exception, such as no jars or a class that cannot be loaded, gives false.
            RtEjbJar rtEjbJar = ea.getRtEjbJar()[0];
            RtEjb rtEjb = rtEjbJar.getRtEjb()[0];
            var session =  (Session)rtEjb.getServerObject();
            RtServerObject so = ea.getJndiRtServerObject(rtEjb.getJndiName());
            ClassLoader cl = so.getRtJar().getJar().getClassLoader();
            Class ejbClass = cl.loadClass(session.getEjbClass());
            Class superClass = ejbClass.getSuperclass();
            if( !"zenvizo.process.DispatcherRunTime".equals(superClass.getName()) )
                return false;
            return true;
        } catch( Exception e ) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Tells if the deployment trace is on or off.
     */
    private boolean traceDeploy() {
        var mgr = Manager.getInstance();
        DeploymentConfig dc = mgr.getZenvizoServer().getDeploymentConfig();
        // Without a deployment configuration, tracing is off.
        if( dc != null )
            return dc.getDebug();
        return false;
    }
}

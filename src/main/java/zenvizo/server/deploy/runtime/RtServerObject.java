/*
 * Holds the deployment runtime settings of one server object, meaning its JNDI name, tracing, pool
 * limits and timeouts, plus its arrays of EJB, local EJB, service, resource and resource
 * environment references. Once setServerObject and setRtJar have linked it to its parsed
 * ServerObject and owning RtJar, it answers transaction-attribute and permission questions from
 * that jar's assembly descriptor. It also keeps per-name client metadata and lazily creates an
 * EJBCreator. equals compares settings through canonical strings built from the reference arrays.
 * Those strings are cached on first use.
 */
package zenvizo.server.deploy.runtime;

import java.util.HashMap;

import javax.security.auth.Subject;

import zenvizo.server.AcpClientMetaData;
import zenvizo.server.deploy.AssemblyDescriptor;
import zenvizo.server.deploy.ContainerTransaction;
import zenvizo.server.deploy.EnvEntry;
import zenvizo.server.deploy.MethodPermission;
import zenvizo.server.deploy.ServerObject;
import zenvizo.server.resource.EJBCreator;
import zenvizo.tools.Generator;
import zenvizo.util.Directory;

public class RtServerObject extends NamedDescription {
    static final long serialVersionUID = -5033775541691104909L;

    String jndiName;
    String trace;
    boolean logData;
    boolean recoverable;
    boolean startOnBoot;
    int traceLevel;
    /**
     * These three start at -1 rather than 0 until a setter is called.
     */
    int persistence = -1;
    int waitTimeout = -1;
    int maxInstances = -1;
    EnvEntry[] envEntry;
    String envEntryString;

    RtEjbRef[] rtEjbRef;
    String rtEjbRefString;

    RtEjbLocalRef[] rtEjbLocalRef;
    String rtEjbLocalRefString;

    RtServiceRef[] rtServiceRef;
    String rtServiceRefString;

    RtResourceRef[] rtResourceRef;
    String rtResourceRefString;

    RtResourceEnvRef[] rtResourceEnvRef;
    String rtResourceEnvRefString;

    /**
     * The transient fields below are runtime links and caches that are not part of the serialized
     * settings.
     */
    public transient ServerObject serverObject;
    public transient RtJar rtJar;
    public transient HashMap transAttributes;
    public transient long creationTime;
    /**
     * Shared by all instances and created once when the class loads.
     */
    public static Generator generator;
    public transient Directory environment;
    public transient HashMap metaIn;
    public transient HashMap metaOut;
    public transient EJBCreator EJBCreator;
    transient boolean alreadyUsed;

    int jamWarningPoint;
    int inactivityTimeout;
    String alertCalendar;

    static {
         generator = new Generator("local");
    }

    public RtServerObject() {
        metaIn = new HashMap();
        metaOut = new HashMap();
        creationTime = System.currentTimeMillis();
        transAttributes = new HashMap();
    }

    /**
     * Unlike the other string setters, this one rejects null with IllegalArgumentException instead
     * of storing it.
     */
    public void setJndiName(String n) {
        try {
            jndiName = new String(n);
        } catch(NullPointerException x) {
        throw new IllegalArgumentException("jndiName is mandatory !");
        }
    }

    public String getJndiName() {
        return jndiName;
    }

    public void setRtEjbRef(RtEjbRef[]r) {
        rtEjbRef = r;
    }

    public RtEjbRef[] getRtEjbRef() {
        return rtEjbRef;
    }

    /**
     * The string is built on the first call and kept. setRtEjbRef does not clear it, so equals
     * keeps using the array as it was at that first call. The same holds for the other ...String
     * getters below.
     */
    String getRtEjbRefString() {
        if(rtEjbRef != null && rtEjbRefString == null) {
            rtEjbRefString = RtEjbRef.toString(rtEjbRef);
        }
        return rtEjbRefString;
    }

    /**
     * Linear search by reference name. It returns the first match, or null when the array is unset
     * or nothing matches.
     */
    public RtEjbRef getRtEjbRef(String name) {
        if(rtEjbRef != null) {
            for(int i=0; i<rtEjbRef.length; i++) {
                if(rtEjbRef[i].getEjbRefName().equals(name)) return rtEjbRef[i];
            }
        }
        return null;
    }

    public void setRtEjbLocalRef(RtEjbLocalRef[]r) {
        rtEjbLocalRef = r;
    }

    public RtEjbLocalRef[] getRtEjbLocalRef() {
        return rtEjbLocalRef;
    }

    String getRtEjbLocalRefString() {
        if(rtEjbLocalRef != null && rtEjbLocalRefString == null) {
            rtEjbLocalRefString = RtEjbLocalRef.toString(rtEjbLocalRef);
        }
        return rtEjbLocalRefString;
    }

    public RtEjbLocalRef getRtEjbLocalRef(String name) {
        if(rtEjbLocalRef != null) {
            for(int i=0; i<rtEjbLocalRef.length; i++) {
                if(rtEjbLocalRef[i].getEjbRefName().equals(name)) return rtEjbLocalRef[i];
            }
        }
        return null;
    }

    public void setRtResourceRef(RtResourceRef[]r) {
        rtResourceRef = r;
    }

    public RtResourceRef[] getRtResourceRef() {
        return rtResourceRef;
    }

    String getRtResourceRefString() {
        if(rtResourceRef != null && rtResourceRefString == null) {
            rtResourceRefString = RtResourceRef.toString(rtResourceRef);
        }
        return rtResourceRefString;
    }

    public RtResourceRef getRtResourceRef(String name) {
        if(rtResourceRef != null) {
            for(int i=0; i<rtResourceRef.length; i++) {
                if(rtResourceRef[i].getResRefName().equals(name)) return rtResourceRef[i];
            }
        }
        return null;
    }

    public void setRtServiceRef(RtServiceRef[]r) {
        rtServiceRef = r;
    }

    public RtServiceRef[] getRtServiceRef() {
        return rtServiceRef;
    }

    String getRtServiceRefString() {
        if(rtServiceRef != null && rtServiceRefString == null) {
            rtServiceRefString = RtServiceRef.toString(rtServiceRef);
        }
        return rtServiceRefString;
    }

    public RtServiceRef getRtServiceRef(String name) {
        if(rtServiceRef != null) {
            for(int i=0; i<rtServiceRef.length; i++) {
                if(rtServiceRef[i].getServiceRefName().equals(name)) return rtServiceRef[i];
            }
        }
        return null;
    }

    public void setRtResourceEnvRef(RtResourceEnvRef[]r) {
        rtResourceEnvRef = r;
    }

    public RtResourceEnvRef[] getRtResourceEnvRef() {
        return rtResourceEnvRef;
    }

    String getRtResourceEnvRefString() {
        if(rtResourceEnvRef != null && rtResourceEnvRefString == null) {
            rtResourceEnvRefString = RtResourceEnvRef.toString(rtResourceEnvRef);
        }
        return rtResourceEnvRefString;
    }

    public RtResourceEnvRef getRtResourceEnvRef(String name) {
        if(rtResourceEnvRef != null) {
            for(int i=0; i<rtResourceEnvRef.length; i++) {
                if(rtResourceEnvRef[i].getResourceEnvRefName().equals(name)) return rtResourceEnvRef[i];
            }
        }
        return null;
    }

    /**
     * A null argument is ignored and keeps the previous trace value.
     */
    public void setTrace(String d) {
        try {
            trace = new String(d);
        } catch(NullPointerException nex) {
        }
    }

    public String getTrace() {
        return trace;
    }

    public void setLogData(boolean how) {
        logData = how;
    }

    public boolean getLogData() {
        return logData;
    }

    public void setRecoverable(boolean how) {
        recoverable = how;
    }

    public boolean getRecoverable() {
        return recoverable;
    }

    public void setStartOnBoot(boolean how) {
        startOnBoot = how;
    }

    public boolean getStartOnBoot() {
        return startOnBoot;
    }

    public void setPersistence(int p) {
        persistence = p;
    }

    public int getPersistence() {
        return persistence;
    }

    public void setWaitTimeout(int p) {
        waitTimeout = p;
    }

    public int getWaitTimeout() {
        return waitTimeout;
    }

    public void setMaxInstances(int p) {
        maxInstances = p;
    }

    public int getMaxInstances() {
        return maxInstances;
    }

    public void setTraceLevel(int l) {
        traceLevel = l;
    }

    public int getTraceLevel() {
        return traceLevel;
    }

    public void setJamWarningPoint(int l) {
        jamWarningPoint = l;
    }

    public int getJamWarningPoint() {
        return jamWarningPoint;
    }

    public void setInactivityTimeout(int l) {
        inactivityTimeout = l;
    }

    public int getInactivityTimeout() {
        return inactivityTimeout;
    }

    /**
     * Merges the server object's default env entries into this object's own, and this object's own
     * entries win on name clashes. Example: defaults {A=1,B=2}, own {B=3} gives {A=1,B=3}. With no
     * own entries, the defaults array is taken as is. The merged order follows HashMap iteration,
     * and envEntryString is not rebuilt here. so must not be null.
     */
    public void setServerObject(ServerObject so) {
        serverObject = so;

        if(envEntry == null) {
            envEntry = so.getEnvEntry();
            return;
        }

        if(so.getEnvEntry() == null) {
            return; // no other default environment variable defined
        }

        int i=0;
        HashMap merged = new HashMap();
        EnvEntry[] defEnv = so.getEnvEntry();

        for(i=0; i<defEnv.length; i++) {
            merged.put(defEnv[i].getEnvEntryName(), defEnv[i]);
        }

        for(i=0; i<envEntry.length; i++) {
            merged.put(envEntry[i].getEnvEntryName(), envEntry[i]);
        }

        // toArray reuses the existing envEntry array when the merged set fits in it, or else
        // allocates a new one.
        envEntry = (EnvEntry[])merged.values().toArray(envEntry);
    }

    public ServerObject getServerObject() {
        return serverObject;
    }

    public void setRtJar(RtJar r) {
        rtJar = r;
    }

    public RtJar getRtJar() {
        return rtJar;
    }

    /**
     * The string form is kept so that equals compares env entries by text.
     */
    public void setEnvEntry(EnvEntry[] a) {
        envEntry = a;
        envEntryString = EnvEntry.toString(a);
    }

    public EnvEntry[] getEnvEntry() {
        return envEntry;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public synchronized void setEnvironment(Directory c) {
        environment = c;
    }

    public synchronized Directory getEnvironment() {
        return environment;
    }

    /**
     * The metadata maps are recreated when they are null. All four accessors are synchronized on
     * this object.
     */
    public synchronized void putMetaIn(String name, AcpClientMetaData m) {
        if(metaIn == null) metaIn = new HashMap();
        metaIn.put(name, m);
    }

    public synchronized AcpClientMetaData getMetaIn(String name) {
        if(metaIn == null) metaIn = new HashMap();
        return (AcpClientMetaData)metaIn.get(name);
    }

    public synchronized void putMetaOut(String name, AcpClientMetaData m) {
        if(metaOut == null) metaOut = new HashMap();
        metaOut.put(name, m);
    }

    public synchronized AcpClientMetaData getMetaOut(String name) {
        if(metaOut == null) metaOut = new HashMap();
        return (AcpClientMetaData)metaOut.get(name);
    }

    /**
     * Results are cached per method name. A method with no attribute caches "" so that the
     * descriptor is not searched again. serverObject and its jar must be set, because the
     * descriptor is read even when the answer is already cached.
     */
    public synchronized String getTransAttribute(String method) {
        if(transAttributes == null) transAttributes = new HashMap();
        String ta = (String)transAttributes.get(method);
        AssemblyDescriptor ad = serverObject.getJar().getAssemblyDescriptor();

        if(ta != null) return ta; // already calculated

        if(ad != null) {
            ContainerTransaction[]ctx = ad.getContainerTransaction();
            if(ctx != null) {
                String sn = serverObject.getName();

                // The first container transaction that gives a non-null attribute for this server
                // object and method decides the result.
                for(int i=0; i<ctx.length; i++) {
                        // <container-transaction><method>
                    ta = ctx[i].getTransAttribute(sn, method);
                    if(ta != null) {
                        transAttributes.put(method, ta);
                        return ta;
                    }
                }
            }
        }

        transAttributes.put(method, ""); // no trans attribute defined
        return "";
    }

    /**
     * Roles come from rtJar's enterprise application, so setRtJar must have been called.
     */
    public boolean checkPermission(String method, Subject s) {
        String[] role = rtJar.getEnterpriseApplication().getRole(s);
        return checkPermission(method, role);
    }

    /**
     * Grants access if any role passes. The role "public" passes only through an explicit method
     * permission, and when there are no method permissions it returns false at once without
     * checking the remaining roles. Any other role must be a declared security role, and with no
     * method permissions at all it gets full access. Example: ["admin"] declared with mp null
     * gives true, and ["public"] with mp null gives false. A null role array gives false.
     */
    public boolean checkPermission(String method, String[] role) {
        try {
            if(role == null) return false;

            AssemblyDescriptor ad = serverObject.getJar().getAssemblyDescriptor();
            MethodPermission[] mp = ad.getMethodPermission();
            String soName = serverObject.getName();

            for(int i=0; i<role.length; i++) {
                if(role[i].equals("public")) {
                    // is the server object accessible for that role (using method name) ?
                    if(mp == null) return false;
                    for(int k=0; k<mp.length; k++) {
                        if(mp[k].checkPermission(soName, method, role[i])) return true;
                    }
                } else {
                    // first check if the role is defined in assembly-descriptor
                    if(ad.hasSecurityRole(role[i])) {
                        // is the server object accessible for that role (using method name) ?
                        if(mp == null) return true;     // but no method permission defined => all access
                        for(int k=0; k<mp.length; k++) {
                            if(mp[k].checkPermission(soName, method, role[i])) return true;
                        }
                    }
                }
            }
            return false;
        } catch(RuntimeException x) {
            x.printStackTrace();
        throw x;
        }
    }

    /**
     * The class is loaded by name through the jar's own class loader. On any failure the trace is
     * printed, null is returned, and the next call tries again.
     */
    public synchronized EJBCreator getEJBCreator() {
        if(EJBCreator == null) {
            try {
                ClassLoader cl = getServerObject().getJar().getClassLoader();
                Class cc = cl.loadClass("zenvizo.server.resource.EJBCreator");
                EJBCreator = (EJBCreator)cc.newInstance();
            } catch(Exception x) {
                x.printStackTrace();
            }
        }

        return EJBCreator;
    }

    /**
     * Only the environment link and the metadata maps are reset. Settings, references and the
     * server object link are kept.
     */
    public synchronized void clear() {
        environment = null; // cut the reference

        if(metaIn == null) metaIn = new HashMap();
        else metaIn.clear();

        if(metaOut == null) metaOut = new HashMap();
        else metaOut.clear();
    }

    /**
     * Compares settings and canonical reference strings. recoverable, startOnBoot, alertCalendar,
     * creationTime and transient links are not compared. Calling this builds and caches the
     * reference strings on both objects.
     */
    public boolean equals(Object o) {
        if(!(o instanceof RtServerObject)) return false;

        RtServerObject rt = (RtServerObject) o;
        if(!jndiName.equals(rt.getJndiName())) return false;
        if(traceLevel != rt.getTraceLevel()) return false;
        if(logData != rt.getLogData()) return false;
        if(trace == null ? rt.getTrace() != null : !trace.equals(rt.getTrace()))
           return false;
        if(persistence != rt.getPersistence()) return false;
        if(waitTimeout != rt.getWaitTimeout()) return false;
        if(maxInstances != rt.getMaxInstances()) return false;

        if(jamWarningPoint != rt.getJamWarningPoint()) return false;
        if(inactivityTimeout != rt.getInactivityTimeout()) return false;

        if(envEntryString == null ?
           rt.envEntryString != null : !envEntryString.equals(rt.envEntryString))
           return false;

        if(getRtEjbRefString() == null ?
           rt.getRtEjbRefString() != null : !getRtEjbRefString().equals(rt.getRtEjbRefString()))
           return false;

        if(getRtEjbLocalRefString() == null ?
           rt.getRtEjbLocalRefString() != null : !getRtEjbLocalRefString().equals(rt.getRtEjbLocalRefString()))
           return false;

        if(getRtResourceRefString() == null ?
           rt.getRtResourceRefString() != null : !getRtResourceRefString().equals(rt.getRtResourceRefString()))
           return false;

        if(getRtServiceRefString() == null ?
           rt.getRtServiceRefString() != null : !getRtServiceRefString().equals(rt.getRtServiceRefString()))
           return false;

        if(getRtResourceEnvRefString() == null ?
           rt.getRtResourceEnvRefString() != null : !getRtResourceEnvRefString().equals(rt.getRtResourceEnvRefString()))
           return false;

        return true;   
    }

    public synchronized void resetMethods() {
           serverObject.resetMethods();
    }

    /**
     * After this call, getTransAttribute, checkPermission and getEJBCreator can no longer reach
     * the jar until it is linked again.
     */
    public void unlink() {
        rtJar = null;
        serverObject = null;
        
    }

    protected void finalize() throws Throwable {
    }
        
        
    /**
     * Transient flag, so it is not kept across serialization.
     */
    public void setAlreadyUsed(boolean b) {
        alreadyUsed = b;
    }

    public boolean getAlreadyUsed() {
         return   alreadyUsed;
    }
    
    public String getAlertCalendar() {
        return alertCalendar;
    }

    public void setAlertCalendar(String alertCalendar) {
        this.alertCalendar = alertCalendar;
    }
}

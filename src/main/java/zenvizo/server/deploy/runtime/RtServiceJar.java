/*
 * Runtime form of a service jar. It loads the jar's service descriptor, binds each RtService to
 * its parsed ServerObject, and registers every service by JNDI name with the enterprise
 * application and this jar's serverObjects map. unlink takes these links apart again in the
 * reverse direction.
 */
package zenvizo.server.deploy.runtime;

import java.util.ArrayList;

import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.server.deploy.ServerObject;
import zenvizo.server.deploy.ServiceJar;

public class RtServiceJar extends RtJar {
    static final long serialVersionUID =  4773923904901358572L;

    RtService[] rtService;
    public transient ServiceJar serviceJar;

    public void setRtService(RtService[] e) {
        rtService = e;
    }

    public RtService[] getRtService() {
        return rtService;
    }

    /**
     * Returns the first service whose name matches, or null if none does. rtService must be set.
     */
    public RtServerObject getRtServerObject(String serviceName) {
        for(int i=0; i<rtService.length; i++){
            if(serviceName.equals(rtService[i].getServiceName())) {
                return rtService[i];
            }
        }
        return null;
    }

    /**
     * The parsed descriptor is kept in the inherited jar field, and getServiceJar reads it from
     * there. lastModified is only read from the descriptor when it is not already positive. Each
     * service is linked to its ServerObject and this jar, and is then registered under its JNDI
     * name, so setRtService and the enterprise application must be set first.
     */
    public void loadServiceJar() throws Exception {
        ServiceJar serviceJar = (ServiceJar)DeployDescriptor.load(jarContainer, getName(),
                                                                    "service-jar.xml");
        if(lastModified <= 0)
            lastModified = DeployDescriptor.lastModified(getName(),
                                                     "service-jar.xml");
        loadTime = System.currentTimeMillis();
        jar = serviceJar;
        for(int i=0; i<rtService.length; i++) {
            ServerObject srv = serviceJar.getService(rtService[i].getServiceName());
            rtService[i].setServerObject(srv);
            rtService[i].setRtJar(this);
            srv.setJar(serviceJar);
            enterpriseApplication.putRtServerObject(rtService[i].getJndiName(), rtService[i]);
            serverObjects.put(rtService[i].getJndiName(), rtService[i]);
        }
    }

    public ServiceJar getServiceJar() {
        return (ServiceJar) jar;
    }

    // collects the service refs of all services of this jar
    RtServiceRef[] getRtServiceRef() {
        // Gathers every service's references in service order. It returns null rather than an
        // empty array when there are none.
        ArrayList lst = new ArrayList();
        if(rtService == null) return null;

        for(int i=0; i<rtService.length; i++) {
            RtServiceRef[] rr = rtService[i].getRtServiceRef();
            if(rr != null) {
                for(int j=0; j<rr.length; j++) {
                    lst.add(rr[j]);
                }
            }
        }

        if(lst.size() == 0) return null;
        return (RtServiceRef[])lst.toArray(new RtServiceRef[0]);
    }

    /**
     * Unlinks each service, then drops this jar's links and unlinks the parsed service jar, which
     * needs loadServiceJar to have run.
     */
    public void unlink() {
            for(int i=0; i<rtService.length; i++) {
                rtService[i].unlink();
                rtService[i] = null;
            }
            rtService = null;
            enterpriseApplication = null;
            ((ServiceJar)jar).unlink();
            jar = null;
    }

    /**
     * Services are compared pairwise in array order, so the same services in a different order are
     * not equal. The inherited comparison runs after that.
     */
    public boolean equals(Object o) {
        if(o == null || !(o instanceof RtServiceJar)) return false;
        RtServiceJar rtj = (RtServiceJar) o;

        RtService[] rts = rtj.getRtService();
        if(rtService.length != rts.length) return false;
        for(int i=0; i<rtService.length; i++) {
            if(!rtService[i].equals(rts[i])) return false;
        }

        if(!super.equals(o)) return false;

        return true;
    }
}

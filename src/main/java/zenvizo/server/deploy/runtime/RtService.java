/*
 * A runtime server object for a service that adds a mandatory service name, which is also part of
 * equality.
 */
package zenvizo.server.deploy.runtime;

public class RtService extends RtServerObject {
    static final long serialVersionUID = -1386113632783478720L;

    String serviceName;

    public void setServiceName(String n) {
        try {
            serviceName = new String(n);
        } catch(NullPointerException x) {
            throw new IllegalArgumentException("serviceName is mandatory !");
        }
    }

    public String getServiceName() {
        return serviceName;
    }

    /**
     * Service names must match before the inherited settings comparison runs.
     */
    public boolean equals(Object o) {
        if(o == null || !(o instanceof RtService)) return false;
        RtService rt = (RtService) o;
        if(!serviceName.equals(rt.getServiceName())) return false;
        return super.equals(rt);
    }
}

/*
 * Jar that holds the service nodes. setService installs the array and points each service back at
 * this jar; unlink clears those links and drops the inherited class loader.
 */
package zenvizo.server.deploy;

public class ServiceJar
extends Jar {
	static final long serialVersionUID = -5104285040686962340L;
    Service[] service;
	
	public void setService(Service[] services) {
		service = services;
		for (int i=0; i<service.length; i++) {
			service[i].setJar(this);
		}
	}
	
	public Service[] getService() {
		return service;
	}
	
	/**
	 * Returns the first service whose name equals name, or null if none matches; setService must
	 * have been called first.
	 */
	public Service getService(String name) {
		for (int i=0; i<service.length; i++) {
			if (service[i].getServiceName().equals(name)) {
				return service[i];
			}
		}
		return null;
	}

    public void unlink() {
        for (int i=0; i<service.length; i++) {
            service[i].unlink();
        }
        classLoader = null;
    }	
}

package zenvizo.server.deploy.runtime;

import zenvizo.server.deploy.ServiceRef;

/** 
 * The ServiceResource describes reference to a service.
 */
public class ServiceResource extends NamedDescription {
    /**
     * Setters here store null for a null argument and a distinct String instance otherwise.
     */
    static final long serialVersionUID = 3637484080981852851L;
    /** id of the service resource */
    String name;
    /** The url of the wsdl file we have to access. */
    String wsdlUrl;
    
    /** The jndi-name of the service */
    String jndiName;
    /** The service location class used to look up the service (optional). */
    String serviceLocatorClass;
    /** For service-ref where a web service or ejb is the backend */
	ServiceRef serviceRef;

    public void setWsdlUrl(String n) {
        try { wsdlUrl = new String(n);
        } catch (NullPointerException x) {
            wsdlUrl = null; }
    }
    public String getWsdlUrl() { return wsdlUrl; }

    public void setJndiName(String n) {
        try { jndiName = new String(n);
        } catch (NullPointerException x) {
            jndiName = null; }
    }
    public String getJndiName() { return jndiName; }

    public void setName(String n) {
        try { name = new String(n);
        } catch (NullPointerException x) {
            name = null; }
    }
    public String getName() { return name; }

    public void setServiceLocatorClass(String n) {
        try { serviceLocatorClass = new String(n);
        } catch (NullPointerException x) {
            serviceLocatorClass = null; }
    }
    public String getServiceLocatorClass() { return serviceLocatorClass; }

    public void setServiceRef(ServiceRef ref) {
    	serviceRef = ref;
    }
    public ServiceRef getServiceRef() {
    	return serviceRef;
    }
    /** Clone this instance and return. */
    public Object clone() {
        // Besides its own fields, the copy takes over the inherited description, moduleId and
        // timestamp.
        ServiceResource sr = new ServiceResource();
        sr.setDescription(getDescription());
        sr.setJndiName(getJndiName());
        sr.setModuleId(getModuleId());
        sr.setName(getName());
        sr.setServiceLocatorClass(getServiceLocatorClass());
        // serviceRef is cloned rather than assigned directly. A null ref stays null.
        if (getServiceRef() != null)
        	sr.setServiceRef((ServiceRef)getServiceRef().clone());
        sr.setTimestamp(getTimestamp());
        sr.setWsdlUrl(getWsdlUrl());
        return sr;
    }
}

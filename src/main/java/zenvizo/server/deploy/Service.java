/*
 * Deployment node for a service. On top of the shared ServerObject fields it keeps a service name,
 * an implementing class and a transaction type, reports the service name as its node name, and
 * renders itself through JavaXML in toString.
 */
package zenvizo.server.deploy;

import zenvizo.convert.JavaXML;

public class Service extends ServerObject {

  static final long serialVersionUID = 2116177196181555328L;
  
    String serviceName;
    String serviceClass;
	
	public static final String[] txTypes = { "Bean", "Container" };
	
	/**
	 * Stays Container until setTransactionType picks another entry of txTypes.
	 */
	String transactionType=txTypes[1]; // "Container" is default
	
    /**
     * A null name is ignored and the previous value is kept; setServiceClass follows the same
     * rule.
     */
    public void setServiceName(String name) {
        try {
            serviceName = new String(name);
        } catch (NullPointerException nex) {}
    }
    
    public String getServiceName() {
        return serviceName;
    }
    
    public void setServiceClass(String className) {
        try {
            serviceClass = new String(className);
        } catch (NullPointerException nex) {}
    }
    
    public String getServiceClass() {
        return serviceClass;
    }
	
	public String toString() {
		JavaXML conv = new JavaXML();
		return (String) conv.convert(this);
	}
	
	public String getName() {
		return serviceName;
	}
    
    public void resetMethods() {
    }
	
	/**
	 * The match is exact and case-sensitive. Any other value, null included, throws
	 * IllegalArgumentException carrying the rejected value and leaves the stored type unchanged.
	 */
	public void setTransactionType(String type) {
		for (int i=0; i<txTypes.length; i++) {
			if (txTypes[i].equals(type)) {
				transactionType=txTypes[i];
				return;
			}
		}
		throw new IllegalArgumentException(type);
	}
	
	public String getTransactionType() {
		return transactionType;
	}
}

/*
 * Session bean node that adds a session type, a transaction type and a service endpoint to the
 * bean fields. It keeps a transient stateless flag in step with the session type. clone builds a
 * copy, and forceSpecVersion converts the session's own 2.1 field before passing the rest of the
 * conversion to ServerObject.
 */
package zenvizo.server.deploy;

public class Session
extends Bean {
	static final long serialVersionUID = -5650961279525060519L;
	public static final String[] stTypes = { "Stateful", "Stateless" };
	public static final String[] txTypes = { "Bean", "Container" };
	
    String serviceEndpoint;
	/**
	 * Defaults to Stateful; setSessionType changes it and the stateless flag together.
	 */
	String sesionType = stTypes[0]; // "Stateful" is default
	String transactionType=txTypes[1]; // "Container" is default
	/**
	 * Both flags are transient and come back false after deserialization, so stateless must be
	 * rebuilt from sesionType, which isStateless does.
	 */
	public transient boolean stateless=false;
    transient boolean stateComputed = false;

	/**
	 * Exact, case-sensitive match against stTypes. Stateless sets the flag true and Stateful sets
	 * it false; anything else, null included, throws IllegalArgumentException and leaves both
	 * fields unchanged.
	 */
	public void setSessionType(String type) {
		for (int i=0; i<stTypes.length; i++) {
			if (stTypes[i].equals(type)) {
				sesionType=stTypes[i];
				if ("Stateless".equals(sesionType)) {
					stateless = true;
				} else {
                    stateless = false;
                }
				return;
			}
		}
		throw new IllegalArgumentException(type);
	}
	
	public String getSessionType() {
		return sesionType;
	}
	
    public boolean isStateless() {
        // While stateComputed is false the flag is derived again on every call, so a deserialized
        // Stateless session still returns true.
        if (!stateComputed) {
            stateless = "Stateless".equals(sesionType);
        }
        return stateless;
    }

	public void setServiceEndpoint(String endpoint) {
		this.serviceEndpoint=endpoint;
	}
	public String getServiceEndpoint() {
		return serviceEndpoint;
	}

	/**
	 * Same rule as setSessionType: only Bean or Container is accepted, and anything else throws
	 * IllegalArgumentException.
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

 	public Object clone() {
 		// Builds a new Session through setters. Each reference array is rebuilt at the same length
 		// with cloned entries, null slots stay null, and a null array stays unset. Calling
 		// setSessionType also rebuilds the copy's stateless flag.
 		Session obj = new Session();
 		
 		obj.setDescription(getDescription());
 		obj.setDisplayName(getDisplayName());
 		obj.setSmallIcon(getSmallIcon());
 		obj.setLargeIcon(getLargeIcon());
 		if(envEntry != null) {
 			int n = envEntry.length;
 			EnvEntry[] o = new EnvEntry[n];
 			for(int i=0; i<n; i++){
 				if (envEntry[i]!=null){
 					o[i] = (EnvEntry)envEntry[i].clone();
 				} else {
 					o[i] = null;
 				}
 			}
 			obj.setEnvEntry(o);
 		}
 		if(ejbRef != null) {
 			int n = ejbRef.length;
 			EjbRef[] o = new EjbRef[n];
 			for(int i=0; i<n; i++){
 				if(ejbRef[i]!=null) {
 					o[i] = (EjbRef)ejbRef[i].clone();
 				} else {
 					o[i] = null;
 				}
 			}
 			obj.setEjbRef(o);
 		}
 		if(ejbLocalRef != null) {
 			int n = ejbLocalRef.length;
 			EjbLocalRef[] o = new EjbLocalRef[n];
 			for(int i=0; i<n; i++){
 				if(ejbLocalRef[i]!=null) {
 					o[i] = (EjbLocalRef)ejbLocalRef[i].clone();
 				} else {
 					o[i] = null;
 				}
 			}
 			obj.setEjbLocalRef(o);
 		}
 		if(resourceRef != null) {
 			int n = resourceRef.length;
 			ResourceRef[] o = new ResourceRef[n];
 			for(int i=0; i<n; i++){
 				if(resourceRef[i]!=null) {
 					o[i] = (ResourceRef)resourceRef[i].clone();
 				} else {
 					o[i] = null;
 				}
 			}
 			obj.setResourceRef(o);
 		}
 		if(resourceEnvRef != null) {
 			int n = resourceEnvRef.length;
 			ResourceEnvRef[] o = new ResourceEnvRef[n];
 			for(int i=0; i<n; i++){
 				if(resourceEnvRef[i]!=null) {
 					o[i] = (ResourceEnvRef)resourceEnvRef[i].clone();
 				} else {
 					o[i] = null;
 				}
 			}
 			obj.setResourceEnvRef(o);
 		}
 		
 		if (securityRoleRef != null) {
 			int n = securityRoleRef.length;
 			SecurityRoleRef[] o = new SecurityRoleRef[n];
 			for(int i=0; i<n; i++){
 				if(securityRoleRef[i]!=null) {
 					o[i] = (SecurityRoleRef)securityRoleRef[i].clone();
 				} else {
 					o[i] = null;
 				}
 			}
 			obj.setSecurityRoleRef(o);
 		}
 		if (getSecurityIdentity() != null) {
            obj.setSecurityIdentity((SecurityIdentity)getSecurityIdentity().clone());
        }
 		
 		obj.setEjbName(getEjbName()); 	
 		obj.setEjbClass(getEjbClass());
 		obj.setHome(getHome());  	
 		obj.setRemote(getRemote());
 		obj.setLocalHome(getLocalHome());
 		obj.setLocal(getLocal()); 	
 		/* from Session */
 		obj.setSessionType(getSessionType());
 		obj.setTransactionType(getTransactionType());
       // v 2.1 elements
 		obj.setServiceEndpoint(getServiceEndpoint());
 		// Message-destination refs belong to the 2.1 format and are cloned one element at a time.
 		if (messageDestinationRef != null) {
 			int n = messageDestinationRef.length;
 			MessageDestinationRef[] mdr = new MessageDestinationRef[n];
 			for(int i=0; i<n; i++){
 				mdr[i] = (MessageDestinationRef)messageDestinationRef[i].clone();
 			}
 			obj.setMessageDestinationRef(mdr);
 		}
 		return obj;
    } 
    
    /**
     * Going from 2.1 to 2.0 clears serviceEndpoint and sets changed. Every call then runs
     * ServerObject.forceSpecVersion for the icon and reference conversion.
     */
    public boolean forceSpecVersion(String specVersion, String targetVersion) {
        boolean changed=false;
        if ("2.1".equals(targetVersion) && !("2.1".equals(specVersion))) {
            if ("2.0".equals(specVersion)) {
            }
        } else if ("2.0".equals(targetVersion) && !"2.0".equals(specVersion)) {
            if ("2.1".equals(specVersion)) {
               serviceEndpoint=null;
                changed=true;
            }
        }
        super.forceSpecVersion(specVersion, targetVersion);
        return changed;
    } 
}

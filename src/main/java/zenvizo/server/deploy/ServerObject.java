/*
 * Holds the data every node of the deployment-descriptor tree shares: display name, icons, arrays
 * of environment, EJB, resource, message-destination, service and security-role references, a
 * security identity, and a transient link to the owning Jar. Subclasses supply getName and
 * resetMethods. The signature method turns a reflected method into a printable signature string.
 * forceSpecVersion rewrites the icon and reference fields in place when a descriptor moves between
 * spec versions 2.0 and 2.1. unlink drops the Jar link so the tree stops pointing back at its
 * container.
 */
package zenvizo.server.deploy;

import java.lang.reflect.Method;

import zenvizo.server.deploy.runtime.NamedDescription;

// base class for tree built from deployment descriptors
public abstract class ServerObject
extends NamedDescription {
	/**
	 * Fixed stream identifier: changing it makes trees that were already serialized fail to
	 * deserialize.
	 */
	static final long serialVersionUID = -4338010932932219126L;
    String displayName;
    Icon icon;
	/**
	 * smallIcon and largeIcon are the loose 2.0-style icon paths; forceSpecVersion folds them into
	 * icon for 2.1.
	 */
	String smallIcon; 
	String largeIcon; 
    EnvEntry[] envEntry;
    EjbRef[] ejbRef;
    EjbLocalRef[] ejbLocalRef;
    ResourceRef[] resourceRef;
    ResourceEnvRef[] resourceEnvRef;
	MessageDestinationRef[] messageDestinationRef;
	ServiceRef[] serviceRef;
    SecurityRoleRef[] securityRoleRef; 
    SecurityIdentity securityIdentity;

    // not serialized
    public transient Jar jar;
    

    /**
     * Stores a fresh copy of the name. A null argument throws inside new String and the exception
     * is swallowed, so null keeps the current value instead of clearing it.
     */
    public void setDisplayName(String name) {
        try {
            displayName = new String(name);
        } catch (NullPointerException nx) {}
    }
    
    public String getDisplayName() {
        return displayName;
    }
	
	public void setIcon(Icon icon) {
		this.icon = icon;
	}
	
	public Icon getIcon() {
		return icon;
	}
    
    /**
     * Same null rule as setDisplayName: null keeps the previous small icon path.
     */
    public void setSmallIcon(String name) {
        try {
            smallIcon = new String(name);
        } catch (NullPointerException nx) {}
    }
	
    public String getSmallIcon() {
        return smallIcon;
    }
    
    /**
     * Same null rule: null keeps the previous large icon path.
     */
    public void setLargeIcon(String name) {
        try {
            largeIcon = new String(name);
        } catch (NullPointerException nx) {}
    }	
	
    public String getLargeIcon() {
        return largeIcon;
    }
    
    public void setEnvEntry(EnvEntry[] entries) {
        envEntry = entries;
    }

    public EnvEntry[] getEnvEntry() {
        return envEntry;
    }
    
    public void setEjbRef(EjbRef[] refs) {
        ejbRef = refs;
    }
    
    public EjbRef[] getEjbRef() {
        return ejbRef;
    }
    
    public void setEjbLocalRef(EjbLocalRef[] refs) {
        ejbLocalRef = refs;
    }
    
    public EjbLocalRef[] getEjbLocalRef() {
        return ejbLocalRef;
    }
    
    public void setResourceRef(ResourceRef[] refs) {
        resourceRef = refs;
    }
    
    public ResourceRef[] getResourceRef() {
        return resourceRef;
    }
    
    public void setResourceEnvRef(ResourceEnvRef[] refs) {
        resourceEnvRef = refs;
    }
    
    public ResourceEnvRef[] getResourceEnvRef() {
        return resourceEnvRef;
    }
	
	public void setMessageDestinationRef(MessageDestinationRef[] refs) {
		messageDestinationRef = refs;
	}
	
	public MessageDestinationRef[] getMessageDestinationRef() {
		return messageDestinationRef;
	}
	
	public void setServiceRef(ServiceRef[] refs) {
		serviceRef = refs;
	}
	
	public ServiceRef[] getServiceRef() {
		return serviceRef;
	}
    
    public void setSecurityRoleRef(SecurityRoleRef[] refs) {
        securityRoleRef = refs;
    }
    
    public SecurityRoleRef[] getSecurityRoleRef() {
        return securityRoleRef;
    }

    public void setSecurityIdentity(SecurityIdentity si) {
        securityIdentity = si;
    }
    
    public SecurityIdentity getSecurityIdentity() {
        return securityIdentity;
    }
    
    /**
     * The jar field is transient, so after deserialization it stays null until it is set again
     * here; ServiceJar.setService calls this for each service.
     */
    public void setJar(Jar jar) {
        this.jar = jar;
    }
    
    public Jar getJar() {
        return jar;
    }
    
    // return null if not found or not allocated
    public String getResourceType(String resName) {
        // Linear scan that returns the type of the first resource-ref whose name equals resName.
        // Any exception, such as a null resourceRef array, a null entry or a null resName, ends
        // the lookup with null, so null means absent or not computable.
        try {
            for (int i=0; i<resourceRef.length; i++) {
                if (resName.equals(resourceRef[i].getResRefName())) {
                    return resourceRef[i].getResType();
                }
            }
            return null;
        } catch (Exception x) {
            // resourceRef is null
            return null;
        }
    }

    /**
     * Each concrete node supplies its identifying name here; Service returns its service name.
     */
    public abstract String getName();
    public abstract void resetMethods();
    
    // create a correct signature
    String signature(Method method) {
        // Builds name(type,type) with no spaces, so a method foo(int, String[][]) gives
        // foo(int,java.lang.String[][]).
        StringBuffer sign = new StringBuffer(method.getName());
        sign.append('(');
        Class[] pars = method.getParameterTypes();
        for (int i=0; i<pars.length; i++) {
            if (i>0) {
                sign.append(',');
            }
            // arrays need to be spelled out
            Class par=pars[i];
            // Class.getName would print an array as a JVM descriptor such as [[Ljava.lang.String;.
            // The loop peels off each array level and counts the levels in j, and the next loop
            // adds back one [] per level.
            int j=0;
            while (par.isArray()) {
                par = par.getComponentType();
                j++;
            }
            sign.append(par.getName());
            for (int k=0; k<j; k++) {
                sign.append("[]");
            }
        }
        sign.append(')');
        return sign.toString();
    }
    
    public void unlink() {
        // Drops the back-reference to the container; ServiceJar.unlink calls this on each service.
        jar = null;
    }
    
 	public boolean forceSpecVersion(String specVersion, String targetVersion) {
 		// Stays false unless a field is rewritten. Version pairs other than 2.0 to 2.1 and 2.1 to
 		// 2.0 leave the object untouched and return false.
 		boolean changed=false;
 		if ("2.1".equals(targetVersion) && !"2.1".equals(specVersion)) {
 			if ("2.0".equals(specVersion)) {
 				// Both loose icon paths go into one new Icon and are then cleared, so the 2.1 form
 				// carries icons only in the icon field.
 				if (smallIcon!=null || largeIcon!=null) {
 					icon=new Icon();
 					icon.setSmallIcon(smallIcon);
 					icon.setLargeIcon(largeIcon);
 					smallIcon=null;
 					largeIcon=null;
 					changed=true;
 				}
                // change resourceEnvRef to MDR
 				if (resourceEnvRef!=null) {
 					// Each resource-env-ref becomes a message-destination-ref with the same name
 					// and type and the usage ConsumesProduces. The new array replaces any existing
 					// messageDestinationRef and resourceEnvRef is then cleared; two
 					// resource-env-refs give a two-entry array.
 					messageDestinationRef=new MessageDestinationRef[resourceEnvRef.length];
 					for (int i=0; i<resourceEnvRef.length; i++) {
 						messageDestinationRef[i]=new MessageDestinationRef();
 						messageDestinationRef[i].setMessageDestinationRefName(resourceEnvRef[i].getResourceEnvRefName());
 						messageDestinationRef[i].setMessageDestinationType(resourceEnvRef[i].getResourceEnvRefType());
 						messageDestinationRef[i].setMessageDestinationUsage("ConsumesProduces");
 					}
                   changed=true;
                   resourceEnvRef=null;
                  }
 			}
 		} else if ("2.0".equals(targetVersion) && !"2.0".equals(specVersion) && "2.1".equals(specVersion)) {
			// The reverse path unpacks icon back into the loose small and large paths and clears
			// icon.
			if (icon!=null) {
				smallIcon=icon.getSmallIcon();
				largeIcon=icon.getLargeIcon();
				icon=null;
				changed=true;
			}
			 // change MDR to resourceEnvRef
 			if (messageDestinationRef!=null) {
 				// Only name and type are carried over, so usage is lost. The converted
 				// entries are appended to any existing resourceEnvRef array.
 				int offset=(resourceEnvRef==null) ? 0 : resourceEnvRef.length;
 				// For example, one existing resource-env-ref plus two message-destination-refs
 				// give a three-entry array: the old entry at index 0 and the converted ones at 1
 				// and 2.
 				ResourceEnvRef[] refs=new ResourceEnvRef[offset+messageDestinationRef.length];
 				if (offset>0) {
 					System.arraycopy(resourceEnvRef, 0, refs, 0, offset);
 				}
 				for (int i=0; i<messageDestinationRef.length; i++) {
 					refs[offset+i]=new ResourceEnvRef();
 					refs[offset+i].setResourceEnvRefName(messageDestinationRef[i].getMessageDestinationRefName());
 					refs[offset+i].setResourceEnvRefType(messageDestinationRef[i].getMessageDestinationType());
 				}
 				resourceEnvRef=refs;
 				messageDestinationRef=null;
                changed=true;
            }
 		}	
 		return changed;
 	}
}

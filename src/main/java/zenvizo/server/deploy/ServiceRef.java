/*
 * Mirrors a service-ref descriptor element, with fields in the element order of the DTD comment:
 * display name, icon, ref name, interface, WSDL and mapping file paths, qualified service name,
 * port component refs and handlers. String setters copy their argument and ignore null. clone
 * builds a copy that shares no mutable parts with the original.
 */
package zenvizo.server.deploy;

/******
<!ELEMENT service-ref (
    description?,
    display-name?,
    icon?,
    service-ref-name,
    service-interface,
    wsdl-file?,
    jaxrpc-mapping-file?,
    service-qname?,
    port-component-ref*,
    handler*)>
******/

public class ServiceRef extends Description {
	static final long serialVersionUID = -1742072292011000420L;
	String displayName;
	Icon icon;
	String serviceRefName;
	String serviceInterface;
	String wsdlFile;
	String jaxrpcMappingFile;
	String serviceQname;
	
	PortComponentRef[] portComponentRef;
	Handler[] handler;
	
    /**
     * A null argument triggers the caught NullPointerException, so the field keeps its previous
     * value; every string setter in this class follows the same rule.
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
	
    public void setServiceRefName(String name) {
        try {
            serviceRefName = new String(name);
        } catch (NullPointerException nx) {}
    }
    
    public String getServiceRefName() {
        return serviceRefName;
    }
	
    public void setServiceInterface(String name) {
        try {
            serviceInterface = new String(name);
        } catch (NullPointerException nx) {}
    }
    
    public String getServiceInterface() {
        return serviceInterface;
    }
	
    public void setWsdlFile(String name) {
        try {
            wsdlFile = new String(name);
        } catch (NullPointerException nx) {}
    }
    
    public String getWsdlFile() {
        return wsdlFile;
    }
	
    public void setJaxrpcMappingFile(String name) {
        try {
            jaxrpcMappingFile = new String(name);
        } catch (NullPointerException nx) {}
    }
    
    public String getJaxrpcMappingFile() {
        return jaxrpcMappingFile;
    }
	
    public void setServiceQname(String name) {
        try {
            serviceQname = new String(name);
        } catch (NullPointerException nx) {}
    }
    
    public String getServiceQname() {
        return serviceQname;
    }
	
	public void setPortComponentRef(PortComponentRef[] refs) {
		portComponentRef = refs;
	}
	
	public PortComponentRef[] getPortComponentRef() {
		return portComponentRef;
	}
	
	public void setHandler(Handler[] handlers) {
		handler = handlers;
	}
	
	public Handler[] getHandler() {
		return handler;
	}
	
 	/**
 	 * The icon, each port component ref and each handler are cloned, while strings are passed
 	 * through the setters. A null icon or null array stays null in the copy, and the copied arrays
 	 * keep the original length.
 	 */
 	public Object clone() {
		ServiceRef sr=new ServiceRef();
		sr.setDescription(getDescription());
		if (getIcon()!=null) sr.setIcon((Icon)getIcon().clone());
		sr.setDisplayName(getDisplayName());
		sr.setServiceRefName(getServiceRefName());
		sr.setServiceInterface(getServiceInterface());
		sr.setWsdlFile(getWsdlFile());
		sr.setJaxrpcMappingFile(getJaxrpcMappingFile());
		sr.setServiceQname(getServiceQname());
		if (portComponentRef!=null) {
			int l=portComponentRef.length;
			PortComponentRef[] pcr=new PortComponentRef[l];
			for (int i=0; i<l; i++) {
				pcr[i]=(PortComponentRef)portComponentRef[i].clone();
			}
			sr.setPortComponentRef(pcr);
		}
		if (handler!=null) {
			int l=handler.length;
			Handler[] pcr=new Handler[l];
			for (int i=0; i<l; i++) {
				pcr[i]=(Handler)handler[i].clone();
			}
			sr.setHandler(pcr);
		}
		return (Object)sr;
	}
 }

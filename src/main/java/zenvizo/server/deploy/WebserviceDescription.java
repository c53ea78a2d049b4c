/*
 * Holds one web service description: its names, the WSDL and mapping file paths, an icon and its
 * port components. The string setters copy the argument into a new String and ignore a null
 * argument, which leaves the earlier value. The icon and port component setters store the
 * reference as given.
 */
package zenvizo.server.deploy;

/**
 * Webservice configuration, part of the deployment descriptor.
 */
public class WebserviceDescription extends Description {
  static final long serialVersionUID=1938536214050887484L;

  String displayName;
  Icon icon;
  String webserviceDescriptionName;
  String wsdlFile;
  String jaxrpcMappingFile;
  PortComponent[] portComponent;
  
  public void setDisplayName(String d) {
    // A null d makes the String constructor throw. The exception is swallowed, so the old value
    // stays.
    try {
      displayName = new String(d);
    } catch( NullPointerException nx ) {
      
    }
  }
  public String getDisplayName() {
    return displayName;
  }

  public void setIcon(Icon i) {
    icon = i;
  }
  public Icon getIcon() {
    return icon;
  }
  
  public void setWebserviceDescriptionName(String d) {
    try {
      webserviceDescriptionName = new String(d);
    } catch( NullPointerException nx ) {
      
    }
  }
  public String getWebserviceDescriptionName() {
    return webserviceDescriptionName;
  }
  
  public void setWsdlFile(String d) {
    try {
      wsdlFile = new String(d);
    } catch( NullPointerException nx ) {
      
    }
  }
  public String getWsdlFile() {
    return wsdlFile;
  }
  
  public void setJaxrpcMappingFile(String d) {
    try {
      jaxrpcMappingFile = new String(d);
    } catch( NullPointerException nx ) {
      
    }
  }
  public String getJaxrpcMappingFile() {
    return jaxrpcMappingFile;
  }
  
  public void setPortComponent(PortComponent[] v) {
    portComponent = v;
  }
  public PortComponent[] getPortComponent() {
    return portComponent;
  }
}

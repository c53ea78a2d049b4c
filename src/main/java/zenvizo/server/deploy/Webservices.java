/*
 * Holds the web service part of a deployment descriptor as a list of WebserviceDescription
 * entries. It looks up entries by the pair of service endpoint interface and implementation bean
 * named in their port components. Both lookups scan the descriptions and their port components in
 * array order and stop at the first port component that matches both names. They return null when
 * nothing matches or no descriptions are set.
 */
package zenvizo.server.deploy;

/**
 * Webservice configuration, part of the deployment descriptor.
 */
public class Webservices extends Description {
  static final long serialVersionUID=2299736838683715601L;

  String displayName;
  Icon icon;
  WebserviceDescription[] webserviceDescription;
  
  public void setDisplayName(String d) {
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

  public void setWebserviceDescription(WebserviceDescription[] val) {
    this.webserviceDescription = val;
  }
  public WebserviceDescription[] getWebserviceDescription() {
    return webserviceDescription;
  }

  public void addWebserviceDescription(WebserviceDescription val) {
    // Grows the array by one on each call. With two entries, a length-3 array is made, entries 0
    // and 1 are copied, and val lands at index 2.
    int sz = 0;
    if( webserviceDescription != null ) {
      sz = webserviceDescription.length;
    }
    WebserviceDescription[] allwd = new WebserviceDescription[sz + 1];
    if( sz > 0 ) {
      System.arraycopy( webserviceDescription, 0, allwd, 0, sz );
    }
    allwd[sz] = val;
    webserviceDescription = allwd;
  }
  
  /** Returns the port-component element for serviceEndpoint interface and bean class. */
  public PortComponent getPortComponent( String intf, String bean ) {
    if( webserviceDescription == null ) {
      return null;
    }
    for( int i = 0; i < webserviceDescription.length; i++ ) {
      PortComponent[] pc = webserviceDescription[i].getPortComponent();
      if( pc != null ) {
        for( int j = 0; j < pc.length; j++ ) {
          // Both the interface and the bean must be equal; a port component that matches only one
          // of them is skipped.
          if( pc[j].getServiceEndpointInterface().equals( intf ) &&
              pc[j].getServiceImplBean().equals( bean ) ) {
            return pc[j];
          }
        }
      }
    }
    return null;
  }

  /** Returns the webService-description element for serviceEndpoint interface and bean class. */
  public WebserviceDescription getWebserviceDescription( String intf, String bean ) {
    if( webserviceDescription == null ) {
      return null;
    }
    for( int i = 0; i < webserviceDescription.length; i++ ) {
      PortComponent[] pc = webserviceDescription[i].getPortComponent();
      if( pc != null ) {
        for( int j = 0; j < pc.length; j++ ) {
          if( pc[j].getServiceEndpointInterface().equals( intf ) &&
              pc[j].getServiceImplBean().equals( bean ) ) {
            // Same search as getPortComponent, but returns the description that owns the matching
            // port component.
            return webserviceDescription[i];
          }
        }
      }
    }
    return null;
  }
}

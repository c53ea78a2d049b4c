/*
 * Pairs a service endpoint interface name with a port component link, and can copy itself. Each
 * setter stores a new String built from its argument; a null argument is swallowed and leaves the
 * previous value.
 */
package zenvizo.server.deploy;

import java.io.Serializable;

public class PortComponentRef implements Serializable {
  
  static final long serialVersionUID = -1487911235080340940L;
  String serviceEndpointInterface, portComponentLink;
  
  public void setServiceEndpointInterface(String vx) {
    try {
      this.serviceEndpointInterface = new String(vx);
    } catch(NullPointerException nx) { }
  }
  
  public String getServiceEndpointInterface() {
    return this.serviceEndpointInterface;
  }
  
  public void setPortComponentLink(String vx) {
    try {
      this.portComponentLink = new String(vx);
    } catch(NullPointerException nx) { }
  }
  
  public String getPortComponentLink() {
    return this.portComponentLink;
  }
  
  /**
   * Setters on the fresh object keep any null field null.
   */
  public Object clone() {
    PortComponentRef pc = new PortComponentRef();
    pc.setServiceEndpointInterface(getServiceEndpointInterface());
    pc.setPortComponentLink(getPortComponentLink());
    return pc;
  }
}

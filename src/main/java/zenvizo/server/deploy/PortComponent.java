/*
 * Holds one port component's settings as plain fields: names, interface and bean strings, an icon,
 * and an array of handlers, with description text kept by the Description base. Callers fill it
 * through the setters and read it through the getters. getHandler(String) looks up a single
 * handler by its class, and clone builds a separate copy. String setters store a new String built
 * from the argument and swallow the exception a null causes, so passing null leaves the current
 * value in place instead of clearing it.
 */
package zenvizo.server.deploy;

public class PortComponent extends Description {
  
  static final long serialVersionUID = -3929616507673055331L;
    
  String displayName;
  Icon icon;
  String serviceEndpointInterface;
  String portComponentName;
  String wsdlPort;
  String serviceImplBean;
  Handler[] handler;
  
  public void setDisplayName(String d) {
    try {
      this.displayName = new String(d);
    } catch(NullPointerException nx) { }
  }
  
  public String getDisplayName() { return displayName; }
  
  public void setIcon(Icon i) { this.icon = i; }
  
  public Icon getIcon() { return icon; }
  
  public void setServiceEndpointInterface(String d) {
    try {
      this.serviceEndpointInterface = new String(d);
    } catch(NullPointerException nx) { }
  }
  
  public String getServiceEndpointInterface() { 
    return serviceEndpointInterface; 
  }
  
  public void setPortComponentName(String d) {
    try {
      this.portComponentName = new String(d);
    } catch(NullPointerException nx) { }
  }
  
  public String getPortComponentName() { return portComponentName; }
  
  public void setWsdlPort(String d) {
    try {
      this.wsdlPort = new String(d);
    } catch(NullPointerException nx) { }
  }
  
  public String getWsdlPort() { return wsdlPort; }
  
  public void setServiceImplBean(String d) {
    try {
      this.serviceImplBean = new String(d);
    } catch(NullPointerException nx) { }
  }
  
  public String getServiceImplBean() { return serviceImplBean; }
  
  public void setHandler(Handler[] v) { this.handler = v; }
  
  public Handler[] getHandler() { return this.handler;}
  
  /**
   * Linear search that returns the first handler whose handler class equals c. It returns null
   * when no array has been set or nothing matches.
   */
  public Handler getHandler(String c) {
    if (this.handler == null)
      return null;
    for (int i = 0; i < this.handler.length; i++)
      if (this.handler[i].getHandlerClass().equals(c))
        return this.handler[i];
    return null;
  }
  
  public Object clone() {
    PortComponent pc = new PortComponent();
    pc.setDescription(getDescription());
    pc.setDisplayName(getDisplayName());
    if (this.handler != null) {
      Handler[] hdl = new Handler[this.handler.length];
      // Handlers are cloned one by one into a new array, so changing the copy's handler list
      // leaves this object's list untouched.
      for (int i = 0; i < hdl.length; i++)
        hdl[i] = (Handler)this.handler[i].clone();
      pc.setHandler(hdl);
    }
    if (getIcon() != null) { pc.setIcon((Icon)getIcon().clone()); }
    pc.setPortComponentName(getPortComponentName());
    pc.setServiceEndpointInterface(getServiceEndpointInterface());
    pc.setServiceImplBean(getServiceImplBean());
    pc.setWsdlPort(getWsdlPort());
    return pc;
    
  }
  
}

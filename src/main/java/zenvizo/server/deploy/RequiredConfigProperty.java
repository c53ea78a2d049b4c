/*
 * Names one required config property on top of the Description base, and has a clone that copies
 * it.
 */
package zenvizo.server.deploy;

public class RequiredConfigProperty extends Description 
       implements Cloneable {
  
  static final long serialVersionUID = -3357736262495633042L;
  String configPropertyName;
  
  public void setConfigPropertyName(String d) { this.configPropertyName = d; }
  
  public String getConfigPropertyName() {
    return this.configPropertyName;
  }
  
  public Object clone() {
    RequiredConfigProperty rcp = new RequiredConfigProperty();
    // This null check is needed because new String(null) throws; the setter itself stores the
    // reference as given.
    if (this.configPropertyName != null)
      rcp.setConfigPropertyName(new String(this.configPropertyName));
    copyDescription(rcp);
    return rcp;
  }
  
}

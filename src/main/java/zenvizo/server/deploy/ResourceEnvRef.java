/*
 * Describes a resource environment reference as a name and a type string, alongside the
 * Description base. supportedTypes lists the two JMS types named in its comment. Equality compares
 * only the name and the type, so description text does not affect it.
 */
package zenvizo.server.deploy;

public class ResourceEnvRef extends Description {
  
  /**
  * JMS administered objects.
  */
  public final static String[] supportedTypes = {
    "javax.jms.Queue", "javax.jms.Topic"
  };
  
  static final long serialVersionUID = -3370394965511069637L;
  
  String resourceEnvRefName;
  String resourceEnvRefType;
  
  public ResourceEnvRef() { }
  
  /**
   * A null argument makes new String throw; the exception is caught, so the old value stays.
   */
  public void setResourceEnvRefName(String d) {
    try {
      this.resourceEnvRefName = new String(d);
    } catch(NullPointerException nx) { }
  }
  
  public String getResourceEnvRefName() { return resourceEnvRefName; }
  
  public void setResourceEnvRefType(String d) {
    try {
      this.resourceEnvRefType = new String(d);
    } catch(NullPointerException nx) { }
  }
  
  public String getResourceEnvRefType() { return resourceEnvRefType; }
  
  public Object clone() {
    ResourceEnvRef rr = new ResourceEnvRef();
    rr.setDescription(getDescription());
    rr.setResourceEnvRefName(getResourceEnvRefName());
    rr.setResourceEnvRefType(getResourceEnvRefType());
    return rr;
  }
  
  public boolean equals(Object o) {
    if ((o == null) || !(o instanceof ResourceEnvRef)) return false;
    if (o == this) return true;
    ResourceEnvRef comp = (ResourceEnvRef)o;
    // Null-safe field comparison: two nulls match, but a null against a value does not.
    if (this.resourceEnvRefName == null) {
      if (comp.getResourceEnvRefName() != null) return false;
    } else if (!this.resourceEnvRefName.equals(comp.getResourceEnvRefName()))
      return false;
    if (this.resourceEnvRefType == null) {
      if (comp.getResourceEnvRefType() != null) return false;
    } else if (!this.resourceEnvRefType.equals(comp.getResourceEnvRefType()))
      return false;      
    return true;
  }
  
}

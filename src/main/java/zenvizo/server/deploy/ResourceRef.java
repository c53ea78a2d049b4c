/*
 * Describes a resource reference: a name plus a type, an authorization mode and a sharing scope.
 * Each of the last three is limited to one of the listed constant arrays. Their setters throw
 * IllegalArgumentException carrying the rejected value when it is not in the list, and null is
 * rejected too. clone rebuilds a copy through the same setters, and equals compares the four
 * fields without the description.
 */
package zenvizo.server.deploy;

public class ResourceRef extends Description {
  
  static final long serialVersionUID = -103059357886941120L;
      
  public final static String[] auths = {
    "Container", "Application"
  };
  
  /*
  * Bean: ConnectionFactory, DataSource, Session, URL
  * JMS:  QueueConnectionFactory, TopicConnectionFactory
  */
  public final static String[] supportedTypes = {
    "javax.resource.cci.ConnectionFactory",
    "javax.sql.DataSource",
    "javax.mail.Session",
    "java.net.URL",
    "javax.jms.QueueConnectionFactory",
    "javax.jms.TopicConnectionFactory"
  };

  public final static String[] shares = {
    "Unshareable", "Shareable"
  };  
  
  /**
   * Defaults give a new reference Container authorization and Unshareable scope; resType starts
   * null until it is set.
   */
  String 
    resRefName,
    resType,
    resAuth = "Container",
    resSharingScope = "Unshareable";
    
  public void setResRefName(String d) {
    try {
      this.resRefName = new String(d);
    } catch(NullPointerException nx) { }
  }
  
  public String getResRefName() { return resRefName; }
  
  public void setResType(String d) {
    // Stores the array's own constant rather than the argument; for example, passing a new String
    // equal to javax.sql.DataSource keeps supportedTypes[1].
    for (int i = 0; i < supportedTypes.length; i++)
      if (supportedTypes[i].equals(d)) {
        this.resType = supportedTypes[i];
        return;
      }
    throw new IllegalArgumentException(d);
  }
  
  public String getResType() { return resType; }
  
  public void setResAuth(String d) {
    for (int i = 0; i < auths.length; i++)
      if (auths[i].equals(d)) {
        this.resAuth = auths[i];
        return;
      }    
    throw new IllegalArgumentException(d);
  }
  
  public String getResAuth() { return resAuth; }
  
  public void setResSharingScope(String d) {
    for (int i = 0; i < shares.length; i++)
      if (shares[i].equals(d)) {
        this.resSharingScope = shares[i];
        return;
      }
    throw new IllegalArgumentException(d);
  }
  
  public String getResSharingScope() { return resSharingScope; }
  
  public Object clone() {
    ResourceRef rr = new ResourceRef();
    rr.setDescription(getDescription());
    // A null name is ignored by the setter, so the copy's name also stays null.
    rr.setResRefName(getResRefName());
    rr.setResAuth(getResAuth());
    // This guard is needed because setResType(null) would throw, since no supported type equals
    // null.
    if (getResType() != null)
      rr.setResType(getResType());
    if (getResSharingScope() != null)
      rr.setResSharingScope(getResSharingScope());
    return rr;
  }
  
  public boolean equals(Object o) {
    if ((o == null) || !(o instanceof ResourceRef)) return false;
    if (o == this) return true;
    ResourceRef comp = (ResourceRef)o;
    // Each field pair is compared null-safely, and the first mismatch returns false.
    if (this.resRefName == null) {
      if (comp.getResRefName() != null) return false;
    } else if (!this.resRefName.equals(comp.getResRefName()))
      return false;
    if (this.resType == null) {
      if (comp.getResType() != null) return false;
    } else if (!this.resType.equals(comp.getResType()))
      return false;
    if (this.resAuth == null) {
      if (comp.getResAuth() != null) return false;
    } else if (!this.resAuth.equals(comp.getResAuth()))
      return false;
      
    if (this.resSharingScope == null) {
      if (comp.getResSharingScope()!= null) return false;
    } else if (!this.resSharingScope.equals(comp.getResSharingScope()))
      return false;
      
    return true;
    
  }
  

}

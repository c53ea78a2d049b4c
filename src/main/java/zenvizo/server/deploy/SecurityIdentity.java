/*
 * Describes a security identity as an optional run-as identity plus a use-caller-identity string,
 * on top of the Description base.
 */
package zenvizo.server.deploy;

public class SecurityIdentity extends Description {
  
  static final long serialVersionUID = -305832022517639039L;
  
  RunAsSpecifiedIdentity runAsSpecifiedIdentity;
  String useCallerIdentity;
  
  public void setRunAsSpecifiedIdentity(RunAsSpecifiedIdentity r) {
     this.runAsSpecifiedIdentity = r;
  }
  
  public RunAsSpecifiedIdentity getRunAsSpecifiedIdentity() {
    
    return this.runAsSpecifiedIdentity;
    
  }
  
  public void setUseCallerIdentity(String u) {
  
    try {
      // A null argument clears the field through the caught exception.
      this.useCallerIdentity = new String(u);
    } catch(NullPointerException npx) { this.useCallerIdentity = null; }
    
  }
  
  public String getUseCallerIdentity() { 
    
    return useCallerIdentity;
    
  }
  
  public Object clone() {
    SecurityIdentity rr = new SecurityIdentity();
    rr.setDescription(getDescription());
    // The run-as identity is cloned rather than shared, and only when it is set.
    if (getRunAsSpecifiedIdentity() != null)
      rr.setRunAsSpecifiedIdentity((RunAsSpecifiedIdentity)getRunAsSpecifiedIdentity().clone());
    rr.setUseCallerIdentity(this.useCallerIdentity);
    return rr;
  }
}

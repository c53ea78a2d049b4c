/*
 * Adds a role name to the Description base, and clone copies both. Passing null to setRoleName
 * clears the name, because the caught exception resets the field.
 */
package zenvizo.server.deploy;

public class RunAsSpecifiedIdentity extends Description {
  
  static final long serialVersionUID = 5069546023113503571L;
  
  String roleName;
  
  public void setRoleName(String rn) {
    try {
      this.roleName = new String(rn);
    } catch(NullPointerException npx) { this.roleName = null; }
  }
  
  public String getRoleName() { return this.roleName; }
  
  public Object clone() {
    RunAsSpecifiedIdentity rr = new RunAsSpecifiedIdentity();
    rr.setDescription(getDescription());
    rr.setRoleName(getRoleName());
    return rr;
  }
}

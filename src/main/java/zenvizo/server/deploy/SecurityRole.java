/*
 * Holds a role name with its description, and clone copies both into a new role. setRoleName
 * ignores null and keeps the earlier name.
 */
package zenvizo.server.deploy;

public class SecurityRole extends Description {
  
  static final long serialVersionUID = -4228698670521726859L;
  String roleName;
  
  public void setRoleName(String d) {
    try {
      this.roleName = new String(d);
    } catch(NullPointerException nx) { }
  }
  
  public String getRoleName() { return roleName; }
  
  public Object clone() {
    SecurityRole  sr = new SecurityRole();
    sr.setDescription(getDescription());
    sr.setRoleName(getRoleName());
    return sr;
  }
  
}

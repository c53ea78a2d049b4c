/*
 * Links a role name to a role link, both strings, on top of the Description base. Each setter
 * stores a new String copy and ignores null. clone rebuilds both fields plus the description.
 */
package zenvizo.server.deploy;

public class SecurityRoleRef extends Description {

  static final long serialVersionUID = -1965722116499985616L;
    
  String roleName, roleLink;
    
  public void setRoleName(String d) {
    try {
      this.roleName = new String(d);
    } catch(NullPointerException nx) { }
  }
  
  public String getRoleName() { return roleName; }
  
  public void setRoleLink(String d) {
    try {
      this.roleLink = new String(d);
    } catch(NullPointerException nx) { }
  }
  
  public String getRoleLink() { return roleLink; }
  
  public Object clone() {
    SecurityRoleRef rr = new SecurityRoleRef();
    rr.setDescription(getDescription());
    rr.setRoleName(getRoleName());
    rr.setRoleLink(getRoleLink());
    return rr;
  }  
  
}

/*
 * Wraps one security permission spec string with a description, and clone copies both. A null spec
 * passed to the setter is ignored, leaving the earlier value.
 */
package zenvizo.server.deploy;

public class SecurityPermission extends Description {

  static final long serialVersionUID = -1276404787664439160L;
  String securityPermissionSpec;
  
  public void setSecurityPermissionSpec(String d) {
    try {
      this.securityPermissionSpec = new String(d);
    } catch(NullPointerException nex) { }
  }
  
  public String getSecurityPermissionSpec() { 
    return securityPermissionSpec;
  }
  
  public Object clone() {
    SecurityPermission sp = new SecurityPermission();
    sp.setDescription(getDescription());
    sp.setSecurityPermissionSpec(getSecurityPermissionSpec());
    return sp;
  }

}

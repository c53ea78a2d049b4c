/*
 * Holds the array of role names for an auth constraint, stored and returned by reference.
 */
package zenvizo.server.deploy;

public class AuthConstraint extends Description
{
    static final long serialVersionUID = -1768120080259456394L;
    String[] roleName;

    public void setRoleName(String[] v) {
        roleName = v;
    }
    public String[] getRoleName() {
        return roleName;
    }

}

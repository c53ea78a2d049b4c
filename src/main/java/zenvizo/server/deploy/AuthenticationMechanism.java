/*
 * Holds an authentication mechanism type and credential interface name, and copies both into a new
 * instance on clone.
 */
package zenvizo.server.deploy;

public class AuthenticationMechanism extends Description
{
    static final long serialVersionUID = 6802117078956191950L;
    String authenticationMechanismType;
    String credentialInterface;

    public void setAuthenticationMechanismType(String d) {
        try {
            // A null argument is swallowed, so the field keeps its previous value.
            authenticationMechanismType = new String(d);
        } catch (NullPointerException nex) {
        }
    }
    public String getAuthenticationMechanismType() {
        return authenticationMechanismType;
    }

    public void setCredentialInterface(String d) {
        try {
            credentialInterface = new String(d);
        } catch (NullPointerException nex) {
        }
    }
    public String getCredentialInterface() {
        return credentialInterface;
    }

    public Object clone() {
        AuthenticationMechanism am = new AuthenticationMechanism();
        // Going through the setters means a null field here simply leaves the new instance's field
        // null.
        am.setAuthenticationMechanismType(getAuthenticationMechanismType());
        am.setCredentialInterface(getCredentialInterface());
        return am;
    }

}

/*
 * Holds an array of activation config properties and can deep-copy it, cloning each property into
 * a fresh array.
 */
package zenvizo.server.deploy;

public class ActivationConfig extends Description
{
    static final long serialVersionUID = -8817655605599187115L;
    ActivationConfigProperty[] activationConfigProperty;

    public void setActivationConfigProperty(ActivationConfigProperty[] ap) {
        activationConfigProperty = ap;
    }
    public ActivationConfigProperty[] getActivationConfigProperty() {
        return activationConfigProperty;
    }

    public Object clone() {
        ActivationConfig ac = new ActivationConfig();
        // A null property array yields a new instance whose array is also null.
        if (activationConfigProperty == null) return ac;
        int n = activationConfigProperty.length;
        ActivationConfigProperty[] acp = new ActivationConfigProperty[n];
        for (int i = 0; i < n; i++) {
            // Each element is cloned, so edits to the copy's properties leave this instance
            // untouched.
            acp[i] = (ActivationConfigProperty)activationConfigProperty[i].clone();
        }
        ac.setActivationConfigProperty(acp);
        return ac;
    }

}

/*
 * Holds an application client's display name, icon, callback handler and its EJB, resource,
 * resource-environment and environment-entry references, each exposed through plain getters and
 * setters.
 */
package zenvizo.server.deploy;

public class ApplicationClient extends Description
{
    static final long serialVersionUID = 7083425298156679489L;

    Icon icon;
    String displayName;
    EjbRef[] ejbRef;
    ResourceRef[] resourceRef;
    ResourceEnvRef[] resourceEnvRef;
    EnvEntry[] envEntry;
    String callbackHandler;

    public void setIcon(Icon i) {
        icon = i;
    }
    public Icon getIcon() {
        return icon;
    }

    public void setDisplayName(String d) {
        try {
            // Passing null throws inside the try and is swallowed, leaving the earlier display
            // name in place.
            displayName = new String(d);
        } catch (NullPointerException nex) {
            // do nothing
        }
    }
    public String getDisplayName() {
        return displayName;
    }

    public void setEnvEntry(EnvEntry[] a) {
	// Arrays are stored by reference, so later changes to the caller's array show through here.
	envEntry = a;
    }
    public EnvEntry[] getEnvEntry() {
	return envEntry;
    }

    public void setEjbRef(EjbRef[] e) {
        ejbRef = e;
    }
    public EjbRef[] getEjbRef() {
        return ejbRef;
    }

    public void setResourceRef(ResourceRef[] e) {
        resourceRef = e;
    }
    public ResourceRef[] getResourceRef() {
        return resourceRef;
    }

    public void setResourceEnvRef(ResourceEnvRef[] e) {
        resourceEnvRef = e;
    }
    public ResourceEnvRef[] getResourceEnvRef() {
        return resourceEnvRef;
    }

    public void setCallbackHandler(String d) {
        try {
            // As with the display name, a null handler leaves the field unchanged.
            callbackHandler = new String(d);
        } catch (NullPointerException nex) {
            // do nothing
        }
    }
    public String getCallbackHandler() {
        return callbackHandler;
    }

}

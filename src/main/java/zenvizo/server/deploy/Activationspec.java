/*
 * Names an activation spec class and the config properties it requires, and deep-copies both on
 * clone.
 */
package zenvizo.server.deploy;

import java.io.Serializable;

public class Activationspec implements Serializable, Cloneable
{
    static final long serialVersionUID = 677891123005752152L;
    String activationspecClass;
    RequiredConfigProperty[] requiredConfigProperty;

    public void setActivationspecClass(String asc) {
        activationspecClass = asc;
    }
    public String getActivationspecClass() {
        return activationspecClass;
    }

    public void setRequiredConfigProperty(RequiredConfigProperty[] cp) {
        requiredConfigProperty = cp;
    }
    public RequiredConfigProperty[] getRequiredConfigProperty() {
        return requiredConfigProperty;
    }

    public Object clone() {
	Activationspec as = new Activationspec();
	if (activationspecClass != null) {
	    // A null class name stays null in the copy, since the setter is skipped.
	    as.setActivationspecClass(new String(activationspecClass));
	}
	if (requiredConfigProperty != null) {
	    RequiredConfigProperty[] rcp = new RequiredConfigProperty[requiredConfigProperty.length];
	    for (int i = 0; i < requiredConfigProperty.length; i++) {
		// Each required property is cloned into a new array, so the copy shares no elements with
		// this instance.
		rcp[i] = (RequiredConfigProperty)requiredConfigProperty[i].clone();
	    }
	    as.setRequiredConfigProperty(rcp);
	}
	return as;
    }

}

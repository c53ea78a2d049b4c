/*
 * Runs registration of one managed object as a PrivilegedAction. run always returns null.
 */
package zenvizo.server;

import java.security.PrivilegedAction;

import zenvizo.server.management.MObjectRegistration;
import zenvizo.server.management.ManagedObject;

class RegisterWrap implements PrivilegedAction {
	MObjectRegistration mObjectRegistration;
	ManagedObject what;
	
	RegisterWrap(MObjectRegistration registration, ManagedObject managedObject) {
		mObjectRegistration = registration;
		what = managedObject;
	}

	public Object run() {
		mObjectRegistration.register(what);
		return null;
	}

}

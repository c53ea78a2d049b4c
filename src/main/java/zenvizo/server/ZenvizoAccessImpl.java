/*
 * Keeps a process-wide registry of objects by key and invokes a named method on one of them under
 * AccessController.doPrivileged, through PrivilegedZenvizoAccess.
 */
package zenvizo.server;

import java.security.AccessController;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ZenvizoAccessImpl implements ZenvizoAccess {
	static Map map = Collections.synchronizedMap(new HashMap());
	
	public static void putAccessibleObject(String key, Object obj) {
		map.put(key, obj);
	}
	
	public static Object getAccessibleObject(String key) {
		return map.get(key);
	}

	public Object execute(String uri, String met, Object[] args) {
		Object target = getAccessibleObject(uri);
		// An unknown uri throws NullPointerException with the uri as its message.
		if (target == null)
			throw new NullPointerException(uri);
		return execute(target, met, args);
	}

	public Object execute(Object target, String met, Object[] args) {
		PrivilegedZenvizoAccess pac = new PrivilegedZenvizoAccess(target, met, args);
		try {
			return AccessController.doPrivileged(pac);
		}
		catch (Throwable th) {
			if (th instanceof RuntimeException)
				throw (RuntimeException) th;
			// Non-runtime failures, Errors included, become IllegalArgumentException. For example,
			// method foo on a String target gives the message java.lang.String.foo.
			IllegalArgumentException iax = new IllegalArgumentException(target.getClass().getName() + "." + met);
			iax.initCause(th);
			throw iax;
		}
	}
}

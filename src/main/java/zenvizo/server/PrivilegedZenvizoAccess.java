/*
 * Calls one public method on a target object, chosen by a signature string, as a
 * PrivilegedExceptionAction. It unwraps reflective failures so callers see the method's own
 * exception.
 */
package zenvizo.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.PrivilegedExceptionAction;

public class PrivilegedZenvizoAccess implements PrivilegedExceptionAction {
	Object target;
	String met;
	Object[] args;
	
	PrivilegedZenvizoAccess(Object target, String met, Object[] args) {
		this.target = target;
		this.met = met;
		this.args = args;
	}
	
	public Object run() throws Exception {
		ClassLoader current = Thread.currentThread().getContextClassLoader();
		try {
			Method[] mt = target.getClass().getMethods();
			StringBuffer sb = new StringBuffer();
			Method method = null;
			// Builds "name(params)" from Method.toString. For example, "public void
			// x.Y.foo(int,java.lang.String)" becomes "foo(int,java.lang.String)". Parameter types
			// must therefore be fully qualified in met. The first match wins.
			for(int i = 0; i < mt.length; i++) {
				sb.setLength(0);
				String ms = mt[i].toString();
				int fb = ms.indexOf("(");
				int  lb = ms.lastIndexOf(")");
				sb.append(mt[i].getName());
				sb.append(ms.substring(fb, lb + 1));
				if(met.equals(sb.toString())) {
					method = mt[i];
					break;
				}
			}
			if(method == null) throw new NoSuchMethodException(met);
			
			return method.invoke(target, args);
			
		} catch(InvocationTargetException itx) {
			Throwable th = itx.getTargetException();
			// Rethrows the invoked method's own Exception. Errors stay wrapped.
			if(th instanceof Exception) throw (Exception) th;
			throw itx;
		} catch(IllegalArgumentException iax) {
			if(iax.getCause() != null) {
				Throwable th = iax.getCause();
				if(th instanceof Exception) throw (Exception) th;
			}
			throw iax;
			
		} finally {
			// Restores the caller's context class loader even if the invoked method changed it or
			// threw.
			Thread.currentThread().setContextClassLoader(current);
		}
	}

}

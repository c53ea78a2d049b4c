package zenvizo.server;

/**
 * Call bridge into the server for code loaded by other class loaders (the
 * web container's). Targets are registered by name, such as "manager" or
 * "tomcatSecurity".
 */
public interface ZenvizoAccess
{
	/**
	 * Calls a method of a registered target.
	 *
	 * @param target the name the target was registered under
	 * @param signature the method, such as "login(java.lang.String,java.lang.String)"
	 * @param args the arguments
	 * @return the method's result
	 */
	public Object execute(String target, String signature, Object[] args);
}

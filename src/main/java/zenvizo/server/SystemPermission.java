/*
 * Named BasicPermission for server-level checks; GET_MANAGER is the shared instance for the
 * "getManager" target.
 */
package zenvizo.server;

import java.security.BasicPermission;

public final class SystemPermission extends BasicPermission {
	public static final SystemPermission GET_MANAGER = new SystemPermission("getManager");

	public SystemPermission(String target) {
		super(target);
	}
}

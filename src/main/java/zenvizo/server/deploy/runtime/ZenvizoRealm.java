package zenvizo.server.deploy.runtime;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.http.HttpServletResponse;

import zenvizo.server.BootStrap;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.deploy.LoginConfig;
import org.apache.catalina.deploy.SecurityConstraint;
import org.apache.catalina.realm.RealmBase;

/**
 * Realm that hands password and role checks to the "tomcatSecurity" service through
 * BootStrap.zenvizoAccess.
 */
public class ZenvizoRealm extends RealmBase
{
	boolean debug = false;

	/**
	 * Return information about this Realm implementation.
	 */
	protected String getName()
	{
		return ("ZenvizoRealm");
	}
	
	/**
	 * Authenticate the specified username and password. If successful,
	 * return an authenticated <code>Principal</code> instance. Otherwise, return <code>null</code>.
	 * 
	 * @param username Username of the <code>Principal</code> to look up
	 * @param credentials Password or other credentials to use in authenticating this username
	 */
	public Principal authenticate(String username, String credentials)
	{
		if (debug)
			System.err.println("--> ZenvizoRealm.authenticate("+username+")");
				
		// Validate the user's credentials
		boolean validated = login(username, credentials);

		// login returns false on any failure of the service call, so a failed check is reported as
		// a rejected login.
		if (!validated)
		{
			if (containerLog.isTraceEnabled())
			{
				containerLog.trace(sm.getString("realmBase.authenticateFailure", username));
			}
			return (null);
		}

		if (containerLog.isTraceEnabled())
		{
			containerLog.trace(sm.getString("realmBase.authenticateSuccess", username));
		}

		// The principal carries only the user name. Roles are checked per request through hasRole.
		return (getPrincipal(username));
	}
	
	/**
	 * Return <code>true</code> if the request may access the resource under the given constraints;
	 * otherwise send a 403 error and return <code>false</code>.
	 * 
	 * @param request Request we are processing
	 * @param response Response used to send the error
	 * @param constraints Security constraint we are enforcing
	 * @param context Context to which client access is being checked
	 */
	public boolean hasResourcePermission(Request request,
			Response response,
			SecurityConstraint[] constraints,
			Context context)
	throws IOException
	{
		String uri = request.getRequestURI();
		
		if (debug)
		{
			System.err.println("--> ZenvizoRealm.hasResourcePermission()");
			System.err.println("\turi="+uri);
		}

		// With no constraints, access is granted even without an authenticated user.
		if (constraints == null || constraints.length == 0)
		{
			return true;
		}
		
		// Is this a form authentication page?
		LoginConfig config = context.getLoginConfig();

		// Under FORM login, the login page, the error page and j_security_check submissions are
		// let through. Without this an unauthenticated user could never reach the login form. The
		// check uses the request path, not the full URI.
		if (config != null && "FORM".equals(config.getAuthMethod()) )
		{
			String requestURI = request.getRequestPathMB().toString() ;
			String loginPage = config.getLoginPage() ;
			
			if(loginPage.equals(requestURI))
			{
				if (debug)
				{
					System.err.println(" Allow access to login page " + loginPage);
				}
				return true ;
			}

			String errorPage = config.getErrorPage() ;
			
			if(errorPage.equals(requestURI))
			{
				if (debug)
				{
					System.err.println(" Allow access to error page " + errorPage);
				}
				return true ;
			}

			if(requestURI.endsWith("/j_security_check"))
			{
				if (debug)
				{
					System.err.println(" Allow access to username/password submission");
				}
				return true ;
			}
		}

		// Get the authenticated principal, if any
		Principal principal = request.getPrincipal();

		// status carries over between constraints. A role match sets it to true, and a later
		// constraint that ends in the empty-roles or no-principal branch sets it back to false.
		boolean status = false ;
		boolean denyfromall = false ;
		boolean allowall = false ;

		for(int i=0; i < constraints.length; i++)
		{
			SecurityConstraint constraint = constraints[i];
			String[] roles;

			// "*" in web.xml stands for every security role that the context defines.
			if(constraint.getAllRoles())
			{
				// * means all roles defined in web.xml
				roles = request.getContext().findSecurityRoles();
			}
			else
			{
				roles = constraint.findAuthRoles();
			}

			if(roles == null)
			{
				roles = new String[0];
			}

			if (debug)
			{
				System.err.println("Checking roles " + principal);
			}

			// An empty role list with no auth constraint grants access, unless another constraint
			// excludes all access.
			if( roles.length == 0 && !constraint.getAllRoles())
			{
				if(!constraint.getAuthConstraint())
				{
					if (debug)
					{
						System.err.println("Passing all access");
					}

					// No auth constraint means access for everyone
					allowall = true ;
					continue ;
				}

				if (debug)
				{
					System.err.println("No roles ");
				}

				status = false ;
				// Skip role checks for the remaining constraints
				denyfromall = true ;
			}
			else
			{
				if( principal == null )
				{
					if (debug)
					{
						System.err.println("No user authenticated, cannot grant access");
					}

					status = false ;
				}
				else if( !denyfromall )
				{
					for (int j = 0; j < roles.length; j++)
					{
						// The request URI is passed as the third argument. The first matching role
						// ends the loop.
						if (hasRole(principal.getName(), roles[j], uri))
						{
							status = true ;
							
							if (debug)
							{
								System.err.println("Found role : " + roles[j]);
							}
							
							break ;
						}

						if (debug)
						{
							System.err.println("No role found: " + roles[j]);
						}
					}
				}
			}
		}

		if( allowall && !denyfromall )
		{
			return true ;
		}

		// Return a "Forbidden" message denying access to this resource
		if( !status )
		{
			// The 403 is written here, so the response is already committed when false is
			// returned.
			response.sendError(HttpServletResponse.SC_FORBIDDEN, sm.getString("realmBase.forbidden"));
		}
		
		return (status) ;
	}

	protected Principal getPrincipal(String username)
	{
		ZenvizoPrincipal principal = new ZenvizoPrincipal();
		principal.setName(username);
		return principal;
	}

	protected String getPassword(String username)
	{
		return null ;
	}
	
	/**
	 * Any exception, including a null or non-Boolean result from the service, is caught and counts
	 * as a failed login.
	 */
	private boolean login( String username, String pass)
	{
		Object[] args = new Object[]{username, pass};
		
		try
		{
			Boolean result = (Boolean)BootStrap.zenvizoAccess.execute("tomcatSecurity", "login(java.lang.String,java.lang.String)", args);
			return result.booleanValue();
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}

		return false;
	}

	/**
	 * Any exception, including a null or non-Boolean result from the service, is caught and counts
	 * as the role not being held.
	 */
	private boolean hasRole( String principal, String role, String contextPath)
	{
		Object[] args = new Object[]{principal,role,contextPath };
		
		try
		{
			Boolean result = (Boolean)BootStrap.zenvizoAccess.execute("tomcatSecurity", "hasRole(java.lang.String,java.lang.String,java.lang.String)", args);
			return result.booleanValue();
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}

		return false;
	}
}

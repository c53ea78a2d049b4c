package zenvizo.server.deploy.runtime;

/**
 * <p>
 * <b>Purpose:</b><br>
 * Defines a distributed transaction datasource.
 * </p>
 *
 */
public class JdbcXaResource extends JdbcResource
{
	static final long serialVersionUID = 6983348031990388765L;
	
	/**
	 * Inherits all state and behaviour of JdbcResource without change.
	 */
	public JdbcXaResource()
	{
	}
}

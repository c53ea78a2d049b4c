package zenvizo.server.management;

/**
 * Interface implemented by all dynamic MBeans to receive
 * notifications about changes to configuration objects.
 */
public interface UpdateListener
{
    /** Called to notify about a change. */
    public void updated( UpdateEvent evt );
}

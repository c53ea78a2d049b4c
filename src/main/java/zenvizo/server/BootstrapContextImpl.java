/*
 * Bootstrap context handed to resource adapters. Each instance owns one WorkManagerImpl; timers
 * always fail with UnavailableException, and getXATerminator returns null.
 */
package zenvizo.server;

import java.util.Timer;

import javax.resource.spi.BootstrapContext;
import javax.resource.spi.UnavailableException;
import javax.resource.spi.XATerminator;
import javax.resource.spi.work.WorkManager;

public class BootstrapContextImpl  implements BootstrapContext  
{
	WorkManagerImpl mgr = new WorkManagerImpl();

    public Timer createTimer() throws UnavailableException
    {
        throw new UnavailableException();
    }

    public XATerminator getXATerminator()
    {
        return null;
    }

    public WorkManager getWorkManager()
    {
        return mgr;
    }
}

/*
 * Runs once on its own thread to fire the boot-time timeout of each start-on-boot EJB whose bean
 * class, or any superclass, directly declares javax.ejb.TimedObject. Server objects come from the
 * Manager; each qualifying one gets a TimedExecution (session beans) or TimedEntity (other beans)
 * that invokes ejbTimeout with a null timer. Started beans are collected into one log record,
 * which is written and flushed after the loop.
 */
package zenvizo.server;

import java.util.Iterator;

import javax.ejb.EJBHome;

import zenvizo.server.deploy.Bean;
import zenvizo.server.deploy.Session;
import zenvizo.server.deploy.runtime.RtEjb;
import zenvizo.server.deploy.runtime.RtServerObject;
import zenvizo.util.LogRecord;

public class ExternalStarter extends Thread
{
    public String getMessage()
    {
        return "StartOnBoot EJB starter";
    }
    public void run()
    {

        Iterator it = Manager.getInstance().serverObjects();
        LogRecord logRecord = new LogRecord();
        // The result of fill decides whether any EJB names are added and whether the record is
        // written at the end.
        boolean log = logRecord.fill("start", "ExternalStarter.start");

        while (it.hasNext())
        {

            RtServerObject o = (RtServerObject)it.next();

            if (o.getStartOnBoot() == false)
                continue;

            try
            {
                System.err.println("AutoStart " + o.getJndiName());

                ClassLoader cl = o.getServerObject().getJar().getClassLoader();
                boolean found = false;
                // Server objects that are not Beans never set found, so the check at the next step
                // skips them.
                if(o.getServerObject() instanceof Bean)
                {
                    String ejbClass = ((Bean)o.getServerObject()).getEjbClass();
                    Class c = cl.loadClass(ejbClass);
                    for(; c != null && !found; c = c.getSuperclass())
                    {
                    Class[] interfaces = c.getInterfaces();

                    // getInterfaces lists only directly declared interfaces, so each
                    // superclass is checked in turn.
                    for(int i = 0; interfaces != null && i < interfaces.length; i++)
                        if(interfaces[i].getName().equals("javax.ejb.TimedObject"))
                        {
                            found = true;
                            break;
                        }
                    }
                }

                if(!found)
                    continue;

                RmiExecution rx = null;
                // Sessions get TimedExecution; every other Bean, such as an entity, gets
                // TimedEntity.
                if (o.getServerObject() instanceof Session)
                    rx = new TimedExecution();
                else
                    rx = new TimedEntity();

                // Initialized with no home interface; the runtime object itself supplies the EJB.
                rx.initialize((EJBHome)null, (RtEjb)o);

                // A one-element array holding null fills the single javax.ejb.Timer parameter of
                // ejbTimeout.
                Object[] params = { null };
                rx.execute("ejbTimeout(javax.ejb.Timer)", params);

                if (log)
                    logRecord.addField("EJB", o.getJndiName());
            }
            catch (Throwable t)
            {
                // A failure for one object is printed and the loop moves on, so the remaining
                // beans are still started.
                t.printStackTrace();
            }

        }

        // Written and flushed only once, after every server object has been visited.
        if (log)
        {
            Manager.getInstance().getLogWriter().print(logRecord);
            Manager.getInstance().getLogWriter().flush();
        }

    }

}

/*
 * Builds one of four Quartz management objects inside a privileged action. The trigger flag
 * chooses between job and trigger, and a null name chooses the group form over the single object.
 */
package zenvizo.server;

import java.security.PrivilegedAction;

import zenvizo.server.management.MObjectRegistration;
import zenvizo.server.management.QuartzJob;
import zenvizo.server.management.QuartzJobGroup;
import zenvizo.server.management.QuartzTrigger;
import zenvizo.server.management.QuartzTriggerGroup;

/**
 *  Privileged action creating the Quartz job or trigger management objects.
 */
class ConstructorWrap implements PrivilegedAction
{
    MObjectRegistration mObjectRegistration;
    String jndi;
    String name;
    boolean trigger;

    ConstructorWrap (MObjectRegistration _mObjectRegistration,
                    String _name,
                    String _jndi,
                    boolean _trigger)
    {
        mObjectRegistration = _mObjectRegistration;
        jndi = _jndi;
        name = _name;
        trigger = _trigger;
    }

    /**
     * Example: trigger false with a null name yields a QuartzJobGroup for the jndi, and trigger
     * true with name "t" yields a QuartzTrigger for "t". The result is returned as a plain Object
     * for the caller to cast.
     */
    public Object run()
    {
        if (trigger == false)
        {
            if (name == null)
                return new QuartzJobGroup (mObjectRegistration, jndi);
            else
                return new QuartzJob (mObjectRegistration, name, jndi);
        }
        else
        {
            if (name == null)
                return new QuartzTriggerGroup (mObjectRegistration, jndi);
            else
                return new QuartzTrigger (mObjectRegistration, name, jndi);
        }
    }
}

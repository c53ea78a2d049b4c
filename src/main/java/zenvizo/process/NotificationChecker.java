package zenvizo.process;

import java.util.HashMap;
import java.util.Map;

/**
 * Limits the notifications of the processes: a notification of a given name is sent at most once
 * an interval for a process. The last sending times are kept in memory while the server runs.
 */
public class NotificationChecker
{
    // Last sending time by process and notification name
    //
    Map lastSent = new HashMap();

    public NotificationChecker()
    {
    }

    // Tell whether the notification may be sent now; when it may, now is recorded as its last
    // sending time. An interval of 0 or less puts no limit.
    //
    public synchronized boolean checkNotify(String processName, String notifyName, long interval)
    {
        String key = processName + '\f' + notifyName;
        long now = System.currentTimeMillis();
        Long last = (Long) lastSent.get(key);

        if (interval > 0 && last != null && now - last.longValue() < interval)
            return false;
        lastSent.put(key, new Long(now));
        return true;
    }
}

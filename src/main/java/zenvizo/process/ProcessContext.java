package zenvizo.process;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Context of one process instance: its identity, its times, the activities it has executed and
 * its named messages (input names start with "&gt; ", output names with "&lt; ").
 */
public class ProcessContext implements Serializable
{
    // Session id of the instance
    //
    String sessid;

    // Process version
    //
    int version;

    // Start and end times, 0 when not set
    //
    long startTime;
    long endTime;

    // Messages by name, in arrival order
    //
    Map messages = new LinkedHashMap();

    // Executed activities, oldest first
    //
    List executedActivities = new ArrayList();

    public ProcessContext(String sessid, int version)
    {
        this.sessid = sessid;
        this.version = version;
    }

    public String getSessid()
    {
        return sessid;
    }

    public int getVersion()
    {
        return version;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public long getEndTime()
    {
        return endTime;
    }

    // Get a message, null if there is none of that name
    //
    public NormalizedMessage getMessage(String name)
    {
        return (NormalizedMessage) messages.get(name);
    }

    // Add a message, replacing the one of the same name
    //
    public void addMessage(NormalizedMessage msg)
    {
        messages.put(msg.getName(), msg);
    }

    public void removeMessage(String name)
    {
        messages.remove(name);
    }

    public List getExecutedActivities()
    {
        return executedActivities;
    }
}

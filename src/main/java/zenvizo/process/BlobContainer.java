package zenvizo.process;

import java.io.Serializable;

/**
 * Content of a message whose data are stored in the BPM repository (ZENVIZO_BPM_BLOBDATA), keyed
 * by process name, session id and message name.
 */
public class BlobContainer implements Serializable
{
    String processName;
    String processId;
    String name;
    String remoteFile;
    String user;
    long size;
    long modifiedTime;

    public BlobContainer(String processName, String sessid, String messageName)
    {
        this.processName = processName;
        this.processId = sessid;
        this.name = messageName;
    }

    public String getProcessName()
    {
        return processName;
    }

    // Session id of the instance
    //
    public String getProcessId()
    {
        return processId;
    }

    // Message or attachment name
    //
    public String getName()
    {
        return name;
    }

    // Name of the file the data came from
    //
    public String getRemoteFile()
    {
        return remoteFile;
    }

    public void setRemoteFile(String val)
    {
        remoteFile = val;
    }

    public String getUser()
    {
        return user;
    }

    public void setUser(String val)
    {
        user = val;
    }

    public long getSize()
    {
        return size;
    }

    public void setSize(long val)
    {
        size = val;
    }

    public long getModifiedTime()
    {
        return modifiedTime;
    }

    public void setModifiedTime(long val)
    {
        modifiedTime = val;
    }
}

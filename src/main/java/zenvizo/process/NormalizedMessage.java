package zenvizo.process;

import java.io.Serializable;

import zenvizo.record.cci.DomMappedRecord;

/**
 * Named message of a process instance: its content and its properties (such as size and
 * messageTime).
 */
public class NormalizedMessage implements Serializable
{
    String name;
    Object content;
    DomMappedRecord properties;

    public NormalizedMessage(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public Object getContent()
    {
        return content;
    }

    public void setContent(Object val)
    {
        content = val;
    }

    public DomMappedRecord getProperties()
    {
        return properties;
    }

    public void setProperties(DomMappedRecord val)
    {
        properties = val;
    }
}

package zenvizo.process;

import java.io.Serializable;

/**
 * One argument of a process operation: its Java type and its name.
 */
public class BpmArgument implements Serializable
{
    String type;
    String name;

    public BpmArgument()
    {
    }

    public void setType(String val)
    {
        type = val;
    }

    public void setName(String val)
    {
        name = val;
    }

    public String toString()
    {
        return type + " " + name;
    }
}

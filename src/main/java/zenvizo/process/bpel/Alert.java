package zenvizo.process.bpel;

/**
 * An alert raised by a process scope: its event name and the name of its cause value.
 */
public class Alert
{
    String name;
    String causeName;

    Alert(String name, String causeName)
    {
        this.name = name;
        this.causeName = causeName;
    }

    public String getName()
    {
        return name;
    }

    public String getCauseName()
    {
        return causeName;
    }
}

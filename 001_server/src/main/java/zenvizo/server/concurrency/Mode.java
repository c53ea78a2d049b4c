package zenvizo.server.concurrency;

/**
 * The mode in which a {@link Lock} is held.
 */
public class Mode
{

    private String name;

    public Mode(String name)
    {
        this.name = name;
    }

    /**
     * @return the name of the mode, as it appears in the log of unreleased locks
     */
    public String toString()
    {
        return name;
    }

}

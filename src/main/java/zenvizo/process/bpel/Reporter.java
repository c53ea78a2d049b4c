package zenvizo.process.bpel;

/**
 * A reporter of a process scope: its name and what fires it.
 */
public class Reporter
{
    String reporterName;
    String fireType;

    Reporter(String reporterName, String fireType)
    {
        this.reporterName = reporterName;
        this.fireType = fireType;
    }

    public String getReporterName()
    {
        return reporterName;
    }

    public String getFireType()
    {
        return fireType;
    }
}

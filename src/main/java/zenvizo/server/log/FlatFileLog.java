package zenvizo.server.log;

/**
 * File log that writes each event as plain text: a header line (date,
 * level, module, event, name and message), then its fields unless laconic.
 */
public class FlatFileLog extends FileLog
{
    public FlatFileLog()
    {
    }

    String format(LogEvent record)
    {
        return record.simpleString(laconic, traceErrors);
    }
}

package zenvizo.server.log;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This is the anti-spam log. It writes a short dated summary per event,
 * and filters reflection, RMI and security frames out of error traces.
 */
public class AntispamLog extends FileLog
{

    SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    /**
     * Set the start time
     */
    public AntispamLog()
    {
        setStartTime();
        periodTime = 86400000;
        System.err.println("AntispamLog start at " + format.format(new Date(startTime)));
    }

    /**
     * Extracts the relevant data from the log record and writes it.
     *
     * @param lme the log message event
     */
    @Override
    synchronized
    public void logMessage(LogMessageEvent lme)
    {
        if (lme == null)
        {
            archive();
            return;
        }
        LogEvent record = lme.getRecord();
        if (log == null)
        {
            return;
        }
        if (record == null)
        {
            archive();
        }
        else
        {
            if (checkFilters(record) == false)
            {
                return;
            }
            // Only rotate if the record currently being written
            // has been timestamped after the period elapsed.
            if (periodTime > 0 && record.getTime() > startTime + periodTime)
            {
                rotate();
                setStartTime();
            }
            else if (rotateSize > 1000)
            {
                long size = logFile.length();
                if (size > rotateSize)
                {
                    rotate();
                }
            }

            String header = record.getEventName();
            header = header.replaceAll("SP4MWARS", "SW");
            
            log.print(format.format(new Date(record.getTime())) + " " + header);
            // This is the main request line
            if (record.get("from") != null)
            {
                log.print(" From <" + record.get("from") + ">");
            }
            if (record.get("to") != null)
            {
                log.print(" To <" + record.get("to") + ">");
            }
            log.print(" [" + record.getMessage() + "]");
            if (record.get("data") != null)
            {
                log.print(" " + record.get("data"));
            }
            if (record.get("mail") != null)
            {
                log.println();
                log.println(record.get("mail"));
            }
            else
            {
                log.println();
            }
            if (record.get("error") != null)
            {
                log.println(" ### ERROR ###");
                try
                {
                    LineNumberReader lnr = new LineNumberReader(new StringReader((String) record.get("error")));
                    String line;
                    while ((line = lnr.readLine()) != null)
                    {
                        if (line.startsWith("\tat sun.reflect.") || line.startsWith("\tat sun.rmi.") || line.startsWith("\tat java.security.") || line.startsWith("\tat java.lang.reflect"))
                        {
                            continue;
                        }
                        log.println(line);
                    }
                }
                catch (IOException iox)
                {
                }
            }
            log.flush();
        }
    }
}

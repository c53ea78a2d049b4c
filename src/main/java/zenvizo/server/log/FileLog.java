package zenvizo.server.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Log writer on a file. Each event passing the filters is written as the
 * XML document that LogEvent(String) reads back. The file is rotated when
 * it grows over rotateSize (only above 1000 bytes). Rotating or archiving
 * moves the file aside under a ".bak" suffix, or a timestamp suffix when
 * keepLog is set.
 * It is also used as a plain file writer by the traces.
 */
public class FileLog extends AbstractLog
{
    /**
     * Suffix of kept archives, down to the millisecond.
     */
    static SimpleDateFormat archiveFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");

    /**
     * Null while the file is not open.
     */
    protected PrintWriter log;
    protected File logFile;
    /**
     * Rotation by size only happens when it is over 1000.
     */
    protected long rotateSize;
    /**
     * Period in ms after which a subclass rotates the file; 0 for none.
     */
    protected long periodTime;
    /**
     * Start of the current period.
     */
    protected long startTime;
    boolean append;
    boolean keepLog;

    public FileLog()
    {
    }

    /**
     * Opens the given file, closing the one open before. A relative name is
     * resolved against the zenvizo.base folder: a bare name goes into its
     * logs folder, a name with a separator below the folder itself.
     *
     * @param name the file name
     * @throws IOException if the file cannot be opened
     */
    public synchronized void setFile(String name) throws IOException
    {
        close();
        logFile = resolve(name);
        open();
    }

    /**
     * @param name a file name
     * @return the file it designates
     */
    static File resolve(String name)
    {
        File file = new File(name);
        String base = System.getProperty("zenvizo.base");
        if (file.isAbsolute() || base == null)
        {
            return file;
        }
        StringBuffer sb = new StringBuffer(base.replace('/', File.separatorChar));
        if (name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0)
        {
            sb.append(File.separatorChar).append("logs");
        }
        sb.append(File.separatorChar).append(name.replace('/', File.separatorChar));
        return new File(sb.toString());
    }

    void open() throws IOException
    {
        File dir = logFile.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.exists())
        {
            dir.mkdirs();
        }
        log = new PrintWriter(new FileWriter(logFile, append), true);
    }

    /**
     * @param b true to write after the current content instead of replacing it
     */
    public void setAppend(boolean b)
    {
        append = b;
    }

    /**
     * @param size size in bytes over which the file is rotated (ignored up to 1000)
     */
    public void setRotateSize(int size)
    {
        rotateSize = size;
    }

    /**
     * @param b true to keep every archive under a timestamp suffix, false
     *        to keep only the last one as ".bak"
     */
    public void setKeepLog(boolean b)
    {
        keepLog = b;
    }

    public PrintWriter getPrintWriter()
    {
        return log;
    }

    public synchronized void close()
    {
        if (log != null)
        {
            log.close();
            log = null;
        }
    }

    /**
     * Closes and deletes the file.
     *
     * @return true if the file was deleted
     */
    public synchronized boolean delete()
    {
        close();
        if (logFile == null)
        {
            return false;
        }
        return logFile.delete();
    }

    public long length()
    {
        if (logFile == null)
        {
            return 0;
        }
        return logFile.length();
    }

    /**
     * Closes the file and renames it; the name is resolved as in setFile.
     *
     * @param name the new name
     * @return true if the file was renamed
     */
    public synchronized boolean renameTo(String name)
    {
        close();
        if (logFile == null)
        {
            return false;
        }
        return logFile.renameTo(resolve(name));
    }

    /**
     * Archives the file and opens a new one under the same name.
     */
    public synchronized void rotate()
    {
        if (logFile == null)
        {
            return;
        }
        archive();
        boolean app = append;
        append = logFile.exists();
        try
        {
            open();
        }
        catch (IOException x)
        {
            x.printStackTrace();
        }
        append = app;
    }

    /**
     * Closes the file and moves it aside: "name.bak" (replacing the previous
     * one), or "name.yyyyMMddHHmmssSSS" when keepLog is set. The log stays
     * closed until start or rotate.
     */
    public synchronized void archive()
    {
        close();
        if (logFile == null || !logFile.exists())
        {
            return;
        }
        StringBuffer sb = new StringBuffer(logFile.getPath());
        sb.append('.');
        if (keepLog)
        {
            synchronized (archiveFormat)
            {
                sb.append(archiveFormat.format(new Date()));
            }
        }
        else
        {
            sb.append("bak");
        }
        File dest = new File(sb.toString());
        if (dest.exists())
        {
            dest.delete();
        }
        if (!logFile.renameTo(dest))
        {
            System.err.println("LOG can't archive :" + logFile);
        }
    }

    /**
     * The current period starts at midnight today.
     */
    public void setStartTime()
    {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        startTime = cal.getTimeInMillis();
    }

    /**
     * Reopens the file (after its current content) when it was closed.
     */
    public synchronized void start()
    {
        if (log != null || logFile == null)
        {
            return;
        }
        boolean app = append;
        append = true;
        try
        {
            open();
        }
        catch (IOException x)
        {
            x.printStackTrace();
        }
        append = app;
    }

    public void stop()
    {
        close();
    }

    public boolean isStopped()
    {
        return log == null;
    }

    /**
     * A null event or a null record archives the file. Otherwise the record
     * is written when it passes the filters, after rotating if due.
     *
     * @param lme the log message event
     */
    public synchronized void logMessage(LogMessageEvent lme)
    {
        if (lme == null || lme.getRecord() == null)
        {
            archive();
            return;
        }
        LogEvent record = lme.getRecord();
        if (log == null || checkFilters(record) == false)
        {
            return;
        }
        if (rotateSize > 1000 && logFile.length() > rotateSize)
        {
            rotate();
        }
        if (log == null)
        {
            return;
        }
        log.print(format(record));
        log.flush();
    }

    /**
     * @param record an event
     * @return the text written for it
     */
    String format(LogEvent record)
    {
        return record.toString(laconic, traceErrors);
    }
}

/*
 * Record exchanged with a client, giving this package access to the inherited record fields.
 * Stream failures are turned into ClientIOException with the original exception linked. Writing
 * stores the result of writeContent in units. Reading parses the header unless it continues a
 * record already started, then reads the content, then sets a short description from the record
 * type and control value.
 */
package zenvizo.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import zenvizo.connector.AbstractAcpRecord;

public class AcpClientRecord extends AbstractAcpRecord
{
    public AcpClientRecord()
    {
    }

    AcpClientRecord (int version)
    {
        super (version);
    }

    void setType (int t)
    {
        type = t;
    }

    int getType()
    {
        return type;
    }

    void setNext (int n)
    {
        next = n;
    }

    void setControl (int n)
    {
        control = n;
    }

    public int getControl()
    {
        return control;
    }

    public synchronized void setClientMetaData (AcpClientMetaData md)
    {
        metaData = md;
    }

    public synchronized AcpClientMetaData getClientMetaData()
    {
        return (AcpClientMetaData)metaData;
    }

    @Override
    public void requestConfirmation()
    {
         super.requestConfirmation();
    }

    /**
     * units holds the value returned by writeContent on the last write.
     */
    synchronized int getUnits()
    {
        return units;
    }

    synchronized void setUnits (int u)
    {
        units = u;
    }

    // Transaction id
    String getTransactionId()
    {
        return userContext;
    }

    int getDevice()
    {
        return device;
    }

    /**
     * The stream must be a DataOutputStream; any other stream makes the cast throw
     * ClassCastException before anything is written.
     */
    void write (OutputStream o) throws IOException
    {
        DataOutputStream out = (DataOutputStream)o;

        try
        {
            units = writeContent (out, new StringBuffer());
        }
        catch (IOException x)
        {
            ClientIOException cx = null;

            try
            {
                cx = new ClientIOException (x.getMessage());  // message could be null
            }
            catch (NullPointerException npx)
            {
                cx = new ClientIOException();
            }

            cx.setLinkedException (x);
            throw cx;
        }
    }

    void read (InputStream in) throws IOException
    {
        read (in, 0, false);
    }

    /**
     * nextRead true skips the header and reads only more content, for a record whose header was
     * already read; max is passed through to readContent.
     */
    void read (InputStream in, int max, boolean nextRead) throws IOException
    {
        DataInputStream inp = (DataInputStream)in;

        try
        {
            if (!nextRead)
                readHeader (inp);

            readContent (inp, max);
        }
        catch (IOException x)
        {
            ClientIOException cx = null;

            try
            {
                cx = new ClientIOException (x.getMessage());
            }
            catch (NullPointerException npx)
            {
                cx = new ClientIOException();
            }

            cx.setLinkedException (x);
            throw cx;
        }
    }

    @Override
    protected synchronized void readContent (DataInputStream inp, int max) throws IOException
    {
        super.readContent (inp, max);

        StringBuffer recDesc = null;

        // Short description of the record type
        switch (type)
        {
            // Types 1 and 11 are data, 4 and 7 info, 5 end, 8 control and 12 error. Any other type
            // is shown as its number, so type 3 gives "3" before the control name is added.
            case 1:
            case 11:
                recDesc = new StringBuffer ("data");
                break;

            case 4:
            case 7:
                recDesc = new StringBuffer ("info");
                break;

            case 5:
                recDesc = new StringBuffer ("end");
                break;

            case 8:
                recDesc = new StringBuffer ("control");
                break;

            case 12:
                recDesc = new StringBuffer ("error");
                break;

            default:
                recDesc = new StringBuffer (Integer.toString (type));
                break;
        }

        addControlName (recDesc, control);
        recordShortDescription = recDesc.toString();
    }

    @Override
    public Object clone()
    {
        return super.clone();
    }

    void setTraceWriter (PrintWriter pw)
    {
        traceWriter = pw;
    }

    void setTraceLevel (int l)
    {
        traceLevel = l;
    }
}

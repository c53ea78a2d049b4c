package zenvizo.convert;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.TextMessage;
import javax.resource.cci.Record;
import javax.resource.cci.Streamable;

import zenvizo.connector.cci.MsgMappedRecord;

/**
 * Moves message data into records and back. A record reads and writes its own layout through
 * javax.resource.cci.Streamable; a mapped message record that is not Streamable itself is read and
 * written through its indexed record. The property "encoding" names the character set of text
 * (default: the platform's).
 */
public class MessageUtility {

    /**
     * Fills rec from data: a byte[], a String, a JMS text or bytes message, an InputStream, or any
     * other object by its toString().
     *
     * @return rec.
     * @throws ParseException if rec cannot read data.
     * @throws UnsupportedEncodingException if the encoding is unknown.
     */
    public static Record extract(Object data, Record rec, Properties p)
            throws ParseException, UnsupportedEncodingException, MissingResourceException {
        Streamable s = streamable(rec);
        if (s == null)
            throw new ParseException("Record " + rec.getClass().getName() + " can't read data", 0);
        try {
            InputStream in;
            if (data instanceof InputStream)
                in = (InputStream) data;
            else
                in = new ByteArrayInputStream(bytes(data, encoding(p)));
            s.read(in);
        } catch (UnsupportedEncodingException x) {
            throw x;
        } catch (IOException x) {
            ParseException px = new ParseException(x.getMessage(), 0);
            px.initCause(x);
            throw px;
        } catch (JMSException x) {
            ParseException px = new ParseException(x.getMessage(), 0);
            px.initCause(x);
            throw px;
        }
        return rec;
    }

    /**
     * The message text of rec.
     */
    public static String formatString(Record rec, Properties p)
            throws UnsupportedEncodingException, MissingResourceException, IllegalArgumentException {
        String enc = encoding(p);
        byte[] b = formatBytes(rec, p);
        return enc == null ? new String(b) : new String(b, enc);
    }

    /**
     * The message bytes of rec.
     *
     * @throws IllegalArgumentException if rec cannot write itself.
     */
    public static byte[] formatBytes(Record rec, Properties p)
            throws UnsupportedEncodingException, MissingResourceException, IllegalArgumentException {
        Streamable s = streamable(rec);
        if (s == null)
            throw new IllegalArgumentException("Record " + rec.getClass().getName()
                    + " can't write data");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            s.write(out);
        } catch (UnsupportedEncodingException x) {
            throw x;
        } catch (IOException x) {
            throw new IllegalArgumentException(x.toString(), x);
        }
        return out.toByteArray();
    }

    static Streamable streamable(Record rec) {
        if (rec instanceof Streamable)
            return (Streamable) rec;
        if (rec instanceof MsgMappedRecord) {
            Record r = ((MsgMappedRecord) rec).getIndexedRecord();
            if (r instanceof Streamable)
                return (Streamable) r;
        }
        return null;
    }

    static String encoding(Properties p) {
        return p == null ? null : p.getProperty("encoding");
    }

    static byte[] bytes(Object data, String enc) throws UnsupportedEncodingException, JMSException {
        if (data instanceof byte[])
            return (byte[]) data;
        if (data instanceof BytesMessage) {
            BytesMessage m = (BytesMessage) data;
            m.reset();
            byte[] b = new byte[(int) m.getBodyLength()];
            m.readBytes(b);
            return b;
        }
        String s;
        if (data instanceof TextMessage)
            s = ((TextMessage) data).getText();
        else
            s = String.valueOf(data);
        return enc == null ? s.getBytes() : s.getBytes(enc);
    }
}

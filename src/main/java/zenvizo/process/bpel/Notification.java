package zenvizo.process.bpel;

import org.w3c.dom.Element;

/**
 * A mail notification of a business process:
 * <pre>
 * &lt;notification name="..." from="..." subject="..." interval="1h"&gt;
 *   &lt;email&gt;...&lt;/email&gt;
 *   &lt;fault&gt;port-dysfunction-port&lt;/fault&gt; &lt;alert&gt;port-warning-port&lt;/alert&gt;
 *   &lt;text&gt;...&lt;/text&gt;
 * &lt;/notification&gt;
 * </pre>
 * An empty fault or alert matches any port.
 */
public class Notification
{
    String name;
    String from;
    String subject;
    String text;
    long interval;
    String[] email;
    String[] fault;
    String[] alert;

    void load(Element e)
    {
        name = Process.attribute(e, "name");
        from = Process.attribute(e, "from");
        subject = Process.attribute(e, "subject");
        interval = Process.duration(Process.attribute(e, "interval"));
        email = Process.texts(e, "email");
        if (email == null)
            email = new String[0];
        fault = Process.texts(e, "fault");
        alert = Process.texts(e, "alert");
        String[] t = Process.texts(e, "text");
        if (t != null)
            text = t[0];
    }

    public String getName()
    {
        return name;
    }

    public String getFrom()
    {
        return from;
    }

    public String getSubject()
    {
        return subject;
    }

    public String getText()
    {
        return text;
    }

    // Shortest time in ms between two sendings, 0 = no limit
    //
    public long getInterval()
    {
        return interval;
    }

    public String[] getEmail()
    {
        return email;
    }

    // Faults that send the notification, null when none
    //
    public String[] getFault()
    {
        return fault;
    }

    // Warnings that send the notification, null when none
    //
    public String[] getAlert()
    {
        return alert;
    }
}

package zenvizo.process.bpel;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Description of a business process, read from the META-INF/process.xml of its application:
 * <pre>
 * &lt;process name="..." version="1" description="..." archive="true" archive-path="..."
 *          history-duration="30d" history-size="1000" history-context-duration="7d"
 *          history-context-size="100" delete-history="context"&gt;
 *   &lt;smtp host="..." user="..." password="..."/&gt;
 *   &lt;definitions&gt; &lt;port .../&gt; ... &lt;/definitions&gt;
 *   &lt;scope&gt; &lt;alert .../&gt; &lt;reporter .../&gt; &lt;scope&gt;...&lt;/scope&gt; &lt;/scope&gt;
 *   &lt;notification ...&gt;...&lt;/notification&gt;
 * &lt;/process&gt;
 * </pre>
 * Durations are in milliseconds, or followed by s, m, h or d.
 */
public class Process
{
    String name;
    String description;
    int version = 1;
    boolean archive;
    String archivePath;
    long historyDuration;
    long historySize;
    long historyContextDuration;
    long historyContextSize;
    String deleteHistory;
    String smtpHost;
    String smtpUser;
    String smtpPassword;
    Definitions definitions = new Definitions();
    Scope scope = new Scope();
    Notification[] notification;

    public Process()
    {
    }

    // Read the process description
    //
    public void load(String xml) throws Exception
    {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        Element root = db.parse(new InputSource(new StringReader(xml))).getDocumentElement();

        name = attribute(root, "name");
        description = attribute(root, "description");
        String s = attribute(root, "version");
        if (s != null)
            version = Integer.parseInt(s.trim());
        archive = "true".equalsIgnoreCase(attribute(root, "archive"));
        archivePath = attribute(root, "archive-path");
        historyDuration = duration(attribute(root, "history-duration"));
        historySize = count(attribute(root, "history-size"));
        historyContextDuration = duration(attribute(root, "history-context-duration"));
        historyContextSize = count(attribute(root, "history-context-size"));
        deleteHistory = attribute(root, "delete-history");

        Element smtp = child(root, "smtp");
        if (smtp != null)
        {
            smtpHost = attribute(smtp, "host");
            smtpUser = attribute(smtp, "user");
            smtpPassword = attribute(smtp, "password");
        }

        Element def = child(root, "definitions");
        if (def != null)
            definitions.load(def);
        Element sc = child(root, "scope");
        if (sc != null)
            scope.load(sc);

        List l = children(root, "notification");
        if (l.size() > 0)
        {
            notification = new Notification[l.size()];
            for (int i = 0; i < notification.length; i++)
            {
                notification[i] = new Notification();
                notification[i].load((Element) l.get(i));
            }
        }
    }

    // Application directory name of the process under apps
    //
    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public int getVersion()
    {
        return version;
    }

    public Definitions getDefinitions()
    {
        return definitions;
    }

    public Scope getScope()
    {
        return scope;
    }

    // Notifications, null when there is none
    //
    public Notification[] getNotification()
    {
        return notification;
    }

    public String getSmtpHost()
    {
        return smtpHost;
    }

    public String getSmtpUser()
    {
        return smtpUser;
    }

    public String getSmtpPassword()
    {
        return smtpPassword;
    }

    public boolean getArchive()
    {
        return archive;
    }

    public String getArchivePath()
    {
        return archivePath;
    }

    // Age in ms after which finished instances are removed, 0 = never
    //
    public long getHistoryDuration()
    {
        return historyDuration;
    }

    // Number of instances kept, 0 = no limit
    //
    public long getHistorySize()
    {
        return historySize;
    }

    // Age in ms after which the contexts of finished instances are removed, 0 = never
    //
    public long getHistoryContextDuration()
    {
        return historyContextDuration;
    }

    // Number of instance contexts kept, 0 = no limit
    //
    public long getHistoryContextSize()
    {
        return historyContextSize;
    }

    // "context" when only whole instances are removed
    //
    public String getDeleteHistory()
    {
        return deleteHistory;
    }

    // --- XML support ---------------------------------------------------
    //
    // Value of an attribute, null when absent
    //
    static String attribute(Element e, String n)
    {
        if (!e.hasAttribute(n))
            return null;
        return e.getAttribute(n);
    }

    // Local name of an element
    //
    static String name(Node n)
    {
        String s = n.getNodeName();
        int colon = s.indexOf(':');
        return colon == -1 ? s : s.substring(colon + 1);
    }

    // First child element of that name, null when there is none
    //
    static Element child(Element e, String n)
    {
        List l = children(e, n);
        return l.size() > 0 ? (Element) l.get(0) : null;
    }

    // Child elements of that name
    //
    static List children(Element e, String n)
    {
        List l = new ArrayList();
        NodeList nl = e.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++)
        {
            Node node = nl.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && n.equals(name(node)))
                l.add(node);
        }
        return l;
    }

    // Texts of the child elements of that name, null when there is none
    //
    static String[] texts(Element e, String n)
    {
        List l = children(e, n);
        if (l.size() == 0)
            return null;
        String[] s = new String[l.size()];
        for (int i = 0; i < s.length; i++)
            s[i] = ((Element) l.get(i)).getTextContent().trim();
        return s;
    }

    // Count, 0 when absent
    //
    static long count(String s)
    {
        if (s == null || s.trim().length() == 0)
            return 0;
        return Long.parseLong(s.trim());
    }

    // Duration: a number of ms, or followed by s, m, h or d
    //
    static long duration(String s)
    {
        if (s == null || s.trim().length() == 0)
            return 0;
        s = s.trim();
        long unit = 1;
        char c = Character.toLowerCase(s.charAt(s.length() - 1));
        if (c == 's')
            unit = 1000L;
        else if (c == 'm')
            unit = 60 * 1000L;
        else if (c == 'h')
            unit = 60 * 60 * 1000L;
        else if (c == 'd')
            unit = 24 * 60 * 60 * 1000L;
        if (unit != 1)
            s = s.substring(0, s.length() - 1).trim();
        return Long.parseLong(s) * unit;
    }
}

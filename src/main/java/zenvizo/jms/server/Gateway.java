/*
 * Runs a daemon thread that takes items from a read side and hands each one to a write side. The
 * read side can be a JMS queue or topic, a mail box or an FTP folder. The write side can be a
 * local or remote queue or topic, an SMTP mail, an FTP upload or an HTTP POST. start checks both
 * endpoint definitions before the thread exists, and run opens a Source and calls its poll over
 * and over; after any exception it logs, closes the source and reopens it after a pause. Each
 * Source calls the static write and only after it returns does it acknowledge, delete or record
 * the item, so an item whose write failed is met again on a later poll. The run flag, thread and
 * count are shared between the caller of start and stop and the gateway thread.
 */
package zenvizo.jms.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.rmi.registry.Registry;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import zenvizo.jms.FSBytesMessage;
import zenvizo.jms.FSConnectionFactory;
import zenvizo.jms.FSMessage;
import zenvizo.jms.FSObjectMessage;
import zenvizo.jms.FSQueue;
import zenvizo.jms.FSTextMessage;
import zenvizo.jms.FSTopic;
import zenvizo.jms.MailMessage;
import zenvizo.jms.gw.EndpointDefinition;
import zenvizo.jms.gw.FtpEndpointDefinition;
import zenvizo.jms.gw.GatewayDefinition;
import zenvizo.jms.gw.HttpEndpointDefinition;
import zenvizo.jms.gw.MailEndpointDefinition;
import zenvizo.jms.gw.QueueEndpointDefinition;
import zenvizo.jms.gw.SmbEndpointDefinition;
import zenvizo.jms.gw.TopicEndpointDefinition;
import zenvizo.jms.server.conf.DestinationDefinition;
import zenvizo.util.URLParser;

/**
 * A running gateway: a thread that reads messages from the read side and writes them to the
 * write side; a message is taken from its source only once written.
 */
class Gateway implements Runnable {

    /**
     * Milliseconds slept after each mail or FTP poll and after an error before the source is
     * opened again.
     */
    static final long POLL = 5000;

    final FSBroker broker;
    final GatewayDefinition def;
    boolean fromConfig;
    /**
     * The worker thread, null while stopped; volatile because isRunning and stop read it from
     * other threads.
     */
    volatile Thread thread;
    /**
     * Cleared by stop; the run loop and the item loops of MailSource and FtpSource test it, so
     * they end between two items rather than in the middle of one.
     */
    volatile boolean run;
    /**
     * Items carried since the last start, incremented only by the gateway thread after a
     * successful write.
     */
    volatile int count;

    Gateway(FSBroker broker, GatewayDefinition def) {
        this.broker = broker;
        this.def = def;
    }

    /**
     * Synchronized with stop, so the two never interleave; a start while the thread is alive does
     * nothing.
     */
    synchronized void start() throws JMSException {
        if (isRunning()) {
            return;
        }
        // Both sides are checked before any state changes, so an invalid definition throws
        // JMSException and leaves the gateway stopped.
        check(def.getReadFrom(), true);
        check(def.getWriteTo(), false);
        // run must be true before the thread starts, otherwise the while loop in run would exit at
        // once.
        run = true;
        count = 0;
        Thread t = new Thread(this, "jeefs-gw-" + def.getName());
        // A daemon thread does not keep the JVM alive at shutdown.
        t.setDaemon(true);
        thread = t;
        t.start();
        broker.log("info", "jeefs.gateway-started", def.getName(), null, null);
    }

    synchronized void stop() {
        // Clearing run first makes the loops end; the interrupt then wakes a sleep or a blocking
        // call early.
        run = false;
        Thread t = thread;
        thread = null;
        if (t != null) {
            t.interrupt();
            // Joining its own thread would just wait out the five-second timeout, because that
            // thread cannot end while it waits.
            if (t != Thread.currentThread()) {
                try {
                    t.join(5000);
                }
                catch (InterruptedException x) {
                }
            }
            // Logged only when a thread existed, so a second stop is silent.
            broker.log("info", "jeefs.gateway-stopped", def.getName(), null, null);
        }
    }

    boolean isRunning() {
        Thread t = thread;
        // All three must hold: a thread that has finished, or a cleared run flag, counts as
        // stopped.
        return run && t != null && t.isAlive();
    }

    /**
     * Throws JMSException for a null side, for any SMB side, for HTTP as a read side, for a queue
     * or topic without a name, for mail without host and user (read) or host and to (write), and
     * for FTP or HTTP without a URL.
     */
    static void check(EndpointDefinition e, boolean read) throws JMSException {
        if (e == null) {
            throw new JMSException((read ? "read" : "write") + " side missing");
        }
        if (e instanceof SmbEndpointDefinition) {
            throw new JMSException(e.getUrl() + ": no SMB client available");
        }
        if (read && e instanceof HttpEndpointDefinition) {
            throw new JMSException(e.getUrl() + ": HTTP is read by the broker's HTTP page");
        }
        // && binds tighter than ||, so this reads (queue and no queue name) or (topic and no topic
        // name).
        if (e instanceof QueueEndpointDefinition && ((QueueEndpointDefinition)e).getQueueName() == null
                || e instanceof TopicEndpointDefinition && ((TopicEndpointDefinition)e).getTopicName() == null) {
            throw new JMSException("destination name missing");
        }
        if (e instanceof MailEndpointDefinition) {
            MailEndpointDefinition m = (MailEndpointDefinition)e;
            if (m.getHost() == null || (read ? m.getUser() == null : m.getTo() == null)) {
                throw new JMSException("mail " + (read ? "host or user" : "host or to") + " missing");
            }
        }
        if ((e instanceof FtpEndpointDefinition || e instanceof HttpEndpointDefinition) && e.getUrl() == null) {
            throw new JMSException("url missing");
        }
    }

    public void run() {
        Source src = null;
        while (run) {
            try {
                // A null source means it was never opened or was dropped after an error; a failing
                // open also lands in the catch below and is retried after the pause.
                if (src == null) {
                    src = open(def.getReadFrom());
                }
                src.poll();
            }
            catch (Exception x) {
                // An exception caused by stop's interrupt ends the loop without being logged.
                if (!run) {
                    break;
                }
                broker.log("error", "jeefs.gateway-error", def.getName(), null, x);
                if (src != null) {
                    src.close();
                    src = null;
                }
                sleep(POLL);
            }
        }
        if (src != null) {
            src.close();
        }
    }

    /**
     * An interrupt only cuts the sleep short; the caller's loop condition on run decides whether
     * to go on.
     */
    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        }
        catch (InterruptedException x) {
        }
    }

    Source open(EndpointDefinition e) throws Exception {
        if (e instanceof MailEndpointDefinition) {
            return new MailSource((MailEndpointDefinition)e);
        }
        if (e instanceof FtpEndpointDefinition) {
            return new FtpSource(e);
        }
        // Any read side that is neither mail nor FTP is taken as a queue or topic; check has
        // already rejected SMB and HTTP.
        return new JmsSource(e);
    }

    /** The read side of a gateway. */
    abstract class Source {
        /** Carries what is there to carry now, or waits a little. */
        abstract void poll() throws Exception;

        /**
         * No-op by default; MailSource opens and closes its store within each poll, so it holds
         * nothing between polls.
         */
        void close() {
        }
    }

    /**
     * Builds a connection factory from the endpoint URL: host, port and name are taken from the
     * URI.
     */
    static FSConnectionFactory factory(EndpointDefinition e, FSBroker broker) throws Exception {
        String url = e.getUrl();
        // An empty URL means this broker itself, reached by its server name with port 0.
        if (url == null || url.length() == 0) {
            return new FSConnectionFactory("localhost", 0, broker.getServerName());
        }
        java.net.URI u = new java.net.URI(url);
        String name = u.getPath();
        if (name == null || name.length() <= 1) {
            name = "jeefs";
        }
        else {
            name = name.substring(1);
        }
        return new FSConnectionFactory(u.getHost(), (u.getPort() > 0) ? u.getPort() : Registry.REGISTRY_PORT, name);
    }

    /** Messages of a queue, or of a topic through a durable subscription named after the gateway. */
    class JmsSource extends Source {
        Connection con;
        Session session;
        MessageConsumer consumer;

        JmsSource(EndpointDefinition e) throws Exception {
            // CLIENT_ACKNOWLEDGE keeps each received message unacknowledged until poll has written
            // it.
            con = factory(e, broker).createConnection(e.getUser(), e.getPassword());
            try {
                if (e instanceof TopicEndpointDefinition) {
                    // A durable subscription needs a client ID; its subscription name is the
                    // gateway name, so under standard JMS durable rules messages published while
                    // the gateway is stopped are kept for it.
                    con.setClientID("jeefs-gw");
                    session = con.createSession(false, Session.CLIENT_ACKNOWLEDGE);
                    consumer = session.createDurableSubscriber(new FSTopic(((TopicEndpointDefinition)e).getTopicName()),
                        def.getName());
                }
                else {
                    session = con.createSession(false, Session.CLIENT_ACKNOWLEDGE);
                    consumer = session.createConsumer(new FSQueue(((QueueEndpointDefinition)e).getQueueName()));
                }
                con.start();
            }
            catch (Exception x) {
                // A failure part way through setup closes the connection before rethrowing, since
                // run never receives a source to close.
                close();
                throw x;
            }
        }

        void poll() throws Exception {
            // The one-second timeout bounds how long a stop waits before the run flag is seen.
            Message m = consumer.receive(1000);
            if (m == null) {
                return;
            }
            try {
                write(broker, def, (FSMessage)m);
            }
            catch (Exception x) {
                // recover makes the session deliver its unacknowledged messages again; the rethrow
                // sends run into its error path, which closes and reopens the source.
                session.recover();
                throw x;
            }
            // Acknowledged only after write returned, which is what takes the message from the
            // queue or subscription.
            m.acknowledge();
            count++;
        }

        void close() {
            try {
                // Closing the connection also closes its session and consumer, as JMS specifies;
                // errors on close are ignored.
                con.close();
            }
            catch (JMSException x) {
            }
        }
    }

    /** The mails of a mail box; each is deleted from the box once carried. */
    class MailSource extends Source {
        final MailEndpointDefinition e;

        MailSource(MailEndpointDefinition e) {
            this.e = e;
        }

        void poll() throws Exception {
            // POP3 is the store protocol when none is configured.
            String protocol = (e.getProtocol() == null || e.getProtocol().length() == 0) ? "pop3" : e.getProtocol();
            javax.mail.Session ms = javax.mail.Session.getInstance(new Properties());
            Store store = ms.getStore(protocol);
            // -1 lets JavaMail use the protocol's default port.
            store.connect(e.getHost(), (e.getPort() > 0) ? e.getPort() : -1, e.getUser(), e.getPassword());
            try {
                Folder inbox = store.getFolder("INBOX");
                inbox.open(Folder.READ_WRITE);
                try {
                    javax.mail.Message[] msgs = inbox.getMessages();
                    for (int i = 0; i < msgs.length && run; i++) {
                        // The broker-issued entry name is used both as the FileName property and
                        // as the prefix of the saved attachment files.
                        String entry = broker.newEntryName();
                        MailMessage mm = mailMessage(msgs[i], attachmentDir(), entry);
                        FSObjectMessage om = new FSObjectMessage();
                        om.setObject(mm);
                        om.setStringProperty("FileName", entry);
                        try {
                            write(broker, def, om);
                        }
                        catch (Exception x) {
                            // The files saved for this mail are removed, and the mail is not
                            // flagged, so the next poll reads it again.
                            mm.removeAttachments();
                            throw x;
                        }
                        // Mails flagged in this poll before a later failure are still expunged by
                        // the close below, since that close runs in a finally.
                        msgs[i].setFlag(Flags.Flag.DELETED, true);
                        count++;
                    }
                }
                finally {
                    // close(true) expunges the messages flagged DELETED, which is what removes
                    // carried mails from the box.
                    inbox.close(true);
                }
            }
            finally {
                store.close();
            }
            sleep(POLL);
        }
    }

    /**
     * @return where the attachments of the mails read go:
     *         <code>&lt;base&gt;/var/jeefsgw/&lt;destination&gt;/attachments</code>.
     */
    File attachmentDir() {
        // The destination part of the path is the write side's queue or topic name, and the
        // gateway name for any other write side.
        EndpointDefinition w = def.getWriteTo();
        String dest = def.getName();
        if (w instanceof QueueEndpointDefinition) {
            dest = ((QueueEndpointDefinition)w).getQueueName();
        }
        else if (w instanceof TopicEndpointDefinition) {
            dest = ((TopicEndpointDefinition)w).getTopicName();
        }
        // The base comes from the zenvizo.base system property, "." when unset; with base /b and
        // queue orders this gives /b/var/jeefsgw/orders/attachments on a system whose separator is
        // "/".
        StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base", "."));
        sb.append(File.separatorChar).append("var").append(File.separatorChar).append("jeefsgw");
        sb.append(File.separatorChar).append(dest).append(File.separatorChar).append("attachments");
        return new File(sb.toString());
    }

    static MailMessage mailMessage(javax.mail.Message msg, File dir, String entry) throws Exception {
        MailMessage mm = new MailMessage();
        mm.setFrom(addresses(msg.getFrom()));
        mm.setTo(addresses(msg.getRecipients(javax.mail.Message.RecipientType.TO)));
        mm.setCc(addresses(msg.getRecipients(javax.mail.Message.RecipientType.CC)));
        mm.setSubject(msg.getSubject());
        Date d = msg.getSentDate();
        // A mail without a sent date gets 0.
        mm.setSentDate((d == null) ? 0 : d.getTime());
        part(msg, mm, dir, entry);
        return mm;
    }

    static String addresses(Address[] a) {
        // Null when there are no addresses, otherwise the addresses as InternetAddress.toString
        // formats them, comma-separated.
        return (a == null || a.length == 0) ? null : InternetAddress.toString(a);
    }

    static void part(Part p, MailMessage mm, File dir, String entry) throws Exception {
        String fn = p.getFileName();
        if (fn == null && p.isMimeType("multipart/*")) {
            Multipart mp = (Multipart)p.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                part(mp.getBodyPart(i), mm, dir, entry);
            }
        }
        else if (fn == null && p.isMimeType("text/plain") && mm.getText() == null) {
            mm.setText(String.valueOf(p.getContent()));
        }
        else if (fn != null || Part.ATTACHMENT.equalsIgnoreCase(p.getDisposition())) {
            if (fn == null) {
                fn = "attachment";
            }
            // Only the last path element of the name is kept, so the file is created directly in
            // dir.
            fn = new File(fn).getName();
            dir.mkdirs();
            // Files are named entry_N-name, where N is one more than the number of attachments
            // recorded so far; entry E1 with a second attachment a.pdf gives E1_2-a.pdf.
            File f = new File(dir, entry + "_" + (mm.getAttachmentCount() + 1) + "-" + fn);
            InputStream in = p.getInputStream();
            try {
                OutputStream out = new FileOutputStream(f);
                try {
                    in.transferTo(out);
                }
                finally {
                    out.close();
                }
            }
            finally {
                in.close();
            }
            // Recorded only after the copy finished; if the copy fails, the file is left
            // unrecorded and the exception goes up to the caller.
            mm.addAttachment(fn, f);
        }
        else if (mm.getText() == null && p.isMimeType("text/*")) {
            mm.setText(String.valueOf(p.getContent()));
        }
    }

    /** The files of an FTP folder; the names carried are remembered in the broker's folder. */
    class FtpSource extends Source {
        /**
         * The folder URL, with the user and password merged in by withUser.
         */
        final String base;
        /**
         * Lives at <serverDir>/.gateways/<gateway name>.done and holds one carried file name per
         * line.
         */
        final File doneFile;
        final HashSet<String> done = new HashSet<String>();

        FtpSource(EndpointDefinition e) throws IOException {
            base = withUser(e.getUrl(), e.getUser(), e.getPassword());
            File dir = new File(broker.serverDir, ".gateways");
            dir.mkdirs();
            doneFile = new File(dir, def.getName() + ".done");
            // Reloaded each time the source is built, including after an error, so names carried
            // before a restart are still skipped.
            if (doneFile.exists()) {
                BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(doneFile), "UTF-8"));
                try {
                    String l;
                    while ((l = r.readLine()) != null) {
                        done.add(l);
                    }
                }
                finally {
                    r.close();
                }
            }
        }

        void poll() throws Exception {
            String dir = base.endsWith("/") ? base : base + "/";
            // The ";type=d" typecode (RFC 1738) asks the FTP URL handler for a directory listing
            // instead of a file.
            BufferedReader r = new BufferedReader(new InputStreamReader(new URL(dir + ";type=d").openStream(), "UTF-8"));
            java.util.ArrayList<String> names = new java.util.ArrayList<String>();
            try {
                String l;
                while ((l = r.readLine()) != null) {
                    l = l.trim();
                    // Blank lines are skipped, and so are long-format lines starting with "d",
                    // which are directories.
                    if (l.length() == 0 || l.startsWith("d") && l.indexOf(' ') > 0) {
                        continue;
                    }
                    // In a long-format line the name is the text after the last space, so
                    // "-rw-r--r-- 1 u g 12 a.txt" gives "a.txt"; a bare name line is used as is.
                    String n = (l.indexOf(' ') > 0) ? l.substring(l.lastIndexOf(' ') + 1) : l;
                    if (!".".equals(n) && !"..".equals(n)) {
                        names.add(n);
                    }
                }
            }
            finally {
                r.close();
            }
            for (int i = 0; i < names.size() && run; i++) {
                String n = names.get(i);
                if (done.contains(n)) {
                    continue;
                }
                // ";type=i" fetches the file in binary mode.
                InputStream in = new URL(dir + n + ";type=i").openStream();
                byte[] b;
                try {
                    b = in.readAllBytes();
                }
                finally {
                    in.close();
                }
                // The write comes first, and only after it succeeds is the name added to done and
                // appended to doneFile. A failed write therefore leaves the name unrecorded, and
                // the file is carried on a later poll. Files stay on the server, and this list is
                // what keeps them from being carried twice.
                write(broker, def, fromBytes(broker, def.getWriteTo(), b, n));
                done.add(n);
                OutputStream out = new FileOutputStream(doneFile, true);
                try {
                    out.write((n + "\n").getBytes("UTF-8"));
                }
                finally {
                    out.close();
                }
                count++;
            }
            sleep(POLL);
        }
    }

    static String withUser(String url, String user, String password) throws IOException {
        // The URL is returned unchanged when no user is given or the URL already has an '@' after
        // its first character.
        if (user == null || user.length() == 0 || url.indexOf('@') > 0) {
            return url;
        }
        URLParser up = new URLParser(url);
        // User and password are URL-encoded, so that for example "a@x" becomes "a%40x" and cannot
        // end the user-info part early.
        up.setUser(URLEncoder.encode(user, "UTF-8"));
        if (password != null) {
            up.setPassword(URLEncoder.encode(password, "UTF-8"));
        }
        return up.toString();
    }

    // ---------------------------------------------------------------- write side

    /**
     * @return a message for the write side of a gateway made of bytes read elsewhere: text when
     *         it goes to a local text destination, bytes otherwise.
     */
    static FSMessage fromBytes(FSBroker broker, EndpointDefinition target, byte[] body, String fileName)
        throws JMSException {
        String dest = null;
        if (target instanceof QueueEndpointDefinition) {
            dest = ((QueueEndpointDefinition)target).getQueueName();
        }
        else if (target instanceof TopicEndpointDefinition) {
            dest = ((TopicEndpointDefinition)target).getTopicName();
        }
        // Only a queue or topic write side can be looked up; every other target gets a bytes
        // message.
        DestinationDefinition d = (dest == null) ? null : FSBroker.getDestinationDefinition(dest);
        FSMessage m;
        // A text message is built only when the destination is configured with FSTextMessage as
        // its message class.
        if (d != null && FSTextMessage.class.getName().equals(d.getMessageClass())) {
            m = new FSTextMessage();
        }
        else {
            m = new FSBytesMessage();
        }
        m.setBodyBytes(body);
        if (fileName != null) {
            m.setStringProperty("FileName", fileName);
        }
        return m;
    }

    /**
     * Writes a message to the write side of a gateway.
     */
    static void write(FSBroker broker, GatewayDefinition def, FSMessage m) throws Exception {
        EndpointDefinition e = def.getWriteTo();
        // Writes one message to the write side, chosen by the endpoint type; any exception reaches
        // the calling source, which then keeps the item.
        if (e instanceof QueueEndpointDefinition || e instanceof TopicEndpointDefinition) {
            boolean topic = e instanceof TopicEndpointDefinition;
            String name = topic ? ((TopicEndpointDefinition)e).getTopicName() : ((QueueEndpointDefinition)e).getQueueName();
            javax.jms.Destination dest = topic ? (javax.jms.Destination)new FSTopic(name) : new FSQueue(name);
            // With no URL the message goes to this broker directly; the destination must be set
            // here because no producer sets it.
            if (e.getUrl() == null || e.getUrl().length() == 0) {
                m.setJMSDestination(dest);
                broker.sendLocal(m);
                return;
            }
            // A remote destination gets a new connection for each message, closed in the finally
            // even if the send fails.
            Connection con = factory(e, broker).createConnection(e.getUser(), e.getPassword());
            try {
                Session s = con.createSession(false, Session.AUTO_ACKNOWLEDGE);
                MessageProducer p = s.createProducer(dest);
                p.send(m);
            }
            finally {
                con.close();
            }
        }
        else if (e instanceof MailEndpointDefinition) {
            mail((MailEndpointDefinition)e, m);
        }
        else if (e instanceof FtpEndpointDefinition) {
            String url = withUser(e.getUrl(), e.getUser(), e.getPassword());
            if (!url.endsWith("/")) {
                url += "/";
            }
            // Uploads the body as a binary FTP file named by fileName.
            OutputStream out = new URL(url + fileName(m) + ";type=i").openConnection().getOutputStream();
            try {
                out.write(bytes(m));
            }
            finally {
                out.close();
            }
        }
        else if (e instanceof HttpEndpointDefinition) {
            HttpURLConnection c = (HttpURLConnection)new URL(e.getUrl()).openConnection();
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            // Text messages are posted as text/plain with the JVM default charset name, everything
            // else as application/octet-stream.
            c.setRequestProperty("Content-Type", (m instanceof FSTextMessage) ? "text/plain; charset="
                + Charset.defaultCharset().name() : "application/octet-stream");
            if (e.getUser() != null) {
                // Basic auth over "user:password" in UTF-8, with an empty password when none is
                // set; user u with no password gives "u:", which encodes to "dTo=".
                String auth = e.getUser() + ":" + (e.getPassword() == null ? "" : e.getPassword());
                c.setRequestProperty("Authorization", "Basic "
                    + java.util.Base64.getEncoder().encodeToString(auth.getBytes("UTF-8")));
            }
            OutputStream out = c.getOutputStream();
            try {
                out.write(bytes(m));
            }
            finally {
                out.close();
            }
            // Reading the response code completes the request, and any status outside 200–299
            // throws, so the source keeps the item.
            int code = c.getResponseCode();
            c.disconnect();
            if (code < 200 || code >= 300) {
                throw new IOException(e.getUrl() + ": HTTP " + code);
            }
        }
        else {
            // Any other write side goes to check, which throws for a missing or SMB endpoint.
            check(e, false);
        }
    }

    static String fileName(FSMessage m) throws JMSException {
        String n = m.getStringProperty("FileName");
        if (n == null || n.length() == 0) {
            // Without a FileName property the message ID is used with ':' replaced by '_', so
            // "ID:42" becomes "ID_42"; only the last path element of the result is returned.
            n = String.valueOf(m.getJMSMessageID()).replace(':', '_');
        }
        return new File(n).getName();
    }

    static byte[] bytes(FSMessage m) throws JMSException {
        // A carried mail contributes its text, in the default charset, and an empty array when it
        // has no text; any other message contributes its body bytes, or an empty array when there
        // are none.
        if (m instanceof FSObjectMessage && ((FSObjectMessage)m).getObject() instanceof MailMessage) {
            String t = ((MailMessage)((FSObjectMessage)m).getObject()).getText();
            return (t == null) ? new byte[0] : t.getBytes(Charset.defaultCharset());
        }
        byte[] b = m.getBodyBytes();
        return (b == null) ? new byte[0] : b;
    }

    static void mail(MailEndpointDefinition e, FSMessage m) throws Exception {
        Properties p = new Properties();
        p.setProperty("mail.smtp.host", e.getHost());
        if (e.getPort() > 0) {
            p.setProperty("mail.smtp.port", String.valueOf(e.getPort()));
        }
        // SMTP authentication is switched on only when a user is configured; the same user and
        // password are passed to connect below.
        if (e.getUser() != null) {
            p.setProperty("mail.smtp.auth", "true");
        }
        javax.mail.Session ms = javax.mail.Session.getInstance(p);
        MimeMessage mime = new MimeMessage(ms);
        MailMessage mm = null;
        if (m instanceof FSObjectMessage && ((FSObjectMessage)m).getObject() instanceof MailMessage) {
            mm = (MailMessage)((FSObjectMessage)m).getObject();
        }
        String from = e.getFrom();
        // The configured sender wins; for a carried mail the original From is the fallback.
        if (from == null && mm != null) {
            from = mm.getFrom();
        }
        if (from != null) {
            mime.setFrom(new InternetAddress(from));
        }
        // The To setting may list several addresses, comma-separated, as InternetAddress.parse
        // accepts.
        mime.setRecipients(javax.mail.Message.RecipientType.TO, InternetAddress.parse(e.getTo()));
        String subject = e.getSubject();
        if (subject == null) {
            // Without a configured subject, a mail keeps its own subject and other messages use
            // their FileName property.
            subject = (mm != null) ? mm.getSubject() : m.getStringProperty("FileName");
        }
        mime.setSubject(subject);
        mime.setSentDate(new Date());
        MimeMultipart mp = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        // A carried mail gets its text and its saved attachment files. A text message gets just
        // its text. Any other message gets an empty text and its bytes as one octet-stream
        // attachment named by fileName.
        if (mm != null) {
            text.setText((mm.getText() == null) ? "" : mm.getText());
            mp.addBodyPart(text);
            for (int i = 0; i < mm.getAttachmentCount(); i++) {
                MimeBodyPart a = new MimeBodyPart();
                a.setDataHandler(new DataHandler(new FileDataSource(mm.getAttachmentFile(i))));
                a.setFileName(mm.getAttachmentName(i));
                mp.addBodyPart(a);
            }
        }
        else if (m instanceof FSTextMessage) {
            text.setText(((FSTextMessage)m).getText());
            mp.addBodyPart(text);
        }
        else {
            text.setText("");
            mp.addBodyPart(text);
            MimeBodyPart a = new MimeBodyPart();
            a.setDataHandler(new DataHandler(new javax.mail.util.ByteArrayDataSource(bytes(m), "application/octet-stream")));
            a.setFileName(fileName(m));
            mp.addBodyPart(a);
        }
        mime.setContent(mp);
        // saveChanges updates the MIME headers to match the content before the send.
        mime.saveChanges();
        Transport t = ms.getTransport("smtp");
        t.connect(e.getHost(), (e.getPort() > 0) ? e.getPort() : -1, e.getUser(), e.getPassword());
        try {
            // Only TO recipients are set, so getAllRecipients returns exactly the parsed To list.
            t.sendMessage(mime, mime.getAllRecipients());
        }
        finally {
            t.close();
        }
    }
}

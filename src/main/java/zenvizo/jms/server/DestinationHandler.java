/*
 * Keeps the messages of one queue or topic as files and hands them to consumers. Each message is a
 * body file in the data folder plus a serialized MessageControl in control/. store and scan add
 * entries to the ordered entries map. take hands out the first free entry and registers a Delivery
 * with the broker; acknowledge, release, dropSlot and dispose then end or retry that delivery. A
 * topic message carries one slot per subscriber present when it was stored and is disposed once
 * every slot is acknowledged, while all queue consumers use the slot id Q. All this state is
 * guarded by the handler's own monitor, whose wait and notifyAll also park and wake receivers.
 */
package zenvizo.jms.server;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;

import zenvizo.jms.FSBytesMessage;
import zenvizo.jms.FSMessage;
import zenvizo.jms.FSQueue;
import zenvizo.jms.FSTopic;
import zenvizo.jms.server.conf.DestinationDefinition;
import zenvizo.jms.server.conf.TopicDefinition;
import zenvizo.jms.server.conf.WriteComplete;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.Serialization;
import zenvizo.util.StringUtility;

/**
 * The files of one destination. Its own folder is <code>&lt;work&gt;/&lt;server&gt;/&lt;name&gt;</code>
 * (control files in <code>control/</code>, durable subscribers of a topic in
 * <code>subscribers.xml</code>); the message files are in the destination's path, or in
 * <code>data/</code> of its own folder. A message file is written under a hidden temporary name,
 * then its control file, then it gets its name; on start, what was left half written is removed.
 */
class DestinationHandler {

    /**
     * Suffix of control files; open deletes any file in control/ without it, such as a control
     * file left behind under its temporary name.
     */
    static final String CONTROL = ".ctl";

    final FSBroker broker;
    /**
     * Replaced by configure on reload; it is read at each call, so a new path or onAcknowledge
     * takes effect at once.
     */
    DestinationDefinition def;
    final String name;
    final boolean topic;
    /** Connection that owns a temporary destination, null otherwise. */
    final String owner;
    /** Whether it comes from the broker's configuration file (and goes with it on reload). */
    boolean fromConfig;
    /**
     * Folder named after the destination under the server folder (or under .temporary for a
     * temporary destination); it holds control/, subscribers.xml and the default data/.
     */
    final File home;
    final File controlDir;
    /**
     * Set by configure, not by the constructor, so it stays null until open or configure has run.
     */
    File dataDir;
    /**
     * Only while this is true does receive take messages and scan read the folder; until then
     * receivers wait.
     */
    boolean running;
    /**
     * Set for good by close; from then on check throws in store, receive, browse and addConsumer.
     */
    boolean removed;

    /**
     * Entry name to entry; iteration order is delivery order, sorted by timestamp at open and in
     * arrival order afterwards.
     */
    final LinkedHashMap<String, NamedEntry> entries = new LinkedHashMap<String, NamedEntry>();
    final LinkedHashMap<String, Consumer> consumers = new LinkedHashMap<String, Consumer>();
    /**
     * Durable subscriptions of a topic, kept in subscribers.xml by saveDurables; each gets a slot
     * in new messages even while no consumer of it is connected.
     */
    final SubscribersList durables = new SubscribersList();
    /** Size and date of the files of the path at the last scan. */
    final HashMap<String, long[]> seen = new HashMap<String, long[]>();
    /**
     * Optional listener deciding when a file in the path is fully written; null makes scan wait
     * until size and date stay the same between two scans.
     */
    FileFilter writeComplete;

    /**
     * Only sets names and folders; nothing touches the disk until open.
     */
    DestinationHandler(FSBroker broker, DestinationDefinition def, File serverDir, String owner) {
        this.broker = broker;
        this.def = def;
        this.name = def.getName();
        this.topic = def instanceof TopicDefinition;
        this.owner = owner;
        home = new File(serverDir, name);
        controlDir = new File(home, "control");
    }

    /**
     * Creates the folders and reads back the messages kept.
     */
    synchronized void open() throws JMSException {
        try {
            // configure comes first because it sets dataDir, which the mkdirs below and the
            // cleanup at the end need.
            configure(def);
            controlDir.mkdirs();
            dataDir.mkdirs();
            if (topic) {
                durables.load(new File(home, "subscribers.xml").getPath());
            }
        }
        catch (Exception x) {
            throw FSBroker.jmsException(name + ": " + x, x);
        }
        // Recovered entries are collected first and sorted before they go into entries, so
        // delivery order follows the stored timestamps.
        ArrayList<NamedEntry> list = new ArrayList<NamedEntry>();
        File[] ctl = controlDir.listFiles();
        for (int i = 0; ctl != null && i < ctl.length; i++) {
            String fn = ctl[i].getName();
            if (!fn.endsWith(CONTROL)) {
                ctl[i].delete();
                continue;
            }
            String entry = fn.substring(0, fn.length() - CONTROL.length());
            MessageControl mc;
            try {
                mc = (MessageControl)Serialization.readObject(ctl[i].getPath());
            }
            catch (Exception x) {
                // An unreadable control file is logged and deleted; its body, if any, is left in
                // the data folder.
                broker.log("error", "jeefs.control-error", name, ctl[i].getPath(), x);
                ctl[i].delete();
                continue;
            }
            File body = new File(dataDir, entry);
            File tmp = temporary(entry);
            // A control file is written only once the temporary body is complete, so a control
            // file with only the temporary body means the final rename was cut short, and open
            // finishes it here.
            if (!body.exists() && tmp.exists()) {
                tmp.renameTo(body);
            }
            if (!body.exists()) {
                // With no body at all the message is lost, and its control file goes with it.
                ctl[i].delete();
                continue;
            }
            NamedEntry e = new NamedEntry(body, mc);
            if (topic && mc.consumers != null) {
                // non-durable subscribers are gone, as are durable ones that were removed
                for (int j = 0; j < mc.consumers.length; j++) {
                    String sid = mc.consumers[j];
                    if (!sid.startsWith("D-") || findDurableBySlot(sid) == null) {
                        mc.acked[j] = true;
                    }
                }
                // If no living subscriber is left, the message is disposed now; save is false, so
                // no control file is rewritten, and entries is still empty, so nothing is removed
                // from it.
                if (mc.allAcked() && !mc.done) {
                    dispose(e, false);
                    continue;
                }
            }
            list.add(e);
        }
        // Equal timestamps fall back to the name: two entries at 5000 ms named a and b come out as
        // a, then b.
        Collections.sort(list, (a, b) -> {
            int c = Long.compare(a.control.timestamp, b.control.timestamp);
            return (c != 0) ? c : a.getName().compareTo(b.getName());
        });
        for (NamedEntry e : list) {
            entries.put(e.getName(), e);
        }
        // bodies whose control file was never written
        File[] data = dataDir.listFiles();
        // This runs after the renames above, so only temporary bodies that no control file names
        // are left to delete.
        for (int i = 0; data != null && i < data.length; i++) {
            String fn = data[i].getName();
            if (fn.startsWith(".") && fn.endsWith(".tmp")) {
                data[i].delete();
            }
        }
    }

    /**
     * Takes a (new) definition: path, write-complete listener.
     */
    synchronized void configure(DestinationDefinition d) throws Exception {
        def = d;
        // A path in the definition makes the destination use that folder, shared with whatever
        // else writes or reads files there; without one, a private data folder under home is used.
        if (d.getPath() != null && d.getPath().length() > 0) {
            dataDir = new File(StringUtility.parseSystemProperty(d.getPath()));
        }
        else {
            dataDir = new File(home, "data");
        }
        // Cleared first, so a new definition without a listener drops the previous one.
        writeComplete = null;
        WriteComplete wc = d.getWriteComplete();
        if (wc != null && wc.getListenerClass() != null && wc.getListenerClass().length() > 0) {
            // The listener is loaded by the thread's context class loader when there is one, else
            // by this class's loader; it needs a no-argument constructor and must be a FileFilter,
            // or configure throws.
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) {
                cl = getClass().getClassLoader();
            }
            Object o = Class.forName(wc.getListenerClass(), true, cl).getDeclaredConstructor().newInstance();
            ConfigProperty.configure(o, wc.getConfigProperty());
            writeComplete = (FileFilter)o;
        }
        // Stability data from the old settings is dropped, so every file in the path must look
        // unchanged over two new scans before it becomes a message.
        seen.clear();
    }

    /**
     * Hidden name of a body being written: for entry abc it is .abc.tmp. scan and fileName skip
     * such names, and open deletes the ones that no control file names.
     */
    File temporary(String entry) {
        return new File(dataDir, "." + entry + ".tmp");
    }

    /**
     * Only an input destination has its path scanned for new files; an output-only one just gets
     * the bodies written to it.
     */
    boolean isInput() {
        return def.getPath() != null && def.getPath().length() > 0 && !def.getOutputOnly();
    }

    // ---------------------------------------------------------------- sending

    /**
     * Keeps a message for the consumers of the destination.
     * @param origin the sending connection.
     */
    synchronized void store(FSMessage m, String origin) throws JMSException {
        check();
        MessageControl mc = new MessageControl();
        mc.messageClass = m.getClass().getName();
        mc.messageId = m.getJMSMessageID();
        // A zero timestamp is replaced with the current time, because the sort at open orders
        // entries by it.
        mc.timestamp = (m.getJMSTimestamp() != 0) ? m.getJMSTimestamp() : System.currentTimeMillis();
        mc.correlationId = m.getJMSCorrelationID();
        mc.replyTo = m.getJMSReplyTo();
        mc.deliveryMode = m.getJMSDeliveryMode();
        mc.type = m.getJMSType();
        mc.expiration = m.getJMSExpiration();
        mc.priority = m.getJMSPriority();
        mc.properties.putAll(m.getProperties());
        mc.origin = origin;
        // A topic message is bound to the subscribers present now; with none it is dropped before
        // anything is written, and later subscribers never see it.
        if (topic) {
            String[] slots = subscribersFor(mc);
            if (slots.length == 0) {
                return;
            }
            mc.consumers = slots;
            mc.acked = new boolean[slots.length];
        }
        byte[] body = m.getBodyBytes();
        if (body == null) {
            // A null body is stored as an empty file.
            body = new byte[0];
        }
        // The sender may ask for a name through the FileName property; fileName falls back to a
        // generated one.
        String fileName = fileName((String)mc.properties.get("FileName"));
        try {
            dataDir.mkdirs();
            if (def.getOutputOnly() && def.getPath() != null && def.getPath().length() > 0) {
                // nobody receives from an output-only destination: the file is its only trace
                File tmp = temporary(fileName);
                FileUtility.WriteFile(tmp, body);
                // The atomic rename makes the file appear whole to whoever reads the path; no
                // control file and no entry are made, so it is never delivered.
                Files.move(tmp.toPath(), new File(dataDir, fileName).toPath(), StandardCopyOption.ATOMIC_MOVE);
                return;
            }
            // FileName and ParentName tell the receiver where its body file lies.
            mc.properties.put("FileName", fileName);
            mc.properties.put("ParentName", dataDir.getAbsolutePath());
            mc.ready = true;
            // The body goes under its hidden name, then the control file is written, then the body
            // is renamed; if this is cut short, open can finish or clean up what was left.
            File tmp = temporary(fileName);
            FileUtility.WriteFile(tmp, body);
            writeControl(fileName, mc);
            File f = new File(dataDir, fileName);
            // ATOMIC_MOVE makes the rename all or nothing; where the file system cannot do that,
            // Files.move throws an IOException, which becomes a JMSException.
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.ATOMIC_MOVE);
            entries.put(fileName, new NamedEntry(f, mc));
        }
        catch (IOException x) {
            throw FSBroker.jmsException(name + ": " + x, x);
        }
        // Wakes receivers waiting in receive.
        notifyAll();
    }

    /**
     * @return the name asked for when it is a plain file name not in use, else a new one.
     */
    String fileName(String wanted) {
        // A requested name is refused when it is hidden, when it holds a path separator (so it
        // cannot point outside dataDir), or when it would clash with an entry, a body, a temporary
        // body or a control file.
        if (wanted != null && wanted.length() > 0 && !wanted.startsWith(".") && wanted.indexOf('/') < 0
                && wanted.indexOf('\\') < 0 && wanted.indexOf(File.separatorChar) < 0
                && !entries.containsKey(wanted) && !new File(dataDir, wanted).exists()
                && !temporary(wanted).exists() && !new File(controlDir, wanted + CONTROL).exists()) {
            return wanted;
        }
        String n;
        // Generated names sort by creation time; the loop repeats only on a clash, such as a file
        // with that name already in the path.
        do {
            n = broker.newEntryName();
        } while (new File(dataDir, n).exists() || entries.containsKey(n));
        return n;
    }

    /**
     * @return the slots of the subscribers a topic message goes to.
     */
    String[] subscribersFor(MessageControl mc) {
        // Topic selectors are applied here, once at store time, which is why take checks selectors
        // only for queues.
        Map<String, Object> values = values(mc);
        ArrayList<String> l = new ArrayList<String>();
        for (Consumer c : consumers.values()) {
            // Durable consumers are skipped here and served through the durables list below, so
            // each durable subscription gets exactly one slot whether it is connected or not.
            if (c.durable != null) {
                continue;
            }
            // noLocal skips messages sent through the subscriber's own connection.
            if (c.noLocal && c.connection.equals(mc.origin)) {
                continue;
            }
            if (c.selector.matches(values)) {
                l.add(c.slotId);
            }
        }
        SubscribersList.Subscriber[] s = durables.getSubscriber();
        for (int i = 0; i < s.length; i++) {
            Consumer active = null;
            // The connected consumer of a subscription, if any, is looked up only to apply its
            // noLocal.
            for (Consumer c : consumers.values()) {
                if (s[i].name.equals(c.durable)) {
                    active = c;
                }
            }
            if (active != null && active.noLocal && active.connection.equals(mc.origin)) {
                continue;
            }
            try {
                // The stored selector text is parsed for each message; a text that does not parse
                // gives that subscription no slot, without any error.
                if (new Selector(s[i].selector).matches(values)) {
                    l.add("D-" + s[i].hashHexa);
                }
            }
            catch (JMSException x) {
            }
        }
        return l.toArray(new String[l.size()]);
    }

    /**
     * @return the values a selector sees: the properties and the header fields.
     */
    static Map<String, Object> values(MessageControl mc) {
        // Properties go in first, so a property named like a header field is overwritten by the
        // header value.
        HashMap<String, Object> v = new HashMap<String, Object>(mc.properties);
        // Delivery mode is given by its name, the form a JMS selector compares it with.
        v.put("JMSDeliveryMode", (mc.deliveryMode == javax.jms.DeliveryMode.NON_PERSISTENT) ? "NON_PERSISTENT" : "PERSISTENT");
        v.put("JMSPriority", Integer.valueOf(mc.priority));
        v.put("JMSTimestamp", Long.valueOf(mc.timestamp));
        if (mc.messageId != null) {
            v.put("JMSMessageID", mc.messageId);
        }
        if (mc.correlationId != null) {
            v.put("JMSCorrelationID", mc.correlationId);
        }
        if (mc.type != null) {
            v.put("JMSType", mc.type);
        }
        return v;
    }

    // ---------------------------------------------------------------- receiving

    void check() throws JMSException {
        if (removed) {
            throw new InvalidDestinationException(name + ": removed");
        }
    }

    /**
     * @param timeout milliseconds to wait, 0 not to wait.
     */
    synchronized FSMessage receive(Consumer c, long timeout) throws JMSException {
        // A timeout of 0 gives an end already reached, so the loop tries once and returns null
        // without waiting.
        long end = System.currentTimeMillis() + timeout;
        while (true) {
            check();
            // A closed consumer or a stopped broker makes receive return null, the JMS signal that
            // no message comes.
            if (c.closed || broker.stopped) {
                return null;
            }
            // A stopped destination takes nothing; the caller waits until setRunning wakes it or
            // the time is up.
            if (running) {
                FSMessage m = take(c);
                if (m != null) {
                    return m;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            try {
                // wait releases the monitor; store, release, scan, setRunning, removeConsumer,
                // close and wakeUp notify, and the loop then checks everything again.
                wait(left);
            }
            catch (InterruptedException x) {
                // An interrupt ends the receive with no message.
                return null;
            }
        }
    }

    /**
     * Called from receive, which holds the monitor. Takes the first ready, unexpired and
     * undelivered entry this consumer may have, marks its slot with a new tag and registers the
     * Delivery with the broker, so that acknowledge or release can find it by tag.
     */
    FSMessage take(Consumer c) throws JMSException {
        long now = System.currentTimeMillis();
        ArrayList<NamedEntry> expired = null;
        ArrayList<NamedEntry> lost = null;
        FSMessage found = null;
        for (NamedEntry e : entries.values()) {
            MessageControl mc = e.control;
            // done marks a message kept after acknowledgement; it is never delivered again.
            if (!mc.ready || mc.done) {
                continue;
            }
            // Expired and missing entries are only collected here, because removing from entries
            // while iterating over it would throw ConcurrentModificationException.
            if (mc.expiration != 0 && mc.expiration < now) {
                if (expired == null) {
                    expired = new ArrayList<NamedEntry>();
                }
                expired.add(e);
                continue;
            }
            int slot = mc.slot(c.slotId);
            // A negative slot means the consumer has no place in this message; a nonzero tag means
            // the slot is out with a consumer; an acked slot is finished.
            if (slot < 0 || e.tags[slot] != 0 || (mc.acked != null && mc.acked[slot])) {
                continue;
            }
            // Queue selectors are checked at each take, so a non-matching queue message stays for
            // another consumer whose selector matches.
            if (!topic && !c.selector.matches(values(mc))) {
                continue;
            }
            if (!e.file.exists()) {
                if (lost == null) {
                    lost = new ArrayList<NamedEntry>();
                }
                lost.add(e);
                continue;
            }
            FSMessage m;
            try {
                m = message(e);
            }
            catch (Exception x) {
                // A message that cannot be read is logged and skipped but kept, so later takes try
                // it again.
                broker.log("error", "jeefs.message-error", name, e.file.getPath(), x);
                continue;
            }
            long tag = broker.newTag();
            e.tags[slot] = tag;
            if (!topic) {
                mc.holder = c.id;
            }
            broker.register(new Delivery(tag, this, e.getName(), slot, c));
            m.setDeliveryTag(tag);
            found = m;
            break;
        }
        for (int i = 0; expired != null && i < expired.size(); i++) {
            // Expired messages lose their body file; lost ones have none left to delete.
            remove(expired.get(i), true);
        }
        for (int i = 0; lost != null && i < lost.size(); i++) {
            remove(lost.get(i), false);
        }
        return found;
    }

    /**
     * @return the message of an entry, read from its files.
     */
    FSMessage message(NamedEntry e) throws Exception {
        MessageControl mc = e.control;
        FSMessage m;
        try {
            // An unknown or unloadable message class falls back to a bytes message, so the body is
            // still delivered.
            Class<?> cl = Class.forName(mc.messageClass);
            m = (FSMessage)cl.getDeclaredConstructor().newInstance();
        }
        catch (Exception x) {
            m = new FSBytesMessage();
        }
        m.setBodyBytes(FileContent.getContent(e.file));
        m.setJMSMessageID(mc.messageId);
        m.setJMSTimestamp(mc.timestamp);
        m.setJMSCorrelationID(mc.correlationId);
        m.setJMSReplyTo(mc.replyTo);
        m.setJMSDestination(topic ? (javax.jms.Destination)new FSTopic(name) : new FSQueue(name));
        m.setJMSDeliveryMode(mc.deliveryMode);
        // redelivered counts releases; any release at all makes JMSRedelivered true.
        m.setJMSRedelivered(mc.redelivered > 0);
        m.setJMSType(mc.type);
        m.setJMSExpiration(mc.expiration);
        m.setJMSPriority(mc.priority);
        m.getProperties().putAll(mc.properties);
        // Bytes and stream bodies are reset so that reading starts at the beginning.
        if (m instanceof FSBytesMessage) {
            ((FSBytesMessage)m).reset();
        }
        else if (m instanceof zenvizo.jms.FSStreamMessage) {
            ((zenvizo.jms.FSStreamMessage)m).reset();
        }
        // A received message is read-only, as JMS requires.
        m.setReadOnly();
        return m;
    }

    /**
     * Lists without delivering: no tags are set or checked, so messages held by a consumer are
     * included; expired ones are skipped but not removed.
     */
    synchronized FSMessage[] browse(Selector s) throws JMSException {
        check();
        ArrayList<FSMessage> l = new ArrayList<FSMessage>();
        long now = System.currentTimeMillis();
        for (NamedEntry e : entries.values()) {
            MessageControl mc = e.control;
            if (!mc.ready || mc.done || (mc.expiration != 0 && mc.expiration < now)) {
                continue;
            }
            if (!s.matches(values(mc))) {
                continue;
            }
            try {
                l.add(message(e));
            }
            catch (Exception x) {
                broker.log("error", "jeefs.message-error", name, e.file.getPath(), x);
            }
        }
        return l.toArray(new FSMessage[l.size()]);
    }

    /**
     * Ends a delivery: the consumer acknowledged the message.
     */
    synchronized void acknowledge(Delivery d) {
        NamedEntry e = entries.get(d.entry);
        // The tag must still be the one in the slot; a delivery that was released, dropped with
        // its slot, or whose entry is gone is ignored, so acknowledging twice does nothing.
        if (e == null || d.slot >= e.tags.length || e.tags[d.slot] != d.tag) {
            return;
        }
        e.tags[d.slot] = 0;
        e.control.holder = null;
        if (topic) {
            // For a topic only this subscriber's slot is finished; the updated acks are saved, so
            // a restart does not deliver the message to this subscriber again.
            e.control.acked[d.slot] = true;
            if (e.control.allAcked()) {
                dispose(e, true);
            }
            else {
                save(e);
            }
        }
        else {
            // A queue message has one receiver, so it is finished at once.
            dispose(e, true);
        }
    }

    /**
     * Ends a delivery without acknowledgement: the message is delivered again.
     */
    synchronized void release(Delivery d) {
        NamedEntry e = entries.get(d.entry);
        if (e == null || d.slot >= e.tags.length || e.tags[d.slot] != d.tag) {
            return;
        }
        e.tags[d.slot] = 0;
        e.control.holder = null;
        // Counted and saved, so the message is still marked redelivered after a restart.
        e.control.redelivered++;
        save(e);
        // Wakes receivers, since the message can be taken again.
        notifyAll();
    }

    /**
     * What becomes of the file of a message every consumer acknowledged, as onAcknowledge says.
     */
    void dispose(NamedEntry e, boolean save) {
        // onAcknowledge is matched loosely: any text containing keep keeps the file and marks the
        // entry done; file:<dir>, or backup=<dir> ended by ; when one follows, moves the file
        // there; anything else, or nothing, deletes it. Example: backup=arch;x gives target arch.
        String ack = def.getOnAcknowledge();
        String target = null;
        if (ack != null) {
            if (ack.indexOf("keep") >= 0) {
                // done keeps the entry and its files but takes it out of delivery and out of
                // count.
                e.control.done = true;
                // save is false during open, where the control file is not rewritten.
                if (save) {
                    save(e);
                }
                return;
            }
            if (ack.startsWith("file:")) {
                target = ack.substring(5);
            }
            else if (ack.indexOf("backup=") >= 0) {
                target = ack.substring(ack.indexOf("backup=") + 7);
                if (target.indexOf(';') >= 0) {
                    target = target.substring(0, target.indexOf(';'));
                }
            }
        }
        if (target != null && target.length() > 0) {
            File dir = new File(StringUtility.parseSystemProperty(target));
            dir.mkdirs();
            File to = new File(dir, e.file.getName());
            try {
                // A file of the same name in the target folder is replaced.
                Files.move(e.file.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            catch (IOException x) {
                broker.log("error", "jeefs.acknowledge-error", name, e.file.getPath(), x);
                // When the move fails, the body is deleted anyway, and the entry ends as it would
                // without a target.
                e.file.delete();
            }
        }
        else {
            e.file.delete();
        }
        // The control file goes only after the body has been moved or deleted.
        new File(controlDir, e.getName() + CONTROL).delete();
        entries.remove(e.getName());
    }

    /**
     * Drops an entry (expired, or its file gone).
     */
    void remove(NamedEntry e, boolean deleteFile) {
        // deleteFile is false for entries whose body is already gone.
        if (deleteFile) {
            e.file.delete();
        }
        new File(controlDir, e.getName() + CONTROL).delete();
        entries.remove(e.getName());
    }

    /**
     * Rewrites an entry's control file; a failure is only logged, so the state in memory can then
     * be ahead of the disk.
     */
    void save(NamedEntry e) {
        try {
            writeControl(e.getName(), e.control);
        }
        catch (IOException x) {
            broker.log("error", "jeefs.control-error", name, e.getName(), x);
        }
    }

    // ---------------------------------------------------------------- consumers

    synchronized void addConsumer(Consumer c) throws JMSException {
        check();
        // A durable consumer creates or renews its subscription before it is listed.
        if (c.durable != null) {
            SubscribersList.Subscriber s = durables.get(c.durable);
            String sel = c.selector.toString();
            // Selectors are compared as text; String.valueOf turns a null on either side into the
            // text null.
            if (s != null && (!String.valueOf(s.selector).equals(String.valueOf(sel)) || s.noLocal != c.noLocal)) {
                // a changed subscription is a new one
                dropSlot("D-" + s.hashHexa);
                durables.remove(c.durable);
                s = null;
            }
            if (s == null) {
                s = new SubscribersList.Subscriber();
                s.name = c.durable;
                // slotId is D- plus the hash, so removing the first two characters leaves the hash
                // that is stored in subscribers.xml.
                s.hashHexa = c.slotId.substring(2);
                s.selector = sel;
                s.noLocal = c.noLocal;
                durables.add(s);
                // Saved at once, so the subscription and its slot survive a restart.
                saveDurables();
            }
        }
        consumers.put(c.id, c);
    }

    synchronized void removeConsumer(Consumer c) {
        // closed makes a waiting receive of this consumer return null once notifyAll wakes it.
        c.closed = true;
        consumers.remove(c.id);
        // A non-durable subscriber's pending slots count as acknowledged; a durable one keeps them
        // for its next connection; a queue consumer has none to drop.
        if (topic && c.durable == null) {
            dropSlot(c.slotId);
        }
        notifyAll();
    }

    /**
     * Returns the connected consumer of a durable subscription, or null when none is connected.
     */
    synchronized Consumer activeDurable(String durable) {
        for (Consumer c : consumers.values()) {
            if (durable.equals(c.durable)) {
                return c;
            }
        }
        return null;
    }

    synchronized boolean unsubscribe(String durable) throws JMSException {
        SubscribersList.Subscriber s = durables.get(durable);
        // false lets the broker try the next topic; a subscription with a connected consumer
        // cannot be removed.
        if (s == null) {
            return false;
        }
        if (activeDurable(durable) != null) {
            throw new javax.jms.IllegalStateException(durable + ": subscriber is active");
        }
        // The subscription is removed and saved before its slots are dropped.
        durables.remove(durable);
        saveDurables();
        dropSlot("D-" + s.hashHexa);
        return true;
    }

    /**
     * Used by open to tell whether a D- slot still belongs to a subscription.
     */
    SubscribersList.Subscriber findDurableBySlot(String slotId) {
        SubscribersList.Subscriber[] s = durables.getSubscriber();
        for (int i = 0; i < s.length; i++) {
            if (slotId.equals("D-" + s[i].hashHexa)) {
                return s[i];
            }
        }
        return null;
    }

    void saveDurables() throws JMSException {
        try {
            home.mkdirs();
            durables.save(new File(home, "subscribers.xml").getPath());
        }
        catch (IOException x) {
            throw FSBroker.jmsException(name + ": " + x, x);
        }
    }

    /**
     * A subscriber left: its slot in every message counts as acknowledged.
     */
    void dropSlot(String slotId) {
        // A copy is iterated because dispose removes from entries.
        ArrayList<NamedEntry> l = new ArrayList<NamedEntry>(entries.values());
        for (NamedEntry e : l) {
            int slot = e.control.slot(slotId);
            if (slot < 0 || e.control.acked == null || e.control.acked[slot]) {
                continue;
            }
            e.control.acked[slot] = true;
            // The tag is cleared too, so a later acknowledge or release of that delivery finds a
            // mismatch and does nothing.
            e.tags[slot] = 0;
            if (e.control.allAcked()) {
                dispose(e, true);
            }
            else {
                save(e);
            }
        }
    }

    // ---------------------------------------------------------------- files of the path

    /**
     * Turns the complete files put into the path into messages; drops the messages whose file
     * went away.
     */
    synchronized void scan() {
        // Called about once a second by the broker's scanner thread.
        if (!running || removed) {
            return;
        }
        long now = System.currentTimeMillis();
        ArrayList<NamedEntry> drop = new ArrayList<NamedEntry>();
        for (NamedEntry e : entries.values()) {
            // Entries whose body was removed from outside are dropped here even on non-input
            // destinations, before the folder is read.
            if (!e.file.exists() || (e.control.expiration != 0 && e.control.expiration < now && e.control.hasConsumers() == false)) {
                drop.add(e);
            }
        }
        for (NamedEntry e : drop) {
            remove(e, true);
        }
        if (!isInput()) {
            return;
        }
        // listFiles gives null for a missing or unreadable folder; the loop then adds nothing.
        File[] files = dataDir.listFiles();
        // Sizes and dates from this scan; they replace seen at the end, so a file missing from one
        // scan starts over.
        HashMap<String, long[]> now2 = new HashMap<String, long[]>();
        boolean added = false;
        for (int i = 0; files != null && i < files.length; i++) {
            File f = files[i];
            String fn = f.getName();
            // Hidden files, bodies still being written by store among them, and files that already
            // are entries are passed over.
            if (!f.isFile() || fn.startsWith(".") || entries.containsKey(fn)) {
                continue;
            }
            long[] st = {f.length(), f.lastModified()};
            long[] before = seen.get(fn);
            now2.put(fn, st);
            boolean complete;
            if (writeComplete != null) {
                try {
                    complete = writeComplete.accept(f);
                }
                catch (RuntimeException x) {
                    broker.log("error", "jeefs.write-complete-error", name, f.getPath(), x);
                    complete = false;
                }
            }
            else {
                // Example: one scan sees 100 bytes; the next, about a second later, sees the same
                // size and date, so the file is complete. A file seen for the first time is never
                // complete.
                complete = before != null && before[0] == st[0] && before[1] == st[1];
            }
            if (!complete) {
                continue;
            }
            MessageControl mc = new MessageControl();
            String cls = def.getMessageClass();
            mc.messageClass = (cls == null || cls.length() == 0) ? FSBytesMessage.class.getName() : cls;
            // The id combines the server name with a fresh entry name, which no other call in this
            // broker returns.
            mc.messageId = "ID:" + broker.getServerName() + "-" + broker.newEntryName();
            mc.timestamp = System.currentTimeMillis();
            mc.deliveryMode = javax.jms.DeliveryMode.PERSISTENT;
            mc.priority = Message.DEFAULT_PRIORITY;
            mc.properties.put("FileName", fn);
            mc.properties.put("ParentName", dataDir.getAbsolutePath());
            mc.ready = true;
            if (topic) {
                String[] slots = subscribersFor(mc);
                if (slots.length == 0) {
                    // A topic file with no subscriber stays in the folder and is tried again on
                    // each later scan.
                    continue;
                }
                mc.consumers = slots;
                mc.acked = new boolean[slots.length];
            }
            try {
                // The file itself is the body, neither copied nor renamed; only its control file
                // is written.
                writeControl(fn, mc);
            }
            catch (IOException x) {
                broker.log("error", "jeefs.control-error", name, fn, x);
                continue;
            }
            entries.put(fn, new NamedEntry(f, mc));
            // Taken out of the stability data, since it is now an entry.
            now2.remove(fn);
            added = true;
        }
        seen.clear();
        seen.putAll(now2);
        if (added) {
            notifyAll();
        }
    }

    // ---------------------------------------------------------------- admin, lifecycle

    synchronized ArrayList<NamedEntry> list() {
        // Returns null, not an empty list, when there is nothing to show.
        if (entries.isEmpty()) {
            return null;
        }
        ArrayList<NamedEntry> l = new ArrayList<NamedEntry>();
        for (NamedEntry e : entries.values()) {
            // an entry whose file is gone (deleted by the administration) is no message any more
            if (e.file.exists()) {
                l.add(e.copy());
            }
        }
        return l.isEmpty() ? null : l;
    }

    /**
     * Counts entries still to be delivered: done entries and entries whose body is gone are left
     * out.
     */
    synchronized int count() {
        int n = 0;
        for (NamedEntry e : entries.values()) {
            if (!e.control.done && e.file.exists()) {
                n++;
            }
        }
        return n;
    }

    synchronized void setRunning(boolean b) {
        // notifyAll lets waiting receivers start taking at once, or notice the stop.
        running = b;
        notifyAll();
    }

    /**
     * The destination is gone: consumers get an error; the files stay (a temporary destination's
     * go with it).
     */
    synchronized void close(boolean deleteFiles) {
        // removed makes the receivers woken below fail in check.
        removed = true;
        running = false;
        for (Consumer c : consumers.values()) {
            c.closed = true;
        }
        consumers.clear();
        // True for temporary destinations: bodies, control files and home all go.
        if (deleteFiles) {
            for (NamedEntry e : new ArrayList<NamedEntry>(entries.values())) {
                remove(e, true);
            }
            FileUtility.RemoveDirectory(home);
        }
        notifyAll();
    }

    /**
     * Lets waiting receivers see that the broker stopped.
     */
    synchronized void wakeUp() {
        notifyAll();
    }

    // ---------------------------------------------------------------- file helpers

    void writeControl(String entry, MessageControl mc) throws IOException {
        // Written under .<entry>.tmp and moved over the old control file in one step, so a reader
        // never sees half a control file; a leftover temporary is deleted by open.
        controlDir.mkdirs();
        File tmp = new File(controlDir, "." + entry + ".tmp");
        Serialization.writeObject(mc, tmp.getPath());
        Files.move(tmp.toPath(), new File(controlDir, entry + CONTROL).toPath(), StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE);
    }
}

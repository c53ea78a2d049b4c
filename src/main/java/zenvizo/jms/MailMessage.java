/*
 * Carries one mail's header fields, text and attachments, and renders them as XML in toString
 * through element, which escapes each value. Attachments live in two parallel lists, names and
 * files, which addAttachment and the remove methods keep in step. The attachment methods and
 * toString are synchronized on the instance, while the plain field setters are not. Removing
 * attachments also deletes their files from disk.
 */
package zenvizo.jms;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * A mail as the mail gateways carry it: sender, recipients, subject, date, text, and attachments
 * kept as files. An object message of a mail gateway holds one; its toString() is the mail as an
 * XML document:
 * <pre>
 * &lt;mail-message&gt;&lt;from/&gt;&lt;to/&gt;&lt;cc/&gt;&lt;subject/&gt;&lt;sent-date/&gt;&lt;text/&gt;
 *   &lt;attachment&gt;&lt;name/&gt;&lt;file/&gt;&lt;/attachment&gt;...&lt;/mail-message&gt;
 * </pre>
 */
public class MailMessage implements Serializable {

    static final long serialVersionUID = -5133170519012465322L;

    String from;
    String to;
    String cc;
    String subject;
    /**
     * 0 means no date, and toString then writes an empty sent-date element.
     */
    long sentDate;
    String text;
    /**
     * Index i of names and of files describe the same attachment; each change to one list is
     * mirrored in the other.
     */
    ArrayList<String> names = new ArrayList<String>();
    ArrayList<File> files = new ArrayList<File>();

    public MailMessage() {
    }

    public void setFrom(String s) {
        from = s;
    }

    public String getFrom() {
        return from;
    }

    public void setTo(String s) {
        to = s;
    }

    public String getTo() {
        return to;
    }

    public void setCc(String s) {
        cc = s;
    }

    public String getCc() {
        return cc;
    }

    public void setSubject(String s) {
        subject = s;
    }

    public String getSubject() {
        return subject;
    }

    public void setSentDate(long l) {
        sentDate = l;
    }

    public long getSentDate() {
        return sentDate;
    }

    public void setText(String s) {
        text = s;
    }

    public String getText() {
        return text;
    }

    /**
     * @return the names of the attachments, null when there is none.
     */
    public synchronized String[] getAttachmentName() {
        if (names.isEmpty()) {
            return null;
        }
        // Returns a fresh array, so changing it leaves the mail untouched.
        return names.toArray(new String[names.size()]);
    }

    public synchronized int getAttachmentCount() {
        return names.size();
    }

    public synchronized String getAttachmentName(int i) {
        return names.get(i);
    }

    public synchronized File getAttachmentFile(int i) {
        return files.get(i);
    }

    public synchronized void addAttachment(String name, File file) {
        names.add(name);
        files.add(file);
    }

    /**
     * Removes the attachment of that name and deletes its file.
     */
    public synchronized void removeAttachment(String name) {
        // indexOf finds only the first attachment with that name, and an unknown name does
        // nothing.
        int i = names.indexOf(name);
        if (i >= 0) {
            names.remove(i);
            File f = files.remove(i);
            // The entry leaves both lists whatever File.delete returns.
            if (f != null) {
                f.delete();
            }
        }
    }

    /**
     * Removes every attachment and deletes their files (once the mail was processed).
     */
    public synchronized void removeAttachments() {
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i) != null) {
                files.get(i).delete();
            }
        }
        // The lists are emptied after a delete has been tried on each file.
        names.clear();
        files.clear();
    }

    /**
     * @return the mail as an XML document.
     */
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder("<mail-message>");
        element(sb, "from", from);
        element(sb, "to", to);
        element(sb, "cc", cc);
        element(sb, "subject", subject);
        // For example, sentDate 0 gives <sent-date></sent-date>, and 1000 gives
        // <sent-date>1000</sent-date>.
        element(sb, "sent-date", (sentDate == 0) ? null : Long.toString(sentDate));
        element(sb, "text", text);
        for (int i = 0; i < names.size(); i++) {
            sb.append("<attachment>");
            element(sb, "name", names.get(i));
            element(sb, "file", (files.get(i) == null) ? null : files.get(i).getPath());
            sb.append("</attachment>");
        }
        return sb.append("</mail-message>").toString();
    }

    /**
     * Writes <tag>value</tag>, escaping <, >, & and the double quote as entities and replacing
     * control characters below 0x20, other than newline, carriage return and tab, with a space. A
     * null value gives an empty element, and the tag itself is not escaped. For example, the
     * subject a<b & c becomes <subject>a&lt;b &amp; c</subject>.
     */
    static void element(StringBuilder sb, String tag, String value) {
        sb.append('<').append(tag).append('>');
        if (value != null) {
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                switch (c) {
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '&':
                    sb.append("&amp;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                default:
                    if (c < 0x20 && c != '\n' && c != '\r' && c != '\t') {
                        sb.append(' ');
                    }
                    else {
                        sb.append(c);
                    }
                }
            }
        }
        sb.append("</").append(tag).append('>');
    }
}

/*
 * Stateless session bean that returns the data stored with one log entry, read from the database
 * of a JdbcLog and turned into rows of strings. getAssociatedData picks the JdbcLog that saves
 * data and has the given name, queries its <table>_DATA table by time and sequence, follows a REF
 * pointer once if the entry holds no bytes, and deserializes the bytes with the class loader of
 * the server object named by jndiName. The private toString renders single values as plain text,
 * message XML or JavaXML output. The lifecycle methods are empty, so no state is kept between
 * calls.
 */
package zenvizo.server.system.log;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.resource.cci.Record;

import zenvizo.convert.JavaXML;
import zenvizo.jms.FSMessage;
import zenvizo.jms.FSObjectMessage;
import zenvizo.jms.FSTextMessage;
import zenvizo.server.Manager;
import zenvizo.server.log.JdbcLog;

//-----------------------------------------------------------------------------
//                             class LogUtilEJB
//-----------------------------------------------------------------------------

/**
 * LogUtil - beinhaltet Methoden, die für das Loggen fachlich nicht zuständig
 * sind (z.B. Methode getAssociatedData(...) zum Lesen der assoziierten
 * Log-Daten)
 */

public
class LogUtilEJB
implements
    SessionBean
{
    /**
     * ejbCreate
     */
    public void ejbCreate()
    throws CreateException
    {
    }

    /**
     * ejbActivate
     */
    public void ejbActivate()
    {
    }

    /**
     * ejbPassivate
     */
    public void ejbPassivate()
    {
    }

    /**
     * ejbRemove
     */
    public void ejbRemove()
    {
    }

    /**
     * setSessionContext
     */
    public void setSessionContext(SessionContext sessionContext)
    {
    }

    /**
     * getAssociatedData
     */
    public Object[] getAssociatedData(
        String  logName,
        String  jndiName,
        long    time,
        long    seq
        )
    {
        // Declared before the try so the finally block can close whatever was opened; all three
        // stay null until assigned.
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            // Suche gemaess logName den richtigen JdbcLog
            Vector v = Manager.getInstance().getLogger().getListeners();
            String dbName = null;
            // Only a JdbcLog with getSaveData() true and a name equal to logName qualifies; the
            // first match supplies both connection and table name, and a null listener vector is
            // treated as empty.
            for (int i = 0; v != null && i < v.size(); i++) {
                if (v.get(i) instanceof JdbcLog) {
                    // Falls zu diesem JdbcLog die assoziierten
                    // Daten auch gespeichert werden
                    if (((JdbcLog)v.get(i)).getSaveData() && logName.equals(
                        ((JdbcLog)v.get(i)).getName()
                        )) {
                        // Dann erhalte eine Connection zu der
                        // entsprechenden DB
                        conn   = ((JdbcLog)v.get(i)).getConnection();
                        dbName = ((JdbcLog)v.get(i)).getLogTable();
                        break;
                    }
                }
            }
            // No matching log means no stored data, so the caller gets null.
            if (conn == null) return null;

            byte          []buff = null;
            // The table name is the matched JdbcLog's log table plus the suffix _DATA; time and
            // sequence are bound as parameters, and only the first matching row is read.
            ps = conn.prepareStatement(
                "select DATA,REF from "+dbName+"_DATA where "+
                "TIME=?"+
                " and "+
                "SEQUENCE=?");

            // Hole aus der Log-Tabelle-Data den zu einem Eintrag
            // moeglicherweise assoziierten Byte-Array
            ps.setLong(1, time);
            ps.setLong(2, seq);
            rs = ps.executeQuery();
            if (rs.next()) {
                buff = rs.getBytes(1);
                // A row whose DATA is null may point to another entry in REF, written as
                // time-sequence; for example "125-4" gives time 125 and sequence 4, and the same
                // statement runs again with those keys. The pointer is followed only once, and a
                // REF without '-' makes substring throw, which ends in the catch and a null
                // result.
                if (buff == null) {
                    // Kann sein, dass die Daten unter einem anderen
                    // Eintrag gespeichert wurden, dann organisiere
                    // eine neue Suche nach Byte-Array
                    String ref = rs.getString(2);
                    if (ref != null) {
                        rs.close();
                        int pos = ref.indexOf('-');
                        time = Long.parseLong(ref.substring(0,pos));
                        seq  = Long.parseLong(ref.substring(pos+1));
                        ps.setLong(1, time);
                        ps.setLong(2, seq);
                        rs = ps.executeQuery();
                        if (rs.next()) {
                            buff = rs.getBytes(1);
                        }
                    }
                }
            }
            // Closed as soon as the bytes are read; the finally block closes them again and
            // ignores any error.
            rs.close();
            ps.close();
            conn.close();
            if (buff == null) return null;

            // Erhalte den ClassLoader fuer die entsprechende Klasse
            ClassLoader cl = Manager.getInstance().getRtServerObject(
                jndiName).getRtJar().getJar().getClassLoader();

            // Erzeuge einen ObjectInputStream, um das geloggte Objekt
            // zu erhalten
            EjbObjectInputStream ois = new EjbObjectInputStream(
                new ByteArrayInputStream(buff), cl);

            // Classes in the stream resolve through the jar class loader of the server object
            // registered under jndiName, so types of that deployed component can be read.
            Object o = ois.readObject();
            // An array, such as logged method arguments, becomes one String[2] row per element
            // with the short type name and the text from toString; a null element gives the row
            // {"null", null}.
            if (o instanceof Object[]) {
                // Falls Method-Signatur assoziiert  wurde,
                // dann setze eine gut strukturierte Liste von
                // DataType und Data zusammen
                Object []obj  = (Object [])o;
                Object []data = new Object[obj.length];
                for (int i = 0; i < obj.length; i++) {
                    data[i] = new String[2];
                    if (obj[i] != null) {
                        String n = obj[i].getClass().getName();
                        // Strips the 10-character prefix "java.lang.", so java.lang.Integer is
                        // shown as Integer; other packages keep their full name.
                        if (n.startsWith("java.lang.")) {
                            n = n.substring(10);
                        }
                        ((String [])data[i])[0] = n;
                        ((String [])data[i])[1] = toString(obj[i]);
                    }
                    else {
                        ((String [])data[i])[0] = "null";
                        ((String [])data[i])[1] = null;
                    }
                }
                return data;
            }

            // FSMessage is tested only after the array case, so a message inside an array is
            // rendered by toString as XML, while a message on its own becomes a property table.
            if (o instanceof FSMessage) {
                // Falls eine FSMessage assoziiert wurde, dann setze eine
                // gut strukturierte Liste von Message-Properties zusammen
                TreeMap m = new TreeMap();
                // The TreeMap keeps property names sorted, so rows come out in alphabetical order
                // of name.
                for (Enumeration en = ((FSMessage)o).getPropertyNames();
                     en.hasMoreElements(); ) {
                    String k = (String)en.nextElement();
                    m.put(k, ((FSMessage)o).getObjectProperty(k).toString());
                }
                // One extra slot holds the body row after all property rows; two properties give
                // three rows.
                Object []data = new Object[m.size()+1];
                int idx = 0;

                // Message-Properties uebernehmen
                for (Iterator it = m.keySet().iterator(); it.hasNext(); ) {
                    String k = (String)it.next();
                    data[idx] = new String[2];
                    ((String [])data[idx])[0] = k;
                    ((String [])data[idx])[1] = (String)m.get(k);
                    idx++;
                }

                // Message-Object
                data[idx] = new String[2];
                ((String [])data[idx])[0] = "Message";
                // The body row is labelled "Message" and holds the text of a text message,
                // String.valueOf of an object message's payload (a null payload becomes "null"),
                // or toString of any other message.
                if (o instanceof FSTextMessage) {
                    ((String [])data[idx])[1] =
                        ((FSTextMessage)o).getText();
                }
                else
                if (o instanceof FSObjectMessage) {
                    o = ((FSObjectMessage)o).getObject();
                    ((String [])data[idx])[1] = String.valueOf(o);
                }
                else {
                    ((String [])data[idx])[1] = o.toString();
                }

                // Liste der Message-Properties
                return data;
            }
            else
            if (o != null) {
                // Falls ein einzelnes Objekt assoziiert wurde, dann
                // bestimme einen moeglichen DataType und erzeuge
                // eine 2-dimensionale Liste mit DataType und Data selbst
                Object []data = new Object[1];
                // Any other non-null object gives a single row of short type name and text; a Long
                // 5, for example, gives {"Long", "5"}.
                data[0] = new String[2];
                String n = o.getClass().getName();
                if (n.startsWith("java.lang.")) {
                    n = n.substring(10);
                }
                ((String [])data[0])[0] = n;
                ((String [])data[0])[1] = toString(o);
                return data;
            }
            else {
                return null;
            }
        }
        catch (Exception e) {
            // Any failure, such as a failed query, a failed deserialization or a missing class
            // loader, is only printed; the method then falls through to return null.
            e.printStackTrace();
        }
        finally {
            // Each close has its own try so a failure in one does not skip the others; errors from
            // closing are ignored.
            try {
                if (rs != null) rs.close();
            }
            catch (Exception e) {
            }
            try {
                if (ps != null) ps.close();
            }
            catch (Exception e) {
            }
            try {
                conn.close();
            }
            catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * toString
     */
    private String toString(Object o)
    {
        // Renders one value as text: connector records and non-FS messages through their own
        // toString, FSMessages as XML, java.lang values through toString, and anything else
        // through JavaXML.
        if (o instanceof Record) {
            return o.toString();
        }

        if (o instanceof Message) {
            String nl = System.getProperty("line.separator");

            // assoziiert wurde eine Message
            if (o instanceof FSMessage) {
                // Fuer das XML-Format sehen die Tags etwas anders aus;
                // liste zuerst alle Properties sortiert nach ihren
                // Namen auf

                // Eine TreeMap sortiert bereits nach Namen
                TreeMap m = new TreeMap();
                // Property names are sorted by the TreeMap; a property whose value cannot be read
                // is left out.
                for (Enumeration en = ((FSMessage)o).getPropertyNames();
                     en.hasMoreElements(); ) {
                    String k = (String)en.nextElement();
                    try {
                        m.put(k, ((FSMessage)o).getObjectProperty(k).toString());
                    }
                    catch (JMSException ie) {
                    }
                }
                // Each property becomes an element named after it; a property size with value 12
                // gives the line "  <size>12  </size>".
                StringBuffer sb = new StringBuffer("<FileProperties>");
                sb.append(nl);
                for (Iterator it = m.keySet().iterator(); it.hasNext(); ) {
                    String k = (String)it.next();
                    sb.append("  <"+k+">");
                    sb.append(m.get(k));
                    sb.append("  </"+k+">").append(nl);
                }
                sb.append("</FileProperties>").append(nl);
                try {
                    // Text messages get the body wrapped in TextMessage tags, object messages
                    // append the payload's toString without tags, and other FSMessages are wrapped
                    // in tags named after their class; if reading the body fails, only the
                    // property block is returned.
                    if (o instanceof FSTextMessage) {
                        sb.append("<TextMessage>").append(nl);
                        sb.append(((FSTextMessage)o).getText()).append(nl);
                        sb.append("</TextMessage>");
                    }
                    else
                    if (o instanceof FSObjectMessage) {
                        o = ((FSObjectMessage)o).getObject();
                        sb.append(o.toString()).append(nl);
                    }
                    else {
                        sb.append("<"+o.getClass().getName()+">").append(nl);
                        sb.append(o.toString()).append(nl);
                        sb.append("</"+o.getClass().getName()+">");
                    }
                }
                catch (JMSException ie) {
                }
                return sb.toString();
            }
            return o.toString();
        }

        // Falls Package java.lang -> nur toString anwenden
        if (o.getClass().getPackage()           != null &&
            o.getClass().getPackage().getName().equals("java.lang")) {
            // Classes in java.lang, such as String or Integer, are shown by their toString;
            // getPackage may return null, which is checked first.
            return o.toString();
        }
        // Other objects are converted to XML by JavaXML with the options set below: no class
        // comments, no XML header, indent 2 and condensed output.
        JavaXML java2xml = new JavaXML();
        java2xml.setFormat("allow-java-encodings=false");
        java2xml.setFormat("class-comments=false");
        java2xml.setFormat("xml-header=false");
        java2xml.setFormat("indent=2");
        java2xml.setFormat("condensed=true");
        return (String)java2xml.convert(o, null);
    }
}

//-----------------------------------------------------------------------------

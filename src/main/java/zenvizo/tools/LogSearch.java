/*
 * Reads the events of one session from a JDBC log table and from the fields table named by adding
 * "_EVENT" to it. getResources first queries the main table over an inclusive (TIME, SEQUENCE)
 * window and closes that result. It then runs one field query per event, attaches the fields, and
 * groups the events by NAME. executeQuery is a separate path whose statements stay open until
 * disconnect closes them along with the connection. table and connection must be set before either
 * path is used.
 */
package zenvizo.tools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import zenvizo.server.log.LogEvent;

/**
 * Reads a JDBC log: its main table (TIME, SEQUENCE, EVENT_NAME, ..., SESS_ID) and the
 * <code>_EVENT</code> table of the fields of each event (MSG_TITLE, MSG_VALUE).
 */
public class LogSearch {

    Connection connection;
    String table;
    String logName;
    /**
     * These are the statements opened by executeQuery. Closing a Statement also closes its
     * ResultSet, so they are only closed in disconnect, once the callers are done with their
     * results.
     */
    final ArrayList<Statement> statements = new ArrayList<Statement>();

    public LogSearch() {
    }

    public void setConnection(Connection c) {
        connection = c;
    }

    public Connection getConnection() {
        return connection;
    }

    public void setTable(String t) {
        table = t;
    }

    public String getTable() {
        return table;
    }

    public void setLogName(String n) {
        logName = n;
    }

    /**
     * Runs a query; its statement stays open until {@link #disconnect()}.
     */
    public ResultSet executeQuery(String sql) throws SQLException {
        Statement st = connection.createStatement();
        statements.add(st);
        return st.executeQuery(sql);
    }

    /**
     * Closes the statements and the connection.
     */
    public void disconnect() {
        // Close errors are ignored so that one failing statement does not stop the others, or the
        // connection, from being closed.
        for (Statement st : statements) {
            try {
                st.close();
            }
            catch (SQLException x) {
            }
        }
        statements.clear();
        try {
            if (connection != null) {
                connection.close();
            }
        }
        catch (SQLException x) {
        }
        // Clearing the field makes a second disconnect do nothing.
        connection = null;
    }

    /**
     * The resources a session used between two events of the log, both included.
     * @param all every event of the session instead of the resource grants only.
     * @return one array of events per resource (by name), in the order they were first used.
     */
    public ArrayList getResources(String sessionId, long t0, long s0, long t1, long s1, boolean all)
        throws SQLException {
        StringBuilder sql = new StringBuilder("select TIME,SEQUENCE,EVENT_NAME,EVENT_LEVEL,EVENT_MODULE,NAME,MESSAGE from ");
        // The lower bound is inclusive on the pair (TIME, SEQUENCE). With t0=100 and s0=3, rows at
        // (100,3), (100,7) and (101,0) match, but (100,2) does not.
        sql.append(table).append(" where SESS_ID=? and (TIME>? or (TIME=? and SEQUENCE>=?))");
        // An end pair of (0,0) means no upper bound. The same test guards the matching setLong
        // calls below, so the placeholder indexes stay aligned.
        if (t1 != 0 || s1 != 0) {
            sql.append(" and (TIME<? or (TIME=? and SEQUENCE<=?))");
        }
        if (!all) {
            sql.append(" and EVENT_NAME like ?");
        }
        sql.append(" order by TIME,SEQUENCE");
        PreparedStatement ps = connection.prepareStatement(sql.toString());
        LinkedHashMap<String, ArrayList<LogEvent>> byName = new LinkedHashMap<String, ArrayList<LogEvent>>();
        ArrayList<LogEvent> events = new ArrayList<LogEvent>();
        try {
            // The index advances in the order the placeholders were appended: session; t0, t0, s0;
            // then t1, t1, s1 if bounded; then the name pattern.
            int i = 1;
            ps.setString(i++, sessionId);
            ps.setLong(i++, t0);
            ps.setLong(i++, t0);
            ps.setLong(i++, s0);
            if (t1 != 0 || s1 != 0) {
                ps.setLong(i++, t1);
                ps.setLong(i++, t1);
                ps.setLong(i++, s1);
            }
            if (!all) {
                // Without all, only events whose EVENT_NAME ends in "-granted" are kept.
                ps.setString(i++, "%-granted");
            }
            ResultSet rs = ps.executeQuery();
            try {
                while (rs.next()) {
                    LogEvent e = new LogEvent();
                    e.setTime(rs.getLong(1));
                    e.setSequence(rs.getLong(2));
                    e.setEventName(rs.getString(3));
                    e.setEventLevel(rs.getString(4));
                    e.setEventModule(rs.getString(5));
                    e.setName(rs.getString(6));
                    e.setMessage(rs.getString(7));
                    e.setSessionId(sessionId);
                    String ev = rs.getString(3);
                    // The part before the first hyphen becomes the "_type_" field, so
                    // "lock-granted" gives "lock". A name with no hyphen, or one that starts with
                    // a hyphen, gets no type.
                    if (ev != null && ev.indexOf('-') > 0) {
                        e.put("_type_", ev.substring(0, ev.indexOf('-')));
                    }
                    events.add(e);
                }
            }
            finally {
                rs.close();
            }
        }
        finally {
            ps.close();
        }
        // Each event is looked up by its TIME and SEQUENCE. Its fields come back in EVTSEQ order.
        PreparedStatement fields = connection.prepareStatement("select MSG_TITLE,MSG_VALUE from " + table
            + "_EVENT where TIME=? and SEQUENCE=? order by EVTSEQ");
        try {
            for (LogEvent e : events) {
                fields.setLong(1, e.getTime());
                fields.setLong(2, e.getSequence());
                ResultSet rs = fields.executeQuery();
                try {
                    while (rs.next()) {
                        String k = rs.getString(1);
                        String v = rs.getString(2);
                        // A repeated title turns into a String array in arrival order. The first
                        // value is stored as a plain value, the second makes a two-element array,
                        // and each further value grows the array by one.
                        Object old = e.get(k);
                        if (old == null) {
                            e.put(k, v);
                        }
                        else if (old instanceof String[]) {
                            String[] o = (String[])old;
                            String[] n = new String[o.length + 1];
                            System.arraycopy(o, 0, n, 0, o.length);
                            n[o.length] = v;
                            e.put(k, n);
                        }
                        else {
                            e.put(k, new String[] {String.valueOf(old), v});
                        }
                    }
                }
                finally {
                    rs.close();
                }
                // String.valueOf makes a null NAME the key "null", so events without a name are
                // grouped together rather than failing.
                String name = String.valueOf(e.getName());
                ArrayList<LogEvent> l = byName.get(name);
                if (l == null) {
                    l = new ArrayList<LogEvent>();
                    byName.put(name, l);
                }
                l.add(e);
            }
        }
        finally {
            fields.close();
        }
        // The LinkedHashMap keeps the order in which names were first seen, and each group keeps
        // the TIME,SEQUENCE order of the query.
        ArrayList list = new ArrayList();
        for (ArrayList<LogEvent> l : byName.values()) {
            list.add(l.toArray(new LogEvent[l.size()]));
        }
        return list;
    }
}

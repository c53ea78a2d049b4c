/*
 * Runs SQL text on a connection, either a single statement or a script file cut into statements.
 * Query rows or update counts are printed unless quiet is set. executeSql chooses the path. script
 * gathers lines in a buffer and hands each complete statement to flush, which runs it through
 * execute, and print writes result sets tab-separated. Every statement gets its own Statement,
 * closed after use. The commit happens once, at the end of executeSql, so when an exception ends
 * the run, that commit is not reached.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs SQL on a connection: a statement, or <code>read &lt;file&gt;</code> for a script whose
 * statements end with <code>;</code> (or a line holding only <code>/</code> or <code>go</code>);
 * <code>--</code> lines are comments. Query results are printed unless quiet. A failing statement
 * stops the script; the connection is committed at the end when not in auto-commit.
 */
public class SqlLess {

    Connection connection;
    boolean quiet;
    PrintStream out = System.out;

    public SqlLess() {
    }

    public void setConnection(Connection c) {
        connection = c;
    }

    public void setQuiet(boolean b) {
        quiet = b;
    }

    public void executeSql(String command) throws SQLException, IOException {
        String cmd = command.trim();
        // "read " is matched in any case, so "READ setup.sql" runs the file setup.sql. The text
        // after those five characters is trimmed and used as the file name.
        if (cmd.toLowerCase().startsWith("read ")) {
            script(cmd.substring(5).trim());
        }
        else {
            // Only one trailing semicolon is dropped, so "select 1;;" is passed on as "select 1;".
            if (cmd.endsWith(";")) {
                cmd = cmd.substring(0, cmd.length() - 1);
            }
            execute(cmd);
        }
        if (!connection.getAutoCommit()) {
            connection.commit();
        }
    }

    void script(String file) throws SQLException, IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
        try {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                String t = line.trim();
                // Blank and "--" lines are skipped only between statements. Inside a statement
                // they stay part of its text.
                if (sb.length() == 0 && (t.length() == 0 || t.startsWith("--"))) {
                    continue;
                }
                // A "/" or "go" line ends the statement gathered so far, even without a semicolon.
                // The line itself is not added.
                if ("/".equals(t) || "go".equalsIgnoreCase(t)) {
                    flush(sb);
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(line);
                if (endsStatement(sb)) {
                    // The buffer is cut at its last semicolon, which drops that semicolon and any
                    // trailing spaces after it.
                    sb.setLength(sb.lastIndexOf(";"));
                    flush(sb);
                }
            }
            // Runs a last statement that had no terminator.
            flush(sb);
        }
        finally {
            r.close();
        }
    }

    /** True when the text ends with a ; outside quotes. */
    static boolean endsStatement(StringBuilder sb) {
        String s = sb.toString().trim();
        if (!s.endsWith(";")) {
            return false;
        }
        boolean quote = false;
        // Counts single quotes before the final character. An odd count means the semicolon is
        // inside a literal, so "values ('a;" is not finished yet. A doubled quote, as in 'it''s',
        // toggles twice and leaves the state unchanged.
        for (int i = 0; i < s.length() - 1; i++) {
            if (s.charAt(i) == '\'') {
                quote = !quote;
            }
        }
        return !quote;
    }

    void flush(StringBuilder sb) throws SQLException {
        String s = sb.toString().trim();
        // The buffer is emptied before the statement runs, so the next statement starts from
        // nothing.
        sb.setLength(0);
        if (s.length() > 0) {
            execute(s);
        }
    }

    void execute(String sql) throws SQLException {
        Statement st = connection.createStatement();
        try {
            // execute returns true only when the first result is a result set. Otherwise the
            // update count is printed.
            if (st.execute(sql)) {
                ResultSet rs = st.getResultSet();
                try {
                    if (!quiet) {
                        print(rs);
                    }
                }
                finally {
                    rs.close();
                }
            }
            else if (!quiet) {
                out.println(st.getUpdateCount() + " row(s)");
            }
        }
        finally {
            st.close();
        }
    }

    void print(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= n; i++) {
            // The header uses column labels, so aliases show. Values go through getString, so SQL
            // NULL prints as "null".
            sb.append(i > 1 ? "\t" : "").append(md.getColumnLabel(i));
        }
        out.println(sb);
        while (rs.next()) {
            sb.setLength(0);
            for (int i = 1; i <= n; i++) {
                sb.append(i > 1 ? "\t" : "").append(rs.getString(i));
            }
            out.println(sb);
        }
    }
}

/*
 * Replays the statements of schema.sql from the folder given to the constructor against the
 * connection set by setConnection, which must be called before updateSchema. A create table runs
 * only when the table is missing; for an existing table, addColumns adds the columns it lacks
 * instead. Alter table and create index statements run only for tables created in the same run,
 * tracked by upper-cased name, and sequences only when at least one table was created. The work is
 * committed at the end unless the connection is in auto-commit mode.
 */
package zenvizo.process.bi;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import zenvizo.util.FileContent;
import zenvizo.util.SqlUtil;

/**
 * Brings a database up to the business intelligence schema generated in a folder (schema.sql):
 * missing tables are created with their constraints, indexes and sequences, and missing columns
 * are added to existing tables. Nothing is ever dropped.
 */
public class SchemaManager
{
    String schemaDir;
    Connection connection;

    public SchemaManager(String schemaDir)
    {
        this.schemaDir = schemaDir;
    }

    public void setConnection(Connection con)
    {
        connection = con;
    }

    // Update the database, true when its schema changed
    //
    public boolean updateSchema() throws Exception
    {
        String script = new String(FileContent.getContent(new File(schemaDir, "schema.sql").getPath()), "UTF-8");
        // Splitting on a semicolon followed by a line end or the end of the script gives one
        // statement per element, so a semicolon inside a line stays in its statement.
        String[] sql = script.split(";\\s*(\\n|$)");

        DatabaseMetaData dbmd = connection.getMetaData();
        // Oracle needs "add (def)" rather than "add column def" when adding columns.
        boolean oracle = dbmd.getDatabaseProductName().toUpperCase().indexOf("ORACLE") >= 0;
        // Names are stored as written in the statement, quotes included, so alter table and create
        // index look them up in the same form.
        Set created = new HashSet();
        boolean changed = false;
        Statement stmt = connection.createStatement();
        try
        {
            for (int i = 0; i < sql.length; i++)
            {
                String s = sql[i].trim();
                String l = s.toLowerCase();
                if (l.startsWith("create table "))
                {
                    // Splitting on spaces and '(' gives the table name for both "create table
                    // ORDERS (" and "create table ORDERS(".
                    String table = word(s, 2);
                    if (!SqlUtil.tableExists(connection, unquote(table)))
                    {
                        stmt.executeUpdate(s);
                        created.add(table.toUpperCase());
                        changed = true;
                    }
                    else
                        changed |= addColumns(dbmd, stmt, table, s, oracle);
                }
                else if (l.startsWith("alter table "))
                {
                    // Constraints are added only to tables this run created; existing tables are
                    // left as they are.
                    if (created.contains(word(s, 2).toUpperCase()))
                        stmt.executeUpdate(s);
                }
                else if (l.startsWith("create index ") || l.startsWith("create unique index "))
                {
                    // For "create index IDX on ORDERS (id)" this keeps "ORDERS (id)", then cuts at
                    // '(' to get ORDERS.
                    String on = s.substring(l.indexOf(" on ") + 4).trim();
                    int par = on.indexOf('(');
                    if (par != -1)
                        on = on.substring(0, par);
                    if (created.contains(on.trim().toUpperCase()))
                        stmt.executeUpdate(s);
                }
                else if (l.startsWith("create sequence ") && created.size() > 0)
                {
                    try
                    {
                        stmt.executeUpdate(s);
                        changed = true;
                    }
                    catch (SQLException x)
                    {
                        // the sequence already serves a table created before
                        System.err.println("SchemaManager: " + s + " : " + x.getMessage());
                    }
                }
            }
        }
        finally
        {
            stmt.close();
        }
        // With auto-commit off, nothing is kept unless committed here.
        if (!connection.getAutoCommit())
            connection.commit();
        return changed;
    }

    // Add the columns of a create table statement missing in the table
    //
    boolean addColumns(DatabaseMetaData dbmd, Statement stmt, String table, String create, boolean oracle) throws SQLException
    {
        // Databases store unquoted names in one case
        Set columns = new HashSet();
        String name = unquote(table);
        String[] names = { name, name.toUpperCase(), name.toLowerCase() };
        // The table name is tried as written, then upper case, then lower case, stopping at the
        // first form that yields columns; names are kept upper case so the comparison ignores
        // case.
        for (int i = 0; i < names.length && columns.size() == 0; i++)
        {
            ResultSet rs = dbmd.getColumns(null, null, names[i], null);
            while (rs.next())
                columns.add(rs.getString("COLUMN_NAME").toUpperCase());
            rs.close();
        }

        boolean changed = false;
        List defs = columnDefinitions(create);
        for (int i = 0; i < defs.size(); i++)
        {
            String def = (String) defs.get(i);
            // The column name is the first word of its definition, unquoted before the lookup.
            String column = word(def, 0);
            if (columns.contains(unquote(column).toUpperCase()))
                continue;
            // a new column cannot be required for the rows already there
            def = def.replaceAll("(?i)\\s+not\\s+null", "");
            if (oracle)
                stmt.executeUpdate("alter table " + table + " add (" + def + ")");
            else
                stmt.executeUpdate("alter table " + table + " add column " + def);
            changed = true;
        }
        return changed;
    }

    // The column definitions of a create table statement, constraints left out
    //
    static List columnDefinitions(String create)
    {
        List defs = new ArrayList();
        int start = create.indexOf('(');
        int end = create.lastIndexOf(')');
        // With no parenthesised body, there are no definitions and nothing is added.
        if (start == -1 || end <= start)
            return defs;
        String body = create.substring(start + 1, end);
        int depth = 0;
        int from = 0;
        // Running one position past the end with a virtual comma flushes the last definition.
        for (int i = 0; i <= body.length(); i++)
        {
            char c = i < body.length() ? body.charAt(i) : ',';
            // Commas inside nested parentheses do not split, so "(id bigint, amount numeric(19,2),
            // primary key (id))" gives "id bigint" and "amount numeric(19,2)" only.
            if (c == '(')
                depth++;
            else if (c == ')')
                depth--;
            else if (c == ',' && depth == 0)
            {
                String def = body.substring(from, i).trim();
                String l = def.toLowerCase();
                if (def.length() > 0 && !l.startsWith("primary key") && !l.startsWith("unique") && !l.startsWith("constraint")
                    && !l.startsWith("foreign key") && !l.startsWith("check"))
                    defs.add(def);
                from = i + 1;
            }
        }
        return defs;
    }

    // The n-th word of a statement
    //
    static String word(String s, int n)
    {
        String[] w = s.trim().split("[\\s(]+");
        // Returns an empty string when the statement has fewer words.
        return n < w.length ? w[n] : "";
    }

    static String unquote(String s)
    {
        // Drops the first and last characters when the name starts with a double quote or
        // backquote, so "\"ORDERS\"" becomes ORDERS.
        if (s.length() > 1 && (s.charAt(0) == '"' || s.charAt(0) == '`'))
            return s.substring(1, s.length() - 1);
        return s;
    }
}

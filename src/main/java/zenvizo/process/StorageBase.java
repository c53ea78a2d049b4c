package zenvizo.process;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * Common base of the BPM database access classes. It holds the connection in use and adapts the
 * SQL statements to the database of the BPM repository.
 */
public class StorageBase
{
    // --- Binary column types of the supported databases ---------------
    //
    static String hsqlBinary = "LONGVARBINARY";
    static String h2Binary = "BLOB";
    static String mysqlBinary = "LONGBLOB";
    public static String oracleBinary = "LONG RAW";
    static String sybaseBinary = "IMAGE";
    static String postgresBinary = "BYTEA";

    // Placeholder of the binary column type in the statements
    //
    static final String BLOB = "_BLOB_";

    // Column names that Oracle reserves; they are quoted there
    //
    static final String[] oracleReserved = { "START", "COMMENT" };

    // Binary SQL type of the database in use, null until it has been determined
    //
    public static String binary;

    // --- Variables -----------------------------------------------------
    //
    // Connection in use
    //
    protected Connection connection;

    // True when the connection was taken from the BPM data source by this object
    //
    protected boolean myConnection;

    // --- Methods -------------------------------------------------------
    //
    // Determine the binary column type from the database meta data
    //
    public void getBinary(DatabaseMetaData dbmd) throws SQLException
    {
        binary = getBinaryType(dbmd);
    }

    // Binary column type of a database, without changing the one in use
    //
    static String getBinaryType(DatabaseMetaData dbmd) throws SQLException
    {
        String prod = dbmd.getDatabaseProductName().toUpperCase();

        if (prod.indexOf("HSQL") >= 0)
            return hsqlBinary;
        if (prod.indexOf("H2") >= 0)
            return h2Binary;
        if (prod.indexOf("MYSQL") >= 0)
            return mysqlBinary;
        if (prod.indexOf("ORACLE") >= 0)
            return oracleBinary;
        if (prod.indexOf("SYBASE") >= 0 || prod.indexOf("ADAPTIVE") >= 0 || prod.indexOf("MICROSOFT") >= 0)
            return sybaseBinary;
        if (prod.indexOf("POSTGRES") >= 0)
            return postgresBinary;
        return hsqlBinary;
    }

    // Rewrite a statement for the database in use
    //
    public static String fixSql(String sql)
    {
        return fixSql(sql, binary);
    }

    // Rewrite a statement for a database with the given binary column type. The binary
    // placeholder becomes that type (the HSQL one while no type is known), and on Oracle the
    // reserved column names are quoted.
    //
    static String fixSql(String sql, String binaryType)
    {
        if (sql == null)
            return null;

        if (binaryType == null)
            binaryType = hsqlBinary;

        StringBuilder sb = new StringBuilder(sql);
        int pos;
        while ((pos = sb.indexOf(BLOB)) >= 0)
            sb.replace(pos, pos + BLOB.length(), binaryType);

        if (oracleBinary.equals(binaryType))
        {
            for (int i = 0; i < oracleReserved.length; i++)
                quote(sb, oracleReserved[i]);
        }
        return sb.toString();
    }

    // Put the given word between double quotes wherever it stands alone outside a literal
    //
    static void quote(StringBuilder sb, String word)
    {
        boolean literal = false;
        int len = word.length();

        for (int i = 0; i < sb.length(); i++)
        {
            char c = sb.charAt(i);
            if (c == '\'')
            {
                literal = !literal;
                continue;
            }
            if (literal || c == '"')
                continue;
            if (i + len > sb.length() || !sb.substring(i, i + len).equalsIgnoreCase(word))
                continue;
            if (i > 0 && isNamePart(sb.charAt(i - 1)))
                continue;
            if (i + len < sb.length() && isNamePart(sb.charAt(i + len)))
                continue;
            sb.insert(i + len, '"');
            sb.insert(i, '"');
            i += len + 1;
        }
    }

    static boolean isNamePart(char c)
    {
        return Character.isLetterOrDigit(c) || c == '_' || c == '"' || c == '.';
    }
}

package zenvizo.web2host;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NoInitialContextException;
import javax.naming.NamingException;
import javax.sql.DataSource;

import zenvizo.printer.PrintServer;
import zenvizo.server.ExecutionException;
import zenvizo.util.FileContent;

/**
 * The printings kept by the print server, one file each, in its spool folder (or in the folder
 * the component's environment names <code>printDirectory</code>); a user's printings are in a
 * sub-folder named after the user's token. A printing EamListPrint lists as jdbc:&lt;O_ID&gt; is
 * the row of that id in ZENVIZO_W2H_PRINTINGS (on jdbc/zenvizoPrint).
 */
public class Printings {

    protected File directory;

    public Printings() throws NamingException {
        String dir = null;
        try {
            dir = (String)new InitialContext().lookup("java:/comp/env/printDirectory");
        }
        catch (NameNotFoundException x) {
        }
        catch (NoInitialContextException x) {
            // no naming outside the server: the default folder
        }
        if (dir != null) {
            directory = new File(dir);
        }
        else if (PrintServer.getSpoolDirectory() != null) {
            directory = PrintServer.getSpoolDirectory();
        }
        else {
            directory = new File(System.getProperty("zenvizo.base", "."), "var" + File.separator + "print");
        }
    }

    /**
     * @return the file of a printing; null if the names lead out of the folder.
     */
    File file(String token, String name) throws IOException {
        File dir = (token == null || token.length() == 0) ? directory : new File(directory, token);
        File f = new File(dir, name).getCanonicalFile();
        File base = dir.getCanonicalFile();
        if (dir != directory && !directory.getCanonicalFile().equals(base.getParentFile())) {
            return null;
        }
        for (File p = f.getParentFile(); p != null; p = p.getParentFile()) {
            if (p.equals(base)) {
                return f;
            }
        }
        return null;
    }

    /**
     * Removes the printing of that name of the user (token), where getPrint reads it.
     * @param format a file extension the printing has, or null.
     * @return how many were removed.
     */
    public int removePrintings(String token, String format, String name) throws ExecutionException {
        if (name == null || name.length() == 0) {
            return 0;
        }
        String n = (format == null || format.length() == 0) ? name : name + "." + format;
        try {
            File f = file(token, n);
            return (f != null && f.isFile() && f.delete()) ? 1 : 0;
        }
        catch (IOException x) {
            ExecutionException ee = new ExecutionException();
            ee.setLinkedException(x);
            throw ee;
        }
    }

    /**
     * @return the content of a printing of the user (token) as text.
     */
    public String getPrint(String token, String name) throws IOException {
        // what EamListPrint lists: jdbc:<O_ID>, a row of ZENVIZO_W2H_PRINTINGS
        if (name != null && name.startsWith("jdbc:")) {
            try (Connection c = ((DataSource)new InitialContext().lookup("java:comp/env/jdbc/zenvizoPrint")).getConnection();
                PreparedStatement ps = c.prepareStatement("select OBJ from ZENVIZO_W2H_PRINTINGS where O_ID=? and TOKEN=?")) {
                ps.setString(1, name.substring(5));
                ps.setString(2, token);
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    return new String(rs.getBytes(1));
                }
            }
            catch (NamingException | SQLException x) {
                throw new IOException(name + ": " + x, x);
            }
            throw new IOException(name + ": no such printing");
        }
        File f = file(token, name);
        if (f == null || !f.isFile()) {
            throw new IOException(name + ": no such printing");
        }
        return new String(FileContent.getContent(f));
    }
}

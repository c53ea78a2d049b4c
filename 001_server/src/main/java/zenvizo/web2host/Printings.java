package zenvizo.web2host;

import java.io.File;
import java.io.IOException;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NoInitialContextException;
import javax.naming.NamingException;

import zenvizo.printer.PrintServer;
import zenvizo.server.ExecutionException;
import zenvizo.util.FileContent;

/**
 * The printings kept by the print server, one file each, in its spool folder (or in the folder
 * the component's environment names <code>printDirectory</code>); a user's printings are in a
 * sub-folder named after the user's token.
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
        File base = directory.getCanonicalFile();
        for (File p = f.getParentFile(); p != null; p = p.getParentFile()) {
            if (p.equals(base)) {
                return f;
            }
        }
        return null;
    }

    /**
     * Removes the printings of that name: the user's (token), or everybody's when token is null.
     * @param format a file extension the printing has, or null.
     * @return how many were removed.
     */
    public int removePrintings(String token, String format, String name) throws ExecutionException {
        if (name == null || name.length() == 0) {
            return 0;
        }
        String n = (format == null || format.length() == 0) ? name : name + "." + format;
        int count = 0;
        try {
            if (token != null) {
                File f = file(token, n);
                return (f != null && f.isFile() && f.delete()) ? 1 : 0;
            }
            File f = file(null, n);
            if (f != null && f.isFile() && f.delete()) {
                count++;
            }
            File[] dirs = directory.listFiles();
            for (int i = 0; dirs != null && i < dirs.length; i++) {
                if (dirs[i].isDirectory()) {
                    f = file(dirs[i].getName(), n);
                    if (f != null && f.isFile() && f.delete()) {
                        count++;
                    }
                }
            }
        }
        catch (IOException x) {
            ExecutionException ee = new ExecutionException();
            ee.setLinkedException(x);
            throw ee;
        }
        return count;
    }

    /**
     * @return the content of a printing of the user (token) as text.
     */
    public String getPrint(String token, String name) throws IOException {
        File f = file(token, name);
        if (f == null || !f.isFile()) {
            throw new IOException(name + ": no such printing");
        }
        return new String(FileContent.getContent(f));
    }
}

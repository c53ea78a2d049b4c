/*
 * Sends one command to the Tomcat manager and keeps the text of the answer, which toString
 * returns. process builds the request URL from url, command and an optional path query, and adds a
 * Basic Authorization header when a user is set. It reads the body before checking the outcome, so
 * the stored answer is the latest one even when process throws. An HTTP status of 400 or more, or
 * a body starting with FAIL, is thrown as an IOException.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;

/**
 * Client of the Tomcat manager application: sends a command (start, stop, reload, remove, list...)
 * for a context path to <code>&lt;url&gt;&lt;command&gt;?path=&lt;path&gt;</code> as the given
 * user. The manager answers "OK - ..." or "FAIL - ..."; a FAIL (or an HTTP error) is thrown.
 */
public class JakartaManager {

    String user;
    String password;
    String url;
    String path;
    String command;
    String response;

    public JakartaManager() {
    }

    public void setUser(String s) {
        user = s;
    }

    public void setPassword(String s) {
        password = s;
    }

    public void setUrl(String s) {
        url = s;
    }

    public void setPath(String s) {
        path = s;
    }

    public void setCommand(String s) {
        command = s;
    }

    public void process() throws IOException {
        if (command == null) {
            throw new IllegalStateException("no command");
        }
        StringBuilder sb = new StringBuilder(url);
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '/') {
            sb.append('/');
        }
        sb.append(command);
        if (path != null) {
            // The path is first forced to start with a slash and then form-encoded, so "app" is
            // sent as "?path=%2Fapp".
            String p = path.startsWith("/") ? path : "/" + path;
            sb.append("?path=").append(URLEncoder.encode(p, "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection)new URL(sb.toString()).openConnection();
        if (user != null) {
            // A null password is sent as empty, so the encoded text is "user:".
            String auth = user + ":" + ((password == null) ? "" : password);
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes("UTF-8")));
        }
        int code = c.getResponseCode();
        // Error answers carry their body on the error stream. getErrorStream may return null,
        // which leaves the text empty.
        InputStream in = (code >= 400) ? c.getErrorStream() : c.getInputStream();
        StringBuilder text = new StringBuilder();
        if (in != null) {
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String l;
                while ((l = r.readLine()) != null) {
                    text.append(l).append('\n');
                }
            }
            finally {
                r.close();
            }
        }
        c.disconnect();
        // The answer is stored before the status and FAIL checks so that toString still shows it
        // after process throws.
        response = text.toString();
        if (code >= 400) {
            throw new IOException(sb + ": HTTP " + code);
        }
        if (response.startsWith("FAIL")) {
            throw new IOException(response.trim());
        }
    }

    /**
     * @return the manager's answer to the last command.
     */
    public String toString() {
        return (response == null) ? "" : response;
    }
}

/*
 * Serves the cluster's HTTP management interface: processRequest parses a raw request header,
 * checks Basic credentials against the "system" group, writes the response headers and then
 * dispatches to a status report, a state listing, an HTML dashboard, or start, stop and
 * stop-cluster actions. Status, state and start/stop all work on the shared FailoverAccept,
 * reading its server list, sender/receiver links and running flags. Start and stop either act on
 * the local server directly or, when a ring sender exists, pass an ACTIVE or INACTIVE token along
 * the loop. drawLoop asks the ring for its current shape and renders it as ASCII art for both text
 * and HTML views.
 */
package zenvizo.server;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

import zenvizo.server.deploy.runtime.FailoverServer;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.server.deploy.runtime.Principals;
import zenvizo.server.deploy.runtime.User;
import zenvizo.util.Base64Coder;
import zenvizo.util.FileContent;
import zenvizo.util.StringParser;

/**
 * Handles the management requests that can be used to stop/start the Zenvizo EJB
 * server.
 */

class FailoverManagement {

	/**
	 * Shared cluster state and control object; every command reads or drives the cluster through
	 * it.
	 */
	FailoverAccept accept;
	/**
	 * Port put into the console links of the HTML dashboard; stays 8080 when server.xml cannot be
	 * read.
	 */
	int httpPort = 8080;

	/**
	 * Field initializers, including css = "", run before this body even though they are declared
	 * at the end of the class, so the assignments here replace those defaults.
	 */
	FailoverManagement(FailoverAccept fa) {
		this.accept = fa;
		try {
			// Builds <zenvizo.base>/apps/system/jsp/zenvizo.css; any failure, including an unset
			// property, leaves css empty and pages render unstyled.
			StringBuffer sb = new StringBuffer(System.getProperty("zenvizo.base"));
			sb.append(File.separator).append("apps");
			sb.append(File.separator).append("system");
			sb.append(File.separator).append("jsp");
			sb.append(File.separator).append("zenvizo.css");
			css = "<style><!-- " + new String(FileContent.getContent(sb.toString())) + " --></style>";
		} catch (Exception e) {
			// do nothing
		}

		// The same HTTP port from the local server.xml is later used for the console link of every
		// host in the dashboard.
		try {
			StringBuffer sb = new StringBuffer(System.getProperty("zenvizo.base"));
			sb.append(File.separator).append("conf");
			sb.append(File.separator).append("server.xml");
			ZenvizoServer srv = new ZenvizoServer(sb.toString());
			httpPort = srv.getTomcatConfig().getHttpPort();
		} catch (Exception e) {
			// do nothing
		}

	}

	/**
	 * Process a request couming from the Zenvizo Cluster management console or a
	 * browser (basic authentication).
	 */

	synchronized void processRequest(String header, PrintWriter out) throws IOException {
		String auth = null;
		// The header is read line by line: the first token of the first line is the command path,
		// and later lines are scanned for credentials.
		LineNumberReader lnr = new LineNumberReader(new StringReader(header));
		String line = lnr.readLine();

		StringTokenizer st = new StringTokenizer(line);
		// The whole token is lowercased, so a query part is lowercased too: "/Stop.html?Node"
		// gives cmd "stop.html" and param "node".
		String cmd = st.nextToken().toLowerCase();
		String param = null;

		if (cmd.startsWith("/"))
			cmd = cmd.substring(1);

		// Splits at the first '?', e.g. "start?srv" gives cmd "start" and param "srv"; without
		// '?', param stays null.
		if (cmd.indexOf('?') != -1) {
			param = cmd.substring(cmd.indexOf('?') + 1);
			cmd = cmd.substring(0, cmd.indexOf('?'));
		}

		// A bare "/" becomes "", which is mapped to the HTML dashboard.
		if ("".equals(cmd))
			cmd = "status.html";

		if (param != null)
			accept.log("cmd [" + cmd + "] with param [" + param + "]");
		else
			accept.log("cmd [" + cmd + "]");

		// Only the first line with this exact, case-sensitive prefix is used; 21 is the length of
		// "Authorization: Basic ", leaving just the encoded "user:password".
		while ((line = lnr.readLine()) != null) {
			if (line.startsWith("Authorization: Basic ")) {
				auth = Base64Coder.decode(line.substring(21));
				break;
			}
		}

		// Rejects before any command runs, so a missing header and bad credentials get the same
		// 401 with a Basic challenge naming this server.
		if ((auth == null) || (!checkAuth(auth))) {
			String text = "This request requires HTTP authentication";
			// Requests ending in ".html" get an HTML error page built from the header, stylesheet
			// and footer fields; others get the plain sentence.
			if (cmd.endsWith(".html"))
				text = htmlErrorHeader + css + htmlErrorFooter;

			out.println("HTTP/1.1 401 Unauthorized");
			out.println("Server: " + "Zenvizo Cluster");
			out.println("Pragma: No-cache");
			out.println("Cache-Control: no-cache");
			out.println("Expires: Thu, 01 Jan 1970 01:00:00 CET");
			out.println("WWW-Authenticate: " + "Basic realm=\"Zenvizo Cluster Manager " + accept.zenvizoServer.getName() + "\"");
			if (cmd.endsWith(".html"))
				out.println("Content-Type: " + "text/html");
			else
				out.println("Content-Type: " + "text/plain");
			out.println("Content-Length: " + text.length());
			out.println("Date: " + (new java.util.Date()).toString());
			out.println();

			out.println(text);
			return;
		}

		// The 200 status and headers are written before the command runs, so later errors can only
		// show up in the body, not as another status code.
		out.println("HTTP/1.1 " + "200 OK");
		out.println("Server: " + "Zenvizo Cluster");
		if (cmd.endsWith(".html"))
			out.println("Content-Type: " + "text/html");
		else
			out.println("Content-Type: " + "text/plain");
		out.println("Date: " + (new java.util.Date()).toString());
		out.println();

		// Dispatch is on the exact lowercased command; anything unmatched falls through to the
		// "command not supported" line.
		if (cmd.equals("status"))
			serverStatus(out);

		else if (cmd.equals("state"))
			serverState(out);

		else if (cmd.equals("status.html"))
			htmlServerStatus(out);

		else if (cmd.equals("start") || cmd.equals("start.html")) {
			FailoverServer fs = null;
			// No parameter means the target is this node; otherwise the parameter must parse as a
			// FailoverServer, and a parse failure ends the request with a "bad format" message.
			if ((param == null) || (param.length() == 0)) {
				fs = accept.server;
			} else {
				try {
					fs = FailoverServer.parse(param);
				} catch (IllegalArgumentException iae) {
					if (cmd.endsWith(".html")) {
						out.println("<html><head><title>" + clusterInfo + "</title>" + css + "</head><body>");
						out.println("<center><h1>Error: " + escapeHtml(param) + " : " + "Bad format" + "</h1</center><br>");
						out.println("<a href=\"" + toUrl(accept.server) + "/status.html\">Back</a>");
						out.println("<hr size=\"1\" noshade=\"noshade\"><h3>" + clusterInfo + "</h3></body></html>");
					} else
						out.println("Error: " + param + " : bad format");

					return;
				}
			}
			// The "already running" check only covers the local node; for a remote target the
			// request goes ahead whatever that node's state.
			if (fs.equals(accept.server) && accept.isZenvizoRunning()) {
				if (cmd.endsWith(".html")) {
					out.println("<html><head><title>" + clusterInfo + "</title>" + css + "</head><body>");
					out.println("<center><h1>" + "Zenvizo is already running" + "</h1</center><br>");
					out.println("<a href=\"" + toUrl(accept.server) + "/status.html\">Back</a>");
					out.println("<hr size=\"1\" noshade=\"noshade\"><h3>" + clusterInfo + "</h3></body></html>");
				} else
					out.println("Zenvizo is already running...");

				return;
			}

			// With a ring sender, the local copy is stopped before activating a different node, so
			// control is handed over instead of two nodes running at once; found records that for
			// the reply.
			if (accept.snd != null) { // activate the loop
				boolean found = false;
				// Stop local Zenvizo before activate distant
				if ((!fs.equals(accept.server)) && accept.isZenvizoRunning()) {
					accept.stopZenvizo();
					found = true;
				}

				StringBuffer sb = new StringBuffer("ACTIVE-");
				sb.append(fs.toString());
				// The token "ACTIVE-" plus the target's text form goes to the next node; the
				// response only confirms it was sent, not that the target started.
				accept.sendRight(sb.toString(), "accept");

				if (cmd.endsWith(".html")) {
					out.println("<html><head><title>" + clusterInfo + "</title>" + css + "</head><body>");
					out.println("<center><h1>" + "ACTIVE token sent" + "</h1</center><br>");
					if (found)
						out.println("<center><h2>" + "(Zenvizo stopped)" + "</h2</center><br>");
					out.println("<a href=\"" + toUrl(accept.server) + "/status.html\">Back</a>");
					out.println("<hr size=\"1\" noshade=\"noshade\"><h3>" + clusterInfo + "</h3></body></html>");
				} else {
					out.println("ACTIVE token sent");
					if (found)
						out.println("(Zenvizo stopped");
				}
			} else if (fs.equals(accept.server)) {
				// Sets reason before startZenvizo so the start is recorded as coming from
				// management.
				accept.reason = "Management start";
				accept.startZenvizo();
				if (cmd.endsWith(".html")) {
					out.println("<html><head><title>" + clusterInfo + "</title>" + css + "</head><body>");
					out.println("<center><h1>Zenvizo EJB server starting</h1</center><br>");
					out.println("<a href=\"" + toUrl(accept.server) + "/status.html\">Back</a>");
					out.println("<hr size=\"1\" noshade=\"noshade\"><h3>" + clusterInfo + "</h3></body></html>");
				} else
					out.println("Zenvizo EJB server starting");
			} else
				out.println("Error: " + escapeHtml(fs.toString()) + " : no link to this server");
		}

		else if (cmd.equals("stop") || cmd.equals("stop.html")) {
			FailoverServer fs = null;
			if ((param == null) || (param.length() == 0)) {
				fs = accept.server;
			} else {
				try {
					fs = FailoverServer.parse(param);
				} catch (IllegalArgumentException iae) {
					if (cmd.endsWith(".html")) {
						out.println("<html><head><title>" + clusterInfo + "</title>" + css + "</head><body>");
						out.println("<center><h1>" + "Error: " + escapeHtml(param) + " : " + "Bad format" + "</h1</center><br>");
						out.println("<a href=\"" + toUrl(accept.server) + "/status.html\">Back</a>");
						out.println("<hr size=\"1\" noshade=\"noshade\"><h3>" + clusterInfo + "</h3></body></html>");
					} else
						out.println("Error: " + param + " : bad format");

					return;
				}
			}
			// As with start, only a local target is checked for being already stopped.
			if (fs.equals(accept.server) && (!accept.isZenvizoRunning())) {
				if (cmd.endsWith(".html")) {
					out.println("<html><head><title>" + clusterInfo + "</title>" + css + "</head><body>");
					out.println("<center><h1>Zenvizo is not running</h1</center><br>");
					out.println("<a href=\"" + toUrl(accept.server) + "/status.html\">Back</a>");
					out.println("<hr size=\"1\" noshade=\"noshade\"><h3>" + clusterInfo + "</h3></body></html>");
				} else
					out.println("Zenvizo is not running...");

				return;
			}

			// "INACTIVE-" plus the target is passed around the ring; no local stop happens here
			// even when the target is this node.
			if (accept.snd != null) { // Sending INACTIVE token
				StringBuffer sb = new StringBuffer("INACTIVE-");
				sb.append(fs.toString());
				accept.sendRight(sb.toString(), "accept");
				if (cmd.endsWith(".html")) {
					out.println("<html><head><title>" + clusterInfo + "</title>" + css + "</head><body>");
					out.println("<center><h1>" + "INACTIVE token sent" + "</h1</center><br>");
					out.println("<a href=\"" + toUrl(accept.server) + "/status.html\">Back</a>");
					out.println("<hr size=\"1\" noshade=\"noshade\"><h3>" + clusterInfo + "</h3></body></html>");
				} else
					out.println("INACTIVE token sent...");
			} else if (fs.equals(accept.server)) {
				accept.stopZenvizo();
				if (cmd.equals("stop.html")) {
					out.println("<html><head><title>" + clusterInfo + "</title>" + css + "</head><body>");
					out.println("<center><h1>Zenvizo EJB server stopped</h1</center><br>");
					out.println("<a href=\"" + toUrl(accept.server) + "/status.html\">Back</a>");
					out.println("<hr size=\"1\" noshade=\"noshade\"><h3>" + clusterInfo + "</h3></body></html>");
				} else
					out.println("Zenvizo EJB server stopped");
			} else
				out.println("Error: " + escapeHtml(fs.toString()) + " : no link to this server");
		} else if (cmd.equals("stopcluster") || cmd.equals("stopcluster.html")) {
			// Runs before the reply is written, so the reply is printed after the cluster stop has
			// been called.
			accept.stopServer();
			if (cmd.equals("stopcluster.html")) {
				out.println("<html><head><title>" + clusterInfo + "</title>" + css + "</head><body>");
				out.println("<center><h1>Zenvizo Cluster stopped</h1</center><br>");
				out.println("<hr size=\"1\" noshade=\"noshade\"><h3>" + clusterInfo + "</h3></body></html>");
			} else
				out.println("Zenvizo Cluster stopped");
		}

		else
			out.println(cmd + ": command not supported");
	}

	/**
	 * Draw the server status
	 */

	private synchronized void serverStatus(PrintWriter out) throws IOException {
		// Output starts with this node, tagged MASTER when it is, then the active line chosen in
		// priority order: starting, manager present, fake mode with a running thread, else the
		// first other server reported active, or an empty line if none.
		accept.log("serverStatus");
		out.print("SERVER " + accept.server.toString());
		if (accept.server.getMaster())
			out.print(" (MASTER)");
		out.println();

		out.print("Active Zenvizo : ");
		if (accept.zenvizoStarting) {
			out.println("STARTING");
		} else if (accept.manager != null) {
			out.println("RUNNING");
		} else if (accept.getConfig().getFake() && accept.zenvizoThread.getRunning()) {
			out.println("RUNNING");
		} else {
			for (int i = 0; i < accept.servers.size(); i++) {
				FailoverServer f = (FailoverServer) accept.servers.get(i);
				if (f.getZenvizoActive()) {
					out.print(f.getName());
					break;
				}
			}
			out.println();
		}

		// RCV shows the incoming link's peer; SND shows the outgoing peer, or the server it is
		// still trying to reach when not connected.
		if (accept.rcv != null)
			out.println("RCV: " + accept.rcv.target.toString());
		if (accept.snd != null) {
			out.print("SND: ");
			if (accept.snd.connected)
				out.print(accept.snd.target.toString());
			else
				out.print("trying to connect on " + accept.snd.tryingServer);
			out.println();
		}

		// No links at all means standalone; a sender gives the loop-closed flag; a receiver alone
		// gives "No Loop".
		if ((accept.rcv == null) && (accept.snd == null))
			out.println("Loop : standalone");
		else if (accept.snd != null)
			out.println("Loop close : " + accept.getLoopClose());
		else
			out.println("No Loop");

		out.println("Declared servers:");
		// This node is always number 1, and the other servers are numbered from 2 in list order.
		out.println("  1 : " + accept.server.display());
		for (int i = 0; i < accept.servers.size(); i++)
			out.println("  " + (i + 2)+ " : " + ((FailoverServer) accept.servers.get(i)).display());
		out.println();
		out.println("Cluster schema:");
		drawLoop(out);
	}

	/**
	 * Draw the server state (simple display)
	 */

	private synchronized void serverState(PrintWriter out) throws IOException {
		// One simpleDisplay line per server, local node first.
		accept.log("serverState");
		out.println(accept.server.simpleDisplay());
		for (int i = 0; i < accept.servers.size(); i++)
			out.println(((FailoverServer) accept.servers.get(i)).simpleDisplay());
	}

	/**
	 * Draw the HTML server status
	 */

	private void htmlServerStatus(PrintWriter out) throws IOException {
		// Runs only from processRequest, so the caller's lock on this object is held even though
		// this method is not synchronized.
		accept.log("htmlServerStatus");
		out.println("<html><head><title>" + clusterInfo + "</title>" + css + "</head><body>");
		out.println("<center>");
		out.println("<h1>Zenvizo Cluster</h1>");
		out.println("<table width=80% class=xSmall>");
		out.print("<tr><th colspan=5 nowrap>" + accept.server.getName());
		out.print(" (" + accept.server.getHost() + ":" + accept.server.getPort() + ")");
		if (accept.server.getMaster())
			out.print(" (MASTER)");
		out.println("</th></tr>");

		FailoverServer running = null;
		if (!accept.zenvizoThread.getRunning()) {
			for (int i = 0; i < accept.servers.size(); i++) {
				FailoverServer f = (FailoverServer) accept.servers.get(i);
				if (f.getZenvizoActive()) {
					running = f;
					break;
				}
			}
		} else {
			running = accept.server;
		}

		out.println("</td></tr>");
		out.println("<tr><th>Name</th><th>Host:port</th><th>Status</th><th>Jeebop</th><th>Action</th></tr>");
		// One row per configured server; the live copy from getActive is preferred, so the Status
		// and Jeebop columns reflect runtime flags, with the config entry used when there is none.
		for (int i = 0; i < accept.getConfig().getServer().length; i++) {
			FailoverServer f = accept.getActive(accept.getConfig().getServer()[i]);
			if (f == null)
				f = accept.getConfig().getServer()[i];
			out.print("<tr>");
			// Only started servers get a link to their own dashboard and a Start/Stop action
			// pointing at their host and port, so the request is served by that node.
			if (f.getActive())
				out.print("<td nowrap>" + toLink(f) + "</td>");
			else
				out.print("<td nowrap>" + f.getName() + "</td>");
			out.print("<td>" + f.getHost() + ":" + f.getPort() + "</td>");
			out.print("<td align=center>");
			out.print(f.getActive() ? "Started" : "Stopped");
			out.print("</td>");
			out.print("<td align=center>");
			if (f.getZenvizoActive()) {
				out.print("<a target=_blank href=http://" + f.getHost() + ":" + httpPort + "/console/>Started</a>");
				
			} else
				out.print("Stopped");
			out.print("</td>");

			if (!f.getActive())
				out.print("<td>&nbsp;</td>");
			else {
				if (f.getZenvizoActive())
					out.print("<td align=center><a class=darkcolor href=" + toUrl(f) + "/stop.html>Stop Zenvizo</a></td>");
				else
					out.print("<td align=center><a class=darkcolor href=" + toUrl(f) + "/start.html>Start Zenvizo</a></td>");
			}
			out.println("</tr>");
		}
		out.println("<tr><th colspan=5 class=transparent>&nbsp;</th></tr>");
		out.println("<tr><th colspan=5>Links map</th></tr>");
		out.println("<tr height=40 valign=middle><td colspan=5 align=center><pre>");

		drawLoop(out);

		out.println("</pre></td></tr>");

		out.println("</table><br>");

		out.println("</center>");
		out.println("<hr size=\"1\" noshade=\"noshade\"><h3>" + clusterInfo + "</h3></body></html>");
	}

	/**
	 * Draw Loop links map in the 'out' stream
	 */

	private void drawLoop(PrintWriter out) {
		// Clears draw, sends a PING carrying this server's text form to the next node, then polls
		// draw for up to 50 × 50 ms, about 2.5 s, returning as soon as it is set.
		if (accept.snd != null) {
			long t = System.currentTimeMillis();
			try {
				accept.draw = null;
				accept.sendRight("PING-" + accept.server.toString(), "mgmt");
				for (int i = 0; i < 50; i++) {
					if (accept.draw != null)
						break;
					try {
						Thread.currentThread().sleep(50);
					} catch (Exception e) {
					}
				}
			} catch (Throwable tr) {
			}
			// Logs the time spent waiting, which is close to 2.5 s when no answer arrived.
			accept.log("draw in " + (System.currentTimeMillis() - t) + " ms");
		} else
			accept.draw = null;

		StringBuffer sb = new StringBuffer();
		// Without a reply the loop is drawn from local knowledge: this node and then every other
		// server flagged active, in list order.
		if (accept.draw == null) {
			sb.append("+--> ").append(accept.server.getName()).append(" ");
			for (int i = 0; i < accept.servers.size(); i++) {
				FailoverServer fs = (FailoverServer) accept.servers.get(i);
				if (fs.getActive())
					sb.append("--> ").append(fs.getName()).append(" ");
			}
		} else {
			sb.append("+");
			// A reply is a '*'-separated list of server texts, each parsed back to a
			// FailoverServer so only the names are shown.
			StringParser sp = new StringParser(accept.draw, "*");
			ArrayList l = new ArrayList();
			while (sp.hasMoreTokens())
				l.add(FailoverServer.parse(sp.nextToken()));

			for (int i = 0; i < l.size(); i++)
				sb.append("--> ").append(((FailoverServer) l.get(i)).getName()).append(" ");
		}

		sb.append("--+");
		// len is the width of the first line; the middle and bottom lines add len − 2 fill
		// characters between two border characters to match it. For "+--> a --+" (10 chars) the
		// middle is "|", 8 spaces, "|".
		int len = sb.length();
		sb.append("\r\n|");
		for (int i = 0; i < (len - 2); i++)
			sb.append(' ');
		sb.append("|\r\n+");
		for (int i = 0; i < (len - 2); i++)
			sb.append('-');
		sb.append("+\r\n");
		out.println(sb.toString());
	}

	private String toLink(FailoverServer s) {
		return "<a class=darkcolor href=\"" + toUrl(s) + "/status.html\">" + s.getName() + "</a>";
	}

	/**
	 * No trailing slash; callers add the page path such as "/status.html".
	 */
	private String toUrl(FailoverServer s) {
		return "http://" + s.getHost() + ":" + s.getPort();
	}

	/**
	 * Replaces the five characters &, <, >, " and ' with entities; all other characters are copied
	 * unchanged.
	 */
	private static String escapeHtml(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private boolean checkAuth(String auth) {
		try {
			// Splits at the first colon so the password may contain colons; with no colon, indexOf
			// gives −1, substring throws and the catch returns false.
			int pos = auth.indexOf(':');
			String user = auth.substring(0, pos);
			String pass = auth.substring(pos + 1);
			Principals principals = null;
			// The running manager's principals are used when present; otherwise they are loaded
			// from <zenvizo.base>/conf/principals.xml on every request.
			if (accept.manager != null)
				principals = accept.manager.getPrincipals();
			else {
				StringBuffer sb = new StringBuffer(System.getProperty("zenvizo.base"));
				sb.append(File.separator).append("conf");
				sb.append(File.separator).append("principals.xml");
				principals = new Principals();
				principals.load(sb.toString());
			}

			// Only members of the "system" group can pass; the first member whose name equals the
			// user decides, comparing against the decrypted stored password, or the plain one when
			// no encrypted value exists.
			String[] admin = principals.getGroup("system").getMember();
			for (int i = 0; i < admin.length; i++) {
				if (user.equals(admin[i])) {
					User u = principals.getUser(admin[i]);
					String password = u.getEncryptedPassword();
					if (password != null)
						password = u.decrypt(password);
					else
						password = u.getPassword();
					return pass.equals(password);
				}
			}
			return false;
		} 
		catch (Exception e) {
			if (accept.getConfig().getDebug())
				e.printStackTrace(accept.out);
			return false;
		}
	}

	/**
	 * Declared before htmlErrorHeader so its value is already set when that field's initializer
	 * runs.
	 */
	String clusterInfo = "Zenvizo Cluster 1.0";
	String htmlErrorHeader = "<html><head><title>" + clusterInfo + " - Error report" + "</title>";
	String htmlErrorFooter = "</head><body>" + "<h1>" + "HTTP Status " + "401" + " - " + "</h1>" + "<HR size=\"1\" noshade=\"noshade\">" + "<p><b>" + "type" + "</b> " + "Status report" + "</p>"
			+ "<p><b>" + "message" + "</b> <u>" + "</u></p>" + "<p><b>" + "description" + "</b> <u>"
			+ "This request requires HTTP authentication." + "</u></p>"
			+ "<HR size=\"1\" noshade=\"noshade\"><h3>Zenvizo Cluster 3.0</h3></body></html>";
	String css = "";
}

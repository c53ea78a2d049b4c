/*
 * Boots a fresh server for each test on its own copied home, edited first as the case needs, and
 * checks what Tomcat serves on port 18080. The cases are a SOAP call to the test application's
 * service, a bean reaching that service through a service resource, a JSP, a context with a
 * relative docBase, and pages under overlapping security constraints. http sends each request and
 * returns the code and body as one string. stop closes the server after each test, failed ones
 * included.
 */
package zenvizo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.rmi.PortableRemoteObject;

import org.junit.After;
import org.junit.Test;

import hello.RelayHome;
import zenvizo.server.deploy.runtime.DeployedObject;
import zenvizo.server.system.deploy.DeploymentHome;

/**
 * The server's Tomcat as a user meets it: a web service of the test application published at
 * boot and called by a bean through its service-ref, a JSP page, and a context whose docBase is
 * relative to the server's home.
 */
public class WebContainerTest {

	ServerProcess server;

	@After
	public void stop() throws Exception {
		if (server != null)
			server.close();
	}

	/** The response code and body of a GET, or of a SOAP POST when soap is not null. */
	static String http(String path, String soap) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:18080" + path).openConnection();
		if (soap != null) {
			http.setDoOutput(true);
			http.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			// The SOAPAction header is sent as a quoted empty string.
			http.setRequestProperty("SOAPAction", "\"\"");
			try (OutputStream out = http.getOutputStream()) {
				out.write(soap.getBytes(StandardCharsets.UTF_8));
			}
		}
		int code = http.getResponseCode();
		// Codes of 400 and up carry their body on the error stream, because getInputStream throws
		// for them. A forbidden page, for example, yields "403 " followed by Tomcat's error body.
		try (InputStream in = code < 400 ? http.getInputStream() : http.getErrorStream()) {
			return code + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void webServicePublishedAtBootAnswersSoapCall() throws Exception {
		server = new ServerProcess();
		server.installApplication();
		server.boot();
		// boot returns once Tomcat is up, but services are published later, so the test also waits
		// for that message.
		server.waitFor("=> Webservices published in", 60);
		String reply = http("/axis/services/HelloPort", "<soapenv:Envelope xmlns:soapenv="
				+ "\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><ns:greet xmlns:ns=\"urn:hello\">"
				+ "<name>world</name></ns:greet></soapenv:Body></soapenv:Envelope>");
		// reply is the failure message. The test needs status 200 and a greetReturn of Bonjour
		// world.
		assertTrue(reply, reply.startsWith("200 ") && reply.contains(">Bonjour world</greetReturn>"));
	}

	@Test
	public void beanCallsWebServiceThroughItsServiceRef() throws Exception {
		server = new ServerProcess();
		server.installApplication();
		server.boot();
		server.waitFor("=> Webservices published in", 60);
		// the client classes of HelloPort, generated from its WSDL into websvcs-res/hellows.jar
		DeployedObject ws = new DeployedObject();
		ws.setType("webservice");
		ws.setName("hellows");
		ws.setPath("http://127.0.0.1:18080/axis/services/HelloPort?wsdl");
		((DeploymentHome) ServerProcess.naming("admin", "admin").lookup("mgmt/Deploy")).create().startCommand(ws, "generate");
		server.process.destroy();
		server.process.waitFor();
		// the service resource that Relay's rt-service-ref names, with the generated locator
		String service = "_1._0._0._127.axis.services.HelloPort.HelloService_HelloPort_ProxyService";
		Path res = server.base("conf/resources.xml");
		// The service-resource is inserted in place of the closing tag, so it becomes the last
		// child of resources, bound at service/HelloPort.
		Files.writeString(res, Files.readString(res).replace("</resources>", "<service-resource><name>hellows</name>"
				+ "<jndi-name>service/HelloPort</jndi-name><service-locator-class>" + service + "Locator</service-locator-class>"
				+ "<service-ref><service-interface>" + service + "</service-interface></service-ref></service-resource></resources>"));
		// A second process starts on the same home. Redirecting to a file overwrites it, so
		// waitFor sees this run's messages, not the first run's.
		server.boot();
		server.waitFor("=> Webservices published in", 60);
		RelayHome relay = (RelayHome) PortableRemoteObject.narrow(
				ServerProcess.naming("admin", "admin").lookup("hello/Relay"), RelayHome.class);
		assertEquals("Bonjour world", relay.create().greet("world"));
	}

	@Test
	public void jspPageAnswers() throws Exception {
		server = new ServerProcess();
		// The JSP expression evaluates 6 * 7 and writes 42.
		Files.write(server.base("tomcat/webapps/ROOT/sum.jsp"), "<%= 6 * 7 %>".getBytes(StandardCharsets.UTF_8));
		server.boot();
		// trim removes whitespace that the page may add around 42.
		assertEquals("200 42", http("/sum.jsp", null).trim());
	}

	@Test
	public void contextWithRelativeDocBaseServesItsPages() throws Exception {
		server = new ServerProcess();
		// docBase apps/rel is relative to the server's home, so the page is placed at
		// base/apps/rel and not under webapps.
		Files.write(server.base("tomcat/webapps/rel.xml"),
				"<Context path=\"/rel\" docBase=\"apps/rel\"/>".getBytes(StandardCharsets.UTF_8));
		Files.createDirectories(server.base("apps/rel"));
		Files.write(server.base("apps/rel/page.html"), "relative".getBytes(StandardCharsets.UTF_8));
		server.boot();
		assertEquals("200 relative", http("/rel/page.html", null));
	}

	@Test
	public void pageExcludedByOneConstraintStaysForbiddenBesideOneWithNoAuth() throws Exception {
		server = new ServerProcess();
		// The first %s is the URL pattern and the second the constraint's tail. An empty
		// <auth-constraint/> grants no role, and an empty string leaves the constraint with no
		// auth part.
		String c = "<security-constraint><web-resource-collection><web-resource-name>s</web-resource-name>"
				+ "<url-pattern>/%s</url-pattern></web-resource-collection>%s</security-constraint>";
		Files.createDirectories(server.base("tomcat/webapps/sec/WEB-INF"));
		// page.html gets the denying constraint first and the open one second, while last.html
		// gets them in the opposite order. Both pages must come back 403.
		Files.write(server.base("tomcat/webapps/sec/WEB-INF/web.xml"), ("<web-app>" + String.format(c, "page.html", "<auth-constraint/>")
				+ String.format(c, "page.html", "") + String.format(c, "last.html", "")
				+ String.format(c, "last.html", "<auth-constraint/>") + "</web-app>").getBytes(StandardCharsets.UTF_8));
		for (String page : new String[] { "page.html", "last.html" })
			Files.write(server.base("tomcat/webapps/sec/" + page), "secret".getBytes(StandardCharsets.UTF_8));
		server.boot();
		assertTrue(http("/sec/page.html", null).startsWith("403 "));
		assertTrue(http("/sec/last.html", null).startsWith("403 "));
	}
}

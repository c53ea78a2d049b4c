/*
 * Boots one server shared by every test in the class, on a copied home with the test application
 * installed and two extra users added to conf/principals.xml, then checks logins, a message
 * delivery and the management bean from clients on the registry at port 11099. boot runs once
 * before the tests and stop once after them, so the tests share one running server and its state.
 * Each management test gets its bean through mejb, which logs in, looks up a home by name and
 * creates the bean.
 */
package zenvizo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.AccessException;
import java.rmi.ServerException;
import java.util.Hashtable;

import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.management.Attribute;
import javax.management.MBeanAttributeInfo;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import zenvizo.jms.FSTopicConnectionFactory;
import zenvizo.server.system.deploy.DeploymentHome;
import zenvizo.server.system.management.ZenvizoManagement;
import zenvizo.server.system.management.ZenvizoManagementHome;

/**
 * One server on a copy of the shipped home, with the test application, a user guest outside
 * the group system and a user nopass without password: logins after the deployment bean read the
 * principals, the test application's message-driven bean started with the shipped administrator,
 * the management bean to a user outside system, and its count over ACP, also to nopass without
 * credentials.
 */
public class PrincipalsAndManagementTest {

	static ServerProcess server;

	@BeforeClass
	public static void boot() throws Exception {
		server = new ServerProcess();
		// The application goes under base/apps/hello and into conf/modules.xml before boot, so it
		// is deployed when the server starts.
		server.installApplication();
		Path principals = server.base("conf/principals.xml");
		// String.replace acts on each <group> tag, putting guest (password guest) and nopass (no
		// password element) ahead of it. Only user entries are added, so neither user joins any
		// group.
		Files.write(principals, new String(Files.readAllBytes(principals), StandardCharsets.UTF_8).replace("<group>",
				"<user><name>guest</name><password>guest</password></user>\n  <user><name>nopass</name></user>\n  <group>").getBytes(StandardCharsets.UTF_8));
		// boot returns only after both start messages and an open connector on port 18080.
		server.boot();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.close();
	}

	/**
	 * Logs in as user and creates the bean from the home bound at name, which is either mgmt/MEJB
	 * or its acp/ form.
	 */
	ZenvizoManagement mejb(String user, String password, String name) throws Exception {
		return (ZenvizoManagement) ((ZenvizoManagementHome) ServerProcess.naming(user, password).lookup(name)).create();
	}

	@Test
	public void loginAfterTheDeploymentBeanReadThePrincipals() throws Exception {
		((DeploymentHome) ServerProcess.naming("admin", "admin").lookup("mgmt/Deploy")).create().getPrincipals();
		Context again = ServerProcess.naming("admin", "admin");
		assertTrue(String.join("", ((DeploymentHome) again.lookup("mgmt/Deploy")).create().getDeployedModulesAsString())
				.contains("apps/hello"));
	}

	@Test
	public void messageDrivenBeanStartsAndItsDeliveryIsRefusedByTheLicence() throws Exception {
		// Publishes one text message as admin to topic1 through the JMS factory on port 11099.
		TopicConnection jms = new FSTopicConnectionFactory("127.0.0.1", 11099, "jeefs")
				.createTopicConnection("admin", "admin");
		TopicSession session = jms.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
		Topic topic = session.createTopic("topic1");
		session.createPublisher(topic).publish(session.createTextMessage("ping"));
		jms.close();
		// There is no assertion on the message itself: the test passes once DevLicense: appears on
		// stderr. waitFor fails if the server process dies or 30 seconds pass first.
		server.waitFor("DevLicense:", 30);
	}

	@Test
	public void managementBeanReadsOpenToAnyUserWritesToSystem() throws Exception {
		// guest may read, so a positive MBean count passes.
		assertTrue(mejb("guest", "guest", "mgmt/MEJB").getMBeanCount() > 0);
		try {
			mejb("guest", "guest", "mgmt/MEJB").setAttribute(new ObjectName("zenvizo:type=x"), new Attribute("a", "b"));
			fail("setAttribute allowed to a user outside system");
		} catch (ServerException refused) {
			// A refused write must arrive as a ServerException wrapping an AccessException. Any
			// other exception propagates and fails the test.
			assertTrue(refused.getCause() instanceof AccessException);
		}
	}

	@Test
	public void jmsFactoriesAndDestinationsNameTheirResource() throws Exception {
		ZenvizoManagement mejb = mejb("admin", "admin", "mgmt/MEJB");
		// iterator().next() throws NoSuchElementException when a query finds no MBean, which fails
		// the test.
		ObjectName resource = (ObjectName) mejb.queryNames(new ObjectName("*:j2eeType=JMSResource,*"), null).iterator().next();
		for (String type : new String[] { "JMSTopicConnectionFactory", "JMSQueueDestination" }) {
			ObjectName name = (ObjectName) mejb.queryNames(new ObjectName("*:j2eeType=" + type + ",*"), null).iterator().next();
			// The first connection factory's and the first queue destination's JMSResource key
			// must equal the resource's name key. name.toString() is the failure message, naming
			// the MBean that differs.
			assertEquals(name.toString(), resource.getKeyProperty("name"), name.getKeyProperty("JMSResource"));
		}
	}

	@Test
	public void serverNameAttributeIsAString() throws Exception {
		ZenvizoManagement mejb = mejb("admin", "admin", "mgmt/MEJB");
		ObjectName server = (ObjectName) mejb.queryNames(new ObjectName("*:j2eeType=J2EEServer,*"), null).iterator().next();
		// Only attributes whose names begin with server are checked, and each must be typed
		// java.lang.String. If no name matches, nothing is asserted.
		for (MBeanAttributeInfo attribute : mejb.getMBeanInfo(server).getAttributes())
			if (attribute.getName().startsWith("server"))
				assertEquals(attribute.getName(), "java.lang.String", attribute.getType());
	}

	@Test
	public void userWithoutPasswordLogsInWithoutCredentials() throws Exception {
		// The environment is built by hand instead of through naming, so SECURITY_CREDENTIALS is
		// left out entirely.
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "zenvizo.client.ClientInitialContextFactory");
		env.put(Context.PROVIDER_URL, "jbrmi://127.0.0.1:11099");
		env.put(Context.SECURITY_PRINCIPAL, "nopass");
		assertTrue(((ZenvizoManagementHome) new InitialContext(env).lookup("acp/mgmt/MEJB")).create().getMBeanCount() > 0);
	}

	@Test
	public void managementBeanCountOverAcp() throws Exception {
		// admin's count through the acp/ name must also be positive.
		assertTrue(mejb("admin", "admin", "acp/mgmt/MEJB").getMBeanCount() > 0);
	}
}

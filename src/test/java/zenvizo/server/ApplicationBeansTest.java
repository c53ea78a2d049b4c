package zenvizo.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.ejb.NoSuchEntityException;
import javax.management.Attribute;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.rmi.PortableRemoteObject;
import javax.transaction.Status;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import hello.HelloHome;
import hello.Item;
import hello.ItemHome;
import hello.WorkHome;
import zenvizo.server.system.management.ZenvizoManagement;
import zenvizo.server.system.management.ZenvizoManagementHome;

/**
 * The test application deployed from modules.xml on a started server: its CMP entity bean reads,
 * stores and removes the row of the key it is called with, and its bean-managed transaction bean
 * begins and commits a transaction; its session bean creates an interval timer, and its entity bean
 * a timer that reaches it.
 */
public class ApplicationBeansTest {

	static ServerProcess server;
	static Context naming;

	@BeforeClass
	public static void boot() throws Exception {
		server = new ServerProcess();
		server.installApplication();
		server.boot();
		naming = ServerProcess.naming("admin", "admin");
	}

	@AfterClass
	public static void stop() throws Exception {
		server.close();
	}

	@Test
	public void cmpEntityUsesTheRowOfItsKey() throws Exception {
		ItemHome items = (ItemHome) PortableRemoteObject.narrow(naming.lookup("hello/Item"), ItemHome.class);
		items.create("i1", 1);
		items.create("i2", 2);
		items.create("i3", 3);
		assertEquals(2, items.findByPrimaryKey("i2").getQty());
		items.findByPrimaryKey("i2").setQty(20);
		assertEquals(1, items.findByPrimaryKey("i1").getQty());
		assertEquals(20, items.findByPrimaryKey("i2").getQty());
		items.findByPrimaryKey("i3").remove();
		assertEquals(1, items.findByPrimaryKey("i1").getQty());
		Item gone = items.findByPrimaryKey("i3");
		try {
			gone.getQty();
			fail("removed entity read");
		} catch (NoSuchEntityException expected) {
		}
	}

	@Test
	public void cmpEntityReadsBackItsByteArrayField() throws Exception {
		ItemHome items = (ItemHome) PortableRemoteObject.narrow(naming.lookup("hello/Item"), ItemHome.class);
		items.create("b1", 1).setTag(new byte[] {1, 2});
		assertArrayEquals(new byte[] {1, 2}, items.findByPrimaryKey("b1").getTag());
	}

	@Test
	public void intervalTimerIsCreated() throws Exception {
		HelloHome hello = (HelloHome) PortableRemoteObject.narrow(naming.lookup("hello/Hello"), HelloHome.class);
		assertEquals(1, hello.create().repeat(60000));
		// its trigger, once past its end time, has no next time
		ZenvizoManagement mejb = (ZenvizoManagement) ((ZenvizoManagementHome) naming.lookup("mgmt/MEJB")).create();
		ObjectName trigger = (ObjectName) mejb.queryNames(new ObjectName("*:j2eeType=QuartzTrigger,name=hello/Hello.*,*"), null).iterator().next();
		mejb.setAttribute(trigger, new Attribute("triggerStartTime", System.currentTimeMillis() + 100));
		mejb.setAttribute(trigger, new Attribute("endTime", System.currentTimeMillis() + 200));
		Thread.sleep(300);
		assertEquals(-1L, mejb.getAttribute(trigger, "nextTime"));
	}

	/** The timer of an entity calls ejbTimeout on that entity. */
	@Test
	public void entityTimerReachesTheEntity() throws Exception {
		ItemHome items = (ItemHome) PortableRemoteObject.narrow(naming.lookup("hello/Item"), ItemHome.class);
		Item item = items.create("t1", 1);
		item.expire(1000);
		for (int i = 0; i < 100 && item.getQty() != 0; i++)
			Thread.sleep(100);
		assertEquals(0, item.getQty());
	}

	@Test
	public void beanManagedTransactionBegins() throws Exception {
		WorkHome work = (WorkHome) PortableRemoteObject.narrow(naming.lookup("hello/Work"), WorkHome.class);
		assertEquals(Status.STATUS_ACTIVE, work.create().run());
	}
}

package zenvizo.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.ejb.NoSuchEntityException;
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

/**
 * The test application deployed from modules.xml on a started server: its CMP entity bean reads,
 * stores and removes the row of the key it is called with, and its bean-managed transaction bean
 * begins and commits a transaction; its session bean creates an interval timer.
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
	}

	@Test
	public void beanManagedTransactionBegins() throws Exception {
		WorkHome work = (WorkHome) PortableRemoteObject.narrow(naming.lookup("hello/Work"), WorkHome.class);
		assertEquals(Status.STATUS_ACTIVE, work.create().run());
	}
}

/*
 * Builds a QuartzServer from a list of config properties and checks two outcomes: a JDBC-backed
 * scheduler whose tables get created, which starts in standby and fires a single-shot trigger
 * exactly once, and an unknown job store class that makes construction throw SchedulerException.
 * CountingJob reports each run through the shared static counter and latch, which the test resets
 * before scheduling.
 */
package zenvizo.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.utils.ConnectionProvider;

import zenvizo.server.deploy.ConfigProperty;

public class QuartzServerTest {

    /**
     * Static because Quartz creates CountingJob instances itself from the class, so a run can only
     * reach the test through shared state.
     */
    static final AtomicInteger fired = new AtomicInteger();
    /**
     * Volatile because the test thread replaces it while a scheduler worker thread reads it.
     */
    static volatile CountDownLatch latch;

    public static class CountingJob implements Job {
        public void execute(JobExecutionContext ctx) {
            fired.incrementAndGet();
            latch.countDown();
        }
    }

    /** The repository: an H2 database in memory. */
    public static class H2Provider implements ConnectionProvider {
        public Connection getConnection() throws SQLException {
            // DB_CLOSE_DELAY=-1 keeps the in-memory database after its last connection closes, so
            // the tables checkTables creates are still there for the job store's later
            // connections.
            return DriverManager.getConnection("jdbc:h2:mem:quartz;DB_CLOSE_DELAY=-1");
        }

        public void shutdown() {
        }
    }

    /**
     * Every property is typed as java.lang.String, whatever its value looks like.
     */
    static ConfigProperty property(String name, String value) {
        ConfigProperty cp = new ConfigProperty();
        cp.setConfigPropertyName(name);
        cp.setConfigPropertyType("java.lang.String");
        cp.setConfigPropertyValue(value);
        return cp;
    }

    /**
     * As the server makes it: with a JDBC job store, its tables are created through the
     * scheduler's data source, then the scheduler comes in standby; once started, a single-shot
     * timer fires once.
     */
    @Test
    public void timerFiresOnce() throws Exception {
        QuartzServerConfig cfg = new QuartzServerConfig();
        cfg.setConfigProperty(new ConfigProperty[] {
            property("org.quartz.scheduler.instanceName", "TimerTest"),
            property("org.quartz.jobStore.class", "org.quartz.impl.jdbcjobstore.JobStoreTX"),
            property("org.quartz.jobStore.driverDelegateClass", "org.quartz.impl.jdbcjobstore.StdJDBCDelegate"),
            property("org.quartz.jobStore.dataSource", "repo"),
            property("org.quartz.dataSource.repo.connectionProvider.class", H2Provider.class.getName())});
        QuartzServer qs = new QuartzServer(cfg, null);
        assertTrue(qs.checkTables());
        Scheduler s = qs.getScheduler();
        try {
            assertTrue(s.isInStandbyMode());
            s.start();
            // Reset before the job is added, so the count holds only this test's runs.
            fired.set(0);
            latch = new CountDownLatch(1);
            // Durable (the fifth argument true), since Quartz refuses to store a job that has no
            // trigger yet unless it is durable.
            s.addJob(new JobDetail("timer", "app", CountingJob.class, false, true, false), false);
            SimpleTrigger t = new SimpleTrigger("timer", "app", new Date(System.currentTimeMillis() + 100));
            t.setJobName("timer");
            t.setJobGroup("app");
            s.scheduleJob(t);
            assertTrue(latch.await(10, TimeUnit.SECONDS));
            // Waits past the first fire so that a second, unwanted run would be counted before the
            // check.
            Thread.sleep(300);
            assertEquals(1, fired.get());
        }
        finally {
            // In finally so the scheduler's threads end even when an assertion fails.
            qs.stopServer();
        }
        assertTrue(s.isShutdown());
    }

    /** A scheduler file naming a job store that does not exist gives no scheduler. */
    @Test
    public void badConfigurationRefused() throws Exception {
        QuartzServerConfig cfg = new QuartzServerConfig();
        cfg.setConfigProperty(new ConfigProperty[] {property("org.quartz.jobStore.class", "no.such.JobStore")});
        try {
            new QuartzServer(cfg, null);
            fail("scheduler made with an unknown job store");
        }
        catch (SchedulerException x) {
        }
    }
}

/*
 * Keeps the server's live tables of JDBC data sources, JMS factories and destinations, and service
 * resources, rebuilt by loadResources from each new Resources configuration compared against the
 * previous one held in old. loadResources takes the shared config lock for writing and diffs JDBC
 * drivers and sources, then JMS providers. It sends CREATED, REMOVED or FAILED UpdateEvents to the
 * management registration, creates or resets connection pools in the pool manager, and stores the
 * new configuration as old. Lookups take the same lock for reading, while repository objects are
 * built lazily under the object's monitor.
 */
package zenvizo.server;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.management.ObjectName;
import javax.sql.DataSource;

import zenvizo.manager.AbstractPool;
import zenvizo.manager.PoolManager;
import zenvizo.server.deploy.runtime.JdbcResource;
import zenvizo.server.deploy.runtime.JdbcSource;
import zenvizo.server.deploy.runtime.Jms;
import zenvizo.server.deploy.runtime.Resources;
import zenvizo.server.deploy.runtime.ServiceResource;
import zenvizo.server.management.MObjectRegistration;
import zenvizo.server.management.StateManagement;
import zenvizo.server.management.UpdateEvent;
import zenvizo.server.resource.JdbcConnectionPool;
import zenvizo.server.resource.JdbcDataSourceWrap;
import zenvizo.server.resource.JmsAdmin;
import zenvizo.util.ClassVersion;
import zenvizo.util.LogRecord;

import tyrex.concurrency.LockMode;
import tyrex.concurrency.LockNotHeldException;
import tyrex.concurrency.LockSet;

/**
 * Holds the deployed JDBC, JMS and service resources.
 */
@ClassVersion(date = "03/04/2008", reason = "getJdbcDataSource() without lock for repository or bpm to avoid deadlocks.")
public class DeployedResources {

	/**
	 * Configuration applied by the last completed loadResources call; null until the first one, so
	 * each diff step below checks it before reading the previous state.
	 */
	Resources old;
	Manager manager;

	PoolManager poolMgr;

	/**
	 * Lock obtained from the manager under the name config; loadResources and the JMS table
	 * updates take it for writing, lookups take it for reading.
	 */
	LockSet configLock;

	LogRecord logRecord;
	MObjectRegistration mObjectRegistration;

	/**
	 * JdbcSource objects keyed by JNDI name; loadResources puts in only sources whose driver and
	 * source are both auto-enabled, so a disabled source is absent rather than stored.
	 */
	HashMap jdbcDataSources;
	/**
	 * JMS connection factories and destinations by name, shared across all providers;
	 * loadResources rejects a provider whose names already occur here.
	 */
	HashMap jmsResources;
	/**
	 * JmsAdmin instance per provider name, kept so its cleanup can be called when that provider
	 * changes or is removed.
	 */
	HashMap jmsAdmin;
	HashMap serviceResources;

	Repository repository;
	BpmRepository bpmRepository;

	/**
	 * True until the first loadResources call returns, which then prints a one-time startup
	 * message.
	 */
	boolean first = true;

	/**
	 * Set during JDBC loading from the last source flagged as repository; it keeps its previous
	 * value when no loaded source carries the flag.
	 */
	String repositoryJndiName;
	String bpmRepositoryJndiName;

	DeployedResources(Manager mgr) {

		manager = mgr;

		poolMgr = manager.getPoolManager();

		configLock = manager.getLock("config");

		logRecord = manager.getLogRecord();
		mObjectRegistration = manager.getMObjectRegistration();

		jdbcDataSources = new HashMap();
		jmsResources = new HashMap();
		jmsAdmin = new HashMap();
		serviceResources = new HashMap();
	}

	/**
	 * Applies the given resource configuration.
	 */
	void loadResources(Resources upd) {

		// Skips all work when the new configuration equals the applied one and that one had no
		// errors, so an erroneous configuration is reapplied. When old is null this relies on
		// upd.equals(null) being false, or hasError would be called on null.
		if (upd.equals(old) && !old.hasError())
			return;

		// Write lock held for the whole reload so lookups never see half-updated tables; the
		// finally block releases it even if a step throws.
		configLock.lock(LockMode.Write);
		manager.traceLock(LockMode.Write);

		PrintWriter logWriter = manager.getLogWriter();

		ObjectName son = manager.getServerObjectName();
		boolean jdbcLoaded = false;

		try {		// handle exception

			JdbcResource jdbcResource[] = upd.getAllJdbcResource();

			// When every JDBC driver and source matches and no JDBC error was recorded, the new
			// configuration takes over the old resource objects, which already carry their
			// configured data-source content, instead of rebuilding pools.
			if (upd.equalsAllJdbc(old) && !upd.getJdbcError()) {
				if (jdbcResource != null) {
					upd.setJdbcResource(old.getJdbcResource());
					upd.setJdbcXaResource(old.getJdbcXaResource());
				}
			} else {

				if (jdbcResource != null) {
					jdbcLoaded = true;
					// Declared outside the driver loop and reset for each driver, so a value set
					// for one driver carries over only to that driver's sources.
					boolean register = false;
					boolean unregister = true;
					UpdateEvent ue;
					// For each driver: an unchanged one keeps its registration; one whose
					// auto-enable flag flipped is re-registered as REMOVED then CREATED, and
					// unregister is cleared so the per-source REMOVED events below are skipped; a
					// new one is registered as CREATED, in STOPPED state when not auto-enabled.
					for (int i = 0; i < jdbcResource.length; i++) {
						register = false;
						unregister = true;

						ObjectName ron = mObjectRegistration.createObjectName(jdbcResource[i]);
						if (old != null && old.getAllJdbcResource() != null && old.getAnyJdbcResource(jdbcResource[i].getDriver()) != null) {
							JdbcResource or = old.getAnyJdbcResource(jdbcResource[i].getDriver());
							if (or != null) {
								if (or.getAutoEnable() != jdbcResource[i].getAutoEnable()) {
									ue = new UpdateEvent(son, or, UpdateEvent.REMOVED, null);
									mObjectRegistration.updated(ue);
									ue = new UpdateEvent(son, jdbcResource[i], UpdateEvent.CREATED, null);
									if (jdbcResource[i].getAutoEnable() == false)
										ue.setState(StateManagement.STOPPED);
									mObjectRegistration.updated(ue);
									register = true;
									unregister = false;
								}
							}
						} else {
							ue = new UpdateEvent(son, jdbcResource[i], UpdateEvent.CREATED, null);
							if (jdbcResource[i].getAutoEnable() == false)
								ue.setState(StateManagement.STOPPED);
							mObjectRegistration.updated(ue);
							register = true;
						}
						JdbcSource jdbcSource[] = jdbcResource[i].getJdbcSource();

						if (jdbcSource != null) {

							for (int j = 0; j < jdbcSource.length; j++) {

								JdbcConnectionPool jdbcPool = null;
								String jndi = jdbcSource[j].getJndiName();
								System.err.println("### jndi " + i + "=" + jndi);

								if (jdbcSource[j].isRepository())
									repositoryJndiName = jndi;

								// A source becomes the BPM repository either through its flag or
								// by having the JNDI name jdbc/bpm.
								if (jdbcSource[j].isBpmRepository() || "jdbc/bpm".equals(jndi))
									bpmRepositoryJndiName = jndi;

								// Compared with the old source of the same JNDI name. Missing
								// means new. Changed means its old registration (unless the driver
								// was just re-registered) and table entry are dropped, and an
								// existing pool has its expiration reset and is reused below.
								// Equal with unchanged driver auto-enable means the old object
								// goes to replaceJdbcSource and the source is skipped; its table
								// entry stays. Example: source A new sets register true, source B
								// equal is skipped via continue.
								if (old != null) {
									JdbcSource ojs = old.getAnyJdbcSource(jndi);
									if (ojs == null)
										register = true;
									else if (!ojs.equals(jdbcSource[j])) {
										register = true;
										if (unregister) {
											ue = new UpdateEvent(ron, ojs, UpdateEvent.REMOVED, null);
											mObjectRegistration.updated(ue);
										}
										jdbcDataSources.remove(jndi);
										jdbcPool = (JdbcConnectionPool) poolMgr.get(jndi);
										if (jdbcPool != null) {
											jdbcPool.resetExpirationTime();
										}
									}
									else {
										String id = jdbcResource[i].getDriver();
										JdbcResource or = old.getAnyJdbcResource(id);
										if (or == null || jdbcResource[i].getAutoEnable() != or.getAutoEnable()) {
											ue = new UpdateEvent(ron, ojs, UpdateEvent.REMOVED, null);
											mObjectRegistration.updated(ue);
											jdbcDataSources.remove(jndi);
											register = true;
										}
										else {
											jdbcResource[i].replaceJdbcSource(ojs);
											continue;
										}
									}
								}
								try {

									// A JNDI name still present here was already published, for
									// example by an earlier source of this update, so the
									// duplicate is rejected; the catch only logs it and loading
									// continues with the next source.
									if (jdbcDataSources.get(jndi) != null) {
										throw new IllegalArgumentException(jndi);
									}
									// Only registered sources are created. The event is STOPPED
									// unless both driver and source are auto-enabled, and only in
									// that case is a wrapper configured, a pool created or the
									// reset one reused, and the source published.
									if (register) {
										ue = new UpdateEvent(ron, jdbcSource[j], UpdateEvent.CREATED, null);
										if (!jdbcResource[i].getAutoEnable() || !jdbcSource[j].getAutoEnable())
											ue.setState(StateManagement.STOPPED);
										mObjectRegistration.updated(ue);
										if (jdbcResource[i].getAutoEnable() && jdbcSource[j].getAutoEnable()) {
											JdbcDataSourceWrap dw = new JdbcDataSourceWrap(jdbcSource[j], manager);
											dw.configure();
											jdbcSource[j].setContent(dw);
											if (jdbcPool == null) {
												jdbcPool = new JdbcConnectionPool(manager);
												poolMgr.put(jndi, jdbcPool);
											}
											jdbcPool.setJdbcSource(jdbcSource[j]);
											jdbcDataSources.put(jndi, jdbcSource[j]);
										}
									}
								} catch (Exception jx) {
									logRecord.fill("error", "manager.data-source-error");
									logRecord.addField("name", jndi);
									logRecord.setError(jx);
									logWriter.print(logRecord);
									logWriter.flush();
									jx.printStackTrace();
								}
							}
						}
					}
				}
				// Second pass over the old drivers removes what the update dropped. A vanished
				// driver loses its registration, every source entry, and its pools, which are
				// taken out of the pool manager with expiration reset. For a driver still present,
				// only sources missing from the update lose their table entry and registration,
				// while their pools stay in the pool manager.
				if (old != null && old.getJdbcResource() != null) {

					jdbcResource = old.getAllJdbcResource();
					for (int i = 0; i < jdbcResource.length; i++) {

						boolean unregister = true;

						UpdateEvent ue;
						ObjectName ron = jdbcResource[i].getObjectName();
						JdbcSource jdbcSource[] = jdbcResource[i].getJdbcSource();

						if (upd != null && upd.getAnyJdbcResource(jdbcResource[i].getDriver()) == null) {
							ue = new UpdateEvent(son, jdbcResource[i], UpdateEvent.REMOVED, null);
							mObjectRegistration.updated(ue);
							if (jdbcSource != null) {
								for (int j = 0; j < jdbcSource.length; j++) {
									String jndi = jdbcSource[j].getJndiName();
									jdbcDataSources.remove(jndi);
									AbstractPool pool = poolMgr.remove(jndi);
									if (pool != null) {
										pool.resetExpirationTime();
									}
									ue = new UpdateEvent(ron, jdbcSource[j], UpdateEvent.REMOVED, null);
									mObjectRegistration.updated(ue);
								}
							}
						}
						else {
							if (jdbcSource != null) {
								for (int j = 0; j < jdbcSource.length; j++) {
									String jndi = jdbcSource[j].getJndiName();
									if (upd != null && upd.getAnyJdbcSource(jndi) == null) {
										jdbcDataSources.remove(jndi);
										ue = new UpdateEvent(ron, jdbcSource[j], UpdateEvent.REMOVED, null);
										mObjectRegistration.updated(ue);
									}
								}
							}
						}
					}
				}
			}

			// After a JDBC rebuild the cached repository is closed and cleared, so the next
			// getRepository call creates a new one against the new sources.
			if (jdbcLoaded && repository != null) {		// refresh repository connection
				repository.close(null, false);
				repository = null;
			}

			// Unchanged JMS configuration without a previous JMS error keeps the old Jms objects
			// and leaves the lookup table as it is.
			if (upd.equalsJms(old) && !old.getJmsError()) {
				System.err.println("Load resources : Nothing to do JMS");
				upd.setJms(old.getJms());
			} else {
				Jms[] jms = upd.getJms();
				if (jms != null) {
					boolean register = false;
					boolean unregister = true;
					UpdateEvent ue;
					// Per provider: an equal old provider replaces the new entry and is left
					// running. A changed one is unregistered, its names are removed from the
					// lookup table and its admin is cleaned up, then it is rebuilt like a new
					// provider. The CREATED event is prepared here but sent only after the admin
					// configures successfully.
					for (int i = 0; i < jms.length; i++) {
						boolean created = false;
						UpdateEvent evtCreate = null;
						if (old != null && old.getJms() != null && old.getJms(jms[i].getName()) != null) {
							Jms oj = old.getJms(jms[i].getName());
							if (oj != null && !oj.equals(jms[i])) {
								ue = new UpdateEvent(son, oj, UpdateEvent.REMOVED, null);
								mObjectRegistration.updated(ue);

								removeAllJms(oj.getAdministeredObjects());

								JmsAdmin adm = (JmsAdmin) jmsAdmin.get(jms[i].getName());
								if (adm != null)
									adm.cleanup();
								evtCreate = new UpdateEvent(son, jms[i], UpdateEvent.CREATED, null);
								if (jms[i].getAutoEnable() == false)
									evtCreate.setState(StateManagement.STOPPED);

								unregister = false;
							}
							else {
								jms[i] = oj;
								continue;
							}
						} else {
							evtCreate = new UpdateEvent(son, jms[i], UpdateEvent.CREATED, null);
							if (jms[i].getAutoEnable() == false)
								evtCreate.setState(StateManagement.STOPPED);
						}


						// Only auto-enabled providers get an admin and a CREATED event; for a
						// disabled one nothing further happens in this pass.
						if (jms[i].getAutoEnable() == true) {

							JmsAdmin admin = null;
							try {

								String admClass = jms[i].getAdminClass();
								// The admin class named in the configuration is loaded by
								// reflection and needs a public no-argument constructor; any
								// failure lands in the catch below.
								admin = (JmsAdmin) Class.forName(admClass).newInstance();
								admin.configure(jms[i]);

								Map cf = admin.getConnectionFactories();
								Map dest = admin.getDestinations();

								HashMap resEnabled = new HashMap();
								// Every factory and destination name must be unused across all
								// providers; a clash cleans up the new admin and fails this
								// provider. Factories are published only when their own
								// auto-enable is set, destinations always. Example: if provider A
								// already published Q, provider B defining Q fails with the
								// unique-name error while A keeps Q.
								Iterator it = cf.keySet().iterator();
								while (it.hasNext()) {
									String name = (String) it.next();
									if (jmsResources.containsKey(name)) {
										admin.cleanup();
										throw new IllegalArgumentException(LogRecord.getServerString("manager.name-unique-error") + " : " + name);
									}
									if (jms[i].getJmsConnectionFactory(name).getAutoEnable() == true)
										resEnabled.put(name, cf.get(name));
								}
								it = dest.keySet().iterator();
								while (it.hasNext()) {
									String name = (String) it.next();
									if (jmsResources.containsKey(name)) {
										admin.cleanup();
										throw new IllegalArgumentException(LogRecord.getServerString("manager.name-unique-error") + " : " + name);
									}
									resEnabled.put(name, dest.get(name));
								}
								// The full maps go into the Jms object, while only the enabled
								// subset enters the lookup table.
								jmsAdmin.put(jms[i].getName(), admin);
								jms[i].setConnectionFactory(cf);
								jms[i].setDestination(dest);

								putAllJms(resEnabled);

								mObjectRegistration.updated(evtCreate);
								created = true;

							} catch (Throwable jx) {
								// A failure marks both the provider and the update as erroneous,
								// so the next load redoes the JMS pass through the getJmsError
								// check above, and sends a FAILED event instead of CREATED.
								jx.printStackTrace();
								jms[i].setError(true);
								upd.setJmsError(true);
								ue = new UpdateEvent(son, jms[i], UpdateEvent.FAILED, jx);
								mObjectRegistration.updated(ue);
								logRecord.fill("error", "manager.jms-resource-error");
								logRecord.addField("name", jms[i].getName());
								logRecord.setError(jx);
								logWriter.print(logRecord);
								logWriter.flush();
								jx.printStackTrace();
							}
						}
					}
				}
			}
			// Providers present in the old configuration but absent from the update are
			// unregistered, their names removed from the lookup table and their admins cleaned up.
			// This also runs when the JMS pass was skipped, where every old name is found again
			// and nothing happens.
			if (old != null && old.getJms() != null) {
				Jms[] jms = old.getJms();
				for (int i = 0; i < jms.length; i++) {
					if (upd == null || upd.getJms(jms[i].getName()) == null) {
						UpdateEvent ue = new UpdateEvent(son, jms[i], UpdateEvent.REMOVED, null);
						mObjectRegistration.updated(ue);
						removeAllJms(jms[i].getAdministeredObjects());
						JmsAdmin adm = (JmsAdmin) jmsAdmin.get(jms[i].getName());
						if (adm != null)
							adm.cleanup();
					}
				}
			}

			// Service resources are not diffed: the table is rebuilt from scratch on each load,
			// keyed by JNDI name, with a later duplicate overwriting an earlier one.
			ServiceResource[] sres = upd.getServiceResource();
			serviceResources.clear();
			if (sres != null)
				for (int i = 0; i < sres.length; i++) {
					serviceResources.put(sres[i].getJndiName(), sres[i]);
				}

			// Recorded only after all passes finished; if an exception escapes, old keeps the
			// previous configuration and the next call compares against it.
			old = upd;

		} finally {

			// Unlock failures are ignored so they do not replace an exception thrown from the try
			// block.
			try {
				configLock.unlock(LockMode.Write);
				manager.traceUnlock(LockMode.Write);
			} catch (LockNotHeldException x) {
			}
		}

		if (first) {
			first = false;
			System.out.println("Resources configured!");
		}
	}

	boolean getFirst() {

		return first;
	}

	long getLoadTime() {

		// Zero before any configuration has been applied.
		if (old == null)
			return 0L;

		return old.getLoadTime();
	}

	public Object getJdbcDataSource(String name) {

		// no lock for repository or bpm to avoid deadlocks...
		JdbcSource js = (JdbcSource) jdbcDataSources.get(name);
		if (js != null && (js.isRepository() || js.isBpmRepository() || "jdbc/bpm".equals(name)))
			return js;

		// Names other than the repository ones are read under the read lock, so they wait while
		// loadResources holds the write lock.
		configLock.lock(LockMode.Read);
		manager.traceLock(LockMode.Read);

		Object jdbc = null;

		try {

			jdbc = (JdbcSource) jdbcDataSources.get(name);

		} finally {
			try {
				configLock.unlock(LockMode.Read);
				manager.traceUnlock(LockMode.Read);
			} catch (LockNotHeldException x) {
			}
		}

		return jdbc;
	}

	public String getRepositoryJndiName() {
		return repositoryJndiName;
	}

	public Object getRepositoryJdbcDataSource() {

		// Returns null before a source flagged as repository has been loaded, because the key is
		// then null.
		configLock.lock(LockMode.Read);
		manager.traceLock(LockMode.Read);

		Object jdbc = null;

		try {

			jdbc = (JdbcSource) jdbcDataSources.get(repositoryJndiName);

		} finally {
			try {
				configLock.unlock(LockMode.Read);
				manager.traceUnlock(LockMode.Read);
			} catch (LockNotHeldException x) {
			}
		}

		return jdbc;
	}

	public String getBpmRepositoryJndiName() {
		return bpmRepositoryJndiName;
	}

	public Object getBpmRepositoryJdbcDataSource() {

		configLock.lock(LockMode.Read);
		manager.traceLock(LockMode.Read);

		Object jdbc = null;

		try {

			jdbc = (JdbcSource) jdbcDataSources.get(bpmRepositoryJndiName);

		} finally {
			try {
				configLock.unlock(LockMode.Read);
				manager.traceUnlock(LockMode.Read);
			} catch (LockNotHeldException x) {
			}
		}

		return jdbc;
	}

	/**
	 * Returns a published factory or destination, or null when the name is unknown, its factory
	 * was not auto-enabled, or it was stopped through toggleJmsResource.
	 */
	public Object getJms(String name) {

		configLock.lock(LockMode.Read);
		manager.traceLock(LockMode.Read);

		Object jms = null;

		try {

			jms = jmsResources.get(name);

		} finally {
			try {
				configLock.unlock(LockMode.Read);
				manager.traceUnlock(LockMode.Read);
			} catch (LockNotHeldException x) {
			}
		}

		return jms;
	}

	public ServiceResource getServiceResource(String name) {

		configLock.lock(LockMode.Read);
		manager.traceLock(LockMode.Read);

		ServiceResource serv = null;

		try {

			serv = (ServiceResource) serviceResources.get(name);

		} finally {
			try {
				configLock.unlock(LockMode.Read);
				manager.traceUnlock(LockMode.Read);
			} catch (LockNotHeldException x) {
			}
		}

		return serv;
	}

	/**
	 * Created lazily under the object's monitor; loadResources clears the field after a JDBC
	 * reload, so the next call builds a fresh instance.
	 */
	synchronized Repository getRepository() {

		Repository r = repository;
		if (r == null)
			repository = r = new Repository(manager);

		return r;
	}

	/**
	 * Unlike the repository, this instance is never cleared by loadResources and lives as long as
	 * this object.
	 */
	synchronized BpmRepository getBpmRepository() {

		if (bpmRepository == null)
			bpmRepository = new BpmRepository(manager);

		return bpmRepository;
	}

	/**
	 * Each of these connection and data-source getters creates the repository the same lazy way
	 * before delegating to it.
	 */
	synchronized Connection getRepositoryConnection() throws SQLException {

		Repository r = repository;
		if (r == null)
			repository = r = new Repository(manager);

		return r.getConnection();
	}

	synchronized Connection getBpmConnection() throws SQLException {

		if (bpmRepository == null)
			bpmRepository = new BpmRepository(manager);

		return bpmRepository.getConnection();
	}

	synchronized Connection getRepositoryConnection(String name) throws SQLException {

		Repository r = repository;
		if (r == null)
			repository = r = new Repository(manager);

		return r.getConnection(name);
	}

	synchronized DataSource getRepositoryDataSource(String name) throws SQLException {

		Repository r = repository;
		if (r == null)
			repository = r = new Repository(manager);

		return r.getDataSource(name);
	}

	/**
	 * Publishes a source from outside loadResources: returns false when the JNDI name is already
	 * taken, and configures a wrapper only if the source has no content yet. No pool or management
	 * event is created here.
	 */
	boolean addResource(JdbcSource jdbc) throws Exception {

		String jndi = jdbc.getJndiName();
		if (jdbcDataSources.get(jndi) != null)
			return false;

		if (jdbc.getContent() == null) {
			JdbcDataSourceWrap dw = new JdbcDataSourceWrap(jdbc, manager);
			dw.configure();
			jdbc.setContent(dw);
		}

		jdbcDataSources.put(jndi, jdbc);
		return true;
	}

	/**
	 * Returns whether an entry existed; pools and registrations are left untouched.
	 */
	boolean removeResource(JdbcSource jdbc) {

		String jndi = jdbc.getJndiName();
		return jdbcDataSources.remove(jndi) != null;
	}

	Iterator dataSources() {

		// Iterates over a shallow copy, so callers can walk it while the table changes.
		Map ds = (Map) jdbcDataSources.clone();
		return ds.values().iterator();
	}

	Iterator dataSourcesKeys() {

		Map ds = (Map) jdbcDataSources.clone();
		return ds.keySet().iterator();
	}

	Iterator jmsResourcesKeys() {

		Map ds = (Map) jmsResources.clone();
		return ds.keySet().iterator();
	}

	/**
	 * Merges names into the lookup table under the write lock; loadResources calls it while
	 * already holding that lock.
	 */
	private void putAllJms(Map res) {

		if (res == null)
			return;

		configLock.lock(LockMode.Write);
		manager.traceLock(LockMode.Write);
		jmsResources.putAll(res);
		try {
			configLock.unlock(LockMode.Write);
			manager.traceUnlock(LockMode.Write);
		} catch (LockNotHeldException x) {
		}
	}

	/**
	 * Stopping removes the name from the lookup table; starting republishes it from the provider's
	 * administered objects only when absent. Throws IllegalStateException after releasing the lock
	 * when nothing changed, for example when stopping an unknown name or starting one already
	 * running.
	 */
	public void toggleJmsResource(Jms jms, String name, boolean start) {

		boolean didit = false;
		configLock.lock(LockMode.Write);
		manager.traceLock(LockMode.Write);

		if (!start)
			didit = jmsResources.remove(name) != null;
		else if (jmsResources.get(name) == null) {
			Object res = jms.getAdministeredObjects().get(name);
			if (res != null) {
				jmsResources.put(name, res);
				didit = true;
			}
		}

		try {
			configLock.unlock(LockMode.Write);
			manager.traceUnlock(LockMode.Write);
		} catch (LockNotHeldException x) {
		}

		if (!didit)
			throw new IllegalStateException();
	}

	/**
	 * Removes each key of the given map from the lookup table; the values are ignored.
	 */
	private void removeAllJms(Map res) {

		if (res == null)
			return;

		configLock.lock(LockMode.Write);
		manager.traceLock(LockMode.Write);
		Iterator it = res.keySet().iterator();
		while (it.hasNext()) {
			jmsResources.remove(it.next());
		}
		try {
			configLock.unlock(LockMode.Write);
			manager.traceUnlock(LockMode.Write);
		} catch (LockNotHeldException x) {
		}
	}

	/**
	 * Returns the last applied configuration, or null before the first load.
	 */
	public Resources getResources() {

		return old;
	}
}

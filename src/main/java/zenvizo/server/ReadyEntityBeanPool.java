/*
 * Pool of ready entity containers, each bound to a primary key. A lookup first matches an
 * available container by entity id. Otherwise a new container is obtained from the manager, bound
 * to the key, marked used and activated. State events drive removal, where destroy stores and
 * passivates the bean before unbinding its key.
 */
package zenvizo.server;

import java.io.PrintWriter;
import java.util.Iterator;

import zenvizo.manager.StateEvent;
import zenvizo.manager.TimeStampedObject;
import zenvizo.server.log.ServerTrace;
import zenvizo.transaction.TxContext;
import zenvizo.util.LogRecord;

public class ReadyEntityBeanPool extends ServerPool {
	PrintWriter logWriter;
	LogRecord logRecord;
	
	ReadyEntityBeanPool(Manager m) {
		super(m);
	}
	
	/**
	 * args[0] is the handle or handle string and args[2] the ExecutionContext. The method scans
	 * available containers linearly and returns the first equivalent one, or null.
	 */
	public Object matchSession(Object[] args) throws Exception {
		Object id = getEntityId(args[0]);
System.err.println("READY-CONTAINER SEARCH:" + id);
		if(id == null) return null;
		
		EntityContainer entity = null;
		
		StringBuffer trace = null;
		if(serverTrace == null) serverTrace = manager.getServerTrace();
		if(serverTrace.isEnabled(ServerTrace.TRACE_POOLS)) {
			trace = new StringBuffer();
			trace.append("\t<match>").append(id.toString()).append("</match>\n");
		}
		for(Iterator it = available.values().iterator(); it.hasNext(); ) {
			Object o = it.next();
			if(trace != null) trace.append("\t<available>").append(o.toString()).append("</available>\n");
			if(((Container)o).isEquivalent(id)) {
				entity = (EntityContainer)o;
				entity.setExecutionContext((ExecutionContext)args[2]);
				break;
			}
		}
		if(trace != null) {
			if(entity != null) trace.append("\t<found>").append(entity.toString()).append("</found>\n");
			else trace.append("\t<found></found>\n");
			serverTrace.trace("ready-entity-pool", trace.toString());
		}
		
		return entity;
	}
	
	/**
	 * args[1] is the type string, args[2] the ExecutionContext and args[3] is passed through. The
	 * manager receives the object name in place of the handle.
	 */
	public Object startSession(String id, Object[] args) throws Exception {
		// Only HANDLER_ENTITY with a non-null primary key starts a session here. Anything else
		// returns null.
		if(Container.getHandlerType(args[0]) != Container.HANDLER_ENTITY) return null;
		
		Object primaryKey = Container.getPrimaryKey(args[0]);
		if(primaryKey == null) return null;
		String type = (String)args[1];
		
		Object[] args2 = new Object[4];
		args2[0] = Container.getObjectName(args[0]);
		args2[1] = args[1];
		args2[2] = args[2];
		args2[3] = args[3];
		
		EntityContainer entity = null;
		entity = (EntityContainer)manager.getSession(args2);
		
		//N.B. setPrimaryKey must be before ejbActivate
		entity.setReady(true);
		entity.fireStateChanged(4);
		entity.setPrimaryKey(primaryKey);
		entity.setExecutionContext((ExecutionContext)args[2]);
		
		entity.setMethodType(Container.MET_EJB_ACTPASS);
		// Moves the container to used before activation, so a failing ejbActivate can be removed
		// through stateChanged.
		setUsed(entity);
		manager.setSubject(((ExecutionContext)args[2]).getSubject());
		
		try {
			entity.ejbActivate();
		} catch(Exception x) {
			log("ejbActivate", (String)args2[0], x);
			// Event id 3 makes stateChanged remove and destroy the container before the exception
			// is rethrown.
			stateChanged(new StateEvent(3, entity));
			throw x;
		}
		
		if(entity != null) entity.setObjectBaseHandler(Container.getObjectBaseHandler(args[0]));
		if(serverTrace == null) serverTrace = manager.getServerTrace();
		if(serverTrace.isEnabled(ServerTrace.TRACE_POOLS)) {
			StringBuffer trace = new StringBuffer();
			trace.append("\t<start>").append(primaryKey).append("</start>\n");
			trace.append("\t<type>").append(type).append("</type>\n");
			trace.append("\t<started>").append(entity.toString()).append("</started>\n");
			serverTrace.trace("ready-entity-pool", trace.toString());
		}
		
		return entity;
	}
	
	public void destroy(Object o) {
		if(serverTrace == null) serverTrace = manager.getServerTrace();
		if(serverTrace.isEnabled(ServerTrace.TRACE_POOLS)) {
			StringBuffer trace = new StringBuffer();
			trace.append("\t<destroy>").append(o.toString()).append("</destroy>\n");
			serverTrace.trace("ready-entity-pool", trace.toString());
		}
		
		EntityContainer ec = (EntityContainer)o;
		ec.removeStateChangedListener();
		
		// For ids 3 and 2 the bean is only unbound, with no ejbStore or ejbPassivate. It returns
		// early without notifying the listener when expirationTime is not after the creation time.
		if(ec.getStateChange() == 3 || ec.getStateChange() == 2) {
			ec.unsetPrimaryKey();
			ec.fireStateChanged(1);
	
			if(expirationTime <= ((TimeStampedObject) o).getCreationTime()) return;
			
		} else {
			// Store and passivate failures are only logged, so unbinding and the listener
			// notification still happen.
			try {
				ec.ejbStore();
			} catch(Exception x) {
				log("ejbStore", ec.getName(), x);
			}
	
			try {
				ec.ejbPassivate();
			} catch(Exception x) {
				log("ejbPassivate", ec.getName(), x);
			}
			
			ec.unsetPrimaryKey();
			ec.fireStateChanged(1);
		}
		
		if(listener != null) {
			StateEvent evt = new StateEvent(2, o);
			listener.poolStateChanged(evt);
		}
	}
	
	/**
	 * Synchronized, so the add or move into used is atomic. An unknown object is added to the
	 * pool. A known one leaves available and its lease is dropped.
	 */
	public synchronized void setUsed(Object o) {
		if(used.containsKey(o)) return;//already set
		
		if(!all.containsKey(o)) {
			add(o);
		} else 
		if(available.remove(o) != null) leaseManager.remove(o);

		used.put(o,o);

		if(listener != null) {
			StateEvent evt = new StateEvent(4, o);
			evt.setPool(this);
			listener.poolStateChanged(evt);
		}
	}


	public void stateChanged(StateEvent evt) {
		EntityContainer ec = (EntityContainer)evt.getSource();
		
		if(serverTrace == null) serverTrace = manager.getServerTrace();
		if(serverTrace.isEnabled(ServerTrace.TRACE_POOLS)) {
			StringBuffer trace = new StringBuffer();
			trace.append("\t<state-changed>").append(StateEvent.idName[evt.getId()]).append("</state-changed>\n");
			trace.append("\t<source>").append(evt.getSource().toString()).append("</source>\n");
			serverTrace.trace("ready-entity-pool", trace.toString());
		}
		
		// An id-1 event on a container that must stop is treated as id 2. Ids 2 and 3 remove and
		// destroy the container before the base class sees the event.
		if(evt.getId() == 1 && ec.getMustStop()) evt.setId(2);
		if(evt.getId() == 2 || evt.getId() == 3) {
			remove(ec);
			destroy(ec);
		}
		super.stateChanged(evt);
	}
	
	/**
	 * "x/key:7" gives "key", "x/key" gives "key", "a:b/c" gives "c" and "/key" gives null. A
	 * PKHandler is returned as is. Other types give null.
	 */
	Object getEntityId(Object h) {
		if(h instanceof String) {
			String sn = (String)h;
			int slash = sn.indexOf('/');
			if(slash > 0) {
				int column = sn.lastIndexOf(':');
				if(column >= 0) { 
					if(column > slash) return sn.substring(slash + 1, column);
				}
				return sn.substring(slash + 1);
			}
			else return null;
		
		} else if(h instanceof PKHandler) return h;
		
		return null;
	}
	
	void log(String error, String name, Exception x) {
		// Record and writer are fetched from the manager on first use.
		if(logRecord == null) {
			logRecord = manager.getLogRecord();
			logWriter  = manager.getLogWriter();
		}
		logRecord.fill("error", error);
		logRecord.addField("name", name);
		String sid = TxContext.getSessId();
		if(sid != null) logRecord.addField("sess-id", sid);
		logRecord.setError(x);
		
		logWriter.print(logRecord);
		logWriter.flush();
	}


}

/*
 * Remote endpoint for entity beans. After a finder returns, it turns primary keys into exported
 * remote objects, one per key, each holding a PKHandler whose handler id is "uniqueId/name#pk".
 * Large lazy results are paged, and the client pulls later pages through lazyGetNext on this
 * object.
 */
package zenvizo.server;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.Unreferenced;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import zenvizo.client.ClientLazyCollection;
import zenvizo.client.RemoteLazyIterator;
import zenvizo.server.deploy.Entity;
import zenvizo.sql.LazyCollection;
import zenvizo.sql.LazyIterator;

abstract public class RmiEntity extends RmiExecution implements Remote, RemoteLazyIterator, Unreferenced {
	/**
	 * Holds the unread part of a lazy finder result, or null once it is exhausted or has failed.
	 */
	LazyIterator primaryKeysIterator;
	int fetchSize;
	
	protected RmiEntity() {}
	
	/**
	 * Each call returns up to fetchSize new remotes. For example, 25 keys with fetchSize 10 give
	 * 10 from the finder, then 10, then 5, which closes the iterator. Later calls return null.
	 */
	public Object lazyGetNext() throws RemoteException {
		if(primaryKeysIterator == null) return null;

		ArrayList remotes = new ArrayList();
		try {
			for(int i = 0; i < fetchSize && primaryKeysIterator.hasNext(); i++) {
				Object pk = primaryKeysIterator.next();
				// Each remote is a new instance of the same concrete class, sharing this one's
				// home and rtso.
				RmiEntity execution = (RmiEntity)getClass().newInstance();
				execution.initialize(home, rtso);
		
				StringBuffer sb = new StringBuffer(mgr.getUniqueExecutionId());
				sb.append('/').append(name);
				sb.append('#').append(pk.toString());
				execution.setPKHandler(pk, sb.toString());
				export(execution);
				remotes.add(execution);
			}
		} catch(Exception x) {
			// A failure closes and drops the iterator, so later calls return null instead of
			// retrying.
			primaryKeysIterator.close();
			primaryKeysIterator = null;
			throw new RemoteException("", x);
		}
		if(!primaryKeysIterator.hasNext()) {
			primaryKeysIterator.close();
			primaryKeysIterator = null;
		}
		
		return remotes;
	}
	
	

	
	protected Object endExecute(BeanContainer container, String met, Object ret) throws Exception {
		Entity entity = (Entity)bean;
		if(met.startsWith("ejbFind")) {
			if(ret != null) {
				// A result of the primary key class means a single-object finder, so this endpoint
				// itself becomes that entity's handle.
				if(entity.getPrimKeyClassClass().isAssignableFrom(ret.getClass())) {//SINGLE-FINDER
					StringBuffer sb = new StringBuffer(mgr.getUniqueExecutionId());
					sb.append('/').append(name);
					sb.append('#').append(ret.toString());
					setPKHandler(ret, sb.toString());
					export(this);
				
				} else {//MULTI-FINDER
					Iterator it = ((Collection)ret).iterator();
					if(it instanceof LazyIterator) {//LAZY
						primaryKeysIterator = (LazyIterator)it;
						fetchSize = ((LazyCollection)ret).getFetchSize();
						
						//get first page (to see if it has result);
						ArrayList remotes = new ArrayList();
						try {
							for(int i = 0; i < fetchSize && primaryKeysIterator.hasNext(); i++) {
								Object pk = primaryKeysIterator.next();
								RmiEntity execution = (RmiEntity)getClass().newInstance();
								execution.initialize(home, rtso);
						
								StringBuffer sb = new StringBuffer(mgr.getUniqueExecutionId());
								sb.append('/').append(name);
								sb.append('#').append(pk.toString());
								execution.setPKHandler(pk, sb.toString());
								export(execution);
								remotes.add(execution);
							}
						} catch(Exception x) {
							primaryKeysIterator.close();
							primaryKeysIterator = null;
							throw new RemoteException("", x);
						}
						// Iterator is released at once when the first page already holds every
						// key.
						if(!primaryKeysIterator.hasNext()) {
							primaryKeysIterator.close();
							primaryKeysIterator = null;
						}
						
						// This endpoint must stay exported so the ClientLazyCollection can page
						// through it.
						export(this);//to manage iteration
						ret = new ClientLazyCollection(this, remotes);
						
					} else {//NON-LAZY
						// Non-lazy results are exported in full, one remote per key.
						ArrayList remotes = new ArrayList();
						while(it.hasNext()) {
							Object pk = it.next();
							RmiEntity execution = (RmiEntity)getClass().newInstance();
							execution.initialize(home, rtso);
					
							StringBuffer sb = new StringBuffer(mgr.getUniqueExecutionId());
							sb.append('/').append(name);
							sb.append('#').append(pk.toString());
							execution.setPKHandler(pk, sb.toString());
							remotes.add(execution);
							export(execution);
						}
						ret = remotes;
					}
				}
			}
		
		} else if (met.startsWith("ejbCreate")) {
			// After create, the handle takes the container's primary key and object handler.
			setPKHandler(((EntityContainer)container).forceGetPrimaryKey(), container.getObjectHandler());
		}
		
		return ret;
	}
	
	/**
	 * Replaces any earlier handle, and name comes from this endpoint.
	 */
	void setPKHandler(Object pk, String oh) {
		PKHandler h = new PKHandler();
		h.setPrimaryKey(pk);
		h.setName(name);
		h.setObjectHandler(oh);
		handle = h;
	}
	
	public Object getPrimaryKey() throws RemoteException {
		return ((PKHandler)handle).getPrimaryKey();
	}
	
	abstract void export(Remote remote) throws RemoteException;
	
	public void unreferenced() {
	}
}

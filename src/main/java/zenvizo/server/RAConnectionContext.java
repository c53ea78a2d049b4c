/*
 * Holds one resource-adapter connection's state code, its owning pool and its local transaction.
 */
package zenvizo.server;

import javax.resource.spi.LocalTransaction;

import zenvizo.manager.AbstractPool;

class RAConnectionContext{
	final static int CONNECTION_ACTIVE = 0;
	final static int CONNECTION_CLOSED = 1;
	final static int CONNECTION_BROKEN = 2;
	
	int state; 
	
	ServerConnectionPool pool;
	javax.resource.spi.LocalTransaction localTransaction;
	
	RAConnectionContext (AbstractPool pool) {
		// Any pool other than a ServerConnectionPool fails here with ClassCastException.
		this.pool = (ServerConnectionPool)pool;
	}

}

/*
 * Builds one log record for a component and prints it to the manager's log writer. Callers use
 * initialize with a key and detail, then addField or setError as needed, and finally record, which
 * prints and flushes it.
 */
package zenvizo.server.log;

import java.io.PrintWriter;

import zenvizo.manager.ExecutionThreadContext;
import zenvizo.server.Container;
import zenvizo.server.ExecutionContext;
import zenvizo.server.Manager;
import zenvizo.util.LogRecord;

/**
 * UserLogRecord wraps a LogRecord used by Zenvizo components
 * for customized log..
 *
 */

public class UserLogRecord {

	Manager manager;
	PrintWriter logWriter;
	LogRecord logRecord;
	String module; 
	/**
	 * Default level; a null level passed to the two-argument constructor keeps it.
	 */
	String level = "user";
	
	UserLogRecord(String modName) {
		manager     = Manager.getInstance();
    	logWriter   = manager.getLogWriter();
    	logRecord   = manager.getLogRecord();
    	module      = modName;
	}
	
	UserLogRecord(String lvl, String modName) {
		this(modName);
		if( lvl != null) {
			level = lvl;
		}
	}
	
	public boolean initialize(String key, String detail) {
	    // When fill fails, nothing more is added and false is returned.
	    if( !logRecord.fill(level, module, key, detail)) {
	    	return false;
	    }
	    ExecutionThreadContext thctx = manager.getExecutionThreadContext();
	    String sessId = null;
	    if( thctx != null ) {
	    	Container container = (Container) thctx.getContainer();
	    	if( container != null) {
	    		ExecutionContext exec = container.getExecutionContext();
	    		if( exec != null) {
	    			sessId = exec.getSessId();
	    		}
	    	}
	    }
	    // sess-id is added only when the thread context, container and execution context all exist
	    // and give a session id.
	    if( sessId != null)
	    	logRecord.addField("sess-id",sessId);
	    return true;
	}
	
	public void addField(String key,String value) {
		logRecord.addField(key,value);
	}
	
	public void setError(Exception x) {
		logRecord.setError(x);
	}
	
	public boolean record() {
		logWriter.print(logRecord);
    	logWriter.flush();
    	return true;
	}	

}

package zenvizo.server.log;

/**
 * UserLogRecordFactory is used to create UserLogRecord
 * for customized log..
 *
 */

public class UserLogRecordFactory {
	
	/**
	 * Records made here always use the default "user" level.
	 */
	public static UserLogRecord createUserLogRecord(String name) {
		return new UserLogRecord(name);
	}

}

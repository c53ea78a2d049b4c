/*
 * Exposes the settings and lifecycle of one database-backed log writer as a JMX management bean,
 * built around a LogWriterConfig target whose content is a JdbcLog. The constructor describes the
 * twelve attributes in attrFLM and the rotate and view operations, hands that description to the
 * base class and derives the bean's ObjectName. Each attribute setter takes the shared "config"
 * write lock, edits the matching entry in the configuration's ConfigProperty array, saves the
 * server configuration and then pushes the value into the live JdbcLog. The other getters read
 * that same array under the read lock, while getJdbcResource asks the JdbcLog directly. start and
 * stop move the inherited state field and start or stop the JdbcLog, while view opens its own
 * database connection to read logged events and their properties.
 */
package zenvizo.server.management;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ObjectName;
import javax.sql.DataSource;

import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.JdbcResource;
import zenvizo.server.deploy.runtime.LogWriterConfig;
import zenvizo.server.log.JdbcLog;
import zenvizo.server.log.LogEvent;

import tyrex.concurrency.LockMode;
import tyrex.concurrency.LockNotHeldException;
import tyrex.concurrency.LockSet;

/**
 * Module wrapper for JdbcLog configuration. Can stop, start, rotate
 * and query the content of a <code>JdbcLog</code> object. This is an MBean.
 * Compare with <code>zenvizo.server.deploy.runtime.LogWriterConfig</code> 
 * and <code>zenvizo.server.log.JdbcLog</code>.
 */
public class JdbcLogModule extends StateManagement
{
    // locks.
    LockSet configLock;

    // Constants
    static final MBeanAttributeInfo[] attrFLM = {
	new MBeanAttributeInfo
	     ("jdbcResource",
	      "zenvizo.server.deploy.runtime.JdbcResource",
	      LocalizedMessages.getString
		   ("JdbcLog.attr.jdbcResource"),
	      true, false, false), // read-only

	new MBeanAttributeInfo
	    ("backupDir", "java.lang.String",
	     LocalizedMessages.getString
		    ("JdbcLog.attr.backupDir"),
	     true, true, false),

	new MBeanAttributeInfo
	    ("logTable", "java.lang.String",
	     LocalizedMessages.getString
		    ("JdbcLog.attr.logTable"),
	     true, true, false),

	new MBeanAttributeInfo
	    ("backupFile", "java.lang.String",
	     LocalizedMessages.getString
		    ("JdbcLog.attr.backupFile"),
	     true, true, false),

	new MBeanAttributeInfo
	    ("maxRowSize", "java.lang.Integer",
	     LocalizedMessages.getString
		    ("JdbcLog.attr.maxRowSize"),
	     true, true, false),

	new MBeanAttributeInfo
	    ("maxHistory", "java.lang.Long",
	     LocalizedMessages.getString
		    ("JdbcLog.attr.maxHistory"),
	     true, true, false),

	new MBeanAttributeInfo
	    ("maxScan", "java.lang.Integer",
	     LocalizedMessages.getString
		    ("JdbcLog.attr.maxScan"),
	     true, true, false),

	new MBeanAttributeInfo
	    ("maxSession", "java.lang.Integer",
	     LocalizedMessages.getString
		    ("JdbcLog.attr.maxSession"),
	     true, true, false),

	new MBeanAttributeInfo
	    ("saveDeleted", "java.lang.Boolean",
	     LocalizedMessages.getString
		    ("JdbcLog.attr.saveDeleted"),
	     true, true, false),

	new MBeanAttributeInfo
	    ("deleteOnStart", "java.lang.Boolean",
	     LocalizedMessages.getString
		    ("JdbcLog.attr.deleteOnStart"),
	     true, true, false),

	new MBeanAttributeInfo
	    ("saveData", "java.lang.Boolean",
	     LocalizedMessages.getString
		    ("JdbcLog.attr.saveData"),
	     true, true, false),

	new MBeanAttributeInfo
	    ("logLevel", "java.lang.Integer",
	     LocalizedMessages.getString
		    ("JdbcLog.attr.logLevel"),
	     true, true, false)
     };

    // Fields
    JdbcLog jdbcLog;

    //----------------------------------------------------------------------
    // Constructors
    //----------------------------------------------------------------------

    /**
     * Creates the MBean for the given log writer configuration.
     * The sequence number becomes part of the object name.
     */
    public JdbcLogModule (MObjectRegistration mor,
			LogWriterConfig lc, int seq)
    {
	super (mor);

	// The "config" lock comes from the inherited manager; the setters below take it in Write mode
	// and the property readers take it in Read mode.
	configLock = manager.getLock ("config");
	// setTarget must run before the cast below, which reads the inherited target field; the
	// target's content must be a JdbcLog or the cast throws ClassCastException.
	setTarget (lc);

	// The JdbcLog is cached here for getJdbcResource and view, whereas the setters and lifecycle
	// methods fetch it from the target again on every call.
	jdbcLog = (JdbcLog) ((LogWriterConfig)target).getContent();
	    
	MBeanAttributeInfo[] attr = createAttributeArray (attrFLM);

	MBeanConstructorInfo[] constr = new MBeanConstructorInfo[1];
	// The class declares a single public constructor, so index 0 of getConstructors is this one.
	constr[0] = new MBeanConstructorInfo ("",
		this.getClass().getConstructors()[0]);

	// rotate takes no parameters and is an ACTION; view is INFO, and its four parameters below
	// follow the order of view's arguments: size, name, level, module.
	MBeanOperationInfo[] operFLM = new MBeanOperationInfo[2];
	operFLM[0] = new MBeanOperationInfo ("rotate", 
		LocalizedMessages.getString
			("JdbcLog.oper.rotate"),
		new MBeanParameterInfo[0],
		"java.lang.Void",
		MBeanOperationInfo.ACTION);
		
	MBeanParameterInfo[] pi = new MBeanParameterInfo[4];
	pi[0] = new MBeanParameterInfo ("size", 
		"java.lang.Integer",
		LocalizedMessages.getString
			("JdbcLog.para.viewSize"));
	pi[1] = new MBeanParameterInfo ("eventName", 
		"java.lang.String",
		LocalizedMessages.getString
			("JdbcLog.para.eventName"));
	pi[2] = new MBeanParameterInfo ("eventLevel", 
		"java.lang.String",
		LocalizedMessages.getString
			("JdbcLog.para.level"));
	pi[3] = new MBeanParameterInfo ("eventModule", 
		"java.lang.String",
		LocalizedMessages.getString
			("JdbcLog.para.module"));
	operFLM[1] = new MBeanOperationInfo ("view", 
		LocalizedMessages.getString
			("JdbcLog.oper.view"),
		pi,
		"zenvizo.server.log.LogEvent[]",
		MBeanOperationInfo.INFO);
		
	MBeanOperationInfo[] oper = createOperationArray (operFLM);
		
	// A null description in the configuration falls back to the localized default text.
	String descr = lc.getDescription();
	if (descr == null)
	    descr = LocalizedMessages.getString ("JdbcLog.descr"); 

	MBeanInfo mbi = new MBeanInfo 
	    (this.getClass().getName(), descr,
	     attr, constr, oper, new MBeanNotificationInfo[0]);
	super.configure (mbi);

	// throw IllegalArgumentException if not correct MBean
	if (introspectionError != null)
	{
	    // The trace is printed and logged under the server name before the throw, so the cause is
	    // recorded even if the caller drops the exception.
	    introspectionError.printStackTrace();
	    logIntrospectionError (serverName, "JdbcLog");
	    throw new IllegalArgumentException (introspectionError.toString());
	}

	// generate object name
	StringBuffer sb = new StringBuffer (domainName);
	// Example: domain "zenvizo", config name "mainlog", seq 2, server "srv1" gives
	// "zenvizo:j2eeType=JdbcLogModule,name=mainlog/2,J2EEServer=srv1". The sequence number keeps
	// names apart when configs share a name.
	sb.append (':').append("j2eeType=JdbcLogModule,name=");
	sb.append(lc.getName()).append ('/');
	sb.append (Integer.toString (seq)).append(",J2EEServer=");
	sb.append (serverName);
	try
	{
	    // ObjectName rejects malformed text, for example a configuration name containing a comma,
	    // equals sign or colon; that failure is logged and rethrown as IllegalArgumentException.
	    setName (new ObjectName (sb.toString()));
	}
	catch (Exception x)
	{
	    logNameError (x);
	    throw new IllegalArgumentException (x.toString ());
	}
	// The finished name is stored back on the LogWriterConfig, linking the configuration to this
	// bean.
	lc.setObjectName (getName());

    }

    //---------------------------------------------------------------------
    // Public methods and operators
    //---------------------------------------------------------------------

    /**
     * Return JdbcResource associated with this configuration.
     */
    public synchronized JdbcResource getJdbcResource()
    {
        // Read from the cached JdbcLog, not from the ConfigProperty array; there is no setter and
        // the attribute entry is read-only.
        return jdbcLog.getJdbcResource ();
    }

    /**
     * Get log table name.
     */
    public synchronized String getLogTable () 
    {
        // Returns null when the configuration has no logTable entry.
        return getStringProperty ("logTable");
    }

    /**
     * Set log table name.
     */
    public synchronized void setLogTable (String table)
    {
	// Lock, edit, save, then live update: the property is written into the configuration before
	// save so the saved configuration contains it, and the JdbcLog changes only after the save
	// succeeded; a failure in either step surfaces as IllegalStateException.
	configLock.lock (LockMode.Write);
	setStringProperty ("logTable", table);
	try
	{
	    manager.getZenvizoServer().save ();
	    ((JdbcLog)((LogWriterConfig)target).getContent()).setLogTable (table);
	}
	catch (Exception x) { throw new IllegalStateException (x.toString ()); }
	// The lock is released in finally, so it is freed even when save or the live update
	// throws.
	finally
	{
	    try { configLock.unlock (LockMode.Write); }
	    catch (LockNotHeldException x) {}
	}
    }

    /**
     * Get backup directory.
     */
    public synchronized String getBackupDir () 
    {
        // null when no backupDir entry exists.
        return getStringProperty ("backupDir");
    }

    /**
     * Set backup directory.
     */
    public synchronized void setBackupDir (String backupDir)
    {
	// Same sequence as setLogTable: the write lock is held across the property edit, the save and
	// the live JdbcLog update.
	configLock.lock (LockMode.Write);
	setStringProperty ("backupDir", backupDir);
	try
	{
	    manager.getZenvizoServer().save ();
	    ((JdbcLog)((LogWriterConfig)target).getContent()).setBackupDir (backupDir);
	}
	catch (Exception x) { throw new IllegalStateException (x.toString ()); }
	finally
	{
	    try { configLock.unlock (LockMode.Write); }
	    catch (LockNotHeldException x) {}
	}
    }

    /**
     * Get backup file.
     */
    public synchronized String getBackupFile () 
    {
        // null when no backupFile entry exists.
        return getStringProperty ("backupFile");
    }

    /**
     * Set backup file.
     */
    public synchronized void setBackupFile (String backupFile)
    {
	configLock.lock (LockMode.Write);
	// setStringProperty runs before the try, so the property has already changed in memory when
	// save is attempted.
	setStringProperty ("backupFile", backupFile);
	try
	{
	    manager.getZenvizoServer().save ();
	    ((JdbcLog)((LogWriterConfig)target).getContent()).setBackupFile (backupFile);
	}
	catch (Exception x) { throw new IllegalStateException (x.toString ()); }
	finally
	{
	    try { configLock.unlock (LockMode.Write); }
	    catch (LockNotHeldException x) {}
	}
    }
    

    /**
     * Get MaxRowSize property.
     */
    public synchronized int getMaxRowSize ()
    {
        // Yields 0 when the entry is missing.
        return getIntProperty ("maxRowSize");
    }

    /**
     * Set MaxRowSize property.
     */
    public synchronized void setMaxRowSize (int value)
    {
	configLock.lock (LockMode.Write);
	// setIntProperty stores an Integer, the type getIntProperty casts to.
	setIntProperty ("maxRowSize", value);
	try
	{
	    manager.getZenvizoServer().save ();
	    ((JdbcLog)((LogWriterConfig)target).getContent()).setMaxRowSize (value);
	}
	catch (Exception x) { throw new IllegalStateException (x.toString ()); }
	finally
	{
	    try { configLock.unlock (LockMode.Write); }
	    catch (LockNotHeldException x) {}
	}
    }

    /**
     * Get MaxSession property.
     */
    public synchronized int getMaxSession ()
    {
        // 0 when maxSession is unset.
        return getIntProperty ("maxSession");
    }

    /**
     * Set MaxSession property.
     */
    public synchronized void setMaxSession (int value)
    {
	// An exception from save or from the JdbcLog setter is rewrapped as IllegalStateException
	// carrying only its toString text.
	configLock.lock (LockMode.Write);
	setIntProperty ("maxSession", value);
	try
	{
	    manager.getZenvizoServer().save ();
	    ((JdbcLog)((LogWriterConfig)target).getContent()).setMaxSession (value);
	}
	catch (Exception x) { throw new IllegalStateException (x.toString ()); }
	finally
	{
	    try { configLock.unlock (LockMode.Write); }
	    catch (LockNotHeldException x) {}
	}
    }

    /**
     * Get MaxScan property.
     */
    public synchronized int getMaxScan ()
    {
        // 0 when maxScan is unset.
        return getIntProperty ("maxScan");
    }

    /**
     * Set MaxScan property.
     */
    public synchronized void setMaxScan (int value)
    {
	configLock.lock (LockMode.Write);
	// The value reaches the running JdbcLog only after the configuration was saved.
	setIntProperty ("maxScan", value);
	try
	{
	    manager.getZenvizoServer().save ();
	    ((JdbcLog)((LogWriterConfig)target).getContent()).setMaxScan (value);
	}
	catch (Exception x) { throw new IllegalStateException (x.toString ()); }
	finally
	{
	    try { configLock.unlock (LockMode.Write); }
	    catch (LockNotHeldException x) {}
	}
    }

    /**
     * Get LogLevel property.
     */
    public synchronized int getLogLevel ()
    {
        // 0 when logLevel is unset.
        return getIntProperty ("logLevel");
    }

    /**
     * Set LogLevel property.
     */
    public synchronized void setLogLevel (int value)
    {
	configLock.lock (LockMode.Write);
	// No range check is made; any int is stored and then passed to JdbcLog.setLogLevel.
	setIntProperty ("logLevel", value);
	try
	{
	    manager.getZenvizoServer().save ();
	    ((JdbcLog)((LogWriterConfig)target).getContent()).setLogLevel (value);
	}
	catch (Exception x) { throw new IllegalStateException (x.toString ()); }
	finally
	{
	    try { configLock.unlock (LockMode.Write); }
	    catch (LockNotHeldException x) {}
	}
    }


    /**
     * Get MaxHistory property.
     */
    public synchronized long getMaxHistory ()
    {
        // 0 when maxHistory is unset.
        return getLongProperty ("maxHistory");
    }

    /**
     * Set MaxHistory property.
     */
    public synchronized void setMaxHistory (long value)
    {
	configLock.lock (LockMode.Write);
	// Stored as a Long; getLongProperty casts to Long, so the entry must hold a Long or that cast
	// fails.
	setLongProperty ("maxHistory", value);
	try
	{
	    manager.getZenvizoServer().save ();
	    ((JdbcLog)((LogWriterConfig)target).getContent()).setMaxHistory (value);
	}
	catch (Exception x) { throw new IllegalStateException (x.toString ()); }
	finally
	{
	    try { configLock.unlock (LockMode.Write); }
	    catch (LockNotHeldException x) {}
	}
    }

    /**
     * Get SaveDeleted property.
     */
    public synchronized boolean getSaveDeleted ()
    {
        // false when no entry exists.
        return getBooleanProperty ("saveDeleted");
    }

    /**
     * Set SaveDeleted property.
     */
    public synchronized void setSaveDeleted (boolean val)
    {
	configLock.lock (LockMode.Write);
	// Stored as a Boolean, the type getBooleanProperty casts to.
	setBooleanProperty ("saveDeleted", val);
	try
	{
	    manager.getZenvizoServer().save ();
	    ((JdbcLog)((LogWriterConfig)target).getContent()).setSaveDeleted (val);
	}
	catch (Exception x) { throw new IllegalStateException (x.toString ()); }
	finally
	{
	    try { configLock.unlock (LockMode.Write); }
	    catch (LockNotHeldException x) {}
	}
    }

    /**
     * Get DeleteOnStart property.
     */
    public synchronized boolean getDeleteOnStart ()
    {
        // false when deleteOnStart is unset.
        return getBooleanProperty ("deleteOnStart");
    }

    /**
     * Set DeleteOnStart property.
     */
    public synchronized void setDeleteOnStart (boolean val)
    {
	configLock.lock (LockMode.Write);
	setBooleanProperty ("deleteOnStart", val);
	try
	{
	    manager.getZenvizoServer().save ();
	    ((JdbcLog)((LogWriterConfig)target).getContent()).setDeleteOnStart (val);
	}
	catch (Exception x) { throw new IllegalStateException (x.toString ()); }
	finally
	{
	    try { configLock.unlock (LockMode.Write); }
	    catch (LockNotHeldException x) {}
	}
    }

    /**
     * Get SaveData property.
     */
    public synchronized boolean getSaveData ()
    {
        return getBooleanProperty ("saveData");
    }

    /**
     * Set SaveData property.
     */
    public synchronized void setSaveData (boolean val)
    {
	configLock.lock (LockMode.Write);
	// Lock, store, save and live update follow the same order as in the other setters.
	setBooleanProperty ("saveData", val);
	try
	{
	    manager.getZenvizoServer().save ();
	    ((JdbcLog)((LogWriterConfig)target).getContent()).setSaveData (val);
	}
	catch (Exception x) { throw new IllegalStateException (x.toString ()); }
	finally
	{
	    try { configLock.unlock (LockMode.Write); }
	    catch (LockNotHeldException x) {}
	}
    }

    // Private methods for accessing the configProperty property

    private String getStringProperty (String name)
    {
	LogWriterConfig lc = (LogWriterConfig)target;
	// Only the lookup runs under the read lock; it is released before returning, and a
	// LockNotHeldException from the unlock is ignored.
	configLock.lock (LockMode.Read);
	ConfigProperty[] cp = lc.getConfigProperty ();
	String value = null;
	// Linear search by name; the first matching entry wins, so a later entry with the same name is
	// never read.
	for (int i = 0; i < cp.length; i++)
	{
	    if (name.equals (cp[i].getConfigPropertyName()))
	    {
		// The cast requires the stored value to be a String or null.
		value = (String) cp[i].getConfigPropertyValue();
		break;
	    }
	}
	try { configLock.unlock (LockMode.Read); }
	catch (LockNotHeldException x) {}
	return value;
    }

    /**
     * Takes no lock itself; each setter that calls it already holds the config write lock.
     */
    private void setStringProperty (String name, String value)
    {
	LogWriterConfig lc = (LogWriterConfig) target;
	ConfigProperty[] cp = lc.getConfigProperty();
	boolean found = false;
	for (int i = 0; i < cp.length; i++)
	{
	    if (name.equals(cp[i].getConfigPropertyName()))
	    {
		found = true;
		cp[i].setConfigPropertyValue(value);
		found = true;
		break;
	    }
	}
	// A missing entry is appended: with three existing properties a four-slot array is built,
	// slots 0 to 2 are copied and the new entry goes to slot 3, then the whole array replaces the
	// old one on the configuration.
	if (!found)
	{
	    ConfigProperty upd = new ConfigProperty();
	    upd.setConfigPropertyName(name);
	    // The declared type matches what getStringProperty casts to.
	    upd.setConfigPropertyType("java.lang.String");
	    upd.setConfigPropertyValue(value);
	    ConfigProperty[] cp2 = new ConfigProperty[cp.length+1];
	    System.arraycopy(cp,0,cp2,0,cp.length);
	    cp2[cp.length] = upd;
	    lc.setConfigProperty(cp2);
	}
    }

    /**
     * Same lookup as getStringProperty, but the value is cast to Integer and unboxed.
     */
    private int getIntProperty (String name)
    {
	LogWriterConfig lc = (LogWriterConfig)target;
	configLock.lock (LockMode.Read);
	ConfigProperty[] cp = lc.getConfigProperty ();
	Integer value = null;
	for (int i = 0; i < cp.length; i++)
	{
	    if (name.equals (cp[i].getConfigPropertyName()))
	    {
		value = (Integer) cp[i].getConfigPropertyValue();
		break;
	    }
	}
	try { configLock.unlock (LockMode.Read); }
	catch (LockNotHeldException x) {}
	// A missing entry or a null value yields 0, so an unset property reads the same as an explicit
	// 0.
	if (value != null)
	    return value.intValue ();
	else
	    return 0;
    }

    /**
     * Mirrors setStringProperty, but it wraps the value as an Integer and declares
     * java.lang.Integer for a newly appended entry.
     */
    private void setIntProperty (String name, int value)
    {
	LogWriterConfig lc = (LogWriterConfig) target;
	ConfigProperty[] cp = lc.getConfigProperty();
	boolean found = false;
	for (int i = 0; i < cp.length; i++)
	{
	    if (name.equals(cp[i].getConfigPropertyName()))
	    {
		cp[i].setConfigPropertyValue(new Integer (value));
		found = true;
		break;
	    }
	}
	if (!found)
	{
	    ConfigProperty upd = new ConfigProperty();
	    upd.setConfigPropertyName(name);
	    upd.setConfigPropertyType("java.lang.Integer");
	    upd.setConfigPropertyValue(new Integer (value));
	    ConfigProperty[] cp2 = new ConfigProperty[cp.length+1];
	    System.arraycopy(cp,0,cp2,0,cp.length);
	    cp2[cp.length] = upd;
	    lc.setConfigProperty(cp2);
	}
    }

    /**
     * Same lookup, casting to Long; absent or null yields 0.
     */
    private long getLongProperty (String name)
    {
	LogWriterConfig lc = (LogWriterConfig)target;
	configLock.lock (LockMode.Read);
	ConfigProperty[] cp = lc.getConfigProperty ();
	Long value = null;
	for (int i = 0; i < cp.length; i++)
	{
	    if (name.equals (cp[i].getConfigPropertyName()))
	    {
		value = (Long) cp[i].getConfigPropertyValue();
		break;
	    }
	}
	try { configLock.unlock (LockMode.Read); }
	catch (LockNotHeldException x) {}
	if (value != null)
	    return value.longValue ();
	else
	    return 0;
    }

    /**
     * Mirrors setIntProperty with Long values and the declared type java.lang.Long.
     */
    private void setLongProperty (String name, long value)
    {
	LogWriterConfig lc = (LogWriterConfig) target;
	ConfigProperty[] cp = lc.getConfigProperty();
	boolean found = false;
	for (int i = 0; i < cp.length; i++)
	{
	    if (name.equals(cp[i].getConfigPropertyName()))
	    {
		cp[i].setConfigPropertyValue(new Long (value));
		found = true;
		break;
	    }
	}
	if (!found)
	{
	    ConfigProperty upd = new ConfigProperty();
	    upd.setConfigPropertyName(name);
	    upd.setConfigPropertyType("java.lang.Long");
	    upd.setConfigPropertyValue(new Long (value));
	    ConfigProperty[] cp2 = new ConfigProperty[cp.length+1];
	    System.arraycopy(cp,0,cp2,0,cp.length);
	    cp2[cp.length] = upd;
	    lc.setConfigProperty(cp2);
	}
    }

    /**
     * Same lookup, casting to Boolean.
     */
    private boolean getBooleanProperty (String name)
    {
	LogWriterConfig lc = (LogWriterConfig)target;
	configLock.lock (LockMode.Read);
	ConfigProperty[] cp = lc.getConfigProperty ();
	Boolean value = null;
	for (int i = 0; i < cp.length; i++)
	{
	    if (name.equals (cp[i].getConfigPropertyName()))
	    {
		value = (Boolean) cp[i].getConfigPropertyValue();
		break;
	    }
	}
	try { configLock.unlock (LockMode.Read); }
	catch (LockNotHeldException x) {}
	// Absent or null yields false.
	if (value != null)
	    return value.booleanValue ();
	else
	    return false;
    }

    /**
     * Mirrors the other setters with Boolean values and the declared type java.lang.Boolean.
     */
    private void setBooleanProperty (String name, boolean value)
    {
	LogWriterConfig lc = (LogWriterConfig) target;
	ConfigProperty[] cp = lc.getConfigProperty();
	boolean found = false;
	for (int i = 0; i < cp.length; i++)
	{
	    if (name.equals(cp[i].getConfigPropertyName()))
	    {
		cp[i].setConfigPropertyValue(new Boolean (value));
		found = true;
		break;
	    }
	}
	if (!found)
	{
	    ConfigProperty upd = new ConfigProperty();
	    upd.setConfigPropertyName(name);
	    upd.setConfigPropertyType("java.lang.Boolean");
	    upd.setConfigPropertyValue(new Boolean (value));
	    ConfigProperty[] cp2 = new ConfigProperty[cp.length+1];
	    System.arraycopy(cp,0,cp2,0,cp.length);
	    cp2[cp.length] = upd;
	    lc.setConfigProperty(cp2);
	}
    }
    //----------------------------------------------------------------------
    // StateManagement operations
    //----------------------------------------------------------------------
    
    @Override
    public synchronized void start()
	throws Exception
    {
	// Only a STOPPED or FAILED bean may start; any other state is reported by its name from
	// stateNames.
	if (state != STOPPED && state != FAILED)
	    throw new IllegalStateException (stateNames[state]);
	LogWriterConfig lc = (LogWriterConfig)target;
	((JdbcLog)lc.getContent ()).start ();
	// state becomes RUNNING only after JdbcLog.start returns, so an exception there leaves the
	// previous state in place.
	state = RUNNING;
    }

    /**
     * Delegates to start, so the same state check applies.
     */
    @Override
    public synchronized void startRecursive()
	throws Exception
    {
	// no recursive start for logs
	start();
    }

    @Override
    public synchronized void stop()
	throws Exception
    {
	// Stopping is allowed only from RUNNING.
	if (state != RUNNING)
	    throw new IllegalStateException (stateNames[state]);
	LogWriterConfig lc = (LogWriterConfig)target;
	((JdbcLog)lc.getContent ()).stop ();
	// As in start, the state changes only after the JdbcLog call returned normally.
	state = STOPPED;
    }

    //----------------------------------------------------------------------
    // Operations
    //----------------------------------------------------------------------

    public synchronized void rotate()
    {
	// Rotation goes straight to the live JdbcLog, with no state check and no configuration lock.
	LogWriterConfig lc = (LogWriterConfig)target;
	((JdbcLog)lc.getContent ()).rotate ();
    }


    /**
     * Platform line separator, which view uses to join repeated values of one property.
     */
    private String nl = System.getProperty("line.separator");
    /**
     * Return events from the database, together with their properties
     * from the event table.
     * @param sz Maximum number of events. <C>0</C> is all.
     * @param name Only events with this name. <C>null</C> is all.
     * @param level Only events from this level. <C>null</C> is all.
     * @param module Only events with this module. <C>null</C> is all.
     * @return Array of logged events or <C>null</C> on error.
     */
    public LogEvent[] view (Integer sz, String name, String level, String module)
    {
	// These stay null until opened, so the finally block closes only what was actually created.
	Connection log = null;
	PreparedStatement stmt = null;
	Statement stmt2 = null;
	try
	{
	    // Only the first JDBC source of the resource supplies connection settings. view itself is
	    // not synchronized; only this call takes the bean's monitor, so the database work runs
	    // without holding it.
	    JdbcResource rsc = getJdbcResource();
	    ConfigProperty[] cp = rsc.getJdbcSource()[0].getConfigProperty();
	    // The class named by the resource is instantiated. A java.sql.Driver leads to
	    // DriverManager with the url, user and password properties. A DataSource is configured
	    // from the same property list and asked for a connection. Any other type makes view return
	    // null.
	    Object jdbc = Class.forName (rsc.getDriver()).newInstance();
	    if (jdbc instanceof Driver)
	    {
		String url = (String) ConfigProperty.getValue ("url", cp);
		String user = (String) ConfigProperty.getValue ("user", cp);
		String password = (String) ConfigProperty.getValue ("password", cp);
		// Without a user property only the URL is passed to DriverManager, and any password
		// property is ignored.
		if (user == null)
		    log = DriverManager.getConnection (url);
		else
		    log = DriverManager.getConnection (url, user, password);
	    }
	    else if (jdbc instanceof DataSource)
	    {
		ConfigProperty.configure (jdbc, cp);
		log = ((DataSource)jdbc).getConnection();
	    }
	    else
		return null;

	    int maxSize;
	    // A null sz makes this unboxing throw; like every other failure here it is caught, and
	    // view returns null.
	    maxSize = sz.intValue();
	    StringBuffer sb = new StringBuffer("select ");
	    // The table name is concatenated into the SQL text because identifiers cannot be bound as
	    // parameters; the filter values below are bound.
	    sb.append(" * from ").append(jdbcLog.getLogTable()).append(" ");

	    // filter values, bound as statement parameters in this order
	    ArrayList<String> params = new ArrayList<String>();
	    boolean where = false;
	    // Empty strings count as no filter. The first filter present opens the where clause and
	    // later ones join with and: name "boot" and module "core" give "... where event_name=? and
	    // event_module=? order by ..." with the parameters boot and core.
	    if (name != null && name.length() != 0)
	    {
		where = true;
		sb.append(" where event_name=? ");
		params.add(name);
	    }
	    
	    if (level != null && level.length() != 0)
	    {
		if (!where)
		{
		    sb.append(" where ");
		    where = true;
		}
		else
		    sb.append(" and ");
		sb.append(" event_level=? ");
		params.add(level);
	    }

	    if (module != null && module.length() != 0)
	    {
		if (!where)
		{
		    sb.append(" where ");
		    where = true;
		}
		else
		    sb.append(" and ");
		sb.append(" event_module=? ");
		params.add(module);
	    }

	    // Newest events come first, and sequence orders events that share the same time.
	    sb.append(" order by time desc, sequence desc");

	    stmt = log.prepareStatement(sb.toString());
	    // Parameters are bound in the order they were added, starting at JDBC index 1.
	    for (int i = 0; i < params.size(); i++)
		stmt.setString(i + 1, params.get(i));
	    // A second statement serves the per-event property queries, because executing another
	    // query on stmt would close rs while it is still being read.
	    stmt2 = log.createStatement();
	    
	    // A size of 0 sets no row limit; with 50, only the 50 newest rows are fetched.
	    if (maxSize != 0)
		stmt.setMaxRows (maxSize);

	    ResultSet rs = stmt.executeQuery();
	    ArrayList list = new ArrayList();

	    while(rs.next())
	    {
		// Columns 1 and 2 of the log table are read as time and sequence, which together select
		// the event's rows in the companion table.
		long t = rs.getLong(1);
		long seq = rs.getLong(2);
		LogEvent lv = new LogEvent();
		// Properties are loaded only when fillLogEvent reports true, but the event is added to the
		// result either way.
		if (JdbcLog.fillLogEvent (rs, lv))
		{
		    // need to get the properties too
		    ResultSet rs2 = stmt2.executeQuery
			 ("select * from "+ jdbcLog.getLogTable()+
			  "_EVENT where time='"+t
			  +"' and sequence='"+seq+"' order by evtseq");

		    // Property rows come in evtseq order from the log table's name with _EVENT appended;
		    // columns 4, 5 and 6 give a head marker, the key and the value.
		    while (rs2.next ())
		    {
			String head = rs2.getString (4);
			String key = rs2.getString (5);
			String value = rs2.getString (6);
			Object o;

			// first value
			if ((o = lv.get (key)) == null)
			{
			    lv.put (key, value);
			    continue;
			}
			// twin value
			if (o instanceof String)
			{
			    // A second value whose head is "1" turns the key into a two-element array; any
			    // other head appends it to the text after a line separator. Rows a, b and c for
			    // one key, each with head "1", yield "a", then {a, b}, then {a, b, c}. Row a
			    // followed by row b with head "0" yields a, nl, b as one string.
			    if ("1".equals (head))
			    {
				String[] tab = new String[2];
				tab[0] = (String)o;
				tab[1] = value;
				lv.put (key, tab);
				continue;
			    }
			    // add this value with newline
			    value = o+nl+value;
			    lv.put (key, value);
			    continue;
			}
			// array value
			if (o instanceof String[])
			{
			    // Once a key holds an array, each further value is appended by copying into an
			    // array one element longer, whatever its head.
			    String[] tab = new String[((String[])o).length+1];
			    System.arraycopy ((String[])o, 0, tab, 0, ((String[])o).length);
			    tab[tab.length-1] = value;
			    lv.put (key, tab);
			}
		    }
		    // Each property result set is closed before the next event reuses stmt2.
		    rs2.close();
		}
		list.add (lv);
	    }
	    // These are closed again in finally; JDBC defines close on an already closed statement or
	    // connection as a no-op.
	    rs.close();
	    stmt.close();
	    stmt2.close ();
	    log.close();
	    return (LogEvent[])
		list.toArray(new LogEvent[list.size()]);
	}
	catch (Exception e)
	{
	    // Any failure, from loading the driver class to reading a row, is printed and reported to
	    // the caller as null instead of being thrown.
	    e.printStackTrace();
	    return null;
	}
	finally
	{
	    // Each close has its own try, so one failing close does not skip the others.
	    try { if (stmt != null) stmt.close(); } catch (Exception x) {}
	    try { if (stmt2 != null) stmt2.close(); } catch (Exception x) {}
	    try { if (log != null) log.close(); } catch (Exception x) {}
	}
    }
}
// JdbcLogModule

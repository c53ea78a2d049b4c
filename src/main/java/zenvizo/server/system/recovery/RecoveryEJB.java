/*
 * Replays logged remote calls after a delay and records the outcome in the JDBC log tables.
 * setTimer reads the logged call's target, signature, container id and serialized arguments,
 * restores its SOAP context and attachment files, and starts an EJB timer whose info array carries
 * all of these. ejbTimeout unpacks that array, reruns the call through DelegateSrv and writes
 * RECOVERY and REF values back onto log rows. The two methods must agree on the eight slots of
 * that array. removeRecovery only marks a row, and getLog gives each caller a fresh LogSearch.
 */
package zenvizo.server.system.recovery;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.ejb.TimedObject;
import javax.ejb.Timer;
import javax.ejb.TimerService;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.xml.rpc.handler.soap.SOAPMessageContext;

import zenvizo.server.DelegateSrv;
import zenvizo.server.Manager;
import zenvizo.tools.LogSearch;
import zenvizo.util.FileUtility;
import zenvizo.util.LogRecord;
import zenvizo.util.Serialization;

public class RecoveryEJB implements SessionBean,TimedObject {
	SessionContext sessionContext;
	InitialContext context;
	/**
	 * Root directory for restored attachment files; setTimer writes only inside it.
	 */
	File axisAttachmentDir;

	public RecoveryEJB() {}

	public void ejbCreate() throws CreateException {
	    try {
	         context=new InitialContext();
		} catch(NamingException e) { }
		// This builds <zenvizo.base>/axis/WEB-INF/attachments; for example, base /opt/jb gives
		// /opt/jb/axis/WEB-INF/attachments.
		StringBuffer sb=new StringBuffer(System.getProperty("zenvizo.base"));		
		sb.append(File.separator);
		sb.append("axis");
		sb.append(File.separator);
		sb.append("WEB-INF");
		sb.append(File.separator);
		sb.append("attachments");
		axisAttachmentDir=new File(sb.toString());
	}

	public void ejbActivate()   { }
	public void ejbPassivate()   { }
	public void ejbRemove()  { }

	public void setSessionContext(SessionContext sc)   {
		sessionContext=sc;
	}

	public void ejbTimeout(Timer timer)    {
		System.err.println("==> RecoveryEJB.ejbTimeout("+timer+")");
		System.currentTimeMillis();
		// Slots follow setTimer's layout: 0 log name, 1 time, 2 sequence, 3 JNDI name, 4
		// signature, 5 container id, 6 serialized arguments, 7 SOAP context.
		Object[] info=(Object[])timer.getInfo();
		String jdbcLog=(String)info[0];
		Long time=(Long)info[1];
		Long seq=(Long)info[2];
		String jndiName=(String)info[3];
		String signature=(String)info[4];
		String containerId=(String)info[5];
		byte[] buff=(byte[])info[6];
		Object[] data=null;
		// Without stored data (DATA null) the call runs with null arguments; if deserialization
		// fails, the call is not replayed.
		try {
			// The target's class loader is used so that argument classes known only to that
			// component resolve during deserialization.
			ClassLoader cl=DelegateSrv.getClassLoader(jndiName);
			if(buff != null)
				data=(Object[])Serialization.getBufferedObject(buff,cl);
		} catch(Exception ignore)  { ignore.printStackTrace(); return; }
		SOAPMessageContext smc=(SOAPMessageContext)info[7];

		Object[] ret=null;
		try {
			// The result pairs the replay's session id with the throwable it ended in, null on
			// success; an unsupported call stops here with nothing logged.
			ret=DelegateSrv.executeRmiExecution(jndiName,signature,containerId,data,smc);
		} catch(UnsupportedOperationException uoe) { uoe.printStackTrace();return; }
		String sessid=(String)ret[0];
		Throwable th=(Throwable)ret[1];
		log(jndiName,signature,time,seq,th==null ? null : th.toString());
		if(th != null)
			System.err.println("ERROR "+jndiName+" ("+sessid+") : "+th.toString());
		try {
			LogSearch logSearch=getLog(jdbcLog);
			// With no JDBC log configured, the replay has still run and been logged, but no row is
			// updated.
			if(logSearch == null)
				return;
			// Finds the 'call' row written by the replay session, so it can be linked back to the
			// original entry.
			PreparedStatement ps=logSearch.getConnection().prepareStatement("select TIME,SEQUENCE from "+logSearch.getTable()+" where EVENT_NAME='call' and SESS_ID=? and NAME=? and METHOD=?");
			ps.setString(1,sessid);
			ps.setString(2,jndiName);
			ps.setString(3,signature);
			ResultSet rs=ps.executeQuery();
			if(rs.next()) {
				long t0=rs.getLong(1);
				long s0=rs.getLong(2);
				rs.close();
				ps.close();
				ps=logSearch.getConnection().prepareStatement("update "+logSearch.getTable()+"_DATA set DATA=null,RECOVERY=?,REF=? where TIME=? and SEQUENCE=?");
				// The replay row gets RECOVERY 3 on success or 2 on failure, its DATA is cleared,
				// and REF names the original; for example, time 1200 and sequence 7 give REF
				// "1200-7".
				ps.setString(1,(th == null) ? "3" : "2");
				ps.setString(2,time.longValue()+"-"+seq.longValue());
				ps.setLong(3,t0);
				ps.setLong(4,s0);
				ps.executeUpdate();
			}
			rs.close();
			ps.close();
			// On success, the replay's 'end' row, if found, is marked RECOVERY 4 with the same
			// REF.
			if(th == null) {
				ps=logSearch.getConnection().prepareStatement("select TIME,SEQUENCE from "+logSearch.getTable()+" where EVENT_NAME='end' and SESS_ID=? and NAME=? and METHOD=?");
				ps.setString(1,sessid);
				ps.setString(2,jndiName);
				ps.setString(3,signature);
				rs=ps.executeQuery();
				if(rs.next()) {
					long t0=rs.getLong(1);
					long s0=rs.getLong(2);
					rs.close();
					ps.close();
					ps=logSearch.getConnection().prepareStatement("update "+logSearch.getTable()+"_DATA set RECOVERY=?,REF=? where TIME=? and SEQUENCE=?");
					ps.setString(1,"4");
					ps.setString(2,time.longValue()+"-"+seq.longValue());
					ps.setLong(3,t0);
					ps.setLong(4,s0);
					ps.executeUpdate();
				}
				rs.close();
				ps.close();
			}
			// The original row becomes RECOVERY 1 only on success, so a failed replay leaves it
			// unchanged.
			if(th == null) {
				ps=logSearch.getConnection().prepareStatement("update "+logSearch.getTable()+"_DATA set RECOVERY=1 where TIME=? and SEQUENCE=?");
				ps.setLong(1,time.longValue());
				ps.setLong(2,seq.longValue());
				ps.executeUpdate();
				ps.close();
			}
			// Commits explicitly only when auto-commit is off; otherwise each update has already
			// taken effect.
			if(!logSearch.getConnection().getAutoCommit())
				logSearch.getConnection().commit();
			logSearch.disconnect();
		} catch(Throwable t)  { t.printStackTrace(); }
	}

	public void setTimer(String jdbcLog,long delay,long time,long seq)  {
		System.err.println("==> RecoveryEJB.setTimer("+jdbcLog+")");
		// With no JDBC log configured, getLog returns null and the resulting exception ends the
		// method in the final catch.
		try {
			LogSearch logSearch=getLog(jdbcLog);
			String sql="select NAME,METHOD,CONTAINER_ID from "+logSearch.getTable()+" where TIME='"+time+"' and SEQUENCE='"+seq+"'";
			ResultSet rs=logSearch.executeQuery(sql);
			if(!rs.next()) {
				logSearch.disconnect();
				return;
			}
			String jndiName=rs.getString(1);
			String signature=rs.getString(2);
			String containerId=rs.getString(3);
			rs.close();
			sql="select DATA from "+logSearch.getTable()+"_DATA where TIME='"+time+"' and SEQUENCE='"+seq+"'";
			rs=logSearch.executeQuery(sql);
			if(!rs.next()) {
				logSearch.disconnect();
				return;
			}
			// Arguments stay as raw bytes until the timer fires, when they are deserialized with
			// the target's class loader.
			Object data=rs.getBytes(1);
			rs.close();
			sql="select ATT_IDX,ATT_HDL,ATT_NAME,ATT_OBJ from "+logSearch.getTable()+"_DATA_ATTA where TIME='"+time+"' and SEQUENCE='"+seq+"' order by ATT_IDX";
			rs=logSearch.executeQuery(sql);
			SOAPMessageContext smc=null;
			while(rs.next()) {
				int idx=rs.getInt(1);
				String attachmentHandlerName=rs.getString(2);
				rs.getString(3);
				byte[] attachment=rs.getBytes(4);
				// Index 0 with handler name SOAPMessageContext holds the serialized message
				// context; every other attachment is written as a file named by its handler
				// column.
				if((idx == 0) && ("SOAPMessageContext".equals(attachmentHandlerName))) {
					smc=(SOAPMessageContext)Serialization.getBufferedObject(attachment);
				} else {
					File file=new File(axisAttachmentDir,attachmentHandlerName);
					// Names that resolve outside the attachment directory, such as ../x, are
					// skipped with an error message and not written.
					if(!isInDirectory(axisAttachmentDir,file)) {
						System.err.println("ERROR attachment outside "+axisAttachmentDir.getAbsolutePath()+" : "+attachmentHandlerName);
						continue;
					}
					FileUtility.WriteFile(file,attachment);
					System.err.println("wrote file "+file.getAbsolutePath());
				}
			}
			rs.close();
			logSearch.disconnect();
			TimerService ts=sessionContext.getTimerService();
			Object[] obj=new Object[8];
			obj[0]=jdbcLog;
			obj[1]=new Long(time);
			obj[2]=new Long(seq);
			obj[3]=jndiName;
			obj[4]=signature;
			obj[5]=containerId;
			obj[6]=data;
			obj[7]=smc;
			// Delays under one second are raised to 1000 ms; for example, 200 becomes 1000.
			if(delay < 1000)
				delay=1000;
			ts.createTimer(delay,obj);
		} catch(Throwable th)  { th.printStackTrace(); }
	}

	/**
	 * Compares canonical paths, which resolve .. and symbolic links; the trailing separator keeps
	 * a sibling such as /a/attachments2 from matching base /a/attachments.
	 */
	private static boolean isInDirectory(File dir,File file) throws IOException {
		String base=dir.getCanonicalPath();
		if(!base.endsWith(File.separator))
			base=base+File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	public void removeRecovery(String jdbcLog,long time,long seq) {
		System.err.println("==> RecoveryEJB.removeRecovery("+jdbcLog+")");
		try {
			LogSearch logSearch=getLog(jdbcLog);
			// Only the original row's RECOVERY changes, to 5; no timer is cancelled.
			PreparedStatement ps=logSearch.getConnection().prepareStatement("update "+logSearch.getTable()+"_DATA set RECOVERY=5 where TIME=? and SEQUENCE=?");
			ps.setLong(1,time);
			ps.setLong(2,seq);
			ps.executeUpdate();
			ps.close();
			if(!logSearch.getConnection().getAutoCommit())
				logSearch.getConnection().commit();
			logSearch.disconnect();
		} catch(Throwable th)  { th.printStackTrace(); }
	}

	/**
	 * Writes one info record with name, method, id "time-seq" and, on failure, the error text.
	 * Nothing is written when fill returns false, and any exception is dropped so logging cannot
	 * break a replay.
	 */
	private void log(String jndiName,String method,Long time,Long seq,String error)  {
		try {
			LogRecord logRecord=LogRecord.newInstance();
			LogRecord.setUserBundle("zenvizo.server.LogResources");
			if(logRecord.fill("info","manager.recovery-execution")) {
				logRecord.addField("name",jndiName);
				logRecord.addField("method",method);
				logRecord.addField("id",time.toString()+"-"+seq.toString());
				if(error != null)
					logRecord.addField("error",error);
				Manager.getInstance().getLogWriter().print(logRecord);
				Manager.getInstance().getLogWriter().flush();
			}
		} catch(Exception ex)  { }
	}

	/**
	 * Builds a new LogSearch over the configured JDBC log connection and table, or returns null
	 * when no JDBC log exists.
	 */
	public static LogSearch getLog(String logName) throws Exception {
		if(Manager.getInstance().getLogger().getJdbcLog() == null)
			return null;
		LogSearch ls=new LogSearch();
		ls.setConnection(Manager.getInstance().getLogger().getJdbcLog().getConnection());
		ls.setTable(Manager.getInstance().getLogger().getJdbcLog().getLogTable());
		ls.setLogName(logName);
		return ls;
	}
}

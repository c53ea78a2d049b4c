package zenvizo.server.system.superviser;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import javax.ejb.SessionBean;
import javax.naming.InitialContext;
import zenvizo.jms.MailMessage;
import zenvizo.process.NormalizedMessage;
import zenvizo.process.ProcessContext;
import zenvizo.process.ProcessEngine;
import zenvizo.record.DelegateRec;
import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.server.DelegateSrv;
import zenvizo.server.Manager;
import zenvizo.server.system.recovery.Recovery;
import zenvizo.server.system.recovery.RecoveryHome;
import zenvizo.util.ClassVersion;
import zenvizo.util.Serialization;
import zenvizo.util.StringParser;
import zenvizo.util.StringUtility;

/**
 * AdminEjb executes administration commands.
 */
@ClassVersion(
    date={"15/12/2008","27/01/2009","27/02/2009"},
    reason={"Correction : the delete button didn't work if process wasn't 'output only'",
    	"Adding : parentheses in select request","Adding : test content before javatoXml in processMsg method"}
)
public class AdminEjb implements SessionBean
{
	transient InitialContext context ;

	boolean debug ;
	String processJndiName ;
	
	// Walks dest's positions only, so src must have at least as many entries. A shorter src throws
	// IndexOutOfBoundsException, which is caught only for nested records.
	private void copyFields(DomIndexedRecord src,DomIndexedRecord dest)
	{
        System.err.println("copyFields: dest.size="+dest.size());
		for (int i=0; i<dest.size(); i++)
		{
        	DomElement se=(DomElement)src.get(i) ;
        	DomElement de=(DomElement)dest.get(i) ;
            if (debug)
            {
        		System.err.println("\tse["+i+"] "+(se==null?"is null":se.getClass().getName()));
        		System.err.println("\tde["+i+"] "+(de==null?"is null":de.getClass().getName()));
            }

			// Positions missing on either side, or whose kinds differ, are left untouched in dest.
			if (de==null || se==null) continue ;

			if (de instanceof DomData && se instanceof DomData)
			{
				System.err.println("\tDATA "+i+" ["+se.getElementName()+"] -> ["+de.getElementName()+"]");
				String s=(String)((DomData)se).getValue() ;
				if (s==null) s="" ;
				String d=(String)((DomData)de).getValue() ;
				if (d==null) d="" ;
				// Null and "" count as equal, so a null is never written over an empty value or
				// the reverse.
				if (!s.equals(d)) ((DomData)de).setValue(((DomData)se).getValue()) ;
			}
			else if (de instanceof DomIndexedRecord && se instanceof DomIndexedRecord)
        	{
				System.err.println("\tFLD "+i+" ["+se.getElementName()+"] ("+((DomIndexedRecord)se).size()+") -> ["+de.getElementName()+"] ("+((DomIndexedRecord)de).size()+")");
				try
				{
        			copyFields((DomIndexedRecord)se,(DomIndexedRecord)de) ;
				}
				catch (IndexOutOfBoundsException iob)
				{
					System.err.println("-------------------------------");
	        		iob.printStackTrace() ;
				}
        	}
		}
	}
	
	public String[] getTextAttachmentData(long time,long sequence,int idx)
	{
		Connection conn=null ;
		try
		{
			// Connection : DB
			if (Manager.getInstance().getLogger().getJdbcLog()==null) return null ;
			conn=Manager.getInstance().getLogger().getJdbcLog().getConnection() ;

			// Exec the SQL
			Statement stmt=conn.createStatement() ;

			// Search the attachment
			StringBuilder req=new StringBuilder("select ATT_OBJ from ") ;
			req.append(Manager.getInstance().getLogger().getJdbcLog().getLogTable()).append("_DATA_ATTA") ;
			req.append(" where ATT_IDX=").append(idx) ;
			req.append(" and TIME=").append(time) ;
			req.append(" and SEQUENCE=").append(sequence) ;

			// Only the first matching row is read.
			ResultSet rs=stmt.executeQuery(fixSql(conn,req.toString())) ;
			if (rs.next())
			{
				// Get the byte array
				byte[] buff=rs.getBytes(1) ;

				// Close
				rs.close() ;
				stmt.close() ;

				// Decodes with the platform default charset, as setTextAttachmentData encodes, so
				// the two round-trip on the same JVM. A null column makes new String throw; the
				// generic catch then returns null.
				return StringUtility.ToArray(new String(buff)) ;
			}
			else
			{
				rs.close() ;
				stmt.close() ;
				return null ;
			}
		}
		catch (SQLException sqle)
		{
			log(sqle) ;
			return null ;
		}
		catch (Exception e)
		{
			e.printStackTrace() ;
			return null ;
		}
		finally
		{
			try
			{
				// conn is still null when the JDBC log is absent; the resulting exception is
				// swallowed here.
				conn.close() ;
			}
			catch (Exception x)
			{}
		}
	}
	
	public void setTextAttachmentData(long time,long sequence,int idx,String[] buff)
	{
		String content=StringUtility.ToString(buff) ;

		Connection conn=null ;
		try
		{
			// Connection : DB
			conn=Manager.getInstance().getLogger().getJdbcLog().getConnection() ;

			// Update the attachment
			StringBuilder req=new StringBuilder("update ") ;
			req.append(Manager.getInstance().getLogger().getJdbcLog().getLogTable()).append("_DATA_ATTA set ATT_OBJ=?") ;
			req.append(" where TIME=? and SEQUENCE=? and ATT_IDX=?") ;
			PreparedStatement ps=conn.prepareStatement(fixSql(conn,req.toString())) ;

			// Add parameter to the request
			ps.setBytes(1,content.getBytes()) ;
			ps.setLong(2,time) ;
			ps.setLong(3,sequence) ;
			ps.setInt(4,idx) ;

			// Updates an existing row only; when nothing matches, no attachment is created.
			ps.executeUpdate() ;
			ps.close() ;
		}
		catch (SQLException sqle)
		{
			log(sqle) ;
		}
		catch (Exception e)
		{
			e.printStackTrace() ;
		}
		finally
		{
			try
			{
				conn.close() ;
			}
			catch (Exception x)
			{}
		}
	}
	
	private Object builLangObject(String type,String value)
	{
		// Unknown type names give null. Numeric types throw NumberFormatException on bad text, and
		// "Character" keeps only the first char, failing on "".
		if ("Boolean".equals(type)) return new Boolean(value) ;
		else if ("Byte".equals(type)) return new Byte(value) ;
		else if ("Character".equals(type)) return new Character(value.charAt(0)) ;
		else if ("Double".equals(type)) return new Double(value) ;
		else if ("Float".equals(type)) return new Float(value) ;
		else if ("Integer".equals(type)) return new Integer(value) ;
		else if ("Long".equals(type)) return new Long(value) ;
		else if ("Short".equals(type)) return new Short(value) ;
		else if ("String".equals(type)) return new String(value) ;
		else return null ;
	}
	
	public void recover(long time,long sequence)
	{
		if (debug) System.err.println("--> AdminEjb.recover("+time+","+sequence+")") ;
		
		try
		{
			// A fresh Recovery bean is created and removed per call; any failure is only printed.
			RecoveryHome home=(RecoveryHome)context.lookup("ejb/recovery") ;
			Recovery ejb=home.create() ;
			
			ejb.setTimer(null,1000L,time,sequence) ;
			
			ejb.remove() ;
		}
		catch (Exception e)
		{
			e.printStackTrace() ;
		}
	}

	public void deleteRecovery(long time,long sequence)
	{
		if (debug) System.err.println("--> AdminEjb.deleteRecovery("+time+","+sequence+")") ;
		
		try
		{
			RecoveryHome home=(RecoveryHome)context.lookup("ejb/recovery") ;
			Recovery ejb=home.create() ;
			
			ejb.removeRecovery(null,time,sequence) ;
			
			ejb.remove() ;
		}
		catch (Exception e)
		{
			e.printStackTrace() ;
		}
	}

// Query methods

	public int getActivityCount(boolean isProcess,String name,long start,long end,String method,int status,String data,String archive,boolean hasAlert,int context) throws RemoteException
	{
		if (debug) System.err.println("--> AdminEjb.getActivityCount("+isProcess+","+name+","+start+","+end+","+method+","+status+","+data+")") ;

		// For processes, method is passed where the version is expected, so it is read as a
		// process version number.
		if (!isProcess) return getNoProcessActivityCount(name,start,end,method,status,data) ;
		else return getProcessActivityCount(name,start,end,status,method,data,archive,hasAlert,context) ;
	}
	
	private int getProcessActivityCount(String name,long startTime,long endTime,int status,String version,String data,String archive,boolean hasAlert,int context) throws RemoteException
	{
		int nb=0 ;
		Connection conn=null ;
		// An empty data string means no message filter.
		if ((data!=null) && (data.length()==0)) data=null ;

		try
		{
			// Connexion : DB
			if ((archive!=null) && (archive.length()!=0)) conn=getArchiveConnection(archive) ;
			else conn=Manager.getInstance().getBpmConnection() ;

			PreparedStatement ps=null ;
			if (hasAlert) ps=conn.prepareStatement("select count(*) from ZENVIZO_BPM_ALERT where SESSID=?") ;

			// Search process data
			StringBuilder req=new StringBuilder("select ") ;
			// A plain count is only possible without per-session filters; otherwise each SESSID is
			// fetched and tested one by one.
			if ((data==null) && !hasAlert) req.append("count(*)") ;
			else req.append("SESSID") ;
			req.append(" from ZENVIZO_BPM_PROCESS") ;
			req.append(" where (PROC_NAME like ?") ;
			// Matches the exact name or name followed by a literal underscore; the escape '!'
			// keeps "_" from being a wildcard. Example: "Order" matches "Order" and "Order_2", not
			// "Orders".
			req.append(" or ").append("PROC_NAME like ?").append(" escape '!')") ;
			// Bounds are exclusive and ignored when zero or negative; status 0 means any state.
			if (startTime>0) req.append(" and START_T > ").append(startTime) ;
			if (endTime>0) req.append(" and END_T < ").append(endTime) ;
			if (status!=0) req.append(" and STATE_ID=").append(status) ;
			// 1 selects sessions with a context; any other non-zero value selects those without.
			if (context!=0) req.append(" and HAS_CONTEXT=").append((context==1)?"'1'":"'0'") ;
			if (version!=null)
			{
				try
				{
					// A version that is not an integer is silently dropped from the filter.
					int ver=Integer.parseInt(version) ;
					req.append(" and PROC_VERS=").append(ver) ;
				}
				catch (Exception x)
				{}
			}
			if (debug) System.err.println("--> SQL ["+req.toString()+"]") ;

			// Exec the SQL
			PreparedStatement stmt=conn.prepareStatement(fixSql(conn,req.toString())) ;
			stmt.setString(1,name) ;
			stmt.setString(2,name+"!_%") ;
			ResultSet rs=stmt.executeQuery() ;

			// search count
			String msgName=null ;
			String xpath=null ;
			ClassLoader cl=null ;
			if (data!=null)
			{
				StringParser sp=new StringParser(data,"#") ;
				// data is "jndiName#messageName#xpath". The jndi name is also kept in the
				// processJndiName field.
				processJndiName=sp.nextToken() ;
				msgName=sp.nextToken() ;
				xpath=sp.nextToken() ;
				
				// Get component class loader
				try
				{
					// The component's class loader is needed to deserialize its stored contexts.
					// It falls back to the delegate loader when the runtime object is not found.
					cl=Manager.getInstance().getRtServerObject(processJndiName).getRtJar().getJar().getClassLoader() ;
				}
				catch (NoSuchObjectException nsoe)
				{
					if (cl==null) cl=DelegateSrv.getComponentClassLoader(processJndiName) ;
				}
			}

			while (rs.next())
			{
				if ((data==null) && !hasAlert) nb=rs.getInt(1) ;
				else
				{
					// The alert filter takes precedence; the data filter is not applied when
					// hasAlert is set.
					if (hasAlert)
					{
						ps.setString(1,rs.getString(1)) ;
						ResultSet rs2=ps.executeQuery() ;
						if (rs2.next())
						{
							int alert=rs2.getInt(1) ;
							if (alert>0) nb++ ;
						}
						rs2.close() ;
					}
					else if (processHasData(rs.getString(1),msgName,xpath,conn,cl)) nb++ ;
				}
			}

			if (ps!=null) ps.close() ;
			rs.close() ;
			stmt.close() ;
		}
		catch (SQLException sqle)
		{
			throw new RemoteException("unable to read process activity",sqle) ;
		}
		catch (Exception e)
		{
			e.printStackTrace() ;
			throw new RemoteException("unable to read process activity",e) ;
		}
		finally
		{
			try
			{
				conn.close() ;
			}
			catch (Exception x)
			{}
		}
		
		if (debug) System.err.println("--> AdminEjb.getActivityCount returns "+nb) ;
		return nb ;
	}
	
	private boolean processHasData(String sessId,String msgName,String xpath,Connection conn,ClassLoader cl)
	{
		try
		{
			// Get context
			StringBuilder req=new StringBuilder("select CONTEXT from ZENVIZO_BPM_CONTEXT") ;
			req.append(" where SESSID=?") ;

			// Exec the SQL
			PreparedStatement stmt=conn.prepareStatement(fixSql(conn,req.toString())) ;
			stmt.setString(1,sessId) ;
			ResultSet rs=stmt.executeQuery() ;
			if (!rs.next())
			{
				rs.close() ;
				stmt.close() ;
				return false ;
			}
			
			// Recreate the process context
			byte[] buff=rs.getBytes(1) ;
			rs.close() ;
			stmt.close() ;
			// The engine was stored serialized, so it is rebuilt with the component class loader
			// to resolve its classes.
			ProcessEngine pe=(ProcessEngine)Serialization.getBufferedObject(buff,cl) ;
			ProcessContext pc=pe.getProcessContext() ;

			// Get the message
			NormalizedMessage msg=pc.getMessage(msgName) ;
			if (msg==null) return false ;
			Object obj=msg.getContent() ;
			if (obj==null) return false ;
			if (debug) System.err.println("==> SEARCH: content is "+obj.getClass().getName()) ;
			
			DomMappedRecord dmr=null ;
			if (obj instanceof DomMappedRecord)
				dmr=(DomMappedRecord)obj ;
			else if (obj instanceof Object[])
			{
				DomIndexedRecord dr=dataToXml((Object[])obj,msg.getName()) ;
				dmr=DelegateRec.createMappedRecord(DelegateRec.getRaw(dr)) ;
			}
			else if (obj instanceof MailMessage)
			{
				dmr=DelegateRec.createMappedRecord() ;
				dmr.parse(((MailMessage)obj).toString()) ;
			}
			
			// Content of any other type never matches.
			if (dmr==null) return false ;

			// Has value ?
			DomElement[] el=(DomElement[])dmr.get(xpath) ;
			// True only when the xpath selects at least one element.
			if ((el==null) || (el.length==0)) return false ;
			else return true ;
		}
		catch (Exception e)
		{
			// Any failure, including deserialization, counts as "no data" rather than aborting the
			// count.
			e.printStackTrace() ;
			return false ;
		}
	}
	
	private int getNoProcessActivityCount(String name,long startTime,long endTime,String method,int status,String data) throws RemoteException
	{
		int nb=0 ;
		Connection conn=null ;

		try
		{
			// Connexion : DB
			if (Manager.getInstance().getLogger().getJdbcLog()==null) return 0 ;

			// Exec the SQL
			StringBuilder req=new StringBuilder("select") ;
			// Status 2 is the only status used here; it lists the calls so each can be checked for
			// an error. Any other value counts all calls.
			if (status!=2) req.append(" count(*) ") ;
			else req.append(" TIME,SEQUENCE,METH_ID ") ;
			req.append(" from ") ;
			req.append(Manager.getInstance().getLogger().getJdbcLog().getLogTable()) ;
			req.append(" where NAME=?") ;
			req.append(" and EVENT_NAME='call'") ;
			req.append(" and METHOD <> 'ejbCreate()'") ;
			req.append(" and METHOD <> 'ejbRemove()'") ;

			if (startTime>0) req.append(" and TIME > ").append(startTime) ;
			if (endTime>0) req.append(" and TIME < ").append(endTime) ;
			if (method!=null && method.length()>0)
				req.append(" and METHOD like ?") ;

			conn=Manager.getInstance().getLogger().getJdbcLog().getConnection() ;
			PreparedStatement stmt=conn.prepareStatement(fixSql(conn,req.toString())) ;
			stmt.setString(1,name) ;
			// Parameter 2 exists only when a method prefix was appended above.
			if (method!=null && method.length()>0) stmt.setString(2,method+"%") ;

			ResultSet rs=stmt.executeQuery() ;
			if (rs.next())
			{
				if (status!=2) nb=rs.getInt(1) ;
				else
				{
					req=new StringBuilder("select ERROR from ") ;
					req.append(Manager.getInstance().getLogger().getJdbcLog().getLogTable()) ;
					req.append(" where EVENT_NAME='end'") ;
					req.append(" and TIME > ?") ;
					req.append(" and METH_ID=?") ;
					PreparedStatement ps=conn.prepareStatement(fixSql(conn,req.toString())) ;

					do
					{
						// The call's TIME bounds the search for its 'end' event; SEQUENCE is read
						// but not used.
						long t=rs.getLong(1) ;
						rs.getLong(2) ;
						String mid=rs.getString(3) ;

						ps.setLong(1,t) ;
						ps.setString(2,mid) ;
						ResultSet rs2=ps.executeQuery() ;
						// Only the first 'end' row is checked. A call is counted when ERROR is
						// anything but "0", and calls with no 'end' row are not counted.
						if (rs2.next())
						{
							String err=rs2.getString(1) ;
							if (!"0".equals(err)) nb++ ;
						}
						rs2.close() ;
					} while (rs.next()) ;

					ps.close() ;
				}
			}
			rs.close() ;
			stmt.close() ;
		}
		catch (SQLException sqle)
		{
			log(sqle) ;
			throw new RemoteException("unable to read process activity",sqle) ;
		}
		catch (Exception e)
		{
			e.printStackTrace() ;
			throw new RemoteException("unable to read process activity",e) ;
		}
		finally
		{
			try
			{
				conn.close() ;
			}
			catch (Exception x)
			{}
		}
		
		if (debug) System.err.println("--> AdminEjb.getActivityCount returns "+nb) ;
		return nb ;
	}

	public String[] listActivity(boolean isProcess,String name,long startTime,long endTime,String method,int status,int count,int start,String data,String archive,boolean hasAlert,boolean checkAlert,int context) throws RemoteException
	{
		if (debug) System.err.println(new StringBuilder("--> AdminEjb.listActivity(").append(isProcess).append(",").append(name).append(",").append(startTime).append(",").append(endTime).append(",")
				.append(method).append(",").append(status).append(",").append(count).append(",").append(start).append(",").append(",").append(data)
				.append(",").append(archive).append(",").append(hasAlert).append(",").append(checkAlert).append(")").toString()) ;

		// As in getActivityCount, method becomes the version argument for processes.
		if (!isProcess) return listNoProcessActivity(name,startTime,endTime,method,status,count,start,data) ;
		else return listProcessActivity(name,startTime,endTime,status,method,count,start,data,archive,hasAlert,checkAlert,context) ;
	}
	
}

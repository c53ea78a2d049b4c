package zenvizo.server.system.superviser;
import java.util.Enumeration;

import zenvizo.util.ClassVersion;

/**
 * Zenvizo Admin SessionBean.
 */
@ClassVersion(date={"15/12/2008","27/01/2009","27/02/2009"}, reason={
	  "Correction : the delete button didn't work if process wasn't 'output only'",
	  "Adding : parentheses in select request",
	  "Adding : test content before javatoXml in processMsg method"})
public class AdminEjb implements javax.ejb.SessionBean {
	transient javax.ejb.SessionContext sessionContext;
	boolean debug;
	transient zenvizo.convert.JavaXML j2x = new zenvizo.convert.JavaXML();

	// *************** JMS utilities ***************
	
	/** Check the user access rights */
	private void checkJmsAuth(String destination,int type) throws IllegalAccessException {
		try {
			// Get user & password
			zenvizo.server.deploy.runtime.User user = (zenvizo.server.deploy.runtime.User)sessionContext.getCallerPrincipal();
			String pass = zenvizo.transaction.TxContext.getPassword();

			// Check for user authorization
			zenvizo.server.Manager.getInstance().getFsBroker();
			zenvizo.jms.server.conf.DestinationDefinition dest = zenvizo.jms.server.FSBroker.getDestinationDefinition(destination);
			boolean b = zenvizo.server.Manager.getInstance().getFsBroker().checkPermission(type,user.getName(),pass,dest);
			if( !b )
				throw new IllegalAccessException("User '"+user.getName()+" ' is not allowed to access destination "+destination);
		}
		catch( IllegalAccessException e ) {
			throw e;
		}
		catch( Exception e ) {
			e.printStackTrace();
			throw new IllegalAccessException(e.toString());
		}
	}

	/** Return true if this JMS destination is output only */
	private boolean isOutputOnly(String name) {
	  try {
	    zenvizo.jms.server.conf.DestinationDefinition[] list = zenvizo.server.Manager.getInstance().getFsBroker().listDestinationDefinition();
	    for( int i=0 ; list!=null && i<list.length ; i++ ) {
	      if( name.equals(list[i].getName()) )
	        return list[i].getOutputOnly();
	    }
      return false;
    }
    catch( Exception e ) {
      e.printStackTrace();
      return false;
    }
	}

	// *************** Managment - Recovery ***************
	
	/** 
	 * Return number of records matching recovered records 
	 * @param	jndiName	module name
	 * @param	startTime	start time
	 * @param	endTime  	end time
	 * @param	method		method filter
	 */
	public int getRecoveryCount(String jndiName,long startTime,long endTime,String method) {
		if( debug )
			System.err.println("--> Admin.getRecoveryCount("+jndiName+","+startTime+")");

		// Connect to database
		java.sql.Connection conn = null;
		int nb = 0;
		try {
			// Read data from SQL
			if( zenvizo.server.Manager.getInstance().getLogger().getJdbcLog() == null )
				return 0;
			StringBuilder req = new StringBuilder("select count(*) from ");
			req.append(zenvizo.server.Manager.getInstance().getLogger().getJdbcLog().getLogTable());
			req.append("_DATA where RECOVERY = 0 and EVENT = 1");
			req.append(" and MODULE=?");
			// Bounds are exclusive and appended as numbers; zero or negative means no bound on
			// that side.
			if( startTime>0 )
				req.append(" and TIME > ").append(startTime);
			if( endTime>0 )
				req.append(" and TIME < ").append(endTime);
			// method is a prefix filter, e.g. "get" matches "get%".
			if( method!=null && method.length()>0 )
			  req.append(" and METHOD like ?");
				
			// Connect to DB
			conn = zenvizo.server.Manager.getInstance().getLogger().getJdbcLog().getConnection();
			java.sql.PreparedStatement stmt = conn.prepareStatement(fixSql(conn,req.toString()));
			int param = 1;
			stmt.setString(param++,jndiName);
			if( method!=null && method.length()>0 )
			  stmt.setString(param++,method+"%");
			java.sql.ResultSet rs = stmt.executeQuery();
			// On any failure the count read so far is returned, which is 0 unless the failure came
			// after reading.
			if( rs.next() )
				nb = rs.getInt(1);
			rs.close();
			stmt.close();
			return nb;
		}
		catch( Exception e ) {
			e.printStackTrace();
			return nb;
		}
		finally {
			// Closing is attempted even if conn is still null; the resulting exception is
			// swallowed.
			try { conn.close(); } catch( Exception e){;}
		}
	}
	
	/**
	 * List recovery records
	 * @param	jndiName	module name
	 * @param	startTime	start time
	 * @param	endTime  	end time
	 * @param	method		method filter
	 * @param	count		max record to read
	 * @param	start		first record index (from 0)
	 */
	public String[] listRecovery(String jndiName,long startTime,long endTime,String method,int count,int start) {
		if( debug )
			System.err.println("--> Admin.listRecovery("+jndiName+","+startTime+")");

		// Connect to database
		java.sql.Connection conn = null;
		StringBuilder sb = new StringBuilder();
		try {
			// Check for JDBC log
			if( zenvizo.server.Manager.getInstance().getLogger().getJdbcLog() == null )
				return null;

			// Read data from SQL
			conn = zenvizo.server.Manager.getInstance().getLogger().getJdbcLog().getConnection();
			StringBuilder req = new StringBuilder("select TIME,SEQUENCE,RECOVERY,METHOD,METHOD_ID from ");
			req.append(zenvizo.server.Manager.getInstance().getLogger().getJdbcLog().getLogTable());
			req.append("_DATA where RECOVERY = 0 and EVENT = 1");
			req.append(" and MODULE=?");
			if( startTime>0 )
				req.append(" and TIME > ").append(startTime);
			if( endTime>0 )
				req.append(" and TIME < ").append(endTime);
			if( method!=null && method.length()>0 )
			  req.append(" and METHOD like ?");
			java.sql.PreparedStatement stmt = conn.prepareStatement(fixSql(conn,req.toString()));
			int param = 1;
			stmt.setString(param++,jndiName);
			if( method!=null && method.length()>0 )
			  stmt.setString(param++,method+"%");
			java.sql.ResultSet rs = stmt.executeQuery();
			
			// idx counts rows skipped so far and rec counts rows kept. Rows are skipped until idx
			// reaches start, e.g. start=2, count=3 keeps rows 2, 3 and 4. Once one row is kept,
			// skipping stops.
			int idx=0,rec=0;
			while( true ) {
				if( !rs.next() )
					break;
				if( start!=idx && rec<=0 ) {
					if( rec==count )
						break;
					idx++;
					continue;
				}
				// Rows are joined with '\n' and fields with '\f', e.g. "1200\f7\f0\fsend".
				if( sb.length()>0 )
					sb.append('\n');
				sb.append(rs.getLong(1));
				sb.append('\f').append(rs.getLong(2));
				sb.append('\f').append(rs.getInt(3));
				sb.append('\f').append(rs.getString(4));
				rec++;
				if( rec==count )
					break;
				idx++;
			}
			rs.close();
			stmt.close();
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
		finally {
			try { conn.close(); } catch( Exception e){;}
		}
		// On error the rows built so far are still returned.
		return zenvizo.util.StringUtility.ToArray(sb.toString());
	}

	/** Read a java object from database */
	private Object[] readObject(String jndiName,long time,long sequence,boolean readRet) {
		java.sql.Connection conn = null;
		try {
			// Read data from SQL
			StringBuilder req = new StringBuilder("select DATA,REF,METHOD_ID,METHOD from ");
			req.append(zenvizo.server.Manager.getInstance().getLogger().getJdbcLog().getLogTable());
			req.append("_DATA where TIME = ? and SEQUENCE = ?");
				
			// Prepare execution data and return object requests
			conn = zenvizo.server.Manager.getInstance().getLogger().getJdbcLog().getConnection();
			java.sql.PreparedStatement ps = conn.prepareStatement(fixSql(conn,req.toString()));
			req = new StringBuilder("select ERROR");
			if( readRet )
			  req.append(",DATA");
			req.append(" from ");
			req.append(zenvizo.server.Manager.getInstance().getLogger().getJdbcLog().getLogTable());
			req.append("_DATA where EVENT=0 and METHOD_ID = ?");
			java.sql.PreparedStatement ps2 = conn.prepareStatement(fixSql(conn,req.toString()));
			
			// Read execution data
			ps.setLong(1,time);
			ps.setLong(2,sequence);
			java.sql.ResultSet rs = ps.executeQuery();
			
			byte[] buff=null,retBuff=null;
			String error=null,method=null;
			if( rs.next() ) {
				buff = rs.getBytes(1);
				String ref = rs.getString(2);
				String mid = rs.getString(3);
				method = rs.getString(4);
				
				// Read return object
				ps2.setString(1,mid);
				java.sql.ResultSet rs2 = ps2.executeQuery();
				if( rs2.next() ) {
					error = rs2.getString(1);
					if( readRet )
					  retBuff = rs2.getBytes(2);
				}
				rs2.close();
				
				// Check for unloaded data
				if( buff==null && ref!=null ) {
					// The first result set is closed before the same statement is executed again
					// with the referenced key.
					rs.close();
					int pos = ref.indexOf('-');
					long t = Long.parseLong(ref.substring(0,pos));
					long s = Long.parseLong(ref.substring(pos+1));
					ps.setLong(1,t);
					ps.setLong(2,s);
					rs = ps.executeQuery();
					if( rs.next() )
						buff = rs.getBytes(1);
				}
			}
			ps2.close();
			rs.close();
			ps.close();
			return new Object[]{ buff, error, retBuff, method };
		}
		catch( Exception e ) {
			e.printStackTrace();
			return null;
		}
		finally {
			try { conn.close(); } catch( Exception e){;}
		}
	}

	/** Return a method execution data */
	public String[] getExecutionData(String jndiName,long time,long sequence) {
		if( debug )
			System.err.println("--> AdminEjb.getExecutionData("+jndiName+","+time+","+sequence+")");

		try {
			// Check for JDBC log
			if( zenvizo.server.Manager.getInstance().getLogger().getJdbcLog() == null )
				return null;

			// Read data
			Object[] obj = readObject(jndiName,time,sequence,true);
      // Attachments alone are enough to build a result; null is returned only when there is
      // neither logged data nor attachments.
      String attachments = getAttachments(time,sequence);
      if( obj==null && attachments.length()==0 )
        return null;
      
			Object[] data=null,retdata=null;
			String error=null;
			if( obj!=null ) {
				// The module class loader is preferred, with the component loader as fallback, so
				// logged objects deserialize with the module's classes.
				ClassLoader cl = zenvizo.server.DelegateSrv.getClassLoader(jndiName);
				if( cl == null )
					cl = zenvizo.server.DelegateSrv.getComponentClassLoader(jndiName);
				Object datas = zenvizo.util.Serialization.getBufferedObject((byte[])obj[0],cl);
				if( obj[1] != null )
					error = (String) obj[1];
				
				// Parse debug data
				if( datas instanceof Object[] )
					data = (Object[])datas;
								
				// Read return object
				if( obj[2]!= null ) {
					Object retdatas = zenvizo.util.Serialization.getBufferedObject((byte[])obj[2],cl);
					if( retdatas instanceof Object[] )
						retdata = (Object[])retdatas;
					else {
						retdata = new Object[1];
						retdata[0] = retdatas;
					}
				}
			}
      
      // Compute debug informations
			zenvizo.record.cci.DomIndexedRecord execRecord =
				(zenvizo.record.cci.DomIndexedRecord)zenvizo.record.DelegateRec.createIndexedRecord();
			execRecord.createMetaData();
			execRecord.getMetaData().putProperty("generate-all","true");
			execRecord.getMetaData().putProperty("indent","false");
			execRecord.getMetaData().putProperty("xmlns","false");
			execRecord.getMetaData().putProperty("header","false");
			execRecord.getMetaData().putProperty("cdata-encoding","true");
			execRecord.setRecordName("execution-data");
			execRecord.setAttribute("name",jndiName);
			if( obj!=null )
				execRecord.setAttribute("method",(String)obj[3]);
			execRecord.setAttribute("date",""+time);
			
			// Add input parameters
			zenvizo.record.cci.DomIndexedRecord input =
				(zenvizo.record.cci.DomIndexedRecord)execRecord.addRecord("input");
			dataToXml(data,input,true,true);
					
			// Add output parameters
			if( retdata!=null ) {
				zenvizo.record.cci.DomIndexedRecord output =
				(zenvizo.record.cci.DomIndexedRecord)execRecord.addRecord("output");
				dataToXml(retdata,output,false,true);
			}
			
			// Add exception
			if( error!=null )
			  execRecord.setAttribute("error",error);
			
			// Add attachements
			if( attachments.length()>0 ) {
			  // Create attachements info
			  zenvizo.record.cci.DomRecord att = input.addRecord("attachments");
			  zenvizo.util.StringParser sp = new zenvizo.util.StringParser(attachments,"\n");
			  while( sp.hasMoreTokens() ) {
			    zenvizo.util.StringParser sp2 = new zenvizo.util.StringParser(sp.nextToken(),"\f");
			    String attName = sp2.nextToken();
			    String attMime = sp2.nextToken();
			    String attIdx = sp2.nextToken();
			    zenvizo.record.cci.DomData dd = (zenvizo.record.cci.DomData)att.addData("attachment");
	        dd.setAttribute("index",attIdx);
	        dd.setAttribute("name",attName);
	        dd.setAttribute("mime",attMime);
			  }
			}
			
			// Create XML string
			String xml = ((String)execRecord.assemble()).trim();
			return zenvizo.util.StringUtility.ToArray(xml);
		}
		catch( Exception e ) {
			e.printStackTrace();
			return null;
		}
	}

	/** Transforms data to XML */
	private zenvizo.record.cci.DomIndexedRecord dataToXml(Object[] data) {
	  return dataToXml(data,null);
	}

  /** Transforms data to XML */
  private zenvizo.record.cci.DomIndexedRecord dataToXml(Object[] data,String msgName) {
    zenvizo.record.cci.DomIndexedRecord dir = 
      (zenvizo.record.cci.DomIndexedRecord)zenvizo.record.DelegateRec.createIndexedRecord();
    dir.createMetaData();
    dir.getMetaData().putProperty("generate-all","true");
    dir.getMetaData().putProperty("indent","false");
    dir.getMetaData().putProperty("xmlns","false");
    dir.getMetaData().putProperty("header","false");
    dir.getMetaData().putProperty("cdata-encoding","true");
    dataToXml(data,dir,true,false,msgName);
    if( msgName != null ) {
      int pos = msgName.indexOf('.');
      if( pos != -1 )
        msgName = msgName.substring(0,pos);
      pos = msgName.indexOf(' ');
      if( pos != -1 )
        msgName = msgName.substring(pos+1);
      dir.setRecordName(msgName);
    }
    return dir;
  }

  /** Transforms data to XML */
  private void dataToXml(Object[] data,zenvizo.record.cci.DomIndexedRecord dir,boolean addLevel,boolean addType) {
    dataToXml(data,dir,addLevel,addType,null);
  }

  /** Transforms data to XML */
  private void dataToXml(Object[] data,zenvizo.record.cci.DomIndexedRecord dir,boolean addLevel,boolean addType,String msgName) {
		if( data == null )
			return;
		// A single JMS message is rendered by message type rather than as a plain object.
		if( data.length==1 && data[0] instanceof zenvizo.jms.FSMessage ) {
			msgToXml((zenvizo.jms.FSMessage)data[0],dir,addType);
		}
		else {
		  zenvizo.util.StringParser sp = null;
		  // Text after the first '.' in msgName gives comma-separated element names, e.g.
		  // "to,body". They are used in order in place of class names. Null entries and elements
		  // added without a level take no name, so names shift onto later elements.
		  if( msgName != null ) {
		    int pos = msgName.indexOf('.');
		    if( pos != -1 ) {
		      msgName = msgName.substring(pos+1);
		      sp = new zenvizo.util.StringParser(msgName,",");
		    }
		  }
			for( int i=0 ; i<data.length ; i++ ) {
				// A null entry still yields an empty element, so positions stay aligned with the
				// data array.
				if( data[i] == null ) {
					zenvizo.record.cci.DomData dd = (zenvizo.record.cci.DomData)dir.addData("");
					if( addType )
						dd.setAttribute("_javaType","null");
					dd.setValue("");
					continue;
				}
				// java.lang values are stored as simple values named by their simple class name,
				// e.g. java.lang.Integer becomes "Integer".
				if( data[i].getClass().isPrimitive() || data[i].getClass().getName().startsWith("java.lang.") ) {
					String n = data[i].getClass().getName();
					int dot = n.lastIndexOf('.');
					if( dot != -1 )
						n = n.substring(dot+1);
					if( sp!=null && sp.hasMoreTokens() )
					  n = sp.nextToken();
					zenvizo.record.cci.DomData dd = (zenvizo.record.cci.DomData)dir.addData(n);
					if( addType )
						dd.setAttribute("_javaType",data[i].getClass().getName());
					dd.setValue(data[i]);
					continue;
				}
				zenvizo.record.cci.DomMappedRecord dr = javaToXml(data[i]);
				// With addLevel the converted bean is wrapped in an element named after the class;
				// without it the bean's record is added directly.
				if( addLevel ) {
					String n = data[i].getClass().getName();
					int dot = n.lastIndexOf('.');
					if( dot != -1 )
						n = n.substring(dot+1);
          if( sp!=null && sp.hasMoreTokens() )
            n = sp.nextToken();
					zenvizo.record.cci.DomIndexedRecord par =
						(zenvizo.record.cci.DomIndexedRecord)dir.addRecord(n);
					if( addType )
						par.setAttribute("_javaType",data[i].getClass().getName());
					par.add(dr);
				}
				else
					dir.add(dr);
			}
		}
	}

	/** Convert JMS message */
	private void msgToXml(zenvizo.jms.FSMessage data,zenvizo.record.cci.DomIndexedRecord dir,boolean addType) {
		if( (Object)data instanceof zenvizo.jms.FSTextMessage ) {
			try {
				zenvizo.record.cci.DomData dd = (zenvizo.record.cci.DomData)dir.addData("text-message");
				Enumeration en = data.getPropertyNames();
				while( en.hasMoreElements() ) {
					String key = (String)en.nextElement();
					dd.setAttribute(key,data.getObjectProperty(key).toString());
				}
				dd.setValue(((zenvizo.jms.FSTextMessage)(Object)data).getText());
			}
			catch( javax.jms.JMSException ignore ) { ignore.printStackTrace(); }
		}
		else if( (Object)data instanceof zenvizo.jms.FSObjectMessage ) { // FSObjectMessage
			try {
				Object obj = ((zenvizo.jms.FSObjectMessage)(Object)data).getObject();
        // For MailMessage the properties go on the converted record itself, with no
        // "object-message" wrapper.
        if( obj instanceof zenvizo.jms.MailMessage ) {
          zenvizo.record.cci.DomMappedRecord dr = javaToXml(obj);
          dir.add(dr);
          Enumeration en = data.getPropertyNames();
          while( en.hasMoreElements() ) {
            String key = (String)en.nextElement();
            dr.setAttribute(key,data.getObjectProperty(key).toString());
          }
        }
        else if( obj.getClass().isPrimitive() || obj.getClass().getName().startsWith("java.lang.") ) {
					zenvizo.record.cci.DomData dd = (zenvizo.record.cci.DomData)dir.addData("object-message");
					if( addType )
						dd.setAttribute("_javaType",obj.getClass().getName());
					Enumeration en = data.getPropertyNames();
					while( en.hasMoreElements() ) {
						String key = (String)en.nextElement();
						dd.setAttribute(key,data.getObjectProperty(key).toString());
					}
					dd.setValue(obj);
				}
				else {
					zenvizo.record.cci.DomMappedRecord dr = javaToXml(obj);
					zenvizo.record.cci.DomIndexedRecord par = (zenvizo.record.cci.DomIndexedRecord)dir.addRecord("object-message");
					if( addType )
						par.setAttribute("_javaType",obj.getClass().getName());
					par.add(dr);
				}
			}
			catch( javax.jms.JMSException ignore ) { ignore.printStackTrace(); }
		}
		else if( (Object)data instanceof zenvizo.jms.FSBytesMessage ) {
			try {
				zenvizo.record.cci.DomData dd = (zenvizo.record.cci.DomData)dir.addData("bytes-message");
				Enumeration en = data.getPropertyNames();
				while( en.hasMoreElements() ) {
					String key = (String)en.nextElement();
					dd.setAttribute(key,data.getObjectProperty(key).toString());
				}
				// The bytes body is read as a single UTF string.
				dd.setValue(((zenvizo.jms.FSBytesMessage)(Object)data).readUTF());
			}
			catch( javax.jms.JMSException ignore ) { ignore.printStackTrace(); }
		}
		else if( (Object)data instanceof zenvizo.jms.FSMapMessage ) {
			try {
				zenvizo.record.cci.DomIndexedRecord par = (zenvizo.record.cci.DomIndexedRecord)dir.addRecord("map-message");
				Enumeration en = data.getPropertyNames();
				while( en.hasMoreElements() ) {
					String key = (String)en.nextElement();
					par.setAttribute(key,data.getObjectProperty(key).toString());
				}
				Enumeration enu = ((zenvizo.jms.FSMapMessage)(Object)data).getMapNames();
				while( enu.hasMoreElements() ) {
					String name = (String)enu.nextElement();
					Object value = ((zenvizo.jms.FSMapMessage)(Object)data).getObject(name);
					zenvizo.record.cci.DomData dd = (zenvizo.record.cci.DomData)par.addData(name);
					if( addType )
						dd.setAttribute("_javaType",value.getClass().getName());
					dd.setValue(value);
				}
			}
			catch( javax.jms.JMSException ignore ) { ignore.printStackTrace(); }
		}
		else if( (Object)data instanceof zenvizo.jms.FSStreamMessage ) {
			try {
				// Only properties are written; the stream body is not included.
				zenvizo.record.cci.DomData dd = (zenvizo.record.cci.DomData)dir.addData("stream-message");
				Enumeration en = data.getPropertyNames();
				while( en.hasMoreElements() ) {
					String key = (String)en.nextElement();
					dd.setAttribute(key,data.getObjectProperty(key).toString());
				}
			}
			catch( javax.jms.JMSException ignore ) { ignore.printStackTrace(); }
		}
	}
	
	/** Transform a JavaBean in XML string */
	private zenvizo.record.cci.DomMappedRecord javaToXml(Object o) {
    // Each converted class name is written to stderr whether or not debug is set.
    System.err.println("javaToXml "+o.getClass().getName());
    zenvizo.record.cci.DomMappedRecord dr =
      (zenvizo.record.cci.DomMappedRecord)zenvizo.record.DelegateRec.createMappedRecord();
    dr.createMetaData();
    dr.getMetaData().putProperty("generate-all","true");
    dr.getMetaData().putProperty("xmlns","false");
    dr.getMetaData().putProperty("header","false");
    dr.getMetaData().putProperty("cdata-encoding","true");
    // The bean is converted to an XML string, then parsed back so it can be attached as a record
    // node.
    String xml = (String)j2x.convert(o,null);
    dr.parse(xml);
    return dr;
	}
}

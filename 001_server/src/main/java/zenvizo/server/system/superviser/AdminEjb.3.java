package zenvizo.server.system.superviser;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import javax.ejb.SessionBean;
import zenvizo.convert.XMLJava;
import zenvizo.record.DelegateRec;
import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomRecord;
import zenvizo.server.DelegateSrv;
import zenvizo.server.Manager;
import zenvizo.util.ClassVersion;
import zenvizo.util.Serialization;
import zenvizo.util.StringUtility;

@ClassVersion(date={"15/12/2008","27/01/2009","27/02/2009"},reason={"Correction : the delete button didn't work if process wasn't 'output only'","Adding : parentheses in select request","Adding : test content before javatoXml in processMsg method"})
public class AdminEjb implements SessionBean {
	boolean debug;
	
	public void setExecutionData(String jndiName,long time,long sequence,String []content) {
		if (debug)
			System.err.println("--> AdminEjb.setExecutionData("+jndiName+","+time+","+sequence+")");
		String xmlData=StringUtility.ToString(content).trim();
		Connection conn=null;
		try {
			if (Manager.getInstance().getLogger().getJdbcLog()!=null) {
				Object []data=readObject(jndiName,time,sequence,false);
				if (data==null) {
					throw new IllegalArgumentException(jndiName+":"+time+":"+sequence+": ExecutionData not found" );
				}
				ClassLoader cl=DelegateSrv.getClassLoader(jndiName);
				if (cl==null) cl=DelegateSrv.getComponentClassLoader(jndiName);
				Object []datas=(Object[])Serialization.getBufferedObject((byte[])data[0],cl);
				DomIndexedRecord dir=DelegateRec.createIndexedRecord();
				dir.createMetaData();
				dir.parse(xmlData);
				// use the "input" record when the document has one
				for (int i=0;i<dir.size();i++) {
					DomElement de=(DomElement)dir.get(i);
					if (de instanceof DomIndexedRecord && "input".equals(((DomIndexedRecord)de).getRecordName())) {
						dir=(DomIndexedRecord)de;
						break;
					}
				}
				XMLJava xml2java=new XMLJava();
				for (int j=0;j<dir.size();j++) {
					DomElement de=(DomElement)dir.get(j);
					String type=de.getAttribute("_javaType");
					if (type==null) continue;
					if (type.startsWith("java.lang."))
						datas[j]=builLangObject(type.substring(10),(String)((DomData)de).getValue());
					else {
						Object newObj=cl.loadClass(type).newInstance();
						DomIndexedRecord ddr=(DomIndexedRecord)de;
						DomRecord dr=(DomRecord)ddr.get(0);
						dr.createMetaData();
						dr.getMetaData().putProperty("xmlns","false");
						dr.getMetaData().putProperty("header","false");
						dr.getMetaData().putProperty("cdata-encoding","true");
						String xml=(String)dr.assemble();
						datas[j]=xml2java.convert(xml,newObj);
					}
				}
				conn=Manager.getInstance().getLogger().getJdbcLog().getConnection();
				StringBuilder req=new StringBuilder("update ");
				req.append(Manager.getInstance().getLogger().getJdbcLog().getLogTable());
				req.append("_DATA set DATA=? where TIME = ? and SEQUENCE = ?");
				PreparedStatement ps = conn.prepareStatement(fixSql(conn,req.toString()));
				byte []buff=Serialization.getByteBuffer(datas);
				ps.setBytes(1,buff);
				ps.setLong(2,time);
				ps.setLong(3,sequence);
				ps.executeUpdate();
				ps.close();
			}
			
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			try { conn.close(); } catch(Exception e) {}
		}
		
	}
	
	private String getAttachments(long time,long sequence) {
		if (debug)
			System.err.println("--> AdminEjb.getAttachments("+time+","+sequence+")");
		Connection conn=null;
		StringBuilder sb=new StringBuilder();
		try {
			if (Manager.getInstance().getLogger().getJdbcLog()!=null) {
				conn=Manager.getInstance().getLogger().getJdbcLog().getConnection();
				java.sql.Statement stmt=conn.createStatement();
				StringBuilder req=new StringBuilder("select ATT_NAME,ATT_MIME,ATT_IDX from ");
				req.append(Manager.getInstance().getLogger().getJdbcLog().getLogTable());
				req.append("_DATA_ATTA where ATT_IDX>0");
				req.append(" and TIME=").append(time);
				req.append(" and SEQUENCE=").append(sequence);
				req.append(" order by ATT_IDX");
				ResultSet rs=stmt.executeQuery(fixSql(conn,req.toString()));
				while (rs.next()) {
					if (sb.length()>0) sb.append('\n');
					sb.append(rs.getString(1));
					sb.append('\f').append(rs.getString(2));
					sb.append('\f').append(rs.getInt(3));
				}
				rs.close();
				stmt.close();
			}
			else return null;
			
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			try { conn.close(); } catch(Exception e) {}
		}
		return sb.toString();
		
	}
	
	public String[] getAttachmentList(long time,long sequence) {
		return StringUtility.ToArray(getAttachments(time, sequence));
	}
	
}

package zenvizo.server.system.superviser;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.PrintWriter;
import java.rmi.NoSuchObjectException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import javax.ejb.SessionBean;
import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import zenvizo.jms.FSMessage;
import zenvizo.jms.MailMessage;
import zenvizo.license.client.LicenseClientImpl;
import zenvizo.process.NormalizedMessage;
import zenvizo.process.ProcessContext;
import zenvizo.process.ProcessEngine;
import zenvizo.process.Storage;
import zenvizo.record.DelegateRec;
import zenvizo.record.DomRecordImpl;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.record.cci.DomRecord;
import zenvizo.server.DelegateSrv;
import zenvizo.server.Manager;
import zenvizo.server.system.management.LocalZenvizoManagement;
import zenvizo.server.system.management.LocalZenvizoManagementHome;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.LogRecord;
import zenvizo.util.Serialization;
import zenvizo.util.StringParser;
import zenvizo.util.StringUtility;
import zenvizo.util.ZipUtility;

@ClassVersion(date={"15/12/2008","27/01/2009","27/02/2009"},
              reason={"Correction : the delete button didn't work if process wasn't 'output only'",
                      "Adding : parentheses in select request",
                      "Adding : test content before javatoXml in processMsg method"})
public class AdminEjb implements SessionBean {
	static String zenvizoBase=System.getProperty("zenvizo.base");
	transient InitialContext context;
	boolean debug;
	String processJndiName;
	String processName;
	String processSessId;
	transient LogRecord logRecord;
	transient PrintWriter logWriter;
	SimpleDateFormat archiveSdf=new SimpleDateFormat("yyyyMMddHHmm");
	
	int purgeHistory(String procName,long startTime,long endTime,int purge) {
		if (debug) System.err.println("--> Admin.purgeHistory("+procName+","+startTime+","+endTime+","+purge+")");
		int rep=0;
		Connection conn=null;
		try {
			FileOutputStream fos=null;
			File archive=null;
			long t0=System.currentTimeMillis(),t1=System.currentTimeMillis();
			if (purge==5) {
				StringBuilder sb=new StringBuilder(zenvizoBase);
				sb.append(File.separator).append("apps");
				File appsDir=new File(sb.toString());
				sb.append(File.separator).append(procName);
				sb.append(File.separator).append("META-INF");
				sb.append(File.separator).append("process.xml");
				checkInside(appsDir,new File(sb.toString()));
				String xml=new String(FileContent.getContent(sb.toString()));
				zenvizo.process.bpel.Process proc=new zenvizo.process.bpel.Process();
				proc.load(xml);
				String path;
				if (proc.getArchivePath()!=null) {
					path=StringUtility.parseSystemProperty(proc.getArchivePath());
				} else {
					StringBuilder ss=new StringBuilder(System.getProperty("zenvizo.base"));
					ss.append(File.separatorChar).append("backup");
					ss.append(File.separatorChar).append("process");
					path=ss.toString();
				}
				File dir=new File(path);
				if (!dir.exists()) dir.mkdirs();
				if (startTime!=0) t0=startTime;
				if (endTime!=0) t1=endTime;
				archive=new File(dir,procName+"-"+archiveSdf.format(new Date(t0))+"-"+archiveSdf.format(new Date(t1))+".sql");
				checkInside(dir,archive);
				fos=new FileOutputStream(archive);
			}
			conn=Manager.getInstance().getBpmConnection();
			StringBuilder req=new StringBuilder("select PROC_NAME,SESSID,HAS_CONTEXT,START_T from ZENVIZO_BPM_PROCESS");
			boolean where=false;
			if (procName.length()>0) { req.append(" where PROC_NAME=?"); where=true; }
			if (startTime>0) { req.append(where?" and ":" where "); req.append(" START_T > ").append(startTime); where=true; }
			if (endTime>0) { req.append(where?" and ":" where "); req.append(" END_T < ").append(endTime); where=true; }
			if (purge==1) { req.append(where?" and ":" where "); req.append(" STATE_ID=").append(1); where=true; }
			req.append(" order by START_T");
			PreparedStatement stmt = conn.prepareStatement(fixSql(conn,req.toString()));
			if (procName.length()>0) stmt.setString(1,procName);
			ResultSet rs = stmt.executeQuery();
		    PreparedStatement ps=conn.prepareStatement("select CONTEXT from ZENVIZO_BPM_CONTEXT where SESSID=?");
		    Storage storage=new Storage();
		    while (rs.next()) {
		    	String name=rs.getString(1);
		    	String sessId=rs.getString(2);
		    	String hasProc=rs.getString(3);
		    	long t=rs.getLong(4);
		    	if (t<t0) if (startTime==0) t0=t;
		    	if (purge==4) {
		    		storage.removeContext(name,sessId);
		    		rep++;
		    		continue;
		    	}
		    	boolean dopurge=false;
		    	if (purge==3 && "1".equals(hasProc)) {
		    		String jndiName=null;
		    		try {
		    			ps.setString(1,sessId);
		    			ResultSet rs2=ps.executeQuery();
		    			if (rs2.next()) {
		    				byte[] buff=rs2.getBytes(1);
		    				jndiName="ejb/"+Character.toLowerCase(name.charAt(0))+name.substring(1);
		    				ClassLoader cl=null;
		    				try {
		    					cl=Manager.getInstance().getRtServerObject(jndiName).getRtJar().getJar().getClassLoader();
		    				} catch (java.rmi.NoSuchObjectException nsoe) { if (cl==null) cl=DelegateSrv.getComponentClassLoader(jndiName); }
		    				try {
		    					ProcessEngine pe=(ProcessEngine)Serialization.getBufferedObject(buff,cl); 
		    				} catch (java.io.InvalidClassException ice) { dopurge=true; }
		    			}
		    		} catch (Exception e) { System.err.println(">>> jndiName="+jndiName); e.printStackTrace(); }
		    	} else dopurge=true;
		    	if (dopurge) {
		    		storage.removeProcess(name,sessId,fos);
		    		rep++;
		    	}
		    }
		    rs.close();
		    ps.close();
			stmt.close();
			if (fos!=null) {
				fos.flush();
				fos.close();
				if (startTime==0) {
					File f=new File(archive.getParentFile(),procName+"-"+archiveSdf.format(new Date(t0))+"-"+archiveSdf.format(new Date(t1))+".sql");
					checkInside(archive.getParentFile(),f);
					archive.renameTo(f);
					archive=f;
				}
				File zip=new File(archive.getParentFile(),archive.getName()+".gz");
				ZipUtility.Gzip(archive,zip);
				archive.delete();
			}
		} catch (Exception e) { e.printStackTrace(); } finally {
			try { conn.close(); } catch (Exception e) {}
		}
		return rep;
	}
	
	private static void checkInside(File base,File f) throws IOException {
		String b=base.getCanonicalPath();
		if (!b.endsWith(File.separator)) b=b+File.separator;
		if (!f.getCanonicalPath().startsWith(b)) throw new IllegalArgumentException(f.getPath());
	}
	
	private String getInfoServer() throws IllegalArgumentException {
		if (debug) System.err.println("--> Admin.getInfoServer()");
		StringBuilder sb=new StringBuilder();
		try {
			LocalZenvizoManagementHome home=(LocalZenvizoManagementHome)context.lookup("java:/comp/env/ejb/mgmt/LocalMEJB");
			LocalZenvizoManagement management=home.create();
			ObjectName root=new ObjectName("*:j2eeType=J2EEServer,*");
			Set names=management.queryNames(root,null);
			String jndiName="",category="";
			for (Iterator it=names.iterator();it.hasNext();) {
				ObjectName on=(ObjectName)it.next();
				MBeanInfo moi=management.getMBeanInfo(on);
				MBeanAttributeInfo[] atts=moi.getAttributes();
				String[] attNames=new String[atts.length];
				for (int i=0;i<atts.length;i++) attNames[i]=atts[i].getName();
				AttributeList lst=management.getAttributes(on,attNames);
				for (int i=0;i<lst.size();i++) {
					Attribute attribute=(Attribute)lst.get(i);
					String aname=attribute.getName();
					Object val=attribute.getValue();
					if ("deployedObjects".equals(aname)) continue;
					if ("logger".equals(aname)) continue;
					if ("name".equals(aname)) continue;
					if ("traceFile".equals(aname)) continue;
					if ("traceLevel".equals(aname)) continue;
					if ("stateManageable".equals(aname)) continue;
					if ("statisticsProvider".equals(aname)) continue;
					if ("eventProvider".equals(aname)) continue;
					if ("state".equals(aname)) continue;
					if ("failureReason".equals(aname)) continue;
					if ("resources".equals(aname)) continue;
					if (val==null) continue;
					if (val instanceof ObjectName[]) {
						ObjectName[] name=(ObjectName[])val;
						for (int j=0;j<name.length;j++) if (name[j]!=null) {
							if (sb.length()>0) sb.append('\n');
							if ("javaVMs".equals(aname)) sb.append(aname).append('\f').append(name[j].getKeyProperty("name")); else
							if ("accessPoints".equals(aname)) {
								String n=name[j].getKeyProperty("name");
								if ("rmi".equals(n)) {
									AttributeList lst2=management.getAttributes(name[j],new String[]{"url"});
									Attribute attr=(Attribute)lst2.get(0);
									sb.append("url").append('\f').append(attr.getValue());
								}
							} else
							sb.append(aname).append('\f').append(name[j].toString());
						}
					} else
					if (val instanceof ObjectName) {
						if (sb.length()>0) sb.append('\n');
						sb.append(aname).append('\f').append(val.toString());
					} else
					if ("licenseServer".equals(aname)) {
						jndiName=val.toString();
					} else
					if ("licenseCategory".equals(aname)) {
						category=val.toString();
					} else {
						if (sb.length()>0) sb.append('\n');
						sb.append(aname).append('\f').append(val.toString());
					}
				}
			}
			if (sb.length()>0) sb.append('\n');
			sb.append("zenvizoHome").append('\f').append(System.getProperty("zenvizo.home"));
			if (sb.length()>0) sb.append('\n');
			sb.append("jeefsHome").append('\f').append(System.getProperty("jeefs.home"));
			if (jndiName.length()>0) {
				LicenseClientImpl lci=new LicenseClientImpl(category,"_mgmt_license_",jndiName,false);
				lci.connect();
				String lic=lci.request(2000);
				if (sb.length()>0) sb.append('\n');
				sb.append("license").append('\f').append(lic);
			}
		} catch (Exception e) { e.printStackTrace(); }
		return sb.toString();
	}

	private void log(Exception x) {
	    if (debug) x.printStackTrace();
	    if (logRecord==null) {
	    	logRecord=LogRecord.newInstance();
	    	LogRecord.setUserBundle("zenvizo.server.LogResources");
	    }
	    if (logRecord.fill("error","manager.superviser")) { logRecord.setError(x); logWriter.print(logRecord); logWriter.flush(); }
	}

	private byte[] processMsg(String input,String inputAttachments,String output,String outputAttachments,String archive) {
		Connection conn=null;
		try {
			ClassLoader cl=null;
			try {
				cl=Manager.getInstance().getRtServerObject(processJndiName).getRtJar().getJar().getClassLoader();
			} catch (java.rmi.NoSuchObjectException nsoe) { if (cl==null) cl=DelegateSrv.getComponentClassLoader(processJndiName); }
			if (archive.length()==0) {
				conn=Manager.getInstance().getBpmConnection();
			} else conn=getArchiveConnection(archive);
		    StringBuilder req=new StringBuilder("select CONTEXT from ZENVIZO_BPM_CONTEXT");
		    req.append(" where SESSID=?");
			PreparedStatement stmt = conn.prepareStatement(fixSql(conn,req.toString()));
			stmt.setString(1,processSessId);
			ResultSet rs = stmt.executeQuery();
		    if (!rs.next()) { rs.close(); stmt.close(); return null; }
		    byte[] buff=rs.getBytes(1);
		    rs.close();
		    stmt.close();
		    ProcessEngine pe=(ProcessEngine)Serialization.getBufferedObject(buff,cl); 
			ProcessContext pc=pe.getProcessContext();
		    DomIndexedRecord dir=DelegateRec.createIndexedRecord();
		    dir.createMetaData();
		    dir.getMetaData().putProperty("generate-all","true");
		    dir.getMetaData().putProperty("indent","false");
		    dir.getMetaData().putProperty("xmlns","false");
		    dir.getMetaData().putProperty("noxml","false");
		    dir.getMetaData().putProperty("header","false");
		    dir.getMetaData().putProperty("cdata-encoding","true");
		    dir.setRecordName(processName);
		    dir.setAttribute("version",""+pc.getVersion());
		    if (pc.getStartTime()!=0) dir.setAttribute("start-time",""+pc.getStartTime());
		    if (pc.getEndTime()!=0) dir.setAttribute("end-time",""+pc.getEndTime());
		    if (input.length()>0) {
		    	dir.setAttribute("input-name",input.replace('>','+'));
		    	NormalizedMessage msg;
		    	if ((msg=pc.getMessage(input))!=null) {
		    		DomIndexedRecord par=(DomIndexedRecord)dir.addRecord("input");
		    		DomMappedRecord dmr=msg.getProperties();
		    		if (dmr!=null) par.add(dmr);
		    		Object content=msg.getContent();
		    		if (content instanceof DomRecord) par.add(content); else
		    		if (content instanceof MailMessage) {
		   				DomIndexedRecord mail=(DomIndexedRecord)par.addRecord("content");
		    			mail.parse(((MailMessage)content).toString());
		    		} else if (content instanceof Object[]) {
		    			DomIndexedRecord dr=dataToXml((Object[])content,msg.getName());
		    			dr.setRecordName("input");
		    			par.add(dr);
		    		} else if (content instanceof FSMessage) {
		    			Object[] o=new Object[1];
		    			o[0]=content;
		    			DomIndexedRecord dr=dataToXml(o);
		    			dr.setRecordName("input");
		    			par.add(dr);
		    		} else if (content!=null) {
		    			DomRecord dr=javaToXml(content);
		    			par.add(dr);
		    		}
		    	}
			}
		    if (inputAttachments.length()>0) {
		    	DomIndexedRecord par=(DomIndexedRecord)dir.addRecord("input-attachments");
		    	StringParser sp=new StringParser(inputAttachments,"\u0001");
		    	while (sp.hasMoreTokens()) {
		    		String attName=sp.nextToken();
		    		DomIndexedRecord att=(DomIndexedRecord)par.addRecord(attName);
		    		NormalizedMessage msg;
		    		if ((msg=pc.getMessage(attName))!=null) {
			    		DomMappedRecord dmr=msg.getProperties();
			    		if (dmr!=null) att.add(dmr);
			    		Object content=msg.getContent();
			    		if (content instanceof DomRecord) att.add(content); else
			    		if (content instanceof MailMessage) {
			    			DomIndexedRecord mail=(DomIndexedRecord)att.addRecord("content");
			    			mail.parse(((MailMessage)content).toString());
			    		} else if (content instanceof Object[]) {
			    			DomIndexedRecord dr=dataToXml((Object[])content);
			    			att.add(dr);
			    		} else {
			    			DomMappedRecord dr=javaToXml(content);
			    			att.add(dr);
			    		}
		    		}
		    	}
		    }
		    if (output.length()>0) {
		    	dir.setAttribute("output-name",output.replace('<','-'));
		    	NormalizedMessage msg;
		    	if ((msg=pc.getMessage(output))!=null) {
		    		DomIndexedRecord par=(DomIndexedRecord)dir.addRecord("output");
		    		DomMappedRecord dmr=msg.getProperties();
		    		if (dmr!=null) par.add(dmr);
		    		Object content=msg.getContent();
		    		if (content instanceof DomRecord) {
			    		DomIndexedRecord orig=DelegateRec.createIndexedRecord(DelegateRec.getRaw((DomRecord)content));
		    			orig.setMetaData(((DomRecord)content).getMetaData());
		    			par.add(orig);
		    		} else
		    		if (content instanceof MailMessage) {
		    			DomIndexedRecord mail=(DomIndexedRecord)par.addRecord("content");
		    			mail.parse(((MailMessage)content).toString());
		    		} else
		    		if (content instanceof Object[]) {
		    			DomIndexedRecord data=(DomIndexedRecord)par.addRecord("content");
		   				DomIndexedRecord dr=dataToXml((Object[])content);
		   				dr.setRecordName("output");
		   				data.add(dr);
		    		} else {
		    			DomIndexedRecord data=(DomIndexedRecord)par.addRecord("content");
		    			DomRecord dr=javaToXml(content);
		    			data.add(dr);
		    		}
		    	}
		    }
		    if (outputAttachments.length()>0) {
		    	DomIndexedRecord par=(DomIndexedRecord)dir.addRecord("output-attachments");
		    	StringParser sp=new StringParser(outputAttachments,"\u0001");
		    	while (sp.hasMoreTokens()) {
		    		String attName=sp.nextToken();
		    		DomIndexedRecord att=(DomIndexedRecord)par.addRecord(attName);
		    		NormalizedMessage msg;
		    		if ((msg=pc.getMessage(attName))!=null) {
			    		DomMappedRecord dmr=msg.getProperties();
			    		if (dmr!=null) att.add(dmr);
			    		Object content=msg.getContent();
			    		if (content instanceof DomRecord) att.add(content); else
			    		if (content instanceof MailMessage) {
			    			DomIndexedRecord mail=(DomIndexedRecord)att.addRecord("content");
			    			mail.parse(((MailMessage)content).toString());
			    		} else if (content instanceof Object[]) {
			    			DomIndexedRecord dr=dataToXml((Object[])content);
			    			att.add(dr);
			    		} else {
			    			DomMappedRecord dr=javaToXml(content);
			    			att.add(dr);
			    		}
		    		}
		    	}
			}
		    return ((String)dir.assemble()).getBytes();
		} catch (java.io.InvalidClassException ice) {
			if (ice.getMessage().indexOf("serialVersionUID")!=-1) throw new IllegalArgumentException(processName+"/"+processSessId+": out of date"); 
			throw new IllegalArgumentException(ice.getMessage()); 
		} catch (Exception e) { e.printStackTrace(); } finally {
			try { conn.close(); } catch (Exception e) { }
		}
		return null;
	}
	
	private byte[] processEmptyMsg(String msgName,String uri) {
		if (debug) System.err.println("--> processEmptyMsg("+msgName+")");
		try {
			ClassLoader cl=null; 
			try {
				cl=Manager.getInstance().getRtServerObject(processJndiName).getRtJar().getJar().getClassLoader();
			} catch (java.rmi.NoSuchObjectException nsoe) { if (cl==null) cl=DelegateSrv.getComponentClassLoader(processJndiName); }
			Object content=createMessageContent(uri,cl);
			if (debug) System.err.println("-> Content is "+content.getClass().getName());
			DomRecord data=null;
			if (content instanceof DomRecord) data=(DomRecord)content; else
			if (content instanceof MailMessage) {
				data=DelegateRec.createMappedRecord();
				data.parse(((MailMessage)content).toString());
			} else
			if (content instanceof Object[]) data=dataToXml((Object[])content,msgName); else
			if (content instanceof FSMessage) {
    			Object[] o=new Object[1];
    			o[0]=content;
    			data=dataToXml(o);
    		} else data=javaToXml(content);
			if (data.getMetaData()==null) data.createMetaData();
		    data.getMetaData().putProperty("generate-all","true");
			data.getMetaData().putProperty("indent","false");
			data.getMetaData().putProperty("xmlns","false");
		    data.getMetaData().putProperty("noxml","false");
		    data.getMetaData().putProperty("header","false");
		    data.getMetaData().putProperty("cdata-encoding","true");
		    data.clearValues();
		    String xml=((String)((DomRecordImpl)data).toXml()).trim();
		    if (debug) System.err.println("-> XML=["+xml+"]");
		    return xml.getBytes();
		} catch (Exception e) { e.printStackTrace(); }
		return null;
	}
}

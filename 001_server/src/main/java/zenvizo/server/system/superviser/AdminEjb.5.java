package zenvizo.server.system.superviser;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.rmi.Naming;
import java.rmi.NoSuchObjectException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.List;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;
import zenvizo.convert.XMLJava;
import zenvizo.jms.FSMessage;
import zenvizo.jms.MailMessage;
import zenvizo.process.BlobContainer;
import zenvizo.process.NormalizedMessage;
import zenvizo.process.ProcessContext;
import zenvizo.process.ProcessEngine;
import zenvizo.process.Storage;
import zenvizo.record.DelegateRec;
import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.record.cci.DomRecord;
import zenvizo.server.DelegateSrv;
import zenvizo.server.Manager;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.User;
import zenvizo.server.system.bpm.backer.TimerBacker;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.Serialization;
import zenvizo.util.StringParser;

@ClassVersion(date = { "15/12/2008", "27/01/2009", "27/02/2009" }, reason = { "Correction : the delete button didn't work if process wasn't 'output only'", "Adding : parentheses in select request", "Adding : test content before javatoXml in processMsg method" })
public class AdminEjb implements SessionBean {

	static String[] op = { "NOP", "READ", "WRITE" };
	
	static String zenvizoBase = System.getProperty("zenvizo.base");

	transient SessionContext sessionContext;

	boolean debug;

	transient OutputStream outputStream;	// when write transfer
	transient InputStream inputStream;	// when read transfer
	transient byte[] bigBuffer;
	transient byte[] readBuffer;
	transient int bufferIndex;

	int command;

	// for blob
	long timeAttachment;
	long sequenceAttachment;
	int indexAttachment;
	String transfertOperation;

	// for jms
	String jmsDestination;
	String jmsMsgName;
	String jmsFileName;
	String jmsAttachmentName;
	File attachmentFile;

	// for bpm
	String processJndiName;
	String processName;
	String processSessId;
	String processMessage;
	String processMessageFileName;

	public Object commitTransfert() throws IOException {
		if (debug) {
			System.err.println("--> AdminEjb.commitTransfert(" + op[command] + ")");
		}
		// command: 1 = READ, 2 = WRITE
		if (command == 1) {
			bigBuffer = null;
			bufferIndex = 0;
			readBuffer = null;
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ex) { }
				inputStream = null;
			}
			if (attachmentFile != null) {
				attachmentFile.delete();
				attachmentFile = null;
			}
		}
		else if (command == 2) {
			if ("attachment".equals(transfertOperation)) {
				Connection conn = null;
				try {
					conn = Manager.getInstance().getLogger().getJdbcLog().getConnection();
					StringBuilder req = new StringBuilder("update ");
					req.append(Manager.getInstance().getLogger().getJdbcLog().getLogTable());
					req.append("_DATA_ATTA set ATT_OBJ=?");
					req.append(" where TIME=? and SEQUENCE=? and ATT_IDX=?");
					PreparedStatement ps = conn.prepareStatement(fixSql(conn, req.toString()));
					ps.setBytes(1, ((ByteArrayOutputStream)outputStream).toByteArray());
					ps.setLong(2, timeAttachment);
					ps.setLong(3, sequenceAttachment);
					ps.setInt(4, indexAttachment);
					ps.executeUpdate();
					ps.close();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
				finally {
					try { conn.close(); } catch (Exception ignore) { }
				}
			}
			else if ("jmsFile".equals(transfertOperation)) {
				// save as a jms attachment file
				try {
					FileOutputStream fos = new FileOutputStream(jmsFileName);
					fos.write(((ByteArrayOutputStream)outputStream).toByteArray());
					fos.flush();
					fos.close();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			else if ("jmsAddAttachement".equals(transfertOperation)) {
				outputStream.flush();
				outputStream.close();
				try {
					File msg = new File(jmsFileName);
					byte[] buff = FileContent.getContent(msg);
					MailMessage mm = (MailMessage)Serialization.getBufferedObject(buff);
					StringBuilder sb = new StringBuilder(zenvizoBase);
					sb.append(File.separatorChar).append("var");
					sb.append(File.separatorChar).append("jeefsgw");
					File gatewayDir = new File(sb.toString());
					sb.append(File.separatorChar).append(jmsDestination);
					sb.append(File.separatorChar).append("attachments");
					File dir = new File(sb.toString());
					if (!isInsideFolder(gatewayDir, dir)) {
						throw new IOException("invalid destination: " + jmsDestination);
					}
					File att;
					if (mm.getAttachmentName() == null) {
						att = new File(dir, jmsMsgName + "_1-" + jmsAttachmentName);
					}
					else {
						int max = mm.getAttachmentName().length+1;
						att = new File(dir, jmsMsgName + "_" + max + "-" + jmsAttachmentName);
					}
					if (!isInsideFolder(dir, att)) {
						throw new IOException("invalid attachment name: " + jmsAttachmentName);
					}
					dir.mkdirs();
					FileUtility.CopyFile(attachmentFile, att);
					mm.addAttachment(jmsAttachmentName, att);
					buff = Serialization.getByteBuffer(mm);
					FileOutputStream fos = new FileOutputStream(msg);
					fos.write(buff);
					fos.flush();
					fos.close();
					return att.getAbsolutePath();
				}
				catch (Exception ex) {
					ex.printStackTrace();
					throw new IOException(ex.getMessage());
				}
				finally {
					// delete file anyway
					attachmentFile.delete();
					attachmentFile = null;
				}
			}
			else if ("jmsRemoveAttachement".equals(transfertOperation)) {
				try {
					File msg = new File(jmsFileName);
					byte[] buff = FileContent.getContent(msg);
					MailMessage mm = (MailMessage)Serialization.getBufferedObject(buff);
					mm.removeAttachment(jmsAttachmentName);
					buff = Serialization.getByteBuffer(mm);
					FileOutputStream fos = new FileOutputStream(msg);
					fos.write(buff);
					fos.flush();
					fos.close();
				}
				catch (Exception ex) {
					ex.printStackTrace();
					throw new IOException(ex.getMessage());
				}
			}
			else if ("msgContent".equals(transfertOperation) || "removeMsg".equals(transfertOperation)) {
				if (outputStream != null) {
					outputStream.flush();
					outputStream.close();
				}
				Connection conn = null;
				try {
					conn = Manager.getInstance().getBpmConnection();
					Storage storage = new Storage(conn);
					ClassLoader cl = null;
					try {
						cl = Manager.getInstance().getRtServerObject(processJndiName).getRtJar().getJar().getClassLoader();
					}
					catch (NoSuchObjectException nsoe) {
						if (cl == null) {
							cl = DelegateSrv.getComponentClassLoader(processJndiName);
						}
					}
					StringBuilder req = new StringBuilder("select CONTEXT from ZENVIZO_BPM_CONTEXT");
					req.append(" where SESSID=?");
					PreparedStatement stmt = conn.prepareStatement(fixSql(conn, req.toString()));
					stmt.setString(1, processSessId);
					ResultSet rs = stmt.executeQuery();
					if (!rs.next()) {
						rs.close();
						stmt.close();
						throw new IllegalArgumentException(processName + "#" + processSessId + ": no such process");
					}
					byte[] buff = rs.getBytes(1);
					rs.close();
					stmt.close();
	                ProcessEngine pe = (ProcessEngine)Serialization.getBufferedObject(buff, cl);
					ProcessContext pc = pe.getProcessContext();
					if ("msgContent".equals(transfertOperation)) {
						NormalizedMessage nm = pc.getMessage(processMessage);
						if (nm == null) {
							System.err.println("NormalizedMessage '" + processMessage + "' is null");
							nm = new NormalizedMessage(processMessage);
							DomMappedRecord attr = DelegateRec.createMappedRecord();
							attr.createMetaData();
							nm.setProperties(attr);
							BlobContainer bc = new BlobContainer(processName, processSessId, processMessage);
							nm.setContent(bc);
							pc.addMessage(nm);
						}
						try {
							DomMappedRecord attr = nm.getProperties();
							DomData dd = (DomData)attr.getFirst("size");
							if (dd == null) {
								dd = attr.addData("size");
							}
							dd.setValue("" + attachmentFile.length());
							dd = (DomData)attr.getFirst("messageTime");
							if (dd == null) {
								dd = attr.addData("messageTime");
							}
							dd.setValue("" + attachmentFile.lastModified());
						}
						catch (Exception ignore) { ignore.printStackTrace(); }
						Object content = nm.getContent();
						System.err.println("	content is " + (content == null ? "null" : content.getClass().getName()));
						if (content != null && content instanceof BlobContainer) {
							((BlobContainer)content).setModifiedTime(attachmentFile.lastModified());
							((BlobContainer)content).setSize(attachmentFile.length());
							if (processMessageFileName.endsWith(".tmp") && processMessageFileName.startsWith("att")) {
								((BlobContainer)content).setRemoteFile(processMessageFileName);
							}
							else {
								((BlobContainer)content).setRemoteFile(processMessageFileName);
							}
							User user = (User)sessionContext.getCallerPrincipal();
							((BlobContainer)content).setUser(user.getName());
						}
						storage.setBlob(processName, processSessId, processMessage, processMessageFileName, attachmentFile);
					}
					else {
						pc.removeMessage(processMessage);
					}
					storage.updateProcess(pe);
				}
				catch (InvalidClassException ice) {
					if (ice.getMessage().indexOf("serialVersionUID") != -1) {
						throw new IllegalArgumentException(processName + "/" + processSessId + ": out of date");
					}
					else {
						throw new IllegalArgumentException(ice.getMessage());
					}
				}
				catch (Exception ex) {
					if (debug) {
						ex.printStackTrace();
					}
					throw new IOException(ex.getMessage());
				}
				finally {
					if (attachmentFile != null) {
						attachmentFile.delete();
						attachmentFile = null;
					}
					try { conn.close(); } catch (Exception ignore) { }
				}
			}
			else if ("processMsg".equals(transfertOperation)) {
				Connection conn = null;
				try {
					byte[] buff = ((ByteArrayOutputStream)outputStream).toByteArray();
					String xml = new String(buff);
					if (debug) System.err.println("XML received=" + xml);
					DomMappedRecord dmr = DelegateRec.createMappedRecord();
					dmr.parse(xml);
					DomIndexedRecord dir = DelegateRec.createIndexedRecord(DelegateRec.getRaw(dmr));
					String msgName = dir.getAttribute("message-name");
					if (msgName.startsWith("+ ")) {
						msgName = "> " + msgName.substring(2);
					}
					else if (msgName.startsWith("- ")) {
						msgName = "< " + msgName.substring(2);
					}
					DomIndexedRecord d0 = (DomIndexedRecord)dir.get(0);
					if (d0.getRecordName() != null && d0.getRecordName().endsWith("-properties")) {
						if (dir.get(1) instanceof DomIndexedRecord) {
							dir = (DomIndexedRecord)dir.get(1);
						}
						else if (dir.get(1) instanceof DomData) {
							xml = (String)((DomData)dir.get(1)).getValue();
							dmr = DelegateRec.createMappedRecord();
							dmr.parse(xml);
							dir = DelegateRec.createIndexedRecord(DelegateRec.getRaw(dmr));
						}
					}
					else {
						dir = (DomIndexedRecord)dir.get(0);
					}
					dmr = DelegateRec.createMappedRecord(DelegateRec.getRaw(dir));
					dmr.createMetaData();
					dmr.getMetaData().putProperty("generate-all", "true");
					dmr.getMetaData().putProperty("indent", "true");
					xml = (String)dmr.assemble();
					if (debug) System.err.println("XML used=" + xml);
					
					ClassLoader cl = null;
					try {
						cl = Manager.getInstance().getRtServerObject(processJndiName).getRtJar().getJar().getClassLoader();
					}
					catch (NoSuchObjectException nsoe) {
						if (cl == null) {
							cl = DelegateSrv.getComponentClassLoader(processJndiName);
						}
					}
					conn = Manager.getInstance().getBpmConnection();
					StringBuilder req = new StringBuilder("select CONTEXT from ZENVIZO_BPM_CONTEXT");
					req.append(" where SESSID=?");
					PreparedStatement stmt = conn.prepareStatement(fixSql(conn, req.toString()));
					stmt.setString(1, processSessId);
					ResultSet rs = stmt.executeQuery();
					if (!rs.next()) {
						rs.close();
						stmt.close();
						throw new IllegalArgumentException(processName + "#" + processSessId + ": no such process");
					}
					buff = rs.getBytes(1);
					rs.close();
					stmt.close();
	                ProcessEngine pe = (ProcessEngine)Serialization.getBufferedObject(buff, cl);
					ProcessContext pc = pe.getProcessContext();
					if (debug) System.err.println("--> update NormalizedMessage [" + msgName + "]");
					NormalizedMessage msg;
					if ((msg=pc.getMessage(msgName)) != null) {
						Object content = msg.getContent();
						if (debug) {
							System.err.println("	content is " + (content == null ? "null" : content.getClass().getName()));
							if (content != null) {
								System.err.println(content);
							}
						}
						if (content instanceof DomRecord) {
							if (debug) System.err.println("	content is DomRecord");
							DomIndexedRecord orig;
							if (content instanceof DomIndexedRecord) {
								orig = (DomIndexedRecord)content;
							}
							else {
								orig = DelegateRec.createIndexedRecord(DelegateRec.getRaw((DomRecord)content));
								orig.setMetaData(((DomRecord)content).getMetaData());
							}
							System.err.println("-> dir " + (dir == null ? "is null" : "not null"));
							System.err.println("-> orig " + (orig == null ? "is null" : "not null"));
							copyFields(dir, orig);
						}
						else if (content instanceof MailMessage) {
							MailMessage mm = (MailMessage)content;
						}					
						else if (content instanceof Object[]) {
							Object[] datas = (Object[])content;
							dir = DelegateRec.createIndexedRecord(DelegateRec.getRaw(dmr));
							XMLJava xml2java = new XMLJava();
							for (int i=0; i<datas.length; i++) {
								if (debug) {
									if (datas[i] != null) {
										System.err.println("	datas[" + i + "]=[" + datas[i] + "] : " + datas[i].getClass().getName());
									}
									else {
										System.err.println("	datas[" + i + "]=null");
									}
								}
								DomElement de = (DomElement)dir.get(i);
								String type;
								if (datas[i] != null) {
									type = datas[i].getClass().getName();
								}
								else {
									type = de.getAttribute("_javaType");
								}
								if (debug) System.err.println("		type=" + type);
								if (type != null) {
									if (type.startsWith("java.lang.")) {
										if (debug) System.err.println("	de[" + i + "]=[" + ((DomData)de).getValue() + "]");
										datas[i] = builLangObject(type.substring(10),(String)((DomData)de).getValue());
									}
									else {
										Object newObj = cl.loadClass(type).newInstance();
										DomIndexedRecord ddr = (DomIndexedRecord)de;
										DomRecord dr = (DomRecord)ddr.get(0);
										dr.createMetaData();
										dr.getMetaData().putProperty("xmlns", "false");
										dr.getMetaData().putProperty("header", "false");
										dr.getMetaData().putProperty("cdata-encoding", "true");
										String x = (String)dr.assemble();
										datas[i] = xml2java.convert(x, newObj);
									}
								}
							}
						}
						else if (content instanceof FSMessage) {
							dir = DelegateRec.createIndexedRecord();
							msgToXml((FSMessage)content, dir, false);
							DelegateRec.createIndexedRecord(DelegateRec.getRaw(dmr));
						}
						else {
							XMLJava xml2java = new XMLJava();
							Object newObj = cl.loadClass(content.getClass().getName()).newInstance();
							String x = (String)dmr.assemble();
							newObj = xml2java.convert(x, content);
							msg.setContent(newObj);
						}
						Storage storage = new Storage(conn);
						storage.updateProcess(pe);
						if (debug) System.err.println("process updated");
					}
				}
				catch (InvalidClassException ice) {
					ice.printStackTrace();
					if (ice.getMessage().indexOf("serialVersionUID") != -1) {
						throw new IllegalArgumentException(processName + "/" + processSessId + ": out of date");
					}
					else {
						throw new IllegalArgumentException(ice.getMessage());
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
					throw new IOException(ex.getMessage());
				}
				finally {
					try { conn.close(); } catch (Exception ignore) { }
				}
			}
			else if ("processTimer".equals(transfertOperation) || "startProcess".equals(transfertOperation)) {
				EJBObject remote = null;
				try {
					new InitialContext();
					StringBuilder sb = new StringBuilder("rmi://localhost:");
					ConfigProperty[] cf = Manager.getInstance().getZenvizoServer().getJrmpServerConfig().getConfigProperty();
					Object port = ConfigProperty.getValue("portNumber", cf);
					sb.append(port).append("/");
					if (processJndiName.startsWith("ejb/"))
						sb.append(processJndiName.substring(4));
					else
						sb.append(processJndiName);
					Object obj = Naming.lookup(sb.toString());
					EJBHome home = (EJBHome)PortableRemoteObject.narrow(obj, EJBHome.class);
					Class hc = home.getClass();
					Method met = hc.getMethod("create", (Class[])null);
					remote = (EJBObject)met.invoke(home, (Object[])null);
					Class[] pars = { String.class };
					Object[] args = new Object[1];
					if ("processTimer".equals(transfertOperation))
						args[0] = processSessId;
					met = remote.getClass().getMethod("getTimers", pars);
					List list = (List)met.invoke(remote, args);
					String timers = new String(((ByteArrayOutputStream)outputStream).toByteArray());
					StringParser sp = new StringParser(timers, "\u0001");
					for (int i=0; i<list.size() && sp.hasMoreTokens(); i++) {
						String s = sp.nextToken();
						if (s.length() == 0)
							continue;
						StringParser sp2 = new StringParser(s, "\f");
						long period = Long.parseLong(sp2.nextToken());
						long until = Long.parseLong(sp2.nextToken());
						long end = Long.parseLong(sp2.nextToken());
						TimerBacker tb = (TimerBacker)list.get(i);
						if (tb.getTimedActivityState() == 0) {
							tb.setPeriod(period); 
							tb.setUntil(new Date(until));
						}
						else if (tb.getTimedActivityState() == 1) {
							tb.setEnd(new Date(end));
						}
					}
					Object ret;
					if ("processTimer".equals(transfertOperation)) {
						pars = new Class[] { String.class, List.class };
						args = new Object[2];
						args[0] = processSessId;
						args[1] = list;
						met = remote.getClass().getMethod("setTimers", pars);
						ret = (Boolean)met.invoke(remote, args);
					}
					else {
						pars = new Class[] { String.class, String.class, List.class };
						args = new Object[3];
						User user = (User)sessionContext.getCallerPrincipal();
						args[0] = user.getName();
						args[2] = list;
						met = remote.getClass().getMethod("startWork", pars);
						ret = (String)met.invoke(remote, args);
					}
					if (debug) System.err.println("	" + transfertOperation + " returns [" + ret + "]");
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
				finally {
					try { remote.remove(); } catch (Exception ignore) { }
				}
			}
			if (outputStream != null) {
				outputStream = null;
			}
		}
		command = 0;
		return null;
	}

	private static boolean isInsideFolder(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

}

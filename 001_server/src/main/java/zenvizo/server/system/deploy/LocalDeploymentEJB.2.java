package zenvizo.server.system.deploy;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import javax.ejb.SessionBean;
import zenvizo.convert.XMLJava;
import zenvizo.server.Manager;
import zenvizo.server.deploy.Application;
import zenvizo.server.deploy.Module;
import zenvizo.server.deploy.runtime.DeployedObject;
import zenvizo.server.deploy.runtime.EnterpriseApplication;
import zenvizo.server.deploy.runtime.ZenvizoEa;
import zenvizo.server.deploy.runtime.ZenvizoRa;
import zenvizo.server.deploy.runtime.RtEjb;
import zenvizo.server.deploy.runtime.RtEjbJar;
import zenvizo.server.deploy.runtime.RtEjbRef;
import zenvizo.server.deploy.runtime.RtMessageDriven;
import zenvizo.server.deploy.runtime.RtResourceEnvRef;
import zenvizo.server.deploy.runtime.RtResourceRef;
import zenvizo.server.deploy.runtime.RtServerObject;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.JarUtility;

/** Session Bean of the server.
* Specifically, this bean will deploy/undeploy different component according to parameters: ears, ras, etc.
*/
public class LocalDeploymentEJB implements SessionBean,DeploymentOperation
	{
		/**
		 * This stays -1 until a command is set. endCommand ignores every value other than 0 to 3.
		 */
		private int command = -1;
		private DeployedObject deployedObject;
		/**
		 * zenvizoBase comes from the zenvizo.base system property, and every temp and lib path is
		 * built from it. It must be set before createRar or the list methods run.
		 */
		String depot,zenvizoBase = System.getProperty("zenvizo.base"),tmpDir;
		boolean debug = false;
		transient FileOutputStream output;
		transient FileInputStream input;
		transient Manager manager;
		boolean inTransaction;

		private void createRar(String name,String root,String dest)throws IOException
			{
			if(debug) System.err.println("==> DeploymentEJB.createRar("+name+","+root+","+dest+")");
			//check whether this module is a zenvizo resourceAdaptor
				String jraName = root + "/META-INF/zenvizo-ra.xml";
				File raf = new File(jraName.replace('/',File.separatorChar));
				// Without zenvizo-ra.xml the directory is archived as is, with no temp copy.
				if(!raf.exists() || !raf.isFile())
				{
					//build a rar file as EJB specs
					archiveDir(root,dest);
					return;
				}
				byte buff[] = FileContent.getContent(raf);
				ZenvizoRa jra = (ZenvizoRa) (new XMLJava()).convert(buff,new ZenvizoRa());
				StringBuffer sb = new StringBuffer(zenvizoBase.replace(File.separatorChar, '/'));
				if (!sb.toString().endsWith("/"))
					sb.append("/");
				sb.append("tmp/" + name);
				// A hex timestamp keeps parallel builds of the same name apart. For example,
				// "myra" at 1700000000000 ms gives "tmp/myra-18bcfe56800/".
				sb.append("-" + Long.toHexString(System.currentTimeMillis()));
				sb.append("/");
				String tmpDir = sb.toString();
				File tmp = new File(tmpDir.replace('/',File.separatorChar));
				// This clears whatever already sits at the temp path, whether a file or a
				// directory.
				if(tmp.exists() && tmp.isFile()){ tmp.delete(); }
				else if(tmp.exists() && tmp.isDirectory()){FileUtility.RemoveDirectory(tmp,true);}
				tmp.mkdirs();
				//copy root to tmpDir without fld file
				ArrayList src = new ArrayList();
				listFileOnly(root,src);
				for(int i=0;i<src.size();i++)
				{
					String s = (String) src.get(i);
					// .fld files are left out of the copy and therefore out of the rar.
					if(s.endsWith(".fld"))continue;
					// This works because listFileOnly returns paths that start with root.
					// Stripping root plus one separator leaves the relative path.
					String d = s.substring(root.length());
					if (d.startsWith(File.separator))
						d = d.substring(File.separator.length());
					d = tmpDir + d;
					File des = new File(d.replace('/',File.separatorChar));
					File parent = des.getParentFile();
					if (!parent.exists())
						parent.mkdirs();
					FileUtility.CopyFile(s,d);
				}
				//build jar from rt connectors
				for(int i=0;jra.getRtConnector()!=null && i<jra.getRtConnector().length;i++)
				{
					// Each connector with a "repository" property has its subdirectory replaced by
					// "<repository>.jar" in the temp tree before archiving.
					String rep = (String) jra.getRtConnector()[i].getConfigPropertyValue("repository");
					if(rep != null && rep.length() > 0)
					{
						String n,dir=tmpDir+rep;
						n = dir + ".jar";
						ArrayList fileList = new ArrayList();
						listFileOnly(dir.replace('/',File.separatorChar),fileList);
						JarUtility.CreateJar(n.replace('/',File.separatorChar),fileList,tmpDir);
						FileUtility.RemoveDirectory(new File(dir.replace('/',File.separatorChar)),true);
					}
				}
				//jar the directory
				archiveDir(tmpDir,dest);
				//cleaning tmp dir
				FileUtility.RemoveDirectory(new File(tmpDir.replace('/',File.separatorChar)),true);
			}

		private void createWebService(String name,String root,String dest)throws IOException
			{
				//build a jar
				if(debug) System.err.println("==> DeploymentEJB.createWebService("+name+","+root+","+dest+")");
				root = root.replace('/',File.separatorChar);
				dest = dest.replace('/',File.separatorChar);
				ArrayList fileList = new ArrayList();
				listFileOnly(root,fileList);
				File rt = new File(root);
				JarUtility.CreateJar(dest,fileList,rt.getParent());
			}

		private void createLibrary(String name,String root,String dest)throws IOException
			{
				//copy library jar
				if(debug) System.err.println("==> DeploymentEJB.createLibrary("+name+","+root+","+dest+")");
				try
				{
					FileUtility.CopyFile(root,dest);
				}
				catch(Exception e)
				{
					if(debug) e.printStackTrace();
				}
			}

		private void listLibrary(String where,String dest)throws IOException
			{
				//Put libraries jar file names in a temp txt dest file
				if(debug) System.err.println("==> DeploymentEJB.listLibrary("+where+","+dest+")");
				// This writes one jar name per line. A missing lib directory yields an empty file.
				PrintWriter out = new PrintWriter(new FileOutputStream(dest));
				File dir = new File(zenvizoBase + File.separator + where + File.separator + "lib");
				File list[] = dir.listFiles();
				for(int i=0;list!=null && i<list.length;i++)
					if(list[i].isFile() && list[i].getName().endsWith(".jar")) out.println(list[i].getName());
				out.close();
			}

		private void createClasses(String name,String dir,String dest)throws IOException
			{
				//build a jar from directory
				if(debug) System.err.println("==> DeploymentEJB.createClasses("+name+","+dir+","+dest+")");
				try
				{
					dir = dir.replace('/',File.separatorChar);
					dest = dest.replace('/',File.separatorChar);
					ArrayList fileList = new ArrayList();
					listFileOnly(dir,fileList);
					File fd = new File(dir);
					JarUtility.CreateJar(dest,fileList,fd.getParent());
				}
				catch(Exception e)
				{
					if(debug) e.printStackTrace();
				}
			}

		private void listClasses(String where,String dest)throws IOException
			{
				//Put class directory names in a temp txt dest file
				if(debug) System.err.println("==> DeploymentEJB.listClasses("+where+","+dest+")");
				PrintWriter out = new PrintWriter(new FileOutputStream(dest));
				File dir = new File(zenvizoBase + File.separator + where + File.separator + "classes");
				File list[] = dir.listFiles();
				for(int i=0;list!=null && i<list.length;i++)
					if(list[i].isDirectory() && !list[i].getName().equals("META-INF"))
						out.println(list[i].getName());
				out.close();
			}

		private void archiveDir(String dir,String dest)throws IOException
			{
				if(debug) System.err.println("==> DeploymentEJB.archiveDir("+dir+","+dest+")");
				//publish the content of a directory in a jar file.
				dir = dir.replace('/',File.separatorChar);
				dest = dest.replace('/',File.separatorChar);
				ArrayList fileList = new ArrayList();
				listFileOnly(dir,fileList);
				ArrayList l = new ArrayList();
				for(int i=0;i<fileList.size();i++)
				{
					File f = new File((String)fileList.get(i));
					// zenvizo-*.jar files are never put into the archive.
					if(f.getName().startsWith("zenvizo-") && f.getName().endsWith(".jar")) continue;
					l.add(fileList.get(i));
				}
				JarUtility.CreateJar(dest,l,dir);
			}

		private void listFileOnly(String dir,ArrayList l)
			{
				// listFileOnly recurses and collects files only, so empty directories are lost. A
				// missing directory adds nothing.
				File files[] = (new File(dir)).listFiles();
				// The trailing separator is removed so built paths never contain a doubled
				// separator.
				if(dir.endsWith(File.separator)){dir = dir.substring(0,dir.length()-1);}
				for(int i=0;files!=null && i<files.length;i++)
				{
					String s = dir+File.separator+files[i].getName();
					if(files[i].isDirectory()){listFileOnly(s,l);}
					else l.add(s);
				}
			}

		public String[] checkApplication()throws IllegalArgumentException,RemoteException,IOException
			{
				if(debug) System.err.println("==> DeploymentEJB.checkApplication: on DeployedObject "+deployedObject.toString()+" at depot "+depot);
				// The upload stream is closed first so the depot file is complete before it is
				// exploded.
				if(output != null){output.flush();output.close();}
				File depotFile = new File(depot);
				// The temp directory is named after the depot file and overwrites the field that
				// getApplicationEis reads.
				tmpDir = zenvizoBase + File.separator + "tmp" + File.separator + depotFile.getName();
				JarUtility.ExplodeJar(depot,tmpDir);
				//get the application.xml
				String s = tmpDir + "/META-INF/application.xml";
				File app = new File(s.replace('/',File.separatorChar));
				if(app.exists() && app.isFile())
				{
					byte buff[] = FileContent.getContent(app);
					Application application = (Application) (new XMLJava()).convert(buff,new Application());
					Module module[] = application.getModule();
					for(int i=0;module!=null && i<module.length;i++)
					{
						if((s=module[i].getConnector())!=null)
						{
							int pos;
							// This strips the extension, so "myra.rar" becomes directory "myra".
							// With pos>0 a name starting with a dot is kept whole.
							if((pos=s.indexOf('.'))>0)s=s.substring(0,pos);
							File jarFile = new File(tmpDir + "/" + module[i].getConnector());
							String dir = tmpDir + "/" + s;
							// Connector entries from application.xml are only exploded when both
							// the archive and its target directory resolve within tmpDir. Any
							// entry that resolves elsewhere is skipped without being reported as
							// an error.
							if(!isInside(tmpDir,jarFile) || !isInside(tmpDir,new File(dir.replace('/',File.separatorChar))))
							{
								if(debug) System.err.println("\tconnector module "+module[i].getConnector()+" is outside of "+tmpDir);
								continue;
							}
							JarUtility.ExplodeJar(jarFile.getAbsolutePath(),dir,false);
							jarFile.delete();
						}
					}
					//get zenvizo-ea.xml
					String jeaf = tmpDir + "/META-INF/zenvizo-ea.xml";
					jeaf=jeaf.replace('/',File.separatorChar);
					String xmlJea = (new String(FileContent.getContent(jeaf)));
					ZenvizoEa jea = (ZenvizoEa) (new XMLJava()).convert(xmlJea,new ZenvizoEa()); 
					EnterpriseApplication ea[] = jea.getEnterpriseApplication();
					// An archive describing a business process skips all checks and returns null,
					// which callers see as "no errors".
					if (jea.getBusinessProcess()!=null)
						return null;
					// This is a fallback for a zenvizo-ea.xml whose root is a single
					// EnterpriseApplication rather than a ZenvizoEa wrapper.
					if(ea==null)
					{
						if(debug) System.err.println("\tea not found - try EnterpriseApplication");
						ea=new EnterpriseApplication[1];
						ea[0]=(EnterpriseApplication) (new XMLJava()).convert(xmlJea,new EnterpriseApplication());
						jea.setEnterpriseApplication(ea);
					}
					if(ea==null || ea.length==0)
					{
						FileUtility.RemoveDirectory(tmpDir);
						if(debug) System.err.println("\tea not found in "+tmpDir);
						return null;
					}
					//for each EJB
					ArrayList<String> error = new ArrayList<String>();
					for(int i=0;i<ea.length;i++)
					{
						RtEjbJar ejbJar[] = ea[i].getRtEjbJar();
						for(int j=0;ejbJar!=null && j<ejbJar.length;j++)
						{
							//check auto enabled component
							if(ejbJar[j].getAutoEnable() == false)continue;
							//for message driven beans
							RtMessageDriven md[] = ejbJar[j].getRtMessageDriven();
							for(int aa=0;md!=null && aa<md.length;aa++)
							{
								//check connectionFactory
								if(md[aa].getConnectionFactory()==null)
								{
									if(md[aa].getResourceAdapter()==null)
										error.add(ejbJar[j].getName()+"/"+md[aa].getJndiName()+" has no ConnectionFactory nor ResourceAdapter defined");
									else
									{
										// A resource adapter is accepted if the manager already
										// knows it or if a connector packaged in this same archive
										// defines it.
										if(checkRA(md[aa].getResourceAdapter()) == false && getApplicationEis(md[aa].getResourceAdapter(),application) == false)
											error.add(ejbJar[j].getName()+"/"+md[aa].getJndiName()+" : ResourceAdapter "+md[aa].getResourceAdapter()+" not defined");
									}
								}
								else
								{
									if(md[aa].getDestination()==null)
										error.add(ejbJar[j].getName()+"/"+md[aa].getJndiName()+" has no Destination defined");
									else
									{
										if(checkJms(md[aa].getConnectionFactory()) == false)
											error.add(ejbJar[j].getName()+"/"+md[aa].getJndiName()+" : ConnectionFactory "+md[aa].getConnectionFactory()+" not defined");
										else if(checkJms(md[aa].getDestination()) == false)
											error.add(ejbJar[j].getName()+"/"+md[aa].getJndiName()+" : Destination "+md[aa].getDestination()+" not defined");
									}
								}
								String tab[];
								//check if all resources are defined
								if((tab=checkResources(md[aa],application,ea)) != null)for(int ii=0;ii<tab.length;ii++)error.add(ejbJar[j].getName()+"/"+md[aa].getJndiName()+" : "+tab[ii]);
							}
							//for sessions beans
							RtEjb bn[] = ejbJar[j].getRtEjb();
							for(int aa=0;bn!=null && aa<bn.length;aa++)
							{
								String tab[];
								//check if all resources are defined
								if((tab=checkResources(bn[aa],application,ea)) != null)for(int ii=0;ii<tab.length;ii++)error.add(ejbJar[j].getName()+"/"+bn[aa].getJndiName()+" : "+tab[ii]);
							}
						}
					}
					// In debug mode the exploded tree is kept when errors were found, so it can be
					// inspected.
					if(debug)
					{
						System.err.println("==> tmpDir="+tmpDir);
						if(error.size()==0)FileUtility.RemoveDirectory(tmpDir);
					}
					else FileUtility.RemoveDirectory(tmpDir);
					// Null means every check passed. Otherwise it returns one message per missing
					// resource.
					return (error.size()==0)?null:(String[]) error.toArray(new String[error.size()]);
				}	
				else
				{
					FileUtility.RemoveDirectory(tmpDir);
					if(debug) System.err.println("\tapplication.xml not found in "+tmpDir);
					return null;
				}
			}

		private String[] checkResources(RtServerObject so,Application application,EnterpriseApplication ea[])
			{
				if(debug) System.err.println("==> DeploymentEJB.checkResources");
				ArrayList<String> l = new ArrayList<String>();
				//check jdbc,eis and jms resources
				RtResourceRef rtResourceRef[] = so.getRtResourceRef();
				if(rtResourceRef!=null)
					for(int i=0;i<rtResourceRef.length;i++)
					{
						// The prefix of the reference name selects which registry is searched.
						// References with any other prefix are not checked.
						if(rtResourceRef[i].getResRefName().startsWith("jms/"))
						{
							if(rtResourceRef[i].getJndiName()==null || rtResourceRef[i].getJndiName().length()==0)
								l.add(rtResourceRef[i].getResRefName()+" : JndiName not defined");
							else if(checkJms(rtResourceRef[i].getJndiName()) == false)
								l.add(rtResourceRef[i].getJndiName()+": jms not defined");
						}
						else if(rtResourceRef[i].getResRefName().startsWith("jdbc/"))
						{
							if(rtResourceRef[i].getJndiName()==null || rtResourceRef[i].getJndiName().length()==0)
								l.add(rtResourceRef[i].getResRefName()+" : JndiName not defined");
							else if(checkJdbc(rtResourceRef[i].getJndiName()) == false)
								l.add(rtResourceRef[i].getJndiName()+": jdbc not defined");
						}
						else if(rtResourceRef[i].getResRefName().startsWith("eis/"))
						{
							if(rtResourceRef[i].getJndiName()==null || rtResourceRef[i].getJndiName().length()==0)
								l.add(rtResourceRef[i].getResRefName()+" : JndiName not defined");
							else if(checkRA(rtResourceRef[i].getJndiName()) == false && getApplicationEis(rtResourceRef[i].getJndiName(),application) == false)
								l.add(rtResourceRef[i].getJndiName()+": eis not defined");
						}
					}
				RtResourceEnvRef rtResourceEnvRef[] = so.getRtResourceEnvRef();
				if(rtResourceEnvRef!=null)
					for(int i=0;i<rtResourceEnvRef.length;i++)
					{
						// Only jms/ environment references are checked. An empty JNDI name is not
						// reported separately here.
						if(rtResourceEnvRef[i].getResourceEnvRefName().startsWith("jms/"))
						{
							if(checkJms(rtResourceEnvRef[i].getJndiName()) == false)l.add(rtResourceEnvRef[i].getJndiName()+": jms not defined");
						}
					}
				RtEjbRef rtEjbRef[] = so.getRtEjbRef();
				if(rtEjbRef!=null)
					for(int i=0;i<rtEjbRef.length;i++)
					{
						if(rtEjbRef[i].getJndiName()==null || rtEjbRef[i].getJndiName().length()==0)
							l.add(rtEjbRef[i].getEjbRefName()+" : JndiName not defined");
						else if(checkEjb(rtEjbRef[i].getJndiName())==false && getApplicationEjb(rtEjbRef[i].getJndiName(),ea)==false)
							l.add(rtEjbRef[i].getJndiName()+": ejb not defined");
					}
				return (l.size()==0)?null:(String[]) l.toArray(new String[l.size()]);
			}

		/**
		 * Both paths are made canonical, so ".." segments and links are resolved before comparing.
		 * The base gets a trailing separator so that base "/x/tmp/ab" does not count
		 * "/x/tmp/abc/f" as inside it.
		 */
		private boolean isInside(String base,File f)throws IOException
			{
				String b = new File(base).getCanonicalPath();
				String p = f.getCanonicalPath();
				return p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
			}

		private boolean checkRA(String jndiName)
			{
				boolean found=false;
				Iterator it = manager.connectorsKeys();
				while(it.hasNext()){String s = (String)it.next();if(jndiName.equals(s)){found=true;break;}}
				if(debug) System.err.println("\tDeploymentEJB.checkRA("+jndiName+") = "+found);
				return found;
			}

		private boolean checkEjb(String jndiName)
			{
				boolean found=false;
				Iterator it = manager.serverObjectsKeys();
				while(it.hasNext()){String s = (String)it.next();if(jndiName.equals(s)){found=true;break;}}
				if(debug) System.err.println("\tDeploymentEJB.checkEjb("+jndiName+") = "+found);
				return found;
			}

		private boolean checkJdbc(String jndiName)
			{
				boolean found=false;
				Iterator it = manager.dataSourcesKeys();
				while(it.hasNext()){String s = (String)it.next();if(jndiName.equals(s)){found=true;break;}}
				if(debug) System.err.println("\tDeploymentEJB.checkJdbc("+jndiName+") = "+found);
				return found;
			}

		private boolean checkJms(String jndiName)
			{
				boolean found=false;
				Iterator it = manager.jmsResourcesKeys();
				while(it.hasNext()){String s = (String)it.next();if(jndiName.equals(s)){found=true;break;}}
				if(debug) System.err.println("\tDeploymentEJB.checkJms("+jndiName+") = "+found);
				return found;
			}

		private boolean getApplicationEjb(String jndiName, EnterpriseApplication[] ea)
			{
				boolean found=false;
				// The labeled break leaves all three loops at the first bean whose JNDI name
				// matches.
				l1:
				for(int i=0;i<ea.length;i++)
					if(ea[i].getRtEjbJar() != null)
						for(int j=0;j<ea[i].getRtEjbJar().length;j++)
							if(ea[i].getRtEjbJar()[j].getRtEjb() != null)
								for(int k=0;k<ea[i].getRtEjbJar()[j].getRtEjb().length;k++)
									if(jndiName.equals(ea[i].getRtEjbJar()[j].getRtEjb()[k].getJndiName()))
									{found=true;break l1;}
				if(debug) System.err.println("\tDeploymentEJB.getApplicationEjb("+jndiName+") = "+found);
				return found;
			}

		private boolean getApplicationEis(String jndiName,Application application)
			{
				boolean found=false;
				Module module[] = application.getModule();
				for(int i=0;i<module.length;i++)
				{
					String s;
					if((s=module[i].getConnector())!=null)
					{
						int pos;
						if((pos=s.indexOf('.'))>0)s=s.substring(0,pos);
						try
						{
							// This relies on tmpDir set by checkApplication and on the connector
							// modules already exploded there. Called any other way, it finds
							// nothing.
							String jras = tmpDir + "/" + s + "/META-INF/zenvizo-ra.xml";
							if(!isInside(tmpDir,new File(jras.replace('/',File.separatorChar)))) continue;
							byte buff[] = FileContent.getContent(jras.replace('/',File.separatorChar));
							ZenvizoRa jra = (ZenvizoRa) (new XMLJava()).convert(buff,new ZenvizoRa());
							if(jra.getRtConnector(jndiName)!=null){found=true;break;}
						}
						catch(Exception e){}
					}
				}
				if(debug) System.err.println("\tDeploymentEJB.getApplicationEis("+jndiName+") = "+found);
				return found;
			}

		public void endCommand(String cmd)throws IllegalArgumentException,RemoteException,IOException
			{
				if(debug) System.err.println("==> DeploymentEJB.endCommand: '"+cmd+"' on DeployedObject "+deployedObject.toString()+" at depot "+depot);
				switch(command)
				{
					case 0:
						input.close();
						break;
					case 1:
					case 2:
						if(output != null){output.flush();output.close();output=null;}
						if(!"commit".equals(cmd) && !"commitProcess".equals(cmd))
						{
							File tmp = new File(depot);
							// On anything other than a commit, the ".old" copy is renamed back
							// over the depot file, if one exists.
							File old = new File(tmp.getParentFile(),tmp.getName()+".old");
							if(old.exists()) old.renameTo(tmp);
						}
						else
						{
							if(!"library".equals(deployedObject.getType()) && !"slibrary".equals(deployedObject.getType()))
							{
								// In a transaction the deployment is only recorded. The return
								// skips the type dispatch below.
								if(inTransaction) {addTransaction(depot,deployedObject);return;}
								else//for modules in direct access
								{
									if(debug) System.err.println("\tendCommand: backupJar("+deployedObject.getPath()+","+depot+")");
									// The current deployment is backed up before preDeploy and
									// before its directory is removed. If preDeploy throws, the
									// old directory is still in place.
									backupJar(deployedObject.getPath());
									//before deploying a new application
									//we must check it
									preDeploy("commitProcess".equals(cmd));
									try
									{
										File oldfile = new File(deployedObject.getPath());
										FileUtility.RemoveDirectory(oldfile);
									}
									catch(Exception ie){}
									JarUtility.ExplodeJar(depot,deployedObject.getPath());
								}
							}
							// Library types skip the explode step above and go straight to their
							// deploy method.
							if("application".equals(deployedObject.getType()))deployApplication();
							else if("resourceAdapter".equals(deployedObject.getType()))deployConnector(null);
							else if("webservice".equals(deployedObject.getType()))deployWebService();
							else if("library".equals(deployedObject.getType()))deployLibrary("common");
							else if("slibrary".equals(deployedObject.getType()))deployLibrary("shared");
							else if("classes".equals(deployedObject.getType()))deployClasses();
							else if("sclasses".equals(deployedObject.getType())){deployClasses();}
						}
						break;
					case 3:
						if("commit".equals(cmd) || "commitProcess".equals(cmd))
						{
							if("application".equals(deployedObject.getType()))undeployApplication();
							else if("resourceAdapter".equals(deployedObject.getType()))undeployConnector();
							else if("webservice".equals(deployedObject.getType()))undeployWebService();
							else if("library".equals(deployedObject.getType()))undeployLibrary();
							File tmp = new File(deployedObject.getPath());
							// The deployed directory and the depot file are removed only when the
							// deployed path exists.
							if(tmp.exists())
							{
								//remove the deployed directory, then the depot file
								FileUtility.RemoveDirectory(tmp);
								tmp = new File(depot);
								tmp.delete();
							}
						}
						break;
				}
			}

	}

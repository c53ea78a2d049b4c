package zenvizo.server.system.deploy;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import javax.ejb.SessionBean;
import javax.jms.JMSException;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;
import zenvizo.convert.XMLJava;
import zenvizo.jms.gw.GatewayDefinition;
import zenvizo.jms.gw.HttpEndpointDefinition;
import zenvizo.jms.gw.HttpGwUtil;
import zenvizo.jms.server.conf.JmsServer;
import zenvizo.jms.server.conf.QueueDefinition;
import zenvizo.server.Manager;
import zenvizo.server.deploy.runtime.JdbcResource;
import zenvizo.server.deploy.runtime.JdbcSource;
import zenvizo.server.deploy.runtime.JdbcXaResource;
import zenvizo.server.deploy.runtime.Jms;
import zenvizo.server.deploy.runtime.JmsDestination;
import zenvizo.server.deploy.runtime.Resources;
import zenvizo.server.deploy.runtime.ServiceResource;
import zenvizo.server.system.management.LocalZenvizoManagement;
import zenvizo.server.system.management.LocalZenvizoManagementHome;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;

/**
 * Session bean that applies deployment changes: invokes lifecycle operations on J2EE applications,
 * and adds or removes an application's JeeFS queues, gateways and server resources.
 */
public class LocalDeploymentEJB implements SessionBean, DeploymentOperation {

	/**
	 * Read once per instance; an unset property makes every derived path start with "null".
	 */
	String zenvizoBase = System.getProperty("zenvizo.base");
	boolean debug = false;

	/**
	 * Excluded from serialization of the bean instance.
	 */
	transient Manager manager;
	transient Context ctx;

	/**
	 * Finds the named application in the J2EE management tree and
	 * invokes the given operation on it.
	 * @param appName Name of the application
	 * @param operation Operation to invoke on the application
	 * @return true if the operation was successfully performed
	 */
	private boolean manageApplication(String appName, String operation)
	{
		if (debug) System.err.println("==> DeploymentEJB.manageApplication("+appName+","+operation+")");
		try
		{
			// This local context shadows the field ctx.
			Context ctx = new InitialContext();
			LocalZenvizoManagementHome home = (LocalZenvizoManagementHome)
			ctx.lookup("java:/comp/env/ejb/mgmt/LocalMEJB");
			LocalZenvizoManagement management = home.create();
			Set names = management.queryNames(
			new ObjectName("*:j2eeType=J2EEApplication,*"), null);
			Iterator it = names.iterator();
			while (it.hasNext())
			{
				ObjectName n = (ObjectName)it.next();
				// The name key may carry a path; only the part after the last '/' is compared, so
				// "apps/shop" matches appName "shop".
				String s =  n.getKeyProperty("name");
				int slash = s.lastIndexOf('/');
				if (slash != -1) s = s.substring(slash+1);
				if (s.equals(appName))
				{
					if (debug) System.err.println("\t-> invoke("+n+","+operation+")");
					// Only the first matching application is invoked, with no parameters and no
					// signature.
					management.invoke(n, operation, null, null);
					return true;
				}
			}
			if (debug)
			{
				System.err.println("\tapplication "+appName+" not found in:");
				Iterator gr = names.iterator();
				while (gr.hasNext())
				{
					ObjectName n = (ObjectName)gr.next();
					String s = n.getKeyProperty("name");
					System.err.println("\t\t["+s+"]");
				}
			}
		}
		catch (Throwable t)
		{
			if (debug) t.printStackTrace();
		}
		return false;
	}

	/**
	 * Adds or removes the JMS queues and gateways of a JeeFS file whose names start with the process prefix.
	 * Gateways are stopped before being removed.
	 * @param op "add" to add the queues and gateways, anything else removes them
	 * @param jeefsFileName Full path of the JeeFS file, or null for the server's conf/jeefs.xml
	 * @param process Name of the zenvizo process whose queues and gateways are managed
	 */
	private void manageJeefs(String op, String jeefsFileName, String process)
	throws Exception
	{
		if (debug) System.err.println("==> DeploymentEJB.manageJeefs("+op+","+jeefsFileName+","+process+")");

		String pn = process;
		// drop a trailing "_xxx" suffix from the process name
		int underscore = pn.lastIndexOf('_');
		// Strips a three-character suffix after the last underscore. Example: "billing_v01" has
		// length 11 and its underscore at 7 = 11 - 4, so it becomes "billing". An underscore at
		// index 0 or anywhere else leaves the name as is.
		if (underscore>0 && underscore==pn.length()-4)
			pn = pn.substring(0, pn.length() - 4);

		// The trailing underscore makes the prefix match "billing_in" but not "billingx", so
		// processes whose names merely start alike are not touched.
		pn+="_";
		
		if (jeefsFileName==null) jeefsFileName = zenvizoBase+"/conf/jeefs.xml";
		
		// Path separators are converted for the platform, and the bytes are decoded with the
		// default charset.
		String xmlJeefs = new String(FileContent.getContent(jeefsFileName.replace('/',File.separatorChar)));
		JmsServer jeefs = (JmsServer)FileUtility.FromXml(xmlJeefs, new JmsServer());
		
		QueueDefinition [] queue = jeefs.getQueueDefinition();
		GatewayDefinition [] gw = jeefs.getGatewayDefinition();

		// On remove, every matching gateway is stopped in this separate pass before any queue or
		// gateway definition is removed in the passes below. Stop failures are ignored so removal
		// goes on.
		for (int i=0; gw!=null && i<gw.length; i++)
		{
			if (gw[i].getName().startsWith(pn))
			{
				if ("remove".equals(op))
				{
					try
					{
						if (debug) System.err.println("\t-> stop GW "+gw[i].getName());
						manager.getFsBroker().stopGateway(gw[i].getName());
					}
					catch(JMSException jex)
					{
						if (debug) jex.printStackTrace();
					}
				}
			}
		}

		for (int i=0; queue!=null && i<queue.length; i++)
		{
			if (queue[i].getName().startsWith(pn))
			{
				if ("add".equals(op))
				{
					try
					{
						// An existing destination definition is left untouched; add never replaces
						// one.
						if (manager.getFsBroker().getDestinationDefinition(queue[i].getName())==null)
						{
							if (debug) System.err.println("\t-> add DD "+queue[i].getName());
							manager.getFsBroker().addDestinationDefinition(queue[i]);
						}
					}
					catch (IllegalArgumentException iax)
					{
						if (debug) System.err.println(iax.toString());
					}
					catch(JMSException jex)
					{
						if (debug) jex.printStackTrace();
					}
				}
				else
				{
					try
					{
						if (debug) System.err.println("\t-> remove DD "+queue[i].getName());
						manager.getFsBroker().removeDestinationDefinition(queue[i].getName());
					}
					catch(JMSException jex)
					{
						if (debug) jex.printStackTrace();
					}
				}
			}
		}

		for (int i=0; gw!=null && i<gw.length; i++)
		{
			if (gw[i].getName().startsWith(pn))
			{
				// here : rebuild the http endpoint list
				if (gw[i].getReadFrom() instanceof HttpEndpointDefinition)
				{
					ArrayList<GatewayDefinition> l = HttpGwUtil.getHttpEndpoint();
					boolean found = false;
					// if already in the list replace or remove it, else add it
					for (int j=0; j<l.size();j++)
					{
						if (gw[i].getName().equals(l.get(j).getName()))
						{
							if ("add".equals(op))
							{
								l.set(j, gw[i]);
							}
							else
							{
								// Removing at j is safe only because the loop breaks right after.
								l.remove(j);
							}
							found = true;
							break;
						}
					}
					if ("add".equals(op) && !found)
					{
						if (debug) System.err.println("\t-> add GW "+gw[i].getName());
						l.add(gw[i]);
					}
					HttpGwUtil.setHttpEndpoint(l);
				}
				else if ("add".equals(op))
				{
					try
					{
						if (debug) System.err.println("\t-> add GW "+gw[i].getName());
						manager.getFsBroker().addGatewayDefinition(gw[i]);
					}
					catch(JMSException jex)
					{
						if (debug) jex.printStackTrace();
					}
				}
				else
				{
					try
					{
						if (debug) System.err.println("\t-> remove GW "+gw[i].getName());
						manager.getFsBroker().removeGatewayDefinition(gw[i].getName());
					}
					catch(JMSException jex)
					{
						if (debug) jex.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Updates the JMS queues and gateways contained in the JeeFS specified file.
	 * @param jeefsFileName Name of the JeeFS file used to update the server definitions.
	 */
	private void manageJeefs(String jeefsFileName)
	throws Exception
	{
		if (debug) System.err.println("==> DeploymentEJB.manageJeefs("+jeefsFileName+")");

		// Unlike the filtered overload, every queue and gateway in the file is applied, with no
		// process prefix and no default file.
		String xmlJeefs = new String(FileContent.getContent(jeefsFileName.replace('/',File.separatorChar)));
		JmsServer jeefs = (JmsServer)FileUtility.FromXml(xmlJeefs, new JmsServer());

		QueueDefinition [] queue = jeefs.getQueueDefinition();
		for (int i=0; queue!=null && i<queue.length; i++)
		{
			try
			{
				if (manager.getFsBroker().getDestinationDefinition(queue[i].getName())==null)
				{
					if (debug) System.err.println("\t-> add DD "+queue[i].getName());
					manager.getFsBroker().addDestinationDefinition(queue[i]);
				}
			}
			catch (IllegalArgumentException iax)
			{
				if (debug) System.err.println(iax.toString());
			}
			catch(JMSException jex)
			{
				if (debug) jex.printStackTrace();
			}
		}

		GatewayDefinition [] gw = jeefs.getGatewayDefinition();
		for (int i=0; gw!=null && i<gw.length; i++)
		{
			try
			{
				// here : rebuild the http endpoint list
				if (gw[i].getReadFrom() instanceof HttpEndpointDefinition)
				{
					ArrayList<GatewayDefinition> l = HttpGwUtil.getHttpEndpoint();
					boolean found = false;
					// if already in the list replace it, else add it
					for (int j=0; j<l.size();j++)
					{
						if (gw[i].getName().equals(l.get(j).getName()))
						{
							l.set(j, gw[i]);
							found = true;
							break;
						}
					}
					
					if (!found)
					{
						if (debug) System.err.println("\t-> add GW "+gw[i].getName());
						l.add(gw[i]);
					}
					HttpGwUtil.setHttpEndpoint(l);
				}
				else
				{
					GatewayDefinition old = null;
					// A non-HTTP gateway that already exists is not replaced, whereas HTTP
					// endpoints are overwritten by name.
					if ((old=manager.getFsBroker().getGatewayDefinition(gw[i].getName()))==null)
					{
						if (debug) System.err.println("\t-> add GW "+gw[i].getName());
						manager.getFsBroker().addGatewayDefinition(gw[i]);
					}
				}
			}
			catch(Exception ex)
			{
				if (debug) ex.printStackTrace();
			}
		}
	}

	/**
	 * Merges the JDBC, XA, service and JMS resources of the supplied resource definition file
	 * into the server's resources.xml, or removes the process's JeeFS destinations from it.
	 */
	private void manageResources(String op, File resourceFileName, String appName)
	throws Exception
	{
		if (debug) System.err.println("==> DeploymentEJB.manageResources("+op+","+resourceFileName+","+appName+")");

		// Create a list of JeeFS and JMS resources to be added
		// Add them in the list of resources defined at server level

		boolean doSave = false;
		Resources newRes = null;
		JmsDestination newQueue[] = null;
		ArrayList<JmsDestination> destList = new ArrayList<JmsDestination>();
		if (resourceFileName!=null && "add".equals(op))
		{
			String xml = new String(FileContent.getContent(resourceFileName));
			newRes = (Resources)new XMLJava().convert(xml, new Resources());
			// JeeFS destinations from the new file go into destList first, ahead of any existing
			// ones kept below.
			if (newRes!=null && newRes.getJms("JeeFS")!=null) newQueue = newRes.getJms("JeeFS").getJmsDestination();
			if (newQueue!=null)
			{
				for (int i=0;i<newQueue.length;i++)
				{
					destList.add(newQueue[i]);
					if (debug) System.err.println("\tdestination ["+newQueue[i].getName()+"] added");
				}
			}
		}

		String path = zenvizoBase+"/conf/resources.xml";
		String xmlRes = new String(FileContent.getContent(path.replace('/',File.separatorChar)));
		Resources orig = (Resources)new XMLJava().convert(xmlRes, new Resources());
		JmsDestination queue[] = null;
		if (orig.getJms("JeeFS")!=null) queue = orig.getJms("JeeFS").getJmsDestination();

		// Remove app's JeeFS queues from resources.xml
		if ("remove".equals(op))
		{
			if (queue!=null)
			{
				// Example: appName "Billing" gives the prefix "jms/billing_"; only destinations
				// with that exact lower-case prefix are dropped.
				String pq = "jms/"+appName.toLowerCase()+"_"; // jms destinations are in lower case
				for (int i=0;i<queue.length;i++)
				{
					if (!queue[i].getName().startsWith(pq)) destList.add(queue[i]);
					else if (debug) System.err.println("\tdestination ["+queue[i].getName()+"] removed");
				}
				// if there is a difference, build a new list
				if (destList.size()!=queue.length)
				{
					queue = destList.toArray(new JmsDestination[destList.size()]);
					orig.getJms("JeeFS").setJmsDestination(queue);
					doSave = true;
				}
			}
		}
		else if ("add".equals(op))
		{
			// Add new queues without duplicating existing ones

			int nbq = (queue==null?0:queue.length);
			// New destinations are already at the front of destList. An existing one is appended
			// only if no new one has its name, so the new definition wins and no name appears
			// twice.
			for (int i=0; queue!=null && i<queue.length; i++)
			{
				boolean found = false;
				for (int k=0; k<destList.size();k++)
				{
					if (queue[i].getName().equals(destList.get(k).getName()))
					{
						found = true;
						break;
					}
				}
				if (!found)
				{
					if (debug) System.err.println("\tdestination ["+queue[i].getName()+"] kept");
					destList.add(queue[i]);
				}
				else if (debug) System.err.println("\tdestination ["+queue[i].getName()+"] removed");
			}

			// Only a change in count marks the JeeFS list for saving. Example: 3 existing and 2
			// new destinations with one shared name give 2 + 2 = 4 entries, so the list is
			// replaced; equal counts leave it as loaded.
			if (nbq!=destList.size())
			{
				queue = destList.toArray(new JmsDestination[destList.size()]);
				orig.getJms("JeeFS").setJmsDestination(queue);
				doSave = true;
			}

			
			// Add JDBC driver resources if they do not already exist
			// Or add datasources defined in existing driver element
			JdbcResource [] newJdbcRes = newRes.getJdbcResource();
			JdbcResource [] origJdbcRes = orig.getJdbcResource();
			if (newJdbcRes != null)
			{
				// add all jdbc resources
				if (origJdbcRes == null)
				{
					if (debug) System.err.println("\tJdbcResource ("+newJdbcRes.length+") added");
					orig.setJdbcResource(newJdbcRes);
					doSave = true;
				}
				
				// search 
				else for (int i=0;i<newJdbcRes.length;i++)
				{
					boolean foundDriver = false;
					for (int j=0;j<origJdbcRes.length;j++)
					{
						// JDBC resources are matched by driver string, and sources within a driver
						// by JNDI name.
						if (newJdbcRes[i].getDriver().equals(origJdbcRes[j].getDriver()))
						{
							JdbcSource newjs[] = newJdbcRes[i].getJdbcSource();
							if (newjs!=null)
							{
								JdbcSource origjs[] = origJdbcRes[j].getJdbcSource();
								if (origjs==null)
								{
									origJdbcRes[j].setJdbcSource(newjs);
									doSave=true;
								}
								else
								{
									boolean foundJdbc = false;
									for (int k=0;k<newjs.length;k++)
									{
										foundJdbc = false;
										for (int m=0;m<origjs.length;m++)
										{
											// the repository datasource is never replaced
											if (newjs[k].getJndiName().equals(origjs[m].getJndiName())
													&& !"jdbc/repository".equals(origjs[m].getJndiName()))
											{
												// The replaced source keeps the module id already
												// recorded in resources.xml; the new file's module
												// id is discarded.
												String moduleId = origjs[m].getModuleId();
												origjs[m] = newjs[k];
												origjs[m].setModuleId(moduleId);
												foundJdbc = true;
												doSave=true;
												if (debug) System.err.println("\tJdbcSource ["+origjs[m].getJndiName()+"] changed");
												break;
											}
										}
										if (!foundJdbc)
										{
											if (debug) System.err.println("\tJdbcSource ["+newjs[k].getJndiName()+"] added");
											JdbcSource[] tmp = new JdbcSource[origjs.length+1];
											System.arraycopy(origjs, 0, tmp, 0, origjs.length);
											tmp[origjs.length] = newjs[k];
											origJdbcRes[j].setJdbcSource(tmp);
											// origjs is rebound so later new sources are compared
											// against the grown array; a repeated JNDI name in the
											// new file replaces the entry just added.
											origjs = tmp;
											doSave = true;
										}
									}
								}
								foundDriver = true;
								break;
							}
						}
					}
					if (!foundDriver)
					{
						if (debug) System.err.println("\tJdbcResource ["+newJdbcRes[i].getDriver()+"] added");
						JdbcResource [] tmp = new JdbcResource[origJdbcRes.length+1];
						System.arraycopy(origJdbcRes,0,tmp,0,origJdbcRes.length);
						tmp[origJdbcRes.length] = newJdbcRes[i];
						orig.setJdbcResource(tmp);
						// Rebinding makes a driver appended for one new resource visible to the
						// matching of the later ones.
						origJdbcRes = tmp;
						doSave = true;
					}
				}
			}
			JdbcXaResource newJdbcXaRes[] = newRes.getJdbcXaResource();
			JdbcXaResource origJdbcXaRes[] = orig.getJdbcXaResource();
			if (newJdbcXaRes != null)
			{
				// add all jdbcxa resources
				if (origJdbcXaRes == null)
				{
					orig.setJdbcXaResource(newJdbcXaRes);
					doSave = true;
				}
				
				// search 
				else for (int i=0;i<newJdbcXaRes.length;i++)
				{
					boolean foundDriver = false;
					for (int j=0;j<origJdbcXaRes.length;j++)
					{
						// XA resources are matched by driver name, and unlike plain JDBC sources
						// no JNDI name is exempt from replacement.
						if (newJdbcXaRes[i].getDriverName().equals(origJdbcXaRes[j].getDriverName()))
						{
							JdbcSource newjs[] = newJdbcXaRes[i].getJdbcSource();
							if (newjs!=null)
							{
								JdbcSource origjs[] = origJdbcXaRes[j].getJdbcSource();
								if (origjs==null)
								{
									origJdbcXaRes[j].setJdbcSource(newjs);
									doSave=true;
								}
								else
								{
									boolean foundJdbc = false;
									for (int k=0;k<newjs.length;k++)
									{
										foundJdbc = false;
										for (int m=0;m<origjs.length;m++)
										{
											if (newjs[k].getJndiName().equals(origjs[m].getJndiName()))
											{
												String moduleId = origjs[m].getModuleId();
												origjs[m] = newjs[k];
												origjs[m].setModuleId(moduleId);
												foundJdbc = true;
												doSave=true;
												if (debug) System.err.println("\tXA JdbcSource ["+origjs[m].getJndiName()+"] changed");
												break;
											}
										}
										if (!foundJdbc)
										{
											if (debug) System.err.println("\tXA JdbcSource ["+newjs[k].getJndiName()+"] added");
											JdbcSource[] tmp = new JdbcSource[origjs.length+1];
											System.arraycopy(origjs, 0, tmp, 0, origjs.length);
											tmp[origjs.length] = newjs[k];
											origJdbcXaRes[j].setJdbcSource(tmp);
											origjs = tmp;
											doSave = true;
										}
									}
								}
								foundDriver = true;
								break;
							}
						}
					}
					if (!foundDriver)
					{
						JdbcXaResource [] tmp = new JdbcXaResource[origJdbcXaRes.length+1];
						System.arraycopy(origJdbcXaRes,0,tmp,0,origJdbcXaRes.length);
						tmp[origJdbcXaRes.length] = newJdbcXaRes[i];
						orig.setJdbcXaResource(tmp);
						origJdbcXaRes = tmp;
						doSave=true;
					}
				}
			}

			// Add/Replace service resources
			ServiceResource newSrvRes[] = newRes.getServiceResource();
			ServiceResource origSrvRes[] = orig.getServiceResource();
			// easy way : iterate
			if (newSrvRes != null)
			{
				if (origSrvRes==null)
				{
					if (debug) System.err.println("\tServiceResource ("+newSrvRes.length+") added");
					orig.setServiceResource(newSrvRes);
					doSave = true;
				}
				else for (int i=0; i<newSrvRes.length; i++)
				{
					boolean found = false;
					for (int j=0; j<origSrvRes.length; j++)
					{
						if (newSrvRes[i].getJndiName().equals(origSrvRes[j].getJndiName()))
						{
							// Same rule as JDBC sources: matched by JNDI name, with the module id
							// carried over from the existing entry.
							String moduleId = origSrvRes[j].getModuleId();
							origSrvRes[j] = newSrvRes[i];
							origSrvRes[j].setModuleId(moduleId);
							if (debug) System.err.println("\tServiceResource "+newSrvRes[i].getJndiName()+" kept");
							found = true;
							doSave = true;
							break;
						}
					}
					
					// not found : we need to add it
					if (!found)
					{
						if (debug) System.err.println("\tServiceResource "+newSrvRes[i].getJndiName()+" added");
						ServiceResource[] tmp = new ServiceResource[origSrvRes.length+1];
						System.arraycopy(origSrvRes, 0, tmp, 0, origSrvRes.length);
						tmp[origSrvRes.length] = newSrvRes[i];
						orig.setServiceResource(tmp);
						origSrvRes = tmp;
						doSave = true;
					}
				}
			}
		}
		
		// Append the JMS destinations (not JeeFS) to the list of JmsDestination in JMS definitions with same name
		if ("add".equals(op))
		{
			Jms newJmsRes[] = newRes.getJms();
			Jms origJmsRes[] = orig.getJms();
			
			boolean hasJmsRes = false;
			if (newJmsRes!=null)
			{
				for (int i=0; i<newJmsRes.length; i++)
				{
					// JeeFS destinations were merged above, so only other providers are handled
					// here.
					if (!"JeeFS".equals(newJmsRes[i].getName()))
					{
						hasJmsRes = true;
						break;
					}
				}
			}
			if (hasJmsRes)
			{
				for (int i=0; i<newJmsRes.length; i++)
				{
					if (!"JeeFS".equals(newJmsRes[i].getName()))
					{
						boolean foundJms = false;
						for (int j=0; j<origJmsRes.length; j++)
						{
							if (newJmsRes[i].getName().equals(origJmsRes[j].getName()))
							{
								JmsDestination newqueue[] = newJmsRes[i].getJmsDestination();
								if (newqueue!=null)
								{
									JmsDestination origqueue[] = origJmsRes[j].getJmsDestination();
									if (origqueue==null)
									{
										origJmsRes[j].setJmsDestination(newqueue);
										doSave=true;
									}
									else
									{
										boolean foundDestination = false;
										for (int k=0;k<newqueue.length;k++)
										{
											foundDestination = false;
											for (int m=0;m<origqueue.length;m++)
											{
												if (newqueue[k].getName().equals(origqueue[m].getName()))
												{
													// JMS destinations are replaced whole by name;
													// nothing from the existing entry is kept.
													origqueue[m] = newqueue[k];
													foundDestination = true;
													doSave=true;
													if (debug) System.err.println("\tJmsDestination ["+origqueue[m].getName()+"] changed in JMS "+newJmsRes[i].getName());
													break;
												}
											}
											if (!foundDestination)
											{
												if (debug) System.err.println("\tJmsDestination ["+newqueue[k].getName()+"] added in JMS "+newJmsRes[i].getName());
												JmsDestination[] tmp = new JmsDestination[origqueue.length+1];
												System.arraycopy(origqueue, 0, tmp, 0, origqueue.length);
												tmp[origqueue.length] = newqueue[k];
												origJmsRes[j].setJmsDestination(tmp);
												origqueue = tmp;
												doSave = true;
											}
										}
									}
									foundJms = true;
									break;
								}
							}
						}
						if (!foundJms)
						{
							if (debug) System.err.println("\tJms ["+newJmsRes[i].getName()+"] added");
							Jms [] tmp = new Jms[origJmsRes.length+1];
							System.arraycopy(origJmsRes,0,tmp,0,origJmsRes.length);
							tmp[origJmsRes.length] = newJmsRes[i];
							orig.setJms(tmp);
							origJmsRes = tmp;
							doSave = true;
						}
					}
				}
			}
		}
		// If anything changed, save the new definition
		if (doSave)
		{
			if (debug) System.err.println("\tsave resources.xml");
			orig.save();
	
			//delete the resources.fld file and re-init properties
			StringBuffer sb = new StringBuffer(zenvizoBase);
			sb.append(File.separatorChar).append("conf");
			sb.append(File.separatorChar).append("resources.fld");
			// File.delete returns false rather than throwing when the file is absent, so a missing
			// resources.fld is ignored.
			File fld = new File(sb.toString());
			fld.delete();
	
			reloadConf();
		}
	}
}

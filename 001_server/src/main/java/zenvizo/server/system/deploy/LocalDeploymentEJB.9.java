package zenvizo.server.system.deploy;
import java.io.File;
import java.util.ArrayList;
import javax.ejb.SessionBean;
import zenvizo.convert.XMLJava;
import zenvizo.server.deploy.runtime.JdbcResource;
import zenvizo.server.deploy.runtime.JdbcSource;
import zenvizo.server.deploy.runtime.JdbcXaResource;
import zenvizo.server.deploy.runtime.Jms;
import zenvizo.server.deploy.runtime.JmsDestination;
import zenvizo.server.deploy.runtime.Resources;
import zenvizo.server.deploy.runtime.ServiceResource;
import zenvizo.util.FileContent;

public class LocalDeploymentEJB implements SessionBean, DeploymentOperation
{
  String zenvizoBase = System.getProperty("zenvizo.base");
  boolean debug = false;

  /**
   * Merges the resources in conf into zenvizoBase/conf/resources.xml. Incoming entries replace
   * existing ones that match by key, and unmatched ones are appended. The file is written and the
   * configuration reloaded only if some step set doSave.
   */
  private void manageResources(File conf)
                       throws Exception
  {
    if(debug)
      System.err.println("==> DeploymentEJB.manageResources("+conf+")");

    Resources newRes = null;
    JmsDestination[] newQueue = null;
    // Incoming JeeFS destinations go in first, so when names clash they take precedence over the
    // ones already in resources.xml.
    ArrayList<JmsDestination> destList = new ArrayList<JmsDestination>();
    if( conf != null )
    {
      // new String(byte[]) decodes with the platform default charset.
      String xml = new String(FileContent.getContent(conf));
      newRes = (Resources)new XMLJava().convert(xml,new Resources());
      // add destination
      if( newRes != null && newRes.getJms("JeeFS") != null )
        newQueue = newRes.getJms("JeeFS").getJmsDestination();
      if( newQueue != null )
      {
        for(int i=0;i < newQueue.length;i++)
        {
          destList.add(newQueue[i]);
          if( debug )
            System.err.println("\tdestination ["+newQueue[i].getName()+"] added");
        }
      }
    }
    // The path is written with '/' and converted to File.separatorChar, so it also resolves on
    // platforms with a different separator.
    String path = zenvizoBase+"/conf/resources.xml";
    String xmlRes = new String(FileContent.getContent(
                               path.replace('/',File.separatorChar)));
    Resources orig = (Resources)new XMLJava().convert(xmlRes,new Resources());

    // merge JeeFS destinations
    JmsDestination queue[] = null;
    boolean doSave = false;
    if( orig.getJms("JeeFS") != null )
      queue = orig.getJms("JeeFS").getJmsDestination();
    // Only a change in the destination count triggers the save. For example, with 3 existing and 2
    // incoming of which 1 shares a name, the list is 2 + 2 = 4, which differs from 3, so it is
    // saved. With 1 incoming that shares a name, the list is 1 + 2 = 3, so nothing is saved even
    // though that entry was replaced.
    int nbq = queue == null ? 0 : queue.length;
    // Existing destinations whose name is not among the incoming ones are appended after them.
    // Same-named existing destinations are dropped in favour of the incoming one.
    for(int i=0;queue != null && i < queue.length;i++)
    {
      boolean found = false;
      for(int ii=0;ii < destList.size();ii++)
        if( queue[i].getName().equals(destList.get(ii).getName()) )
        {
          found = true;
          break;
        }
      if( ! found )
      {
        if( debug )
          System.err.println("\tdestination ["+queue[i].getName()+"] kept");
        destList.add(queue[i]);
      }
      else
      {
        if( debug )
          System.err.println("\tdestination ["+queue[i].getName()+"] removed");
      }
    }
    if( nbq != destList.size() )
    {
      queue = destList.toArray(new JmsDestination[destList.size()]);
      orig.getJms("JeeFS").setJmsDestination(queue);
      doSave = true;
    }

    // add Jdbc
    JdbcResource newJdbcRes[] = newRes.getJdbcResource();
    JdbcResource origJdbcRes[] = orig.getJdbcResource();
    if( newJdbcRes != null )
    {
      if( origJdbcRes == null )
      {
        if( debug )
          System.err.println("\tJdbcResource ("+newJdbcRes.length+") added");
        orig.setJdbcResource(newJdbcRes);
        doSave = true;
      }
      else
        for(int i=0;i < newJdbcRes.length;i++)
        {
          // JDBC resources are matched on getDriver() equality, and only the first matching driver
          // receives the incoming sources.
          boolean foundDriver = false;
          for(int j=0;j < origJdbcRes.length;j++)
            if( newJdbcRes[i].getDriver().equals(origJdbcRes[j].getDriver()) )
            {
              JdbcSource newjs[] = newJdbcRes[i].getJdbcSource();
              if( newjs != null )
              {
                // add unexisting JdbcSource
                JdbcSource origjs[] = origJdbcRes[j].getJdbcSource();
                if( origjs == null )
                {
                  origJdbcRes[j].setJdbcSource(newjs);
                  doSave = true;
                }
                else
                {
                  boolean foundJdbc = false;
                  for(int ii=0;ii < newjs.length;ii++)
                  {
                    for(int jj=0;jj < origjs.length;jj++)
                    {
                      if( newjs[ii].getJndiName().equals(origjs[jj].getJndiName()) )
                      {
                        // An existing source named jdbc/repository is never overwritten by an
                        // incoming source with the same JNDI name.
                        if( ! "jdbc/repository".equals(origjs[jj].getJndiName()) )
                        {
                          // The replacement takes over the existing entry's moduleId, so ownership
                          // by the module stays unchanged.
                          String moduleId = origjs[jj].getModuleId();
                          origjs[jj] = newjs[ii];
                          origjs[jj].setModuleId(moduleId);
                          foundJdbc = true;
                          doSave = true;
                          if( debug )
                            System.err.println("\tJdbcSource ["+origjs[jj].getJndiName()+"] changed");
                          break;
                        }
                      }
                    }
                  }
                  if( ! foundJdbc )
                  {
                  	if( debug )
                  	  System.err.println("\tJdbcSource ["+newjs[i].getJndiName()+"] added");
                    JdbcSource tmp[] = new JdbcSource[origjs.length+1];
                    System.arraycopy(origjs,0,tmp,0,origjs.length);
                    tmp[origjs.length] = newjs[i];
                    origJdbcRes[j].setJdbcSource(tmp);
                    origjs = tmp;
                    doSave = true;
                  }
                }
                foundDriver = true;
                break;
              }
            }
          if( ! foundDriver )
          {
          	if( debug )
          	  System.err.println("\tJdbcResource ["+newJdbcRes[i].getDriver()+"] added");
            // An unknown driver is appended. origJdbcRes is reassigned so that later incoming
            // resources with the same driver merge into this new entry instead of adding a
            // duplicate.
            JdbcResource tmp[] = new JdbcResource[origJdbcRes.length+1];
            System.arraycopy(origJdbcRes,0,tmp,0,origJdbcRes.length);
            tmp[origJdbcRes.length] = newJdbcRes[i];
            orig.setJdbcResource(tmp);
            origJdbcRes = tmp;
            doSave = true;
          }
        }
    }

    // add JdbcXa
    JdbcXaResource newJdbcXaRes[] = newRes.getJdbcXaResource();
    JdbcXaResource origJdbcXaRes[] = orig.getJdbcXaResource();
    if( newJdbcXaRes != null )
    {
      if( origJdbcXaRes == null )
      {
        orig.setJdbcXaResource(newJdbcXaRes);
        doSave = true;
      }
      else
        for(int i=0;i < newJdbcXaRes.length;i++)
        {
          boolean foundDriver = false;
          for(int j=0;j < origJdbcXaRes.length;j++)
            if( newJdbcXaRes[i].getDriverName().equals(origJdbcXaRes[j].getDriverName()) )
            {
              JdbcSource newjs[] = newJdbcXaRes[i].getJdbcSource();
              if( newjs != null )
              {
                // add unexisting JdbcSource
                JdbcSource origjs[] = origJdbcXaRes[j].getJdbcSource();
                if( origjs == null )
                {
                  origJdbcXaRes[j].setJdbcSource(newjs);
                  doSave = true;
                }
                else
                {
                  boolean foundJdbc = false;
                  for(int ii=0;ii < newjs.length;ii++)
                  {
                    for(int jj=0;jj < origjs.length;jj++)
                    {
                      if( newjs[ii].getJndiName().equals(origjs[jj].getJndiName()) )
                      {
                        // Unlike the plain JDBC merge, there is no jdbc/repository exception here,
                        // so any same-named XA source is replaced. Its moduleId is still carried
                        // over.
                        String moduleId = origjs[jj].getModuleId();
                        origjs[jj] = newjs[ii];
                        origjs[jj].setModuleId(moduleId);
                        foundJdbc = true;
                        doSave = true;
                        break;
                      }
                    }
                  }
                  if( ! foundJdbc )
                  {
                    JdbcSource tmp[] = new JdbcSource[origjs.length+1];
                    System.arraycopy(origjs,0,tmp,0,origjs.length);
                    tmp[origjs.length] = newjs[i];
                    origJdbcXaRes[j].setJdbcSource(tmp);
                    origjs = tmp;
                    doSave = true;
                  }
                }
                foundDriver = true;
                break;
              }
            }
          if( ! foundDriver )
          {
            // Same append rule as for plain JDBC resources. The reassignment lets later entries
            // with the same driver name find this one.
            JdbcXaResource tmp[] = new JdbcXaResource[origJdbcXaRes.length+1];
            System.arraycopy(origJdbcXaRes,0,tmp,0,origJdbcXaRes.length);
            tmp[origJdbcXaRes.length] = newJdbcXaRes[i];
            orig.setJdbcXaResource(tmp);
            origJdbcXaRes = tmp;
            doSave = true;
          }
        }
    }
    
    // add ServiceResource
    ServiceResource newSrvRes[] = newRes.getServiceResource();
    ServiceResource origSrvRes[] = orig.getServiceResource();
    if( newSrvRes != null )
    {
    	if( debug )
    		System.err.println("\tWill add ServiceResource ("+newSrvRes.length+")");
    	if( origSrvRes == null )
    	{
    		if( debug )
    			System.err.println("\tServiceResource ("+newSrvRes.length+") added");
    		orig.setServiceResource(newSrvRes);
    		doSave = true;
    	}
    	else
        for(int i=0;i < newSrvRes.length;i++)
        {
        	boolean found = false;
          for(int j=0;j < origSrvRes.length;j++)
            if( newSrvRes[i].getJndiName().equals(origSrvRes[j].getJndiName()) )
            {
              String moduleId = origSrvRes[j].getModuleId();
              origSrvRes[j] = newSrvRes[i];
              origSrvRes[j].setModuleId(moduleId);
            	if( debug )
            		System.err.println("\tServiceResource "+newSrvRes[i].getJndiName()+" kept");
              found = true;
              doSave = true;
              break;
            }
          if( ! found )
          {
          	if( debug )
          		System.err.println("\tServiceResource "+newSrvRes[i].getJndiName()+" added");
            ServiceResource tmp[] = new ServiceResource[origSrvRes.length+1];
            System.arraycopy(origSrvRes,0,tmp,0,origSrvRes.length);
            tmp[origSrvRes.length] = newSrvRes[i];
            orig.setServiceResource(tmp);
            origSrvRes = tmp;
            doSave = true;
          }
        }
    }
    
    // add Jms
    Jms newJmsRes[] = newRes.getJms();
    Jms origJmsRes[] = orig.getJms();
    // JeeFS was merged at the top, so this block only handles JMS providers with other names. If
    // every incoming JMS entry is JeeFS, the block is skipped.
    boolean hasJmsRes = false;
    if( newJmsRes != null )
      for(int i=0;i < newJmsRes.length;i++)
        if( ! "JeeFS".equals(newJmsRes[i].getName()) )
        {
          hasJmsRes = true;
          break;
        }
    if( hasJmsRes )
    {
      for(int i=0;i < newJmsRes.length;i++)
        if( ! "JeeFS".equals(newJmsRes[i].getName()) )
        {
          boolean foundJms = false;
          for(int j=0;j < origJmsRes.length;j++)
            if( newJmsRes[i].getName().equals(origJmsRes[j].getName()) )
            {
              JmsDestination newqueue[] = newJmsRes[i].getJmsDestination();
              if( newqueue != null )
              {
                // add unexisting Destination
                JmsDestination origqueue[] = origJmsRes[j].getJmsDestination();
                if( origqueue == null )
                {
                  origJmsRes[j].setJmsDestination(newqueue);
                  doSave = true;
                }
                else
                {
                  boolean foundDestination = false;
                  for(int ii=0;ii < newqueue.length;ii++)
                  {
                    for(int jj=0;jj < origqueue.length;jj++)
                    {
                      if( newqueue[ii].getName().equals(origqueue[jj].getName()) )
                      {
                        // A matched destination is replaced wholesale, with no moduleId carried
                        // over.
                        origqueue[jj] = newqueue[ii];
                        foundDestination = true;
                        doSave = true;
                        if( debug )
                          System.err.println("\tJmsDestination ["+origqueue[jj].getName()+"] changed in JMS "+newJmsRes[i].getName());
                        break;
                      }
                    }
                  }
                  if( ! foundDestination )
                  {
                  	if( debug )
                      System.err.println("\tJmsDestination ["+newqueue[i].getName()+"] added in JMS "+newJmsRes[i].getName());
                    JmsDestination tmp[] = new JmsDestination[origqueue.length+1];
                    System.arraycopy(origqueue,0,tmp,0,origqueue.length);
                    tmp[origqueue.length] = newqueue[i];
                    origJmsRes[j].setJmsDestination(tmp);
                    origqueue = tmp;
                    doSave = true;
                  }
                }
                foundJms = true;
                break;
              }
            }
          if( ! foundJms )
          {
          	if( debug )
              System.err.println("\tJms ["+newJmsRes[i].getName()+"] added");
            // A JMS provider not yet present is appended with all of its destinations as given.
            Jms tmp[] = new Jms[origJmsRes.length+1];
            System.arraycopy(origJmsRes,0,tmp,0,origJmsRes.length);
            tmp[origJmsRes.length] = newJmsRes[i];
            orig.setJms(tmp);
            origJmsRes = tmp;
            doSave = true;
          }
        }
    }

    // Order matters here. resources.xml is written first, then resources.fld is removed, then
    // reloadConf() runs, so the reload sees the saved file and no resources.fld.
    if( doSave )
    {
      if( debug )
        System.err.println("\tsave resources.xml");
      orig.save();

      // delete resources.fld
      StringBuffer sb2 = new StringBuffer(zenvizoBase);
      sb2.append(File.separatorChar).append("conf");
      sb2.append(File.separatorChar).append("resources.fld");
      File fld = new File(sb2.toString());
      // File.delete() returns false rather than throwing when the file is absent, and that result
      // is ignored.
      fld.delete();

      reloadConf();
    }
  }

}

package zenvizo.server.system.superviser;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.rmi.Naming;
import java.rmi.NoSuchObjectException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.SessionBean;
import javax.management.Attribute;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;
import zenvizo.jms.server.FSBroker;
import zenvizo.jms.server.conf.DestinationDefinition;
import zenvizo.process.ProcessContext;
import zenvizo.process.ProcessEngine;
import zenvizo.process.Storage;
import zenvizo.server.DelegateSrv;
import zenvizo.server.Manager;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.system.bpm.backer.TimerBacker;
import zenvizo.server.system.management.LocalZenvizoManagement;
import zenvizo.server.system.management.LocalZenvizoManagementHome;
import zenvizo.superviser.ProcessCell;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.Serialization;
import zenvizo.util.StringParser;
import zenvizo.util.StringUtility;

@ClassVersion(date = {"15/12/2008","27/01/2009","27/02/2009"}, reason = {"Correction : the delete button didn't work if process wasn't 'output only'","Adding : parentheses in select request", "Adding : test content before javatoXml in processMsg method"})
public class AdminEjb implements SessionBean
{
  static String[] op = {
    "NOP",
    "READ",
    "WRITE"
  };
  static String zenvizoBase = System.getProperty("zenvizo.base");

  transient InitialContext context;

  // ------ Variables de transfert de donnée -----------
  boolean debug;
  transient OutputStream    outputStream;
  transient InputStream     inputStream;
  transient byte[]          bigBuffer;
  transient byte[]          readBuffer;
  transient int             bufferIndex;
  int                       command;
  // -------------------------------------------------------
  // Variables pour traiter les diverses informations
  long timeAttachment;
  long sequenceAttachment;
  int indexAttachment;
  String transfertOperation;
  String jmsDestination;
  String jmsMsgName;
  String jmsFileName;
  String jmsAttachmentName;
  File attachmentFile;
  String processJndiName;
  String processName;
  String processSessId;
  String processMessage;
  String processMessageFileName;

  //----------------------------------------------------------------------------------

  /**
   * Démarre un transfert de données en lecture (1) ou en écriture (2).
   * startTransfert
   *
   * @param String what
   * @param int cmd
   * @param String target
   *
   * @return int
   *
   * @exception IllegalAccessException
   * @exception IllegalStateException
   */
  public int startTransfert(
    String what,
     int cmd,
    String target)
    throws
      IllegalAccessException,
      IllegalStateException
  {
    if(debug) System.err.println(
      "--> AdminEjb.startTransfert("+
      what+
      ","+
      op[cmd]+
      ","+
      StringUtility.humanReadable(target)+
      ")");
    if(command != 0) throw new IllegalStateException(""+command);
    transfertOperation = what;
    int ret = 0;
    if(cmd == 1)
    {
      command = 1;
      // ---------------- READ --------------------------------------
      if("attachment".equals(transfertOperation))
      {
        StringParser sp = new StringParser(target,"\f");
        long time = Long.parseLong(sp.nextToken());
        long sequence = Long.parseLong(sp.nextToken());
        int idx = Integer.parseInt(sp.nextToken());
        // Conservation des informations
        timeAttachment = time;
        sequenceAttachment = sequence;
        indexAttachment = idx;
        // Traitement
        Connection conn = null;
        try
        {
          if(Manager.getInstance().getLogger().getJdbcLog() != null)
          {
            conn = Manager.getInstance().getLogger().getJdbcLog().getConnection();
            Statement stmt = conn.createStatement();
            StringBuilder req = new StringBuilder("select ATT_OBJ from ");
            req.append(Manager.getInstance().getLogger().getJdbcLog().getLogTable());
            req.append("_DATA_ATTA where ATT_IDX=").append(idx);
            req.append(" and TIME=").append(time);
            req.append(" and SEQUENCE=").append(sequence);
            ResultSet rs = stmt.executeQuery(fixSql(conn, req.toString()));
            if(rs.next())
            {
              bigBuffer = rs.getBytes(1);
              ret = bigBuffer.length;
            }
            else bigBuffer = null;
            rs.close();
            stmt.close();
          }
          else return 0;
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
        finally
        {
          try { conn.close(); } catch(Exception e) { }
        }
      }
      else if("processMsg".equals(transfertOperation))
      {
        // Read a process message
        StringParser sp = new StringParser(target,"\f");
        processJndiName = sp.nextToken();
        processName = sp.nextToken();
        String archive = sp.nextToken();
        processSessId = sp.nextToken();
        String input = sp.nextToken();
        String inputAttachments = sp.nextToken();
        String output = sp.nextToken();
        String outputAttachments = sp.nextToken();
        System.err.println("input : "+input);
        System.err.println("output : "+output);
        bigBuffer = processMsg(input,inputAttachments,output,outputAttachments,archive);
        ret = bigBuffer != null ? bigBuffer.length : 0;
      }
      else if("processEmptyMsg".equals(transfertOperation))
      {
        // Read an empty process message
        StringParser sp = new StringParser(target,"\f");
        processJndiName = sp.nextToken();
        processName = sp.nextToken();
        String message = sp.nextToken();
        String uri = sp.nextToken();
        bigBuffer = processEmptyMsg(message,uri);
        ret = bigBuffer != null ? bigBuffer.length : 0;
      }
      else if("msgContent".equals(transfertOperation))
      {
        StringParser sp = new StringParser(target,"\f");
        String name = sp.nextToken();
        String sessId = sp.nextToken();
        String message = sp.nextToken();
        try
        {
          StringBuilder sb = new StringBuilder(zenvizoBase);
          sb.append(File.separatorChar).append("tmp");
          sb.append(File.separatorChar).append(sessId).append("_").append(message);
          attachmentFile = new File(sb.toString());
          Storage storage = new Storage();
          storage.getBlob(name,sessId,message,attachmentFile.getAbsolutePath());
          inputStream = new FileInputStream(attachmentFile);
        }
        catch(Exception e) { e.printStackTrace(); }
      }
      else if("getStack".equals(transfertOperation))
      {
        StringParser sp = new StringParser(target,"\f");
        processJndiName = sp.nextToken();
        processName = sp.nextToken();
        String archive = sp.nextToken();
        processSessId = sp.nextToken();
        Connection conn = null;
        try
        {
          ClassLoader cl = null;
          try
          {
            cl = Manager.getInstance().getRtServerObject(processJndiName).getRtJar().getJar().getClassLoader();
          }
          catch(NoSuchObjectException nsoe)
          {
            if(cl == null)
            {
              cl = DelegateSrv.getComponentClassLoader(processJndiName);
            }
          }
          // Connect to the database
          if(archive.length() == 0)
          {
            conn = Manager.getInstance().getBpmConnection();
          }
          else
          {
            conn = getArchiveConnection(archive);
          }
          Statement stmt = conn.createStatement();
          StringBuilder req = new StringBuilder("select CONTEXT from ZENVIZO_BPM_CONTEXT");
          req.append(" where SESSID='").append(String.valueOf(processSessId).replace("'","''")).append("'");
          ResultSet rs = stmt.executeQuery(fixSql(conn, req.toString()));
          if(rs.next())
          {
            byte[] buff = rs.getBytes(1);
            ProcessEngine pe = (ProcessEngine) Serialization.getBufferedObject(buff,cl);
            ProcessContext pc = pe.getProcessContext();
            List list = pc.getExecutedActivities();
            if(list != null)
            {
              StringBuilder sb = new StringBuilder();
              for(int i=0;i<list.size();i++)
              {
                if(sb.length() > 0) sb.append('\n');
                sb.append(list.get(i));
              }
              bigBuffer = sb.toString().getBytes();
              ret = bigBuffer.length;
              if(debug)
              {
                System.err.println("STACK: "+sb.toString().replace('\n',' '));
              }
            }
            else
            {
              bigBuffer = null;
              ret = 0;
            }
          }
          else
          {
            rs.close();
            throw new IllegalArgumentException(processName+"#"+processSessId+": no such process");
          }
          rs.close();
          stmt.close();
        }
        catch(java.lang.ClassNotFoundException cce)
        {
          throw new IllegalArgumentException(processName+"/"+processSessId+": out of date version");
        }
        catch(java.io.InvalidClassException ice)
        {
          if(ice.getMessage().indexOf("serialVersionUID") != -1)
          throw new IllegalArgumentException(processName+"/"+processSessId+": out of date");
          throw new IllegalArgumentException(ice.getMessage());
        }
        catch(Exception e) { e.printStackTrace(); }
        finally
        {
          try { conn.close(); } catch(Exception e) { }
        }
      }
      else if("replayAll".equals(transfertOperation))
      {
        StringParser sp = new StringParser(target,"\f");
        processName = sp.nextToken();
        processJndiName = sp.nextToken();
        long startTime = Long.parseLong(sp.nextToken());
        long endTime = Long.parseLong(sp.nextToken());
        String version = sp.nextToken();
        int state = Integer.parseInt(sp.nextToken());
        // Le paramètre est découpé par \001, la liste des activités à sauter par \002
        String param = sp.nextToken();
        sp = new StringParser(param,"\u0001");
        int start = Integer.parseInt(sp.nextToken());
        int stop = Integer.parseInt(sp.nextToken());
        int endState = Integer.parseInt(sp.nextToken());
        String s = sp.nextToken();
        System.err.println("start=["+start+"] stop=["+stop+"] endState=["+endState+"] skip=["+s.replace('\002',':')+"]");
        java.util.ArrayList<Integer> skip = new java.util.ArrayList<Integer>();
        sp = new StringParser(s,"\u0002");
        while(sp.hasMoreTokens())
        {
          s = sp.nextToken();
          try
          {
            skip.add(new Integer(s));
          }
          catch(NumberFormatException nfe) { }
        }
        replayAll(startTime,endTime,version,state,start,stop,endState,skip);
      }
      else if("processOperation".equals(transfertOperation))
      {
        // Appel d'une des méthodes du composant de processus par réflexion
        EJBObject remote = null;
        StringParser sp = new StringParser(target,"\f");
        processJndiName = sp.nextToken();
        processSessId = sp.nextToken();
        String operation = sp.nextToken();
        String param = sp.nextToken();
        try
        {
          // Simuler la connexion EJB via RMI
          StringBuilder sb = new StringBuilder("rmi://localhost:");
          // 1 - obtenir le stub à partir du nom JNDI et le port RMI
          ConfigProperty[] cf = Manager.getInstance().getZenvizoServer().getJrmpServerConfig().getConfigProperty();
          Object port = ConfigProperty.getValue("portNumber", cf);
          sb.append(port).append("/");
          if(processJndiName.startsWith("ejb/")) sb.append(processJndiName.substring(4));
          else sb.append(processJndiName);
          Object obj = Naming.lookup(sb.toString());
          // 2 - obtenir le home
          EJBHome home = (EJBHome) PortableRemoteObject.narrow(obj, EJBHome.class);
          // 3 - appeler la méthode create sur le stub => le remote
          Class hc = home.getClass();
          Method met = hc.getMethod("create", (Class[]) null);
          remote = (EJBObject) met.invoke(home, (Object[]) null);
          // 4 - appeler la méthode de l'interface remote
          Class[] pars = null;
          Object[] args = null;
          String methName = null;
          if("replay".equals(operation))
          {
            sp = new StringParser(param,"\u0001");
            String start = sp.nextToken();
            String stop = sp.nextToken();
            String endState = sp.nextToken();
            String s = sp.nextToken();
            System.err.println("start=["+start+"] stop=["+stop+"] endState=["+endState+"] skip=["+s.replace('\002',':')+"]");
            java.util.ArrayList<Integer> skip = new java.util.ArrayList<Integer>();
            sp = new StringParser(s,"\u0002");
            while(sp.hasMoreTokens())
            {
              s = sp.nextToken();
              try
              {
                skip.add(new Integer(s));
              }
              catch(NumberFormatException nfe) { }
            }
            methName = "replay";
            pars = new Class[] {String.class,int.class,int.class,List.class,int.class};
            args = new Object[5];
            args[0] = processSessId;
            args[1] = new Integer(start);
            args[2] = new Integer(stop);
            args[3] = skip;
            args[4] = new Integer(endState);
          }
          else if("unsuspend".equals(operation))
          {
            methName = "setSuspend";
            pars = new Class[] {String.class,boolean.class,long.class};
            args = new Object[3];
            args[0] = processSessId;
            args[1] = new Boolean(false);
            args[2] = new Long(0L);
          }
          else if("suspend".equals(operation))
          {
            methName = "setSuspend";
            pars = new Class[] {String.class,boolean.class,long.class};
            args = new Object[3];
            args[0] = processSessId;
            args[1] = new Boolean(true);
            args[2] = new Long(param);
          }
          else if("abort".equals(operation))
          {
            methName = "changeState";
            pars = new Class[] {String.class,int.class};
            args = new Object[2];
            args[0] = processSessId;
            args[1] = new Integer(5);
          }
          met = remote.getClass().getMethod(methName, pars);
          met.invoke(remote, args);
          // Broadcast if successfull
          if(Manager.getInstance().getLogger().getSuperviserLog() != null)
          {
            Manager.getInstance().getLogger().getSuperviserLog().broadcast("PROCESS:"+target);
          }
        }
        catch(Exception e)
        {
          System.err.println("==============================");
          e.printStackTrace();
          System.err.println("==============================");
          throw new IllegalArgumentException(e.getCause() != null ? e.getCause().toString() : e.toString());
        }
        finally
        {
          try { remote.remove(); } catch(Exception e) { }
        }
      }
      else if("processTimer".equals(transfertOperation))
      {
        EJBObject remote = null;
        StringParser sp = new StringParser(target,"\f");
        processJndiName = sp.nextToken();
        processSessId = sp.nextToken();
        try
        {
          // Simuler la connexion EJB via RMI
          StringBuilder sb = new StringBuilder("rmi://localhost:");
          // 1 - obtenir le stub à partir du nom JNDI et le port RMI
          ConfigProperty[] cf = Manager.getInstance().getZenvizoServer().getJrmpServerConfig().getConfigProperty();
          Object port = ConfigProperty.getValue("portNumber", cf);
          sb.append(port).append("/");
          if(processJndiName.startsWith("ejb/")) sb.append(processJndiName.substring(4));
          else sb.append(processJndiName);
          Object obj = Naming.lookup(sb.toString());
          // 2 - obtenir le home
          EJBHome home = (EJBHome) PortableRemoteObject.narrow(obj, EJBHome.class);
          // 3 - appeler la méthode create sur le stub => le remote
          Class hc = home.getClass();
          Method met = hc.getMethod("create", (Class[]) null);
          remote = (EJBObject) met.invoke(home, (Object[]) null);
          // 4 - Ask the component if it has at least one timer (so an additional call)
          met = remote.getClass().getMethod("hasTimers", (Class[]) null);
          Boolean hasTimers = (Boolean) met.invoke(remote, (Object[]) null);
          sb = new StringBuilder();
          if(hasTimers.booleanValue())
          {
            Class[] pars = new Class[] { String.class };
            Object[] args = new Object[1];
            if((processSessId != null) && (processSessId.length() > 0)) args[0] = processSessId;
            met = remote.getClass().getMethod("getTimers", pars);
            List list = (List) met.invoke(remote, args);
            for(int i=0;i<list.size();i++)
            {
              TimerBacker tb = (TimerBacker) list.get(i);
              if(sb.length() > 0) sb.append('\u0001');
              sb.append(tb.getPeriod());
              sb.append('\f').append(tb.getUntil() != null ? tb.getUntil().getTime() : 0L);
              sb.append('\f').append(tb.getEnd() != null ? tb.getEnd().getTime() : 0L);
              sb.append('\f').append(tb.getTimedActivityState());
              sb.append('\f').append(tb.getDescription());
            }
          }
          bigBuffer = sb.toString().getBytes();
          ret = bigBuffer.length;
        }
        catch(Exception e) { e.printStackTrace(); }
        finally
        {
          try { remote.remove(); } catch(Exception e) { }
        }
      }
      else if("jmsFile".equals(transfertOperation))
      {
        StringParser sp = new StringParser(target,"\f");
        jmsDestination = sp.nextToken();
        jmsFileName = sp.nextToken();
        checkJmsAuth(jmsDestination,1);
        try
        {
          bigBuffer = FileContent.getContent(jmsFileName);
          ret = bigBuffer.length;
        }
        catch(IOException ioe)
        {
          ioe.printStackTrace();
          throw new IllegalArgumentException(ioe.getMessage());
        }
      }
      else if("getFile".equals(transfertOperation))
      {
        try
        {
          String s = StringUtility.parseSystemProperty(target);
          File f = new File(s);
          inputStream = new FileInputStream(f);
          ret = (int) f.length();
        }
        catch(IOException ioe)
        {
          ioe.printStackTrace();
          throw new IllegalArgumentException(ioe.getMessage());
        }
      }
      else if("getTraceFile".equals(transfertOperation))
      {
        try
        {
          StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
          sb.append(File.separatorChar).append("logs");
          sb.append(File.separatorChar).append(target);
          File f = new File(sb.toString());
          inputStream = new FileInputStream(f);
          ret = (int) f.length();
        }
        catch(IOException ioe)
        {
          ioe.printStackTrace();
          throw new IllegalArgumentException(ioe.getMessage());
        }
      }
      else if("getProcessFile".equals(transfertOperation))
      {
        try
        {
          StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
          sb.append(File.separator).append("apps");
          sb.append(File.separator).append(target);
          sb.append(File.separator).append("META-INF");
          sb.append(File.separator).append("process.xml");
          File f = new File(sb.toString());
          inputStream = new FileInputStream(f);
          ret = (int) f.length();
        }
        catch(IOException ioe)
        {
          ioe.printStackTrace();
          throw new IllegalArgumentException(ioe.getMessage());
        }
      }
      else if("countProcessLog".equals(transfertOperation))
      {
        // Get the number of entries in the process history table
        StringParser sp = new StringParser(target,"\f");
        processName = sp.nextToken();
        String archive = sp.nextToken();
        long startTime = Long.parseLong(sp.nextToken());
        long endTime = Long.parseLong(sp.nextToken());
        ret = countProcessLog(startTime,endTime,archive);
      }
      else if("listProcessLog".equals(transfertOperation))
      {
        // List entries in log from a selector
        StringParser sp = new StringParser(target,"\f");
        processName = sp.nextToken();
        String archive = sp.nextToken();
        long startTime = Long.parseLong(sp.nextToken());
        long endTime = Long.parseLong(sp.nextToken());
        int start = Integer.parseInt(sp.nextToken());
        int count = Integer.parseInt(sp.nextToken());
        bigBuffer = listProcessLog(startTime,endTime,start,count,archive);
        ret = bigBuffer != null ? bigBuffer.length : 0;
      }
      else if("readProcessLog".equals(transfertOperation))
      {
        // Get a log from a session ID
        StringParser sp = new StringParser(target,"\f");
        processName = sp.nextToken();
        String archive = sp.nextToken();
        processSessId = sp.nextToken();
        bigBuffer = readProcessLog(archive);
        ret = bigBuffer.length;
      }
      else if("getProcessState".equals(transfertOperation))
      {
        // Get the process state from a selector
        StringParser sp = new StringParser(target,"\f");
        processName = sp.nextToken();
        long startTime = Long.parseLong(sp.nextToken());
        long endTime = Long.parseLong(sp.nextToken());
        String version = sp.nextToken();
        ret = getProcessStateOk(startTime,endTime,version);
      }
      else if("listProcessArchives".equals(transfertOperation))
      {
        // Get the list of process archives
        StringParser sp = new StringParser(target,"\f");
        processName = sp.nextToken();
        bigBuffer = listProcessArchives();
        ret = bigBuffer.length;
      }
      else if("readProcessProperties".equals(transfertOperation))
      {
        // Lecture des propriétes de configuration se trouvant dans META-INF\designer.properties
        StringBuilder sb = new StringBuilder(zenvizoBase);
        sb.append(File.separator).append("apps");
        sb.append(File.separator).append(target);
        sb.append(File.separator).append("META-INF");
        sb.append(File.separator).append("designer.properties");
        try
        {
          bigBuffer = FileContent.getContent(sb.toString());
          ret = bigBuffer.length;
        }
        catch(Exception e)
        {
          bigBuffer = null;
          ret = 0;
        }
      }
      else if("infoServer".equals(transfertOperation))
      {
        bigBuffer = getInfoServer().getBytes();
        ret = bigBuffer.length;
      }
      else if("getProcessDetail".equals(transfertOperation))
      {
        String pd = Manager.getInstance().getLogger().getSuperviserLog().getProcessDetail(target);
        if(pd == null)
        {
          bigBuffer = null;
          ret = 0;
        }
        else
        {
          bigBuffer = pd.getBytes();
          ret = bigBuffer.length;
        }
      }
      else if("getProcessActivity".equals(transfertOperation))
      {
        String pa = Manager.getInstance().getLogger().getSuperviserLog().getProcessActivity(target);
        if(pa == null)
        {
          bigBuffer = null;
          ret = 0;
        }
        else
        {
          bigBuffer = pa.getBytes();
          ret = bigBuffer.length;
        }
      }
      else if("processCount".equals(transfertOperation))
      {
        // Activité de chaque processus connu du superviseur
        Map map = Manager.getInstance().getLogger().getSuperviserLog().getMap();
        StringBuilder sb = new StringBuilder();
        for(Iterator it = map.values().iterator();it.hasNext();)
        {
          ProcessCell pc = (ProcessCell) it.next();
          if(sb.length() > 0) sb.append('\f');
          sb.append(pc.getCanonicalName()).append('\u0001');
          sb.append(pc.getProcess().getActivity());
        }
        bigBuffer = sb.toString().getBytes();
        ret = bigBuffer.length;
      }
      else if("refreshProcessList".equals(transfertOperation))
      {
        StringParser sp = new StringParser(target,"\f");
        processName = sp.nextToken();
        target = sp.nextToken();
        String s = refreshProcessActivity(target,true);
        bigBuffer = s.getBytes();
        ret = bigBuffer.length;
      }
      else if("changeTimer".equals(transfertOperation))
      {
        StringParser sp = new StringParser(target,"\f");
        String pn = sp.nextToken(); // jndi name
        String tc = sp.nextToken(); // timer cell ref
        String oper = sp.nextToken(); // operation
        try
        {
          String jmxName = "*:j2eeType=QuartzTrigger,name="+tc.replace('\006','.')+",*";
          ObjectName root = new ObjectName(jmxName);
          LocalZenvizoManagementHome home = (LocalZenvizoManagementHome) context.lookup("java:/comp/env/ejb/mgmt/LocalMEJB");
          LocalZenvizoManagement management = home.create();
          java.util.Set names = management.queryNames(root,null);
          java.util.Iterator it = names.iterator();
          ObjectName on = (ObjectName) it.next();
          if(oper.startsWith("ri="))
          {
            Attribute attr = new Attribute("repeatInterval",Long.valueOf(oper.substring(3)));
            management.setAttribute(on,attr);
          }
          else if(oper.startsWith("ce="))
          {
            Attribute attr = new Attribute("cronExpression",oper.substring(3));
            management.setAttribute(on,attr);
          }
          // Finalement, on lance
          management.invoke(on,"start",null,null);
          // Et on broadcast les infos au superviseur
          Manager.getInstance().getLogger().getSuperviserLog().updateTimer(pn);
        }
        catch(Exception ex)
        {
          ex.printStackTrace();
        }
        bigBuffer = null;
        ret = 0;
      }
      else throw new IllegalArgumentException(transfertOperation+": command not supported");
      bufferIndex = 0;
      readBuffer = null;
      if(debug) System.err.println("--> AdminEjb.startTransfert returns "+ret);
      return ret;
    }
    else if(cmd == 2)
    {
      command = 2;
      if("attachment".equals(transfertOperation))
      {
        StringParser sp = new StringParser(target,"\f");
        long time = Long.parseLong(sp.nextToken());
        long sequence = Long.parseLong(sp.nextToken());
        int idx = Integer.parseInt(sp.nextToken());
        // Conservation des informations
        timeAttachment = time;
        sequenceAttachment = sequence;
        indexAttachment = idx;
        // Traitement
        outputStream = new ByteArrayOutputStream();
      }
      else if("jmsFile".equals(transfertOperation))
      {
        StringParser sp = new StringParser(target,"\f");
        jmsDestination = sp.nextToken();
        jmsFileName = sp.nextToken();
        checkJmsAuth(jmsDestination,2);
        outputStream = new ByteArrayOutputStream();
      }
      else if("jmsAddAttachement".equals(transfertOperation))
      {
        StringParser sp = new StringParser(target,"\f");
        jmsDestination = sp.nextToken();
        jmsFileName = sp.nextToken();
        File f = new File(jmsFileName);
        jmsMsgName = f.getName();
        jmsAttachmentName = sp.nextToken();
        checkJmsAuth(jmsDestination,2);
        try
        {
          StringBuilder sb = new StringBuilder(zenvizoBase);
          sb.append(File.separatorChar).append("tmp");
          sb.append(File.separatorChar).append(jmsDestination);
          sb.append("_").append(jmsMsgName);
          sb.append("_").append(jmsAttachmentName);
          attachmentFile = new File(sb.toString());
          outputStream = new FileOutputStream(attachmentFile);
        }
        catch(Exception e) { e.printStackTrace(); }
      }
      else if("jmsRemoveAttachement".equals(transfertOperation))
      {
        StringParser sp = new StringParser(target,"\f");
        jmsDestination = sp.nextToken();
        jmsFileName = sp.nextToken();
        jmsAttachmentName = sp.nextToken();
        checkJmsAuth(jmsDestination,2);
      }
      else if("msgContent".equals(transfertOperation))
      {
        StringParser sp = new StringParser(target,"\f");
        processJndiName = sp.nextToken();
        processName = sp.nextToken();
        processSessId = sp.nextToken();
        processMessage = sp.nextToken();
        processMessageFileName = sp.nextToken();
        try
        {
          StringBuilder sb = new StringBuilder(zenvizoBase);
          sb.append(File.separatorChar).append("tmp");
          sb.append(File.separatorChar).append(processSessId).append("_").append(processMessage);
          attachmentFile = new File(sb.toString());
          outputStream = new FileOutputStream(attachmentFile);
        }
        catch(Exception e) { e.printStackTrace(); }
      }
      else if("removeMsg".equals(transfertOperation))
      {
        StringParser sp = new StringParser(target,"\f");
        processJndiName = sp.nextToken();
        processName = sp.nextToken();
        processSessId = sp.nextToken();
        processMessage = sp.nextToken();
      }
      else if("processMsg".equals(transfertOperation))
      {
        // Write a process output message
        StringParser sp = new StringParser(target,"\f");
        processJndiName = sp.nextToken();
        processName = sp.nextToken();
        processSessId = sp.nextToken();
        processMessage = sp.nextToken();
        outputStream = new ByteArrayOutputStream();
      }
      else if("startProcess".equals(transfertOperation))
      {
        // Démarrer un processus
        StringParser sp = new StringParser(target,"\f");
        processJndiName = sp.nextToken();
        outputStream = new ByteArrayOutputStream();
      }
      else if("processTimer".equals(transfertOperation))
      {
        StringParser sp = new StringParser(target,"\f");
        processJndiName = sp.nextToken();
        processSessId = sp.nextToken();
        outputStream = new ByteArrayOutputStream();
      }
      else if("purgeHistory".equals(transfertOperation))
      {
        // Faire le ménage dans l'historique de la base de données
        StringParser sp = new StringParser(target,"\f");
        processName = sp.nextToken();
        long beginTime = Long.parseLong(sp.nextToken());
        long endTime = Long.parseLong(sp.nextToken());
        int purge = Integer.parseInt(sp.nextToken());
        ret = purgeHistory(processName,beginTime,endTime,purge);
      }
      else if("deleteArchive".equals(transfertOperation))
      {
        // Effacer les archives dans la base de données
        deleteArchive(target);
      }
      else if("deleteAllEntries".equals(transfertOperation))
      {
        String destination = target;
        checkJmsAuth(destination,5);
        try
        {
          Manager.getInstance().getFsBroker();
          DestinationDefinition dest = FSBroker.getDestinationDefinition(destination);
          if(dest.getPath() != null)
          {
            File dir = new File(StringUtility.parseSystemProperty(dest.getPath()));
            File[] list = dir.listFiles();
            if(list != null)
            {
              for(int i=0;i<list.length;i++)
              {
                list[i].delete();
              }
            }
          }
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
      }
    }
    return ret;
  }

  //----------------------------------------------------------------------------------

  /**
   * available
   *
   * @return int
   *
   * @exception IllegalStateException
   */
  public int available()
    throws IllegalStateException,
      IOException
  {
    int n = 0;
    if(command != 1) throw new IllegalStateException();
    if((bigBuffer == null) && (inputStream == null))
    {
      if(debug) System.err.println("--> AdminEjb.available() returns "+n);
      return n; // rien a faire; bigBuffer null si pas encore lu
    }
    if(inputStream != null)
    {
      n = Math.min(4096,inputStream.available());
      readBuffer = new byte[n];
      inputStream.read(readBuffer);
      if(debug) System.err.println("--> AdminEjb.available() returns "+n);
      return n;
    }
    n = Math.min(4096,bigBuffer.length-bufferIndex);
    readBuffer = new byte[n];
    System.arraycopy(bigBuffer,bufferIndex,readBuffer,0,n);
    bufferIndex += n;
    if(debug) System.err.println("--> AdminEjb.available() returns "+n);
    return n;
  }

  //----------------------------------------------------------------------------------

  /**
   * read
   *
   * @return byte[]
   *
   * @exception IllegalStateException
   */
  public byte[] read()
    throws IllegalStateException
  {
    if(debug) System.err.println("--> AdminEjb.read()");
    if(command != 1) throw new IllegalStateException();
    return readBuffer;
  }

  //----------------------------------------------------------------------------------

  /**
   * write
   *
   * @param byte[] b
   * @param int off
   * @param int len
   *
   * @exception IllegalStateException
   * @exception IOException
   */
  public void write(
    byte[]        b,
     int        off,
     int        len)
    throws IllegalStateException,
      IOException
  {
    if(debug) System.err.println("--> AdminEjb.write("+b.length+","+off+","+len+")");
    if(command != 2) throw new IllegalStateException();
    // Ecriture chunk par chunk dans le flux ouvert par startTransfert
    outputStream.write(b,off,len);
  }

  //----------------------------------------------------------------------------------
  //----------------------------------------------------------------------------------

}

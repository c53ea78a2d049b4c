/*
 * Loads the cluster failover settings named by server.xml and, when auto-enabled, places this node
 * in a ring of peers and runs an accept loop on its own host and port. Each incoming text message
 * is dispatched by prefix: HELLO/HELLA join requests, LEFT attachments, JUMP redirections, and GET
 * requests handed to the management handler. The node keeps one receiving link from a neighbour
 * (rcv) and one sending link (snd); messages meant for the sending side wait in toBeSentToRight
 * while snd is null. The shared servers list records which peers are active and which one runs the
 * local EJB server, and start or stop decisions compare priorities and the master flag.
 */
package zenvizo.server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import zenvizo.convert.XMLJava;
import zenvizo.server.deploy.runtime.FailOverConfig;
import zenvizo.server.deploy.runtime.FailoverServer;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.StringParser;

/**
 * Non-daemon, so the JVM keeps running while the accept loop serves.
 */
public class FailoverAccept extends Thread
{
  /**
   * Values for the reason field; only STANDALONE_SERVER is assigned in this class, when the node
   * starts the EJB server on its own.
   */
  public static final String STANDALONE_SERVER = "Standalone server";
  public static final String MANAGEMENT_START  = "Management start";
  public static final String ISOLATED_SERVER   = "Isolated server";
  public static final String START_MASTER      = "Start master server";
  public static final String ACTIVATE          = "Activate command received";

  ServerSocket          acceptSocket;
  InputStream           input;
  OutputStream          output;
  FailoverSurvey        survey;
  FailoverReceive       rcv;
  FailoverSend          snd;
  FailOverConfig        config;
  /**
   * A single read of up to 1024 bytes is treated as the whole message, so anything longer is cut
   * off.
   */
  byte[]                buff = new byte[1024];
  FailoverServer        server;
  ZenvizoThread          zenvizoThread;
  Manager               manager;
  /**
   * serve drives the accept loop; initialize sets it true and stopServer sets it false.
   */
  boolean               serve = false, launchServer = false;
  ZenvizoServer          zenvizoServer;
  PrintWriter           out = new PrintWriter(System.err, true);
  FileOutputStream      logFos;
  boolean               loopClose;
  FailoverManagement    mgmt;
  /**
   * Clones of the auto-enabled peers, excluding this node, in ring order starting after this
   * node's position.
   */
  ArrayList             servers = new ArrayList();
  /**
   * Index of this node's entry in config.getServer(); greaterThan treats lower indexes as higher
   * priority.
   */
  int                   myPosition;
  /**
   * While true, HELLO requests are answered with BUSY.
   */
  boolean               lock;

  /**
   * Messages given to sendRight before a sending link exists.
   */
  ArrayList             toBeSentToRight = new ArrayList();

  /**
   * The zenvizo.name system property wins; the constructor falls back to the name in server.xml
   * only when the property is unset.
   */
  String draw, serverName = System.getProperty("zenvizo.name");
  String reason, reasonDetail;
  /**
   * True from startZenvizo until setManager hands over the started manager; it blocks a second
   * start.
   */
  boolean zenvizoStarting;

  FailoverWaitZenvizo    failoverWaitZenvizo;

  public FailoverAccept() throws IOException
  {
    super();
    setDaemon(false);
    setName("FO-ACC");
    mgmt = new FailoverManagement(this);
    survey = new FailoverSurvey(this);

    // Builds <zenvizo.base>/conf/server.xml.
    StringBuffer sb = new StringBuffer(System.getProperty("zenvizo.base"));
    sb.append(File.separator).append("conf");
    sb.append(File.separator).append("server.xml");
    zenvizoServer = new ZenvizoServer(sb.toString());
    if (zenvizoServer.getFailOverConfig() != null)
    {
      if (serverName == null)
        serverName = zenvizoServer.getName();
      // A relative failover config path is resolved against zenvizo.base, not the working
      // directory.
      File fp = new File(zenvizoServer.getFailOverConfig());
      if (!fp.isAbsolute())
      {
        sb = new StringBuffer(System.getProperty("zenvizo.base"));
        sb.append(File.separator).append(zenvizoServer.getFailOverConfig());
        fp = new File(sb.toString());
      }
      if (fp.exists())
      {
        byte[] xml = FileContent.getContent(fp);
        // initialize runs only when the file exists and autoEnable is set; otherwise serve stays
        // false.
        config = (FailOverConfig)new XMLJava().convert(xml,new FailOverConfig());
        if (config.getAutoEnable())
          initialize();
      }
    }
  }

  private void initialize() throws IOException
  {
    // Redirect stderr first so the PrintWriter created next wraps the new System.err.
    setStderr();
    out = new PrintWriter(System.err, true);
    // If every server still has priority -1, priorities are assigned by position so earlier
    // entries rank higher: with three servers they become 3, 2, 1.
    boolean found = false;
    for (int i=0; i<config.getServer().length; i++)
    {
      if (config.getServer()[i].getPriority() != -1)
      {
        found = true;
        break;
      }
    }
    if (!found)
      for (int i=0; i<config.getServer().length; i++)
        config.getServer()[i].setPriority(config.getServer().length - i);

    // Own entry is matched by name; a missing name leaves server null and serving off.
    for (int i=0; i<config.getServer().length; i++)
      if (serverName.equals(config.getServer()[i].getName()))
      {
        server = (FailoverServer)config.getServer()[i].clone();
        break;
      }
    if (server == null)
    {
      log("can't find myself in config - exiting");
      return;
    }
    server.setActive(true);

    // Position is found with equals on the clone, so it depends on FailoverServer.equals matching
    // its own clone.
    for (int i=0; i<config.getServer().length; i++)
      if (server.equals(config.getServer()[i]))
      {
        myPosition = i;
        break;
      }
    // Two passes build the ring order with wraparound: for entries A, B, C, D and this node at B,
    // servers becomes C, D, A, skipping any that are not auto-enabled.
    for (int i=myPosition+1; i<config.getServer().length; i++)
      if (config.getServer()[i].getAutoEnable())
        servers.add(config.getServer()[i].clone());
    for (int i=0; i<myPosition; i++)
      if (config.getServer()[i].getAutoEnable())
        servers.add(config.getServer()[i].clone());
    // All peers start inactive until a message marks them active.
    for (int i=0; i<servers.size(); i++)
      ((FailoverServer)servers.get(i)).setActive(false);

    if ((config.getLog() != null) && config.getLog().length() > 0)
    {
      try
      {
      String logFile = config.getLog();
      // Only the first %n is replaced by the server name, so fo-%n.log for node1 becomes
      // fo-node1.log; a relative result goes under <zenvizo.base>/logs.
      int idx = logFile.indexOf("%n");
      if (idx != -1)
        logFile = logFile.substring(0,idx)+this.serverName+logFile.substring(idx+2);
      File fp = new File(logFile);
      if (!fp.isAbsolute())
      {
        StringBuffer sb = new StringBuffer(System.getProperty("zenvizo.base"));
        sb.append(File.separator).append("logs");
        sb.append(File.separator).append(logFile);
        logFile = sb.toString();
        fp = new File(logFile);
      }
      logFos = new FileOutputStream(fp);
      out = new PrintWriter(logFos, true);
      }
      catch (IOException ioe)
      {
        // If the log file cannot be opened, out stays on stderr.
        if (config.getDebug())
          ioe.printStackTrace(out);
      }
    }
    serve = true;
  }

  FailOverConfig getConfig()
  {
    return config;
  }

  public void setZenvizoThread(Object o)
  {
    // Must be set before the accept loop runs, since isZenvizoRunning and startZenvizo call this
    // thread object.
    zenvizoThread = (ZenvizoThread)o;
    if (config.getFake())
      zenvizoThread.setFake(true);
  }

  public void setManager(Object o)
  {
    // Receiving the manager marks the end of startup, so the standalone check and stopZenvizo can
    // act on it.
    log("setManager "+o);
    manager = (Manager)o;
    zenvizoStarting = false;
  }

  /*** begin implementation of interface Runnable *******************************/

  public void run()
  {

    int len;
    String message;

    // Backlog of 50, bound to the configured host address; if binding fails the thread ends before
    // the survey starts.
    try
    { acceptSocket = new ServerSocket(server.getPort(), 50, InetAddress.getByName(server.getHost())); }
    catch (IOException x)
    { log("Error: cannot create server socket on port "+server.getPort()+" ("+x.toString()+")"); return; }
    log("waiting connections on port "+server.getPort());

    // The survey starts only after the socket is bound, so peers it contacts can connect back.
    if (serve)
      survey.start();
    Socket socket = null;
    while (serve)
    {
      try
      {
        try
        {
          // A one-second timeout lets the loop see serve turn false and re-check the standalone
          // condition about once a second.
          acceptSocket.setSoTimeout(1000);
          socket = acceptSocket.accept();
        }
        catch (SocketTimeoutException x)
        {
          // survey done and no right neighbour: ZENVIZO runs locally
          if (   survey.searchDone
              && snd == null
              && !isZenvizoRunning()
              && !zenvizoStarting)
          {
            // Reached only when the survey has finished, no sending link exists and nothing is
            // running or starting.
            reason = STANDALONE_SERVER;
            startZenvizo();
          }
          continue;
        }
        catch (Exception x)
        { log("Error: accept connection failed: "+x.toString()); continue; }

        input = socket.getInputStream();
        output = socket.getOutputStream();

        // A read of zero or -1 bytes closes the socket without a reply.
        len = input.read(buff);
        if (len <= 0)
        { 
          log("Error: read connection failed"); 
          socket.close(); 
          continue; 
        }
        message = new String(buff,0,len).trim();
        // Management GET requests are not logged.
        if (!message.startsWith("GET /"))
          log("rcv message: ["+message+"]");

        if (   message.startsWith("HELLO-")
            || message.startsWith("HELLA-"))
        {
          // The join handler decides whether the socket stays open as a ring link, so it is not
          // closed here.
          processHello(message,socket);
        }
        else if (message.startsWith("LEFT-"))
        {
          processLeft(message,socket);
        }
        else if (message.startsWith("JUMP-"))
        {
          processJump(message);
          socket.close();
        }
        else if (message.startsWith("GET /"))
        {
          // Drops the leading "GET " but keeps the slash, so "GET /status HTTP/1.0" becomes
          // "/status HTTP/1.0".
          message = message.substring(4);
          mgmt.processRequest(message,new PrintWriter(output,true));
          output.flush();
          socket.close();
        }
        else // ignore
          socket.close();
      }
      catch (Exception x)
      {
        // Any failure while handling one connection is logged and the loop keeps accepting.
        log("error: "+x.getMessage());
        if (config.getDebug())
          x.printStackTrace(out);
      }
    } // end while

    // Reached after stopServer clears serve; the log file is closed before the logo is printed.
    try { acceptSocket.close(); } catch (Exception e) { }
    if (logFos != null)
      try { logFos.close(); } catch (Exception e) { }
    displayLogo();
    System.err.println("Zenvizo cluster 3.0 stopped");
  }
  
  /**
   * Tokens split on "*" give the joining server (HELLO or HELLA) and an optional LOOP server that
   * replaces it as the target of the outgoing link. Senders outside the cluster get NOP and a
   * locked node answers BUSY. A node that already has a receiving link redirects the joiner (TRY
   * or CNX). A joiner earlier in the config gets SND, its socket becomes the receiving link and
   * this node opens the sending link. Any other joiner gets RCV and its socket becomes the sending
   * link.
   */
  private void processHello(String message, Socket socket) throws Exception
  {
    log("processHello");
    FailoverServer  fs = null;
    FailoverServer  loop = null;

    StringParser sp = new StringParser(message,"*");
    while (sp.hasMoreTokens())
    {
      FailoverServer f = FailoverServer.parse(sp.nextToken());
      if ("HELLO".equals(f.getMessage()) || "HELLA".equals(f.getMessage()))
        fs = f;
      else if ("LOOP".equals(f.getMessage()))
        loop = f;
    }
    Failover fo = new Failover(this,socket,fs,"FailoverAccept");
    if (!inCluster(fs))
    {
      fo.sendMessage("NOP-"+server.toString(),false);
      fo.closeConnection();
      return;
    }
    if (lock)
    {
      fo.sendMessage("BUSY-"+server.toString(),false);
      fo.closeConnection();
      return;
    }
    setActive(fs);

    StringBuffer sb;
    // Looks up the config entry after the joiner, wrapping to the first. With entries A, B, C,
    // this node at C and joiner B, that entry is C itself; it is not in servers, so isActive is
    // false and CNX is sent.
    if (rcv != null) // a server can connect to his right
    {
      // is there another server to the right ?
      FailoverServer should = null;
      int pos = 0;
      for (int i=0; i<config.getServer().length; i++)
        if (fs.equals(config.getServer()[i]))
        {
          if (i<config.getServer().length-1)
            should = config.getServer()[i+1];
          else
            should = config.getServer()[0];
          break;
        }
      if (!isActive(should))
        should = null;

      if (should != null)
        log(fs+" should connect to "+should);

      // HELLA always gets CNX with the current receiving target; HELLO gets TRY only when a
      // different active successor exists.
      if (   ("HELLA".equals(fs.getMessage()))
          || (should == null)
          || (should.equals(fs)))
      {
        // reply is : CNX-
        sb = new StringBuffer("CNX-");
        sb.append(rcv.target.toString());
        fo.sendMessage(sb.toString(),false);
      }
      else
      {
        // reply is : TRY-
        sb = new StringBuffer("TRY-");
        sb.append(should.toString());
        fo.sendMessage(sb.toString(),false);
      }
      fo.closeConnection();
      return;
    }
    else if (greaterThan(fs))
    {
      // I should connect
      sb = new StringBuffer("SND-");
      sb.append(server.toString());
      fo.sendMessage(sb.toString(),false);

      // The joiner's socket becomes this node's receiving link, and a new connection to the left
      // target carries LEFT.
      rcv = new FailoverReceive(this,socket,fs);
      rcv.start();
      FailoverServer left = null;
      if (loop == null)
        left = fs;
      else
        left = loop;
      Socket sock = new Socket(left.getHost(),left.getPort());
      fo = new Failover(this,sock,left,"FailoverAccept");
      sb = new StringBuffer("LEFT-");
      sb.append(server.toString());
      String s1 = fo.sendMessage(sb.toString());
      // An existing sending link is redirected to the new socket instead of a second FailoverSend
      // being created.
      if (snd != null) // a server can connect to his right
        reconnectRight(sock,left,s1);
      else
      {
        snd = new FailoverSend(this,sock,left,s1);
        snd.start();
      }
    }
    else
    {
      // Sender should connect to me
      sb = new StringBuffer("RCV-");
      sb.append(server.toString());
      // Here the joiner's own socket becomes the sending link and stays open.
      fo.sendMessage(sb.toString(),true);
      if (snd != null) // a server can connect to his right
        reconnectRight(socket,fs,message);
      else
      {
        snd = new FailoverSend(this,socket,fs,message);
        snd.start();
        // keep socket connection opened
      }
    }
  }

  /**
   * True only when fs appears before this node in the config; with the default priorities that
   * means higher priority. With entries A, B, C and this node at C, A and B return true.
   */
  private boolean greaterThan(FailoverServer fs)
  {
    // Zenvizo priority is decreasing => lesser index => greater priority
    for (int i=0; i<myPosition; i++)
      if (fs.equals(config.getServer()[i]))
        return true;
    return false;
  }

  /**
   * LEFT-
   * [*FAILED-]
   */
  private void processLeft(String message, Socket socket) throws Exception
  {
    log("processLeft");
    FailoverServer  fs = null, failed = null;

    StringParser sp = new StringParser(message,"*");
    while (sp.hasMoreTokens())
    {
      FailoverServer f = FailoverServer.parse(sp.nextToken());
      if ("LEFT".equals(f.getMessage()))
        fs = f;
      else if ("FAILED".equals(f.getMessage()))
        failed = f;
    }

    if (!inCluster(fs))
    {
      String s = "NOP-"+server.toString();
      output.write(s.getBytes());
      output.flush();
      socket.close();
      return;
    }
    setActive(fs);
    StringBuffer sb;
    String old = null;
    if (rcv != null)
    {
      old = rcv.getTarget().toString();
      rcv.stopFailover();
    }
    rcv = new FailoverReceive(this,socket,fs);
    sb = new StringBuffer("WELCOME-");
    sb.append(server.toString());
    if (   !server.getMaster()
        && !fs.getMaster()
        && (getActiveZenvizo() != null))
    {
      sb.append("*ACTIVE-").append(getActiveZenvizo().toString());
    }
    rcv.sendMessage(sb.toString(),false);
    rcv.start();
    if (fs.getMaster())
      stopZenvizo();
    if (failed != null)
    {
      if (snd != null)
      {
        setInactive(failed);
        sb = new StringBuffer("FAILED-");
        sb.append(failed.toString());
        sb.append("*FROM-").append(fs);
        sendRight(sb.toString(),"accept");
      }
    }
  }

  private void processJump(String message) throws Exception
  {
    log("processJump");
    FailoverServer  f = FailoverServer.parse(message);
    Socket sock = new Socket(f.getHost(),f.getPort());
    Failover fo = new Failover(this,sock,f,"FailoverAccept");
    StringBuffer sb = new StringBuffer("LEFT-");
    sb.append(server.toString());
    String s = fo.sendMessage(sb.toString());
    if (snd != null) // a server can connect to his right
      reconnectRight(sock,f,s);
    else
    {
      snd = new FailoverSend(this,sock,f,s);
      snd.start();
    }
    setActive(f);
    sb = new StringBuffer("DONE-");
    sb.append(server.toString());
    output.write(sb.toString().getBytes());
  }

  /**
   * Only peers in servers count, so a message naming this node itself gets NOP.
   */
  private boolean inCluster(FailoverServer fs)
  {
    for (int i=0; i<servers.size(); i++)
    {
      if (fs.equals((FailoverServer)servers.get(i)))
        return true;
    }
    return false;
  }

  void setActive(FailoverServer fs)
  {
    for (int i=0; i<servers.size(); i++)
    {
      if (fs.equals((FailoverServer)servers.get(i)))
      {
        ((FailoverServer)servers.get(i)).setActive(true);
        break;
      }
    }
  }

  void setInactive(FailoverServer fs)
  {
    for (int i=0; i<servers.size(); i++)
    {
      if (fs.equals((FailoverServer)servers.get(i)))
      {
        ((FailoverServer)servers.get(i)).setActive(false);
        if (((FailoverServer)servers.get(i)).getZenvizoActive())
          ((FailoverServer)servers.get(i)).setZenvizoActive(false);
        break;
      }
    }
  }

  boolean isActive(FailoverServer fs)
  {
    for (int i=0; i<servers.size(); i++)
      if (fs.equals((FailoverServer)servers.get(i)))
        return ((FailoverServer)servers.get(i)).getActive();
    return false;
  }

  FailoverServer getActive(FailoverServer fs)
  {
    if (fs.equals(server))
      return server;
    for (int i=0; i<servers.size(); i++)
      if (fs.equals((FailoverServer)servers.get(i)))
        return (FailoverServer)servers.get(i);
    return null;
  }

  void setSend(FailoverSend fs)
  {
    snd = fs;
  }

  FailoverSend getSend()
  {
    return snd;
  }

  void sendRight(String s, String from) throws IOException
  {
    if (snd == null)
    {
      toBeSentToRight.add(s);
      log("message ["+s+"] stacked");
      return;
    }
    log("pass thru ["+s+"] from "+from+" to "+snd.target);
    snd.addMessage(s);
    synchronized (snd)
    { snd.notifyAll(); }
  }

  void reconnectRight(Socket socket, FailoverServer fs, String s) throws IOException
  {
    snd.askReconnect(socket,fs,s);
    synchronized (snd)
    { snd.notifyAll(); }
  }

  boolean getLoopClose()
  {
    return loopClose;
  }

  void setLoopClose(boolean b)
  {
    loopClose = b;
  }

  void addServer(FailoverServer dispo, ArrayList next)
  {
    setActive(dispo);
    if (dispo.getZenvizoActive())
      setActiveZenvizo(dispo);
    for (int i=0; i<next.size(); i++)
    {
      FailoverServer fs = (FailoverServer)next.get(i);
      setActive(fs);
      if (fs.getZenvizoActive())
        setActiveZenvizo(fs);
    }

    if (isZenvizoRunning())
    {
      if (!dispo.equals(server))
      {
        if (dispo.getZenvizoActive())
        {
          if (dispo.getMaster())
          {
            log("Master on - stopping Zenvizo");
            stopZenvizo();
          }
          else
          {
            if (dispo.getPriority() > server.getPriority())
            {
              log(dispo.getName()+" has greater priority - stopping Zenvizo");
              stopZenvizo();
            }
          }
        }
      }
      else
      {
        for (int i=0; i<next.size(); i++)
        {
          FailoverServer fs = (FailoverServer)next.get(i);
          if (!fs.equals(server))
          {
            if (fs.getZenvizoActive())
            {
              if (fs.getMaster())
              {
                log("Master on - stopping Zenvizo");
                stopZenvizo();
              }
              else
              {
                if (fs.getPriority() > server.getPriority())
                {
                  log(fs.getName()+" has greater priority - stopping Zenvizo");
                  stopZenvizo();
                }
              }
            }
          }
        }
      }
    }
  }

  synchronized void setActiveZenvizo(FailoverServer fs)
  {
    boolean found = false;
    for (int i=0; i<servers.size(); i++)
    {
      FailoverServer f = (FailoverServer)servers.get(i);
      if (fs.equals(f))
      {
        f.setZenvizoActive(true);
        found = true;
        log("set active Zenvizo "+f);
      }
      else if (f.getActive())
      {
        f.setZenvizoActive(false);
        log("unset active Zenvizo "+f);
      }
    }
  }

  /**
   * getActiveZenvizo
   * @return the active Zenvizo server
   */
  FailoverServer getActiveZenvizo()
  {
    for (int i=0; i<servers.size(); i++)
    {
      FailoverServer f = (FailoverServer)servers.get(i);
      if (f.getZenvizoActive())
        return f;
    }
    return null;
  }

  FailoverServer getMasterZenvizo()
  {
    for (int i=0; i<servers.size(); i++)
    {
      FailoverServer f = (FailoverServer)servers.get(i);
      if (f.getMaster())
        return f;
    }
    return null;
  }

  /**
   * getMaxPriorityActiveServer
   * @return the max priority active server
   */
  FailoverServer getMaxPriorityActiveServer()
  {
    int max = 0, idx = 0;
    for (int i=0; i<servers.size(); i++)
    {
      FailoverServer f = (FailoverServer)servers.get(i);
      if (f.getActive())
      {
        if (f.getPriority() > max)
        {
          max = f.getPriority();
          idx = i;
        }
      }
    }
    return (FailoverServer)servers.get(idx);
  }

  synchronized void setInactiveZenvizo(FailoverServer fs)
  {
    boolean found = false;
    for (int i=0; i<servers.size(); i++)
    {
      FailoverServer f = (FailoverServer)servers.get(i);
      if (fs.equals(f))
      {
        f.setZenvizoActive(false);
        found = true;
      }
    }
  }

  boolean isZenvizoRunning()
  {
    return zenvizoThread.getRunning();
  }

  synchronized void startZenvizo()
  {
    log("startZenvizo");
    if (isZenvizoRunning())
    {
      log("Zenvizo EJB server already running");
      return;
    }
    if (zenvizoStarting)
    {
      log("Zenvizo EJB server already starting");
      return;
    }
    try
    {
      manager = null;
      zenvizoStarting = true;
      zenvizoThread.setRunning(true);
      server.setZenvizoActive(true);
      synchronized (zenvizoThread)
      {
        zenvizoThread.notifyAll();
        log("##### STARTING ZENVIZO #####");
      }
      failoverWaitZenvizo = new FailoverWaitZenvizo(this);
      failoverWaitZenvizo.start();
    }
    catch (Throwable t)
    {
      if (config.getDebug())
        t.printStackTrace(out);
    }
  }

  void stopZenvizo()
  {
    if (   zenvizoThread.getRunning()
        || zenvizoStarting)
    {
      log("stopZenvizo");
      try
      {
        server.setZenvizoActive(false);
        if (manager != null)
        {
          log("launch ShutdownHook");
          Runtime.getRuntime().removeShutdownHook(manager.getShutdownHook());
          manager.getShutdownHook().run();
          manager.reset();
          manager = null;
          System.gc();
          log("##### ZENVIZO STOPPED #####");
          zenvizoThread.setRunning(false);
        }
        else if (failoverWaitZenvizo != null)
        {
          log("notify failoverWaitZenvizo to stop zenvizo");
          failoverWaitZenvizo.stopZenvizo();
        }
      }
      catch (Throwable t)
      {
        if (config.getDebug())
          t.printStackTrace(out);
      }
    }
  }

  synchronized void stopServer()
  {
    log("stopServer");
    try
    {
      stopZenvizo();
      server.setActive(false);
      server.setZenvizoActive(false);
      zenvizoThread.stopServer();
      synchronized (zenvizoThread)
      {
        zenvizoThread.notifyAll();
      }
      if (snd != null)
        snd.serve = false;
      if (rcv != null)
        rcv.serve = false;
      serve = false;
    }
    catch (Throwable t)
    {
      if (config.getDebug())
        t.printStackTrace(out);
    }
  }

  public void displayLogo()
  {
    out.println("     _           _                    ____ _           _");
    out.println("    | | ___  ___| |__   ___  _ __    / ___| |_   _ ___| |_ ___ _ __");
    out.println(" _  | |/ _ \\/ _ \\ '_ \\ / _ \\| '_ \\  | |   | | | | / __| __/ _ \\ '__|");
    out.println("| |_| |  __/  __/ |_) | (_) | |_) | | |___| | |_| \\__ \\ ||  __/ |");
    out.println(" \\___/ \\___|\\___|_.__/ \\___/| .__/   \\____|_|\\__,_|___/\\__\\___|_|");
    out.println("                            |_|");
  }

  public void displayStartupLogo()
  {
    displayLogo();
    Date d = new Date();
    // Falls back to "3.0" when version.properties cannot be read.
    String ver = getServerVersion();
    out.println("Zenvizo Cluster "+ver+" started successfully at "+d.toString());
    System.err.println("Zenvizo Server "+ver+" started successfully at "+d.toString());
  }

  public void log(String msg)
  {
    // Nothing is written unless debug is enabled in the failover config.
    if (config.getDebug())
      out.println("--> "+getName()+" ["+Failover.logTime()+"] "+msg);
  }

  private void setStderr()
  {
    System.err.println(">>> FailoverAccept.setStderr: getStderr="+zenvizoServer.getStderr());
    if (zenvizoServer.getStderr() != null && zenvizoServer.getStderr().length() > 0) {
      String s = null;
      try
      {
        s = zenvizoServer.getStderr().replace('/',File.separatorChar);
        File fp = new File(s);
        if (!fp.isAbsolute())
        {
          // Relative paths are placed under zenvizo.base, then separators are normalised for the
          // platform.
          s = System.getProperty("zenvizo.base")+"/"+s;
          s = s.replace('/',File.separatorChar);
        }
        fp = new File(s);
        if (fp.exists())
        {
          File dir = fp.getParentFile();
          String name = fp.getName().replace('.','_')+".bak";
          FileUtility.CopyFile(fp,new File(dir,name));
        }
        fp.createNewFile();
        PrintStream ps = new PrintStream(new FileOutputStream(s));
        System.setOut(ps);
        System.setErr(ps);
      }
      catch (Exception e)
      {
        System.err.println("Error creating "+s+":");
        e.printStackTrace();
      }
    }
  }

  private String getServerVersion()
  {
    Properties prop = null;
    InputStream in = null;
    try
    {
      in = getClass().getClassLoader().getResourceAsStream("zenvizo/server/version.properties");
      prop = new Properties();
      prop.load(in);
    }
    catch (Throwable t)
    { }
    finally
    {
      if (in != null)
        try { in.close(); } catch (IOException e) { }
    }
    if (prop != null && prop.getProperty("version") != null)
      return prop.getProperty("version");
    return "3.0";
  }

}

package zenvizo.server.system.superviser;
import java.io.File;
import java.rmi.Naming;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJBObject;
import javax.ejb.SessionBean;
import javax.rmi.PortableRemoteObject;
import zenvizo.process.Storage;
import zenvizo.server.Manager;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringParser;

@ClassVersion(
    date = { "15/12/2008", "27/01/2009", "27/02/2009" },
    reason = { "Correction : the delete button didn't work if process wasn't 'output only'",
               "Adding : parentheses in select request",
               "Adding : test content before javatoXml in processMsg method" })
public class AdminEjb implements SessionBean
{
    private void replayAll(long sTime,long eTime, String procVers,
                           int state, int errCount, int errType, int endState, ArrayList timers)
    {
        if (debug)
            System.err.println("--> AdminEjb.replayAll(" + sTime + "," + eTime + "," + procVers + "," +
                               state + "," + errCount + "," + errType + "," + endState + "," + timers + ")");

        Connection con = null;
        EJBObject remote = null;
        try
        {
            con = Manager.getInstance().getBpmConnection();
            StringBuilder req = new StringBuilder();
            req.append("select SESSID,SEQUENCE from ZENVIZO_BPM_PROCESS");
            req.append(" where PROC_NAME=?");
            boolean hasVers = (procVers != null) && (procVers.length() > 0);
            if (hasVers)
                req.append(" and PROC_VERS=?");
            if (sTime > 0)
                req.append(" and START_T > ").append(sTime);
            if (eTime > 0)
                req.append(" and END_T < ").append(eTime);
            if (state != 0)
                req.append(" and STATE_ID=").append(state);

            if (debug)
                System.err.println("--> SQL: [" + req.toString() + "]");

            java.sql.PreparedStatement stmt = con.prepareStatement(fixSql(con, req.toString()));
            stmt.setString(1, processName);
            if (hasVers)
                stmt.setString(2, procVers);
            java.sql.ResultSet rs = stmt.executeQuery();
            StringBuilder sb = new StringBuilder("rmi://localhost:");
            ConfigProperty[] cf = Manager.getInstance().getZenvizoServer().getJrmpServerConfig().getConfigProperty();
            Object port = ConfigProperty.getValue("portNumber", cf);
            sb.append(port).append("/");
            if (processJndiName.startsWith("ejb/"))
                sb.append(processJndiName.substring(4));
            else
                sb.append(processJndiName);

            Object obj = Naming.lookup(sb.toString());
            javax.ejb.EJBHome home = (javax.ejb.EJBHome) PortableRemoteObject.narrow(obj, javax.ejb.EJBHome.class);
            Class hc = home.getClass();
            java.lang.reflect.Method met = hc.getMethod("create", (Class[]) null);
            remote = (javax.ejb.EJBObject) met.invoke(home, (Object[]) null);
            Class[] npars = null;
            Object[] nargs = null;
            npars = new Class[]
                {
                    String.class, int.class, int.class, List.class, int.class
                };
            nargs = new Object[5];
            nargs[1] = new Integer(errCount);
            nargs[2] = new Integer(errType);
            nargs[3] = timers;
            nargs[4] = new Integer(endState);
            met = remote.getClass().getMethod("replay", npars);
            while (rs.next())
            {
                nargs[0] = rs.getString(1);
                if (errCount == -1)
                    nargs[1] = new Integer(rs.getInt(2));
                met.invoke(remote, nargs);
                if (Manager.getInstance().getLogger().getSuperviserLog() != null)
                    Manager.getInstance().getLogger().getSuperviserLog().
                    broadcast("PROCESS:" + processJndiName + "\f" + nargs[0] + "\freplay");
            }

            rs.close();
            stmt.close();
        }
        catch (SQLException x)
        {
            log(x);
        }
        catch (Exception x)
        {
            x.printStackTrace();
        }
        finally
        {
            try
            {
                con.close();
            }
            catch (Exception x)
            {
            }
            try
            {
                remote.remove();
            }
            catch (Exception x)
            {
            }
        }
    }

    private int getProcessStateOk(long sTime, long eTime, String procVers)
    {
        if (debug)
            System.err.println("--> AdminEjb.getProcessStateOk(" + sTime + "," + eTime + "," + procVers + ")");

        int nb = 0;
        Connection con = null;
        try
        {
            con = Manager.getInstance().getBpmConnection();
            StringBuilder req = new StringBuilder();
            req.append("select count(SESSID) from ZENVIZO_BPM_PROCESS");
            req.append(" where PROC_NAME=?");
            boolean hasVers = (procVers != null) && (procVers.length() > 0);
            if (hasVers)
                req.append(" and PROC_VERS=?");
            if (sTime > 0)
                req.append(" and START_T > ").append(sTime);
            if (eTime > 0)
                req.append(" and END_T < ").append(eTime);
            req.append(" and STATE_ID=").append(2);

            if (debug)
                System.err.println("--> SQL: [" + req.toString() + "]");

            java.sql.PreparedStatement stmt = con.prepareStatement(fixSql(con, req.toString()));
            stmt.setString(1, processName);
            if (hasVers)
                stmt.setString(2, procVers);
            java.sql.ResultSet rs = stmt.executeQuery();
            if (rs.next())
                nb = rs.getInt(1);

            rs.close();
            stmt.close();

            if (nb > 0)
                nb = 2;
            else
                nb = 0;
        }
        catch (SQLException x)
        {
            log(x);
        }
        catch (Exception x)
        {
            x.printStackTrace();
        }
        finally
        {
            try
            {
                con.close();
            }
            catch (Exception x)
            {
            }
        }

        return nb;
    }

    private int countProcessLog(long sTime, long eTime, String fileName)
    {
        Connection con = null;
        StringBuilder sb = new StringBuilder();
        int nb = 0;
        try
        {
            if (fileName.length() == 0)
                con = Manager.getInstance().getBpmConnection();
            else
                con = getArchiveConnection(fileName);
            StringBuilder req = new StringBuilder();
            req.append("select count(*) from ZENVIZO_BPM_ALERT");
            req.append(" where PROC_NAME=?");
            req.append(" and PROC_VERS > 0");
            if (sTime > 0)
                req.append(" and TIME > ").append(sTime);
            if (eTime > 0)
                req.append(" and TIME < ").append(eTime);

            java.sql.PreparedStatement stmt = con.prepareStatement(fixSql(con, req.toString()));
            stmt.setString(1, processName);
            java.sql.ResultSet rs = stmt.executeQuery();
            if (rs.next())
                nb = rs.getInt(1);
            rs.close();
            stmt.close();
        }
        catch (Exception x)
        {
            x.printStackTrace();
        }
        finally
        {
            try
            {
                con.close();
            }
            catch (Exception x)
            {
            }
        }

        return nb;
    }

    private byte[] listProcessLog(long sTime, long eTime, int start, int count, String fileName)
    {
        Connection con = null;
        StringBuilder sb = new StringBuilder();
        try
        {
            if (fileName.length() == 0)
                con = Manager.getInstance().getBpmConnection();
            else
                con = getArchiveConnection(fileName);

            StringBuilder req = new StringBuilder();
            req.append("select SESSID,START_T,END_T,TIMEOUT,STATE_ID");
            req.append(" from ZENVIZO_BPM_PROCESS");
            req.append(" where PROC_NAME=?");
            if (sTime > 0)
                req.append(" and START_T > ").append(sTime);
            if (eTime > 0)
                req.append(" and END_T < ").append(eTime);
            req.append(" order by START_T desc");
            java.sql.PreparedStatement stmt = con.prepareStatement(fixSql(con, req.toString()));
            stmt.setString(1, processName);
            java.sql.ResultSet rs = stmt.executeQuery();

            // pour chaque process, on vérifie qu'il y a des infos alertes
            req = new StringBuilder();
            req.append("select count(*) from ZENVIZO_BPM_ALERT");
            req.append(" where SESSID=? and PROC_VERS > 0");
            java.sql.PreparedStatement ps = con.prepareStatement(fixSql(con, req.toString()));

            int idx = 0;
            int rec = 0;
            while (rs.next())
            {
                if ((start == idx) || (rec > 0))
                {
                    String sessId = rs.getString(1);
                    ps.setString(1, sessId);
                    java.sql.ResultSet rs2 = ps.executeQuery();
                    int nbRec = 0;
                    if (rs2.next())
                        nbRec = rs2.getInt(1);
                    // a process without alerts is skipped without advancing the index
                    if (nbRec == 0)
                        continue;
                    if (sb.length() > 0)
                        sb.append('\n');
                    sb.append(rs.getLong(2));
                    sb.append('\f').append(rs.getLong(3));
                    sb.append('\f').append(rs.getLong(4));
                    sb.append('\f').append(rs.getInt(5));
                    rs2.close();
                    sb.append('\f').append(nbRec);
                    sb.append('\f').append(sessId);
                    rec++;
                }
                if (rec == count)
                    break;
                idx++;
            }

            rs.close();
            ps.close();
            stmt.close();
        }
        catch (Exception x)
        {
            x.printStackTrace();
        }
        finally
        {
            try
            {
                con.close();
            }
            catch (Exception x)
            {
            }
        }

        return sb.toString().getBytes();
    }

    private byte[] readProcessLog(String fileName)
    {
        Connection con = null;
        StringBuilder sb = new StringBuilder();
        try
        {
            if (fileName.length() == 0)
                con = Manager.getInstance().getBpmConnection();
            else
                con = getArchiveConnection(fileName);

            StringBuilder req = new StringBuilder();
            req.append("select MSG_NAME,MSG_VALUE");
            req.append(" from ZENVIZO_BPM_ALERT");
            req.append(" where PROC_NAME=?");
            req.append(" and SESSID=?");
            req.append(" and PROC_VERS='0'");
            req.append(" and TIME=?");
            java.sql.PreparedStatement ps = con.prepareStatement(fixSql(con, req.toString()));
            ps.setString(1, processName);
            ps.setString(2, processSessId);

            req = new StringBuilder();
            req.append("select TIME,EVENT_NAME,MESSAGE,MSG_NAME,MSG_VALUE");
            req.append(" from ZENVIZO_BPM_ALERT");
            req.append(" where PROC_NAME=?");
            req.append(" and SESSID=?");
            req.append(" and PROC_VERS<>'0'");
            req.append(" order by TIME");
            if (debug)
                System.err.println("readProcessLog: SQL [" + req.toString() + "]");
            java.sql.PreparedStatement stmt = con.prepareStatement(fixSql(con, req.toString()));
            stmt.setString(1, processName);
            stmt.setString(2, processSessId);
            java.sql.ResultSet rs = stmt.executeQuery();
            int line = 0;
            while (rs.next())
            {
                line++;
                if (debug)
                    System.err.println("readProcessLog: line " + line);
                if (sb.length() > 0)
                    sb.append((char) 1);
                long t = rs.getLong(1);
                String en = rs.getString(2);
                String msg = rs.getString(3);
                String cn = rs.getString(4);
                String cv = rs.getString(5);
                sb.append(t);
                sb.append('\f').append(en);
                sb.append('\f').append(msg);
                sb.append('\f').append(cn);
                sb.append('\u0003').append(cv);
                ps.setLong(3, t);
                java.sql.ResultSet rs2 = ps.executeQuery();
                while (rs2.next())
                {
                    cn = rs2.getString(1);
                    cv = rs2.getString(2);
                    sb.append("\u0002").append(cn);
                    sb.append("\u0003").append(cv);
                }
                rs2.close();
            }

            rs.close();
            ps.close();
            stmt.close();
        }
        catch (Exception x)
        {
            x.printStackTrace();
        }
        finally
        {
            try
            {
                con.close();
            }
            catch (Exception x)
            {
            }
        }

        return sb.toString().getBytes();
    }

    public void deleteProcess(String name, String sessId, String lastMsg)
    {
        if (debug)
            System.err.println("--> Admin.deleteProces(" + name
                               + "," + sessId + "," + lastMsg + ")");
        if (sessId.startsWith("DA:"))
            deleteAllProcess(name, sessId.substring(3));
        else
        {
            try
            {
                Storage storage = new Storage();
                storage.removeProcess(name, sessId);
                if ((lastMsg != null) && (lastMsg.length() > 0))
                {
                    StringParser sp = new StringParser(lastMsg, "#");
                    File f = new File(sp.nextToken());
                    f.delete();
                }
            }
            catch (Exception x)
            {
                x.printStackTrace();
            }
        }
    }

    private void deleteAllProcess(String processName, String target)
    {
        long t = System.currentTimeMillis();
        StringParser sp = new StringParser(target, ":");
        long sTime = Long.parseLong(sp.nextToken());
        long eTime = Long.parseLong(sp.nextToken());
        int status = Integer.parseInt(sp.nextToken());
        int version = Integer.parseInt(sp.nextToken());
        // on extrait que les enreg. en base nécessites
        Connection con = null;
        int n = 0;
        try
        {
            con = Manager.getInstance().getBpmConnection();
            StringBuilder req = new StringBuilder();
            req.append("select SESSID from ZENVIZO_BPM_PROCESS");
            req.append(" where PROC_NAME=?");
            if (sTime > 0)
                req.append(" and START_T > ").append(sTime);
            if (eTime > 0)
                req.append(" and END_T < ").append(eTime);
            if (status != 0)
                req.append(" and STATE_ID=").append(status);
            if (version != 0)
                req.append(" and PROC_VERS=").append(version);
            java.sql.PreparedStatement stmt = con.prepareStatement(fixSql(con, req.toString()));
            stmt.setString(1, processName);
            java.sql.ResultSet rs = stmt.executeQuery();
            Storage storage = new Storage(con);
            while (rs.next())
            {
                String sessId = rs.getString(1);
                storage.removeProcess(processName, sessId);
                n++;
            }
            rs.close();
            stmt.close();
        }
        catch (Exception x)
        {
            x.printStackTrace();
        }
        finally
        {
            try
            {
                con.close();
            }
            catch (Exception x)
            {
            }
        }
        if (debug)
            System.err.println("Delete " + n + " process histories in " + (System.currentTimeMillis() - t)
                               + " ms");
    }

    boolean debug;
    String processJndiName;
    String processName;
    String processSessId;
}

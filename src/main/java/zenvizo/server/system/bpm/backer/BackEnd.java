/*
 * Stores and queries business-process work in JDBC tables (activity definitions, per-session work
 * items, grants, delegations, history and blobs) and forwards process-level actions to a
 * per-process remote bean through reflection. Every public database method sets the shared
 * connection field through getConnection, runs its prepared statements, commits when auto-commit
 * is off and releases the field through closeConnection. Private helpers such as getState,
 * isDelegatedBy, fillAttached and fillFromHistory use that field and expect it to be open already.
 * Methods that change work state synchronize on a mutex obtained from BootStrap. The static SQL
 * text is passed once per class through fix before first use.
 */
package zenvizo.server.system.bpm.backer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.Naming;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.security.cert.CertificateExpiredException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBHome;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import zenvizo.process.BlobContainer;
import zenvizo.process.ExitException;
import zenvizo.process.ProcessTimeoutException;
import zenvizo.process.Storage;
import zenvizo.process.StorageBase;
import zenvizo.process.TimedActivity;
import zenvizo.server.BootStrap;
import zenvizo.server.system.bpm.work.AuthToken;
import zenvizo.server.system.bpm.work.WorkManager;
import zenvizo.server.system.bpm.work.WorkManagerHome;
import zenvizo.util.UniqueId;

/**
 * Back end of Zenvizo. Contains all the work execution functions.
 */

public class BackEnd extends StorageBase implements Serializable 
{
    // Database mutex
    //
    static Object mutex = getMutex();

    // --- SQL statements ------------------------------------------------------
    //

    // Add activity
    //
    static String insertActivity = "insert into ZENVIZO_BPM_ACT_DEF (ID,PROC_NAME,PROC_DESCR,PROC_VERS,ACT_NAME,ACT_DESCR,BRANCH,SEQUENCE,START,ACTIVE,CDATE) values(?,?,?,?,?,?,?,?,?,'Y',?)";

    // Desactivate all activities
    //
    static String desactivateActivity = 
        "update ZENVIZO_BPM_ACT_DEF set ACTIVE='N', REACTIVATE=?, COMMENT=? where PROC_NAME=? and PROC_VERS<>? and ACTIVE='Y'";

    // Suspend process for an until time
    //
    static String suspendProcess = 
      "update ZENVIZO_BPM_ACT_DEF set ACTIVE='S', CDATE=?, REACTIVATE=?, COMMENT=? where PROC_NAME=? and PROC_VERS=? and ACTIVE='Y'";

    // Unsuspend an activity
    //
    static String unsuspendProcess = 
      "update ZENVIZO_BPM_ACT_DEF set ACTIVE='Y', CDATE=?, REACTIVATE=0, COMMENT=NULL where PROC_NAME=? and PROC_VERS=? and ACTIVE='S'";

    // Delete activity definition
    //
    public static String deleteActivity = "delete from ZENVIZO_BPM_ACT_DEF where ID=?";

    // Get activity id
    //
    static String getActivityId = "select ID from ZENVIZO_BPM_ACT_DEF where PROC_NAME=? and ACT_NAME=? and BRANCH=? and PROC_VERS=?";

    // Get activity id from process version regardless of actyivity state in ZENVIZO_BPM_ACT_DEF
    //
    static String getAllActivityId = "select ID from ZENVIZO_BPM_ACT_DEF where PROC_NAME=? and ACT_NAME=? and PROC_VERS=?";

    // Get activity data
    //
    static String getActivity = "select PROC_NAME, PROC_DESCR, PROC_VERS, ACT_NAME, ACT_DESCR, BRANCH, SEQUENCE, START, ACTIVE, CDATE, REACTIVATE, COMMENT from ZENVIZO_BPM_ACT_DEF where ID=?";

    // Get startable activity data
    //
    static String getStartableActivity = "select PROC_NAME, PROC_DESCR, PROC_VERS, ACT_NAME, ACT_DESCR, BRANCH, CDATE from ZENVIZO_BPM_ACT_DEF where ID=? and START='Y' and ACTIVE='Y'";

    // Get process active activities
    //
    static String getProcessActivities = "select ID, PROC_DESCR, ACT_NAME, ACT_DESCR, BRANCH, SEQUENCE, START, ACTIVE, CDATE from ZENVIZO_BPM_ACT_DEF where PROC_NAME=? and PROC_VERS=? and ACTIVE<>'N' ORDER BY SEQUENCE ASC";

    // Add work
    //
    static String insertWork = "insert into ZENVIZO_BPM_WORK (ID, SESSID, STATE, USER_NAME, UNTILTIME, CDATE) values(?,?,?,?,?,?)";

    // Update replayed work
    //
    static String updateReplayedWork = "update ZENVIZO_BPM_WORK set STATE=?, USER_NAME=?, UNTILTIME=?, CDATE=? where ID=? and SESSID=?";

    // Reserve work
    //
    static String reserveWork = "update ZENVIZO_BPM_WORK set STATE='R', USER_NAME=? where ID=? and SESSID=?";

    // Get suspended work
    //
    static String getSuspendedWork = "select ID, STATE from ZENVIZO_BPM_WORK where SESSID=? and (STATE='S' or STATE='+')";

    // unreserve work
    //
    static String unreserveWork = "update ZENVIZO_BPM_WORK set STATE='U' where ID=? and SESSID=? and STATE='R'";

    // Suspend suspendable work
    //
    static String suspendAllWork = "update ZENVIZO_BPM_WORK set STATE=? where SESSID=? and STATE=?";

    // Suspend work
    //
    static String suspendWork = "update ZENVIZO_BPM_WORK set STATE='S' where ID=? and SESSID=?";

    // Abort work
    //
    static String abortWork = "update ZENVIZO_BPM_WORK set STATE='A', USER_NAME=? where ID=? and SESSID=?";

    // Complete work
    //
    static String completeWork = "update ZENVIZO_BPM_WORK set STATE=?, USER_NAME=? where ID=? and SESSID=?";

    // Get work
    //
    static String getWork = "select SESSID, STATE, USER_NAME, UNTILTIME, CDATE from ZENVIZO_BPM_WORK where ID=?";

    // Get completed work
    //
    static String getCompletedWork = "select SESSID, UNTILTIME, CDATE, STATE from ZENVIZO_BPM_WORK where USER_NAME like ? and ID=? and (STATE='C' or STATE='A' or STATE='E' or STATE='O')";

    // Get completed but not granted/delegated
    //
    static String getExecutedByWork = "select ID, 'V' as SESSID from ZENVIZO_BPM_WORK where USER_NAME=? and (STATE='C' or STATE='A' or STATE='E' or STATE='O')";

    // Get active work
    //
    static String getActiveWork = "select ID, STATE, UNTILTIME from ZENVIZO_BPM_WORK where SESSID=? and (STATE='U' or STATE='R')";

    // Get work state
    //
    static String getWorkState = "select STATE from ZENVIZO_BPM_WORK where ID=? and SESSID=?";

    // Get expired work
    //
    static String getExpired = "select ID from ZENVIZO_BPM_WORK where SESSID=? and STATE='E'";

    // Delete paralel work
    //
    static String deleteParalelWork = "delete from ZENVIZO_BPM_WORK where ID=? and SESSID=?";

    // Delete pending work
    //
    static String deletePendingWork = "delete from ZENVIZO_BPM_WORK where SESSID=? and (STATE='U' or STATE='R')";

    // Expire pending work
    //
    static String expirePendingWork = "update ZENVIZO_BPM_WORK set STATE='E', USER_NAME=? where SESSID=? and (STATE='U' or STATE='R')";

    // Update due time
    //
    static String updateDue = "update ZENVIZO_BPM_WORK set UNTILTIME=? where ID=? and SESSID=?";

    // Get next work assigned to this user
    //
    static String getAutoNextWork = "select ID from ZENVIZO_BPM_WORK where SESSID=? and STATE='R' and USER_NAME=?";

    // Add history
    //
    static String insertHistory = "insert into ZENVIZO_BPM_HISTORY (ID,SESSID,USER_NAME,ACTION,CDATE,TIMEOUT,VALUE,COMMENT) values(?,?,?,?,?,?,?,?)";

    // Get history reverse order
    //
    static String getHistoryDesc = "select ID, USER_NAME, ACTION, CDATE, TIMEOUT, VALUE from ZENVIZO_BPM_HISTORY where SESSID=? ORDER BY CDATE DESC";

    // Get history normal order
    //
    static String getHistoryAsc = "select ID, USER_NAME, ACTION, CDATE, TIMEOUT, VALUE, COMMENT from ZENVIZO_BPM_HISTORY where SESSID=? ORDER BY CDATE ASC";

    // Grant work
    //
    public static String grantWork = "insert into ZENVIZO_BPM_GRANT (ID,PRINC_TYPE,PRINCIPAL,CDATE,PERMISSION) values(?,?,?,?,?)";

    // Get grant to start
    //
    public static String getGrantStart = "select ID, PERMISSION from ZENVIZO_BPM_GRANT where PRINCIPAL=? and PRINC_TYPE=? and (PERMISSION like '%S%' or PERMISSION like '%M%')";

    // Get grant to manage
    //
    public static String getGrantWork = "select ID, PERMISSION from ZENVIZO_BPM_GRANT where PRINCIPAL=? and PRINC_TYPE=? and (PERMISSION like '%E%' or PERMISSION like '%M%')";

    // Get grant to view
    //
    public static String getGrantComplete = "select ID, PERMISSION from ZENVIZO_BPM_GRANT where PRINCIPAL=? and PRINC_TYPE=? and (PERMISSION like '%E%' or PERMISSION like '%V%'or PERMISSION like '%M%')";

    // Get grant permissions on principal
    //
    public static String getGrantAll = "select ID, PERMISSION from ZENVIZO_BPM_GRANT where PRINCIPAL=? and PRINC_TYPE=?";

    // Delete all grant permission for this principal
    //
    public static String ungrantWork = "delete from ZENVIZO_BPM_GRANT where PRINCIPAL=?";

    // Delete grant permission for this principal id
    //
    public static String deleteGrantWork = "delete from ZENVIZO_BPM_GRANT where ID=?";

    // Get granted roles
    //
    public static String getGrantedRoles = "select PRINCIPAL, PRINC_TYPE from ZENVIZO_BPM_GRANT where ID=?";

    // Add work delegation
    //
    public static String delegateWork = "insert into ZENVIZO_BPM_DELEGATE (ID,SESSID,USER_NAME,PRINC_TYPE,PRINCIPAL,PERMISSION,CDATE,COMMENT) values(?,?,?,?,?,?,?,?)";

    // Add permanent work delegation
    //
    public static String delegateWorkPermanent = "insert into ZENVIZO_BPM_DELEGATE (ID,SESSID,USER_NAME,PRINC_TYPE,PRINCIPAL,PERMISSION,CDATE,EXPIRES,COMMENT) values(?,' ',?,?,?,?,?,?,?)";

    // Check work delegation
    //
    public static String isDelegatedBy = "select PERMISSION,USER_NAME,PRINCIPAL,EXPIRES,CDATE,COMMENT from ZENVIZO_BPM_DELEGATE where ID=? and (SESSID=? or SESSID=' ') and USER_NAME=? and PRINCIPAL<>?";

    // Check work delegation
    //
    public static String getDelegation = "select ID,SESSID from ZENVIZO_BPM_DELEGATE where PRINC_TYPE=? and PRINCIPAL=? and USER_NAME=?";

    // Get delegated work
    //
    public static String getDelegatedWork = "select ID,PERMISSION,EXPIRES,USER_NAME,SESSID from ZENVIZO_BPM_DELEGATE where PRINCIPAL=? and PRINC_TYPE=?";

    // Get permanent delegated work
    //
    public static String getPermanentDelegatedWork = "select ID,PERMISSION,EXPIRES,USER_NAME from ZENVIZO_BPM_DELEGATE where PRINCIPAL=? and PRINC_TYPE=? and SESSID=' '";

    // Reset delegated by user
    //
    public static String resetDelegateBy = "update ZENVIZO_BPM_DELEGATE set USER_NAME='-' where ID=? and SESSID=? and USER_NAME=?";

    // Delete delegate by user
    //
    public static String deleteDelegateBy = "delete from ZENVIZO_BPM_DELEGATE where ID=? and USER_NAME=? and SESSID=' '";

    // Delete all user delegation given by user
    //
    public static String deleteAllDelegation = "delete from ZENVIZO_BPM_DELEGATE where SESSID=?";

    // Get completed sessions between
    //
    public static String getCompletedBetween = "select SESSID from ZENVIZO_BPM_PROCESS where PROC_NAME=? and PROC_VERS=? and END_T>? and END_T<? and (STATE_ID=1 or STATE_ID=2 or STATE_ID=5)";

    // Delete work session
    //
    public static String deleteWorkSession = "delete from ZENVIZO_BPM_WORK where SESSID=?";

    // Delete session history
    //
    public static String deleteSessionHistory = "delete from ZENVIZO_BPM_HISTORY where SESSID=?";

    // Delete session delegation
    //
    public static String deleteSessionDelegation = deleteAllDelegation;

    // Delete session blob
    //
    public static String deleteBlob = "delete from ZENVIZO_BPM_BLOBDATA where SESSID=?";

    // Delete process
    //
    public static String deleteProcess = "delete from ZENVIZO_BPM_PROCESS where SESSID=?";

    // Delete correlation
    //
    public static String deleteCorr = "delete from ZENVIZO_BPM_CORR where SESSID=?";

    // Delete work session array
    //
    public static String[] deleteSession = 
    { deleteWorkSession, deleteSessionHistory, deleteSessionDelegation, deleteBlob, deleteProcess, deleteCorr };

    // Get all process activities
    //
    public static String getAllProcessActivities = "select ID from  ZENVIZO_BPM_ACT_DEF where PROC_NAME=?";

    // Work flow delete pieces
    //
    public static String[] deleteWorkFlow =
    { deleteActivity, 
      "delete from ZENVIZO_BPM_ATTACH_DEF where ID=?",
      "delete from ZENVIZO_BPM_DELEGATE where ID=?",
      deleteGrantWork,
      "delete from ZENVIZO_BPM_HISTORY where ID=?",
      "delete from ZENVIZO_BPM_WORK where ID=?" };

    // Insert work flow attachment
    //
    public static String insertAttach = "insert into ZENVIZO_BPM_ATTACH_DEF (ID,NAME,DESCRIPTION,TYPE,READ_ONLY) values(?,?,?,?,?)";

    // Get work flow attachments
    //
    public static String getAttached = "select NAME,DESCRIPTION,TYPE,READ_ONLY from ZENVIZO_BPM_ATTACH_DEF where ID=?";

    // Get process state
    //
    public static String getProcessState = "select STATE_ID from ZENVIZO_BPM_PROCESS where PROC_NAME=? and SESSID=?";

    // Count completed process instances between
    //
    public static String countCompletedProcess = "select COUNT(*) from ZENVIZO_BPM_PROCESS where PROC_NAME=? and PROC_VERS=? and END_T>? and END_T<? and (STATE_ID=1 or STATE_ID=2 or STATE_ID=5)";

    // Count active process instances between
    //
    public static String countActiveProcess = "select COUNT(*) from ZENVIZO_BPM_PROCESS where PROC_NAME=? and PROC_VERS=? and END_T>? and END_T<? and (STATE_ID=3 or STATE_ID=4 or STATE_ID=6)";

    // Get oldest started process
    //
    public static String getOldestInstance = "select min(END_T) from ZENVIZO_BPM_PROCESS where PROC_NAME=? and PROC_VERS=? and (STATE_ID=1 or STATE_ID=2 or STATE_ID=2 or STATE_ID=5)";

    // Get newest started process
    //
    public static String getNewestInstance = "select max(END_T) from ZENVIZO_BPM_PROCESS where PROC_NAME=? and PROC_VERS=? and (STATE_ID=1 or STATE_ID=2 or STATE_ID=2 or STATE_ID=5)";

    //
    // Storage statements fixed for the database in use
    //

    // Get blob metadata
    //
    static String getBlobInfo;

    // Update blob
    //
    static String updateBlob;

    // Insert blob 
    //
    static String insertBlob;

    // Get blob
    //
    static String getBlob;

    // Delete process
    //
    static String procDeleteProcess;

    // --- Variables -----------------------------------------------------
    //
    // Mutex for fixing the SQL statements
    static Object myFixMutex = new Object();

    // SQL statements have been fixed for the database
    //
    static boolean mySqlFixed;

    // EJB subclass or master implementation
    //
    protected boolean ejbUsed;

    // Stored connection for blob downloads
    //
    transient PreparedStatement downStmt;

    // Stored result for blob downloads
    //
    transient ResultSet downRes;

    // Stored stream for blob download
    //
    transient InputStream downStream;

    // Access to session/embeded implementation for work manager
    //
    transient WorkManager workManager;

    // Remote bean that starts process
    //
    transient Object remote;

    // Process of the cached remote bean
    //
    transient String remoteProc;

    // --- Constructors and initializers ---------------------------------
    //
    public BackEnd() throws Exception
    {
        // Opens a connection and releases it at once, so getConnection runs fix on the static
        // statements and a failure to reach the datasource shows up in the constructor. ejbUsed
        // stays false, so every later call asks BootStrap for a fresh connection and
        // closeConnection really closes it.
        connection = getConnection();
        closeConnection(connection);
    }

    public BackEnd(Connection con) throws Exception
    {
        // The caller's connection is kept for the object's whole life. Setting ejbUsed makes
        // getConnection hand back this same connection and closeConnection leave it open. It also
        // makes addWork skip its own commit. fix has not run yet at this point; it runs on the
        // first getConnection call.
        connection = con;
        ejbUsed = true;
    }

    // Adapt the SQL statements to the database once
    //
    public void fix(Connection connection) throws SQLException
    {
        // The statement strings are static, so the rewrite happens once per class, not once per
        // instance. mySqlFixed is tested and set inside myFixMutex, so two threads starting
        // together cannot both rewrite; a second pass would feed already rewritten text through
        // fixSql again. getBinary reads the database metadata before the first fixSql call.
        synchronized (myFixMutex)
        {
            if (!mySqlFixed)
            {
                DatabaseMetaData dbmd = connection.getMetaData();
                getBinary(dbmd);

                insertActivity = fixSql(insertActivity);
                desactivateActivity = fixSql(desactivateActivity);
                suspendProcess = fixSql(suspendProcess);
                unsuspendProcess = fixSql(unsuspendProcess);
                deleteActivity = fixSql(deleteActivity);
                getActivityId = fixSql(getActivityId);
                getAllActivityId = fixSql(getAllActivityId);
                getActivity = fixSql(getActivity);
                getStartableActivity = fixSql(getStartableActivity);
                getProcessActivities = fixSql(getProcessActivities);
                insertWork = fixSql(insertWork);
                updateReplayedWork = fixSql(updateReplayedWork);
                reserveWork = fixSql(reserveWork);
                getSuspendedWork = fixSql(getSuspendedWork);
                unreserveWork = fixSql(unreserveWork);
                suspendAllWork = fixSql(suspendAllWork);
                suspendWork = fixSql(suspendWork);
                abortWork = fixSql(abortWork);
                completeWork = fixSql(completeWork);
                getWork = fixSql(getWork);
                getCompletedWork = fixSql(getCompletedWork);
                getExecutedByWork = fixSql(getExecutedByWork);
                getActiveWork = fixSql(getActiveWork);
                getWorkState = fixSql(getWorkState);
                getExpired = fixSql(getExpired);
                deleteParalelWork = fixSql(deleteParalelWork);
                deletePendingWork = fixSql(deletePendingWork);
                expirePendingWork = fixSql(expirePendingWork);
                updateDue = fixSql(updateDue);
                getAutoNextWork = fixSql(getAutoNextWork);
                insertHistory = fixSql(insertHistory);
                getHistoryDesc = fixSql(getHistoryDesc);
                getHistoryAsc = fixSql(getHistoryAsc);
                grantWork = fixSql(grantWork);
                getGrantStart = fixSql(getGrantStart);
                getGrantWork = fixSql(getGrantWork);
                getGrantComplete = fixSql(getGrantComplete);
                getGrantAll = fixSql(getGrantAll);
                ungrantWork = fixSql(ungrantWork);
                deleteGrantWork = fixSql(deleteGrantWork);
                getGrantedRoles = fixSql(getGrantedRoles);
                delegateWork = fixSql(delegateWork);
                delegateWorkPermanent = fixSql(delegateWorkPermanent);
                isDelegatedBy = fixSql(isDelegatedBy);
                getDelegation = fixSql(getDelegation);
                getDelegatedWork = fixSql(getDelegatedWork);
                getPermanentDelegatedWork = fixSql(getPermanentDelegatedWork);
                resetDelegateBy = fixSql(resetDelegateBy);
                deleteDelegateBy = fixSql(deleteDelegateBy);
                deleteAllDelegation = fixSql(deleteAllDelegation);
                // deleteSessionDelegation was initialised to the same text as deleteAllDelegation,
                // so it is pointed at the rewritten field rather than rewritten separately.
                // deleteSession below picks up the rewritten text through this field.
                deleteSessionDelegation = deleteAllDelegation;
                getCompletedBetween = fixSql(getCompletedBetween);
                deleteWorkSession = fixSql(deleteWorkSession);
                deleteSessionHistory = fixSql(deleteSessionHistory);
                deleteBlob = fixSql(deleteBlob);
                deleteProcess = fixSql(deleteProcess);
                deleteCorr = fixSql(deleteCorr);
                getAllProcessActivities = fixSql(getAllProcessActivities);
                insertAttach = fixSql(insertAttach);
                getAttached = fixSql(getAttached);
                getProcessState = fixSql(getProcessState);
                countCompletedProcess = fixSql(countCompletedProcess);
                countActiveProcess = fixSql(countActiveProcess);
                getOldestInstance = fixSql(getOldestInstance);
                getNewestInstance = fixSql(getNewestInstance);

                // The arrays were filled at class load with the original statement strings.
                // Assigning new text to the fields does not change their elements, so each slot is
                // copied back by hand, in the same order as the declaration.
                deleteSession[0] = deleteWorkSession;
                deleteSession[1] = deleteSessionHistory;
                deleteSession[2] = deleteSessionDelegation;
                deleteSession[3] = deleteBlob;
                deleteSession[4] = deleteProcess;
                deleteSession[5] = deleteCorr;

                // Slots 0 and 3 share text with deleteActivity and deleteGrantWork, which were
                // rewritten above, so they take those fields. The other four slots only ever
                // existed as literals inside the array, so they are rewritten in place.
                deleteWorkFlow[0] = deleteActivity;
                deleteWorkFlow[1] = fixSql(deleteWorkFlow[1]);
                deleteWorkFlow[2] = fixSql(deleteWorkFlow[2]);
                deleteWorkFlow[3] = deleteGrantWork;
                deleteWorkFlow[4] = fixSql(deleteWorkFlow[4]);
                deleteWorkFlow[5] = fixSql(deleteWorkFlow[5]);

                // Fix the blob stuff 
                //
                getBlobInfo = fixSql(Storage.getBlobInfo);
                updateBlob = fixSql(Storage.updateBlob);
                insertBlob = fixSql(Storage.insertBlob);
                getBlob = fixSql(Storage.getBlob);

                // procDeleteProcess is built from Storage.deleteContextProcess rather than from
                // deleteProcess. deleteSession uses it, while purge reaches deleteProcess through
                // the deleteSession array.
                procDeleteProcess = fixSql(Storage.deleteContextProcess);

                // Set last and inside the lock, so any thread that later finds it true also finds
                // every statement and array slot already rewritten.
                mySqlFixed = true;
            }
        }
    }

    // --- Public method -------------------------------------------------
    // Add activity definition
    //
    public void addActivityDef(ActivityBacker desc) throws SQLException
    {
        try
        {
            // A NamingException from getConnection is swallowed here and in every block like it.
            // The method then goes on with whatever the connection field holds.
            connection = getConnection();
        }
        catch (NamingException nx)
        {
        }

        try
        {
            PreparedStatement ps;

            ps = connection.prepareStatement(insertActivity);
            // A new unique id in hex is generated for each definition and written back into desc.
            // That lets the caller learn the key that attachment, grant, work and history rows use
            // as ID.
            String id = UniqueId.toHexString(UniqueId.createId());
            desc.setActivityId(id);

            ps.setString(1, id);
            ps.setString(2, desc.getProcess());
            ps.setString(3, desc.getProcessDescription());
            ps.setInt(4, desc.getProcessVersion());
            ps.setString(5, desc.getActivity());
            ps.setString(6, desc.getDescription());

            // A missing branch is stored as a single blank
            //
            String branch = desc.getBranch();
            // A null branch is stored as a single blank, so addWork has to apply the same rule to
            // find this row again.
            if (branch == null)
                branch = " ";
            ps.setString(7, branch);
            ps.setInt(8, desc.getSequence());
            // START holds 'Y' or 'N'. ACTIVE is fixed to 'Y' by the statement text, and CDATE gets
            // the current time in milliseconds.
            if (desc.getStartable())
                ps.setString(9, "Y");
            else
                ps.setString(9, "N");
            ps.setLong(10, System.currentTimeMillis());
            ps.executeUpdate();
            ps.close();

            // Add attachments if any
            //
            if (desc.getAttachment() != null)
            {
                // Every attachment row of the definition shares the activity id, so it is bound
                // once. Only columns 2 to 5 are rebound on each pass of the loop.
                ps = connection.prepareStatement(insertAttach);
                AttachmentBacker[] ab = desc.getAttachment();

                ps.setString(1, id);
                for (int i = 0; i < ab.length; i++)
                {
                    ps.setString(2, ab[i].getName());
                    if (ab[i].getDescription() != null)
                        ps.setString(3, ab[i].getDescription());
                    else
                        ps.setNull(3, java.sql.Types.VARCHAR);
                    // TYPE holds 'M' for a mandatory attachment and 'O' otherwise. fillAttached
                    // reads 'M' back as mandatory and treats any other value as optional.
                    // READ_ONLY holds 'Y' or 'N'.
                    if (ab[i].getMandatory())
                        ps.setString(4, "M");
                    else
                        ps.setString(4, "O");
                    if (ab[i].getReadOnly())
                        ps.setString(5, "Y");
                    else
                        ps.setString(5, "N");
                    ps.executeUpdate();
                }
                ps.close();
            }
            // When auto-commit is off, the definition row and its attachment rows are committed
            // together.
            if (!connection.getAutoCommit())
                connection.commit();
            ps.close();
        }
        finally
        {
            closeConnection(connection);
        }
    }

    // Remove activity definition, no history is kept
    //
    public void removeActivityDef(String id) throws SQLException
    {
        try
        {
            connection = getConnection();
        }
        catch (NamingException nx)
        {
        }

        try
        {
            PreparedStatement ps;

            // Only the ZENVIZO_BPM_ACT_DEF row goes. Attachment, grant, delegation, history and
            // work rows keyed by this id stay. deleteWorkFlow, by contrast, clears all six tables
            // for every activity of a process.
            ps = connection.prepareStatement(deleteActivity);
            ps.setString(1, id);
            ps.executeUpdate();
            
            if (!connection.getAutoCommit())
                connection.commit();
            ps.close();
        }
        finally
        {
            closeConnection(connection);
        }
    }
    
    // Add work
    //
    public void addWork(ActivityBacker desc) throws SQLException
    {
        try
        {
            connection = getConnection();
        }
        catch (NamingException nx)
        {
        }

        try
        {
            PreparedStatement ps;
            ResultSet rs;

            // Get activity id
            //
            ps = connection.prepareStatement(getActivityId);
            // The definition is found by process, activity, branch and version. The branch must be
            // normalised to a blank exactly as addActivityDef stored it, or no row matches and an
            // IllegalArgumentException names the activity and branch.
            ps.setString(1, desc.getProcess());
            ps.setString(2, desc.getActivity());

            // A missing branch is stored as a single blank
            //
            String branch = desc.getBranch();
            if (branch == null)
                branch = " ";
            ps.setString(3, branch);
            ps.setInt(4, desc.getProcessVersion());
            rs = ps.executeQuery();
            if (!rs.next())
            {
                rs.close();
                ps.close();
                throw new IllegalArgumentException("Undefined activity " + desc.getActivity() + " branch " + desc.getBranch());
            }
            String id = rs.getString(1);
            // The id found is written into desc, so the history row below and the caller refer to
            // the stored definition.
            desc.setActivityId(id);
            rs.close();
            ps.close();

            // Check if next work is visible
            //
            if (desc.getAutoNext())
                delegate(id, desc.getSessid(), desc.getUser(), "U", desc.getUser(), desc.getPermissions(), true, null);

            // When autoNext is set, delegate first runs with autoNext true. That reuses this open
            // connection, skips the 'U' state check and the history row, and records a delegation
            // from the user to the same user as principal type 'U'. getState then returns "?" when
            // there is no work row yet for this id and session, so a fresh row is inserted. Any
            // other state means the work already exists for the session, and its state, user, due
            // time and date are overwritten.
            if ("?".equals(getState(id, desc.getSessid())))
            {
                ps = connection.prepareStatement(insertWork);
                ps.setString(1, id);
                ps.setString(2, desc.getSessid());
                // Auto-next work is stored already reserved ('R') for the user, the same state
                // reserve would set. Otherwise it starts as 'U' with no user, which is the only
                // state that reserve and the non-auto delegate accept.
                if (desc.getAutoNext())
                {
                    ps.setString(3, "R");
                    ps.setString(4, desc.getUser());
                }
                else
                {
                    ps.setString(3, "U");
                    ps.setNull(4, java.sql.Types.VARCHAR);
                }
                ps.setLong(5, desc.getDueTime());
                ps.setLong(6, System.currentTimeMillis());
            }
            else
            {
                ps = connection.prepareStatement(updateReplayedWork);
                if (desc.getAutoNext())
                {
                    ps.setString(1, "R");
                    ps.setString(2, desc.getUser());
                }
                else
                {
                    ps.setString(1, "U");
                    ps.setNull(2, java.sql.Types.VARCHAR);
                }
                ps.setLong(3, desc.getDueTime());
                ps.setLong(4, System.currentTimeMillis());
                ps.setString(5, id);
                ps.setString(6, desc.getSessid());
            }
            ps.executeUpdate();
            ps.close();

            // Update the history logs
            //
            ActTransitionBacker tb = new ActTransitionBacker();
            // A SENT row records who received the work. For auto-next VALUE is the single user.
            // Otherwise VALUE holds every principal granted on the activity, sorted and joined by
            // tabs. For example, grants to clerk and admin give "admin", a tab, then "clerk".
            tb.setTransition(ActTransitionBacker.SENT);
            long timestamp = System.currentTimeMillis();
            tb.setTimestamp(timestamp);
            tb.setUser(desc.getUser());
            tb.setActivityId(id);
            tb.setSessid(desc.getSessid());
            StringBuffer sb = new StringBuffer();
            if (desc.getAutoNext())
            {
                sb.append(desc.getUser());
            }
            else
            {
                // getGrantedRoles opens and closes its own connection through the shared field.
                // Outside EJB mode that leaves the field null. Saving and restoring it keeps this
                // method's open connection for the history insert and the commit that follow.
                Connection con = connection;
                String[] roles = getGrantedRoles(id);
                connection = con;
                for (int i = 0; i < roles.length; i++)
                {
                    if (i > 0)
                        sb.append('\t');
                    sb.append(roles[i]);
                }
            }
            tb.setValue(sb.toString());
            // addHistory is told neither to commit nor to fetch a connection, so the work row and
            // its SENT row go through one connection and are committed together below.
            addHistory(tb, false, false);
            // In EJB mode no commit is issued here. The outer finally still calls closeConnection,
            // which does nothing in that mode.
            if (!ejbUsed && !connection.getAutoCommit())
                connection.commit();
        }
        finally
        {
            closeConnection(connection);
        }
    }

    // Starts a process
    //
    public void start(ActivityBacker desc, List timers) throws IllegalStateException {
        // Call the remote EJB
        long timestamp = System.currentTimeMillis()-1;
        // The timestamp is taken one millisecond before the remote call. getHistoryAsc orders by
        // CDATE, so the STARTED row sorts ahead of any row stamped once the call has begun. The
        // bean for the process comes from getRemote, and startWork(user, permissions, timers) is
        // invoked by reflection; it returns the new session id.
        try
        {
            Object rem = getRemote(desc.getProcess());
            
            Class[] params = { String.class, String.class, List.class };
            Method met = rem.getClass().getMethod("startWork", params);
            Object[] args = new Object[3];
            args[0] = desc.getUser();
            
            // Only unique permissions
            //
            String perm = desc.getPermissions();
            // Permission letters are reduced to their first occurrences in order. For example
            // "EEVM" is passed as "EVM".
            StringBuilder sb = new StringBuilder();
            int len = perm.length();
            for (int i=0; i<len; i++)
            {
                char cp = perm.charAt(i);
                if (sb.indexOf(Character.toString(cp)) == -1)
                    sb.append(cp);
            }
            args[1] = sb.toString();
            args[2] = timers;
            String id = (String) met.invoke(rem, args);
            // isAutoNext opens its own connection. It looks for work in the new session that is
            // already reserved for this user, and if it finds some it sets desc's activity id and
            // autoNext.
            desc.setSessid(id);

            // Check for auto next
            isAutoNext(desc);
        }
        catch (Throwable x)
        {
            // Any failure, whether reflective, remote or from the database, is rethrown as an
            // IllegalStateException with the original as its cause, and no STARTED history row is
            // written.
            IllegalStateException sex = new IllegalStateException(x.toString());
            sex.initCause(x);
            throw sex;
        }

        try
        {
            // Add to history
            //
            // Add a transition
            ActTransitionBacker tb = new ActTransitionBacker();
            // The STARTED row uses desc's activity id, which isAutoNext may just have replaced
            // with the id of the reserved work. addHistory(tb, true) fetches its own connection
            // and commits.
            tb.setTimestamp(timestamp);
            tb.setTransition(ActTransitionBacker.STARTED);
            tb.setUser(desc.getUser());
            tb.setActivityId(desc.getActivityId());
            tb.setSessid(desc.getSessid());

            addHistory(tb, true);
        }
        catch (SQLException sex)
        {
            IllegalStateException ix = new IllegalStateException(sex.toString());
            ix.initCause(sex);
            throw ix;
        }
        
    }

    // Get work with assigned role
    //
    public Collection getWork(String role, String usr, String process) throws SQLException {
        ArrayList work = new ArrayList();
        // The whole scan holds the shared mutex. The expiry deletes and reactivations it performs
        // therefore cannot interleave with reserve, complete, delegate or suspend running under
        // the same lock.
        synchronized (mutex)
        {
            try
            {
                connection = getConnection();
            }
            catch (NamingException nx)
            {
            }

            try
            {
                PreparedStatement psw = connection.prepareStatement(getWork);
                // psw and psa are prepared once and rebound for each id. Each id from a grant or
                // delegation is looked up as a definition (psa), then as work rows in every
                // session (psw).
                PreparedStatement psa = connection.prepareStatement(getActivity);

                String error = null;
                ResultSet rs, rsw, rsa;

                // Get delegated/granted workflows
                //
                for (int loop = 0; loop < 2; loop++)
                {
                    // Loop 0 reads grants that carry E or M permission, and loop 1 reads
                    // delegations. Both bind the role with principal type 'R' when a role is
                    // given, and otherwise usr with type 'U'.
                    PreparedStatement ps = null;
                    String statement = null;
                    switch (loop)
                    {
                    case 0:
                        statement = getGrantWork;
                        break;
                    case 1:
                        statement = getDelegatedWork;
                        break;
                    }

                    ps = connection.prepareStatement(statement);
                    if (role != null)
                    {
                        ps.setString(1, role);
                        ps.setString(2, "R");
                    }
                    else
                    {
                        ps.setString(1, usr);
                        ps.setString(2, "U");
                    }

                    rs = ps.executeQuery();
                    while (rs.next())
                    {
                        String id = rs.getString(1);

                        if (loop == 1) // Delegation has expirable delete it if it has
                        {
                            // EXPIRES 0 means the delegation never lapses. A past value deletes
                            // the row through deleteDelegateBy and the row is skipped; that
                            // statement only matches rows with a blank SESSID. No commit is issued
                            // at this point.
                            long expires = rs.getLong(3);
                            if (expires != 0 && expires < System.currentTimeMillis())
                            {
                                String user = rs.getString(4);
                                PreparedStatement psd = connection.prepareStatement(deleteDelegateBy);
                                psd.setString(1, id);
                                psd.setString(2, user);
                                psd.executeUpdate();
                                psd.close();
                                continue;
                            }
                        }

                        // A missing definition does not stop the scan. The message is kept and
                        // thrown only after every row has been processed, so only the last missing
                        // id is reported.
                        psa.setString(1, id);
                        rsa = psa.executeQuery();
                        if (!rsa.next())
                        {
                            error = "Undefined activity " + id;
                            rsa.close();
                            continue;
                        }

                        // Skip activities of other processes
                        //
                        if (process != null && !process.equals(rsa.getString(1)))
                        {
                            rsa.close();
                            continue;
                        }

                        // Deleted activities are ignored
                        String act = rsa.getString(9);
                        if (act.equals("N"))
                        {
                            rsa.close();
                            continue;
                        }

                        // Check for suspension expiry and reactivate
                        // all if all is right
                        if (act.equals("S"))
                        {
                            // REACTIVATE holds the suspension end. Once it has passed,
                            // unsuspendProcess runs on this same connection without closing it,
                            // and it commits all pending changes on the connection when
                            // auto-commit is off. suspendProcess stores Long.MAX_VALUE for an
                            // open-ended suspension, so such a suspension never lapses here.
                            long expires = rsa.getLong(11);
                            if (expires != 0 && expires < System.currentTimeMillis())
                                unsuspendProcess(rsa.getString(1), rsa.getInt(3), false);
                            else // suspension has not expired yet
                            {
                                rsa.close();
                                continue;
                            }
                        }
                        psw.setString(1, id);
                        // Every work row of this activity is returned, across all sessions, and
                        // each is filtered in turn.
                        rsw = psw.executeQuery();

                        while (rsw.next())
                        {
                            // Check if that work is already reserved and get
                            // due date from delegations
                            //
                            String stat = rsw.getString(2);
                            // Only states U, R, S and + are listed. For example, work in state 'C'
                            // or 'A' for the same activity is skipped.
                            if ("URS+".indexOf(stat) == -1)
                                continue;

                            // A delegation made for one session covers only that session.
                            String dsess = (loop == 1) ? rs.getString(5) : null;
                            // For example, a delegation made for session S1 hides the activity's
                            // work in session S2. A blank SESSID, as written by delegatePermanent,
                            // covers all sessions.
                            if (dsess != null && dsess.trim().length() > 0 && !dsess.trim().equals(rsw.getString(1).trim()))
                                continue;

                            ActivityBacker ab = new ActivityBacker();
                            ab.setActivityId(id);
                            ab.setUser(usr);
                            ab.setPermissions(rs.getString(2));
                            ab.setProcess(rsa.getString(1));
                            ab.setProcessDescription(rsa.getString(2));
                            ab.setProcessVersion(rsa.getInt(3));
                            ab.setActivity(rsa.getString(4));
                            ab.setDescription(rsa.getString(5));
                            ab.setBranch(rsa.getString(6).trim());
                            ab.setSequence(rsa.getInt(7));
                            ab.setStartable("Y".equals(rsa.getString(8)));
                            ab.setSessid(rsw.getString(1));

                            // isDelegatedBy is true when usr has passed this work on to another
                            // principal, so the work drops out of usr's list. An expired
                            // delegation of that kind is deleted and committed instead, and the
                            // work shows again.
                            if (isDelegatedBy(id, ab.getSessid(), usr))
                                continue;

                            // Work reserved by another user is hidden. Work reserved by usr is
                            // flagged reserved, and both suspended states, S and +, are flagged
                            // suspended.
                            if ("R".equals(stat))
                            {
                                String principal = rsw.getString(3);
                                if (!usr.equals(principal))
                                    continue;
                                ab.setReserved(true);
                            }
                            else if ("S".equals(stat) || "+".equals(stat))
                            {
                                ab.setSuspended(true);
                            }
                            ab.setDue(rsw.getLong(4));
                            ab.setReceived(rsw.getLong(5));
                            // indexOf compares with ActivityBacker.equals. When an equal entry is
                            // already listed, its permission string is extended instead of adding
                            // a duplicate. For example, a grant "E" followed by a delegation "V"
                            // gives "EV".
                            int idx = work.indexOf(ab);
                            if (idx == -1)
                            {
                                // Fill attachment references and modified
                                //
                                fillAttached(id, ab.getSessid(), ab);
                                fillFromHistory(id, ab.getSessid(), ab);
                                work.add(ab);
                            }
                            else
                            {
                                // Merge permission
                                ActivityBacker eab = (ActivityBacker) work.get(idx);
                                eab.setPermissions(eab.getPermissions() + ab.getPermissions());
                            }
                        }
                        rsa.close();
                        rsw.close();
                    }
                    rs.close();
                    ps.close();
                }
                psw.close();
                psa.close();

                if (error != null)
                    throw new IllegalArgumentException(error);
            }
            finally
            {
                closeConnection(connection);
            }
        }
        return work;
    }

    private boolean isDelegatedBy(String id, String sessid, String usr) throws SQLException
    {
        String principal = null;
        // Binds usr both as the delegating USER_NAME and as the PRINCIPAL that must differ. A
        // match is therefore a delegation usr made to someone else, either for this session or
        // with a blank (permanent) SESSID.
        PreparedStatement ps = connection.prepareStatement(isDelegatedBy);
        ps.setString(1, id);
        ps.setString(2, sessid);
        ps.setString(3, usr);
        ps.setString(4, usr);
        ResultSet rs = ps.executeQuery();
        boolean ret = false;

        if (rs.next())
        {
            // Only the first matching row is examined. A zero expiry counts as a live delegation.
            // A past expiry deletes the blank-session row through deleteDelegateBy and commits,
            // and the method returns false.
            long expires = rs.getLong(4);
            if (expires != 0 && expires < System.currentTimeMillis())
            {
                PreparedStatement psd = connection.prepareStatement(deleteDelegateBy);
                psd.setString(1, id);
                psd.setString(2, usr);
                psd.executeUpdate();
                psd.close();

                if (!connection.getAutoCommit())
                    connection.commit();
            }
            else
            {
                ret = true;
            }
        }
        rs.close();
        ps.close();
        ps = null;

        rs = null;
        return ret;
    }

    private void fillAttached(String id, String sessid, ActivityBacker ab) throws SQLException
    {
        // With a null sessid only the attachment definitions are read, as getProcessActivities
        // needs. Otherwise each attachment is completed from the blob stored for the activity's
        // process and session under the attachment's name.
        PreparedStatement ps = connection.prepareStatement(getAttached);
        ps.setString(1, id);
        ResultSet rs = ps.executeQuery();
        List list = new ArrayList();
        PreparedStatement psb = null;

        if (sessid != null)
            psb = connection.prepareStatement(getBlobInfo);
        while (rs.next())
        {
            AttachmentBacker att = new AttachmentBacker();

            att.setActivity(ab);
            att.setName(rs.getString(1));
            rs.getString(2);
            att.setDescription(rs.getString(2));
            if ("M".equals(rs.getString(3)))
                att.setMandatory(true);
            if ("Y".equals(rs.getString(4)))
                att.setReadOnly(true);

            // Fill information from the session
            //
            if (sessid != null)
            {
                // The blob row is keyed by ab's process and session and by the attachment name.
                // Its columns are read in the order Storage.getBlobInfo selects them: file,
                // comment, type, size, user and modified time.
                psb.setString(1, ab.getProcess());
                psb.setString(2, ab.getSessid());
                psb.setString(3, att.getName());
                ResultSet rsb = psb.executeQuery();
                if (rsb.next())
                {
                    att.setFile(rsb.getString(1));
                    att.setComment(rsb.getString(2));
                    att.setType(rsb.getString(3));
                    att.setSize(rsb.getLong(4));
                    att.setUser(rsb.getString(5));
                    att.setModified(rsb.getLong(6));
                }
                rsb.close();
            }
            list.add(att);
        }
        rs.close();
        if (psb != null)
            psb.close();
        ps.close();
        // ab's attachment array is only replaced when the definition has at least one attachment.
        if (list.size() > 0)
            ab.setAttachment((AttachmentBacker[]) list.toArray(new AttachmentBacker[0]));
    }

    private void fillFromHistory(String id, String sessid, ActivityBacker ab) throws SQLException
    {
        // The session's history is read newest first, across all activities. The first row's time
        // is kept as a fallback for the modified time.
        PreparedStatement ps = connection.prepareStatement(getHistoryDesc);
        ps.setString(1, sessid);
        ResultSet rs = ps.executeQuery();
        boolean modok = false;

        long timestamp = 0;
        while (rs.next())
        {
            if (timestamp == 0)
                timestamp = rs.getLong(4);

            // Modification time is last action on another activity
            //
            String histId = rs.getString(1);
            // A blank activity id, which addHistory stores for rows with no activity, is turned
            // into null. Such a row therefore counts as belonging to another activity.
            if (histId != null)
            {
                histId = histId.trim();
                if (histId.length() == 0)
                    histId = null;
            }
            // The newest row that belongs to a different activity, or to none, sets the modified
            // time and is not examined further. Every other row goes through the action switch.
            if (!modok && !id.equals(histId))
            {
                modok = true;
                ab.setModified(rs.getLong(4));
                continue;
            }

            // Select the action
            char action = rs.getString(3).charAt(0);
            // Because rows come newest first and each 'I' row overwrites the started fields, the
            // oldest 'I' row wins. Initiator is only set for a startable activity whose own 'I'
            // row names ab's user. Ended is taken from A, E, P or X rows of this activity only.
            switch (action)
            {
            case 'I':
                ab.setStarted(rs.getLong(4));
                ab.setStartedBy(rs.getString(2));
                if (ab.getStartable() && id.equals(histId) && ab.getStartedBy().equals(ab.getUser()))
                    ab.setInitiator(true);
                break;

            case 'A':
            case 'E':
            case 'P':
            case 'X':
                if (id.equals(histId))
                    ab.setEnded(rs.getLong(4));
            }
        }
        rs.close();
        ps.close();
        ps = null;
        rs = null;

        // If no other activity ever acted in the session, the modified time falls back to the
        // newest history row. It stays 0 when the session has no history at all.
        if (ab.getModifiedTime() == 0)
            ab.setModified(timestamp);
    }

    // Get startable process
    //
    public Collection getStart(String role, String usr, String process) throws SQLException {
        ArrayList start = new ArrayList();

        try
        {
            connection = getConnection();
        }
        catch (NamingException nx)
        {
        }

        // distinct maps a process name to its single listed entry, so each process is offered once
        // however many grants point into it.
        HashMap distinct = new HashMap();
        try
        {
            // Only grants carrying S or M permission are read, bound to the role as type 'R' or
            // else to usr as type 'U'.
            PreparedStatement ps = connection.prepareStatement(getGrantStart);

            if (role != null)
            {
                ps.setString(1, role);
                ps.setString(2, "R");
            }
            else
            {
                ps.setString(1, usr);
                ps.setString(2, "U");
            }

            ResultSet rs = ps.executeQuery();
            // getStartableActivity only matches definitions that are both startable and active, so
            // any other granted id falls into the branch below and is skipped.
            PreparedStatement psa = connection.prepareStatement(getStartableActivity);

            String error = null;
            while (rs.next())
            {
                String id = rs.getString(1);
                String perm = rs.getString(2);

                psa.setString(1, id);
                ResultSet rsa = psa.executeQuery();

                if (!rsa.next())
                {
                    error = "Undefined activity " + id;
                    rsa.close();
                    continue;
                }

                // Skip activities of other processes
                //
                if (process != null && !process.equals(rsa.getString(1)))
                {
                    rsa.close();
                    continue;
                }

                // If processes are being merged then merge the permision.
                //
                ActivityBacker ab = null;
                // The first granted activity of a process becomes the entry, and later grants only
                // append their permissions. For example, grants "S" on A1 and "M" on A2 of process
                // P give one entry for A1 with "SM".
                if ((ab = (ActivityBacker) distinct.get(rsa.getString(1))) == null)
                {
                    ab = new ActivityBacker();
                    ab.setUser(usr);
                    ab.setActivityId(id);
                    ab.setPermissions(rs.getString(2));

                    ab.setProcess(rsa.getString(1));
                    ab.setProcessDescription(rsa.getString(2));
                    ab.setProcessVersion(rsa.getInt(3));
                    ab.setActivity(rsa.getString(4));
                    ab.setDescription(rsa.getString(5));
                    ab.setBranch(rsa.getString(6).trim());
                    ab.setStartable("Y".equals(rsa.getString(7)));
                    start.add(ab);
                    distinct.put(ab.getProcess(), ab);
                }
                else
                {
                    ab.setPermissions(ab.getPermissions() + rs.getString(2));
                }
                rsa.close();
            }
            rs.close();
            psa.close();
            ps.close();
        }
        finally
        {
            closeConnection(connection);
        }
        return start;
    }

    // Get completed work
    //
    public Collection getCompletedWork(String role, String usr, String process) throws SQLException {
        ArrayList work = new ArrayList();

        try
        {
            connection = getConnection();
        }
        catch (NamingException nx)
        {
        }

        try
        {
            ResultSet rs, rsw, rsa;
            String id;
            String error = null;

            // psw selects finished work (C, A, E or O) for one activity id whose USER_NAME is LIKE
            // the bound value.
            PreparedStatement psw = connection.prepareStatement(getCompletedWork);
            PreparedStatement psa = connection.prepareStatement(getActivity);

            // Get delegated/granted workflows
            //
            String[] statement = new String[] { getGrantComplete, getPermanentDelegatedWork, getExecutedByWork };

            for (int loop = 0; loop < 3; loop++)
            {
                PreparedStatement ps = connection.prepareStatement(statement[loop]);
                if (loop != 2)
                {
                    if (role != null)
                    {
                        ps.setString(1, role);
                        ps.setString(2, "R");
                    }
                    else
                    {
                        ps.setString(1, usr);
                        ps.setString(2, "U");
                    }
                }
                else
                {
                    // getExecutedByWork only takes the user name. Its second column is the literal
                    // 'V', which the loop below reads as the permission.
                    ps.setString(1, usr);
                }
                rs = ps.executeQuery();
                while (rs.next())
                {
                    id = rs.getString(1);
                    // An expired row is deleted through deleteDelegateBy with the delegating user
                    // from column 4 and committed. It is then skipped.
                    if (loop == 1) // Delegation has expirable delete it if it has
                    {
                        long expires = rs.getLong(3);
                        if (expires != 0 && expires < System.currentTimeMillis())
                        {
                            PreparedStatement psdel = connection.prepareStatement(deleteDelegateBy);
                            psdel.setString(1, id);
                            psdel.setString(2, rs.getString(4));
                            psdel.executeUpdate();
                            psdel.close();
                            if (!connection.getAutoCommit())
                                connection.commit();
                            continue;
                        }
                    }

                    psa.setString(1, id);
                    rsa = psa.executeQuery();
                    if (!rsa.next())
                    {
                        error = "Undefined activity " + id;
                        rsa.close();
                        continue;
                    }

                    // Skip activities of other processes
                    //
                    if (process != null && !process.equals(rsa.getString(1)))
                    {
                        rsa.close();
                        continue;
                    }

                    // Deleted activities are ignored
                    String act = rsa.getString(9);
                    if (act.equals("N"))
                    {
                        rsa.close();
                        continue;
                    }

                    // Check for suspension expiry and reactivate
                    // all if all is right
                    if (act.equals("S"))
                    {
                        long expires = rsa.getLong(11);
                        if (expires != 0 && expires < System.currentTimeMillis())
                            unsuspendProcess(rsa.getString(1), rsa.getInt(3), false);
                    }

                    String perm = rs.getString(2);
                    String sel = usr;

                    // If it is viewable or manageable then no
                    // need to add constraint on the user
                    //
                    if (perm.indexOf("V") != -1 || perm.indexOf("M") != -1)
                        sel = "%";
                    psw.setString(1, sel);
                    psw.setString(2, id);
                    rsw = psw.executeQuery();
                    while (rsw.next())
                    {
                        ActivityBacker ab = new ActivityBacker();
                        ab.setUser(usr);
                        ab.setActivityId(id);
                        ab.setPermissions(perm);
                        ab.setProcess(rsa.getString(1));
                        ab.setProcessDescription(rsa.getString(2));
                        ab.setProcessVersion(rsa.getInt(3));
                        ab.setActivity(rsa.getString(4));
                        ab.setDescription(rsa.getString(5));
                        ab.setBranch(rsa.getString(6).trim());
                        ab.setSequence(rsa.getInt(7));
                        ab.setStartable("Y".equals(rsa.getString(8)));
                        ab.setSessid(rsw.getString(1));
                        ab.setDue(rsw.getLong(2));
                        ab.setReceived(rsw.getLong(3));
                        ab.setState(rsw.getString(4));
                        int idx = work.indexOf(ab);
                        if (idx == -1)
                        {
                            // Fill attachment references and modification
                            //
                            fillAttached(id, ab.getSessid(), ab);
                            fillFromHistory(id, ab.getSessid(), ab);
                            work.add(ab);
                        }
                        else
                        {
                            // Merge permissions
                            //
                            ActivityBacker eab = (ActivityBacker) work.get(idx);
                            eab.setPermissions(eab.getPermissions() + ab.getPermissions());
                        }
                    }
                    rsa.close();
                    rsw.close();
                }
                rs.close();
                ps.close();
            }
            psw.close();
            psa.close();

            if (error != null)
                throw new IllegalArgumentException(error);
        }
        finally
        {
            closeConnection(connection);
        }
        return work;
    }

    // Get oldest instance start
    //
    public long getOldestInstance(String process, int vers) throws SQLException
    {
        // Returns the smallest END_T over the process version's rows whose STATE_ID is 1, 2 or 5.
        return getLimitInstance(process, vers, true);
    }

    // Get newest instance start
    //
    public long getNewestInstance(String process, int vers) throws SQLException
    {
        // Returns the largest END_T over the same set of rows as getOldestInstance.
        return getLimitInstance(process, vers, false);
    }

    public long getLimitInstance(String process, int vers, boolean oldest) throws SQLException
    {
        try
        {
            connection = getConnection();
        }
        catch (NamingException nx)
        {
        }
        try
        {
            String statement = getOldestInstance;
            if (!oldest)
                statement = getNewestInstance;

            PreparedStatement ps = connection.prepareStatement(statement);
            ps.setString(1, process);
            ps.setInt(2, vers);
            ResultSet rs = ps.executeQuery();
            // An aggregate over no rows yields SQL NULL, which getLong reads as 0, so 0 is
            // returned both for no rows and for no result.
            long time = 0;
            if (rs.next())
                time = rs.getLong(1);
            rs.close();
            ps.close();
            ps = null;
            return time;
        }
        finally
        {
            closeConnection(connection);
        }
    }

    // Get granted 
    //
    public Collection getGranted(String role, String usr, String process) throws SQLException {
        ArrayList granted = new ArrayList();

        try
        {
            connection = getConnection();
        }
        catch (NamingException nx)
        {
        }

        try
        {
            ResultSet rs, rsd, rsa;

            PreparedStatement psa = connection.prepareStatement(getActivity);

            String error = null;

            PreparedStatement ps = null;
            // Only grants with E or M permission are listed. Unlike getWork, this ignores ACTIVE,
            // so deleted and suspended activities are included.
            String statement = getGrantWork;

            ps = connection.prepareStatement(statement);
            if (role != null)
            {
                ps.setString(1, role);
                ps.setString(2, "R");
            }
            else
            {
                ps.setString(1, usr);
                ps.setString(2, "U");
            }

            rs = ps.executeQuery();
            while (rs.next())
            {
                String id = rs.getString(1);
                // This inlines isDelegatedBy with an empty session id alongside the blank-SESSID
                // alternative in the query, so it finds delegations usr made of this activity to
                // another principal.
                PreparedStatement psd = connection.prepareStatement(isDelegatedBy);
                psd.setString(1, id);
                psd.setString(2, "");
                psd.setString(3, usr);
                psd.setString(4, usr);
                PermDelegation deleg = null;
                rsd = psd.executeQuery();
                if (rsd.next()) // Delegated by this user
                {
                    long expires = rsd.getLong(4);
                    // A zero expiry leaves deleg null. A past expiry deletes the blank-session row
                    // and commits. Otherwise a PermDelegation is built from the delegating user,
                    // the target principal, the expiry, the creation time and the comment.
                    if (expires != 0)
                    {
                        if (expires < System.currentTimeMillis())
                        {
                            PreparedStatement psdel = connection.prepareStatement(deleteDelegateBy);
                            psdel.setString(1, id);
                            psdel.setString(2, usr);
                            psdel.executeUpdate();
                            psdel.close();
                            if (!connection.getAutoCommit())
                                connection.commit();
                        }
                        else
                        {
                            // Permanent delegation (till expiration)
                            deleg = new PermDelegation();
                            deleg.setExpires(expires);
                            deleg.setBy(rsd.getString(2));
                            deleg.setTo(rsd.getString(3));
                            deleg.setTime(rsd.getLong(5));
                            deleg.setComment(rsd.getString(6));
                        }
                    }
                }
                rsd.close();
                psd.close();
                psd = null;
                rsd = null;
                psa.setString(1, id);
                rsa = psa.executeQuery();
                if (!rsa.next())
                {
                    error = "Undefined activity " + id;
                    rsa.close();
                    continue;
                }

                // Skip activities of other processes
                //
                if (process != null && !process.equals(rsa.getString(1)))
                {
                    rsa.close();
                    continue;
                }

                // no check for activity state - all activites can be granted

                ActivityBacker ab = new ActivityBacker();
                // The suspension details come from the columns suspendProcess writes: CDATE is
                // when the process was suspended, REACTIVATE is the end time (Long.MAX_VALUE when
                // no end was given), and COMMENT is the trimmed text or null.
                if (rsa.getString(9).equals("S"))
                {
                    ab.setSuspended(true);
                    PermSuspension susp = new PermSuspension();
                    susp.setTime(rsa.getLong(10));
                    susp.setUnsuspend(rsa.getLong(11));
                    susp.setComment(rsa.getString(12));
                    ab.setSuspension(susp);
                }
                ab.setActivityId(id);
                ab.setUser(usr);
                ab.setPermissions(rs.getString(2));
                ab.setProcess(rsa.getString(1));
                ab.setProcessDescription(rsa.getString(2));
                ab.setProcessVersion(rsa.getInt(3));
                ab.setActivity(rsa.getString(4));
                ab.setDescription(rsa.getString(5));
                ab.setBranch(rsa.getString(6).trim());
                ab.setSequence(rsa.getInt(7));
                ab.setStartable("Y".equals(rsa.getString(8)));
                ab.setDelegation(deleg);
                granted.add(ab);
                rsa.close();
            }
            psa.close();
            psa = null;
            rs.close();
            ps.close();
            ps = null;
            rs = null;
        }
        finally
        {
            closeConnection(connection);
        }
        return granted;
    }

    // Get process count beween
    //
    public int getProcessCount(String proc, int vers, long start, long end, boolean completed) throws SQLException
    {
        try
        {
            connection = getConnection();
        }
        catch (NamingException nx)
        {
        }
        try
        {
            // Completed counts rows with STATE_ID 1, 2 or 5, and otherwise rows with 3, 4 or 6.
            // Both bounds are exclusive: with start 100 and end 200, END_T 150 counts but 100 and
            // 200 do not.
            String statement = null;
            if (completed)
                statement = countCompletedProcess;
            else
                statement = countActiveProcess;

            PreparedStatement ps = connection.prepareStatement(statement);
            ps.setString(1, proc);
            ps.setInt(2, vers);
            ps.setLong(3, start);
            ps.setLong(4, end);
            ResultSet rs = ps.executeQuery();
            int count = 0;
            if (rs.next())
                count = rs.getInt(1);
            rs.close();
            ps.close();
            ps = null;
            return count;
        }
        finally
        {
            closeConnection(connection);
        }
    }

    // Add history
    //
    public void addHistory(ActTransitionBacker hp) throws SQLException
    {
        // Opens its own connection and commits the row at once.
        addHistory(hp, true, true);
    }

    // Add history
    //
    void addHistory(ActTransitionBacker hp, boolean commit) throws SQLException
    {
        // Opens its own connection but leaves the commit to the caller when commit is false.
        addHistory(hp, commit, true);
    }

    // Add history
    //
    void addHistory(ActTransitionBacker hp, boolean commit, boolean getCon) throws SQLException
    {
        try
        {
            // With getCon false the connection field is used as it stands and left open. Callers
            // such as reserve, complete and upload rely on this to put the history row in their
            // own transaction.
            if (getCon)
                connection = getConnection();
        }
        catch (NamingException nx)
        {
        }

        try
        {
            PreparedStatement ps = connection.prepareStatement(insertHistory);
            String val = hp.getActivityId();
            // A null or empty activity id is stored as a single blank. getHistory and
            // fillFromHistory trim it back to null.
            if (val == null || val.length() == 0)
                val = " ";
            ps.setString(1, val);
            ps.setString(2, hp.getSessid());
            val = hp.getUser();
            if (val != null)
                ps.setString(3, val);
            else
                ps.setNull(3, java.sql.Types.VARCHAR);
            ps.setString(4, hp.getTransitionSymbol());

            // A non-positive timestamp is replaced by the current time. Callers that never set
            // one, such as reserve or unreserve, therefore get the insert time.
            Long timestamp = hp.getTimestampTime();
            if (timestamp <= 0)
                timestamp = System.currentTimeMillis();

            ps.setLong(5, timestamp);
            ps.setLong(6, hp.getTimeout());
            if (hp.getValue() != null)
                ps.setString(7, hp.getValue());
            else
                ps.setNull(7, java.sql.Types.VARCHAR);
            // A missing comment is stored as an empty string, not as NULL, unlike a missing user
            // or value.
            if (hp.getComment() != null)
                ps.setString(8, hp.getComment());
            else
                ps.setString(8, "");
            ps.executeUpdate();

            if (commit && !connection.getAutoCommit())
                connection.commit();
            ps.close();
            ps = null;
        }
        finally
        {
            if (getCon)
                closeConnection(connection);
        }
    }

    // Get process history
    //
    public Collection getHistory(String sessid) throws SQLException {
        List hist = new ArrayList();

        try
        {
            connection = getConnection();
        }
        catch (NamingException nx)
        {
        }

        try
        {
            // Rows come back oldest first. Each row is enriched with its process and activity
            // names from the definition table.
            PreparedStatement ps = connection.prepareStatement(getHistoryAsc);
            ps.setString(1, sessid);
            ResultSet rs = ps.executeQuery();
            String process = null;
            String activity = null;
            String id = null;
            PreparedStatement psa = connection.prepareStatement(getActivity);

            while (rs.next())
            {
                ActTransitionBacker hp = new ActTransitionBacker();

                // A blank activity id is turned into null, so rows recorded without an activity,
                // such as COMPLETED rows, carry a null id.
                String hid = rs.getString(1);
                if (hid != null)
                {
                    hid = hid.trim();
                    if (hid.length() == 0)
                        hid = null;
                }
                hp.setActivityId(hid);
                hp.setSessid(sessid);
                hp.setUser(rs.getString(2));
                hp.setTransition(rs.getString(3));
                hp.setTimestamp(rs.getLong(4));
                hp.setTimeout(rs.getLong(5));
                hp.setValue(rs.getString(6));
                hp.setComment(rs.getString(7));
                if (hp.getComment() == null)
                    hp.setComment("");

                // Check if the history is for the same activity to avoid
                // multiple db accesses
                //
                if (process == null || (hp.getActivityId() != null && hp.getActivityId().length() > 0 && !hp.getActivityId().equals(id)))
                {
                    psa.setString(1, hp.getActivityId());
                    ResultSet rsa = psa.executeQuery();

                    // A history row whose activity no longer has a definition aborts the whole
                    // call with IllegalArgumentException, after its statements are closed.
                    if (!rsa.next())
                    {
                        rsa.close();
                        psa.close();
                        psa = null;
                        rs.close();
                        ps.close();
                        rs = null;
                        ps = null;
                        throw new IllegalArgumentException("Undefined activity " + hp.getActivityId());
                    }

                    // Deleted activities are ignored
                    String act = rsa.getString(9);
                    // Rows of deleted activities are left out. id is not updated, so the next row
                    // of the same activity queries the definition again.
                    if (act.equals("N"))
                    {
                        rsa.close();
                        continue;
                    }

                    // Check for suspension expiry and reactivate
                    // all if all is right
                    if (act.equals("S"))
                    {
                        long expires = rsa.getLong(11);
                        if (expires != 0 && expires < System.currentTimeMillis())
                            unsuspendProcess(rsa.getString(1), rsa.getInt(3), false);
                    }

                    // The activity label is the activity name, followed by a space and the trimmed
                    // branch when there is one. For example, "Review" on branch "B" becomes
                    // "Review B".
                    process = rsa.getString(1);
                    activity = rsa.getString(4);
                    String branch = rsa.getString(6);
                    if (branch != null)
                        branch = branch.trim();
                    if (branch != null && branch.length() > 0)
                    {
                        StringBuilder sb = new StringBuilder(activity);
                        sb.append(' ').append(branch);
                        activity = sb.toString();
                    }
                    id = hp.getActivityId();
                    rsa.close();
                }
                hp.setProcess(process);
                hp.setActivity(activity);
                hist.add(hp);
            }
            psa.close();
            psa = null;
            rs.close();
            ps.close();
            ps = null;
            rs = null;
        }
        finally
        {
            closeConnection(connection);
        }
        return hist;
    }

    // Reserve work
    //
    public boolean reserve(ActivityBacker ab) throws SQLException
    {
        // Synchronize to be found across bolades
        synchronized (mutex)
        {
            // Check if it is reservable

            try
            {
                connection = getConnection();
            }
            catch (NamingException nx)
            {
            }

            try
            {
                // getState returns "?" when there is no work row, so only existing work in state
                // 'U' can be reserved. The check and the update both run under the mutex, so when
                // two users try at once the second finds 'R' and gets false.
                if (!getState(ab.getActivityId(), ab.getSessid()).equals("U"))
                {
                    // Closing before the early return is harmless together with the finally,
                    // because closeConnection clears the field and does nothing the second time.
                    closeConnection(connection);
                    return false;
                }

                PreparedStatement ps = connection.prepareStatement(reserveWork);
                ps.setString(1, ab.getUser());
                ps.setString(2, ab.getActivityId());
                ps.setString(3, ab.getSessid());
                ps.executeUpdate();

                // Add a transition
                ActTransitionBacker hb = new ActTransitionBacker();
                hb.setTransition(ActTransitionBacker.RESERVED);
                hb.setSessid(ab.getSessid());
                hb.setActivityId(ab.getActivityId());
                hb.setUser(ab.getUser());
                // The RESERVED row goes through the same connection and is committed together with
                // the state change.
                addHistory(hb, false, false);

                if (!connection.getAutoCommit())
                    connection.commit();
                ps.close();
                ps = null;
            }
            finally
            {
                closeConnection(connection);
            }
        }
        return true;
    }

    // Unreserve work
    //
    public boolean unreserve(ActivityBacker ab) throws SQLException
    {
        try
        {
            connection = getConnection();
        }
        catch (NamingException nx)
        {
        }

        try
        {
            // Only a row in state 'R' moves back to 'U'. If no row changes, nothing is logged and
            // false is returned.
            PreparedStatement ps = connection.prepareStatement(unreserveWork);
            ps.setString(1, ab.getActivityId());
            ps.setString(2, ab.getSessid());
            if (ps.executeUpdate() <= 0)
            {
                ps.close();
                ps = null;
                closeConnection(connection);
                return false;
            }

            // Add a transition
            ActTransitionBacker hb = new ActTransitionBacker();
            hb.setTransition(ActTransitionBacker.UNRESERVED);
            hb.setSessid(ab.getSessid());
            hb.setActivityId(ab.getActivityId());
            hb.setUser(ab.getUser());
            addHistory(hb, false, false);

            if (!connection.getAutoCommit())
                connection.commit();
            ps.close();
            ps = null;
        }
        finally
        {
            closeConnection(connection);
        }
        return true;
    }

    // Set all reserved or issued work on this session to suspensable
    //
    public boolean suspend(ActivityBacker ab, long until, String comment) throws SQLException {
        boolean ret = true;

        try
        {
            connection = getConnection();
        }
        catch (NamingException nx)
        {
        }

        try
        {
            // Synchronize to be found across bolades
            synchronized (mutex)
            {
                // One statement is run twice: 'U' work becomes 'S', and 'R' work becomes '+', so
                // that unsuspend can restore each row to its earlier state. res adds up both row
                // counts.
                PreparedStatement ps = connection.prepareStatement(suspendAllWork);
                ps.setString(1, "S");
                ps.setString(2, ab.getSessid());
                ps.setString(3, "U");
                int res = ps.executeUpdate();

                ps.setString(1, "+");
                ps.setString(2, ab.getSessid());
                ps.setString(3, "R");
                res += ps.executeUpdate();
                ps.close();
                ps = null;

                // Returning false here leaves nothing changed and skips the remote call. The
                // finally still releases the connection.
                if (res <= 0)
                    return false;

                // Add a transition for each suspended work
                ps = connection.prepareStatement(getSuspendedWork);
                ps.setString(1, ab.getSessid());
                ResultSet rs = ps.executeQuery();

                while (rs.next())
                {
                    ActTransitionBacker hb = new ActTransitionBacker();
                    hb.setTransition(ActTransitionBacker.SUSPENDED);
                    hb.setSessid(ab.getSessid());
                    hb.setActivityId(rs.getString(1));
                    hb.setUser(ab.getUser());
                    hb.setComment(comment);
                    addHistory(hb, false, false);
                }
                rs.close();
                ps.close();
                ps = null;
                rs = null;
            }

            // Set the process to be suspended
            try
            {
                // The process bean's setSuspend(session, true, until) is called by reflection, and
                // its result becomes the return value. A failure is rethrown as
                // IllegalStateException.
                Object rem = getRemote(ab.getProcess());
                Class[] params = { String.class, boolean.class, long.class };
                Method met = rem.getClass().getMethod("setSuspend", params);

                Object[] args = new Object[3];
                args[0] = ab.getSessid();
                args[1] = new Boolean(true);
                args[2] = new Long(until);

                ret = ((Boolean) met.invoke(rem, args)).booleanValue();
            }
            catch (Throwable x)
            {
                IllegalStateException sex = new IllegalStateException(x.toString());
                sex.initCause(x);
                throw sex;
            }
            // The state changes and history rows are committed only after the remote call has
            // returned. They are not committed when it throws.
            if (!connection.getAutoCommit())
                connection.commit();
        }
        finally
        {
            closeConnection(connection);
        }
        return ret;
    }

    // Update process activies to be not suspened anymore
    //
    public boolean unsuspend(String sess) throws SQLException
    {
        // Acts as the user "bpm" with only the session id set, and delegates to
        // unsuspend(ActivityBacker).
        ActivityBacker ab = new ActivityBacker();
        ab.setSessid(sess);
        ab.setUser("bpm");
        return unsuspend(ab);
    }

    public boolean unsuspend(ActivityBacker ab) throws SQLException
    {
        boolean ret = true;

        try
        {
            connection = getConnection();
        }
        catch (NamingException nx)
        {
        }
        try
        {
            // Synchronize to be found across bolades
            synchronized (mutex)
            {

                // The UNSUSPENDED rows are written before the states are restored, while
                // getSuspendedWork can still find the 'S' and '+' rows. The other order would find
                // nothing.
                PreparedStatement ps = connection.prepareStatement(getSuspendedWork);
                ps.setString(1, ab.getSessid());
                ResultSet rs = ps.executeQuery();
                boolean found = false;

                while (rs.next())
                {
                    found = true;
                    ActTransitionBacker hb = new ActTransitionBacker();
                    hb.setTransition(ActTransitionBacker.UNSUSPENDED);
                    hb.setSessid(ab.getSessid());
                    hb.setActivityId(rs.getString(1));
                    hb.setUser(ab.getUser());
                    addHistory(hb, false, false);
                }
                rs.close();
                ps.close();
                ps = null;
                rs = null;

                // With nothing suspended in the session, false is returned and neither the states
                // nor the remote process are touched.
                if (!found)
                {
                    closeConnection(connection);
                    return false;
                }

                // Restore the work states
                ps = connection.prepareStatement(suspendAllWork);
                ps.setString(1, "U");
                ps.setString(2, ab.getSessid());
                ps.setString(3, "S");
                ps.executeUpdate();
                ps.setString(1, "R");
                ps.setString(2, ab.getSessid());
                ps.setString(3, "+");
                ps.executeUpdate();

                ps.close();
                ps = null;
            }

            // The remote setSuspend(session, false, 0) is only called when ab carries an activity
            // id.
            if (ab.getActivityId() != null)
            {
                try
                {
                    Object rem = getRemote(ab.getProcess());
                    Class[] params = { String.class, boolean.class, long.class };
                    Method met = rem.getClass().getMethod("setSuspend", params);

                    Object[] args = new Object[3];
                    args[0] = ab.getSessid();
                    args[1] = new Boolean(false);
                    args[2] = new Long(0);

                    ret = ((Boolean) met.invoke(rem, args)).booleanValue();
                }
                catch (Throwable x)
                {
                    IllegalStateException sex = new IllegalStateException(x.toString());
                    sex.initCause(x);
                    throw sex;
                }
            }

            if (!connection.getAutoCommit())
                connection.commit();
        }
        finally
        {
            closeConnection(connection);
        }
        return ret;
    }

    public boolean suspendProcess(ActivityBacker ab, long until, String comment) throws SQLException
    {
        boolean ret = true;

        try
        {
            connection = getConnection();
        }
        catch (NamingException nx)
        {
        }

        try
        {
            // Synchronize to be found across bolades
            synchronized (mutex)
            {
                PreparedStatement psd = connection.prepareStatement(suspendProcess);
                // An until of 0 becomes Long.MAX_VALUE. The expiry checks in getWork,
                // getCompletedWork and getHistory compare REACTIVATE with the current time, so
                // such a suspension only ends through unsuspendProcess.
                if (until == 0)
                    until = Long.MAX_VALUE;

                psd.setLong(1, System.currentTimeMillis());
                psd.setLong(2, until);
                // A comment that is null or only blanks is stored as NULL. Otherwise it is stored
                // trimmed.
                if (comment == null || comment.trim().length() == 0)
                    psd.setNull(3, java.sql.Types.VARCHAR);
                else
                    psd.setString(3, comment.trim());
                psd.setString(4, ab.getProcess());
                psd.setInt(5, ab.getProcessVersion());
                int res = psd.executeUpdate();
                // Only definitions of this process version that are still active ('Y') are
                // suspended. If none is, false is returned and there is no commit.
                if (res == 0)
                {
                    ret = false;
                }
                else if (!connection.getAutoCommit())
                    connection.commit();
            }
        }
        finally
        {
            closeConnection(connection);
        }
        return ret;
    }

    public boolean unsuspendProcess(ActivityBacker ab) throws SQLException
    {
        // Opens and closes its own connection.
        return unsuspendProcess(ab.getProcess(), ab.getProcessVersion(), true);
    }

    boolean unsuspendProcess(String proc, int vers, boolean con) throws SQLException
    {
        boolean ret = true;

        try
        {
            // With con false the caller's open connection is used and left open. getWork,
            // getCompletedWork and getHistory call it this way from inside their scans, and
            // getWork already holds the mutex, which a thread may lock again.
            if (con)
                connection = getConnection();
        }
        catch (NamingException nx)
        {
        }

        try
        {
            // Synchronize to be found across bolades
            synchronized (mutex)
            {
                // Only definitions in state 'S' are reactivated. CDATE gets the current time,
                // REACTIVATE is reset to 0 and COMMENT to NULL. The commit also commits any change
                // the caller left pending on the same connection.
                PreparedStatement ps = connection.prepareStatement(unsuspendProcess);
                ps.setLong(1, System.currentTimeMillis());
                ps.setString(2, proc);
                ps.setInt(3, vers);
                if (ps.executeUpdate() == 0)
                {
                    ret = false;
                }
                else if (!connection.getAutoCommit())
                    connection.commit();
            }
        }
        finally
        {
            if (con)
                closeConnection(connection);
        }
        return ret;
    }

    // Remove completed work and history
    //
    public boolean purge(String proc, int vers, long start, long end) throws SQLException
    {
        boolean ret = false;

        try
        {
            connection = getConnection();
        }
        catch (NamingException nx)
        {
        }

        try
        {
            // Synchronize to be found across bolades
            synchronized (mutex)
            {
                // Session ids of this process version whose END_T lies strictly between start and
                // end and whose STATE_ID is 1, 2 or 5 are collected first. The deletes then run
                // after that result set is closed.
                PreparedStatement ps = connection.prepareStatement(getCompletedBetween);
                ps.setString(1, proc);
                ps.setInt(2, vers);
                ps.setLong(3, start);
                ps.setLong(4, end);
                ResultSet rs = ps.executeQuery();
                ArrayList sessions = new ArrayList();
                while (rs.next())
                {
                    ret = true;
                    sessions.add(rs.getString(1));
                }
                rs.close();
                ps.close();
                ps = null;

                int sz = sessions.size();
                for (int si = 0; si < sz; si++)
                {
                    String sessid = (String) sessions.get(si);

                    // Each session is cleared from all six tables in the order of deleteSession:
                    // work, history, delegation, blob, process, correlation.
                    for (int i = 0; i < BackEnd.deleteSession.length; i++)
                    {
                        PreparedStatement psd = connection.prepareStatement(deleteSession[i]);
                        psd.setString(1, sessid);
                        psd.executeUpdate();
                        psd.close();
                    }
                }
                // There is a commit only when at least one session matched. ret reports whether
                // any did.
                if (ret && !connection.getAutoCommit())
                    connection.commit();
            }
        }
        finally
        {
            closeConnection(connection);
        }
        return ret;
    }

    // Abort work
    //
    public boolean abort(ActivityBacker ab, String comment) throws SQLException
    {
        // The remote changeState(session, 5) runs first. If it fails, a SQLException is thrown
        // before any work row is touched. Completion with state 4 then marks the work 'A' and logs
        // ABORTED with the comment, followed by a COMPLETED row valued "aborted".
        changeProcessState(ab, 5);
        return complete(ab, null, 4, comment);
    }

    // Complete work
    //
    public boolean complete(ActivityBacker ab, Throwable error) throws SQLException
    {
        // A null ab, or one whose activity id is set and whose end time is already positive, is
        // reported as false without touching the database.
        if (ab == null)
            return false;

        if (ab.getActivityId() != null && ab.getActivityId().length() > 0 && ab.getEndTime() > 0)
            return false;

        // Determine the error code and error data
        // 0 completed, 1 exited, 2 timed out, 3 failed
        //
        String errMsg = null;
        int state = 0;
        // For example, an ExitException with message "terminate" maps to 0, like a normal
        // completion. Any other ExitException maps to 1. A ProcessTimeoutException maps to 2 and
        // any other error to 3; for 2 and 3 the error's toString becomes the stored message.
        if (error != null) // Error completion
        {
            if (error instanceof ExitException)
            {
                if ("terminate".equals(error.getMessage()))
                    state = 0;
                else
                    state = 1;
            }
            else if (error instanceof ProcessTimeoutException)
            {
                state = 2;
                errMsg = error.toString();
            }
            else
            {
                state = 3;
                errMsg = error.toString();
            }
        }
        return complete(ab, errMsg, state, null);
    }

    // Complete work
    //
    public boolean complete(ActivityBacker ab, String error, int state, String comment) throws SQLException {
        if (ab == null)
            return false;

        // Synchronize to be found across bolades
        synchronized (mutex)
        {

            try
            {
                connection = getConnection();
            }
            catch (NamingException nx)
            {
            }
            try
            {
                ResultSet rs;
                PreparedStatement ps;

                // Get the activities to remove
                //
                List acts = new ArrayList();
                // With an activity id only that work item is completed. Without one, every 'U' or
                // 'R' work item of the session is completed, and the first one found becomes ab's
                // activity id for the history rows.
                if (ab.getActivityId() != null && ab.getActivityId().length() > 0)
                {
                    acts.add(ab.getActivityId());
                }
                else // Remove all active activities
                {
                    ps = connection.prepareStatement(getActiveWork);
                    ps.setString(1, ab.getSessid());
                    rs = ps.executeQuery();
                    while (rs.next())
                    {
                        acts.add(rs.getString(1));
                    }
                    rs.close();
                    ps.close();

                    // Keep the first activity
                    //
                    if (acts.size() > 0)
                        ab.setActivityId((String) acts.get(0));
                }

                // Check if there is anything to delete
                //
                if (acts.size() == 0)
                {
                    closeConnection(connection);
                    return false;
                }

                // Complete the executing work
                //
                ps = connection.prepareStatement(completeWork);
                // States 0 and 1 store 'C', 2 stores 'E', 3 stores 'O' and 4 stores 'A'. These are
                // the four finished states that getCompletedWork lists.
                if (state == 0 || state == 1)
                {
                    ps.setString(1, "C");
                }
                else if (state == 2)
                {
                    ps.setString(1, "E");
                }
                else if (state == 3)
                {
                    ps.setString(1, "O");
                }
                else if (state == 4)
                {
                    ps.setString(1, "A");
                }
                // A missing user is recorded as "bpm".
                String usr = ab.getUser();
                if (usr == null)
                    usr = "bpm";
                ps.setString(2, usr);
                ps.setString(4, ab.getSessid());
                for (Iterator it = acts.iterator(); it.hasNext();)
                {
                    ps.setString(3, (String) it.next());
                    ps.executeUpdate();
                }
                ps.close();
                // Every delegation of the session is removed, both for the completed work and for
                // any other work of the session.
                ps = connection.prepareStatement(deleteAllDelegation);
                ps.setString(1, ab.getSessid());
                ps.executeUpdate();
                ps.close();

                // Delete parallel activities if necessary
                // If work is completed, then all paralel work has to be deleted
                // If work is terminated, then all pending work has to be deleted
                boolean logged = false;
                // For work on a branch, other than a time-out, the work rows of every other
                // definition with the same process, activity name and version in this session are
                // deleted. For example, completing branch A of "Review" removes the session's work
                // for branch B.
                if (ab.getBranch() != null && ab.getBranch().length() > 0 && state != 2)
                {
                    // Just in case it is not set
                    //
                    if (ab.getActivityId() != null && ab.getActivityId().length() > 0)
                    {
                        ps = connection.prepareStatement(BackEnd.getAllActivityId);
                        ps.setString(1, ab.getProcess());
                        ps.setString(2, ab.getActivity());
                        ps.setInt(3, ab.getProcessVersion());
                        rs = ps.executeQuery();

                        PreparedStatement psd = connection.prepareStatement(BackEnd.deleteParalelWork);
                        while (rs.next())
                        {
                            String id = rs.getString(1);
                            if (id.equals(ab.getActivityId()))
                                continue;

                            psd.setString(1, id);
                            psd.setString(2, ab.getSessid());
                            psd.executeUpdate();
                        }
                        psd.close();
                        rs.close();
                        rs = null;
                        ps.close();
                        ps = null;
                    }
                    else
                    {
                        ps = connection.prepareStatement(BackEnd.deletePendingWork);
                        ps.setString(1, ab.getSessid());
                        ps.executeUpdate();
                        ps.close();
                    }
                }

                // Expired activities complete other work in the same transaction
                //
                if (state == 2)
                {
                    // Log all expired work
                    //
                    ps = connection.prepareStatement(getExpired);
                    // On a time-out an EXPIRED row, by user "bpm", is written for every 'E' work
                    // item of the session, including the ones just marked, and the single
                    // completion row below is then skipped.
                    ps.setString(1, ab.getSessid());
                    rs = ps.executeQuery();
                    ActTransitionBacker hb = new ActTransitionBacker();
                    while (rs.next())
                    {
                        hb.setUser("bpm");
                        hb.setTransition(ActTransitionBacker.EXPIRED);
                        hb.setSessid(ab.getSessid());
                        hb.setActivityId(rs.getString(1));
                        addHistory(hb, false, false);
                        logged = true;
                    }
                    rs.close();
                    ps.close();
                    ps = null;
                    rs = null;
                }

                // The completed activity has to be always logged
                //
                if (!logged && ab.getActivityId() != null)
                {
                    // Add a transition
                    ActTransitionBacker hb = new ActTransitionBacker();
                    // Normal and exit completions log PROCESSED. Failures log ERROR with the
                    // message as value. Aborts log ABORTED with the comment.
                    if (state == 0 || state == 1)
                    {
                        hb.setTransition(ActTransitionBacker.PROCESSED);
                    }
                    else if (state == 3)
                    {
                        hb.setTransition(ActTransitionBacker.ERROR);
                        hb.setValue(error);
                    }
                    else if (state == 4)
                    {
                        hb.setTransition(ActTransitionBacker.ABORTED);
                        hb.setComment(comment);
                    }
                    hb.setSessid(ab.getSessid());
                    hb.setActivityId(ab.getActivityId());
                    hb.setUser(ab.getUser());
                    hb.setTimestamp(System.currentTimeMillis());
                    addHistory(hb, false, false);
                }

                // Every state except 1 adds a COMPLETED row with a blank activity id. Its value is
                // "timed-out", the error text or "aborted" for states 2, 3 and 4, and none for 0.
                if (state != 1)
                {
                    // Finalize any work with process status
                    ActTransitionBacker hb = new ActTransitionBacker();
                    hb.setTransition(ActTransitionBacker.COMPLETED);
                    if (state == 2)
                        hb.setValue("timed-out");
                    else if (state == 3)
                    {
                        hb.setValue(error);
                    }
                    else if (state == 4)
                    {
                        hb.setValue("aborted");
                    }
                    hb.setSessid(ab.getSessid());
                    hb.setActivityId("");
                    hb.setUser(ab.getUser());
                    hb.setTimestamp(System.currentTimeMillis());
                    addHistory(hb, false, false);
                }

                // Work states, delegation and branch deletes, and all history rows are committed
                // together.
                if (!connection.getAutoCommit())
                    connection.commit();
            }
            finally
            {
                closeConnection(connection);
            }
        }
        return true;
    }

    // Grant work
    //
    public void grantWork(String id, String princType, String principal, String perm) throws SQLException
    {
        try
        {
            connection = getConnection();
        }
        catch (NamingException nx)
        {
        }

        try
        {
            PreparedStatement ps = connection.prepareStatement(grantWork);
            ps.setString(1, id);
            // A missing principal type defaults to role ('R') and a missing permission defaults to
            // 'E'. A grant row is added each time, and earlier rows for the same id and principal
            // are not replaced.
            if (princType == null)
                princType = "R";
            ps.setString(2, princType);
            ps.setString(3, principal);
            ps.setLong(4, System.currentTimeMillis());
            if (perm == null)
                perm = "E";
            ps.setString(5, perm);
            ps.executeUpdate();
            if (!connection.getAutoCommit())
                connection.commit();
            ps.close();
            ps = null;
        }
        finally
        {
            closeConnection(connection);
        }

    }

    // Delegate work
    //
    public boolean delegate(String id, String sessid, String usr, String princType, String principal, String perm, String comment) throws SQLException
    {
        // The public form always fetches its own connection, checks the work state and writes a
        // DELEGATED history row.
        return delegate(id, sessid, usr, princType, principal, perm, false, comment);
    }

    // Delegate work
    //
    boolean delegate(String id, String sessid, String usr, String princType, String principal, String perm, boolean autoNext, String comment) throws SQLException
    {
        // Synchronize to be found across bolades
        synchronized (mutex)
        {

            try
            {
                // With autoNext true, as called from addWork, the caller's open connection is used
                // and left open, the state check is skipped and no history row is written.
                if (!autoNext)
                    connection = getConnection();
            }
            catch (NamingException nx)
            {
            }
            try
            {
                // Test if the activity is delegatable
                //
                if (!autoNext && !getState(id, sessid).equals("U"))
                {
                    closeConnection(connection);
                    return false;
                }

                // Check if already delegated
                //
                boolean redelegate = false;
                // If the target user has already passed this work on to someone else, that
                // delegation's USER_NAME is reset to '-' and the new row's PRINCIPAL is stored as
                // '-'.
                if ("U".equals(princType) && isDelegatedBy(id, sessid, principal))
                {
                    PreparedStatement ps = connection.prepareStatement(BackEnd.resetDelegateBy);
                    ps.setString(1, id);
                    // A null or empty session id is turned into a single blank here. Because the
                    // variable itself changes, the insert and history row below also use the
                    // blank.
                    if (sessid == null || sessid.length() == 0)
                        sessid = " ";
                    ps.setString(2, sessid);
                    ps.setString(3, principal);
                    ps.executeUpdate();
                    ps.close();
                    ps = null;
                    redelegate = true;
                }
                PreparedStatement ps = connection.prepareStatement(delegateWork);
                ps.setString(1, id);
                ps.setString(2, sessid);
                ps.setString(3, usr);
                ps.setString(4, princType);
                if (redelegate)
                    ps.setString(5, "-");
                else
                    ps.setString(5, principal);
                ps.setString(6, perm);
                ps.setLong(7, System.currentTimeMillis());
                // A comment that is null or only blanks is stored as NULL.
                if (comment == null || comment.trim().length() == 0)
                    ps.setNull(8, java.sql.Types.VARCHAR);
                else
                    ps.setString(8, comment);
                ps.executeUpdate();
                ps.close();
                ps = null;

                if (!autoNext)
                {
                    // Add a transition
                    ActTransitionBacker hb = new ActTransitionBacker();
                    hb.setTransition(ActTransitionBacker.DELEGATED);
                    hb.setSessid(sessid);
                    hb.setActivityId(id);
                    hb.setUser(usr);
                    hb.setValue(principal); // Delegated to
                    hb.setComment(comment);
                    addHistory(hb, false, false);
                }
            }
            finally
            {
                if (!autoNext)
                    closeConnection(connection);
            }
        }
        return true;
    }

    // Delegate permanent work (till expiration)
    //
    public boolean delegatePermanent(String id, String usr, String princType, String principal, String perm, long expires, String comment) throws SQLException {
        boolean ret = true;
        // Synchronize to be found across bolades
        synchronized (mutex)
        {
            try
            {
                connection = getConnection();
            }
            catch (NamingException nx)
            {
            }
            try
            {
                // Disallow already delegated users
                //
                PreparedStatement ps = connection.prepareStatement(BackEnd.getDelegation);
                ps.setString(1, princType);
                ps.setString(2, principal);
                ps.setString(3, usr);
                ResultSet rs = ps.executeQuery();
                while (rs.next())
                {
                    if (id.equals(rs.getString(1)) && rs.getString(2).trim().length() == 0)
                    {
                        rs.close();
                        rs = null;
                        ps.close();
                        ps = null;
                        return false;
                    }
                }
                rs.close();
                rs = null;
                ps.close();
                ps = null;

                ps = connection.prepareStatement(delegateWorkPermanent);
                ps.setString(1, id);
                ps.setString(2, usr);
                ps.setString(3, princType);
                ps.setString(4, principal);
                ps.setString(5, perm);
                ps.setLong(6, System.currentTimeMillis());
                // A non-positive expiry becomes Long.MAX_VALUE. The expiry checks test the stored
                // value against 0 and the current time, so such a delegation never lapses and only
                // undelegatePermanent removes it.
                if (expires <= 0)
                    expires = Long.MAX_VALUE;
                ps.setLong(7, expires);
                if (comment == null || comment.trim().length() == 0)
                    ps.setNull(8, java.sql.Types.VARCHAR);
                else
                    ps.setString(8, comment);
                if (ps.executeUpdate() == 0)
                {
                    ret = false;
                }
                ps.close();
                ps = null;

                if (!connection.getAutoCommit())
                    connection.commit();

            }
            finally
            {
                closeConnection(connection);
            }
        }
        return ret;
    }

    // Undelegate permanent work
    //
    public boolean undelegatePermanent(ActivityBacker ab) throws SQLException
    {
        boolean ret = true;
        // Synchronize to be found across bolades
        synchronized (mutex)
        {
            try
            {
                connection = getConnection();
            }
            catch (NamingException nx)
            {
            }
            try
            {
                // Removes the blank-session delegation that ab's user made of ab's activity. If no
                // row matches, false is returned and nothing is committed.
                PreparedStatement ps = connection.prepareStatement(deleteDelegateBy);
                ps.setString(1, ab.getActivityId());
                ps.setString(2, ab.getUser());
                if (ps.executeUpdate() == 0)
                {
                    ret = false;
                }
                else if (!connection.getAutoCommit())
                    connection.commit();
                ps.close();
                ps = null;
            }
            finally
            {
                closeConnection(connection);
            }
        }
        return ret;
    }
	// Save blob 
    //
    public void saveBlob(BlobContainer bc, InputStream fin) throws SQLException
    {
        // Create attachment area
        //
        AttachmentBacker attBack = new AttachmentBacker();

        // Copies the container's name, remote file, size, user and modified time into an
        // attachment. A missing user becomes "anonymous".
        attBack.setName(bc.getName());
        attBack.setInputStream(fin);
        attBack.setFile(bc.getRemoteFile());
        attBack.setSize(bc.getSize());
        String val = bc.getUser();
        if (val == null)
            val = "anonymous";
        attBack.setUser(val);
        attBack.setModified(bc.getModifiedTime());

        // The stand-alone ActivityBacker carries only the process name and session id, which
        // upload uses to key the blob. Its user and activity id are left unset for the ATTACHED
        // history row.
        ActivityBacker ab = new ActivityBacker();
        attBack.setActivity(ab);
        ab.setProcess(bc.getProcessName());
        ab.setSessid(bc.getProcessId());

        upload(attBack);
    }

    // Add/replace blob 
    //
    public void upload(AttachmentBacker ab) throws SQLException
    {
        try
        {
            connection = getConnection();
        }
        catch (NamingException nx)
        {
        }

        try
        {
            PreparedStatement ps;
            ResultSet rs;

            // The blob is keyed by process, session and attachment name. An existing row is
            // updated, and otherwise a new one is inserted.
            ps = connection.prepareStatement(getBlobInfo);
            ps.setString(1, ab.getActivity().getProcess());
            ps.setString(2, ab.getActivity().getSessid());
            ps.setString(3, ab.getName());
            rs = ps.executeQuery();
            if (rs.next())
            {
                rs.close();
                ps.close();
                ps = null;

                ps = connection.prepareStatement(updateBlob);
                ps.setString(1, ab.getFile());
                String val = ab.getComment();
                if (val != null)
                    ps.setString(2, val);
                else
                    ps.setNull(2, java.sql.Types.VARCHAR);
                val = ab.getType();
                if (val != null)
                    ps.setString(3, val);
                else
                    ps.setNull(3, java.sql.Types.VARCHAR);
                ps.setLong(4, ab.getSize());
                ps.setString(5, ab.getUser());
                // The modified time is stored as decimal text, not as a number, in both the update
                // and the insert.
                ps.setString(6, Long.toString(ab.getModifiedTime()));
                // The stream length is passed as an int, so the size must be at most
                // Integer.MAX_VALUE bytes.
                ps.setBinaryStream(7, ab.getInputStream(), (int) ab.getSize());
                ps.setString(8, ab.getActivity().getProcess());
                ps.setString(9, ab.getActivity().getSessid());
                ps.setString(10, ab.getName());
            }
            else
            {
                rs.close();
                ps.close();
                ps = null;
                ps = connection.prepareStatement(insertBlob);
                ps.setString(1, ab.getActivity().getProcess());
                ps.setString(2, ab.getActivity().getSessid());
                ps.setString(3, ab.getName());
                ps.setString(4, ab.getFile());
                String val = ab.getComment();
                if (val != null)
                    ps.setString(5, val);
                else
                    ps.setNull(5, java.sql.Types.VARCHAR);
                val = ab.getType();
                if (val != null)
                    ps.setString(6, val);
                else
                    ps.setNull(6, java.sql.Types.VARCHAR);
                ps.setLong(7, ab.getSize());
                ps.setString(8, ab.getUser());
                ps.setString(9, Long.toString(ab.getModifiedTime()));
                ps.setBinaryStream(10, ab.getInputStream(), (int) ab.getSize());
            }
            ps.executeUpdate();
            ps.close();
            ps = null;

            // Add a transition
            ActTransitionBacker tb = new ActTransitionBacker();
            tb.setTransition(ActTransitionBacker.ATTACHED);
            tb.setUser(ab.getActivity().getUser());
            tb.setActivityId(ab.getActivity().getActivityId());
            tb.setSessid(ab.getActivity().getSessid());

            // Only the part after the first separator is kept, and '\' is only tried when there is
            // no '/'. For example "docs/a.pdf" with type "application/pdf" gives "a.pdf
            // (application/pdf)", while "a/b/c.pdf" gives "b/c.pdf".
            String file = ab.getFile();
            int sep = file.indexOf("/");
            if (sep == -1)
                sep = file.indexOf("\\");
            if (sep > 0)
                file = file.substring(sep + 1);
            if (ab.getType() != null)
                file = file + " (" + ab.getType() + ")";

            tb.setValue(file);
            // The blob row and its ATTACHED history row are committed together.
            addHistory(tb, false, false);
            if (!connection.getAutoCommit())
                connection.commit();
        }
        finally
        {
            closeConnection(connection);
        }
    }

    // Start blob download session
    //
    public InputStream startDownload(AttachmentBacker ab) throws SQLException
    {
        try
        {
            connection = getConnection();
        }
        catch (NamingException nx)
        {
        }

        try
        {
            // The statement, result set and stream are kept in transient fields, and on success
            // the connection is left open, because the stream is read after this method returns.
            // endDownload must be called to release all of them.
            downStmt = connection.prepareStatement(getBlob);
            downStmt.setString(1, ab.getActivity().getProcess());
            downStmt.setString(2, ab.getActivity().getSessid());
            downStmt.setString(3, ab.getName());
            downRes = downStmt.executeQuery();
            if (downRes.next())
            {
                // The returned stream is only readable while downRes and the connection stay open.
                downStream = downRes.getBinaryStream(1);
            }
            else
            {
                // When no blob matches, the statement and result are released at once. downStream
                // is returned as it stands.
                downRes.close();
                downStmt.close();
                downRes = null;
                downStmt = null;
            }
        }
        catch (SQLException x)
        {
            // Only a SQLException releases the connection here. On success it stays open until
            // endDownload.
            closeConnection(connection);
            throw x;
        }
        return downStream;
    }

    // End current download session
    //
    public void endDownload() throws SQLException
    {
        try
        {
            // A close failure on the stream is ignored so that the result set and statement are
            // still closed. Nothing is closed when no stream is held.
            if (downStream != null)
            {
                try
                {
                    downStream.close();
                }
                catch (IOException x)
                {
                }
                ;
                downRes.close();
                downStmt.close();
                downStream = null;
                downRes = null;
                downStmt = null;
            }
        }
        finally
        {
            // The connection is released even when no stream was open, for example after a
            // startDownload that found no blob.
            if (connection != null)
                closeConnection(connection);
        }
    }

    // --- Support methods -----------------------------------------------
    //
    // Get connection from either the existing JDBC connection or from a datasource
    //
    public Connection getConnection() throws NamingException, SQLException {
        Connection con;
        // In EJB mode the connection supplied to the constructor is returned every time. fix runs
        // each time but only rewrites on the first call.
        if (ejbUsed) // This backend is used by an EJB and uses the EJB database connection
        {
            // Adapt the SQL statements to the database
            fix(connection);
            return connection;
        }

        // Get access to the ejb implementation and get the datasource connection
        //
        con = (Connection) BootStrap.zenvizoAccess.execute("manager", "getBpmConnection()", null);

        // myConnection is set on every fresh connection fetched from BootStrap's manager.
        myConnection = true;

        // Adapt the SQL statements to the database
        fix(con);

        return con;
    }

    // Connect to work manager for user administration
    //
    WorkManager createWorkManager() throws Exception
    {
        InitialContext ctx;

        // The work manager bean is created once through JNDI and cached in a transient field. The
        // authentication and user methods clear the cache when the bean has gone, so the next call
        // creates a new one.
        if (this.workManager == null)
        {
            ctx = new InitialContext();
            Object obj = ctx.lookup("java:comp/env/BpmWorkManager");
            WorkManagerHome home = (WorkManagerHome) obj;
            Object ejb = home.create();
            this.workManager = (WorkManager) ejb;
        }
        return this.workManager;
    }

    // Authenticate from password login
    //
    public String authenticate(String usr, String pass) throws SecurityException {
        // At most two attempts are made. A NoSuchObjectException drops the cached bean and retries
        // once, and becomes an IllegalStateException on the second attempt. Any other exception
        // becomes a SecurityException named after the user. The loop always returns or throws, so
        // the trailing null is never returned.
        for (int i = 0; i < 2; i++)
            try
            {
                return createWorkManager().authenticate(usr, pass);
            }
            catch (NoSuchObjectException nso)
            {
                // EJB instance has been removed, create a new one
                workManager = null;
                if (i == 1)
                {
                    IllegalStateException sex = new IllegalStateException(usr);
                    sex.initCause(nso);
                    throw sex;
                }
            }
            catch (Exception rex)
            {
                SecurityException sex = new SecurityException(usr);
                sex.initCause(rex);
                throw sex;
            }
        return null;
    }

    // Aunthenticate from the authentication token
    //
    public String authenticate(String token) throws SecurityException, CertificateExpiredException {
        // The token is split into user and password, and the expiry check runs before the work
        // manager is contacted. The call then retries exactly as the password form does.
        AuthToken at = new AuthToken(token);
        String usr = at.getUser();
        String pass = at.getPassword();
        at.checkExpired();
        for (int i = 0; i < 2; i++)
            try
            {
                return createWorkManager().authenticate(usr, pass);
            }
            catch (NoSuchObjectException nso)
            {
                // EJB instance has been removed, create a new one
                workManager = null;
                if (i == 1)
                {
                    IllegalStateException sex = new IllegalStateException(usr);
                    sex.initCause(nso);
                    throw sex;
                }
            }
            catch (Exception rex)
            {
                SecurityException sex = new SecurityException(usr);
                sex.initCause(rex);
                throw sex;
            }
        return null;
    }

    // Get user roles
    //
    public String[] getRoles(String usr) {
        // Retries once like authenticate, but every failure, not only a lost bean, becomes an
        // IllegalStateException named after the user.
        for (int i = 0; i < 2; i++)
            try
            {
                return createWorkManager().getRoles(usr);
            }
            catch (NoSuchObjectException nso)
            {
                // EJB instance has been removed, create a new one
                workManager = null;
                if (i == 1)
                {
                    IllegalStateException sex = new IllegalStateException(usr);
                    sex.initCause(nso);
                    throw sex;
                }
            }
            catch (Exception rex)
            {
                IllegalStateException sex = new IllegalStateException(usr);
                sex.initCause(rex);
                throw sex;
            }
        return null;
    }

    // Get all roles
    //
    public String[] getRoles() {
        // Same retry pattern as getRoles(String), with an IllegalStateException without a message.
        for (int i = 0; i < 2; i++)
            try
            {
                return createWorkManager().getRoles();
            }
            catch (NoSuchObjectException nso)
            {
                // EJB instance has been removed, create a new one
                workManager = null;
                if (i == 1)
                {
                    IllegalStateException sex = new IllegalStateException();
                    sex.initCause(nso);
                    throw sex;
                }
            }
            catch (Exception rex)
            {
                IllegalStateException sex = new IllegalStateException();
                sex.initCause(rex);
                throw sex;
            }
        return null;
    }

    // Get users by role
    //
    public Map getUsersByRole() {
        // Same retry pattern. The map comes straight from the work manager.
        for (int i = 0; i < 2; i++)
            try
            {
                return createWorkManager().getUsersByRole();
            }
            catch (NoSuchObjectException nso)
            {
                // EJB instance has been removed, create a new one
                workManager = null;
                if (i == 1)
                {
                    IllegalStateException sex = new IllegalStateException();
                    sex.initCause(nso);
                    throw sex;
                }
            }
            catch (Exception rex)
            {
                IllegalStateException sex = new IllegalStateException();
                sex.initCause(rex);
                throw sex;
            }
        return null;
    }

    // Get users
    //
    public String[] getUsers() {
        // Same retry pattern as getRoles().
        for (int i = 0; i < 2; i++)
            try
            {
                return createWorkManager().getUsers();
            }
            catch (NoSuchObjectException nso)
            {
                // EJB instance has been removed, create a new one
                workManager = null;
                if (i == 1)
                {
                    IllegalStateException sex = new IllegalStateException();
                    sex.initCause(nso);
                    throw sex;
                }
            }
            catch (Exception rex)
            {
                IllegalStateException sex = new IllegalStateException();
                sex.initCause(rex);
                throw sex;
            }
        return null;
    }


    // Get grants for this work id
    //
    public String[] getGrantedRoles(String id) throws SQLException {
        ArrayList roles = new ArrayList();

        try
        {
            connection = getConnection();
        }
        catch (NamingException nx)
        {
        }

        try
        {
            // Collects the PRINCIPAL of every grant on this activity id, of any principal type and
            // any permission.
            PreparedStatement ps = connection.prepareStatement(getGrantedRoles);
            ps.setString(1, id);
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                roles.add(rs.getString(1));
            }
            rs.close();
            rs = null;
            ps.close();
        }
        finally
        {
            closeConnection(connection);
        }

        // Principals are sorted in natural String order. For example "clerk" and "admin" come back
        // as admin, clerk, which is the order addWork writes into its SENT history value.
        Comparator comparator = new Comparator() {
            @Override
            public int compare(Object o1, Object o2)
            {
                String s1 = (String) o1;
                String s2 = (String) o2;
                return (s1.compareTo(s2));
            }
        };
        Collections.sort(roles, comparator);
        return (String[]) roles.toArray(new String[0]);
    }

    // Get all processes user is involved in 
    //
    public String[] getProcesses(String usr) throws SQLException {
        // The principals checked are the user at index 0 followed by the user's roles. A null role
        // array leaves just the user.
        String[] role = getRoles(usr);
        int sz = 1;
        if (role != null)
            sz += role.length;
        String[] nr = new String[sz];
        nr[0] = usr;
        if (role != null)
            System.arraycopy(role, 0, nr, 1, role.length);
        role = nr;

        ArrayList lst = new ArrayList();
        try
        {
            connection = getConnection();
        }
        catch (NamingException nx)
        {
        }

        try
        {
            PreparedStatement ps = connection.prepareStatement(getGrantAll);
            PreparedStatement psa = connection.prepareStatement(getActivity);

            ResultSet rs, rsa;
            // Index 0 is bound as principal type 'U' and every role as 'R'. getGrantAll accepts
            // any permission.
            for (int i = 0; i < role.length; i++)
            {
                ps.setString(1, role[i]);
                if (i == 0)
                    ps.setString(2, "U");
                else
                    ps.setString(2, "R");
                rs = ps.executeQuery();
                while (rs.next())
                {
                    String id = rs.getString(1);
                    psa.setString(1, id);
                    rsa = psa.executeQuery();
                    if (!rsa.next())
                    {
                        rsa.close();
                        // Unlike the work queries, a grant without a definition is only reported
                        // on standard error and skipped.
                        System.err.println("Undefined activity " + id);
                        continue;
                    }

                    // Deleted activities are ignored
                    String act = rsa.getString(9);
                    if (act.equals("N"))
                    {
                        rsa.close();
                        continue;
                    }

                    String proc = rsa.getString(1);
                    // Each process name is added once, even when several grants or principals
                    // point into it. The list is then sorted.
                    if (!lst.contains(proc))
                        lst.add(rsa.getString(1));
                    rsa.close();
                }
                rs.close();
            }
            ps.close();
            ps = null;
            psa.close();
            psa = null;
        }
        finally
        {
            closeConnection(connection);
        }

        Comparator comparator = new Comparator() {
            @Override
            public int compare(Object o1, Object o2)
            {
                String s1 = (String) o1;
                String s2 = (String) o2;
                return (s1.compareTo(s2));
            }
        };
        Collections.sort(lst, comparator);

        return (String[]) lst.toArray(new String[0]);
    }

    // Process activity list
    //
    public Collection getProcessActivities(String process, String sessid, boolean active) throws SQLException {
        ArrayList start = new ArrayList();

        try
        {
            connection = getConnection();
        }
        catch (NamingException nx)
        {
        }

        try
        {
            // Version 0 is always bound, whatever version the activities were defined with. The
            // query leaves out deleted ('N') definitions and orders by SEQUENCE.
            PreparedStatement ps = connection.prepareStatement(getProcessActivities);
            ps.setString(1, process);
            ps.setInt(2, 0);
            ResultSet rs = ps.executeQuery();

            String error = null;
            while (rs.next())
            {
                String state = rs.getString(8);
                // With active set only 'Y' definitions are listed. Otherwise suspended ('S')
                // definitions are listed as well.
                if (active && !"Y".equals(state))
                    continue;

                ActivityBacker ab = new ActivityBacker();
                ab.setActivityId(rs.getString(1));
                ab.setProcess(process);
                ab.setProcessDescription(rs.getString(2));
                ab.setActivity(rs.getString(3));
                ab.setDescription(rs.getString(4));
                ab.setBranch(rs.getString(5).trim());
                ab.setSequence(rs.getInt(6));
                ab.setStartable("Y".equals(rs.getString(7)));
                // A null session fills only the attachment definitions, without blob details.
                fillAttached(ab.getActivityId(), null, ab);
                start.add(ab);
            }
            rs.close();
            ps.close();
            ps = null;
        }
        finally
        {
            closeConnection(connection);
        }
        return start;
    }

    // Get execute data
    //
    public List getExecuteData(ActivityBacker ab) throws SQLException {
        SQLException execError = null;
        try
        {
            // getWorkValues(ab) on the process bean is called by reflection. The target exception
            // is unwrapped, and unwrapped once more when it is a RemoteException, before it is
            // rethrown as a SQLException with the inner cause.
            Object rem = getRemote(ab.getProcess());

            Class[] pars = { ActivityBacker.class };
            Method met = rem.getClass().getMethod("getWorkValues", pars);

            Object[] args = new Object[1];
            args[0] = ab;

            return (List) met.invoke(rem, args);
        }
        catch (InvocationTargetException x)
        {
            Throwable cause = x.getCause();
            if (cause instanceof RemoteException)
                cause = cause.getCause();
            execError = new SQLException(cause.toString());
            execError.initCause(cause);
        }
        catch (Throwable x)
        {
            execError = new SQLException(x.toString());
            execError.initCause(x);
        }
        throw execError;
    }

    // Set execute data
    //
    public boolean setExecuteData(ActivityBacker ab, List data) throws SQLException {
        SQLException execError = null;
        try
        {
            // setWorkValues(ab, data) is called on the process bean. On success isAutoNext may
            // point ab at work the session has now reserved for the user.
            Object rem = getRemote(ab.getProcess());

            Class[] pars = { ActivityBacker.class, List.class };
            Method met = rem.getClass().getMethod("setWorkValues", pars);

            Object[] args = new Object[2];
            args[0] = ab;
            args[1] = data;

            boolean ret = ((Boolean) met.invoke(rem, args)).booleanValue();

            // Check for auto next
            if (ret)
                isAutoNext(ab);
            return ret;
        }
        catch (InvocationTargetException x)
        {
            Throwable cause = x.getCause();
            if (cause instanceof RemoteException)
                cause = cause.getCause();
            execError = new SQLException(cause.toString());
            execError.initCause(cause);
        }
        catch (Throwable x)
        {
            execError = new SQLException(x.toString());
            execError.initCause(x);
        }

        if (execError != null)
            throw execError;
        return true;
    }

    // Change process state
    //
    public boolean changeProcessState(ActivityBacker ab, int state) throws SQLException {
        SQLException execError = null;
        try
        {
            // changeState(session, state) is invoked on the process bean and its Boolean result is
            // returned. Failures are printed and rethrown as SQLException, unwrapped like
            // getExecuteData.
            Object rem = getRemote(ab.getProcess());

            Class[] pars = { String.class, int.class };
            Method met = rem.getClass().getMethod("changeState", pars);

            Object[] args = new Object[2];
            args[0] = ab.getSessid();
            args[1] = new Integer(state);

            return ((Boolean) met.invoke(rem, args)).booleanValue();
        }
        catch (InvocationTargetException x)
        {
            x.printStackTrace();
            Throwable cause = x.getCause();
            if (cause instanceof RemoteException)
                cause = cause.getCause();
            execError = new SQLException(cause.toString());
            execError.initCause(cause);
        }
        catch (Throwable x)
        {
            x.printStackTrace();
            execError = new SQLException(x.toString());
            execError.initCause(x);
        }

        if (execError != null)
            throw execError;
        return true;
    }

    // Update due dates from timers in the timer map
    //
    public void updateDue(String proc, String sess, Map due) throws SQLException {
        try
        {
            connection = getConnection();
        }
        catch (NamingException nx)
        {
        }

        try
        {
            // This takes its own connection and closes it at the end.
            PreparedStatement ps = connection.prepareStatement(getProcessActivities);
            PreparedStatement psu = connection.prepareStatement(updateDue);
            ps.setString(1, proc);
            ps.setInt(2, 0);

            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                // Only active ('Y') definitions are considered.
                if (!"Y".equals(rs.getString(8)))
                    continue;

                String id = rs.getString(1);
                // The due map is keyed by the SEQUENCE column read as text. For example, a map
                // entry "3" with value 90000L sets UNTILTIME to 90000 for the session's work on
                // the activity with sequence 3. Activities with no entry keep their due time.
                String seq = rs.getString(6);
                if (due.get(seq) == null)
                    continue;

                psu.setLong(1, ((Long) due.get(seq)).longValue());
                psu.setString(2, id);
                psu.setString(3, sess);
                psu.executeUpdate();
            }
            rs.close();
            ps.close();
            ps = null;

            psu.close();
            psu = null;

            if (!connection.getAutoCommit())
                connection.commit();
        }
        finally
        {
            closeConnection(connection);
        }
    }

    // Get timers
    //
    public List getTimers(String proc, String sess) throws Exception {
        try
        {
            // getTimers(session) on the process bean is called by reflection. The cause is
            // unwrapped as in getExecuteData, rethrown as is when it is an Exception, and
            // otherwise wrapped.
            Object rem = getRemote(proc);

            Class[] pars = { String.class };
            Method met = rem.getClass().getMethod("getTimers", pars);

            Object[] args = new Object[1];
            args[0] = sess;

            List lst = (List) met.invoke(rem, args);

            return lst;
        }
        catch (InvocationTargetException x)
        {
            Throwable cause = x.getCause();
            if (cause instanceof RemoteException)
                cause = cause.getCause();
            if (cause instanceof Exception)
                throw (Exception) cause;
            else
            {
                Exception execError = new Exception(cause.toString());
                execError.initCause(cause);
                throw execError;
            }
        }
    }

    // Check if the process has timers
    //
    public boolean hasTimers(String proc) 
    {
        // Any failure, remote or reflective, is printed and reported as false rather than thrown.
        try
        {
            Object rem = getRemote(proc);
            Method met = rem.getClass().getMethod("hasTimers", (Class[]) null);
            return ((Boolean) met.invoke(rem, (Object[]) null)).booleanValue();
        }
        catch (InvocationTargetException x)
        {
            Throwable cause = x.getCause();
            Exception execError = null;
            if (cause instanceof RemoteException)
                cause = cause.getCause();
            if (cause instanceof Exception)
                execError = (Exception)cause;
            else
            {
                execError = new Exception(cause.toString());
                execError.initCause(cause);
            }
            execError.printStackTrace();
        }
        catch (Exception x)
        {
            x.printStackTrace();
        }
        return false;
    }

    // Set timers
    //
    public boolean setTimers(String proc, String sess, List lst) throws Exception {
        try
        {
            // setTimers(session, list) is called on the process bean. Only when it returns true
            // are the due times of the session's active work recalculated from the same list.
            Object rem = getRemote(proc);
            Class[] pars = { String.class, List.class };
            Method met = rem.getClass().getMethod("setTimers", pars);
            Object[] args = new Object[2];
            args[0] = sess;
            args[1] = lst;

            boolean didit = ((Boolean) met.invoke(rem, args)).booleanValue();
            if (!didit)
                return false;

            updateDue(sess, lst);
            return true;
        }
        catch (InvocationTargetException x)
        {
            Throwable cause = x.getCause();
            if (cause instanceof RemoteException)
                cause = cause.getCause();
            if (cause instanceof Exception)
                throw (Exception) cause;
            else
            {
                Exception execError = new Exception(cause.toString());
                execError.initCause(cause);
                throw execError;
            }
        }
    }

    void updateDue(String sess, List lst) throws Exception {
        // Synchronize to be found across bolades
        synchronized (mutex)
        {
            try
            {
                connection = getConnection();
            }
            catch (NamingException nx)
            {
            }

            try
            {
                // acts maps each 'U' or 'R' work id of the session to its current UNTILTIME, so a
                // row is only updated when its due time changes.
                Map acts = new HashMap();
                PreparedStatement ps = connection.prepareStatement(getActiveWork);
                ps.setString(1, sess);

                ResultSet rs = ps.executeQuery();
                while (rs.next())
                    acts.put(rs.getString(1), new Long(rs.getLong(3)));

                rs.close();
                ps.close();
                rs = null;
                ps = null;

                ps = connection.prepareStatement(getActivity);
                PreparedStatement psu = connection.prepareStatement(updateDue);
                for (Iterator it = acts.entrySet().iterator(); it.hasNext();)
                {
                    Map.Entry ent = (Map.Entry) it.next();
                    String id = (String) ent.getKey();
                    ps.setString(1, id);
                    rs = ps.executeQuery();
                    // The sequence comes from the definition, and 0, or a missing definition,
                    // means the work is skipped.
                    int seq = 0;
                    if (rs.next())
                        seq = rs.getInt(7);
                    rs.close();

                    if (seq == 0)
                        continue;

                    long timeLimit = Long.MAX_VALUE;

                    // Among timers marked updated, the earliest end of any timed activity that
                    // covers this sequence and is in the STARTED state wins. For example, ends
                    // 5000 and 3000 give 3000.
                    for (Iterator ti = lst.iterator(); ti.hasNext();)
                    {
                        TimerBacker tb = (TimerBacker) ti.next();
                        if (!tb.isUpdated())
                            continue;

                        TimedActivity ta = tb.getUpdateTimedActivity();
                        if (ta.contains(seq) && ta.getState() == TimedActivity.STARTED)
                            if (ta.getEnd() < timeLimit)
                                timeLimit = ta.getEnd();
                    }
                    // If no timer applies, or the earliest end equals the stored due time, the row
                    // is left alone.
                    if (timeLimit != Long.MAX_VALUE && timeLimit != ((Long) ent.getValue()).longValue())
                    {
                        psu.setLong(1, timeLimit);
                        psu.setString(2, id);
                        psu.setString(3, sess);
                        psu.executeUpdate();
                    }
                }
                ps.close();
                ps = null;

                psu.close();
                psu = null;

                if (!connection.getAutoCommit())
                    connection.commit();
            }
            finally
            {
                closeConnection(connection);
            }
        }
    }

    // Delete work session
    //
    public boolean deleteSession(String sessid) throws SQLException
    {
        try
        {
            connection = getConnection();
        }
        catch (NamingException nx)
        {
        }

        int didit = 0;

        try
        {
            PreparedStatement ps;

            // Clean session data
            //
            ps = connection.prepareStatement(deleteSessionDelegation);
            ps.setString(1, sessid);
            didit += ps.executeUpdate();
            ps.close();
            ps = null;

            ps = connection.prepareStatement(deleteWorkSession);
            ps.setString(1, sessid);
            didit += ps.executeUpdate();
            ps.close();
            ps = null;
            ps = connection.prepareStatement(deleteSessionHistory);
            ps.setString(1, sessid);
            didit += ps.executeUpdate();
            ps.close();
            ps = null;
            ps = connection.prepareStatement(deleteBlob);
            ps.setString(1, sessid);
            didit += ps.executeUpdate();
            ps.close();
            ps = null;

            // The process row is removed with procDeleteProcess, the rewritten form of
            // Storage.deleteContextProcess.
            ps = connection.prepareStatement(procDeleteProcess);
            ps.setString(1, sessid);
            didit += ps.executeUpdate();
            ps.close();
            ps = null;

            if (!connection.getAutoCommit())
                connection.commit();
        }
        finally
        {
            closeConnection(connection);
        }

        // Has been found
        return didit > 0;
    }

    // Delete work flow
    //
    public boolean deleteWorkFlow(String process) throws SQLException
    {
        boolean ret = false;
        // Safe with work tool
        //
        synchronized (mutex)
        {
            try
            {
                connection = getConnection();
            }
            catch (NamingException nx)
            {
            }

            int didit = 0;

            try
            {
                // Every definition of the process is collected, whatever its version or ACTIVE
                // state. ret becomes true as soon as one exists.
                PreparedStatement ps = connection.prepareStatement(getAllProcessActivities);
                ps.setString(1, process);
                ResultSet rs = ps.executeQuery();
                List acts = new ArrayList();
                while (rs.next())
                {
                    acts.add(rs.getString(1));
                    ret = true;
                }
                rs.close();
                ps.close();
                ps = null;
                rs = null;

                // Clean work flow data from activity id
                //
                int sz = acts.size();
                // For each activity id the six statements of deleteWorkFlow run in array order,
                // clearing definition, attachment, delegation, grant, history and work rows.
                // Everything is committed once at the end.
                for (int i = 0; i < sz; i++)
                {
                    for (int j = 0; j < BackEnd.deleteWorkFlow.length; j++)
                    {
                        ps = connection.prepareStatement(deleteWorkFlow[j]);
                        ps.setString(1, (String) acts.get(i));
                        ps.executeUpdate();

                        ps.close();
                        ps = null;
                    }
                }

                if (!connection.getAutoCommit())
                    connection.commit();
            }
            finally
            {
                closeConnection(connection);
            }
        }
        return ret;
    }

    // Get current work state
    //
    String getState(String id, String sessid) throws SQLException {
        // Uses the connection field, which the caller must have open. "?" stands for no work row
        // for this activity and session, and callers compare it with "U" or "?".
        PreparedStatement ps = connection.prepareStatement(getWorkState);
        ps.setString(1, id);
        ps.setString(2, sessid);
        ResultSet rs = ps.executeQuery();

        if (!rs.next())
        {
            rs.close();
            ps.close();
            rs = null;
            ps = null;
            return "?";
        }
        String state = rs.getString(1);
        rs.close();
        ps.close();
        ps = null;
        rs = null;
        return state;
    }

    //  Check if the assigned task is reserved to this user and set it automatically
    //
    void isAutoNext(ActivityBacker ab) throws Exception {
        try
        {
            connection = getConnection();
        }
        catch (NamingException nx)
        {
        }
        try
        {
            // Opens its own connection. If the session holds more than one work item reserved for
            // the user, only the first row returned is used.
            PreparedStatement ps = connection.prepareStatement(BackEnd.getAutoNextWork);
            ps.setString(1, ab.getSessid());
            ps.setString(2, ab.getUser());
            ResultSet rs = ps.executeQuery();
            // ab is only changed when such work exists. Otherwise its activity id and autoNext
            // flag are kept.
            if (rs.next())
            {
                ab.setActivityId(rs.getString(1));
                ab.setAutoNext(true);
            }
            rs.close();
            ps.close();
            ps = null;
            rs = null;
        }
        finally
        {
            closeConnection(connection);
        }
    }

    // Get current process state
    //
    int getProcessState(String proc, String sess) throws SQLException {
        try
        {
            connection = getConnection();
        }
        catch (NamingException nx)
        {
        }
        try
        {
            // -1 means there is no process row for this process and session.
            int state = -1;
            PreparedStatement ps = connection.prepareStatement(BackEnd.getProcessState);
            ps.setString(1, proc);
            ps.setString(2, sess);
            ResultSet rs = ps.executeQuery();
            if (rs.next())
                state = rs.getInt(1);
            rs.close();
            ps.close();
            ps = null;
            rs = null;
            return state;
        }
        finally
        {
            closeConnection(connection);
        }
    }

    // Close the connection unless it belongs to the EJB
    //
    void closeConnection(Connection con) throws SQLException
    {
        // The connection field is closed and cleared, not the argument. In EJB mode nothing is
        // closed, and a second call does nothing because the field is already null.
        if (!ejbUsed && connection != null)
        {
            connection.close();
            connection = null;
        }
    }

    // Get remote to routine in Process
    //
    Object getRemote(String proc) throws Exception 
    {
        // The bean is created on the first call for a process and kept until another process is
        // named. The field is transient and is rebuilt after deserialization.
        if (remote == null || (proc != null && !proc.equals(remoteProc)))
        {
            // The JNDI entry processUrl gives the root of the naming service. The process name,
            // passed through Utils.toJavaName, is appended to look up the bean's home through RMI.
            InitialContext ctx = new InitialContext();

            // Get EJB names root
            //
            String url = (String) ctx.lookup("java:comp/env/processUrl");

            Object obj = Naming.lookup(url + "/" + Utils.toJavaName(proc));

            // The home is narrowed to EJBHome and its create method is called by reflection, so
            // one code path serves the homes of all processes.
            EJBHome home = (EJBHome) PortableRemoteObject.narrow(obj, EJBHome.class);

            Class hc = home.getClass();
            Method met = hc.getMethod("create", (Class[]) null);

            remote = met.invoke(home, (Object[]) null);
            // Only one process's bean is cached at a time. A call for another process replaces it,
            // and a null process name returns whatever bean is cached.
            remoteProc = proc;
        }
        return remote;
    }

    // Get database mutex
    //
    protected static Object getMutex() 
    {
        // The mutex object comes from BootStrap's manager, so every BackEnd instance that receives
        // the same object locks together.
        return BootStrap.zenvizoAccess.execute("manager", "getBpmDatabaseMutex()", null);
    }

}

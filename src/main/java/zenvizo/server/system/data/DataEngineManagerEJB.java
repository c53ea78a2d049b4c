/*
 * Stores message keys, message qualifiers and their metadata in three JDBC tables: ZENVIZO_MSGKEY,
 * ZENVIZO_MSGQ and ZENVIZO_MSGMETA. The data methods share one path: they take a connection (from
 * the JNDI data source java:comp/env/jdbc/repository, or the one given to createStandalone) and
 * run their SQL through the shared conn, ps and rs fields. Writes commit when auto-commit is off,
 * and the connection is closed only outside standalone mode. Qualifiers are stored as serialized
 * objects, while DomRecord metadata and a '\r'-joined formula go to a side row; get uses that row
 * to rebuild a qualifier whose bytes no longer deserialize. Removals take a static write lock and
 * also drop the entry from the in-memory message manager, and ejbCreate or createStandalone must
 * run before any data call.
 */
package zenvizo.server.system.data;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.resource.ResourceException;
import javax.sql.DataSource;

import zenvizo.connector.data.MessageManager;
import zenvizo.connector.data.MessageQualifier;
import zenvizo.record.DelegateRec;
import zenvizo.record.DomMessageManager;
import zenvizo.record.Updater;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomMetaData;
import zenvizo.record.cci.DomRecord;
import zenvizo.server.Manager;
import zenvizo.util.Serialization;
import zenvizo.util.Utility;
import zenvizo.util.XmlColor;

import tyrex.concurrency.LockMode;
import tyrex.concurrency.LockNotHeldException;
import tyrex.concurrency.LockSet;

/**
 * The DataEngine stores message keys, message qualifiers and their metadata in the repository.
 * <BR>this default implementation supports JDBC-technology.
 * it also defines entry points so you can redefine your own implementation.
 */
public class DataEngineManagerEJB implements SessionBean {

    //SQL statements on the metadata table.
    //overwrite/redefine this EJB to implement your own.
    public final static String checkExistMeta =
            "select CDATE from ZENVIZO_MSGMETA where MKEY=? AND NAME=?";
    /**
     * Parameters are bound as MKEY, NAME, CDATE, FORMULA, METADATA. put and saveMessageQualifiers
     * pass FORMULA as a '\r'-joined string or SQL NULL, and METADATA as serialized bytes.
     */
    public final static String insertMeta =
            "insert into ZENVIZO_MSGMETA (MKEY,NAME,CDATE,FORMULA,METADATA) values(?,?,?,?,?)";
    /**
     * Here the key and name come last, after CDATE, FORMULA and METADATA, so the binding order
     * differs from insertMeta.
     */
    public final static String updateMeta =
            "update ZENVIZO_MSGMETA set CDATE=?,FORMULA=?,METADATA=? where MKEY=? and NAME=?";
    /**
     * Used by remove for a single key and name; removeKey deletes every metadata row of a key with
     * its own statement.
     */
    public final static String deleteMeta =
            "delete from ZENVIZO_MSGMETA where MKEY=? and NAME=?";
    /**
     * Read only by get, when the stored qualifier bytes fail to deserialize.
     */
    public final static String getMeta =
            "select METADATA from ZENVIZO_MSGMETA where MKEY=? and NAME=?";
    /**
     * Also read only on the get migration path; a missing row or NULL value means the rebuilt
     * qualifier has no formula.
     */
    public final static String getMetaFormula =
            "select FORMULA from ZENVIZO_MSGMETA where MKEY=? and NAME=?";

    /**
     * JNDI context created in ejbCreate. Every non-standalone data method looks up the repository
     * data source through it, so ejbCreate must have run first.
     */
    Context ctx;
    /**
     * Current connection, shared by all methods. Outside standalone mode each call replaces it;
     * otherwise createStandalone fixes it. get saves and restores it around its nested put.
     */
    protected Connection conn;
    DatabaseMetaData dbmd;
    /**
     * Statement and result set of the step in progress; abort closes both on failure.
     */
    PreparedStatement ps;
    ResultSet rs;
    /**
     * Set only by createStandalone. It selects the caller's connection over JNDI, skips closing
     * and rollback of that connection, disables getMessageManager and stops ejbCreate from
     * fetching the lock.
     */
    protected boolean standalone;

    /**
     * Static, so all instances loaded by the same class loader share the one "data-engine" lock
     * set that ejbCreate fetches.
     */
    static LockSet lock;

    /**
     * standalone implementation (no j2ee context)
     * call this instead of EJBCreate if you are not in a context (junit)
     */
    public void createStandalone( Connection con )
            throws SQLException {
        // When both are used, call this before ejbCreate, because ejbCreate reads this flag to
        // decide whether to fetch the lock.
        standalone = true;
        conn = con;
    }

    public void ejbCreate()
            throws javax.ejb.CreateException {
        try {
            if (!standalone) {
                // Each non-standalone creation fetches the lock again and stores it in the static
                // field shared by all instances.
                lock = Manager.getInstance().getLock("data-engine");
            }
            // Created in both modes, though standalone calls never look anything up through it.
            ctx = new InitialContext();
        }
        catch (NamingException e) {
            throw new javax.ejb.CreateException(e.getMessage());
        }
    }

    public void ejbActivate() {
    }

    public void ejbPassivate() {
    }

    public void ejbRemove() {
    }

    public void setSessionContext(SessionContext sessionContext) {
    }

    /*======================== Develop your data binding like you want  ======
    use these API's and learn by reading the default implementation
    =========================================================================*/

    /**
     * this methode must create the key identifier, then insert or update the record.
     *
     * @throws RemoteException   if a RemoteException occurs (EJB behaviour)
     * @throws ResourceException if a ResourceException occurs (connector behaviour)
     */
    public void put( String key, String name, Object obj )
            throws RemoteException, ResourceException {

        //1.connect to database
        if (!standalone) {
            try {
                // Outside standalone mode each data method takes a fresh connection from this JNDI
                // name and closes it before returning. A lookup failure becomes a
                // ResourceException with message "repository"; a connection failure keeps the
                // driver's message.
                DataSource ds = (DataSource) ctx.lookup("java:comp/env/jdbc/repository");
                conn = ds.getConnection();
            }
            catch (NamingException e) {
                ResourceException re = new ResourceException("repository");
                re.initCause(e);
                throw re;
            }
            catch (java.sql.SQLException e) {
                ResourceException re = new ResourceException(e.getMessage());
                re.initCause(e);
                throw re;
            }
        }

        // Epoch milliseconds as a decimal string, written to LASTUPDATE, CDATE and the metadata
        // CDATE. get later parses CDATE with Long.parseLong for the last-modified time.
        String date = "" + System.currentTimeMillis();

        try {

            //2/ test if the MessageKey already exists
            ps = conn.prepareStatement("select * from ZENVIZO_MSGKEY where NAME=?");
            ps.setString(1, key);
            rs = ps.executeQuery();
            // No row means the key is new and gets inserted. Otherwise only LASTUPDATE is
            // refreshed, and ENABLE, MSG_ITERATOR and MSG_WRITER keep their values.
            if (!rs.next()) {
                //insert the MessageKey
                rs.close();
                ps.close();
                // A new key starts enabled with empty iterator and writer values, which
                // setMessageIterator and setMessageWriter can fill in later.
                ps = conn.prepareStatement("insert into ZENVIZO_MSGKEY (NAME,LASTUPDATE,ENABLE,MSG_ITERATOR,MSG_WRITER) values(?,?,'1','','')");
                ps.setString(1, key);
                ps.setString(2, date);
                ps.executeUpdate();
                ps.close();
            }
            else {
                //update the MessageKey
                rs.close();
                ps.close();
                ps = conn.prepareStatement("update ZENVIZO_MSGKEY set LASTUPDATE=? where NAME=?");
                ps.setString(1, date);
                ps.setString(2, key);
                ps.executeUpdate();
                ps.close();
            }

            //3/ test if the MessageQualifier already exists
            MessageQualifier mq = (MessageQualifier) obj;
            Object meta = null;
            // Only DomRecord records carry metadata. For any other record no ZENVIZO_MSGMETA row is
            // written or updated.
            if (mq.getRecord() instanceof DomRecord) {
                meta = ((DomRecord) mq.getRecord()).getMetaData();
            }

            ps = conn.prepareStatement("select CDATE from ZENVIZO_MSGQ where NAME=? and MKEY=?");
            ps.setString(1, name);
            ps.setString(2, key);
            rs = ps.executeQuery();
            // Existence is checked on NAME together with MKEY, so the same qualifier name can be
            // stored under several keys.
            if (!rs.next()) {
                //insert the MessageQualifier
                rs.close();
                ps.close();
                Utility.PrintErrln("insert into ZENVIZO_MSGQ (OID,NAME,MKEY,CDATE,ENABLE,OBJ) values(?,?,?,?,'1',?) " + key + "/" + name);
                ps = conn.prepareStatement("insert into ZENVIZO_MSGQ (OID,NAME,MKEY,CDATE,ENABLE,OBJ) values(?,?,?,?,'1',?)");
                // The OID joins name and key with a dash: name "header" under key "orders" gives
                // "header-orders".
                ps.setString(1, name + "-" + key);
                ps.setString(2, name);
                ps.setString(3, key);
                ps.setString(4, date);
                // The whole qualifier object is serialized into OBJ; get deserializes the same
                // column.
                ps.setBytes(5, Serialization.getByteBuffer(obj));
            }
            else {
                //update the MessageQualifier
                rs.close();
                ps.close();
                Utility.PrintErrln("update ZENVIZO_MSGQ set CDATE=?,OBJ=? where NAME=? and MKEY=?" + key + "/" + name);
                ps = conn.prepareStatement("update ZENVIZO_MSGQ set CDATE=?,OBJ=? where NAME=? and MKEY=?");
                ps.setString(1, date);
                ps.setBytes(2, Serialization.getByteBuffer(obj));
                ps.setString(3, name);
                ps.setString(4, key);
            }
            // Runs whichever insert or update the branch above prepared, then closes it.
            ps.executeUpdate();
            ps.close();

            if (meta != null) {
                String[] formula = mq.getFormula();
                String forString = null;
                // Formula lines are joined with carriage returns: {"a>0","b"} becomes "a>0\rb",
                // which get splits again on "\r". A null or empty array is stored as SQL NULL.
                if (formula != null && formula.length > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < formula.length; i++) {
                        if (i > 0) {
                            sb.append('\r');
                        }
                        sb.append(formula[i]);
                    }
                    forString = sb.toString();
                }
                ps = conn.prepareStatement(checkExistMeta);
                ps.setString(1, key);
                ps.setString(2, name);
                rs = ps.executeQuery();
                // The metadata row is keyed by MKEY and NAME like the qualifier row, but this
                // query binds the key first and the name second.
                if (!rs.next()) {
                    //insert the metadata
                    rs.close();
                    ps.close();
                    ps =
                            conn.prepareStatement(insertMeta);
                    ps.setString(1, key);
                    ps.setString(2, name);
                    ps.setString(3, date);
                    if (forString != null) {
                        ps.setString(4, forString);
                    }
                    else {
                        ps.setNull(4, Types.VARCHAR);
                    }
                    ps.setBytes(5, Serialization.getByteBuffer(meta));
                }
                else {
                    //update the metadata
                    rs.close();
                    ps.close();
                    ps = conn.prepareStatement(updateMeta);
                    ps.setString(1, date);
                    if (forString != null) {
                        ps.setString(2, forString);
                    }
                    else {
                        ps.setNull(2, Types.VARCHAR);
                    }
                    ps.setBytes(3, Serialization.getByteBuffer(meta));
                    ps.setString(4, key);
                    ps.setString(5, name);
                }
                ps.executeUpdate();
                ps.close();

            }
            //finally close the connection
            if (!conn.getAutoCommit()) {
                // With auto-commit off, the key, qualifier and metadata writes form one
                // transaction committed here. With auto-commit on, each statement was already
                // committed as it ran.
                conn.commit();
            }
            // A standalone connection belongs to the caller and stays open for later calls.
            if (!standalone) {
                conn.close();
            }
        }
        catch (java.io.IOException e) {
            // abort closes the shared ps and rs. Outside standalone mode it also rolls back
            // uncommitted work and closes the connection.
            abort();
            ResourceException re = new ResourceException(e.getMessage());
            re.initCause(e);
            throw re;
        }
        catch (java.sql.SQLException e) {
            abort();
            ResourceException re = new ResourceException(e.getMessage());
            re.initCause(e);
            throw re;
        }
    }

    /**
     * saves the message qualifiers listed as "key/name" entries, taken from the message manager.
     */
    public void saveMessageQualifiers( List toSave )
            throws RemoteException, ResourceException {
        //1.connect to database
        if (!standalone) {
            try {
                DataSource ds = (DataSource) ctx.lookup("java:comp/env/jdbc/repository");
                conn = ds.getConnection();
            }
            catch (NamingException e) {
                ResourceException re = new ResourceException("repository");
                re.initCause(e);
                throw re;
            }
            catch (java.sql.SQLException e) {
                ResourceException re = new ResourceException(e.getMessage());
                re.initCause(e);
                throw re;
            }
        }

        // One timestamp for the whole batch, so every key, qualifier and metadata row written by
        // this call gets the same value.
        String date = "" + System.currentTimeMillis();
        // The three lookup statements are prepared up front. Insert and update statements are
        // prepared on first use and reused for later entries. All nine go to abort on failure, so
        // whichever were opened get closed.
        PreparedStatement psk = null, psik = null, psuk = null;
        PreparedStatement psmq = null, psimq = null, psumq = null;
        PreparedStatement psmd = null, psimd = null, psumd = null;

        try {

            //2/ test if the MessageKey already exists
            psk =
                    conn.prepareStatement("select * from ZENVIZO_MSGKEY where NAME=?");

            //3/ test if the ZENVIZO_MSGQ already exists
            psmq =
                    conn.prepareStatement("select CDATE from ZENVIZO_MSGQ where NAME=? and MKEY=?");

            //4/ test if the ZENVIZO_MSGMETA already exists
            psmd =
                    conn.prepareStatement(checkExistMeta);

            // Shadows the rs field; each result set here is closed right after its existence
            // check.
            ResultSet rs = null;

            String key, name, val;
            MessageQualifier mq;
            Iterator it = toSave.iterator();
            while (it.hasNext()) {

                val = (String) it.next();
                // Splits at the first slash: "orders/header" gives key "orders" and name "header",
                // and "a/b/c" gives key "a" and name "b/c". An entry without a slash makes
                // substring throw, which the generic catch turns into a ResourceException after
                // abort.
                int slash = val.indexOf("/");
                key = val.substring(0, slash);
                name = val.substring(slash + 1);
                // The qualifier itself comes from the in-memory message manager, so the list only
                // names what to save; the call takes name before key.
                mq = getMessageManager().getMessageQualifier(name, key);
                psk.setString(1, key);
                rs = psk.executeQuery();

                if (!rs.next()) {
                    //insert the MessageKey
                    rs.close();
                    // Prepared once, for the first entry whose key is not yet in the table, then
                    // reused.
                    if (psik == null) {
                        psik = conn.prepareStatement("insert into ZENVIZO_MSGKEY (NAME,LASTUPDATE,ENABLE,MSG_ITERATOR,MSG_WRITER) values(?,?,'1','','')");
                    }
                    psik.setString(1, key);
                    psik.setString(2, date);
                    psik.executeUpdate();
                }
                else {
                    //update the MessageKey
                    rs.close();
                    if (psuk == null) {
                        psuk = conn.prepareStatement("update ZENVIZO_MSGKEY set LASTUPDATE=? where NAME=?");
                    }
                    psuk.setString(1, date);
                    psuk.setString(2, key);
                    psuk.executeUpdate();
                }

                //3/ test if the MessageQualifier already exists
                Object meta = null;
                if (mq.getRecord() instanceof DomRecord) {
                    meta = ((DomRecord) mq.getRecord()).getMetaData();
                }

                psmq.setString(1, name);
                psmq.setString(2, key);
                rs = psmq.executeQuery();
                if (!rs.next()) {
                    //insert the MessageQualifier
                    rs.close();
                    if (psimq == null) {
                        Utility.PrintErrln("SAVE MQ insert into ZENVIZO_MSGQ (OID,NAME,MKEY,CDATE,ENABLE,OBJ) values(?,?,?,?,'1',?) " + key +
                                "/" + name);
                        psimq = conn.prepareStatement("insert into ZENVIZO_MSGQ (OID,NAME,MKEY,CDATE,ENABLE,OBJ) values(?,?,?,?,'1',?)");
                    }
                    // Same OID scheme as put: the name, a dash, then the key.
                    psimq.setString(1, name + "-" + key);
                    psimq.setString(2, name);
                    psimq.setString(3, key);
                    psimq.setString(4, date);
                    psimq.setBytes(5, Serialization.getByteBuffer(mq));
                    psimq.executeUpdate();
                }
                else {
                    //update the MessageQualifier
                    rs.close();
                    if (psumq == null) {
                        Utility.PrintErrln("update ZENVIZO_MSGQ set CDATE=?,OBJ=? where NAME=? and MKEY=? " + key + "/" + name);
                        psumq = conn.prepareStatement("update ZENVIZO_MSGQ set CDATE=?,OBJ=? where NAME=? and MKEY=?");
                    }
                    psumq.setString(1, date);
                    psumq.setBytes(2, Serialization.getByteBuffer(mq));
                    psumq.setString(3, name);
                    psumq.setString(4, key);
                    psumq.executeUpdate();
                }

                //5.save Metadata
                if (meta != null) {

                    //set the minimal Metadata propertiers for re-indexing from the DB on reload.
                    Updater.beforeSerialization((DomIndexedRecord) mq.getRecord());

                    String[] formula = mq.getFormula();
                    String forString = null;
                    if (formula != null && formula.length > 0) {
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < formula.length; i++) {
                            if (i > 0) {
                                sb.append('\r');
                            }
                            sb.append(formula[i]);
                        }
                        forString = sb.toString();
                    }
                    psmd.setString(1, key);
                    psmd.setString(2, name);
                    rs = psmd.executeQuery();
                    if (!rs.next()) {
                        //insert the metadata
                        rs.close();
                        if (psimd == null) {
                            psimd = conn.prepareStatement(insertMeta);
                        }
                        psimd.setString(1, key);
                        psimd.setString(2, name);
                        psimd.setString(3, date);
                        if (forString != null) {
                            psimd.setString(4, forString);
                        }
                        else {
                            psimd.setNull(4, Types.VARCHAR);
                        }
                        psimd.setBytes(5, Serialization.getByteBuffer(meta));
                        psimd.executeUpdate();
                    }
                    else {
                        //update the metadata
                        rs.close();
                        if (psumd == null) {
                            psumd = conn.prepareStatement(updateMeta);
                        }
                        psumd.setString(1, date);
                        if (forString != null) {
                            psumd.setString(2, forString);
                        }
                        else {
                            psumd.setNull(2, Types.VARCHAR);
                        }
                        psumd.setBytes(3, Serialization.getByteBuffer(meta));
                        psumd.setString(4, key);
                        psumd.setString(5, name);
                        psumd.executeUpdate();
                    }
                    // Both Updater calls cast the record to DomIndexedRecord. A DomRecord saved
                    // here with metadata must therefore also be a DomIndexedRecord, or the cast
                    // failure aborts the batch.
                    Updater.afterSerialization((DomIndexedRecord) mq.getRecord());
                }
            }

            //finally close the connection
            psk.close();
            // The lookup statements are always open here. The lazily prepared ones are closed only
            // if some entry needed them.
            if (psik != null) {
                psik.close();
            }
            if (psuk != null) {
                psuk.close();
            }
            psmq.close();
            if (psimq != null) {
                psimq.close();
            }
            if (psumq != null) {
                psumq.close();
            }
            psmd.close();
            if (psimd != null) {
                psimd.close();
            }
            if (psumd != null) {
                psumd.close();
            }

            // With auto-commit off, the whole batch commits here at once. A failure on any entry
            // reaches abort first, which rolls back the entries before it outside standalone mode.
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
            if (!standalone) {
                conn.close();
            }
        }
        catch (java.io.IOException e) {
            e.printStackTrace();
            abort(psk, psik, psuk, psmq, psimq, psumq, psmd, psimd, psumd);
            ResourceException re = new ResourceException(e.getMessage());
            re.initCause(e);
            throw re;
        }
        catch (java.sql.SQLException e) {
            e.printStackTrace();
            abort(psk, psik, psuk, psmq, psimq, psumq, psmd, psimd, psumd);
            ResourceException re = new ResourceException(e.getMessage());
            re.initCause(e);
            throw re;
        }
        catch (Exception e) {
            // Also catches runtime failures, such as a malformed entry, a null qualifier or a
            // failed cast, so statements and the connection are still released.
            e.printStackTrace();
            abort(psk, psik, psuk, psmq, psimq, psumq, psmd, psimd, psumd);
            ResourceException re = new ResourceException(e.getMessage());
            re.initCause(e);
            throw re;
        }
    }

    /**
     * Returns the deserialized object stored under key and name, but only if its row is enabled.
     * If the bytes no longer deserialize, it rebuilds a qualifier from the metadata row, writes it
     * back through put and returns the metadata instead.
     */
    public Object get( String key, String name )
            throws RemoteException, ResourceException {
        //1.connect to database
        if (!standalone) {
            try {
                DataSource ds = (DataSource) ctx.lookup("java:comp/env/jdbc/repository");
                conn = ds.getConnection();
            }
            catch (NamingException e) {
                ResourceException re = new ResourceException("repository");
                re.initCause(e);
                throw re;
            }
            catch (java.sql.SQLException e) {
                ResourceException re = new ResourceException(e.getMessage());
                re.initCause(e);
                throw re;
            }

        }
        try {
            //get the object
            ps = conn.prepareStatement("select OBJ from ZENVIZO_MSGQ where NAME=? and MKEY=? and ENABLE='1'");
            ps.setString(1, name);
            ps.setString(2, key);
            rs = ps.executeQuery();
            // A missing row, or one whose ENABLE is not '1', throws EJBException; the outer catch
            // wraps it in a ResourceException after abort.
            if (!rs.next()) {
                throw new EJBException("record " + name + " with key " + key + " not found");
            }
            // The result set and statement are closed before deserializing, because the fallback
            // below reuses the ps and rs fields.
            byte[] buff = rs.getBytes(1);
            rs.close();
            ps.close();

            //deserialize object from byte array
            Object o = null;
            try {
                // Any Throwable from deserialization, not only an IOException, switches to the
                // metadata path below.
                o = zenvizo.util.Serialization.getBufferedObject(buff);
            }
            catch (Throwable serx) {
                //make the migration transparent.
                //try to bind the new metadata... (EXPERIMENTAL)
                ps = conn.prepareStatement(getMeta);
                ps.setString(1, key);
                ps.setString(2, name);
                rs = ps.executeQuery();
                // Without a metadata row there is nothing to rebuild from, so this fails the same
                // way as a missing qualifier.
                if (!rs.next()) {
                    throw new EJBException("record " + name + " with key " + key + " not found in ZENVIZO_MSGMETA");
                }
                buff = rs.getBytes(1);
                rs.close();
                ps.close();

                //try to bind the formula
                ps = conn.prepareStatement(getMetaFormula);
                ps.setString(1, key);
                ps.setString(2, name);
                rs = ps.executeQuery();
                // Optional: with no row or a NULL column, the rebuilt qualifier gets no formula.
                String formula = rs.next() ? rs.getString(1) : null;
                rs.close();
                ps.close();

                DomMetaData md = (DomMetaData) zenvizo.util.Serialization.getBufferedObject(buff);

                MessageQualifier mq = new MessageQualifier();
                mq.setName(name);
                mq.setEnable(true);
                if (formula != null) {
                    // Splits the '\r'-joined formula that put wrote: "a>0\rb" gives {"a>0","b"}.
                    // StringTokenizer skips empty tokens, so an empty line of the original array
                    // does not come back.
                    StringTokenizer st = new StringTokenizer(formula, "\r");
                    int num = st.countTokens();
                    String[] fors = new String[num];
                    for (int i = 0; i < num; i++) {
                        fors[i] = st.nextToken();
                    }
                    mq.setFormula(fors);
                }

                // The rebuilt record is a fresh indexed record that carries only the record name
                // and the stored metadata.
                DomIndexedRecord dix = DelegateRec.createIndexedRecord();
                dix.setRecordName(name);
                dix.setMetaData(md);
                mq.setRecord(dix);

                //put it back in the repository executing the migration.
                Connection own = conn;
                // Outside standalone mode, put opens, uses and closes its own connection and
                // overwrites the conn field. conn is therefore saved before the call and restored
                // in finally, so get continues on its own connection. In standalone mode put uses
                // the same connection and leaves it open.
                try {
                    put(key, name, mq);
                }
                finally {
                    conn = own;
                }
                // The caller receives the DomMetaData, not the rebuilt qualifier. The
                // last-modified step below is then skipped, and displayRecord falls back to
                // toString.
                o = md;
            }
            // Copies the stored CDATE millis onto the qualifier: "1500" becomes
            // setLastModified(1500). Any failure here, such as a non-numeric CDATE, is ignored,
            // and the object is returned without it.
            if (o instanceof MessageQualifier) {
                try {
                    ps = conn.prepareStatement("select CDATE from ZENVIZO_MSGQ where NAME=? and MKEY=?");
                    ps.setString(1, name);
                    ps.setString(2, key);
                    rs = ps.executeQuery();
                    if (rs.next()) {
                        long t = Long.parseLong(rs.getString(1));
                        ((MessageQualifier) o).setLastModified(t);
                    }
                    rs.close();
                    ps.close();
                }
                catch (Exception ign) {
                }
            }

            //finally close the connection
            if (!standalone) {
                // In standalone mode the caller's connection stays open.
                conn.close();
            }
            return (o);
        }
        catch (Exception e) {
            // Every failure ends here, including the not-found EJBException. abort releases the
            // statement and connection, then the message is rethrown as a ResourceException.
            abort();
            ResourceException re = new ResourceException(e.getMessage());
            re.initCause(e);
            throw re;
        }
    }

    /**
     * Renders a stored qualifier as highlighted HTML with XmlColor, and falls back to htmlize when
     * that conversion throws.
     */
    public String displayRecord( String key, String name )
            throws RemoteException, ResourceException {
        // A null key means name already holds the text to render, so nothing is read from the
        // repository.
        if (key == null) {
            try {
                return XmlColor.convert(name);
            }
            catch (Exception e) {
                return htmlize(name);
            }
        }
        // get may throw a ResourceException, for example for a disabled or missing qualifier; it
        // propagates from here unchanged.
        Object o = get(key, name);
        if (o instanceof MessageQualifier) {
            try {
                return XmlColor.convert(((MessageQualifier) o).display());
            }
            catch (Exception e) {
                return htmlize(((MessageQualifier) o).display());
            }
        }
        else {
            // Other results, such as the DomMetaData that get returns after a migration, are shown
            // through toString with no HTML conversion.
            return (o.toString());
        }
    }

    /**
     * replace elelments in the string with HTML, to show XML data highlighted.
     */
    protected String htmlize( String m ) {

        // Order matters. Carriage returns first become the literal text \015, and angle brackets
        // are escaped before any tags are added, so the tags inserted below are not escaped
        // themselves.
        m = m.replaceAll("\r", "\\\\015");
        m = m.replaceAll("<", "&lt;");
        m = m.replaceAll(">", "&gt;");
        // Works only after the escaping above: element text that is exactly null, as in >null<, is
        // painted red.
        m = m.replaceAll("&gt;null&lt;", "&gt;<FONT COLOR=RED>null</FONT>&lt;");
        m = m.replaceAll("\n", "<BR>\n");
        // Double spaces become two non-breaking spaces. The closing rule for a quote followed by
        // "&nbsp;&nbsp;" further down depends on this step running first.
        m = m.replaceAll("  ", "&nbsp;&nbsp;");
        m = m.replaceAll("name=", "<b>name</b>=");
        m = m.replaceAll("recordName=", "<b>recordName</b>=");
        m = m.replaceAll("recordKey=", "<b>recordKey</b>=");
        m = m.replaceAll("type=", "<b>type</b>=");
        m = m.replaceAll("maxlength=", "<b>maxlength</b>=");
        m = m.replaceAll("pos=", "<b>pos</b>=");
        m = m.replaceAll("len=", "<b>len</b>=");
        m = m.replaceAll("padding=", "<b>padding</b>=");
        m = m.replaceAll("justify=", "<b>justify</b>=");
        m = m.replaceAll("required=", "<b>required</b>=");
        m = m.replaceAll("values=", "<b>values</b>=");
        m = m.replaceAll("SEPARATOR_USED", "<font color=red>SEPARATOR_USED</font>");
        m = m.replaceAll("FIXED_LENGTH", "<font color=red>FIXED_LENGTH</font>");
        // Attribute values are wrapped in blue: =" opens the font, and a following quote-space,
        // quote-nbsp or quote-&gt; closes it. For <f name="id" len="4"> the result is &lt;f
        // <b>name</b>=<FONT COLOR=BLUE>"id"</FONT> <b>len</b>=<FONT COLOR=BLUE>"4"</FONT>&gt;.
        m = m.replaceAll("=\"", "=<FONT COLOR=BLUE>\"");
        m = m.replaceAll("\" ", "\"</FONT> ");
        m = m.replaceAll("\"&nbsp;&nbsp;", "\"</FONT> ");
        m = m.replaceAll("\"&gt;", "\"</FONT>&gt;");
        // The record type names are painted green wherever they appear, including inside attribute
        // values.
        m = m.replaceAll("MessageIndexedRecord", "<FONT COLOR=GREEN>MessageIndexedRecord</FONT>");
        m = m.replaceAll("XMLIndexedRecord", "<FONT COLOR=GREEN>XMLIndexedRecord</FONT>");
        m = m.replaceAll("PropertyIndexedRecord", "<FONT COLOR=GREEN>PropertyIndexedRecord</FONT>");
        return (m);
    }

    /**
     * Sets the ENABLE flag of a key row to '1' or '0' and refreshes LASTUPDATE; the qualifiers
     * under the key keep their own flags. An unknown key updates no row and raises no error.
     */
    public void setEnable( String key, boolean enable )
            throws RemoteException, ResourceException {
        //1.connect to database
        if (!standalone) {
            try {
                DataSource ds = (DataSource) ctx.lookup("java:comp/env/jdbc/repository");
                conn = ds.getConnection();
            }
            catch (NamingException e) {
                ResourceException re = new ResourceException("repository");
                re.initCause(e);
                throw re;
            }
            catch (java.sql.SQLException e) {
                ResourceException re = new ResourceException(e.getMessage());
                re.initCause(e);
                throw re;
            }

        }
        try {
            //enable or disable the key
            String date = "" + System.currentTimeMillis();
            ps = conn.prepareStatement("update ZENVIZO_MSGKEY set ENABLE=?,LASTUPDATE=? where NAME=?");
            ps.setString(1, enable ? "1" : "0");
            ps.setString(2, date);
            ps.setString(3, key);
            ps.executeUpdate();
            ps.close();
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
            if (!standalone) {
                conn.close();
            }
        }
        catch (java.sql.SQLException e) {
            abort();
            ResourceException re = new ResourceException(e.getMessage());
            re.initCause(e);
            throw re;
        }
    }

    /**
     * Sets the flag of one qualifier row and refreshes its CDATE, which get later reports as the
     * last-modified time. get returns only rows whose flag is '1'.
     */
    public void setEnable( String key, String name, boolean enable )
            throws RemoteException, ResourceException {
        //1.connect to database
        if (!standalone) {
            try {
                DataSource ds = (DataSource) ctx.lookup("java:comp/env/jdbc/repository");
                conn = ds.getConnection();
            }
            catch (NamingException e) {
                ResourceException re = new ResourceException("repository");
                re.initCause(e);
                throw re;
            }
            catch (java.sql.SQLException e) {
                ResourceException re = new ResourceException(e.getMessage());
                re.initCause(e);
                throw re;
            }

        }
        try {
            //enable or disable the message qualifier
            String date = "" + System.currentTimeMillis();
            ps = conn.prepareStatement("update ZENVIZO_MSGQ set ENABLE=?,CDATE=? where NAME=? and MKEY=?");
            ps.setString(1, enable ? "1" : "0");
            ps.setString(2, date);
            ps.setString(3, name);
            ps.setString(4, key);
            ps.executeUpdate();
            ps.close();
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
            if (!standalone) {
                conn.close();
            }
        }
        catch (java.sql.SQLException e) {
            abort();
            ResourceException re = new ResourceException(e.getMessage());
            re.initCause(e);
            throw re;
        }
    }

    /**
     * Deletes one qualifier and its metadata under the shared write lock. The key row is dropped
     * too once no qualifier is left under it.
     */
    public void remove( String key, String name )
            throws RemoteException, ResourceException {
        //1.connect to database
        if (!standalone) {
            try {
                DataSource ds = (DataSource) ctx.lookup("java:comp/env/jdbc/repository");
                conn = ds.getConnection();
            }
            catch (NamingException e) {
                ResourceException re = new ResourceException("repository");
                re.initCause(e);
                throw re;
            }
            catch (java.sql.SQLException e) {
                ResourceException re = new ResourceException(e.getMessage());
                re.initCause(e);
                throw re;
            }

        }
        //synchronize with other changes on keys and qualifiers.
        try {
            // Taken inside the try, so the finally block always unlocks. The in-memory removal and
            // the deletes run while other holders of the shared lock wait.
            lock();

            //to prevent from inconsistency remove in memory too
            ((DomMessageManager) getMessageManager()).remove(key, name);

            //delete the message qualifier
            Utility.PrintErrln();
            Utility.PrintErrln();
            Utility.PrintErrln("delete from ZENVIZO_MSGQ where NAME=" + name + " and MKEY=" + key);
            // The qualifier and metadata rows are deleted by the same key and name; a pair that
            // does not exist changes nothing.
            ps = conn.prepareStatement("delete from ZENVIZO_MSGQ where NAME=? and MKEY=?");
            ps.setString(1, name);
            ps.setString(2, key);
            ps.executeUpdate();
            ps.close();

            //remove also the metadata
            ps = conn.prepareStatement(deleteMeta);
            ps.setString(1, key);
            ps.setString(2, name);
            ps.executeUpdate();
            ps.close();

            //if last name inside the key...drop the key
            Utility.PrintErrln("select count(*) from ZENVIZO_MSGQ where MKEY=" + key);
            ps = conn.prepareStatement("select count(*) from ZENVIZO_MSGQ where MKEY=?");
            ps.setString(1, key);
            ResultSet rs = ps.executeQuery();
            // A key holding "a" and "b" keeps its row after "a" is removed (count 1) and loses it
            // after "b" is removed (count 0).
            if (rs.next() && rs.getInt(1) == 0) {
                ps.close();
                Utility.PrintErrln("delete from ZENVIZO_MSGKEY where NAME=" + key + "");
                ps = conn.prepareStatement("delete from ZENVIZO_MSGKEY where NAME=?");
                ps.setString(1, key);
                ps.executeUpdate();
            }
            ps.close();
            //finally commit and close
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
            if (!standalone) {
                conn.close();
            }
        }
        catch (java.sql.SQLException e) {
            abort();
            ResourceException re = new ResourceException(e.getMessage());
            re.initCause(e);
            throw re;
        }
        finally {
            // unlock ignores LockNotHeldException, so this is harmless even if lock() was never
            // reached.
            unlock();
        }
    }

    /**
     * Removes a key with all its qualifiers and metadata under the shared write lock. Memory is
     * cleared first, then the child rows are deleted, and the key row goes last.
     */
    public void removeKey( String key )
            throws RemoteException, ResourceException {
        //1.connect to database
        if (!standalone) {
            try {
                DataSource ds = (DataSource) ctx.lookup("java:comp/env/jdbc/repository");
                conn = ds.getConnection();
            }
            catch (NamingException e) {
                ResourceException re = new ResourceException("repository");
                re.initCause(e);
                throw re;
            }
            catch (java.sql.SQLException e) {
                ResourceException re = new ResourceException(e.getMessage());
                re.initCause(e);
                throw re;
            }

        }
        //synchronize with other changes on keys and qualifiers.
        try {
            lock();

            //to prevent from inconsistency remove in memory too
            ((DomMessageManager) getMessageManager()).remove(key, null);

            //delete the message qualifiers of the key
            ps = conn.prepareStatement("delete from ZENVIZO_MSGQ where MKEY=?");
            ps.setString(1, key);
            ps.executeUpdate();

            //remove also the metadata
            ps = conn.prepareStatement("delete from ZENVIZO_MSGMETA where MKEY=?");
            ps.setString(1, key);
            ps.executeUpdate();

            //drop the key
            ps = conn.prepareStatement("delete from ZENVIZO_MSGKEY where NAME=?");
            ps.setString(1, key);
            ps.executeUpdate();
            //finally commit and close
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
            if (!standalone) {
                conn.close();
            }
        }
        catch (java.sql.SQLException e) {
            ResourceException re = new ResourceException(e.getMessage());
            re.initCause(e);
            throw re;
        }
        finally {
            unlock();
        }
    }

    /**
     * Returns the key names, sorted by the TreeMap, each mapped to true when ENABLE is '1'. Any
     * other value, including NULL, maps to false.
     */
    public Map listKeys()
            throws RemoteException, ResourceException {
        //connect to database
        if (!standalone) {
            try {
                DataSource ds = (DataSource) ctx.lookup("java:comp/env/jdbc/repository");
                conn = ds.getConnection();
            }
            catch (NamingException e) {
                ResourceException re = new ResourceException("repository");
                re.initCause(e);
                throw re;
            }
            catch (java.sql.SQLException e) {
                ResourceException re = new ResourceException(e.getMessage());
                re.initCause(e);
                throw re;
            }

        }
        try {
            //list all message keys with their enable flag.
            ps = conn.prepareStatement("select NAME,ENABLE from ZENVIZO_MSGKEY");
            rs = ps.executeQuery();
            TreeMap map = new TreeMap();
            String n, v;
            int c = 0;
            while (rs.next()) {
                n = rs.getString(1);
                v = rs.getString(2);
                map.put(n, new Boolean("1".equals(v)));
                c++;
            }
            rs.close();
            ps.close();
            if (!standalone) {
                conn.close();
            }
            // An empty table yields null rather than an empty map, so callers must test for null.
            return ((c != 0) ? map : null);
        }
        catch (Exception e) {
            ResourceException re = new ResourceException(e.getMessage());
            re.initCause(e);
            throw re;
        }
    }

    /**
     * Same shape as listKeys for the qualifiers of one key: sorted names with Boolean flags, or
     * null when the key has none or does not exist.
     */
    public Map list( String key )
            throws RemoteException, ResourceException {
        //connect to database
        if (!standalone) {
            try {
                DataSource ds = (DataSource) ctx.lookup("java:comp/env/jdbc/repository");
                conn = ds.getConnection();
            }
            catch (NamingException e) {
                ResourceException re = new ResourceException("repository");
                re.initCause(e);
                throw re;
            }
            catch (java.sql.SQLException e) {
                ResourceException re = new ResourceException(e.getMessage());
                re.initCause(e);
                throw re;
            }

        }
        try {
            //list all message qualifiers of the key with their enable flag.
            ps = conn.prepareStatement("select NAME,ENABLE from ZENVIZO_MSGQ where MKEY=?");
            ps.setString(1, key);
            rs = ps.executeQuery();
            TreeMap map = new TreeMap();
            String n, v;
            int c = 0;
            while (rs.next()) {
                n = rs.getString(1);
                v = rs.getString(2);
                map.put(n, new Boolean("1".equals(v)));
                c++;
            }
            rs.close();
            ps.close();
            if (!standalone) {
                conn.close();
            }
            return ((c != 0) ? map : null);
        }
        catch (Exception e) {
            ResourceException re = new ResourceException(e.getMessage());
            re.initCause(e);
            throw re;
        }
    }

    //empty default implementation
    public void putFixedValues( String key, String name, Properties p )
            throws RemoteException, ResourceException {
    }

    /**
     * Empty like putFixedValues; a subclass can supply the behaviour.
     */
    public void removeFixedValues( String key, String name, Properties p )
            throws RemoteException, ResourceException {
    }

    /**
     * if a messageIterator is associated to the message Key, this must be defined in the repository
     */
    public void setMessageIterator( String key, String mi )
            throws RemoteException, ResourceException {
        //1.connect to database
        if (!standalone) {
            try {
                DataSource ds = (DataSource) ctx.lookup("java:comp/env/jdbc/repository");
                conn = ds.getConnection();
            }
            catch (NamingException e) {
                ResourceException re = new ResourceException("repository");
                re.initCause(e);
                throw re;
            }
            catch (java.sql.SQLException e) {
                ResourceException re = new ResourceException(e.getMessage());
                re.initCause(e);
                throw re;
            }

        }
        try {
            //set the message iterator
            ps = conn.prepareStatement("update ZENVIZO_MSGKEY set MSG_ITERATOR=? where NAME=?");
            ps.setString(1, mi);
            ps.setString(2, key);
            // Only an existing key row is updated. For an unknown key no row changes and no error
            // is raised, so the key must have been put first.
            ps.executeUpdate();
            ps.close();
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
            if (!standalone) {
                conn.close();
            }
        }
        catch (Exception e) {
            ResourceException re = new ResourceException(e.getMessage());
            re.initCause(e);
            throw re;
        }
    }

    /**
     * if a messageIterator is associated to the message Key, this must be defined in the repository
     */
    public String getMessageIterator( String key )
            throws RemoteException, ResourceException {
        //connect to database
        if (!standalone) {
            try {
                DataSource ds = (DataSource) ctx.lookup("java:comp/env/jdbc/repository");
                conn = ds.getConnection();
            }
            catch (NamingException e) {
                ResourceException re = new ResourceException("repository");
                re.initCause(e);
                throw re;
            }
            catch (java.sql.SQLException e) {
                ResourceException re = new ResourceException(e.getMessage());
                re.initCause(e);
                throw re;
            }

        }
        try {
            //read the message iterator of the key.
            ps = conn.prepareStatement("select MSG_ITERATOR from ZENVIZO_MSGKEY where NAME=?");
            ps.setString(1, key);
            rs = ps.executeQuery();
            // null means no such key. A key inserted by put keeps the empty value it was created
            // with until this column is set.
            String res = null;
            if (rs.next()) {
                res = rs.getString(1);
            }
            rs.close();
            ps.close();
            if (!standalone) {
                conn.close();
            }
            return res;
        }
        catch (Exception e) {
            ResourceException re = new ResourceException(e.getMessage());
            re.initCause(e);
            throw re;
        }
    }

    /**
     * if a messageWriter is associated to the message Key, this must be defined in the repository
     */
    public void setMessageWriter( String key, String mw )
            throws RemoteException, ResourceException {
        //connect to database
        if (!standalone) {
            try {
                DataSource ds = (DataSource) ctx.lookup("java:comp/env/jdbc/repository");
                conn = ds.getConnection();
            }
            catch (NamingException e) {
                ResourceException re = new ResourceException("repository");
                re.initCause(e);
                throw re;
            }
            catch (java.sql.SQLException e) {
                ResourceException re = new ResourceException(e.getMessage());
                re.initCause(e);
                throw re;
            }

        }
        try {
            //set the message writer
            ps = conn.prepareStatement("update ZENVIZO_MSGKEY set MSG_WRITER=? where NAME=?");
            ps.setString(1, mw);
            ps.setString(2, key);
            // Like setMessageIterator, this changes nothing for a key that has no row.
            ps.executeUpdate();
            ps.close();
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
            if (!standalone) {
                conn.close();
            }
        }
        catch (Exception e) {
            ResourceException re = new ResourceException(e.getMessage());
            re.initCause(e);
            throw re;
        }
    }

    /**
     * if a messageWriter is associated to the message Key, this must be defined in the repository
     */
    public String getMessageWriter( String key )
            throws RemoteException, ResourceException {
        //1.connect to database
        if (!standalone) {
            try {
                DataSource ds = (DataSource) ctx.lookup("java:comp/env/jdbc/repository");
                conn = ds.getConnection();
            }
            catch (NamingException e) {
                ResourceException re = new ResourceException("repository");
                re.initCause(e);
                throw re;
            }
            catch (java.sql.SQLException e) {
                ResourceException re = new ResourceException(e.getMessage());
                re.initCause(e);
                throw re;
            }

        }
        try {
            //read the message writer of the key.
            ps = conn.prepareStatement("select MSG_WRITER from ZENVIZO_MSGKEY where NAME=?");
            ps.setString(1, key);
            rs = ps.executeQuery();
            // Mirrors getMessageIterator for the MSG_WRITER column: null only when the key row is
            // absent.
            String res = null;
            if (rs.next()) {
                res = rs.getString(1);
            }
            rs.close();
            ps.close();
            if (!standalone) {
                conn.close();
            }
            return res;
        }
        catch (Exception e) {
            ResourceException re = new ResourceException(e.getMessage());
            re.initCause(e);
            throw re;
        }
    }

    /*==================================== HELPER METHODS =================================================*/

    protected MessageManager getMessageManager() {
        // No manager is returned in standalone mode, or when the system property
        // zenvizo.connector.standalone is "true". remove, removeKey and saveMessageQualifiers rely
        // on a non-null result.
        if (!standalone && !"true".equals(System.getProperty("zenvizo.connector.standalone"))) {
            // Outside standalone mode the server-wide Manager singleton supplies it; remove and
            // removeKey cast the result to DomMessageManager.
            return Manager.getInstance().getMessageManager();
        }
        else {
            return null;
        }
    }

    /**
     * Blocks until the write lock is granted. Does nothing while the static lock is null, which
     * holds until some instance runs ejbCreate outside standalone mode.
     */
    protected void lock() {
        if (lock != null) {
            lock.lock(LockMode.Write);
        }
    }

    protected void unlock() {
        // Releasing a lock that is not held throws LockNotHeldException, which is ignored so
        // finally blocks can always call this.
        try {
            if (lock != null) {
                lock.unlock(LockMode.Write);
            }
        }
        catch (LockNotHeldException x) {
        }
    }

    /**
     * closes the given statements and the current result set and statement; outside standalone
     * mode the connection is rolled back and closed.
     */
    private void abort( PreparedStatement... extra ) {
        // Closes the statements passed in, skipping nulls and ignoring close errors, so one failed
        // close does not stop the rest.
        for (int i = 0; i < extra.length; i++) {
            try {
                if (extra[i] != null) {
                    extra[i].close();
                }
            }
            catch (SQLException x) {
            }
        }
        // The shared ps and rs are closed too. Closing an already closed JDBC statement or result
        // set has no effect.
        try {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        }
        catch (SQLException x) {
        }
        // In standalone mode the caller owns the connection, so it is neither rolled back nor
        // closed here. Otherwise uncommitted work is rolled back when auto-commit is off, and the
        // connection is closed.
        if (!standalone && conn != null) {
            try {
                if (!conn.getAutoCommit()) {
                    conn.rollback();
                }
            }
            catch (SQLException x) {
            }
            try {
                conn.close();
            }
            catch (SQLException x) {
            }
        }
    }
}

/*
 * Tests RecognizerEJB choosing a qualifier for a message by its formulas, and cutting and
 * formatting messages by the record a qualifier carries. The file-system tests first write a
 * repository with writeRepository and then build an FsRecognizer over it through recognizer(), so
 * ejbCreate always runs after the files exist. The database test fills H2 tables instead and hands
 * the bean one fixed connection. Each test gets a fresh temporary folder, and the standalone
 * system property is set before every test and put back after it.
 */
package zenvizo.server.system.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.ParseException;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zenvizo.connector.DelegateCon;
import zenvizo.connector.MessageIndexedRecord;
import zenvizo.connector.MessageMappedRecord;
import zenvizo.connector.data.DBManagerRepository;
import zenvizo.connector.data.MessageQualifier;
import zenvizo.util.Serialization;

/**
 * Message recognition by the recognizer bean out of a repository on the file system, laid out as
 * the terminal gateway administration writes one: dataManager.properties lists key.n=file, each
 * file holding one serialized qualifier under its key's folder; and out of the repository
 * database, in the message tables the server creates at start.
 */
public class RecognizerRepositoryTest {

    /**
     * JUnit creates a new folder for each test and deletes it afterwards, so a repository written
     * by one test never reaches another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    String standalone;

    /**
     * The bean outside the server: no data source, the repository folder in place of the JNDI
     * entry.
     */
    public static class FsRecognizer extends RecognizerEJB {
        /**
         * Folder returned by getRepositoryDir; the tests pass the temporary repository folder's
         * path.
         */
        String dir;

        public FsRecognizer(String dir) {
            this.dir = dir;
        }

        /**
         * Always fails, so no database connection is ever available to a bean built by these
         * tests.
         */
        protected Connection getConnection() throws Exception {
            throw new Exception("no data source");
        }

        protected String getRepositoryDir() {
            return dir;
        }
    }

    /**
     * Writes the qualifiers (name, formulas...) of one key as entries index[i].
     */
    static MessageQualifier qualifier(String name, String[] formulas) {
        // Builds one qualifier with its name, the formulas recognize checks, and an empty indexed
        // record named after it; the first test reads that record back through getIndexedRecord
        // and finds the name order.
        MessageQualifier mq = new MessageQualifier();
        mq.setName(name);
        mq.setFormula(formulas);
        IndexedRecord rec = DelegateCon.createMessageIndexedRecord();
        rec.setRecordName(name);
        mq.setRecord(rec);
        return mq;
    }

    /**
     * Builds one qualifier per name from the formulas at the same position, then writes them with
     * the other overload; index and formulas must each hold at least names.length entries, or the
     * loops run past an array's end.
     */
    public static void writeRepository(File dir, String key, int[] index, String[] names, String[][] formulas)
        throws Exception {
        MessageQualifier[] mqs = new MessageQualifier[names.length];
        for (int i = 0; i < names.length; i++) {
            mqs[i] = qualifier(names[i], formulas[i]);
        }
        writeRepository(dir, key, index, mqs);
    }

    /**
     * Serializes each qualifier to <dir>/<key>/<name>.ser and lists it in
     * <dir>/dataManager.properties as key.index. Example: key SHOP, index {1, 2}, names invoice
     * and order give SHOP.1=invoice.ser and SHOP.2=order.ser. Two qualifiers with one name share a
     * file, and the later one wins.
     */
    static void writeRepository(File dir, String key, int[] index, MessageQualifier[] mqs) throws Exception {
        // The key folder has to exist before the first qualifier file is written into it.
        new File(dir, key).mkdirs();
        Properties p = new Properties();
        for (int i = 0; i < mqs.length; i++) {
            Serialization.writeObject(mqs[i], new File(new File(dir, key), mqs[i].getName() + ".ser").getPath());
            p.put(key + "." + index[i], mqs[i].getName() + ".ser");
        }
        // The properties file is created anew on each call and holds only this call's key, so a
        // second call with another key replaces the first key's entries instead of adding to them.
        FileOutputStream out = new FileOutputStream(new File(dir, "dataManager.properties"));
        p.store(out, null);
        out.close();
    }

    @Before
    public void standalone() {
        // setProperty returns the value it replaces (null when the property was unset); restore
        // uses it to put that value back.
        standalone = System.setProperty("zenvizo.connector.standalone", "true");
    }

    @After
    public void restore() {
        // A property that was unset before is cleared, since System.setProperty rejects a null
        // value with a NullPointerException.
        if (standalone == null) {
            System.clearProperty("zenvizo.connector.standalone");
        } else {
            System.setProperty("zenvizo.connector.standalone", standalone);
        }
    }

    RecognizerEJB recognizer(File dir) throws Exception {
        // ejbCreate is called by hand, as a container would call it after construction; every test
        // writes its repository before calling here.
        RecognizerEJB r = new FsRecognizer(dir.getPath());
        r.ejbCreate();
        return r;
    }

    @Test
    public void recognizesAMessageAndRejectsAnUnknownOne() throws Exception {
        File dir = tmp.newFolder("repository");
        writeRepository(dir, "SHOP", new int[] {1, 2}, new String[] {"invoice", "order"},
            new String[][] {{"startsWith(\"INV\")"}, {"startsWith(\"ORD\")", "contains(\";\")>=2"}});
        RecognizerEJB r = recognizer(dir);

        // ORD;4711;3 chairs fails invoice's startsWith("INV") and meets both formulas of order: it
        // starts with ORD and holds two semicolons.
        assertEquals("order", r.recognize("ORD;4711;3 chairs", "SHOP"));
        assertEquals("order", r.getIndexedRecord("order", "SHOP").getRecordName());
        try {
            // DELIVERY;4711 fits no qualifier, so the bean is expected to throw
            // MissingResourceException with the repository key SHOP as its key.
            r.recognize("DELIVERY;4711", "SHOP");
            fail("recognized a message no qualifier describes");
        } catch (MissingResourceException x) {
            assertEquals("SHOP", x.getKey());
        }
    }

    @Test
    public void everyFormulaOfAQualifierMustHold() throws Exception {
        File dir = tmp.newFolder("repository");
        writeRepository(dir, "SHOP", new int[] {1}, new String[] {"order"},
            new String[][] {{"startsWith(\"ORD\")", "contains(\";\")>=2"}});
        RecognizerEJB r = recognizer(dir);

        try {
            // ORD;4711 starts with ORD but holds only one semicolon, so the second formula fails
            // and no qualifier is left.
            r.recognize("ORD;4711", "SHOP");
            fail("recognized with one separator where two are required");
        } catch (MissingResourceException x) {
        }
    }

    @Test
    public void qualifiersAreTriedInTheirNumberOrder() throws Exception {
        File dir = tmp.newFolder("repository");
        // entry 10 accepts anything: it must come after entry 2, not before it as text would
        writeRepository(dir, "SHOP", new int[] {10, 2}, new String[] {"other", "order"},
            new String[][] {{"*"}, {"startsWith(\"ORD\")"}});
        RecognizerEJB r = recognizer(dir);

        // ORD;1;2 fits both entries; getting order shows entry 2 is tried before entry 10,
        // although a text sort would put SHOP.10 before SHOP.2.
        assertEquals("order", r.recognize("ORD;1;2", "SHOP"));
        // Anything that order rejects falls through to the catch-all * of entry 10.
        assertEquals("other", r.recognize("anything else", "SHOP"));
    }

    /**
     * A message record template: the named fields, cut by the separators; a field given a
     * template record is a nested record.
     */
    static MessageMappedRecord template(String name, String[] sep, String[] fields, Object[] templates) {
        // The indexed record holds the name and, in its metadata, the separator list; the mapped
        // record built over it takes the fields in order, and a null template means a plain field.
        // fields and templates are read at the same positions, so templates must be at least as
        // long as fields.
        MessageIndexedRecord rec = (MessageIndexedRecord) DelegateCon.createMessageIndexedRecord();
        rec.setRecordName(name);
        rec.getMetaData().setSeparator(sep);
        MessageMappedRecord m = (MessageMappedRecord) DelegateCon.createMessageMappedRecord(rec);
        for (int i = 0; i < fields.length; i++) {
            m.add(fields[i], templates[i]);
        }
        return m;
    }

    @Test
    public void extractsASeparatedMessageAndFormatsItBack() throws Exception {
        File dir = tmp.newFolder("repository");
        MessageQualifier order = qualifier("order", new String[] {"startsWith(\"ORD\")"});
        // The item template has no separators of its own, yet the test expects count 3 out of
        // chair,3, so the comma, second in the order's separator list, is what cuts inside the
        // nested record.
        MessageMappedRecord item = template("item", null, new String[] {"article", "count"}, new Object[2]);
        // Only the order's indexed record is stored in the qualifier; the mapped wrapper is not
        // kept.
        order.setRecord(template("order", new String[] {";", ","}, new String[] {"type", "number", "item", "note"},
            new Object[] {null, null, item, null}).getIndexedRecord());
        // a definition without separators cannot cut a message
        MessageQualifier raw = qualifier("raw", new String[] {"startsWith(\"RAW\")"});
        writeRepository(dir, "SHOP", new int[] {1, 2}, new MessageQualifier[] {order, raw});
        RecognizerEJB r = recognizer(dir);

        // Read in field order, this gives type ORD, number 4711, item chair,3 (article chair,
        // count 3), then note; the trailing separators belong to the message that formatString has
        // to give back unchanged.
        String message = "ORD;4711;chair,3;;";
        MappedRecord rec = r.recognizeAndExtract(message, "SHOP");
        assertEquals("4711", rec.get("number"));
        assertEquals("3", ((MappedRecord) rec.get("item")).get("count"));
        // To match, formatString has to rebuild every separator, including those around the empty
        // note and at the end.
        assertEquals(message, r.formatString(rec));
        // the qualifier's template is left as it was
        assertEquals(null, r.getMappedRecord("order", "SHOP").get("number"));
        try {
            // RAW;1 passes raw's formula, so the failure happens at extraction, as a
            // ParseException and not the MissingResourceException of an unmatched message.
            r.recognizeAndExtract("RAW;1", "SHOP");
            fail("cut a message without separator");
        } catch (ParseException x) {
        }
    }

    @Test
    public void onlyTheEnabledQualifiersOfTheDatabaseCount() throws Exception {
        // An H2 database held in memory under the name recognizer, which lasts while this
        // connection is open; closing the connection in the finally block drops the tables, so a
        // later run starts empty.
        final Connection c = DriverManager.getConnection("jdbc:h2:mem:recognizer");
        try {
            // Creates the message tables the bean reads.
            DBManagerRepository.checkTables(c);
            // Registers the key SHOP, which both qualifier rows below refer to.
            c.createStatement().executeUpdate("insert into ZENVIZO_MSGKEY values ('SHOP', '1', '1', null, null)");
            // Parameters are the row id, the qualifier name, the enable flag and the serialized
            // qualifier; order is inserted enabled (1) and other disabled (0).
            PreparedStatement ps = c.prepareStatement("insert into ZENVIZO_MSGQ values (?, ?, 'SHOP', '1', ?, ?)");
            String[][] rows = {{"order", "1", "startsWith(\"ORD\")"}, {"other", "0", "*"}};
            for (int i = 0; i < rows.length; i++) {
                ps.setString(1, rows[i][0] + "-SHOP");
                ps.setString(2, rows[i][0]);
                ps.setString(3, rows[i][1]);
                // The whole qualifier, with its formulas and record, is stored serialized in the
                // last column.
                ps.setBytes(4, Serialization.getByteBuffer(qualifier(rows[i][0], new String[] {rows[i][2]})));
                ps.executeUpdate();
            }
            // Returns the test's open connection, so ejbCreate reads the rows just inserted.
            RecognizerEJB r = new RecognizerEJB() {
                protected Connection getConnection() {
                    return c;
                }
            };
            r.ejbCreate();

            assertEquals("order", r.recognize("ORD;1;2", "SHOP"));
            try {
                // anything else would meet other's catch-all *, so the expected failure shows that
                // a disabled row takes no part in recognition.
                r.recognize("anything else", "SHOP");
                fail("recognized by a disabled qualifier");
            } catch (MissingResourceException x) {
            }
            // one record disabled through the data manager bean
            DataManagerEJB manager = new DataManagerEJB();
            // The connection field is set directly because no container supplies one.
            manager.conn = c;
            manager.setEnable("SHOP", "order", false);
            // Reading the column back checks that setEnable wrote 0 for order, which was inserted
            // as 1.
            ResultSet rs = c.createStatement().executeQuery("select ENABLE from ZENVIZO_MSGQ where NAME='order'");
            rs.next();
            assertEquals("0", rs.getString(1));
        } finally {
            c.close();
        }
    }
}

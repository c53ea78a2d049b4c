/*
 * Command-line client that recognizes a message read from a file, extracts it through the remote
 * Recognizer and prints the result. It runs the same steps as TestRead, but catches no
 * ParseException separately and keeps the record local to the try block. The output type chooses a
 * mapped or indexed record, or ADT_A02, which also prints named patient fields from the PID entry.
 * The display mode short, all or mess picks a compact dump, the record's toString, or the message
 * regenerated by formatString.
 */
package zenvizo.server.system.data;

import java.rmi.Naming;
import java.util.MissingResourceException;

import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.Record;

import zenvizo.connector.DelegateCon;
import zenvizo.transaction.TxContext;
import zenvizo.util.FileContent;

public class TestReadHL7 {

    public static void main(String args[]) {
        String recordName = null;
        String url;
        String key;
        String type;
        String display;
        String message;

        // All five positional arguments are required: URL, output type, display mode, key and
        // message file path.
        if ( args.length<5 ) {
            System.err.println("syntax: Test URL TYPE_OUTPUT { map | index } DISPLAY { short | all | mess } KEY MSG_FILE");
            return;
        } else {
            url = args[0];
            type = args[1];
            display = args[2];
            key = args[3];
        }

        // - is shorthand for the local registry on port 4001.
        if ( url.equals("-") ) {
          url = "rmi://localhost:4001";
        }

        // Declared outside the try so the finally block can remove the instance.
        Recognizer ejb = null;
        try {
            message = new String(FileContent.getContent(args[4]));
            TxContext ctx = new TxContext();
            ctx.setUser("admin");
            ctx.setPassword("admin");

            RecognizerHome home;
            home = (RecognizerHome) Naming.lookup(url+"/dataEngine/Recognizer");
            ejb = home.create();
            // recognize picks the record name from the message and key. getMappedRecord or
            // getIndexedRecord then fetches the record for that name, and extract combines it with
            // the message text to produce the returned record.
            recordName = ejb.recognize(message, key);
            Record record = null;
            if ( type.equals("map")) {
                record = ejb.getMappedRecord(recordName, key);
                record = (MappedRecord) ejb.extract(message, record);
            } else {
                if ( type.equals("index")) {
                    record = ejb.getIndexedRecord(recordName, key);
                    record = (IndexedRecord) ejb.extract(message, record);
                } else {
                    if ( type.equals("ADT_A02")) {
                        // Test pour ADT_A02
                        record = ejb.getMappedRecord(recordName, key);
                        record = (MappedRecord) ejb.extract(message, record);
                        String pId;
                        String name;
                        String firstName;
                        String sex;
                        String addr;
                        String city;
                        String zip;
                        String phone;
                        // The ADT_A02 path descends into PID, then into its sub-records PATIENT
                        // EXTERNAL ID, PATIENT NAME and PATIENT ADDRESS, reassigning rec at each
                        // step. The casts assume each entry has exactly that shape.
                        MappedRecord pid = (MappedRecord)((MappedRecord)record).get("PID");
                        MappedRecord rec = (MappedRecord)pid.get("PATIENT EXTERNAL ID");
                        pId = (String)rec.get("ID NUMBER");
                        rec = (MappedRecord)pid.get("PATIENT NAME");
                        name = (String)rec.get("FAMILY NAME");
                        firstName = (String)rec.get("GIVEN NAME");
                        sex = (String)pid.get("SEX");
                        rec = (MappedRecord)pid.get("PATIENT ADDRESS");
                        addr = (String)rec.get("STREET");
                        city = (String)rec.get("CITY");
                        zip = (String)rec.get("ZIP");
                        phone = (String)pid.get("PHONE NUMBER - HOME");
                        System.out.println("pId="+pId);
                        System.out.println("name="+name);
                        System.out.println("firstName="+firstName);
                        System.out.println("sex="+sex);
                        System.out.println("addr="+addr);
                        System.out.println("city="+city);
                        System.out.println("zip="+zip);
                        System.out.println("phone="+phone);
                    }
                }
            }
            // A display value other than short, all or mess prints nothing.
            if ( display.equals("short")) {
                System.out.println(DelegateCon.simpleDisplay(record, ""));
            } else {
                if ( display.equals("all")) {
                    System.out.println(record.toString());
                } else {
                    if ( display.equals("mess")) {
                        String mess = ejb.formatString(record);
                        System.out.print(mess);
                    }
                }
            }
        } catch (MissingResourceException e) {
            // The record name is included when known; it is null if the failure came before
            // recognize.
            System.out.println(recordName+": "+e.getMessage()+ " (key="+key+")");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Reached whether or not everything above succeeded.
            if ( ejb != null ) {
                try {
                    ejb.remove();
                } catch (Exception e) {
                    // A failed remove is printed and swallowed, so main still returns normally.
                    e.printStackTrace();
                }
            }
        }
    }

}

/*
 * Command-line client that reads a message from a file and creates a Recognizer through the
 * RMI-registered home. It extracts the message into the fixed ORDER_SEP record under key ORDER and
 * prints the result. Unlike TestRead and TestReadHL7 it does not call recognize, so the record
 * name never depends on the message.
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

public class TestOrder {

    public static void main(String args[]) {
        String recordName = "ORDER_SEP";
        String url = "rmi://localhost:4001";
        // Arguments are positional: message file, display mode (short, all or mess), then record
        // type (map, index or po).
        String msgFile = args[0];
        String display = args[1];
        String type = args[2];
        String key = "ORDER";

        try {
            String message = new String(FileContent.getContent(msgFile));
            TxContext ctx = new TxContext();
            ctx.setUser("admin");
            ctx.setPassword("admin");

            RecognizerHome home;
            home = (RecognizerHome) Naming.lookup(url+"/dataEngine/Recognizer");
            Recognizer ejb = home.create();
            // The inner try guarantees ejb.remove() once the server instance exists, even when
            // extraction or display throws.
            try {
            Record record = null;
            if ( type.equals("map")) {
                record = ejb.getMappedRecord(recordName, key);
                record = (MappedRecord) ejb.extract(message, record);
            } else {
                if ( type.equals("index")) {
                    record = ejb.getIndexedRecord(recordName, key);
                    record = (IndexedRecord) ejb.extract(message, record);
                } else {
                    // The po branch extracts like map and also prints the id entry with its
                    // runtime class to stderr.
                    if ( type.equals("po")) {
                        // Test pour PO
                        record = ejb.getMappedRecord(recordName, key);
                        record = (MappedRecord) ejb.extract(message, record);
                        Object o = ((MappedRecord)record).get("id");
                        System.err.println(o+"="+o.getClass().getName());
                    }
                }
            }
            if ( display.equals("short")) {
                System.out.println(DelegateCon.simpleDisplay(record, ""));
            } else {
                if ( display.equals("all")) {
                    System.out.println(record.toString());
                } else {
                    // mess turns the record back into message text on the server through
                    // formatString.
                    if ( display.equals("mess")) {
                        String mess = ejb.formatString(record);
                        System.out.print(mess);
                    }
                }
            } 
            } finally {
                ejb.remove();
            }

        } catch (MissingResourceException e) {
            System.out.println(recordName+": "+e.getMessage()+ " (key="+key+")");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

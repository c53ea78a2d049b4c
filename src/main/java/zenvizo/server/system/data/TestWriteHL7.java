/*
 * Command-line client that builds an ADT_A02 record on the remote Recognizer from PID and OBR
 * segments, sets their fields, and prints the message that formatString generates from it. Only
 * the registry URL is read from the arguments; every field value comes from the local variables
 * declared at the top.
 */
package zenvizo.server.system.data;

import java.rmi.Naming;
import java.util.MissingResourceException;

import zenvizo.connector.MessageMappedRecord;
import zenvizo.transaction.TxContext;

public class TestWriteHL7 {

    public static void main(String args[]) {
        String patientId = null;
        String familyName = null;
        String givenName = null;
        String sex = null;
        String street = null;
        String city = null;
        String zip = null;
        String phone = null;
        String url;
  
        String identifier = null;
        String dateTime = null;

        // One argument, the registry URL, is required; - selects the local registry on port 4001.
        if (args.length<1) {
            System.err.println("syntax: Test URL");
            return;
        }
        url = args[0];
        if ( url.equals("-") ) {
            url = "rmi://localhost:4001";
        }
        MessageMappedRecord record = null;

        try {
            TxContext ctx = new TxContext();
            ctx.setUser("admin");
            ctx.setPassword("admin");

            RecognizerHome home;
            home = (RecognizerHome) Naming.lookup(url+"/dataEngine/Recognizer");
            Recognizer ejb = home.create();
            try {

        // ADT_A02 type 

          record = (MessageMappedRecord)ejb.getMappedRecord("ADT_A02", "HL7");
          // Segments come from key HL7_SEG, while the enclosing message comes from key HL7. Values
          // are put on the sub-records returned by seg.get, such as PATIENT NAME.
          MessageMappedRecord seg = (MessageMappedRecord)ejb.getMappedRecord("PID", "HL7_SEG");
          MessageMappedRecord rec = (MessageMappedRecord)seg.get("PATIENT EXTERNAL ID");
          rec.put("ID NUMBER", patientId);
          rec = (MessageMappedRecord)seg.get("PATIENT NAME");
          rec.put("FAMILY NAME", familyName);
          rec.put("GIVEN NAME", givenName);
          seg.put("SEX", sex);
          rec = (MessageMappedRecord)seg.get("PATIENT ADDRESS");
          rec.put("STREET", street);
          rec.put("CITY", city);
          rec.put("ZIP", zip);
          seg.put("PHONE NUMBER - HOME", phone);
          // Each segment is added to the message under its own record name, PID first and then
          // OBR.
          record.add(seg.getRecordName(), seg);
          seg = (MessageMappedRecord)ejb.getMappedRecord("OBR", "HL7_SEG");
          rec = (MessageMappedRecord)seg.get("UNIVERSAL SERVICE ID");
          rec.put("IDENTIFIER", identifier);
          // dateTime is written to both date/time components of the service ID.
          rec.put("REQUESTED DATE/TIME - NOT USED", dateTime);
          rec.put("OBSERVATION DATE/TIME", dateTime);
          record.add(seg.getRecordName(), seg);

            String mess = ejb.formatString(record);
            System.out.print(mess);

            } finally {
                // Runs once create has succeeded, so the server instance is released even when
                // building or formatting throws.
                ejb.remove();
            }
        } catch (MissingResourceException e) {
            System.out.println(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

/*
 * Command-line client that reads a message file and lets the remote Recognizer choose the record
 * name for it. It extracts the message into a mapped or indexed record and prints it in the
 * requested form. The ADT_A02 mode also walks the nested PID record and prints selected patient
 * fields one per line. A single finally block removes the server instance whenever one was
 * created, whether the run succeeded or not.
 */
package zenvizo.server.system.data;

import java.rmi.Naming;
import java.text.ParseException;
import java.util.MissingResourceException;

import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.Record;

import zenvizo.connector.DelegateCon;
import zenvizo.transaction.TxContext;
import zenvizo.util.FileContent;

public class TestRead {

  public static void 
  main(String args[]) {
    String recordName = null;
    String url;
    String key;
    String type;
    String display;
    String message;

    // Five arguments are needed: URL, output type, display mode, key and message file. With fewer,
    // the usage line is printed and nothing connects.
    if ( args.length<5 ) {
      System.err.println("syntax: TestRead URL TYPE_OUTPUT { map | index } DISPLAY { short | all | mess } KEY MSG_FILE");
      return;
    } else {
      url = args[0];
      type = args[1];
      display = args[2];
      key = args[3];
    }

    // A URL of - selects the local registry at port 4001; the lookup name is appended to whichever
    // URL results.
    if ( url.equals("-") ) {
      url = "rmi://localhost:4001";
    }
    Record record = null;
    Recognizer ejb = null;
    try {
      message = new String(FileContent.getContent(args[4]));
      TxContext ctx = new TxContext();
      ctx.setUser("admin");
      ctx.setPassword("admin");

      RecognizerHome home;
      home = (RecognizerHome) Naming.lookup(url+"/dataEngine/Recognizer");
      ejb = home.create();
      // The server chooses the record name from the message content and key, and every branch
      // below fetches its record for that name.
      recordName = ejb.recognize(message, key);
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
              // Each level is a MappedRecord: PID holds sub-records such as PATIENT NAME, while
              // SEX and PHONE NUMBER - HOME are plain strings directly on PID.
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
      // recordName is still null here when the failure happens before recognize returns.
      System.out.println(recordName+": "+e.getMessage()+ " (key="+key+")");
    } catch (ParseException e) {
      System.out.println(recordName+": "+e.getMessage()+ " (key="+key+")");
      System.out.println(record.toString());
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // ejb stays null when lookup or create fails, so remove is attempted only for an instance
      // that exists. Errors from remove are printed, not thrown.
      if ( ejb != null ) {
        try {
          ejb.remove();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

}

/*
 * Splits a String or byte-array message into items and returns them one at a time. With no
 * delimiter the whole message is a single item, governed by the more flag. With the single
 * delimiter "\n" the text is read line by line through a LineNumberReader. Otherwise a
 * StringParser or ByteArrayParser is built on the first delimiter only. initialize builds the
 * reader or parser lazily on the first hasNext or next call with a delimiter, and runs only once
 * per instance.
 */
package zenvizo.server.system.data;

import java.io.LineNumberReader;
import java.io.Serializable;
import java.io.StringReader;
import java.util.NoSuchElementException;

import zenvizo.util.ByteArrayParser;
import zenvizo.util.StringParser;

public class MessageIteratorImpl
implements MessageIterator,
           Serializable
{
   byte[]                     byteMsg;
   String                     stringMsg;
   String[]                   delim;
   transient LineNumberReader reader;
   String                     line;
   /**
    * more travels with the iterator, so a message without delimiters still has its one item after
    * deserialization. The others are transient: the split is made again on first use.
    */
   boolean                    more = true;
   transient boolean          initialized = false;
   transient StringParser     stringParser;
   transient ByteArrayParser  byteParser;
   
   public MessageIteratorImpl() {}
   
   public MessageIteratorImpl (Object msg, String[] delimeters)
   {
      // A msg of any other type, including null, leaves both fields null; with delimiters the
      // iterator then reports no items, and without them next returns null once.
      if (msg instanceof String) stringMsg = (String) msg;
      else if (msg instanceof byte[]) byteMsg = (byte[]) msg;
      // A null array leaves delim null, which selects whole-message mode in hasNext and next.
      if (delimeters != null) delim = delimeters;
   }
   
   public MessageIteratorImpl (Object msg, String delimeter)
   {
      if (msg instanceof String) stringMsg = (String) msg;
      else if (msg instanceof byte[]) byteMsg = (byte[]) msg;
      if (delimeter != null)
      {
         delim = new String[1];
         delim[0] = delimeter;
      }
   }
   
   public MessageIteratorImpl (Object msg)
   {
      if (msg instanceof String) stringMsg = (String) msg;
      else if (msg instanceof byte[]) byteMsg = (byte[]) msg;
   }
   
   public void
   setMessage(Object msg)
   {
      if (msg instanceof String) { stringMsg = (String) msg; byteMsg = null; }
      else if (msg instanceof byte[]) { byteMsg = (byte[]) msg; stringMsg = null; }
      more = true;
   }

   public boolean
   hasNext()
   {
      if (delim == null) return(more);

      initialize();
      
      if (reader != null) return (line != null);
      else if (stringParser != null) return(stringParser.hasMoreTokens());
      else if (byteParser != null) return(byteParser.hasMoreTokens());
      else return false;
   }
      
   public Object
   next()
   {
      if (delim == null)
      {
         if (!more) throw new NoSuchElementException();
         more = false;
         if (stringMsg != null) return stringMsg;
         else if (byteMsg != null) return byteMsg;
         return null;
      }
      
      initialize();
      
      if (reader != null)
      {
         if (line == null) throw new NoSuchElementException();
         // Reads one line ahead: line always holds the next item, so hasNext only has to test it
         // for null.
         String curLine = line;
         try
         {
            line = reader.readLine();
            if (line == null) reader.close();
         }
         catch (Exception x)
         {
            // A read error ends iteration here instead of propagating, so the caller sees hasNext
            // become false.
            line = null;
         }
         return curLine;
      }
      else if (stringParser != null) return(stringParser.nextToken());
      else if (byteParser != null) return(byteParser.nextToken());
      else throw new NoSuchElementException();
   }

   private void
   initialize()
   {
      if (initialized) return;
      initialized = true;
      
      // Only a one-element array holding exactly "\n" takes the line-reader path; for ["\n", ","]
      // the branch below uses "\n" alone as the parser delimiter.
      if ((delim.length == 1) && ("\n".equals(delim[0])))
      {
         // Bytes are decoded with the platform default charset before the text is split into
         // lines.
         if (byteMsg != null) stringMsg = new String(byteMsg);
         try
         {
             reader = new LineNumberReader(new StringReader(stringMsg));
             line = reader.readLine();
         }
         catch (Exception x)
         {
            line = null;
         }
         return;
      }
      
      if (stringMsg != null)
         stringParser = new StringParser(stringMsg, delim[0]);
      else if (byteMsg != null)
         byteParser = new ByteArrayParser(byteMsg, delim[0]);
   }
   
   /**
    * Replacing delim after initialize has run does not rebuild the reader or parser; it only
    * changes which mode the delim == null tests choose.
    */
   protected void
   setDelim(String[] delimeters)
   {
      delim = delimeters;
   }
}

/*
 * Splits a String or byte-array message into tokens, following the same rules as
 * MessageIteratorImpl under tokenizer method names. Without delimiters the whole message is a
 * single token, and the more flag records whether it has been taken. A lone "\n" delimiter reads
 * lines through a LineNumberReader kept one line ahead. Any other delimiter array is handed, first
 * entry only, to a StringParser or ByteArrayParser. There is no setter for delim, so the mode is
 * fixed by the constructor, and initialize builds it once on the first delimited call.
 */
package zenvizo.server.system.data;

import java.io.LineNumberReader;
import java.io.Serializable;
import java.io.StringReader;
import java.util.NoSuchElementException;

import zenvizo.util.ByteArrayParser;
import zenvizo.util.StringParser;

public class MessageTokenizerImpl
implements MessageTokenizer,
           Serializable
{
   byte[]                     byteMsg;
   String                     stringMsg;
   String[]                   delim;
   transient LineNumberReader reader;
   String                     line;
   /**
    * more is serialized, so a delimiter-less message still yields its one token after
    * deserialization. The transient fields are rebuilt on first use.
    */
   boolean                    more = true;
   transient boolean          initialized = false;
   transient StringParser     stringParser;
   transient ByteArrayParser  byteParser;
   
   public MessageTokenizerImpl (Object msg, String[] delimeters)
   {
      // A msg that is neither a String nor a byte array, including null, leaves both fields null,
      // so a delimited tokenizer yields no tokens.
      if (msg instanceof String) stringMsg = (String) msg;
      else if (msg instanceof byte[]) byteMsg = (byte[]) msg;
      if (delimeters != null) delim = delimeters;
   }
   
   public MessageTokenizerImpl (Object msg, String delimeter)
   {
      if (msg instanceof String) stringMsg = (String) msg;
      else if (msg instanceof byte[]) byteMsg = (byte[]) msg;
      if (delimeter != null)
      {
         delim = new String[1];
         delim[0] = delimeter;
      }
   }
   
   public MessageTokenizerImpl (Object msg)
   {
      if (msg instanceof String) stringMsg = (String) msg;
      else if (msg instanceof byte[]) byteMsg = (byte[]) msg;
   }
   
   public void
   setMessage(Object msg)
   {
      if (msg instanceof String) { stringMsg = (String) msg; byteMsg = null; }
      else if (msg instanceof byte[]) { byteMsg = (byte[]) msg; stringMsg = null; }
      // Resetting more lets a delimiter-less tokenizer return the new message as a token even
      // after the previous one was taken.
      more = true;
   }

   public boolean
   hasMoreTokens()
   {
      if (delim == null) return(more);

      initialize();
      
      if (reader != null) return (line != null);
      else if (stringParser != null) return(stringParser.hasMoreTokens());
      else if (byteParser != null) return(byteParser.hasMoreTokens());
      else return false;
   }
      
   public Object
   nextToken()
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
         String curLine = line;
         try
         {
            line = reader.readLine();
            // Closing as soon as the last line is read frees the reader before the caller sees
            // hasMoreTokens turn false.
            if (line == null) reader.close();
         }
         catch (Exception x)
         {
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
      
      // Both conditions are needed: a two-entry array starting with "\n" skips the reader and
      // splits on "\n" through a parser instead.
      if ((delim.length == 1) && ("\n".equals(delim[0])))
      {
         // Platform-default decoding turns the bytes into text before the line split, so tokens
         // from this path are Strings even for byte input.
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
}

/*
 * Implements DomRecognizer by turning each interface call into one call to the inherited execute.
 * Each call passes the method's full signature as a string and its arguments packed into an Object
 * array in declaration order. Each method casts the returned Object to its declared return type
 * and maps failures back onto its own throws clause. Declared checked exceptions and EJBException
 * pass through unchanged, and any other exception, including an unchecked one or a failed cast, is
 * wrapped in a new EJBException. ejbCreate takes the same path with no arguments, and the class
 * declares no fields of its own.
 */
package zenvizo.server.system.data;

import java.rmi.RemoteException;
import java.text.ParseException;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.Record;

import zenvizo.server.JrmpExecution;
import zenvizo.transform.Transformer;

/**
 * Every method repeats one pattern, so a new interface method must copy it exactly. The signature
 * string must list fully qualified parameter types in order, and the array length must match the
 * parameter count. The catch chain must name every checked exception the method declares, or that
 * exception reaches the caller wrapped in EJBException instead of with its own type.
 */
public class DomRecognizer_JRMP
       extends  JrmpExecution
       implements DomRecognizer
{
// interface methods

   public MappedRecord
   getDomMappedRecord(
      String category,
      String fileName
   ) throws MissingResourceException,
            RemoteException
   {
      // The string carries parameter types as well as the name, so same-named overloads such as
      // the two recognize methods get different strings, while this method and getMappedRecord,
      // which share a parameter list, differ only by name.
      String method = "getDomMappedRecord(java.lang.String,java.lang.String)";
      // Slots follow declaration order: category at index 0 and fileName at index 1; a null
      // argument is simply stored as null.
      Object[] parm = new Object[2];
      parm[0] =  category;
      parm[1] =  fileName;
      try
      {
         // The cast sits inside the try, so a result of another type raises ClassCastException,
         // which falls to the final branch and reaches the caller as an EJBException; a null
         // result casts cleanly and is returned as null.
         return (MappedRecord) execute(method, parm);
      }
      catch (Exception x)
      {
         // MissingResourceException is unchecked, so without this explicit test it would fall
         // through to the wrap-all branch and arrive nested in an EJBException.
         if (x instanceof MissingResourceException)
         {
            throw (MissingResourceException) x;
         }
         else if (x instanceof RemoteException)
         {
            throw (RemoteException) x;
         }
         else if (x instanceof EJBException)
         {
            // Rethrowing an EJBException as is keeps it from being nested inside a second
            // EJBException by the final branch.
            throw (EJBException) x;
         }
         else throw new EJBException (x);
      }
   }

   /**
    * Packs the same two arguments as getDomMappedRecord but casts to IndexedRecord, so a result
    * that is not an IndexedRecord surfaces as an EJBException wrapping ClassCastException.
    */
   public IndexedRecord
   getDomIndexedRecord(
      String category,
      String fileName
   ) throws MissingResourceException,
            RemoteException
   {
      String method = "getDomIndexedRecord(java.lang.String,java.lang.String)";
      Object[] parm = new Object[2];
      parm[0] =  category;
      parm[1] =  fileName;
      try
      {
         return (IndexedRecord) execute(method, parm);
      }
      catch (Exception x)
      {
         if (x instanceof MissingResourceException)
         {
            throw (MissingResourceException) x;
         }
         else if (x instanceof RemoteException)
         {
            throw (RemoteException) x;
         }
         else if (x instanceof EJBException)
         {
            throw (EJBException) x;
         }
         else throw new EJBException (x);
      }
   }

   /**
    * message is typed Object, so whatever the caller supplies, for example a String or a byte
    * array, goes into slot 0 as given, and delim goes into slot 1 as the array reference.
    */
   public String
   recognize(
      Object message,
      String[] delim
   ) throws MissingResourceException, 
            RemoteException
   {
      String method = "recognize(java.lang.Object,java.lang.String[])";
      Object[] parm = new Object[2];
      parm[0] =  message;
      parm[1] =  delim;
      try
      {
         return (String) execute(method, parm);
      }
      catch (Exception x)
      {
         if (x instanceof MissingResourceException)
         {
            throw (MissingResourceException) x;
         }
         else if (x instanceof RemoteException)
         {
            throw (RemoteException) x;
         }
         else if (x instanceof EJBException)
         {
            throw (EJBException) x;
         }
         else throw new EJBException (x);
      }
   }

   /**
    * Declares two more checked exceptions than recognize, so the catch chain has two more
    * branches; a ParseException or UnsupportedEncodingException from execute reaches the caller
    * with its own type.
    */
   public MappedRecord
   recognizeAndExtract(
      Object message,
      String[] delim
   ) throws MissingResourceException, 
            ParseException, 
            java.io.UnsupportedEncodingException, 
            RemoteException
   {
      String method = "recognizeAndExtract(java.lang.Object,java.lang.String[])";
      Object[] parm = new Object[2];
      parm[0] =  message;
      parm[1] =  delim;
      try
      {
         return (MappedRecord) execute(method, parm);
      }
      catch (Exception x)
      {
         if (x instanceof MissingResourceException)
         {
            throw (MissingResourceException) x;
         }
         else if (x instanceof ParseException)
         {
            throw (ParseException) x;
         }
         else if (x instanceof java.io.UnsupportedEncodingException)
         {
            // UnsupportedEncodingException and RemoteException both extend IOException but neither
            // extends the other, so the order of these two tests does not change which branch
            // matches.
            throw (java.io.UnsupportedEncodingException) x;
         }
         else if (x instanceof RemoteException)
         {
            throw (RemoteException) x;
         }
         else if (x instanceof EJBException)
         {
            throw (EJBException) x;
         }
         else throw new EJBException (x);
      }
   }

   /**
    * Single-argument form: the array has length 1 and the signature lists one parameter, which is
    * what keeps it apart from the two-argument getTransformer below.
    */
   public Transformer
   getTransformer(
      String name
   ) throws MissingResourceException,
            RemoteException
   {
      String method = "getTransformer(java.lang.String)";
      Object[] parm = new Object[1];
      parm[0] =  name;
      try
      {
         return (Transformer) execute(method, parm);
      }
      catch (Exception x)
      {
         if (x instanceof MissingResourceException)
         {
            throw (MissingResourceException) x;
         }
         else if (x instanceof RemoteException)
         {
            throw (RemoteException) x;
         }
         else if (x instanceof EJBException)
         {
            throw (EJBException) x;
         }
         else throw new EJBException (x);
      }
   }

   public Transformer
   getTransformer(
      String fileName,
      String resource
   ) throws MissingResourceException,
            RemoteException
   {
      // Both parameters are Strings, so fileName must stay in slot 0 and resource in slot 1;
      // swapping them would still compile and type-check.
      String method = "getTransformer(java.lang.String,java.lang.String)";
      Object[] parm = new Object[2];
      parm[0] =  fileName;
      parm[1] =  resource;
      try
      {
         return (Transformer) execute(method, parm);
      }
      catch (Exception x)
      {
         if (x instanceof MissingResourceException)
         {
            throw (MissingResourceException) x;
         }
         else if (x instanceof RemoteException)
         {
            throw (RemoteException) x;
         }
         else if (x instanceof EJBException)
         {
            throw (EJBException) x;
         }
         else throw new EJBException (x);
      }
   }

   /**
    * Differs from the array overload only in the second parameter type, so this signature ends in
    * java.lang.String rather than java.lang.String[]; a one-element array passed to the other
    * overload is a different call.
    */
   public String
   recognize(
      Object message, 
      String singleDelim
   ) throws MissingResourceException,
            RemoteException
   {
      String method = "recognize(java.lang.Object,java.lang.String)";
      Object[] parm = new Object[2];
      parm[0] =  message;
      parm[1] =  singleDelim;
      try
      {
         return (String) execute(method, parm);
      }
      catch (Exception x)
      {
         if (x instanceof MissingResourceException)
         {
            throw (MissingResourceException) x;
         }
         else if (x instanceof RemoteException)
         {
            throw (RemoteException) x;
         }
         else if (x instanceof EJBException)
         {
            throw (EJBException) x;
         }
         else throw new EJBException (x);
      }
   }

   public MappedRecord
   recognizeAndExtract(
      Object message,
      String singleDelim
   ) throws MissingResourceException,
            ParseException,
            java.io.UnsupportedEncodingException,
            RemoteException
   {
      // Same two-slot layout as the array form of recognizeAndExtract, with singleDelim in slot 1
      // in place of the array.
      String method = "recognizeAndExtract(java.lang.Object,java.lang.String)";
      Object[] parm = new Object[2];
      parm[0] =  message;
      parm[1] =  singleDelim;
      try
      {
         return (MappedRecord) execute(method, parm);
      }
      catch (Exception x)
      {
         if (x instanceof MissingResourceException)
         {
            throw (MissingResourceException) x;
         }
         else if (x instanceof ParseException)
         {
            throw (ParseException) x;
         }
         else if (x instanceof java.io.UnsupportedEncodingException)
         {
            throw (java.io.UnsupportedEncodingException) x;
         }
         else if (x instanceof RemoteException)
         {
            throw (RemoteException) x;
         }
         else if (x instanceof EJBException)
         {
            throw (EJBException) x;
         }
         else throw new EJBException (x);
      }
   }

   public MappedRecord
   recognizeAndExtract(
      Object message,
      String singleDelim,
      Properties props
   ) throws MissingResourceException,
            ParseException,
            java.io.UnsupportedEncodingException,
            RemoteException
   {
      String method = "recognizeAndExtract(java.lang.Object,java.lang.String,java.util.Properties)";
      // Three parameters, so the array has length 3 with props last; a null props is sent as null
      // in slot 2.
      Object[] parm = new Object[3];
      parm[0] =  message;
      parm[1] =  singleDelim;
      parm[2] =  props;
      try
      {
         return (MappedRecord) execute(method, parm);
      }
      catch (Exception x)
      {
         if (x instanceof MissingResourceException)
         {
            throw (MissingResourceException) x;
         }
         else if (x instanceof ParseException)
         {
            throw (ParseException) x;
         }
         else if (x instanceof java.io.UnsupportedEncodingException)
         {
            throw (java.io.UnsupportedEncodingException) x;
         }
         else if (x instanceof RemoteException)
         {
            throw (RemoteException) x;
         }
         else if (x instanceof EJBException)
         {
            throw (EJBException) x;
         }
         else throw new EJBException (x);
      }
   }

   /**
    * Declares only RemoteException, so there is no MissingResourceException branch here; if
    * execute throws one, it reaches the caller wrapped in EJBException.
    */
   public MessageIterator
   getMessageIterator(
      Object msg, 
      String singleDelim
   ) throws RemoteException
   {
      String method = "getMessageIterator(java.lang.Object,java.lang.String)";
      Object[] parm = new Object[2];
      parm[0] =  msg;
      parm[1] =  singleDelim;
      try
      {
         return (MessageIterator) execute(method, parm);
      }
      catch (Exception x)
      {
         if (x instanceof RemoteException)
         {
            throw (RemoteException) x;
         }
         else if (x instanceof EJBException)
         {
            throw (EJBException) x;
         }
         else throw new EJBException (x);
      }
   }

   public MessageWriter
   getMessageWriter(
      String name
   ) throws RemoteException
   {
      // Same narrow throws clause as getMessageIterator, so every exception other than
      // RemoteException and EJBException comes back wrapped in EJBException.
      String method = "getMessageWriter(java.lang.String)";
      Object[] parm = new Object[1];
      parm[0] =  name;
      try
      {
         return (MessageWriter) execute(method, parm);
      }
      catch (Exception x)
      {
         if (x instanceof RemoteException)
         {
            throw (RemoteException) x;
         }
         else if (x instanceof EJBException)
         {
            throw (EJBException) x;
         }
         else throw new EJBException (x);
      }
   }

   public IndexedRecord
   getIndexedRecord(
      String category, 
      String fileName
   ) throws MissingResourceException,
            RemoteException
   {
      // Same two-string layout as getDomIndexedRecord; the two calls are told apart only by the
      // method name in the signature string.
      String method = "getIndexedRecord(java.lang.String,java.lang.String)";
      Object[] parm = new Object[2];
      parm[0] =  category;
      parm[1] =  fileName;
      try
      {
         return (IndexedRecord) execute(method, parm);
      }
      catch (Exception x)
      {
         if (x instanceof MissingResourceException)
         {
            throw (MissingResourceException) x;
         }
         else if (x instanceof RemoteException)
         {
            throw (RemoteException) x;
         }
         else if (x instanceof EJBException)
         {
            throw (EJBException) x;
         }
         else throw new EJBException (x);
      }
   }

   public MappedRecord
   getMappedRecord(
      String category, 
      String fileName
   ) throws MissingResourceException,
            RemoteException
   {
      String method = "getMappedRecord(java.lang.String,java.lang.String)";
      Object[] parm = new Object[2];
      parm[0] =  category;
      parm[1] =  fileName;
      try
      {
         return (MappedRecord) execute(method, parm);
      }
      catch (Exception x)
      {
         if (x instanceof MissingResourceException)
         {
            throw (MissingResourceException) x;
         }
         else if (x instanceof RemoteException)
         {
            throw (RemoteException) x;
         }
         else if (x instanceof EJBException)
         {
            throw (EJBException) x;
         }
         else throw new EJBException (x);
      }
   }

   public Record
   extract(
      Object message,
      Record minimalRec
   ) throws MissingResourceException,
            ParseException,
            java.io.UnsupportedEncodingException,
            RemoteException
   {
      // minimalRec is sent as given in slot 1, and the result is cast only to the general Record
      // type, so the caller must narrow it to MappedRecord or IndexedRecord itself.
      String method = "extract(java.lang.Object,javax.resource.cci.Record)";
      Object[] parm = new Object[2];
      parm[0] =  message;
      parm[1] =  minimalRec;
      try
      {
         return (Record) execute(method, parm);
      }
      catch (Exception x)
      {
         if (x instanceof MissingResourceException)
         {
            throw (MissingResourceException) x;
         }
         else if (x instanceof ParseException)
         {
            throw (ParseException) x;
         }
         else if (x instanceof java.io.UnsupportedEncodingException)
         {
            throw (java.io.UnsupportedEncodingException) x;
         }
         else if (x instanceof RemoteException)
         {
            throw (RemoteException) x;
         }
         else if (x instanceof EJBException)
         {
            throw (EJBException) x;
         }
         else throw new EJBException (x);
      }
   }

   public Record
   extract(
      Object message,
      Record minimalRec, 
      Properties conversionParm
   ) throws MissingResourceException,
            ParseException,
            java.io.UnsupportedEncodingException,
            RemoteException
   {
      // Appends conversionParm as slot 2; everything else matches the two-argument extract,
      // including the exception mapping.
      String method = "extract(java.lang.Object,javax.resource.cci.Record,java.util.Properties)";
      Object[] parm = new Object[3];
      parm[0] =  message;
      parm[1] =  minimalRec;
      parm[2] =  conversionParm;
      try
      {
         return (Record) execute(method, parm);
      }
      catch (Exception x)
      {
         if (x instanceof MissingResourceException)
         {
            throw (MissingResourceException) x;
         }
         else if (x instanceof ParseException)
         {
            throw (ParseException) x;
         }
         else if (x instanceof java.io.UnsupportedEncodingException)
         {
            throw (java.io.UnsupportedEncodingException) x;
         }
         else if (x instanceof RemoteException)
         {
            throw (RemoteException) x;
         }
         else if (x instanceof EJBException)
         {
            throw (EJBException) x;
         }
         else throw new EJBException (x);
      }
   }

   public String
   formatString(
      Record record
   ) throws MissingResourceException,
            IllegalArgumentException,
            java.io.UnsupportedEncodingException,
            RemoteException
   {
      String method = "formatString(javax.resource.cci.Record)";
      Object[] parm = new Object[1];
      parm[0] =  record;
      try
      {
         return (String) execute(method, parm);
      }
      catch (Exception x)
      {
         if (x instanceof MissingResourceException)
         {
            throw (MissingResourceException) x;
         }
         else if (x instanceof IllegalArgumentException)
         {
            throw (IllegalArgumentException) x;
         }
         else if (x instanceof java.io.UnsupportedEncodingException)
         {
            throw (java.io.UnsupportedEncodingException) x;
         }
         else if (x instanceof RemoteException)
         {
            throw (RemoteException) x;
         }
         else if (x instanceof EJBException)
         {
            throw (EJBException) x;
         }
         else throw new EJBException (x);
      }
   }

   public String
   formatString(
      Record record,
      Properties props
   ) throws MissingResourceException,
            IllegalArgumentException,
            java.io.UnsupportedEncodingException,
            RemoteException
   {
      String method = "formatString(javax.resource.cci.Record,java.util.Properties)";
      Object[] parm = new Object[2];
      parm[0] =  record;
      parm[1] =  props;
      try
      {
         return (String) execute(method, parm);
      }
      catch (Exception x)
      {
         if (x instanceof MissingResourceException)
         {
            throw (MissingResourceException) x;
         }
         else if (x instanceof IllegalArgumentException)
         {
            throw (IllegalArgumentException) x;
         }
         else if (x instanceof java.io.UnsupportedEncodingException)
         {
            throw (java.io.UnsupportedEncodingException) x;
         }
         else if (x instanceof RemoteException)
         {
            throw (RemoteException) x;
         }
         else if (x instanceof EJBException)
         {
            throw (EJBException) x;
         }
         else throw new EJBException (x);
      }
   }

   public byte[]
   formatBytes(
      Record record
   ) throws MissingResourceException,
            IllegalArgumentException,
            java.io.UnsupportedEncodingException,
            RemoteException
   {
      // The result is cast straight to byte[]; a null result is returned as null rather than as an
      // empty array.
      String method = "formatBytes(javax.resource.cci.Record)";
      Object[] parm = new Object[1];
      parm[0] =  record;
      try
      {
         return (byte[]) execute(method, parm);
      }
      catch (Exception x)
      {
         if (x instanceof MissingResourceException)
         {
            throw (MissingResourceException) x;
         }
         else if (x instanceof IllegalArgumentException)
         {
            throw (IllegalArgumentException) x;
         }
         else if (x instanceof java.io.UnsupportedEncodingException)
         {
            throw (java.io.UnsupportedEncodingException) x;
         }
         else if (x instanceof RemoteException)
         {
            throw (RemoteException) x;
         }
         else if (x instanceof EJBException)
         {
            throw (EJBException) x;
         }
         else throw new EJBException (x);
      }
   }

   public byte[]
   formatBytes(
      Record record,
      Properties props
   ) throws MissingResourceException,
            IllegalArgumentException,
            java.io.UnsupportedEncodingException,
            RemoteException
   {
      // Same exception mapping as formatBytes(Record), with props added as slot 1.
      String method = "formatBytes(javax.resource.cci.Record,java.util.Properties)";
      Object[] parm = new Object[2];
      parm[0] =  record;
      parm[1] =  props;
      try
      {
         return (byte[]) execute(method, parm);
      }
      catch (Exception x)
      {
         if (x instanceof MissingResourceException)
         {
            throw (MissingResourceException) x;
         }
         else if (x instanceof IllegalArgumentException)
         {
            throw (IllegalArgumentException) x;
         }
         else if (x instanceof java.io.UnsupportedEncodingException)
         {
            throw (java.io.UnsupportedEncodingException) x;
         }
         else if (x instanceof RemoteException)
         {
            throw (RemoteException) x;
         }
         else if (x instanceof EJBException)
         {
            throw (EJBException) x;
         }
         else throw new EJBException (x);
      }
   }

   public boolean
   isDuplicate(
      Object message,
      String key,
      long maxAgeMillisecs,
      boolean clear
   ) throws RemoteException
   {
      // Primitives cannot go into an Object array, so maxAgeMillisecs and clear are boxed; for
      // example, 60000 and true become a Long holding 60000 and a Boolean holding true.
      String method = "isDuplicate(java.lang.Object,java.lang.String,long,boolean)";
      Object[] parm = new Object[4];
      parm[0] =  message;
      parm[1] =  key;
      parm[2] =  new Long(maxAgeMillisecs);
      parm[3] =  new Boolean(clear);
      try
      {
         // The result is cast to Boolean and unboxed; a null result makes booleanValue throw
         // NullPointerException inside the try, which reaches the caller as an EJBException rather
         // than as false.
         return ((Boolean) execute(method, parm)).booleanValue();
      }
      catch (Exception x)
      {
         if (x instanceof RemoteException)
         {
            throw (RemoteException) x;
         }
         else if (x instanceof EJBException)
         {
            throw (EJBException) x;
         }
         else throw new EJBException (x);
      }
   }

   public boolean
   isDuplicate(
      Object message,
      String key,
      long maxAgeMillisecs
   ) throws RemoteException
   {
      // Three-slot form without clear; maxAgeMillisecs is boxed in the same way as in the
      // four-argument overload.
      String method = "isDuplicate(java.lang.Object,java.lang.String,long)";
      Object[] parm = new Object[3];
      parm[0] =  message;
      parm[1] =  key;
      parm[2] =  new Long(maxAgeMillisecs);
      try
      {
         return ((Boolean) execute(method, parm)).booleanValue();
      }
      catch (Exception x)
      {
         if (x instanceof RemoteException)
         {
            throw (RemoteException) x;
         }
         else if (x instanceof EJBException)
         {
            throw (EJBException) x;
         }
         else throw new EJBException (x);
      }
   }

   public boolean
   isDuplicate(
      Object message,
      String key,
      long maxAgeMillisecs,
      String sourcePath,
      String procPath,
      String xmlPath,
      boolean clear
   ) throws RemoteException
   {
      // Seven slots in declaration order, with the three path strings between the boxed Long at
      // index 2 and the boxed Boolean at index 6.
      String method = "isDuplicate(java.lang.Object,java.lang.String,long,java.lang.String,java.lang.String,java.lang.String,boolean)";
      Object[] parm = new Object[7];
      parm[0] =  message;
      parm[1] =  key;
      parm[2] =  new Long(maxAgeMillisecs);
      parm[3] =  sourcePath;
      parm[4] =  procPath;
      parm[5] =  xmlPath;
      parm[6] =  new Boolean(clear);
      try
      {
         return ((Boolean) execute(method, parm)).booleanValue();
      }
      catch (Exception x)
      {
         if (x instanceof RemoteException)
         {
            throw (RemoteException) x;
         }
         else if (x instanceof EJBException)
         {
            throw (EJBException) x;
         }
         else throw new EJBException (x);
      }
   }

   public boolean
   resetDuplicate(
      Object traceKey,
      String message
   ) throws RemoteException
   {
      // Slots follow this method's own parameter order: traceKey at index 0 and message at index
      // 1.
      String method = "resetDuplicate(java.lang.Object,java.lang.String)";
      Object[] parm = new Object[2];
      parm[0] =  traceKey;
      parm[1] =  message;
      try
      {
         return ((Boolean) execute(method, parm)).booleanValue();
      }
      catch (Exception x)
      {
         if (x instanceof RemoteException)
         {
            throw (RemoteException) x;
         }
         else if (x instanceof EJBException)
         {
            throw (EJBException) x;
         }
         else throw new EJBException (x);
      }
   }

// bean methods
 
   public Recognizer
   ejbCreate() throws CreateException,
                      RemoteException
   {
      // No arguments: the cast gives the null the type Object[], so execute receives a null array
      // rather than an empty one, and the signature string ends in empty parentheses.
      String method = "ejbCreate()";
      try
      {
         return (Recognizer) execute(method, (Object[]) null);
      }
      catch (Exception x)
      {
         // CreateException takes the place of the MissingResourceException branch the interface
         // methods use, matching this method's throws clause.
         if (x instanceof CreateException)
         {
            throw (CreateException) x;
         }
         else if (x instanceof RemoteException)
         {
            throw (RemoteException) x;
         }
         else if (x instanceof EJBException)
         {
            throw (EJBException) x;
         }
         else throw new EJBException (x);
      }
   }
}

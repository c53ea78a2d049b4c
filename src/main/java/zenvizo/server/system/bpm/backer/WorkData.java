/*
 * Holds one form field of a work item: its label, name, widget type, value, and input, required
 * and modified flags. The type is set by number or by name through typeNames, and it decides how
 * the value is stored and read. Date types keep a Date that is converted to and from text with a
 * format chosen by the default locale. Other types keep either a String or a String array. Edits
 * are tracked only while the field is marked as input, so setInput(true) must come before setValue
 * for a change to count.
 */
package zenvizo.server.system.bpm.backer;

import java.io.Serializable;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

import javax.faces.model.SelectItem;

public class WorkData implements Serializable {

   public static final int INPUT_TEXT = 0;
   public static final int SELECT_ONE_MENU = 1;
   public static final int SELECT_MANY_CHECKBOX = 2;
   public static final int SELECT_ONE_RADIO = 3;
   public static final int SELECT_ONE_LISTBOX = 4;
   public static final int SELECT_MANY_LISTBOX = 5;
   public static final int SELECT_MANY_MENU = 6;
   public static final int DATE = 7;
   public static final int DATE_TIME = 8;

   /**
    * Indexed by the type constants above, so typeNames[DATE] is "date"; slot 0 is null, so
    * setTypeName never matches INPUT_TEXT by name.
    */
   public static final String[] typeNames = {null, "select-one-menu", "select-many-checkbox", "select-one-radio", "select-one-listbox", "select-many-listbox", "select-many-menu", "date", "date-time"};

   /**
    * Shared by all instances; SimpleDateFormat keeps mutable parse state, so every use below locks
    * the instance it calls.
    */
   static SimpleDateFormat frSdf = new SimpleDateFormat("dd/MM/yyyy");
   static SimpleDateFormat usSdf = new SimpleDateFormat("yyyy/MM/dd");
   /**
    * kk is the hour of day counted 1 to 24, and the last field is milliseconds.
    */
   static SimpleDateFormat usTime = new SimpleDateFormat("yyyy:MM:dd kk:mm:ss:SSS");
   static SimpleDateFormat frTime = new SimpleDateFormat("dd:MM:yyyy kk:mm:ss:SSS");

   String label;
   String name;
   int type;
   Object value;
   boolean modified;
   boolean input;
   boolean required;
   int index;

   public WorkData() {
   }

   public WorkData(String lbl, String val) {
      label = lbl;
      value = val;
   }

   public void setLabel(String val) {
      label = val;
   }

   public String getLabel() {
      return label;
   }

   public void setName(String val) {
      name = val;
   }

   public String getName() {
      return name;
   }

   public void setType(int val) {
      type = val;
   }

   public int getType() {
      return type;
   }

   /**
    * An unknown name leaves type unchanged; for example "date-time" is found at index 8 and sets
    * DATE_TIME.
    */
   public void setTypeName(String val) {
      if(val == null)
            return;
      for(int i=0; i<typeNames.length; i++) {
         if(val.equals(typeNames[i])) {
            type = i;
            break;
         }
      }
   }

   public void setStringValue(String val) {
      if(type != DATE && type != DATE_TIME)
            setValue(val);
      else {
         if(val != null && val.length() > 0) {
            // A parse that fails with a ParsePosition returns null instead of throwing, so bad
            // text stores a null value.
            ParsePosition pos = new ParsePosition(0);
            Locale loc = Locale.getDefault();
            if(type == DATE) {
               if(loc != null && "fr".equals(loc.getLanguage()))
                     synchronized(frSdf) { setValue(frSdf.parse(val, pos)); }
               else
                     synchronized(usSdf) { setValue(usSdf.parse(val, pos)); }
            } else {
               if(loc != null && "fr".equals(loc.getLanguage()))
                     synchronized(frTime) { setValue(frTime.parse(val, pos)); }
               else
                     synchronized(usTime) { setValue(usTime.parse(val, pos)); }
            }
         } else {
            // Null or empty text on a date field stores the current moment.
            setValue(new Date());
         }
      }
   }

   public String getStringValue() {
      if(value == null)
            return null;
      if(type == DATE) {
         Locale loc = Locale.getDefault();
         if(loc != null && "fr".equals(loc.getLanguage()))
               synchronized(frSdf) { return frSdf.format((Date) value); }
         else
               synchronized(usSdf) { return usSdf.format((Date) value); }
      } else if(type == DATE_TIME) {
         Locale loc = Locale.getDefault();
         if(loc != null && "fr".equals(loc.getLanguage()))
               synchronized(frTime) { return frTime.format((Date) value); }
         else
               synchronized(usTime) { return usTime.format((Date) value); }
      } else {
         // Non-date values are either a single String or a String array whose first element is
         // returned; an empty array throws.
         if(value instanceof String)
               return (String) value;
         else
               return ((String[]) value)[0];
      }
   }

   public void setValue(Object val) {
      value = val;
      if(input)
            modified = true;
   }

   public Object getValue() {
      return value;
   }

   /**
    * Stores the array directly and, unlike setValue, does not set modified.
    */
   public void setManyValue(String[] val) {
      value = val;
   }

   public String[] getManyValue() {
      return (String[]) value;
   }

   public Collection getCollectionValue() {
      ArrayList lst = new ArrayList();
      if(value instanceof String)
            lst.add(new SelectItem(value));
      else {
         String[] sv = (String[]) value;
         for(int i=0; i<sv.length; i++) {
            // Null entries are replaced in the stored array itself by their index, so {"a", null}
            // yields items "a" and "1", and the value keeps "1" afterwards.
            if(sv[i] == null)
                  sv[i] = Integer.toString(i);
            lst.add(new SelectItem(sv[i]));
         }
      }
      return lst;
   }
   
   public int getManySize() {
      return ((String[]) value).length;
   }

   public void setInput(boolean how) {
      input = how;
      // Leaving input mode drops any pending modified flag.
      if(!input)
            modified = false;
   }

   public boolean isInput() {
      return input;
   }

   public void setRequired(boolean how) {
      required = how;
   }

   public boolean isRequired() {
      return required;
   }

   public void setIndex(int idx) {
      index = idx;
   }

   public int getIndex() {
      return index;
   }

   public String toString() {
      return label + " " + value;
   }

}

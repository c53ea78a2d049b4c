/*
 * Orders WorkData by index, and lets a plain String on either side be matched against a WorkData
 * label. For example, indices 3 and 5 compare as -2.
 */
package zenvizo.server.system.bpm.backer;

import java.io.Serializable;
import java.util.Comparator;

public class WorkDataComparator implements Comparator, Serializable {

   public int compare(Object o1, Object o2) {
      if(o1 instanceof String)
            return ((String) o1).compareTo(((WorkData) o2).getLabel());
      if(o2 instanceof String)
            return ((WorkData) o1).getLabel().compareTo((String) o2);
      return ((WorkData) o1).getIndex() - ((WorkData) o2).getIndex();
   }

   /**
    * This is a two-argument overload, not the equals(Object) that Comparator declares; it applies
    * the same label-or-index rule.
    */
   public boolean equals(Object o1, Object o2) {
      if(o1 instanceof String)
            return ((String) o1).equals(((WorkData) o2).getLabel());
      if(o2 instanceof String)
            return ((WorkData) o1).getLabel().equals((String) o2);
      return ((WorkData) o1).getIndex() == ((WorkData) o2).getIndex();
   }

}

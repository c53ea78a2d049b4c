/*
 * Logs tree selection changes to standard error: first the event itself, then each element of the
 * newly selected path in array order.
 */
package zenvizo.server.system.bpm.backer;

import org.apache.myfaces.custom.tree.event.TreeSelectionEvent;
import org.apache.myfaces.custom.tree.event.TreeSelectionListener;
import org.apache.myfaces.custom.tree.model.TreePath;

public class UsersTreeSelectionListener implements TreeSelectionListener {

   public void valueChanged(TreeSelectionEvent event) {
      System.err.println("TREE-SELECTION-LISTENER " + event);
      TreePath path = event.getNewSelectionPath();
      Object[] comp = path.getPath();
      for(int i=0; i<comp.length; i++)
            System.err.println("TREE PATH " + comp[i]);
   }
   
}

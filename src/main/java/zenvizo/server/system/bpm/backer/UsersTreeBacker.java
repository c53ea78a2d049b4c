/*
 * Builds a fixed two-level tree for a MyFaces tree component, with role folders that hold user
 * names. The constructor fills the whole model at once. It makes a root labeled rolesLabel, then
 * adds four folders in turn: one holding every user, then Manager, Developer and Support. Most
 * folders have their names sorted before the nodes are inserted.
 */
package zenvizo.server.system.bpm.backer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.myfaces.custom.tree.DefaultMutableTreeNode;
import org.apache.myfaces.custom.tree.model.DefaultTreeModel;

public class UsersTreeBacker extends DefaultTreeModel  {

      public UsersTreeBacker(ContextBacker ctx, String rolesLabel, String allLabel) {
         super(new DefaultMutableTreeNode(rolesLabel));
         DefaultMutableTreeNode root = (DefaultMutableTreeNode) getRoot();
         DefaultMutableTreeNode folder = new DefaultMutableTreeNode(allLabel);
         // One scratch list serves all four folders, so each block fills it, turns it into nodes
         // and then clears it.
         ArrayList list = new ArrayList();
         list.add("BigBoss");
         list.add("Boss");
         list.add("Haddock");
         list.add("LittleBoss");
         list.add("Milou");
         list.add("Tintin");
         list.add("Toto");
         list.add("Tournesol");
         // Orders names by String.compareTo, so the sort is case-sensitive: an upper-case initial
         // sorts before any lower-case one.
         Comparator comparator = new Comparator() {
              public int compare(Object o1, Object o2) {
                  String s1 = (String) o1;
                  String s2 = (String) o2;
                  return s1.compareTo(s2);
               }
         };
         Collections.sort(list, comparator);
         int sz = list.size();
         for(int i=0; i<sz; i++) {
            folder.insert(new DefaultMutableTreeNode(list.get(i)));
         }
         // Clearing here keeps the Manager folder from also receiving the eight names above.
         list.clear();
         root.insert(folder);
         folder = new DefaultMutableTreeNode("Manager");
         list.add("BigBoss");
         list.add("Boss");
         list.add("LittleBoss");
         Collections.sort(list, comparator);
         sz = list.size();
         for(int i=0; i<sz; i++) {
            folder.insert(new DefaultMutableTreeNode(list.get(i)));
         }
         list.clear();
         root.insert(folder);
         folder = new DefaultMutableTreeNode("Developer");
         list.add("Milou");
         list.add("Tintin");
         list.add("Toto");
         Collections.sort(list, comparator);
         sz = list.size();
         for(int i=0; i<sz; i++) {
            folder.insert(new DefaultMutableTreeNode(list.get(i)));
         }
         list.clear();
         root.insert(folder);
         // This folder's names are inserted without a sort, in the order they are added.
         folder = new DefaultMutableTreeNode("Support");
         list.add("Haddock");
         list.add("Tournesol");
         sz = list.size();
         for(int i=0; i<sz; i++) {
            folder.insert(new DefaultMutableTreeNode(list.get(i)));
         }
         root.insert(folder);
         // Logs the folder count to standard error; with the four folders above it prints 4.
         System.err.println("USERS-ROLES " + root.getChildCount());
      }
      
      /**
       * The tree is fully built in the constructor, so this always reports that no rebuild is
       * needed.
       */
      boolean needsRefresh() {
         return false;
      }
   
}

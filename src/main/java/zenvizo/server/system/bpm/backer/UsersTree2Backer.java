/*
 * Builds a tree of users grouped by role from BackEnd.getUsersByRole. Each map key becomes a
 * category node at user/key, and each user a leaf at user/key/name. Each getTreeData call marks
 * the node matching the context's current delegation as selected, and every node leads to the
 * selectUser outcome.
 */
package zenvizo.server.system.bpm.backer;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

import org.apache.myfaces.custom.tree2.TreeNode;

public class UsersTree2Backer extends BaseTreeBacker
{
  public UsersTree2Backer()
  {
    root="user/";
    treeData=new TreeItem("folder","Principals",false);
  }

  void loadTree()
  {
    // Clearing first keeps repeated loads from duplicating categories.
    treeData.getChildren().clear();
    BackEnd backEnd=ctx.getBackEnd();
    Map roles=backEnd.getUsersByRole();
    // Categories appear in the map's key iteration order, which the map implementation decides.
    Iterator it=roles.keySet().iterator();
    while (it.hasNext())
    {
      String key=(String) it.next();
      TreeItem catNode=new TreeItem("category",key,root+key,false);
      catNode.setTree(this);
      String[] users=(String[]) roles.get(key);
      for (int j=0;j<users.length;j++)
      {
        TreeItem choiceNode=new TreeItem("choice",users[j],root+catNode.getDescription()+"/"+users[j],true);
        catNode.getChildren().add(choiceNode);
        choiceNode.setTree(this);
      }
      treeData.getChildren().add(catNode);
    }
  }
  
  public TreeNode getTreeData() throws SQLException
  {
    TreeNode tn=super.getTreeData();
    // Selection is set after the base class returns the tree, so it follows the delegation at each
    // render.
    setNodeSelected(ctx.getDelegation());
    return tn;
  }

  String getAction(String path)
  {
    return "selectUser";
  }
}

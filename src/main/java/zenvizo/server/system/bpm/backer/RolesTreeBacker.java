/*
 * Builds the work navigation tree: a Work folder with four localized categories (start, active,
 * history, granted). loadTree refills each category with an all-activities leaf plus one leaf per
 * role, or per process when roleType is false. A leaf path is root + category label + "/" +
 * choice. For example, root role/, label A and role R give role/A/R. getAction turns such a path
 * back into a navigation outcome.
 */
package zenvizo.server.system.bpm.backer;

import java.sql.SQLException;
import java.util.List;

import org.apache.myfaces.custom.tree2.TreeNode;

public class RolesTreeBacker extends BaseTreeBacker
{
  /**
   * Subclasses set this to false to list processes instead of roles; roots and labels stay the
   * same.
   */
  boolean roleType=true;
  String start;
  String active;
  String history;
  String granted;
  String allAct;

  public RolesTreeBacker()
  {
    root="role/";
    // Labels are read in the current view locale and also serve as path segments, so getAction
    // only matches paths built under the same locale.
    start=Utils.getMessageResourceString(fContext.getApplication().getMessageBundle(),"treeStart",fContext.getViewRoot().getLocale());
    active=Utils.getMessageResourceString(fContext.getApplication().getMessageBundle(),"treeActive",fContext.getViewRoot().getLocale());
    history=Utils.getMessageResourceString(fContext.getApplication().getMessageBundle(),"treeHistory",fContext.getViewRoot().getLocale());
    granted=Utils.getMessageResourceString(fContext.getApplication().getMessageBundle(),"treeGranted",fContext.getViewRoot().getLocale());
    allAct=Utils.getMessageResourceString(fContext.getApplication().getMessageBundle(),"treeAll",fContext.getViewRoot().getLocale());

    treeData=new TreeItem("folder","Work",false);
    TreeNode catNode;
    catNode=new TreeItem("category",start,false);
    treeData.getChildren().add(catNode);
    catNode=new TreeItem("category",active,false);
    treeData.getChildren().add(catNode);
    catNode=new TreeItem("category",history,false);
    treeData.getChildren().add(catNode);
    catNode=new TreeItem("category",granted,false);
    treeData.getChildren().add(catNode);
  }

  void loadTree() throws SQLException
  {
    String[] choice=null;
    BackEnd backEnd=ctx.getBackEnd();
    if (roleType)
      choice=backEnd.getRoles(ctx.getUser());
    else
    {
      choice=backEnd.getProcesses(ctx.getUser());
    }

    List cat=treeData.getChildren();
    int sz=cat.size();
    for (int i=0;i<sz;i++)
    {
      TreeNode catNode=(TreeNode) cat.get(i);
      // Clearing first lets loadTree run repeatedly without stacking duplicate leaves.
      catNode.getChildren().clear();
      // The all-activities leaf comes first in every category; the list backers compare the last
      // path segment against this same label.
      TreeItem choiceNode=new TreeItem("choice",allAct,root+catNode.getDescription()+"/"+allAct,true);
      catNode.getChildren().add(choiceNode);
      choiceNode.setTree(this);

      for (int j=0;j<choice.length;j++)
      {
        choiceNode=new TreeItem("choice",choice[j],root+catNode.getDescription()+"/"+choice[j],true);
        catNode.getChildren().add(choiceNode);
        choiceNode.setTree(this);
      }
    }
  }

  String getAction(String path)
  {
    // Categories are tested in this order, and the first /label/ found wins. A path containing no
    // category label falls back to selectWork.
    if (path.indexOf("/"+start+"/")!=-1)
      return "selectStart";
    if (path.indexOf("/"+active+"/")!=-1)
      return "selectWork";
    if (path.indexOf("/"+history+"/")!=-1)
      return "selectHistory";
    if (path.indexOf("/"+granted+"/")!=-1)
      return "selectGranted";
    return "selectWork";
  }
}

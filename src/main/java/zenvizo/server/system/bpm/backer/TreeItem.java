/*
 * Tree node that asks its owning tree backer for its action outcome and selection state, keyed by
 * the identifier given to the four-argument constructor, which the tree backers fill with the
 * node's path.
 */
package zenvizo.server.system.bpm.backer;

import org.apache.myfaces.custom.tree2.TreeNodeBase;

public class TreeItem extends TreeNodeBase
{
  BaseTreeBacker tree;

  public TreeItem(String type,String name,boolean leaf)
  {
    super(type,name,leaf);
  }

  public TreeItem(String type,String name,String path,boolean leaf)
  {
    super(type,name,path,leaf);
  }

  void setTree(BaseTreeBacker tr)
  {
    // getAction and isSelected dereference tree, so setTree must be called on every node that can
    // be clicked or selected.
    tree=tr;
  }

  public String getAction()
  {
    return tree.getAction(getIdentifier());
  }

  public boolean isSelected()
  {
    return tree.isNodeSelected(getIdentifier());
  }

  public String toString()
  {
    StringBuilder sb=new StringBuilder(getType());
    sb.append('.').append(getDescription());
    // Children are appended through their own toString, so printing the root prints the whole
    // subtree.
    if (getChildren()!=null) sb.append('=').append(getChildren());
    return sb.toString();
  }
}

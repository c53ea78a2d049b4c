/*
 * One node of a MyFaces tree2 tree. Its action and selected state are looked up by the node
 * identifier in the RolesTreeBacker given to setTree, which must be called before getAction or
 * isSelected.
 */
package zenvizo.server.system.bpm.backer;

import org.apache.myfaces.custom.tree2.TreeNodeBase;

public class ActivityNode
  extends TreeNodeBase {

  RolesTreeBacker tree;

  public ActivityNode(String type, String name, boolean leaf) {
    super(type, name, leaf);
  }
  public ActivityNode(String type, String name, String path, boolean leaf) {
    super(type, name, path, leaf);
  }
  void setTree(RolesTreeBacker tr) {
    tree = tr;
  }
  public String getAction() {
    return tree.getAction(getIdentifier());
  }
  public boolean isSelected() {
    return tree.isNodeSelected(getIdentifier());
  }
}

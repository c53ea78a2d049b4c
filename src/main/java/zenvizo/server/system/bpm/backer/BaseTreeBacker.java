package zenvizo.server.system.bpm.backer;

import java.io.Serializable;
import java.sql.SQLException;

import javax.faces.context.FacesContext;

import org.apache.myfaces.custom.tree2.TreeNode;

/**
 * Base of the tree2 model holders. A subclass builds the fixed part of its tree in its
 * constructor and fills the rest in loadTree; getAction gives the navigation outcome of a node.
 */
public abstract class BaseTreeBacker implements Serializable
{
  /**
   * Path prefix of the nodes
   */
  String root;

  transient FacesContext fContext;

  TreeNode treeData;

  transient ContextBacker ctx;

  /**
   * Path of the selected node
   */
  String selected;

  public BaseTreeBacker()
  {
    fContext = FacesContext.getCurrentInstance();
    ctx = getContext();
  }

  /**
   * The session's "contextBacker" bean, resolved like the list backers do
   */
  ContextBacker getContext()
  {
    FacesContext fc = FacesContext.getCurrentInstance();
    if (fc == null)
      return null;
    return (ContextBacker) fc.getApplication().getVariableResolver().resolveVariable(fc, "contextBacker");
  }

  abstract void loadTree() throws SQLException;

  abstract String getAction(String path);

  /**
   * Load the tree and return it
   */
  public TreeNode getTreeData() throws SQLException
  {
    if (ctx == null)
      ctx = getContext();
    loadTree();
    return treeData;
  }

  public boolean isNodeSelected(String path)
  {
    return path != null && path.equals(selected);
  }

  public void setNodeSelected(String path)
  {
    selected = path;
  }
}

/*
 * Reuses the role tree, but fills categories with the user's processes under process/ paths.
 */
package zenvizo.server.system.bpm.backer;

public class ProcessTreeBacker extends RolesTreeBacker
{
  public ProcessTreeBacker()
  {
    root="process/";
    roleType=false;
  }
}

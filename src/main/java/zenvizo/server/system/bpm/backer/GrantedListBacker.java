/*
 * Builds the list of granted activities for the current navigation path once, and keeps it until
 * activities is reset to null. The last path segment is the criteria. Under a role/ path that is
 * not the all-activities label, only that role's grants are fetched. Otherwise the user's own
 * grants are merged with each of the user's roles' grants, and those are narrowed by the criteria
 * unless it is the all label.
 */
package zenvizo.server.system.bpm.backer;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class GrantedListBacker extends ActListBacker
{
  boolean[] _ascending={true,true};
  String[] columns={"activity","process"};

  List getActivities() throws SQLException
  {
    if (activities==null)
    {
      activities=new ArrayList();

      ContextBacker ctx=getContext();
      BackEnd backEnd=ctx.getBackEnd();
      String nav=ctx.getNavigation();
      int slash=nav.lastIndexOf("/");
      String criteria=nav.substring(slash+1);

      user=ctx.getUser();
      boolean all=criteria.equals(ctx.allAct);
      
      if (nav.startsWith("role/") && !all)
        activities.addAll(backEnd.getGranted(criteria,user,null));
      else
      {
        if (all) criteria=null;
        String[] role=backEnd.getRoles(user);
        activities.addAll(backEnd.getGranted(null,user,criteria));
        for (int i=0;i<role.length;i++)
        {
          List ra=(List) backEnd.getGranted(role[i],user,criteria);

          int sz=ra.size();
          for (int j=0;j<sz;j++)
          {
            ActivityBacker ab=(ActivityBacker) ra.get(j);
            // Duplicates are found by equals; an activity granted through several roles appears
            // once, with its permission strings concatenated, e.g. R and S become RS.
            int idx=activities.indexOf(ab);
            if (idx==-1)
              activities.add(ab);
            else
            {
              ActivityBacker eab=(ActivityBacker) activities.get(idx);
              eab.setPermissions(eab.getPermissions()+ab.getPermissions());
            }
          }
        }
      }
    }
    System.err.println("GET-START size "+activities.size()+" "+activities);
    return activities;
  }
}

/*
 * Lists the activities the user may start for the current navigation path, built once and cached
 * in activities. Results are gathered as in the other list backers: either one role's starts, or
 * the user's own starts merged with each role's, with duplicates' permissions concatenated. Then
 * the list is filtered to entries whose permission string contains S.
 */
package zenvizo.server.system.bpm.backer;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StartListBacker extends ActListBacker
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
        activities.addAll(backEnd.getStart(criteria,user,null));
      else
      {
        if (all) criteria=null;
        String[] role=backEnd.getRoles(user);
        activities.addAll(backEnd.getStart(null,user,criteria));
        for (int i=0;i<role.length;i++)
        {
          List ra=(List) backEnd.getStart(role[i],user,criteria);

          int sz=ra.size();
          for (int j=0;j<sz;j++)
          {
            ActivityBacker ab=(ActivityBacker) ra.get(j);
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
      // Keep only activities with start permission
      Iterator it=activities.iterator();
      // Filtering comes after merging, so start rights granted by any single source are enough.
      // For example, R from the user plus S from a role merge to RS, and that entry is kept.
      while (it.hasNext())
      {
        ActivityBacker ab=(ActivityBacker) it.next();
        // Removing through the iterator avoids a ConcurrentModificationException while scanning
        // the list.
        if (ab.getPermissions().indexOf("S")==-1) it.remove();
      }
    }
    System.err.println("GET-START size "+activities.size()+" "+activities);
    return activities;
  }
}

/*
 * Lists the activities the user has completed for the current navigation path, built once and
 * cached in activities. Under a role/ path other than the all label, only that role's completed
 * work is fetched. Otherwise the user's own results are merged with each role's results, and an
 * activity reached twice has its permissions concatenated.
 */
package zenvizo.server.system.bpm.backer;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class HistoryListBacker extends ActListBacker
{
  boolean[] _ascending={true,true,true,true};
  String[] columns={"activity","process","ended","session"};

  public HistoryListBacker()
  {
    // History opens sorted on the ended column; each _ascending entry lines up by index with
    // columns, so both arrays must keep four elements.
    _sort="ended";
  }

  // Returns a List of ActivityBacker objects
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
        activities.addAll(backEnd.getCompletedWork(criteria,user,null));
      else
      {
        // A null criteria asks the back end for every process, which is what the all-activities
        // choice means.
        if (all) criteria=null;
        String[] role=backEnd.getRoles(user);
        activities.addAll(backEnd.getCompletedWork(null,user,criteria));
        for (int i=0;i<role.length;i++) 
        {
          List ra=(List) backEnd.getCompletedWork(role[i],user,criteria);

          int sz=ra.size();
          for (int j=0;j<sz;j++)
          {
            ActivityBacker ab=(ActivityBacker) ra.get(j);
            // indexOf relies on ActivityBacker.equals to spot the same activity returned through
            // another role.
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
    return activities;
  }
}

/*
 * Backs a paged, sortable list of process activities for a JavaServer Faces page and carries out
 * per-row actions on them. getActivities loads the list once from the BackEnd in the shared
 * ContextBacker. It picks the query from the last segment of the navigation path and merges
 * duplicate rows by joining their permissions; reset clears that cache. getData sorts the cached
 * list by the current column and direction, renumbers each row's id to its position and recomputes
 * the page count. setJump moves between pages, getStatus flags the selected row on the current
 * page, and setAction applies an action through the BackEnd to the row whose index was given.
 */
package zenvizo.server.system.bpm.backer;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;

import javax.faces.context.FacesContext;

public class ActListBacker implements Serializable
{
  List activities;
  
  /**
   * Number of pages skipped by the fastf and fastr jumps.
   */
  final int FAST_JUMP = 5;
  /**
   * Rows per page. It sets the size of the status array and drives all page arithmetic.
   */
  final int ROWS_WINDOW = 10;
  
  /**
   * After getData this is the same list object as activities, so sorting it also reorders the
   * cache. Row indices passed to setAction and getActivityBacker refer to this list.
   */
  List data; 
  
  static final int SORT_ASCENDING = 1;
  static final int SORT_DESCENDING = -1;
  
  String _sort;
  /**
   * Sort direction per column, indexed by getColumnIndex. An unknown name such as "ended" maps to
   * index 7, which still has a slot here.
   */
  boolean[] _ascending = new boolean[]{true, true, true, true, true, true, true, true, true};

  String[] columns = new String[]{"activity", "process", "received", "started", "due", "modified", "duration"}; 
 
  int currentPage = 0;
  int totalPages;
  
  /**
   * Transient, so it is null after deserialization and getContext resolves it again.
   */
  transient ContextBacker context;
  
  /**
   * Selection flags for the rows of the current page. getStatus builds them lazily and reset
   * clears them.
   */
  boolean[] status;
  
  String user;
        
        
  public ActListBacker()
  {
    super();
    _sort = "activity";
    
    // Resolves the context at once, so construction needs a current FacesContext.
    user = getContext().getUser();     
  }
  
  
     
  List getActivities() throws SQLException
  {
    System.err.println("GET-ACTIVITIES");
    // Built once per reset; later calls return the same list without asking the backend.
    if (activities == null)
    {
      activities = new ArrayList();
          
      ContextBacker ctx = getContext();
      BackEnd backEnd = ctx.getBackEnd();         
            
      String nav = ctx.getNavigation();    
      // criteria is the text after the last slash of the path. If there is no slash, lastIndexOf
      // gives -1 and criteria is the whole path.
      int slash = nav.lastIndexOf("/");
      String criteria = nav.substring(slash + 1);
      user = ctx.getUser();         
      boolean all = criteria.equals(ctx.allAct);
      
      // A role/ path that is not the all-activities marker fetches only that role's work. Any
      // other path gathers the user's own work plus the work of each of the user's roles, filtered
      // by criteria; null means no filter.
      if (nav.startsWith("role/") && !all)
      {
        activities.addAll(backEnd.getWork(criteria, user, null)); 
      }
      else
      {        
        if (all) criteria = null;
    
        String[] role = backEnd.getRoles(user);
    
        activities.addAll(backEnd.getWork(null, user, criteria)); 
    
        System.err.println("Contains " + activities);
        for (int i = 0; i < role.length; i++)
        {        
          List ra = (List)backEnd.getWork(role[i], user, criteria);
      
          int sz = ra.size();
          for (int j = 0; j < sz; j++)
          {
            ActivityBacker ab = (ActivityBacker)ra.get(j);
          
            // indexOf uses ActivityBacker.equals to find a row already reached through another
            // role. That earlier copy keeps its place and gets the new permission string appended,
            // so "R" and then "M" become "RM".
            int idx = activities.indexOf(ab);
            if (idx == -1) 
            {
              activities.add(ab); 
            }
            else
            {
              ActivityBacker eab = (ActivityBacker)activities.get(idx);
              eab.setPermissions(eab.getPermissions() + ab.getPermissions());
              System.err.println("Contains [" + ab + "] " + activities + " PERM " + eab.getPermissions());
            }
          }
        }
      }
    }
    
    return activities;    
  }
  
  
  public void reset()
  {
    System.err.println("RESET ACTIVITIES");
    // Drops the cached list and selection flags so the next getData or getStatus rebuilds them.
    // currentPage and the sort settings are kept.
    activities = null;
    status = null;
  }

 
  /**
   * Sorts the activity list
   *
   * @param sortColumn The column on which to sort
   */
  public void sort(String sortColumn)
  {
    if (sortColumn == null) 
      throw new IllegalArgumentException("Argument sortColumn must not be null.");
      
    int colIdx = getColumnIndex(sortColumn);

    // Picking the current column again flips its direction. Picking another column switches to it
    // with its default direction, which isDefaultAscending makes true for every column. data must
    // already be loaded by getData.
    if (_sort.equals(sortColumn)) 
    {
      _ascending[colIdx] = !_ascending[colIdx];
    }
    else
    {
      _sort = sortColumn;
      _ascending[colIdx] = isDefaultAscending(_sort);
    }
    
    sort(_sort, _ascending[colIdx]);
  }

  
  /**
   * Gets the column on which to sort
   */
  public String getSort() { return _sort; }

  /**
   * Sets the column on which to sort
   *
   * @param sort The column on which to sort
   */
  public void setSort(String sort) { _sort = sort; }

  /**
   * The direction is read for the current sort column, so it changes whenever setSort switches
   * columns.
   */
  public boolean isAscending() { return _ascending[getColumnIndex(_sort)]; }
  public void setAscending(boolean ascending) { _ascending[getColumnIndex(_sort)] = ascending; }
  
  
  /**
   * Gets the list of activities
   */
  public List getData() throws SQLException
  {
    data = getActivities();
    sort(getSort(), isAscending());
    
    // Ceiling division: 23 rows give 23 / 10 = 2, plus 1 for the remainder, so 3 pages. An empty
    // list gives 0.
    totalPages = data.size() / ROWS_WINDOW + (data.size() % ROWS_WINDOW > 0 ? 1 : 0);
    
    System.err.println("GET-DATA " + data.size() + " " + data);
    return data;
  }


  public ActivityBacker getActivityBacker(int idx)
  {
    // Returns null for an index at or past the end of data; data must already be loaded.
    if (idx < data.size())
    {
      return (ActivityBacker)data.get(idx);
    }
    else
    {
      return null;
    }
  }
  
 
  /**
   * Gets the default ascending value for the given column
   *
   * @param sortColumn The column from which to get the default ascending value
   *
   * @return the default ascending value for the given column
   */
  boolean isDefaultAscending(String sortColumn) { return true; }

  
  public boolean[] getStatus() 
  {
    if (status == null)
    {
      ContextBacker ctx = getContext();
    
      status = new boolean[ROWS_WINDOW];
      
      String act = ctx.getActivity();
      int sel = -1;
      if (act != null)
      {
        try 
        {
          sel = Integer.parseInt(act);          
        } 
        catch (Exception x) 
        {
          ctx.setActivity(null);
        }
      }
      
      // sel counts rows across all pages, and row i of page p has index i + p * 10. With
      // currentPage 2 and activity "23", only status[3] is true. A non-numeric activity is cleared
      // from the context and selects nothing.
      for (int i = 0; i < ROWS_WINDOW; i++)
      {
        if (sel == i + currentPage * ROWS_WINDOW)
          status[i] = true;
        else
          status[i] = false;
      }
    }
    
    return status; 
  }
  
  public boolean isPaginatorNeeded()
  {
    return data.size() > ROWS_WINDOW;
  }
 
  
  protected void sort(final String column, final boolean ascending)
  {       
    System.err.println("SORT " + column + " size " + data.size());
    Comparator comparator = new Comparator()
    {
      public int compare(Object o1, Object o2)
      {
         ActivityBacker a1 = (ActivityBacker)o1;
         ActivityBacker a2 = (ActivityBacker)o2;
         
         // Time columns sort ascending when the flag is true. The text columns activity, process,
         // started and session compare a2 to a1 when the flag is true, so true gives reverse
         // alphabetical order for them. A null or unknown column treats every pair as equal, and
         // Collections.sort is stable, so the order stays as it was.
         if (column == null)
         {
           return 0;
         }
         else if (column.equals("activity")) 
         {
           return !ascending ? a1.getActivityName().compareTo(a2.getActivityName()) : a2.getActivityName().compareTo(a1.getActivityName());
         }
         else if (column.equals("process")) 
         {
           return !ascending ? a1.getProcess().compareTo(a2.getProcess()) : a2.getProcess().compareTo(a1.getProcess());
         }
         else if (column.equals("started")) 
         { 
           return !ascending ? a1.getStartedBy().compareTo(a2.getStartedBy()) : a2.getStartedBy().compareTo(a1.getStartedBy());
         }                 
         else if (column.equals("received")) 
         { 
           return ascending ? Long.compare(a1.getReceivedTime(), a2.getReceivedTime()) : Long.compare(a2.getReceivedTime(), a1.getReceivedTime());
         }
         else if (column.equals("due")) 
         { 
           return ascending ? Long.compare(a1.getDueTime(), a2.getDueTime()) : Long.compare(a2.getDueTime(), a1.getDueTime());
         }                 
         else if (column.equals("modified")) 
         { 
           return ascending ? Long.compare(a1.getModifiedTime(), a2.getModifiedTime()) : Long.compare(a2.getModifiedTime(), a1.getModifiedTime());
         }
         else if (column.equals("ended")) 
         { 
           return ascending ? Long.compare(a1.getEndTime(), a2.getEndTime()) : Long.compare(a2.getEndTime(), a1.getEndTime());
         }         
         else if (column.equals("duration")) 
         { 
           return ascending ? Long.compare(a1.getDurationTime(), a2.getDurationTime()) : Long.compare(a2.getDurationTime(), a1.getDurationTime());
         }
         else if (column.equals("session")) 
         { 
           return !ascending ? a1.getSession().compareTo(a2.getSession()) : a2.getSession().compareTo(a1.getSession());
         }
         else
         {
           return 0;
         }
      }
    };

    Collections.sort(data, comparator);    
    int sz = data.size();
    // Each id is reset to the row's new position, so an id sent back by the page matches its index
    // in data for setAction.
    for (int i = 0; i < sz; i++)
    {
      ActivityBacker ab = (ActivityBacker)data.get(i);
      ab.setId(i);
    }
    System.err.println("SORTED " + column + " size " + data.size());
  }
  
  
  int getColumnIndex(String col)
  {
    int i;     
    // The loop has an empty body and stops at the first match or at columns.length, so an unknown
    // or null name returns 7.
    for (i = 0; i < columns.length && !columns[i].equals(col); i++);  
    return i;
  }
  

  void setJump(String val)
  {    
    // next and fastf stop at the last page, and previous and fastr stop at the first. With 8
    // pages, fastf from page 4 lands on page 7 because 4 + 5 passes the last index. fastr from
    // page 3 lands on page 0.
    if ("next".equals(val) && currentPage < totalPages - 1)
    {
      currentPage++;
    }
    else if ("previous".equals(val) && currentPage > 0)
    {
      currentPage--;
    }
    else if ("fastf".equals(val) && currentPage < totalPages - 1)   
    {
      if (currentPage + FAST_JUMP >= totalPages - 1)
        currentPage = totalPages - 1;
      else
        currentPage += FAST_JUMP;
    }
    else if ("fastr".equals(val) && currentPage > 0)   
    {
      if (currentPage - FAST_JUMP < 0)
        currentPage = 0;
      else
        currentPage -= FAST_JUMP;
    }
    
    else if ("first".equals(val))
    {
      currentPage = 0;
    }
    
    else if ("last".equals(val))
    {
      currentPage = totalPages - 1;
    }
    
    else if (val.startsWith("idx"))
    {
      // The idx suffix is a 1-based page number, so "idx3" selects page index 2.
      currentPage = Integer.parseInt(val.substring(3)) - 1;
    }
    
    System.err.println("SET-JUMP " + val + " curr " + currentPage);
  }


  /**
   * Applies an action to the row at position id in data. It returns null normally and "action-ko"
   * when the backend rejects the action. If the row lookup fails, ab stays null and idx stays -1,
   * and any action that uses ab then throws. Every exception is stored in the context with
   * setExecutionError, and the method returns null.
   */
  String setAction(String id, String action)
  {  
    ActivityBacker ab = null;
    int idx = -1;
    
    System.err.println("SET-ACTION " + action + " id " + id);
    
    try              
    {
      idx = Integer.parseInt(id);  
      ab = (ActivityBacker)data.get(idx);
    }
    catch (Exception x) {}
    
    String newAction = null; 
 
    try              
    {
      if ("refresh".equals(action)) 
      {
        try { getActivities(); } catch (SQLException x) { x.printStackTrace(); }
      } 
      
      else if ("help".equals(action)) 
      {
      } 
      
      else if ("reserve".equals(action)) 
      { 
        // The row is marked before the backend call and reverted if the call fails. unreserve,
        // suspend-ok and unsuspend follow the same pattern.
        ab.setReserved(true);
      
        ContextBacker ctx = getContext(); 
        BackEnd backEnd = ctx.getBackEnd();
     
        if (!backEnd.reserve(ab))
        {
          ab.setReserved(false);
          newAction = "action-ko"; 
        }
      } 
   
      else if ("unreserve".equals(action)) 
      {
        ab.setReserved(false);
            
        ContextBacker ctx = getContext(); 
        BackEnd backEnd = ctx.getBackEnd();
     
        if (!backEnd.unreserve(ab))
        {
          ab.setReserved(true);
          newAction = "action-ko"; 
        }
      } 
  
      else if ("execute".equals(action))
      {
        // This is an exact class test, so only a StartListBacker instance starts anything. A start
        // happens when the process has no timers or the row's permissions lack "M". An auto-next
        // activity is handed to the context.
        if (getClass().equals(StartListBacker.class))
        {
          ContextBacker ctx = getContext(); 
          BackEnd backEnd = ctx.getBackEnd();               
                    
          if (!backEnd.hasTimers(ab.getProcess()) || ab.getPermissions().indexOf("M") == -1)
          {
            ab.setUser(ctx.getUser());
   
            backEnd.start(ab, null);
            if (ab.getAutoNext()) ctx.autoNext = ab;
          }
        }      
      }
      
      else if ("delegate".equals(action)) 
      {
      } 
      
      else if ("delegate-ok".equals(action))
      {
        ContextBacker ctx = getContext(); 
        BackEnd backEnd = ctx.getBackEnd();            
         
        boolean ok = false;
        
        StringTokenizer st = new StringTokenizer(ctx.getDelegation(), "/");
        // Two slash-separated tokens make a role target "R" whose principal is the second token.
        // Otherwise the target is a user "U" and the third token is the principal: "a/b" gives b
        // and "a/b/c" gives c.
        String princType = st.countTokens() == 2 ? "R" : "U";
        st.nextToken();
        if ("U".equals(princType)) st.nextToken();
        String principal = st.nextToken();
                 
        // Lists that are not GRANTED delegate the single row's session. GRANTED lists delegate
        // permanently, for this row or for every loaded row of the same process and version. The
        // delegation lasts until the chosen date, or until 0 when undelegation is manual. It
        // counts as success if any one succeeds.
        if (ctx.getActivityType() != ContextBacker.GRANTED)
        {
          ok = backEnd.delegate(ab.getActivityId(), ab.getSessid(), ctx.getUser(), 
                           princType, principal, ab.getPermissions(), ctx.getConfirmComment());

          System.err.println("DELEGATED " + idx + " to " + getContext().getDelegation());
        }
        else
        {
          long until = 0;         
          if (!ctx.getUndelegateManually())  
          {
            until = ctx.getUndelegateDate().getTime();
          }
         
          System.err.println("TO DELEGATE PERM " + idx + " to " + getContext().getDelegation() + " all " + ctx.getDelegateProcess() + " data " + data);

          List ablist = new ArrayList();
          if (ctx.getDelegateProcess())
          {
            String proc = ab.getProcess();
            int vers = ab.getProcessVersion();
            int sz = data.size();
            for (int i = 0; i < sz; i++)
            {
              ActivityBacker cur = (ActivityBacker)data.get(i);
              if (proc.equals(cur.getProcess()) && vers == cur.getProcessVersion()) ablist.add(cur);
            }
          }
          else
          {
            ablist.add(ab);
          } 
         
          int sz = ablist.size();
          for (int i = 0; i < sz; i++)
          {
            ActivityBacker cur = (ActivityBacker)ablist.get(i);
          
            boolean ret = backEnd.delegatePermanent(cur.getActivityId(), 
                           ctx.getUser(), princType, principal, cur.getPermissions(), until, ctx.getConfirmComment());
                        
            if (ret) ok = true;
          }         
        }
        
        if (!ok) newAction = "action-ko";       
      }      
           
      else if ("suspend-ok".equals(action)) 
      {
        ab.setSuspended(true);              
        ContextBacker ctx = getContext();            
        BackEnd backEnd = ctx.getBackEnd();        
               
        long until = 0;         
        if (!ctx.getUnsuspendManually())  
        {
          until = ctx.getUnsuspendDate().getTime();
        }
        
        // GRANTED lists suspend the whole process, while other lists suspend the single activity.
        // until stays 0 when unsuspension is manual.
        if (ctx.getActivityType() == ContextBacker.GRANTED)
        {
          if (!backEnd.suspendProcess(ab, until, ctx.getConfirmComment()))
          {
            ab.setSuspended(false);
            newAction = "action-ko";
          }
        }
        else
        {
          if (!backEnd.suspend(ab, until, ctx.getConfirmComment()))
          {
            ab.setSuspended(false);
            newAction = "action-ko";
          }
        }
      } 
      
      else if ("purge-ok".equals(action)) 
      {
        ContextBacker ctx = getContext();          
        BackEnd backEnd = ctx.getBackEnd();        
       
        // The purge window is widened by 1000 ms on each side of the chosen dates.
        boolean ret = backEnd.purge(ab.getProcess(), ab.getProcessVersion(), ctx.getPurgeStartDate().getTime() - 1000, ctx.getPurgeEndDate().getTime() + 1000);
        if (!ret)
        {
          newAction = "action-ko";
        }
      }

      
      else if ("unsuspend".equals(action)) 
      { 
        ab.setSuspended(false);           
        ContextBacker ctx = getContext();            
        BackEnd backEnd = ctx.getBackEnd();         
        
        if (ctx.getActivityType() == ContextBacker.GRANTED)
        {
          if (!backEnd.unsuspendProcess(ab))
          {
            ab.setSuspended(true);
            newAction = "action-ko";
          }
        }
        else
        {
          if (!backEnd.unsuspend(ab))
          {
            ab.setSuspended(true);
            newAction = "action-ko";
          }
        }
      } 
      
      else if ("undelegate".equals(action)) 
      { 
        ContextBacker ctx = getContext(); 
        BackEnd backEnd = ctx.getBackEnd();
     
        if (!backEnd.undelegatePermanent(ab))
        {
          newAction = "action-ko"; 
        }      
      } 
      
      else if ("undelegate-all".equals(action)) 
      { 
        ContextBacker ctx = getContext(); 
        BackEnd backEnd = ctx.getBackEnd();
     
        List ablist = new ArrayList();
        String proc = ab.getProcess();
        int vers = ab.getProcessVersion();
        int sz = data.size();
        
        System.err.println("UNDELEGATE-ALL " + data);
        
        // Collects every loaded row with the same process name and version. The action succeeds if
        // any one undelegation succeeds.
        for (int i = 0; i < sz; i++)
        {
          ActivityBacker cur = (ActivityBacker)data.get(i);
          if (proc.equals(cur.getProcess()) && vers == cur.getProcessVersion()) ablist.add(cur);
        }
        
        sz = ablist.size();
        boolean ok = false;
        for (int i = 0; i < sz; i++)
        {
          ActivityBacker cur = (ActivityBacker)ablist.get(i);
          
          boolean ret = backEnd.undelegatePermanent(cur);                        
          if (ret) ok = true;
        }         
        
        if (!ok) newAction = "action-ko";     
      } 

      else if ("abort".equals(action)) 
      { 
      } 
      
      else if ("delete".equals(action)) 
      { 
      }       
      
      else if ("abort-ok".equals(action)) 
      { 
        // The row leaves the displayed list before the backend call and is not put back if the
        // call fails. ab was fetched earlier, so it still refers to the removed row.
        data.remove(idx);
        ContextBacker ctx = getContext(); 
        BackEnd backEnd = ctx.getBackEnd();
     
        if (!backEnd.abort(ab, ctx.getConfirmComment()))
        {
          newAction = "action-ko"; 
        }
        System.err.println("ABORT " + idx + " " + data + " COMMENT " + ctx.getConfirmComment());
      } 
        
      else if ("delete-ok".equals(action)) 
      {    
        data.remove(idx);
        ContextBacker ctx = getContext(); 
        BackEnd backEnd = ctx.getBackEnd();
     
        if (!backEnd.deleteSession(ab.getSessid()))
        {
          newAction = "action-ko"; 
        }  
        System.err.println("DELETE " + idx + " " + data);
      } 
    }      
    catch (Exception x)  
    {
      System.err.println("SET-ACTION ERROR " + x);
      ContextBacker ctx = getContext();
      ctx.setExecutionError(x);
      return null; 
    }
    
    return newAction;
  }


  
  ContextBacker getContext()
  {
    // Looks up the managed bean named contextBacker through the Faces variable resolver on first
    // use, then reuses it.
    if (context == null)
    {
      FacesContext fContext = FacesContext.getCurrentInstance();
      context = (ContextBacker)fContext.getApplication().getVariableResolver().resolveVariable(fContext, "contextBacker");
    }
    
    return context;    
  }
  
  
  boolean contains(String id)
  {
    int sz = data.size();
    for (int i = 0; i < sz; i++)
    {
      ActivityBacker cur = (ActivityBacker)data.get(i);
      // Compares each row with the given id string through ActivityBacker.equals; returns false
      // when data is empty.
      if (cur.equals(id)) return true;
    }
    
    return false;
  }
}

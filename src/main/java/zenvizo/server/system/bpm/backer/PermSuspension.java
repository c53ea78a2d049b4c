/*
 * Serializable bean describing one suspension: when it started, when it ends, and a comment. Its
 * timestamps are offered as display text, using a localized message when there is no automatic
 * end.
 */
package zenvizo.server.system.bpm.backer;

import java.io.Serializable;

import javax.faces.context.FacesContext;

public class PermSuspension implements Serializable
{
  long time;
  long unsuspend;
  String comment;

  public void setUnsuspend(long val)
  {
    unsuspend=val;
  }

  public long getUnsuspend()
  {
    return unsuspend;
  }

  public String getUnsuspendString()
  {
    // Both Long.MAX_VALUE and 0 mean no end date. Either one yields the unsuspendManually bundle
    // message, which needs a current FacesContext with a view root.
    if ((unsuspend!=Long.MAX_VALUE)&&(unsuspend!=0))
      return ActivityBacker.dateToString(unsuspend);
    FacesContext fc=FacesContext.getCurrentInstance();
    return Utils.getMessageResourceString(fc.getApplication().getMessageBundle(),"unsuspendManually",fc.getViewRoot().getLocale());
  }

  public void setComment(String val)
  {
    comment=val;
  }

  public String getComment()
  {
    return comment;
  }

  public void setTime(long val)
  {
    time=val;
  }

  public long getTime()
  {
    return time;
  }

  public String getTimeString()
  {
    return ActivityBacker.dateToString(time);
  }
}

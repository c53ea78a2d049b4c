/*
 * Serializable bean holding one delegation record: to whom and by whom it was delegated, when,
 * until when, and a comment. Both timestamps are also offered as text through
 * ActivityBacker.dateToString.
 */
package zenvizo.server.system.bpm.backer;

import java.io.Serializable;

public class PermDelegation implements Serializable
{
  long expires;
  String to;
  String by;
  long time;
  String comment;

  public void setExpires(long val)
  {
    expires=val;
  }

  public long getExpires()
  {
    return expires;
  }

  public String getExpiresString()
  {
    // Long.MAX_VALUE marks a delegation with no expiry, which is shown as the fixed word Permanent
    // instead of a date.
    if (expires==Long.MAX_VALUE) return "Permanent";
    return ActivityBacker.dateToString(expires);
  }

  public void setTo(String val)
  {
    to=val;
  }

  public String getTo()
  {
    return to;
  }

  public void setBy(String val)
  {
    by=val;
  }

  public String getBy()
  {
    return by;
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

  public void setComment(String val)
  {
    comment=val;
  }

  public String getComment()
  {
    return comment;
  }
}

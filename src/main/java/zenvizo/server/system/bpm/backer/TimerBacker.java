/*
 * Wraps a TimedActivity for an edit form. The constructor copies its state into display strings
 * and dates. Setters raise a flag only when a value really changes, and getUpdateTimedActivity
 * writes back just the flagged changes. For a started or ended timer, the end date is the editable
 * part, applied as a prolongation. Otherwise the period, split into day, hour, minute and second
 * strings, and the until date can be changed.
 */
package zenvizo.server.system.bpm.backer;

import java.io.Serializable;
import java.util.Date;

import javax.faces.context.FacesContext;

import zenvizo.process.TimedActivity;

public class TimerBacker implements Serializable
{
  TimedActivity timedActivity;
  String description;
  String startTime;
  String endTime;
  Date until;
  Date end;
  String forDay="0";
  String forHour="0";
  String forMinute="0";
  String forSecond="0";
  boolean untilSet;
  boolean endSet;
  boolean periodSet;
  /**
   * Set only through setPeriod, which takes the period as one millisecond value instead of the
   * four split fields.
   */
  boolean lonePeriodSet;
  long period;

  public TimerBacker(TimedActivity ta)
  {
    description=ta.getDescription();

    timedActivity=ta;

    // States 1 and 2: timer started, and timer ended
    if (ta.getState()==TimedActivity.STARTED || ta.getState()==TimedActivity.ENDED)
    {
      // endTime stays null unless the timer has ended; getState relies on that to tell active from
      // ended.
      startTime=ActivityBacker.dateToString(ta.getStartTime());
      if (ta.getState()==TimedActivity.ENDED) endTime=ActivityBacker.dateToString(ta.getEndTime());
      end=new Date(ta.getEnd());
    }
    else
    {
      // A period of zero or less leaves the split fields at their "0" defaults and period at 0.
      if (ta.getPeriod()>0)
      {
        long time=ta.getPeriod();
        // Example: 90061000 ms gives seconds 90061 % 60 = 1, minutes 1501 % 60 = 1, hours 25 % 24
        // = 1, and days 25 / 24 = 1.
        int seconds=(int)((time/1000)%60);
        forSecond=Integer.toString(seconds);
        int minutes=(int)((time/(60*1000))%60);
        forMinute=Integer.toString(minutes);
        int hours=(int)((time/(60*60*1000))%24);
        forHour=Integer.toString(hours);
        int days=(int)((time/(60*60*1000))/24);
        forDay=Integer.toString(days);

        period=ta.getPeriod();
      }
        
      // until is wrapped even when getUntil returns 0, which gives a Date at the epoch.
      until=new Date(ta.getUntil());
    }
  }

  public String getDescription()
  {
    return description;
  }

  public String getStartTime()
  {
    return startTime;
  }

  public String getEndTime()
  {
    return endTime;
  }

  public Date getUntil()
  {
    return until;
  }

  public void setUntil(Date val)
  {
    System.err.println("SET-UNTIL old "+until+" new "+val);
    // Ignore dates in the past
    if ((val!=null) && (val.getTime()>System.currentTimeMillis()))
    {
      // A null or past date leaves both until and untilSet unchanged, so it is never written back.
      until=val;
      untilSet=true;
    }
  }

  public long getPeriod()
  {
    return period;
  }

  public void setPeriod(long period)
  {
    // Only a different value counts as a change, so a form posting back the same period changes
    // nothing.
    if (this.period!=period)
      lonePeriodSet=true;
    this.period=period;
  }

  public void setForDay(String val)
  {
    // Comparison is by string, so posting "00" where "0" was held still counts as a change.
    if (!forDay.equals(val))
      periodSet=true;
    forDay=val;
  }

  public String getForDay()
  {
    return forDay;
  }

  public void setForHour(String val)
  {
    if (!forHour.equals(val))
      periodSet=true;
    forHour=val;
  }

  public String getForHour()
  {
    return forHour;
  }

  public void setForMinute(String val)
  {
    if (!forMinute.equals(val))
      periodSet=true;
    forMinute=val;
  }

  public String getForMinute()
  {
    return forMinute;
  }

  public void setForSecond(String val)
  {
    if (!forSecond.equals(val))
      periodSet=true;
    forSecond=val;
  }

  public String getForSecond()
  {
    return forSecond;
  }

  public Date getEnd()
  {
    System.err.println("TIMER END "+description+" "+end);
    return end;
  }

  public void setEnd(Date val)
  {
    // endSet is raised only when the submitted date differs from the current end.
    if (!end.equals(val))
    {
      end=val;
      endSet=true;
    }
  }

  public String getState()
  {
    String stateName="timerInactive";
    FacesContext fc=FacesContext.getCurrentInstance();
    // No start time gives timerInactive, a start time without an end gives timerActive, and both
    // give timerEnded. The key is then localized.
    if (startTime!=null)
      if (endTime!=null)
        stateName="timerEnded";
      else
        stateName="timerActive";
    return Utils.getMessageResourceString(fc.getApplication().getMessageBundle(),stateName,fc.getViewRoot().getLocale());
  }

  public int getTimedActivityState()
  {
    return timedActivity.getState();
  }

  public TimedActivity getUpdateTimedActivity()
  {
    // An end change takes precedence, and the other edits are ignored. prolong receives the
    // difference, e.g. moving the end one hour later passes 3600000.
    if (endSet) 
      timedActivity.prolong(end.getTime()-timedActivity.getEnd());
    else
    {
      long periodTime=0;
      long untilTime=0;
      if (periodSet)
      {
        // The long literals keep each product in long arithmetic; in int, 25 days (2160000000 ms)
        // would overflow. parseInt throws NumberFormatException on non-numeric text.
        periodTime+=Integer.parseInt(forDay)*24L*60*60*1000;
        periodTime+=Integer.parseInt(forHour)*60L*60*1000;
        periodTime+=Integer.parseInt(forMinute)*60L*1000;
        periodTime+=Integer.parseInt(forSecond)*1000L;
        timedActivity.setPeriod(periodTime);
      }
      // This runs after the split fields, so when both were changed the single period value wins.
      if (lonePeriodSet)
      {
        timedActivity.setPeriod(period);
      }

      if (untilSet)
      {
        timedActivity.setUntil(until.getTime());
      }
    }
    return timedActivity;
  }

  public boolean isUpdated()
  {
    // lonePeriodSet is not included, so a change made only through setPeriod is not reported here.
    return endSet | periodSet | untilSet;
  }

  public String toString()
  {
    return description+" end "+end+" endSet "+endSet+" periodSet "+periodSet+" untilSet "+untilSet+" lonePeriodSet "+lonePeriodSet;
  }
}

/*
 * Models one activity instance of a workflow process for JSF pages. Setters fill it, and the
 * getters format dates, durations, state names and shortened descriptions for display. Date
 * setters store both the raw milliseconds and a string that dateToString formats at set time in
 * the view locale. activityName, userFormsDir, form and helpForm are computed on first get and
 * then cached, so process, activity and branch should be set before those getters run. Instances
 * compare equal by activity id and session id, and also match strings of the form "<activityId>
 * <sessid>".
 */
package zenvizo.server.system.bpm.backer;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.faces.context.FacesContext;

public class ActivityBacker 
     implements Serializable {

  /**
   * These formats are shared, so every use is inside a synchronized block; kk prints hours 01 to
   * 24, so midnight shows as 24.
   */
  static SimpleDateFormat formatUs = new SimpleDateFormat("kk:mm:ss yyyy/MM/dd");
  static SimpleDateFormat formatFr = new SimpleDateFormat("kk:mm:ss dd/MM/yyyy");

  boolean           reserved;
  boolean           suspended;

  String          activity;
  String  activityName;
  int           sequence;
  String        process;
  String        processDescription;
  int           processVersion;
  String        branch;
  String        sessid;
  boolean       startable;

  long          receivedTime;
  String        received;
  String        startedBy;
  long          startTime;
  String        started;
  long          dueTime;
  /**
   * "-" until setDue runs; modified below starts the same way.
   */
  String        due = "-";
  long          modifiedTime;
  String        modified = "-";
  long          durationTime;
  String        duration;
  long          endTime;
  String        ended;
  int           id;
  int           running;
  String        description;
  String        form = null;        // The path to an internal user defined jsp form (if any)
  String        helpForm = null;    // The path to an internal user defined jsp help form (if any)
  String        delegatedBy;
  String        user;

  String        permissions;
  String        activityId;
  AttachmentBacker [] attachment;

  String        state;
  String        userFormsDir;

  boolean       autoNext;
  boolean       initiator;

  PermDelegation delegation;
  PermSuspension suspension;

  transient int hcode = 0;


  public ActivityBacker() {
  }
  public void setReserved(boolean val) {
    reserved = val;
  }
  public boolean getReserved() {
    return reserved;
  }
  public void setSuspended(boolean val) {
    suspended = val;
  }
  public boolean getSuspended() {
    return suspended;
  }

  public void setAttachment( AttachmentBacker [] val) {
    attachment = val;
  }
  public AttachmentBacker [] getAttachment() {
    return attachment;
  }
  /** Used to set the attachment menu active */
  public boolean getAttachmentsPresent() {
    // True as soon as any attachment has a positive modified time; a null array or all-zero times
    // give false.
    if (attachment != null) {
     for ( int i = 0; i < attachment.length; i++) {
       if (attachment[i].getModifiedTime() > 0) {
         return true;
       }
     }
    }
    return false;
  }

  /** List of mandatory attachments empty for this activity */
  public List getEmptyMandatoryAtt() {
    // Collects attachments flagged mandatory that still have no file; returns an empty list, not
    // null, when there is no array.
    ArrayList list = new ArrayList();
    if (attachment != null) {
     for ( int i = 0; i < attachment.length; i++) {
       if (attachment[i].getMandatory() && attachment[i].getFile() == null) {
         list.add(attachment[i]);
       }
     }
    }
    return list;
  }


  public void setActivity(String val) {
    activity = val;
  }
  public String getActivity() {
    return activity;
  }
  public String getActivityName() {
    // Built once as the activity, a space and the branch, e.g. "Review north", or just the
    // activity when the branch is null or empty; later changes to either are not reflected.
    if (activityName == null) {
      if (branch == null || branch.length() == 0) { 
        activityName = activity;
      } else {
        StringBuilder sb = new StringBuilder(activity);
        sb.append(' ').append(branch);
        activityName = sb.toString();
      }
    }
    return activityName;
  }
  public void setSequence(int val) {
    sequence = val;
  }
  public int getSequence() {
    return sequence;
  }
  public void setProcess(String val) {
    process = val;
  }
  public String getProcess() {
    return process;
  }
  public void setProcessVersion(int val) {
    processVersion = val;
  }
  public int getProcessVersion() {
    return processVersion;
  }
  public void setBranch(String val) {
    branch = val;
  }
  public String getBranch() {
    return branch;
  }
  public void setSessid(String val) {
    sessid = val;
  }
  public String getSessid() {
    return sessid;
  }
  public String getSession() {
    // Needs a session id of at least 12 characters and returns its first 12.
    return sessid.substring(0, 12);
  }
  public void setStartedBy(String val) {
    startedBy = val;
  }
  public String getStartedBy() {
    return startedBy;
  }
  public void setReceived(long val) {
    received = dateToString(val);
    receivedTime = val;
  }
  public String getReceived() {
    return received;
  }
  public long getReceivedTime() {
    return receivedTime;
  }
  public void setDue(long val) {
    // 0 for no specified due date. Show dash
    due = dateToString(val);
    dueTime = val;
  }
  public String getDue() {
    return due;
  }
  public long getDueTime() {
    return dueTime;
  }
  public void setStarted(long val) {
    started = dateToString(val);
    startTime = val;
  }
  public String getStarted() {
    return started;
  }
  public long getStartTime() {
    return startTime;
  }
  public boolean isExpired() {
    // "E" is the same state code that getState renders as expired.
    if ("E".equals(state)) {
      return true;
    }
    return false;
  }
  public void setModified(long val) {
    modified = dateToString(val);
    modifiedTime = val;
  }
  public String getModified() {
    return modified;
  }
  public long getModifiedTime() {
    return modifiedTime;
  }
  public String getDuration() {
    // Until an end time is set, the duration runs to the current clock, so the value grows between
    // calls; e.g. a start 90061000 ms before now gives "1 01:01:01".
    if (endTime > 0) {
      return timeToString(endTime - startTime);
    } else {
      return timeToString(System.currentTimeMillis() - startTime);
    }
  }
  public long getDurationTime() {
    if (endTime > 0) {
      return endTime - startTime;
    } else {
      return System.currentTimeMillis() - startTime;
    }
  }
  public void setEnded(long val) {
    ended = dateToString(val);
    System.err.println("SET ENDED "+activity+":"+ended);
    endTime = val;
  }
  public String getEnded() {
    System.err.println("ENDED "+activity+":"+ended);
    // Also "-" when setEnded was never called, since ended is then null.
    if (ended == null) {
      return "-";
    }
    return ended;
  }
  public long getEndTime() {
    return endTime;
  }

  public void setSuspension(PermSuspension val) {
    suspension = val;
  }
  public PermSuspension getSuspension() {
    return suspension;
  }

  public int getRunning() {
    return running;
  }
  public void setDescription(String val) {
    description = val;
  }
  public String getDescription() {
    // Falls back to the activity name when no description was set.
    if (description != null) {
      return description;
    } 
    return activity;
  }
  /** Description column is of limited size,
    * shorten the description for better display. 
    */
  public String getShortDescription() {
    // Column width comes from the historyDescrColumnSize message; 64 is used when it is missing or
    // not a number. The text is first cut just after the last period at or before the width, and
    // only when no period qualifies is it cut at a word boundary.
    String descr = getDescription();
    FacesContext fc = FacesContext.getCurrentInstance();
    String slen = Utils.getMessageResourceString(fc.getApplication().getMessageBundle(), "historyDescrColumnSize", fc.getViewRoot().getLocale());
    int descColSize = 64;
    try {
      descColSize = Integer.parseInt(slen);
    } catch (Exception x) {descColSize = 64;}

    boolean shortened = false;
    // Example with width 10: in "Abc. defghijklmnop" index 10 holds 'i' and the last period at or
    // before it is at 3, so the result is "Abc.". A period at index 0 is ignored because the
    // search requires a position above 0.
    if (descr.length() > descColSize) {
      if (descr.charAt(descColSize) == '.') {    // Keep it
        descr = descr.substring(0, descColSize+1);
        shortened = true;
      } else {
        int space = descr.lastIndexOf('.', descColSize);
        if (space > 0) {
          descr = descr.substring(0, space+1);
          shortened = true;
        }
      }
    }
    // Second pass, e.g. width 10 and "abcdef ghijklmnop": there is no period, and the last space
    // at or before index 10 is at 6, giving "abcdef". With no space the text is cut to width plus
    // one characters, and a space exactly at the width is kept as the last character.
    if (descr.length() > descColSize && !shortened) {
      if (descr.charAt(descColSize) == ' ') {    // Keep it
        descr = descr.substring(0, descColSize+1);
      } else {
        int space = descr.lastIndexOf(' ', descColSize);
        if (space > 0) {
          descr = descr.substring(0, space);
        } else {
          descr = descr.substring(0, descColSize+1);
        }
      }
    }
    return descr;
  }
  public void setProcessDescription(String val) {
    processDescription = val;
  }
  public String getProcessDescription() {
    // Falls back to the process name.
    if (processDescription != null) {
      return processDescription;
    } else {
      return process;
    }
  }
  /** ProcessDescription column is of limited size,
    * shorten the description for better display. 
    */
  public String getShortProcessDescription() {
    // Same shortening as getShortDescription, but the width comes from the startDescrColumnSize
    // message.
    String descr = getProcessDescription();
    FacesContext fc = FacesContext.getCurrentInstance();
    String slen = Utils.getMessageResourceString(fc.getApplication().getMessageBundle(), "startDescrColumnSize", fc.getViewRoot().getLocale());
    int descColSize = 64;
    try {
      descColSize = Integer.parseInt(slen);
    } catch (Exception x) {descColSize = 64;}

    boolean shortened = false;
    if (descr.length() > descColSize) {
      if (descr.charAt(descColSize) == '.') {    // Keep it
        descr = descr.substring(0, descColSize+1);
        shortened = true;
      } else {
        int space = descr.lastIndexOf('.', descColSize);
        if (space > 0) {
          descr = descr.substring(0, space+1);
          shortened = true;
        }
      }
    }
    if (descr.length() > descColSize && !shortened) {
      if (descr.charAt(descColSize) == ' ') {    // Keep it
        descr = descr.substring(0, descColSize+1);
      } else {
        int space = descr.lastIndexOf(' ', descColSize);
        if (space > 0) {
          descr = descr.substring(0, space);
        } else {
          descr = descr.substring(0, descColSize+1);
        }
      }
    }
    return descr;
  }

  public void setActivityId(String val) {
    activityId = val;
  }
  public String getActivityId() {
    return activityId;
  }

  // This is a User-defined external jsp form
  public void setForm(String val) {
    form = val;
  }
  /**
   * When no form was set, looks for execute.jsp in the user forms directory. If it exists, returns
   * its path relative to zenvizo.base. For example, base "/opt/jb" gives
   * "apps/p/bpm-work/a/execute.jsp". If missing, form stays null and the file check repeats on
   * every call. A value given to setForm is returned unchecked.
   */
  public String getForm() {
    if (form == null) {
      form = getUserFormsDir()+"execute.jsp";
      if (!new File(form).exists()) { 
        form = null;
      } else {
        // Skips the base path plus the separator that follows it. Requires the "zenvizo.base"
        // system property.
        int i = System.getProperty("zenvizo.base").length()+1;
        form = form.substring(i);
      }
    }
    return form;
  }
  // This is a User-defined external jsp form
  public void setHelpForm(String val) {
    helpForm = val;
  }
  /**
   * Same lookup as getForm, for help.jsp in the same directory.
   */
  public String getHelpForm() {
    if (helpForm == null) {
      helpForm = getUserFormsDir()+"help.jsp";
      if (!new File(helpForm).exists()) { 
        helpForm = null;
      } else {
        int i = System.getProperty("zenvizo.base").length()+1;
        helpForm = helpForm.substring(i);
      }
    }
    return helpForm;
  }

  public void setStartable(boolean how) {
    startable = how;
  }
  public boolean getStartable() {
    return startable;
  }
  public boolean isDelegable() {
    // Permission letters: 'D' allows delegation, and 'M' governs both abort and suspend;
    // permissions must be set before these are called.
    return permissions.indexOf('D') >= 0;
  }
  public boolean isAbortable() {
    return permissions.indexOf('M') >= 0;
  }
  public boolean isSuspendable() {
    return permissions.indexOf('M') >= 0;
  }
  public boolean isShareable() {
    return true;
  }
  public void setDelegatedBy(String val) {
    delegatedBy = val;
  }
  public String getDelegatedBy() {
    if (delegatedBy != null) {
      return delegatedBy;
    }
    return "-";
  }
  /**
   * Counts attachments with the mandatory flag; 0 when there is no array.
   */
  public int getMandatoryAttachmentsNumber() {
    if (attachment == null) {
      return 0;
    }
    int count = 0;
    for (int i = 0; i < attachment.length; i++) {
      if (attachment[i].getMandatory()) {
        count++;
      }
    }
    return count;
  }
  public boolean getAreAttachmentsAllowed() {
    // True when at least one attachment is optional; false for a null array or an all-mandatory
    // one.
    if (attachment == null) {
      return false;
    }
    int count = 0;
    for (int i = 0; i < attachment.length; i++) {
      if (!attachment[i].getMandatory()) {
        return true;
      }
    }
    return false;
  }
  public void setState(String val) {
    state = val;
  }
  public String getState() {
    // State codes take precedence over the end time: "A", "E" and "O" map to aborted, expired and
    // failed. Otherwise a positive end time means processed, and anything else means running. The
    // chosen key is then resolved in the view locale.
    FacesContext fc = FacesContext.getCurrentInstance();
    String stateName = "detailStateRunning";
    if ("A".equals(state)) {
      stateName = "detailStateAborted";
    } else if ("E".equals(state)) {
      stateName = "detailStateExpired";
    } else if ("O".equals(state)) {
      stateName = "detailStateFailed";
    } else if (endTime > 0) {
      stateName = "detailStateProcessed";
    }
    return Utils.getMessageResourceString(fc.getApplication().getMessageBundle(), stateName, fc.getViewRoot().getLocale());
  }
  public boolean isAborted() {
    return "A".equals(state);
  }
  public boolean isFailed() {
    return "O".equals(state);
  }

  /** Format a date according to the view locale, "-" when not set */
  static String dateToString(long val) {
    // Zero or negative times print as "-".
    if (val <= 0) { 
      return "-";
    }
    FacesContext fc = FacesContext.getCurrentInstance();
    Locale loc = null;
    // Outside a JSF request, or without a view root, there is no locale and the year-first pattern
    // is used; only French ("fr") switches to day/month/year.
    if (fc!= null && fc.getViewRoot() != null) {
      loc = fc.getViewRoot().getLocale();
    }
    if (loc != null && "fr".equals(loc.getLanguage())) {
      synchronized (formatFr) {
        return formatFr.format(new Date(val));
      }
    } 
    synchronized (formatUs) {
      return formatUs.format(new Date(val));
    }
  }

  /** Format a duration as [days ]hh:mm:ss */
  static String timeToString(long time) {
    // Fields come from integer division, e.g. 90061000 ms gives 1 day, 1 hour, 1 minute and 1
    // second and prints "1 01:01:01". Milliseconds are dropped, and days appear only when above
    // zero.
    int milliseconds = (int)(time % 1000);
    int seconds = (int)((time / 1000) % 60);
    int minutes = (int)((time / 60000) % 60);
    int hours   = (int)((time / 3600000) % 24);
    int days   = (int)((time / 3600000) / 24);
    String secondsStr = (seconds < 10 ? "0" : "") + seconds;
    String minutesStr = (minutes < 10 ? "0" : "") + minutes;
    String hoursStr   = (hours   < 10 ? "0" : "") + hours;
    String daysStr    = Integer.toString(days);
    if (days > 0) {
      return new String(days+" "+hoursStr+":"+minutesStr+":"+secondsStr);
    } else { 
      return new String(hoursStr+":"+minutesStr+":"+secondsStr);
    }
  }

  public void setId(int val) {
    id = val;
  }
  public String getId() {
    return Integer.toString(id);
  }
  public void setUser(String val) {
    user = val;
  }
  public String getUser() {
    return user;
  }

  public void setPermissions( String val) {
    permissions = val;
  }
  public String getPermissions() {
    return permissions;
  }

  public void setAutoNext(boolean val) {
    autoNext = val;
  }
  public boolean getAutoNext() {
    return autoNext;
  }

  public void setInitiator(boolean val) {
    initiator = val;
  }
  public boolean getInitiator() {
    return initiator;
  }

  /** Return user defined forms directory:
    * <zenvizo.base>/apps/<process>/bpm-work/<activity>[_<branch>]/
    */
  String getUserFormsDir() {
    // Built once from the zenvizo.base system property, e.g. base "/opt/jb", process p, activity a
    // and branch b give "/opt/jb/apps/p/bpm-work/a_b/"; later changes to process, activity or
    // branch keep the cached value.
    if (userFormsDir == null) {
      StringBuilder sb = new StringBuilder( System.getProperty("zenvizo.base"));
      sb.append(File.separatorChar).append("apps"); 
      sb.append(File.separatorChar).append(process);
      sb.append(File.separatorChar).append("bpm-work");
      sb.append(File.separatorChar).append(activity);
      if (branch != null  && branch.length() > 0) {
        sb.append('_').append(branch);
      }
      sb.append(File.separatorChar);
      userFormsDir = sb.toString();
    }
    return userFormsDir;
  }

  public void setDelegation(PermDelegation pd) {
    delegation = pd;
  }

  public PermDelegation getDelegation() {
    return delegation;
  }

  /**
   * Two backers are equal when their activity ids match and their session ids match or are both
   * null. Against a String, the string must equal "<activityId> <sessid>", e.g. "42 abc". The
   * activity id must be non-null for either comparison to run.
   */
  public boolean equals(Object o) {
    if (o == null) {
      return false;
    }
    if (o instanceof ActivityBacker) {
      ActivityBacker ao = (ActivityBacker)o;
      if (!getActivityId().equals(ao.getActivityId())) {
        return false;
      }
      return ao.getSessid() == null ? getSessid() == null : ao.getSessid().equals(getSessid());

    } else if (o instanceof String) {
      StringBuilder sb = new StringBuilder(getActivityId());
      sb.append(' ').append(getSessid());
      return sb.toString().equals(o);
    }
    return false;
  }

  public int hashCode() {
    // Uses the same two fields as the backer-to-backer equality, so equal backers hash alike; null
    // fields count as 0.
    String aid = getActivityId();
    String sid = getSessid();
    return 31 * (aid == null ? 0 : aid.hashCode()) + (sid == null ? 0 : sid.hashCode());
  }

  public String toString() {
    return "activity:"+activity+":"+getActivityId()+":"+getPermissions()+":Sess:"+getSessid();
  }

}

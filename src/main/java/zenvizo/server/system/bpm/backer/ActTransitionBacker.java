/*
 * Holds one entry of a workflow history and turns it into localized text for a JSF page. A
 * transition is an int code from 1 to 14, with 0 meaning undefined. The same index selects both
 * its one-letter symbol in transSymb and its message-key stem in trans, so the constants, that
 * string and the array must stay aligned. Setters only fill plain fields. getTimestamp,
 * getTransitionName and getDescription read the message bundle and view locale of the current
 * FacesContext, so they need an active JSF request.
 */
package zenvizo.server.system.bpm.backer;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

import javax.faces.context.FacesContext;

public class ActTransitionBacker
    implements Serializable {

  // Transitions
  public static final int  STARTED     = 1; 
  public static final int  SENT        = 2; 
  public static final int  PROCESSED   = 3; 
  public static final int  RESERVED    = 4; 
  public static final int  UNRESERVED  = 5;
  public static final int  SUSPENDED   = 6; 
  public static final int  UNSUSPENDED = 7; 
  public static final int  ABORTED     = 8;
  public static final int  ATTACHED    = 9;
  public static final int  EXPIRED     = 10;
  public static final int  ERROR       = 11;
  public static final int  COMPLETED   = 12; 
  public static final int  DELEGATED   = 13; 
  public static final int  MAIL_SENT   = 14; 
  /**
   * Position in this string is the transition code: index 0 is '-', and "P" sits at index 3, which
   * is PROCESSED. Its 15 characters match the 15 entries of trans.
   */
  public static final String transSymb = "-ITPRUSNAHXECDM";
  // The array order is crucial for NLS resource strings
  static final String[] trans = {
      "histUnknown",
      "histStarted",
      "histSent",
      "histProcessed",
      "histReserved",
      "histUnreserved",
      "histSuspended",
      "histUnsuspended",
      "histAborted",
      "histAttachment",
      "histExpired",
      "histError",
      "histCompleted",
      "histDelegated",
      "histMailed"
  };

  /**
   * Raw milliseconds given to setTimestamp; timestamp holds their formatted text once getTimestamp
   * has run.
   */
  long timestampTime;
  String timestamp;
  long timeout;
  int transition;
  String transitionName;
  /**
   * Default user name, also the fallback getDescription uses when user is null or empty.
   */
  String user = "bpm";
  String activity;
  String process;
  String sessid;
  String id;
  String value;
  String comment;

  public ActTransitionBacker() {
  }

  public void setTimestamp(long val) {
    timestampTime = val;
  }
  /** Return the fully formatted timestamp */
  public String getTimestamp() {
    System.err.println("HIST timestamp ["+timestamp+"]");
    // Formatted on the first call with the pattern from the histDateFormat message in the view
    // locale, then cached, so later calls return the same text.
    if (timestamp == null) {
      String formString = Utils.getMessageResourceString(getFacesContext().getApplication().getMessageBundle(), "histDateFormat", getFacesContext().getViewRoot().getLocale());
      SimpleDateFormat format = new SimpleDateFormat(formString);
      timestamp = format.format(new java.util.Date(timestampTime));
    }
    return timestamp;
  }
  /** Return the timestamp as a long */
  public long getTimestampTime() {
    return timestampTime;
  }
  public void setTimeout(long val) {
    timeout = val;
  }
  public long getTimeout() {
    return timeout;
  }
  /** Symbol/value pair */
  public void setTransition(String val) {
    // The symbol is looked up by its position in transSymb, so "P" gives 3; a symbol not in the
    // string gives -1, which getDescription reports as "UNKNOWN -1".
    setTransition(transSymb.indexOf(val));
  }
  /** Symbol/value pair */
  public void setTransition(int val) {
    transition = val;
  }
  public int getTransition() {
    return transition;
  }
  public String getTransitionSymbol() {
    // Inverse of setTransition(String): the code indexes transSymb, so it must lie between 0 and
    // 14.
    return Character.toString(transSymb.charAt(transition));
  }
  /** Return the fully formatted transition
  */
  public String getTransitionName() {
    System.err.println("HIST transName ["+transitionName+"] trans "+transition);
    // Resolved from the trans entry for the code on first call and cached afterwards.
    if (transitionName == null) {
      transitionName = Utils.getMessageResourceString(getFacesContext().getApplication().getMessageBundle(), trans[transition], getFacesContext().getViewRoot().getLocale());
    }
    return transitionName;
  }

  public void setUser(String val) {
    user = val;
  }
  public String getUser() {
    return user;
  }

  public void setActivity(String val) {
    activity = val;
  }
  public String getActivity() {
    return activity;
  }
  public void setProcess(String val) {
    process = val;
  }
  public String getProcess() {
    return process;
  }
  public void setValue(String val) {
    value = val;
  }
  public String getValue() {
    return value;
  }
  public void setComment(String val) {
    comment = val;
  }
  public String getComment() {
    return comment;
  }
  public void setSessid(String val) {
    sessid = val;
  }
  public String getSessid() {
    return sessid;
  }
  public void setActivityId(String val) {
    id = val;
  }
  public String getActivityId() {
    return id;
  }


  /** Header history description of the specified event
   * May be multiple strings for SENT event (one per token of the value)
   */
  public String[]  getDescription() {
    // Fills up to four message parameters according to the transition and formats the message
    // "<trans entry>Descr" in the view locale; the parameter order in each case must match the
    // placeholders of that message. Code 0 and codes above 14 return fixed text without a lookup.
    FacesContext fc = getFacesContext();
    // One slot. Only the SENT case replaces the array.
    String [] description = new String[1];
    String [] pars = new String[4];
    switch (transition) {
    case 0:      // UNDEFINED
      description[0]= "UNDEFINED";
      return description;
    case STARTED:
      pars[0] = process;
      pars[1] = user;
      description[0]= Utils.getMessageResourceString(fc.getApplication().getMessageBundle(), trans[transition]+"Descr", pars, fc.getViewRoot().getLocale());
      break;
    case SENT:
      pars[0] = activity;
      // Splits value on whitespace and yields one description per token, with that token as the
      // second parameter; e.g. value "ann bob" gives two strings. An empty value gives an empty
      // array, and value must not be null.
      StringTokenizer st = new StringTokenizer(value);
      description = new String[st.countTokens()];
      for (int i = 0; st.hasMoreTokens(); i++) {
        pars[1] = st.nextToken();
        description[i] = Utils.getMessageResourceString(fc.getApplication().getMessageBundle(), trans[transition]+"Descr", pars, fc.getViewRoot().getLocale());
      }
      break;
    case PROCESSED:
    case RESERVED:
    case UNRESERVED:
    case SUSPENDED:       // comment is suspension cause
    case UNSUSPENDED:     // ... without comment
    case ABORTED:         // comment is abort cause
    case ERROR:
    case DELEGATED:       // comment is reason
      pars[0] = activity;
      pars[1] = user;
      if (user == null || user.length() == 0) {
        pars[1] = "bpm";
      }
      // pars[2] defaults to value; SUSPENDED and ABORTED replace it with the comment, while
      // DELEGATED keeps value there and puts the comment in pars[3]. Null comments become empty
      // strings.
      pars[2] = value;
      switch (transition) {
      case SUSPENDED:
      case ABORTED:
        pars[2] = comment;
        if (pars[2] == null) {
          pars[2] = "";
        }
        break;
      case DELEGATED:
        pars[3] = comment;
        if (pars[3] == null) {
          pars[3] = "";
        }
        break;
      }
      description[0]= Utils.getMessageResourceString(fc.getApplication().getMessageBundle(), trans[transition]+"Descr", pars, fc.getViewRoot().getLocale());
      break;
    case ATTACHED:
    case MAIL_SENT:
      pars[0] = value;
      pars[1] = user;
      description[0]= Utils.getMessageResourceString(fc.getApplication().getMessageBundle(), trans[transition]+"Descr", pars, fc.getViewRoot().getLocale());
      break;
    case EXPIRED:
      // Only the activity is passed, as a single parameter rather than the array.
      description[0] = Utils.getMessageResourceString(fc.getApplication().getMessageBundle(), trans[transition]+"Descr", activity , fc.getViewRoot().getLocale());
      break;
    case COMPLETED:
      pars[0] = process;
      pars[1] = value;
      // A completed process with no value is described with "ok".
      if (pars[1] == null) {
        pars[1] = "ok";
      }
      description[0]= Utils.getMessageResourceString(fc.getApplication().getMessageBundle(), trans[transition]+"Descr", pars, fc.getViewRoot().getLocale());
      break;
    default:
      description[0]= "UNKNOWN "+transition;
      return description;
    }
    return description;
  }

  FacesContext getFacesContext() {
    return FacesContext.getCurrentInstance();
  }

}

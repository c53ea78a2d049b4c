/*
 * Holds a business process's name, the Description text and eight boolean flags, each with a
 * getter and setter. toString joins the name, the description and the flags from startable through
 * asynchronousInbound with tabs, and caches the result on first use.
 */
package zenvizo.server.deploy.runtime;

import zenvizo.server.deploy.Description;

/**
 * A business process with its name, description and a set of flags.
 */
public class BusinessProcess extends Description {
  
  private String name;
  /**
   * Flags default to false until set.
   */
  boolean startable;
  boolean userInteraction;
  boolean timerTriggered;
  boolean synchronous;
  boolean asynchronousJms;
  boolean asynchronousInbound;
  boolean bi;
  boolean alert;
  
  /** Cached result of toString(). */
  transient String stringValue;


  public void setName( String v ) {
    name = v;
  }

  public String getName( ) {
    return name;
  }

  public void setStartable( boolean v ) {
    startable = v;
  }

  public boolean getStartable( ) {
    return startable;
  }

  public void setUserInteraction( boolean v ) {
    userInteraction = v;
  }

  public boolean getUserInteraction( ) {
    return userInteraction;
  }

  public void setTimerTriggered( boolean v ) {
    timerTriggered = v;
  }
  public boolean getTimerTriggered( ) {
    return timerTriggered;
  }

  public void setSynchronous( boolean v ) {
    synchronous = v;
  }
  public boolean getSynchronous( ) {
    return synchronous;
  }

  public void setAsynchronousJms( boolean v ) {
    asynchronousJms = v;
  }
  public boolean getAsynchronousJms( ) {
    return asynchronousJms;
  }

  public void setAsynchronousInbound( boolean v ) {
    asynchronousInbound = v;
  }
  public boolean getAsynchronousInbound( ) {
    return asynchronousInbound;
  }

  public void setBi(boolean v) {
    bi = v;
  }
  public boolean getBi() {
    return bi;
  }

  public void setAlert(boolean v) {
    alert = v;
  }
  public boolean getAlert() {
    return alert;
  }
  
  /** Tab separated name, description and flags; built once and cached. */
  public String toString() {
    // Synchronized so that only one thread builds the cached value. No setter clears stringValue,
    // so the text reflects the fields as they were on the first call.
    synchronized (this) {
      if( stringValue == null ) {
        // String.valueOf turns a null name into the text null instead of failing.
        StringBuilder sb = new StringBuilder( String.valueOf( name ) );
        sb.append( '\t' ).append( getDescription() );
        String bool= null;
        if( startable ) {
          bool = "true";
        } else {
          bool = "false";
        }
        // Flags are appended in the order startable, userInteraction, timerTriggered, synchronous,
        // asynchronousJms, asynchronousInbound. For example, name p, description d and only
        // startable set give p, d, true and then five false values, all tab separated.
        sb.append('\t').append( bool );

        if( userInteraction ) {
          bool = "true";
        } else {
          bool = "false";
        }
        sb.append('\t').append( bool );

        if( timerTriggered ) {
          bool = "true";
        } else {
          bool = "false";
        }
        sb.append('\t').append( bool );

        if( synchronous ) {
          bool = "true";
        } else {
          bool = "false";
        }
        sb.append('\t').append( bool );

        if( asynchronousJms ) {
          bool = "true";
        } else {
          bool = "false";
        }
        sb.append('\t').append( bool );

        if( asynchronousInbound ) {
          bool = "true";
        } else {
          bool = "false";
        }
        sb.append('\t').append( bool );

        // Stored so that later calls skip the rebuild.
        stringValue = sb.toString();
      }
    }
    return stringValue;
  }
}

/*
 * Holds the mail store and transport protocols, the sender and the host, and renders them as one
 * "|"-separated string cached in a transient field. Each setter clears that cache before it
 * assigns. The protocol setters store null when given null, while setMailFrom and setMailHost
 * reject null with IllegalArgumentException and keep their old value.
 */
package zenvizo.server.deploy.runtime;

import java.io.Serializable;

public class MailConfig implements Serializable {
  static final long serialVersionUID = -5569731097806777058L;
  String mailStoreProtocol;
  String mailTransportProtocol;
  String mailFrom;
  String mailHost;

  /**
   * Cache for toString; null means it must be rebuilt.
   */
  public transient String stringValue;

  public void setMailStoreProtocol (String newMailStoreProtocol) {
    // The cache is cleared first, so it is reset even when a later setter throws.
    stringValue = null;
    try {
      mailStoreProtocol = new String (newMailStoreProtocol);
    } catch (NullPointerException x) {
      mailStoreProtocol = null;
    }
  }

  public String getMailStoreProtocol () {
    return mailStoreProtocol;
  }

  public void setMailTransportProtocol (String newMailTransportProtocol) {
    stringValue = null;
    try {
      mailTransportProtocol = new String (newMailTransportProtocol);
    } catch (NullPointerException x) {
      mailTransportProtocol = null;
    }
  }

  public String getMailTransportProtocol () {
    return mailTransportProtocol;
  }

  public void setMailFrom (String newMailFrom) {
    stringValue = null;
    try {
      mailFrom = new String (newMailFrom);
    } catch (NullPointerException x) {
      // Keep mailFrom
      throw new IllegalArgumentException ("MailFrom is mandatory !");
    }
  }

  public String getMailFrom () {
    return mailFrom;
  }

  public void setMailHost (String newMailHost) {
    stringValue = null;
    try {
      mailHost = new String (newMailHost);
    } catch (NullPointerException x) {
      // Keep mailHost
      x.printStackTrace();
      throw new IllegalArgumentException ("MailHost is mandatory !");
    }
  }

  public String getMailHost () {
    return mailHost;
  }

  public String toString () {
    // Computed once and kept in a transient field. The setters reset it.
    if (stringValue == null) {
      stringValue = getStringValue ();
    }
    return stringValue;
  }

  /**
   * Rebuilds the string on every call and never touches the cache.
   */
  public String getStringValue () {
    // Null fields become empty segments, so there are always three separators. Example: "imap",
    // null, "sender", "relay" gives "imap||sender|relay".
    StringBuffer sb = new StringBuffer ();
    if (mailStoreProtocol != null) {
      sb.append (mailStoreProtocol);
    }
    sb.append ('|');
    if (mailTransportProtocol != null) {
      sb.append (mailTransportProtocol);
    }
    sb.append ('|');
    if (mailFrom != null) {
      sb.append (mailFrom);
    }
    sb.append ('|');
    if (mailHost != null) {
      sb.append (mailHost);
    }
    return sb.toString ();
  }
}

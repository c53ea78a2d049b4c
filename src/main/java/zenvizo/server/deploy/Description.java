package zenvizo.server.deploy;

import java.io.Serializable;

/**
 * Standard deployment descriptor root (common for all deployment descriptors)
 */
public class Description implements Serializable
{
  static final long serialVersionUID = -4912591066825928479L;
  String description;
  /**
   * Transient, so it is 0 after deserialization until getTimestamp fills it.
   */
  public transient long timestamp;

  public void setDescription (String value)
  {
    try {
      description = new String (value); }
    catch (NullPointerException ex) {}
  }

  public String getDescription ()
  {
    return description;
  }

  public void setTimestamp (long value)
  {
    timestamp = value;
  }

  /**
   * @return last timestamp modification
   */
  public synchronized long getTimestamp ()
  {
    // The first read stamps the current time. The lock ensures concurrent first readers get one
    // value.
    if (timestamp == 0L)
      timestamp = System.currentTimeMillis ();
    return timestamp;
  }

  /**
   * copies this deployment descriptor container info to the target container
   * @param target target deployment descriptor
   */
  public void copyDescription (Description target)
  {
    if (description != null)
      target.setDescription (new String (description));
    // The raw field is copied, so a 0 stays 0 and the target stamps its own time on first read.
    target.setTimestamp (timestamp);
  }
}

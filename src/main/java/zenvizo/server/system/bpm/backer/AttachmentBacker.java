/*
 * Describes one attachment slot of an activity: its name, stored file, size, modified time, and
 * whether it is mandatory or read-only. ActivityBacker reads the mandatory flag, the file and the
 * modified time to decide which attachments are present or still missing. The owning activity and
 * the upload stream are transient, so a serialized copy comes back with both null.
 */
package zenvizo.server.system.bpm.backer;

import java.io.InputStream;
import java.io.Serializable;

public class AttachmentBacker
  implements Serializable {

  transient ActivityBacker activity;

  boolean     mandatory;
  boolean     readOnly;
  String      name;
  String      file;
  String      type;
  long        size;
  String      description;
  String      comment;
  long        modifiedTime;
  String      modified;
  String      user;

  transient InputStream input;

  public AttachmentBacker() {
  }

  public void setName(String val) {
    name = val;
  }
  public String getName() {
    return name;
  }
  public void setFile(String val) {
    file = val;
  }
  public String getFile() {
    return file;
  }
  public void setType(String val) {
    type = val;
  }
  public String getType() {
    return type;
  }
  public void setSize(long val) {
    size = val;
  }
  public long getSize() {
    return size;
  }
  public void setDescription(String val) {
    description = val;
  }
  public String getDescription() {
    // Falls back to the attachment name.
    if (description != null) {
      return description;
    }
    return name;
  }
  public void setComment(String val) {
    comment = val;
  }
  public String getComment() {
    return comment;
  }
  public void setModified(long val) {
    // Formatted with ActivityBacker.dateToString, so 0 shows "-" and a French view locale gets
    // day/month/year.
    modified = ActivityBacker.dateToString(val);
    modifiedTime = val;
  }
  public String getModified() {
    return modified;
  }
  public long getModifiedTime() {
    return modifiedTime;
  }
  public void setMandatory(boolean how) {
    mandatory = how;
  }
  public boolean getMandatory() {
    return mandatory;
  }
  public void setReadOnly(boolean val) {
    readOnly = val;
  }
  public boolean getReadOnly() {
    return readOnly;
  }
  public boolean isViewable() {
    return true;
  }
  public void setUser(String val) {
    user = val;
  }
  public String getUser() {
    return user;
  }
  public void setActivity(ActivityBacker ab) {
    activity = ab;
  }
  public ActivityBacker getActivity() {
    return activity;
  }
  public void setInputStream(InputStream in) {
    input = in;
  }
  public InputStream getInputStream() {
    return input;
  }

}

/*
 * Groups the session, entity and message-driven beans of an EJB deployment descriptor in three
 * arrays, each replaced whole through its setter. clone produces a deep copy that descriptor
 * copies can hold independently.
 */
package zenvizo.server.deploy;

import java.io.Serializable;

/**
 * Enterprise beans in EJB deployment descriptor
 */
public class EnterpriseBeans implements Serializable
{
  static final long serialVersionUID = 7753853588248162695L;
  Session[] session;
  Entity[] entity;
  MessageDriven[] messageDriven;

  public void setSession (Session[] sess)
  {
    // The array is stored as given, not copied, so later changes through the caller's reference
    // show here.
    session = sess;
  }
  
  public Session[] getSession ()
  {
    return session;
  }
  
  public void setEntity (Entity[] ent)
  {
    entity = ent;
  }
  
  public Entity[] getEntity ()
  {
    return entity;
  }
  
  public void setMessageDriven (MessageDriven[] md)
  {
    messageDriven = md;
  }
  
  public MessageDriven[] getMessageDriven ()
  {
    return messageDriven;
  }

  @Override
  public Object clone ()
  {
    // Each array is copied element by element with every bean cloned; lengths and null slots are
    // kept, and an array that is null here stays null in the copy.
    EnterpriseBeans eb = new EnterpriseBeans ();
    if (session != null) {
      int n = session.length;
      Session[] obj = new Session[n];
      for (int i = 0; i < n; i++) {
        if (session[i] != null)
          obj[i] = (Session) session[i].clone ();
        else
          obj[i] = null;
      }
      eb.setSession (obj);
    }
    if (entity != null) {
      int n = entity.length;
      Entity[] obj = new Entity[n];
      for (int i = 0; i < n; i++) {
        if (entity[i] != null)
          obj[i] = (Entity) entity[i].clone ();
        else
          obj[i] = null;
      }
      eb.setEntity (obj);
    }
    if (messageDriven != null) {
      int n = messageDriven.length;
      MessageDriven[] obj = new MessageDriven[n];
      for (int i = 0; i < n; i++) {
        if (messageDriven[i] != null)
          obj[i] = (MessageDriven) messageDriven[i].clone ();
        else
          obj[i] = null;
      }
      eb.setMessageDriven (obj);
    }
    return eb;
  }
}

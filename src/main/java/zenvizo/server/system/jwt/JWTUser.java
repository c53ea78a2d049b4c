/*
 * Holds one user account as a serializable value object. The constructor and the name, password
 * and privilege setters reject bad input with IllegalArgumentException, but setDate accepts
 * anything. The two list setters store shallow copies, while the getters hand out the stored lists
 * themselves. clone builds the copy through the validating constructor and setters, so the copy
 * gets its own lists but shares their elements. toString renders every field but shows the
 * password only as its length.
 */
package zenvizo.server.system.jwt;

import java.io.Serializable;
import java.util.ArrayList;

/** User account used by the user management.
  * Holds the name, the password, a privilege level (0 to 3),
  * the connections and the default user preferences.
  * The privilege is not checked against the default user preferences.
  */

public class JWTUser implements Serializable {
   String name;
   String password;
   int privilege=0;
   ArrayList connections;
   ArrayList defaultUserPref;
   /**
    * Set by the constructor to the creation time in milliseconds, as a decimal string; setDate can
    * later replace it with any string, including null.
    */
   String date;
   
   public JWTUser() {
      // An anonymous account: empty password and the lowest privilege, 0.
      this("anonymous","",0);
   }
   public JWTUser(String user, String pass, int p) {
      if (user==null) throw new IllegalArgumentException("Name is mandatory");
      // Copies into a distinct String object, so the field never has the same identity as the
      // caller's argument.
      name = new String(user);
      if (pass==null) throw new IllegalArgumentException("Password is mandatory");
      password = new String(pass);
      if ((p<0) || (p>3)) {
         throw(new IllegalArgumentException("Privilege invalid value"));
      }
      privilege = p;
      // Built by string concatenation of the millisecond clock, so it is digits only.
      date = ""+System.currentTimeMillis();
   }
   
   public void setName(String n) {
      if (n==null) throw new IllegalArgumentException("Name is mandatory");
      name = new String(n);
   }
   
   public String getName() { return name; }
   
   public void setPassword(String p) {
      if (p==null) throw new IllegalArgumentException("Password is mandatory");
      password = new String(p);
   }
   
   public String getPassword() { return password; }
   
   public void setPrivilege(int p) {
      if ((p<0) || (p>3)) {
         throw(new IllegalArgumentException("Privilege invalid value"));
      }
      privilege = p;
   }
   
   public int getPrivilege() { return (privilege); }
   
   public void setDate (String p) { date = p; }
   
   public String getDate() { return date; }
   
   public void setConnections(ArrayList c) { 
      // The new list is distinct but its elements are shared. getConnections then returns this
      // internal list, so changes to the returned list reach this user.
      if (c!=null) connections = (ArrayList)c.clone(); 
	  else connections = null;
   }
   
   public ArrayList getConnections() { return connections; }
   
   public void setDefaultUserPref(ArrayList up) { 
      // Same shallow copy as setConnections. toString expects each element to be an Object[].
      if (up!=null) { defaultUserPref = (ArrayList)up.clone(); }
	  else defaultUserPref = null;
   }
   
   public ArrayList getDefaultUserPref() { return defaultUserPref; }
   
   /**
    * Does not call super.clone; going through the constructor re-runs the null and range checks.
    * The date is copied last because the constructor stamps the current time.
    */
   public Object clone() {
      JWTUser ju = new JWTUser(getName(),getPassword(),getPrivilege());
      ju.setDefaultUserPref(getDefaultUserPref());
	  ju.setConnections(getConnections());
	  ju.setDate(getDate());
	  return ju;
   }

   public String toString() {
      StringBuffer res = new StringBuffer("name=");
      res.append(name);
      res.append(" password=");
      // One 'x' per character, so "abc" prints as "xxx" and only the length shows.
      for (int i=0; i<password.length(); i++) { res.append("x"); }
      res.append(" privilege=");
      res.append(privilege);
	  res.append(" date=");
	  res.append(date);
      res.append(" cnx=");
      // A null list prints as "0", while an empty list prints nothing after "cnx=".
      if (connections==null) res.append("0");
      else {
         for (int i=0; i<connections.size(); i++) {
            res.append(connections.get(i));
            if (i<connections.size()-1) { res.append(","); }
         }
      }
      res.append(" pref=");
      if (defaultUserPref==null) res.append("0");
      else {
         for (int i=0; i<defaultUserPref.size(); i++) {
            try {
               // An element that is not an Object[] throws ClassCastException and is dropped by
               // the catch below. That path, like a null element, also skips the comma for that
               // index.
               Object[] p = (Object[])defaultUserPref.get(i);
               if (p==null) continue;
               for (int j=0; j<p.length; j++) {
                  // Strings print bare and anything else inside angle brackets. For example,
                  // [["lang","fr"],["size",12]] gives "lang=fr,size=<12>".
                  if (p[j] instanceof String) res.append((String)p[j]);
                  else res.append("<"+p[j]+">");
                  if (j<p.length-1) { res.append("="); }
               }
               if (i<defaultUserPref.size()-1) { res.append(","); }
            } catch (ClassCastException ex) { /* drop */ }
         }
      }
      return res.toString();
   }
}

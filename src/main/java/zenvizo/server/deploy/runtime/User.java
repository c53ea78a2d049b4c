/*
 * User principal that holds passwords, uid, priority, locale and a parameter list on top of the
 * inherited name and description. The setters take their own copies of strings and of the
 * parameter array. clone rebuilds a user through those setters. equals compares every field, using
 * the encrypted password when it is set and the plain one otherwise.
 */
package zenvizo.server.deploy.runtime;

public class User extends ZenvizoPrincipal {
    
    static final long serialVersionUID = -2561670236880701294L;
    
    String password;
    String encryptedPassword;
    String locale;
    int uid;
    String parameters[];
    int priority;

    public User() {
        // A user built without arguments starts with the name "anonymous". Every other field keeps
        // its default: null strings, and zero for uid and priority.
        name = "anonymous";
    }

    public void setPassword(String newPassword) {
        try {
            // new String(null) throws NullPointerException, so a null argument reaches the catch
            // below and clears the password.
            password = new String(newPassword);
        }
        catch (NullPointerException x) {
            password = null;
        }
    }

    public String getPassword() {
        return password;
    }

    public void setEncryptedPassword(String newEncryptedPassword) {
        try {
            // This uses the same null-to-null handling as setPassword.
            encryptedPassword = new String(newEncryptedPassword);
        }
        catch (NullPointerException x) {
            encryptedPassword = null;
        }
    }

    public String getEncryptedPassword() {
        return encryptedPassword;
    }

    public void setUid(int newUid) {
        uid = newUid;
    }

    public int getUid() {
        return uid;
    }

    public void setPriority(int newPriority) {
        priority = newPriority;
    }

    public int getPriority() {
        return priority;
    }

    public void setLocale(String newLocale) {
        locale = newLocale;
    }

    public String getLocale() {
        return locale;
    }

    public void setParameters(String[] newParameters) {
        // A null array leaves the current parameters unchanged rather than clearing them.
        if (newParameters != null) {
            parameters = new String[newParameters.length];
            for (int i = 0; i < newParameters.length; i++) {
                // Null entries stay null in the copy, so the array keeps its original length.
                if (newParameters[i] != null) {
                    parameters[i] = new String(newParameters[i]);
                }
            }
        }
    }

    public String[] getParameters() {
        // This returns the stored array itself, so a caller's changes to it show up in this user.
        return parameters;
    }

    public String encrypt(String pwd) {
        // Delegates to Cipher with the fixed key "WL". The user's own fields are neither read nor
        // set.
        return zenvizo.util.Cipher.crypt("WL",pwd);
    }

    public String decrypt(String pwd) {
        return zenvizo.util.Cipher.decrypt("WL",pwd);
    }

    public Object clone() {
        User usr = new User();
        usr.setDescription(getDescription());
        usr.setName(getName());
        usr.setPassword(getPassword());
        usr.setEncryptedPassword(getEncryptedPassword());
        usr.setUid(getUid());
        usr.setPriority(getPriority());
        try {
            // A null locale makes new String throw, and the empty catch leaves the clone's locale
            // null.
            usr.setLocale(new String(getLocale()));
        }
        catch (NullPointerException x) {
        }
        if (getParameters() != null) {
            String[] params = new String[getParameters().length];
            for (int i = 0; i < params.length; i++) {
                try {
                    // A null entry is caught and stays null. setParameters then copies the array
                    // again.
                    params[i] = new String(getParameters()[i]);
                }
                catch (NullPointerException x) {
                }
            }
            usr.setParameters(params);
        }
        return usr;
    }

    public boolean equals(Object o) {
        if (o != null && o instanceof User) {
            User u = (User)o;
            // Names are compared first, so a user with a different name is never equal, whatever
            // its other fields.
            if (!getName().equals(u.getName())) {
                return false;
            }
            String pass1;
            // The encrypted password takes precedence over the plain one. For example, a user with
            // only encrypted "x" equals one with only plain "x", all else matching.
            if (encryptedPassword != null) {
                pass1 = encryptedPassword;
            }
            else {
                pass1 = password;
            }
            String pass2;
            if (u.getEncryptedPassword() != null) {
                pass2 = u.getEncryptedPassword();
            }
            else {
                pass2 = u.getPassword();
            }
            // Exactly one null side means unequal. Both null counts as matching, and the next
            // check is skipped.
            if ((pass1 == null && pass2 != null) || (pass1 != null && pass2 == null)) {
                return false;
            }
            if (pass1 != null && !pass1.equals(pass2)) {
                return false;
            }
            if (uid != u.getUid()) {
                return false;
            }
            if (priority != u.getPriority()) {
                return false;
            }
            if ((locale == null && u.getLocale() != null) || (locale != null && u.getLocale() == null)) {
                return false;
            }
            if (locale != null && u.getLocale() != null && !locale.equals(u.getLocale())) {
                return false;
            }
            // A null parameter array only matches another null array. Arrays of different lengths
            // never match.
            if ((parameters == null && u.getParameters() != null) || (parameters != null && u.getParameters() == null)) {
                return false;
            }
            if (parameters != null && u.getParameters() != null) {
                if (parameters.length != u.getParameters().length) {
                    return false;
                }
                for (int i = 0; i < parameters.length; i++) {
                    // parameter entries may be null
                    if (parameters[i] == null ? u.getParameters()[i] != null : !parameters[i].equals(u.getParameters()[i])) {
                        return false;
                    }
                }
            }
            return true;
        }
        else {
            return false;
        }
    }	    
}

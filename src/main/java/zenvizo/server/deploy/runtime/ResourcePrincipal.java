/*
 * Holds a user name with a plain and an encrypted password for a resource, copying each string on
 * set and storing null when given null through the caught NullPointerException.
 */
package zenvizo.server.deploy.runtime;

import java.io.Serializable;

import zenvizo.util.Cipher;

public class ResourcePrincipal implements Cloneable, Serializable {
   
    static final long serialVersionUID = -3420258327620530512L;
	
	String user;
    String password;
    String encryptedPassword;

    public void setUser(String n) {
        try {
            user = new String(n);
        } catch (NullPointerException x) {
            user = null;
        }
    }
    public String getUser() {
        return user;
    }
    public void setPassword(String n) {
        try {
            password = new String(n);
        } catch (NullPointerException x) {
            password = null;
        }
    }
    public String getPassword() {
        return password;
    }
    public void setEncryptedPassword(String n) {
        try {
            encryptedPassword = new String(n);
        } catch (NullPointerException x) {
            encryptedPassword = null;
        }
    }
    public String getEncryptedPassword() {
        return encryptedPassword;
    }

    public String encrypt(String pwd) {
        // Both directions call Cipher with the same fixed key argument and return the result
        // without changing any stored field.
        return Cipher.crypt("WL",pwd);
    }

    public String decrypt(String pwd) {
        return Cipher.decrypt("WL",pwd);
    }

    @Override
    public Object clone() {
        // Built through the setters instead of super.clone, so the clone holds its own string
        // copies of all three fields.
        ResourcePrincipal rp = new ResourcePrincipal() ;
        rp.setUser(user);
        rp.setPassword(password);
        rp.setEncryptedPassword(encryptedPassword);
        return rp;
    }
    @Override
    public String toString() {
        // Only the user name is returned, so neither password appears in the string form.
        return user;
    }
}

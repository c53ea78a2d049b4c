/*
 * Holds a server's users, groups and security-role mappings. Each kind is kept both as an array in
 * insertion order and as a HashMap keyed by name, so lookups need no scan. The add, remove and set
 * methods change an array and its map together, and removals rely on both holding the same names
 * once each. An instance comes from disk either through create, which deserializes it with
 * FastObjectLoader, or through load, which fills an existing object from XML bytes. save turns the
 * object back into XML and rewrites the file, and a class-wide read/write lock keeps the reads in
 * create and load from overlapping that write.
 */
package zenvizo.server.deploy.runtime;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;

import zenvizo.convert.JavaXML;
import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.util.FastObjectLoader;
import zenvizo.util.FileContent;
import zenvizo.util.LoadedObject;

import tyrex.concurrency.LockMode;
import tyrex.concurrency.LockNotHeldException;
import tyrex.concurrency.LockSet;
import tyrex.concurrency.LockSetFactory;
import tyrex.concurrency.engine.TyrexLockSetFactory;

public class Principals implements LoadedObject, Serializable {
	
	static final long serialVersionUID = -1236657779837990034L;
	
	// load status...
    public transient String path;
    /**
     * Stored with the object, unlike path and loadTime, which are transient and must be set again
     * after deserialization, as create does for path.
     */
    long lastModified;     
    public transient long loadTime;
    
    User[] user;
    Group[] group;
    RoleMap[] role ;
    String name;
    String md5;
    boolean readOnly;
    
    /**
     * Name-to-User index kept in step with the user array: setUser rebuilds it, and add and
     * removeUser update it alongside the array.
     */
    HashMap userTable = new HashMap();
    HashMap groupTable = new HashMap();
    /**
     * Unlike the user and group maps, this starts null and is created by the first add, setRole,
     * getRole(String) or removeRole call.
     */
    HashMap roleTable;
   
    // helper for auth process...
    public transient ZenvizoPrincipal[] principals;
    
    /**
     * Static, so one lock is shared by every Principals instance; it guards the file reads in
     * create and load against the file write in save.
     */
    public static transient LockSet ioLock;
    static {
        LockSetFactory factory = new TyrexLockSetFactory();
        ioLock = factory.create();
    }

    /**
     * Builds a new array on each call, users first and then groups: 2 users and 3 groups give 5
     * slots, users at 0-1 and groups at 2-4. Returns null, not an empty array, when neither list
     * has entries, and leaves the transient principals field untouched.
     */
    public synchronized ZenvizoPrincipal[] getPrincipals() {
        int size = 0;
        if (user!= null) {
            size+=user.length;
        }
        if (group!= null) {
            size+=group.length;
        }
        ZenvizoPrincipal[] principals = null;
        if (size>0) {
            principals = new ZenvizoPrincipal[size];
            int off = 0;
            if (user!= null) {
                System.arraycopy(user,0,principals,0,user.length);
                off = user.length;
            }
            if (group!= null) {
                System.arraycopy(group,0,principals,off,group.length);
            }
        }
        return principals;      
    }

    // user management 
    public void setUser(User[] u) {
        // u must be non-null. The array is replaced and the map rebuilt from it, so a repeated
        // name keeps the last user in the map.
        user = u;
        userTable.clear();
        for(int i = 0; i<user.length;i++) {
            userTable.put(user[i].getName(),user[i]);
        }
    }
    /**
     * A name already in the map throws IllegalArgumentException before anything changes; otherwise
     * the array is copied into one a slot longer, so with 2 users l is 3 and u goes into index 2.
     */
    public synchronized void add(User u) {
        Object userO = userTable.get(u.getName());
        if (userO!=null) {
            throw new IllegalArgumentException("exists:"+u.getName());
        }
        int l = (user!=null?user.length+1:1);
        User[] newUser = new User[l];
        if (user!=null) {
            System.arraycopy(user,0,newUser,0,user.length);
        }	
        newUser[l-1]=u;
        user=newUser;
        userTable.put(u.getName(),u);
    }
    public synchronized User[] getUser() {
        return user;
    }
    public synchronized User getUser(String name) {
        return (User)userTable.get(name);
    }
    /**
     * The map decides whether the name exists, and only then is the array rebuilt one shorter,
     * keeping every entry whose name differs. An unknown name returns false and changes nothing.
     */
    public synchronized boolean removeUser(String name) {
        if (userTable.remove(name)!=null) {
            User[] newUser = new User[user.length-1];
            int j=0;
            for (int i=0;user!=null && i<user.length;i++) {
                if (!user[i].getName().equals(name)) {
                    newUser[j++]=user[i];
                }
            }
            user = newUser;
            return true;
        } else {
            return false;
        }
    }

    // group management 
    public synchronized void add(Group u) {
        // Same scheme as add(User): a duplicate name throws, and a null array is treated as empty,
        // giving a one-element array.
        Object groupO = groupTable.get(u.getName());
        if (groupO!=null) {
            throw new IllegalArgumentException("exists:"+u.getName());
        }
        Group[] newGroup=null;
        if (group!=null) {
            newGroup = new Group[group.length+1];
            System.arraycopy(group, 0, newGroup, 0, group.length);
            newGroup[group.length]=u;
        } else {
            newGroup = new Group[1];
            newGroup[0]=u;
        }
        group=newGroup;
        groupTable.put(u.getName(),u);
    }
    public void setGroup(Group[] u) {
        group = u;
        groupTable.clear();
        for(int i = 0; i<group.length;i++) {
            groupTable.put(group[i].getName(),group[i]);
        }
    }
    public synchronized Group[] getGroup() {
        return group;
    }
    public synchronized Group getGroup(String name) {
        return (Group)groupTable.get(name);
    }
    public synchronized boolean removeGroup(String name) {
        if (groupTable.remove(name)!=null){
            Group[] newGroup = new Group[group.length-1];
            int j=0;
            for (int i = 0; i<group.length;i++) {
                if (!group[i].getName().equals(name)) {
                    newGroup[j++]=group[i];
                }
            }
            group = newGroup;
            return true;
        } else {
            return false;
        }
    }

    // security role management
    public synchronized void add(RoleMap rm) {
        // Role entries are keyed by getRoleName rather than getName, and the map is created here
        // if it is still null.
        if (roleTable==null) {
            roleTable = new HashMap();
        }
        Object o = roleTable.get(rm.getRoleName());
        if (o!=null) {
            throw new IllegalArgumentException("exists:"+rm);
        }
        RoleMap[] newRole=null;
        if (role!=null) {
            newRole = new RoleMap[role.length+1];
            System.arraycopy(role, 0, newRole, 0, role.length);
            newRole[role.length]=rm;
        } else {
            newRole = new RoleMap[1];
            newRole[0]=rm;
        }
        role=newRole;
        roleTable.put(rm.getRoleName(),rm);
    }
    public void setRole(RoleMap[] rm) {
        if (roleTable==null) {
            roleTable = new HashMap();
        }
        role = rm;
        roleTable.clear();
        for(int i = 0; i<role.length;i++) {
            roleTable.put(role[i].getRoleName(),role[i]);
        }
    }
    public synchronized RoleMap[] getRole() {
        return role;
    }
    public synchronized RoleMap getRole(String name) {
        if (roleTable==null) {
            roleTable = new HashMap();
        }
        return (RoleMap)roleTable.get(name);
    }
    public synchronized boolean removeRole(String name) {
        if (roleTable==null) {
            roleTable = new HashMap();
        }
        if (roleTable.remove(name)!=null){
            RoleMap[] newRole = new RoleMap[role.length-1];
            int j=0;
            for (int i = 0; i<role.length;i++) {
                if (!role[i].getRoleName().equals(name)) {
                    newRole[j++]=role[i];
                }
            }
            role = newRole;
            return true;
        } else {
            return false;
        }
    }


    /**
     * Deserializes a stored Principals under the shared read lock and sets path, which is
     * transient and so not restored. Failures other than IOException, such as a ClassCastException
     * from a file holding another type, are rethrown as IOException carrying the original's
     * toString text.
     */
    public static Principals create(String file) throws IOException {
        ioLock.lock(LockMode.Read);
        Principals pri = null;
        try {
            pri  = (Principals)FastObjectLoader.load(file);
            pri.path = file;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e.toString());
        } finally {
            try {
                // A LockNotHeldException on release is swallowed, so unlocking never replaces the
                // result or the original exception.
                ioLock.unlock(LockMode.Read);
            } catch (LockNotHeldException cx) {}
        }
        return pri;
    }
    /**
     * Unlike create, fills this existing object from the file's XML via
     * DeployDescriptor.createObject, then records the file's modification time and the load time.
     * path is set before locking, so it keeps the new value even when reading fails.
     */
    public synchronized void load(String file) throws IOException {
        this.path = file;
        ioLock.lock(LockMode.Read);
        try {
            byte[] xml = FileContent.getContent(file);
            DeployDescriptor.createObject(xml, this);
            lastModified = new File(file).lastModified();
            loadTime = System.currentTimeMillis();
        } catch (IOException e) {
            throw e;
        } finally {
            try {
                ioLock.unlock(LockMode.Read);
            } catch (LockNotHeldException cx) {}
        }	
    }
    public long getLastModified () {
        return lastModified;
    }
    public void setLastModified (long l) {
        lastModified=l;
    }
    public String getPath () {
        return path;
    }
    public void setPath (String p) {
        path=p;
    }
    public synchronized void save() throws Exception {
        JavaXML conv = new JavaXML();
        conv.setFormat("allow-java-encodings=false");
        conv.setFormat("class-comments=false");
        // Stamped before conversion, so the converted text reflects the save time; that text is
        // then written by save(String).
        lastModified = System.currentTimeMillis();
        String config = (String)conv.convert(this);
        save(config);
    }
    public synchronized void save(String content) throws Exception {
        // Under the exclusive write lock, an older .bak is deleted only when the current file
        // exists, the current file is renamed to .bak, and content is written to path. The
        // renameTo result is not checked: with no current file the rename does nothing and an
        // older .bak stays. path must be set by create, load or setPath first.
        ioLock.lock(LockMode.Write);
        try {
            // XXX improve saving
            File old = new File(path+".bak");
            File cur = new File(path);
            if (cur.exists()) {
                old.delete();
            }
            cur.renameTo(old);
            BufferedWriter wr = new BufferedWriter(new FileWriter(path));
            try {
                wr.write(content,0,content.length());
            } finally {
                wr.close();
            }
        } finally {
            try {
                ioLock.unlock(LockMode.Write);
            } catch (LockNotHeldException cx) {}
        }
    }
    public void setLoadTime (long lt) {
        loadTime = lt;
    }
    public long getLoadTime() {
        return loadTime;
    }
    public void setName(String n) {
        this.name=n;
    }
    public String getName() {
        return name;
    }
    public void setMd5(String s) {
        md5 = s;
    }
    public String getMd5() {
        return md5;
    }
    public void setReadOnly(boolean b) {
        readOnly=b;
    }
    public boolean getReadOnly() {
        return readOnly;
    }
}

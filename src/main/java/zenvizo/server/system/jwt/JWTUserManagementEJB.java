/*
 * Reads and writes user records in the ZENVIZO_JWTUSERS table over the inherited JDBC connection,
 * and mirrors user names and passwords into the server's Principals list. Each row holds, by
 * column position, a name, a password, a privilege number, a change date string and a serialized
 * blob. The blob is an Object[2] with connections in slot 0 and default preferences in slot 1.
 * Methods that change data first check the caller through getPrivilege, then check existence and
 * compare the stored date through hasChanged. They then write the row, commit when auto-commit is
 * off, and finally update Principals, save it and call reloadConf. Updates stamp a fresh date onto
 * the passed user, so the caller must keep the returned object for its next change.
 */
package zenvizo.server.system.jwt;

import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import zenvizo.server.deploy.runtime.Principals;
import zenvizo.server.deploy.runtime.User;
import zenvizo.util.Serialization;

public class JWTUserManagementEJB extends JWTManagementEJB {
    
    /**
     * Authenticates a user by name and password. A missing row gives ERR004, while a wrong
     * password gives ERR001, so a caller can tell the two cases apart. On success it returns the
     * stored privilege and date and any lists decoded from the blob.
     */
    public JWTUser getUser(String user,String password) throws IllegalAccessException,RemoteException {
        try {
            PreparedStatement ps=connection.prepareStatement("select * from ZENVIZO_JWTUSERS where USERNAME=?");
            ps.setString(1,user);
            ResultSet rs=ps.executeQuery();
            // When there is no row, the statement is closed and ERR004 is thrown before any
            // password comparison is made.
            if(!rs.next()) {
                rs.close();
                ps.close();
                throw new IllegalAccessException("ERR004 user does not exists");
            }
            // This relies on the column order: 1 is the name, 2 the password, 3 the privilege, 4
            // the date and 5 the blob.
            JWTUser ju=new JWTUser(rs.getString(1),rs.getString(2),rs.getInt(3));
            // This is an exact, case-sensitive string comparison against the stored password.
            if(!ju.getPassword().equals(password)) {
                rs.close();
                ps.close();
                throw new IllegalAccessException("ERR001 authentication error");
            }
            if(rs.getString(4)!=null)
                ju.setDate(rs.getString(4));
            byte[] buff;
            // The blob uses the same two-slot layout that createUser and updateUser write. If
            // decoding fails, the error is printed and the user is returned without the lists
            // instead of failing the login.
            if((buff=rs.getBytes(5))!=null) {
                try {
                    Object[] o=(Object[])Serialization.getBufferedObject(buff);
                    if(o!=null) {
                        ju.setConnections((ArrayList)o[0]);
                        ju.setDefaultUserPref((ArrayList)o[1]);
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
            rs.close();
            ps.close();
            return ju;
        } catch (SQLException e) {
            e.printStackTrace();
            throw new RemoteException("ERR999 INT: "+e.getMessage());
        }
    }
    
    /**
     * Looks up another user's full record, including the password, with no password check. The
     * caller's privilege must have the value 2 bit set. For example, 3 (binary 11) passes and 1 is
     * rejected with ERR002.
     */
    public JWTUser getUser(JWTUser caller,String user) throws IllegalAccessException,RemoteException {
        int privilege=getPrivilege(caller);
        if((privilege&2)==0) {
            throw new IllegalAccessException("ERR002 not enough privilege");
        }
        try {
            ArrayList l=new ArrayList();
            PreparedStatement ps=connection.prepareStatement("select * from ZENVIZO_JWTUSERS where USERNAME=?");
            ps.setString(1,user);
            ResultSet rs=ps.executeQuery();
            if(!rs.next()) {
                rs.close();
                ps.close();
                throw new IllegalAccessException("ERR004 user does not exists");
            }
            JWTUser res=new JWTUser(rs.getString(1),rs.getString(2),rs.getInt(3));
            if(rs.getString(4)!=null)
                res.setDate(rs.getString(4));
            byte[] buff;
            if((buff=rs.getBytes(5))!=null) {
                try {
                    Object[] o=(Object[])Serialization.getBufferedObject(buff);
                    if(o!=null) {
                        res.setConnections((ArrayList)o[0]);
                        res.setDefaultUserPref((ArrayList)o[1]);
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
            rs.close();
            ps.close();
            return res;
        } catch (SQLException e) {
            e.printStackTrace();
            throw new RemoteException("ERR999 INT: "+e.getMessage());
        } catch(IllegalAccessException e) {
            throw e;
        } catch(Exception e) {
            e.printStackTrace();
            throw new RemoteException("ERR999 INT: "+e.getMessage());
        }
    }

    /**
     * Returns every row of the table in the order the database yields them, decoded the same way
     * as getUser. The caller needs the value 2 privilege bit. An empty table gives a zero-length
     * array.
     */
    public JWTUser[] listUsers(JWTUser caller) throws IllegalAccessException,RemoteException {
        int privilege=getPrivilege(caller);
        if((privilege&2)==0) {
            throw new IllegalAccessException("ERR002 not enough privilege");
        }
        try {
            ArrayList l=new ArrayList();
            Statement st=connection.createStatement();
            ResultSet rs=st.executeQuery("select * from ZENVIZO_JWTUSERS");
            byte[] buff;
            while(rs.next()) {
                JWTUser ju=new JWTUser(rs.getString(1),rs.getString(2),rs.getInt(3));
                if(rs.getString(4)!=null)
                    ju.setDate(rs.getString(4));
                if((buff=rs.getBytes(5))!=null) {
                    try {
                        Object[] o=(Object[])Serialization.getBufferedObject(buff);
                        if(o!=null) {
                            ju.setConnections((ArrayList)o[0]);
                            ju.setDefaultUserPref((ArrayList)o[1]);
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
                // A row whose blob failed to decode is still listed, just without its connections
                // and preferences.
                l.add(ju);
            }
            rs.close();
            st.close();
            JWTUser[] res=new JWTUser[l.size()];
            for(int i=0;i<res.length;i++)
                res[i]=(JWTUser)l.get(i);
            return res;
        } catch (SQLException e) {
            e.printStackTrace();
            throw new RemoteException("ERR999 INT: "+e.getMessage());
        } catch(Exception e) {
            e.printStackTrace();
            throw new RemoteException("ERR999 INT: "+e.getMessage());
        }
    }

    /**
     * Inserts a new row and registers the user in Principals. The caller needs the value 2 bit,
     * and the name must not exist yet. The user's date is stored exactly as passed, with no fresh
     * stamp.
     */
    public void createUser(JWTUser caller,JWTUser user) throws WrongArgumentException,IllegalAccessException,RemoteException {
        int privilege=getPrivilege(caller);
        if((privilege&2)==0) {
            throw new IllegalAccessException("ERR002 not enough privilege");
        }
        // existUser reports false on an SQL error, so the insert is still attempted. Any failure
        // there then surfaces as ERR999.
        if(existUser(user.getName())) {
            throw new WrongArgumentException("ERR003 user already exists");
        }
        try {
            PreparedStatement ps=connection.prepareStatement("insert into ZENVIZO_JWTUSERS values(?,?,?,?,?)");
            ps.setString(1,user.getName());
            ps.setString(2,user.getPassword());
            ps.setInt(3,user.getPrivilege());
            ps.setString(4,user.getDate());
            // Column 5 is set to null only when both lists are null. If either list is set, both
            // slots are serialized, and one of them may be null inside the array.
            if(user.getConnections()==null&&user.getDefaultUserPref()==null) {
                ps.setNull(5,java.sql.Types.LONGVARBINARY);
            } else {
                Object[] o=new Object[2];
                o[0]=user.getConnections();
                o[1]=user.getDefaultUserPref();
                try {
                    byte[] buff=Serialization.getByteBuffer(o);
                    ps.setBytes(5,buff);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    ps.setNull(5,java.sql.Types.LONGVARBINARY);
                }
            }
            ps.executeUpdate();
            ps.close();
            // The explicit commit is needed only when auto-commit is off; otherwise the insert is
            // already committed.
            if(!connection.getAutoCommit()) {
                connection.commit();
            }
            // The name and password are added to Principals only when no entry with that name
            // exists. Errors from save or reload are only printed, and they do not undo the
            // inserted row.
            Principals principals=manager.getPrincipals();
            User[] users=principals.getUser();
            boolean found=false;
            for(int i=0;users!=null&&i<users.length;i++) {
                if(user.getName().equals(users[i].getName())) {
                    found=true;
                    break;
                }
            }
            if(!found) {
                User u=new User();
                u.setPassword(user.getPassword());
                u.setName(user.getName());
                principals.add(u);
                try {
                    principals.save();
                    reloadConf();
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw new RemoteException("ERR999 INT: "+e.getMessage());
        }
    }
    
    /**
     * Removes the row and any Principals entry with that name. The caller needs the value 2 bit,
     * and the passed user's date must still equal the stored date. A stale copy therefore gets
     * ERR005 instead of deleting a record someone else changed.
     */
    public void deleteUser(JWTUser caller,JWTUser user) throws WrongArgumentException,IllegalAccessException,RemoteException {
        int privilege=getPrivilege(caller);
        if((privilege&2)==0) {
            throw new IllegalAccessException("ERR002 not enough privilege");
        }
        if(!existUser(user.getName())) {
            throw new WrongArgumentException("ERR004 user does not exists");
        }
        if(hasChanged(user)) {
            throw new WrongArgumentException("ERR005 user has changed");
        }
        try {
            PreparedStatement ps=connection.prepareStatement("delete from ZENVIZO_JWTUSERS where USERNAME=?");
            ps.setString(1,user.getName());
            ps.executeUpdate();
            ps.close();
            if(!connection.getAutoCommit()) {
                connection.commit();
            }
            Principals principals=manager.getPrincipals();
            User[] users=principals.getUser();
            boolean found=false;
            for(int i=0;users!=null&&i<users.length;i++) {
                if(user.getName().equals(users[i].getName())) {
                    found=true;
                    break;
                }
            }
            if(found) {
                // This copies every entry whose name differs into an array one shorter than the
                // original, which drops the matched entry.
                User[] tmp=new User[users.length-1];
                int j=0;
                for(int i=0;i<users.length;i++) {
                    if(!user.getName().equals(users[i].getName())) {
                        tmp[j++]=users[i];
                    }
                }
                principals.setUser(tmp);
                try {
                    principals.save();
                    reloadConf();
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw new RemoteException("ERR999 INT: "+e.getMessage());
        }
    }
    
    /**
     * Rewrites the password, privilege and blob of an existing user and stamps a new date. A
     * privilege of 0 is always rejected. A caller with exactly 1 may update only their own record,
     * and may not set the value 2 bit on it. Any other nonzero privilege may update anyone. For
     * example, a caller with privilege 1 who sends their own record with privilege 3 fails at the
     * third check.
     */
    public JWTUser updateUser(JWTUser caller,JWTUser user) throws WrongArgumentException,IllegalAccessException,RemoteException {
        int privilege=getPrivilege(caller);
        if(privilege==0) {
            throw new IllegalAccessException("ERR002 not enough privilege");
        }
        if(privilege==1&&!caller.getName().equals(user.getName())) {
            throw new IllegalAccessException("ERR002 not enough privilege");
        }
        if(privilege==1&&(user.getPrivilege()&2)!=0) {
            throw new IllegalAccessException("ERR002 not enough privilege");
        }
        if(!existUser(user.getName())) {
            throw new WrongArgumentException("ERR004 user does not exists");
        }
        if(hasChanged(user)) {
            throw new WrongArgumentException("ERR005 user has changed");
        }
        try {
            PreparedStatement ps=connection.prepareStatement("update ZENVIZO_JWTUSERS set PASSWORD=?,CDATE=?,PRIV=?,SEROBJECT=? where USERNAME=?");
            ps.setString(1,user.getPassword());
            // The new date is the current time in milliseconds as a decimal string. It is set on
            // the passed object before binding, so the returned user carries the stamp that the
            // next hasChanged check expects. An older copy sent later will get ERR005.
            user.setDate(""+System.currentTimeMillis());
            ps.setString(2,user.getDate());
            // The privilege is bound as a string into the PRIV column.
            ps.setString(3,""+user.getPrivilege());
            if(user.getConnections()==null&&user.getDefaultUserPref()==null) {
                ps.setNull(4,java.sql.Types.LONGVARBINARY);
            } else {
                Object[] o=new Object[2];
                o[0]=user.getConnections();
                o[1]=user.getDefaultUserPref();
                try {
                    byte[] buff=Serialization.getByteBuffer(o);
                    ps.setBytes(4,buff);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    ps.close();
                    throw new RemoteException("ERR999 INT: "+ioe.getMessage());
                }
            }
            ps.setString(5,user.getName());
            ps.executeUpdate();
            ps.close();
            if(!connection.getAutoCommit()) {
                connection.commit();
            }
            Principals principals=manager.getPrincipals();
            User[] users=principals.getUser();
            boolean found=false;
            // A principal's password is read in plain form when set, and otherwise decrypted from
            // its encrypted form. Only the entry with the matching name is changed, and only when
            // its password differs. Principals is saved and reloaded only in that case.
            for(int i=0;users!=null&&i<users.length;i++) {
                String pass=users[i].getPassword();
                if(pass==null) {
                    pass=users[i].getEncryptedPassword();
                    if(pass!=null)
                        pass=users[i].decrypt(pass);
                }
                if(user.getName().equals(users[i].getName())) {
                    if(!pass.equals(user.getPassword())) {
                        users[i].setPassword(user.getPassword());
                        found=true;
                    }
                    break;
                }
            }
            if(found) {
                try {
                    principals.save();
                    reloadConf();
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw new RemoteException("ERR999 INT: "+e.getMessage());
        }
        return user;
    }
    
    /**
     * Changes only the password and stamps a new date. The caller must either have the value 2 bit
     * or be the named user. There is no existence check: with no row, hasChanged reports false,
     * the update touches zero rows, and the user is still returned with the new stamp.
     */
    public JWTUser changeUserPassword(JWTUser caller,JWTUser user) throws WrongArgumentException,IllegalAccessException,RemoteException {
        int privilege=getPrivilege(caller);
        if((privilege&2)==0&&!caller.getName().equals(user.getName())) {
            throw new IllegalAccessException("ERR002 not enough privilege");
        }
        if(hasChanged(user)) {
            throw new WrongArgumentException("ERR005 user has changed");
        }
        try {
            // Privilege and blob stay as stored, even if the passed user holds different values.
            PreparedStatement ps=connection.prepareStatement("update ZENVIZO_JWTUSERS set PASSWORD=?,CDATE=? where USERNAME=?");
            ps.setString(1,user.getPassword());
            user.setDate(""+System.currentTimeMillis());
            ps.setString(2,user.getDate());
            ps.setString(3,user.getName());
            ps.executeUpdate();
            ps.close();
            if(!connection.getAutoCommit()) {
                connection.commit();
            }
            Principals principals=manager.getPrincipals();
            User[] users=principals.getUser();
            boolean found=false;
            for(int i=0;users!=null&&i<users.length;i++) {
                if(user.getName().equals(users[i].getName())) {
                    String pass=users[i].getPassword();
                    if(pass==null) {
                        pass=users[i].getEncryptedPassword();
                        if(pass!=null)
                            pass=users[i].decrypt(pass);
                    }
                    if(!pass.equals(user.getPassword())) {
                        users[i].setPassword(user.getPassword());
                        found=true;
                    }
                    break;
                }
            }
            if(found) {
                try {
                    principals.save();
                    reloadConf();
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw new RemoteException("ERR999 INT: "+e.getMessage());
        }
        return user;
    }

    /**
     * Replaces only slot 1 of the stored blob with the passed default preferences, and keeps the
     * stored connections in slot 0. The same caller rule and date check apply as in
     * changeUserPassword.
     */
    public JWTUser changeDefaultPreferences(JWTUser caller,JWTUser user) throws WrongArgumentException,IllegalAccessException,RemoteException {
        int privilege=getPrivilege(caller);
        if((privilege&2)==0&&!caller.getName().equals(user.getName())) {
            throw new IllegalAccessException("ERR002 not enough privilege");
        }
        if(hasChanged(user)) {
            throw new WrongArgumentException("ERR005 user has changed");
        }
        try {
            PreparedStatement ps=connection.prepareStatement("select SEROBJECT from ZENVIZO_JWTUSERS where USERNAME=?");
            ps.setString(1,user.getName());
            ResultSet rs=ps.executeQuery();
            Object[] o;
            // A missing row, or a blob that decodes to null, starts from an empty two-slot array.
            // A non-null blob that fails to decode aborts the call, so that the stored connections
            // are not overwritten with null.
            if(rs.next()) {
                byte[] buff=rs.getBytes(1);
                try {
                    o=(Object[])Serialization.getBufferedObject(buff);
                    if(o==null) {
                        o=new Object[2];
                        o[0]=null;
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                    if(buff!=null) {
                        rs.close();
                        ps.close();
                        throw new RemoteException("ERR999 INT: "+e.getMessage());
                    }
                    o=new Object[2];
                    o[0]=null;
                }
            } else {
                o=new Object[2];
                o[0]=null;
            }
            rs.close();
            ps.close();
            o[1]=user.getDefaultUserPref();
            ps=connection.prepareStatement("update ZENVIZO_JWTUSERS set SEROBJECT=?,CDATE=? where USERNAME=?");
            // A null blob is written only when both the new preferences and the kept connections
            // are null.
            if(user.getDefaultUserPref()==null&&o[0]==null) {
                ps.setNull(1,java.sql.Types.LONGVARBINARY);
            } else {
                try {
                    byte[] buff=Serialization.getByteBuffer(o);
                    ps.setBytes(1,buff);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    ps.close();
                    throw new RemoteException("ERR999 INT: "+ioe.getMessage());
                }
            }
            // The stamp is set after the blob is bound but before the date is bound, so the
            // returned user matches the stored date.
            user.setDate(""+System.currentTimeMillis());
            ps.setString(2,user.getDate());
            ps.setString(3,user.getName());
            ps.executeUpdate();
            ps.close();
            if(!connection.getAutoCommit()) {
                connection.commit();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw new RemoteException("ERR999 INT: "+e.getMessage());
        }
        return user;
    }
    
    /**
     * Returns true when a row with this name exists. SQL errors are printed and reported as false.
     */
    private boolean existUser(String name) {
        try {
            PreparedStatement ps=
                connection.prepareStatement("select PASSWORD from ZENVIZO_JWTUSERS where USERNAME=?");
            ps.setString(1,name);
            ResultSet rs=ps.executeQuery();
            boolean ret=rs.next();
            rs.close();
            ps.close();
            return ret;
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Compares the stored date string with the user's date. A stored null matches only a null
     * date. For example, a stored value of 1000 and a passed value of 1000 count as unchanged. A
     * missing row or an SQL error also reports false.
     */
    private boolean hasChanged(JWTUser user) {
        boolean ret=false;
        try {
            PreparedStatement ps=
                connection.prepareStatement("select CDATE from ZENVIZO_JWTUSERS where USERNAME=?");
            ps.setString(1,user.getName());
            ResultSet rs=ps.executeQuery();
            if(rs.next()) {
                // CDATE may be null for users created without a date
                String date=rs.getString(1);
                ret=date==null?user.getDate()!=null:!date.equals(user.getDate());
            }
            rs.close();
            ps.close();
        }
        catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        return ret;
    }
}

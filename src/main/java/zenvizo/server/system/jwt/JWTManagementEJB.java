/*
 * Creates the user, preference and connection tables on first use in the JDBC repository, then
 * serves authenticated lookups against them. ejbCreate picks column types from the database
 * product name, creates each missing table and seeds it with one default row. It commits only if a
 * row was written. The single connection opened there is shared by getPrivilege and getConnexion,
 * which match a row by user name and password. That connection stays open until ejbRemove.
 * reloadConf asks the management bean to reconfigure the server.
 */
package zenvizo.server.system.jwt;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import zenvizo.server.Manager;
import zenvizo.server.deploy.runtime.Group;
import zenvizo.server.deploy.runtime.Principals;
import zenvizo.server.deploy.runtime.User;
import zenvizo.server.system.management.LocalZenvizoManagement;
import zenvizo.server.system.management.LocalZenvizoManagementHome;
import zenvizo.util.Cipher;
import zenvizo.util.Serialization;

public class JWTManagementEJB implements SessionBean {
	/**
	 * Each message starts with a fixed code; INTERNAL_ERR is only a prefix, and the callers below
	 * append the SQL or naming exception message to it.
	 */
	public final static String AUTH_ERR=     "ERR001 authentication error" ;
	public final static String PRIV_ERR=     "ERR002 not enough privilege" ;
	public final static String USER_EXISTS=  "ERR003 user already exists" ;
	public final static String USER_NOT_EXISTS=  "ERR004 user does not exists" ;
	public final static String USER_CHANGED= "ERR005 user has changed" ;
    public final static String CNX_EXISTS=   "ERR006 connection already exists" ;
    public final static String CNX_NOT_EXISTS="ERR007 connection does not exists" ;
	public final static String CNX_NOT_ALLOW="ERR008 not in connection list" ;
	public final static String NAME_MANDATORY="ERR009 name is mandatory" ;
	public final static String URL_MANDATORY="ERR010 URL is mandatory" ;
	public final static String OBJ_NOT_FOUND="ERR011 Object not found" ;
	public final static String INTERNAL_ERR= "ERR999 INT: ";

    /**
     * The user row seeded in ejbCreate gets PRIV '2', the same value as CHANGE_ALL.
     */
    public final static int CHANGE_NONE= 0;
    public final static int CHANGE_OWN= 1;
    public final static int CHANGE_ALL= 2;
   
    /**
     * Opened once in ejbCreate, used by every query in this bean, and closed in ejbRemove, so it
     * is bound to the bean instance's lifetime.
     */
    Connection connection;

    /**
     * The _INT_ and _BLOB_ markers are rewritten into the chosen database's type names before the
     * create statement runs; because these fields are static and reassigned, later instances find
     * them already rewritten and the loops then change nothing.
     */
    private static String UserTable="ZENVIZO_JWTUSERS (USERNAME VARCHAR(64) PRIMARY KEY,PASSWORD VARCHAR(32),PRIV VARCHAR(1),CDATE VARCHAR(16),SEROBJECT _BLOB_)";
    private static String PrefTable="ZENVIZO_JWTPREF (OID VARCHAR(64) PRIMARY KEY,USERNAME VARCHAR(64),CNX VARCHAR(64),PREF _BLOB_)";
    private static String ConnectionTable="ZENVIZO_JWTCNX (CNX VARCHAR(64) PRIMARY KEY,WAITCNX _INT_,TOWAIT _INT_,ISTRIM VARCHAR(5),UPPERCASE VARCHAR(5),FWDPRINT VARCHAR(5),VIDEOMODE VARCHAR(5),KEYBINDING _BLOB_)";

    /**
     * Integer and binary column type names per database dialect, picked in ejbCreate from the
     * product name.
     */
    private static String hsqlInt="INTEGER";
    private static String mysqlInt="INT";
    private static String oracleInt="NUMBER";
    private static String sybaseInt="INT";

    private static String hsqlBinary="LONGVARBINARY";
    private static String h2Binary="BLOB";
    private static String mysqlBinary="LONGBLOB";
    private static String oracleBinary="LONG RAW";
    private static String sybaseBinary="IMAGE";

	Manager manager;
    /**
     * Runs the whole setup in order: user table, preference table, connection table, then one
     * commit. A NamingException or SQLException aborts creation with a CreateException.
     */
    public void ejbCreate() throws CreateException {
    	manager=Manager.getInstance();
    	String sql="";
        try {
            Context ctx=new InitialContext();
            DataSource ds = (DataSource) ctx.lookup("java:comp/env/jdbc/repository");
            connection = ds.getConnection();

            DatabaseMetaData dbmd = connection.getMetaData();
            // If no product test matches, the first set of type names is kept and hsql stays true.
            // The H2 branch also leaves hsql true, so it too gets the "cached" keyword.
            String binary=hsqlBinary;
            String number=hsqlInt;
            boolean hsql=true;
	    boolean wrote=false;
            // Upper-casing makes the substring tests case-insensitive, and the first matching
            // branch wins.
            String prod = dbmd.getDatabaseProductName().toUpperCase();
            if (prod.indexOf("HSQL")>=0) {
            	binary=hsqlBinary;number=hsqlInt;
            }
            else if (prod.indexOf("H2")>=0) {
                binary=h2Binary;
                number=hsqlInt;
            }
            else if (prod.indexOf("ORACLE")>=0) {
            	binary=oracleBinary;number=oracleInt;hsql=false;
            }
            else if (prod.indexOf("MYSQL")>=0) {
            	binary=mysqlBinary;number=mysqlInt;hsql=false;
            }
            else if ((prod.indexOf("SYBASE")>=0) || (prod.indexOf("ADAPTIVE")>=0)|| (prod.indexOf("MICROSOFT")>=0)) {
               	binary=sybaseBinary;number=sybaseInt;hsql=false;
            }
            int pos;
            // The table is created and seeded only when metadata finds no table of this exact
            // name, so each default row is written once, on the first start against an empty
            // repository.
            ResultSet rs=dbmd.getTables(null,null,"ZENVIZO_JWTUSERS",null);
            if (!rs.next()) {
	    		Statement st=connection.createStatement();
                while ((pos=UserTable.indexOf("_INT_"))>0) UserTable=UserTable.substring(0,pos)+number+UserTable.substring(pos+"_INT_".length());
                while ((pos=UserTable.indexOf("_BLOB_"))>0) UserTable=UserTable.substring(0,pos)+binary+UserTable.substring(pos+"_BLOB_".length());
                // The result is, for example, "create cached table ZENVIZO_JWTUSERS (...)" when
                // hsql is true, or "create  table ..." otherwise.
                sql="create "+(hsql?"cached":"" )+" table "+UserTable;
	        	st.executeUpdate(sql);
	        	st.close();
	            String userName="admin";
	            String password="admin";
	            try {
		    		Principals principals=manager.getPrincipals();
		    		User user=principals.getUser("admin");
		    		Group group=principals.getGroup("system");
		    		// The seeded account is the principal named admin when it exists and belongs
		    		// to the system group. Otherwise the first member of that group is used. If
		    		// the group has no members, the defaults are kept.
		    		if ((user==null) || (!group.hasMember("admin"))) {
		    	          String []members=group.getMember();
		    	          if (members!=null && members.length>0) {
		  	          user=principals.getUser(members[0]);
		  	          userName=user.getName();
		  	          password=user.getEncryptedPassword();
		  	          // A stored encrypted password is decrypted before insertion, so the table
		  	          // holds the form that getPrivilege later compares with
		  	          // JWTUser.getPassword(); a user without one falls back to getPassword().
		  	          if (password!=null){
		  	        	  // encrypted with WL key
		  	        	  password=Cipher.decrypt("WL",password);
		  	          }
		  	          else {
		  	        	  password=user.getPassword();
		  	          }
		    	          }
		    		}
		    		else {
		    			userName=user.getName();
		    	          password=user.getEncryptedPassword();
		  	          if (password!=null){
		  	        	  // encrypted with WL key
		  	        	  password=Cipher.decrypt("WL",password);
		  	          }
		  	          else {
		  	        	  password=user.getPassword();
		  	          }		    			
		    		}
	            }
	            catch (Exception ignored) {} // default is admin/admin
	            // CDATE holds the creation time as a millisecond count in text, for example
	            // "1700000000000".
	            PreparedStatement ps=connection.prepareStatement("insert into ZENVIZO_JWTUSERS (USERNAME,PASSWORD,PRIV,CDATE,SEROBJECT) values(?,?,'2',?,?)");
	            ps.setString(1, userName);
	            ps.setString(2, password);
	            ps.setString(3, ""+System.currentTimeMillis());
	            ArrayList cnx=new ArrayList();
	            cnx.add("DemoW2H");

	            ArrayList pref=new ArrayList();
	            // SEROBJECT holds a serialized two-element array: the allowed connection names
	            // first, then an empty preference list. getConnexion reads back element 0.
	            Object[] fields =new Object[]{cnx,pref};
	            try {
	            	byte []buff=Serialization.getByteBuffer(fields);
	            	ps.setBytes(4, buff);
	            }
	            catch (Exception e) {
	            	// If serialization fails, the row is still inserted with a null SEROBJECT, and
	            	// getConnexion then returns null for this user.
	            	ps.setNull(4,java.sql.Types.LONGVARBINARY);
	            }
	            ps.executeUpdate();
	            ps.close();
	            wrote=true;
          }
          rs.close();
          
          rs=dbmd.getTables(null,null,"ZENVIZO_JWTPREF",null);
          if (!rs.next()) {
	    		Statement st=connection.createStatement();
                while ((pos=PrefTable.indexOf("_INT_"))>0) PrefTable=PrefTable.substring(0,pos)+number+PrefTable.substring(pos+"_INT_".length());
                while ((pos=PrefTable.indexOf("_BLOB_"))>0) PrefTable=PrefTable.substring(0,pos)+binary+PrefTable.substring(pos+"_BLOB_".length());
                sql="create "+(hsql?"cached":"" )+" table "+PrefTable;
	        	st.executeUpdate(sql);
	        	st.close();
	        	// Default preferences are a list of name/value String pairs. The final entry
	        	// differs: it is an Object[] holding "userKeyboardMap" and its own pair list.
	        	ArrayList pref=new ArrayList();
	        	String []pair=new String[2];
	        	pair[0]="bgcolor";pair[1]="0";pref.add(pair);
	        	pair=new String[2];
	        	pair[0]="lnf";pair[1]="Metal";pref.add(pair);
	        	pair=new String[2];
	        	pair[0]="as400";pair[1]="false";pref.add(pair);
	        	pair=new String[2];
	        	pair[0]="password";pair[1]="";pref.add(pair);
	        	pair=new String[2];
	        	pair[0]="acsProcessing";pair[1]="vt100";pref.add(pair);
	        	pair=new String[2];
	        	pair[0]="askprn";pair[1]="true";pref.add(pair);
	        	pair=new String[2];
	        	pair[0]="portNumber";pair[1]="23";pref.add(pair);
	        	pair=new String[2];
	        	pair[0]="screenType";pair[1]="IBM-3278-2-E";pref.add(pair);
	        	pair=new String[2];
	        	pair[0]="prnfont";pair[1]="Monospaced";pref.add(pair);
	        	pair=new String[2];
	        	pair[0]="userKeyboardMap";pair[1]="";pref.add(pair);
	        	pair=new String[2];
	        	pair[0]="serverName";pair[1]="localhost";pref.add(pair);
	        	pair=new String[2];
	        	pair[0]="conntype";pair[1]="tn3270";pref.add(pair);
	        	pair=new String[2];
	        	pair[0]="videoMode";pair[1]="true";pref.add(pair);
	        	pair=new String[2];
	        	pair[0]="kbdorient";pair[1]="1";pref.add(pair);
	        	pair=new String[2];
	        	pair[0]="userName";pair[1]="";pref.add(pair);
	        	pair=new String[2];
	        	pair[0]="prnfontsize";pair[1]="12";pref.add(pair);
	        	pair=new String[2];
	        	pair[0]="showkbd";pair[1]="false";pref.add(pair);
	        	pair=new String[2];
	        	pair[0]="licenseServer";pair[1]="";pref.add(pair);
	        	pair=new String[2];
	        	pair[0]="font";pair[1]="Monospaced";pref.add(pair);
	        	pair=new String[2];
	        	pair[0]="debug";pair[1]="false";pref.add(pair);
	        	pair=new String[2];
	        	pair[0]="bindkbd";pair[1]="true";pref.add(pair);
	        	pair=new String[2];
	        	pair[0]="fgcolor";pair[1]="ffffff";pref.add(pair);
	        	pair=new String[2];
	        	pair[0]="connectionURL";pair[1]="tn3270://localhost:23";pref.add(pair);
	        	pair=new String[2];
	        	pair[0]="startprn";pair[1]="false";pref.add(pair);
	        	pair=new String[2];
	        	pair[0]="showbar";pair[1]="true";pref.add(pair);
	        	pair=new String[2];
	        	pair[0]="emul";pair[1]="3270";pref.add(pair);
	        	pair=new String[2];
	        	pair[0]="fontsize";pair[1]="12";pref.add(pair);
	        	pair=new String[2];
	        	pair[0]="fontstyle";pair[1]="plain";pref.add(pair);
	        	pair=new String[2];
	        	pair[0]="characterSet";pair[1]="zenvizo.connector.convert.EbcdicIsoFR";pref.add(pair);
	        	pair=new String[2];
	        	pair[0]="prnfontstyle";pair[1]="plain";pref.add(pair);

	        	// Each keyboard entry pairs a code string with a bracketed action token; the list
	        	// is appended to pref as the last element.
	        	ArrayList kbd=new ArrayList();
	        	Object[] fields =new Object[]{"userKeyboardMap",kbd};
	        	pair=new String[2];
	        	pair[0]="_112";pair[1]="[pf1]";kbd.add(pair);
	        	pair=new String[2];
	        	pair[0]="_113";pair[1]="[pf2]";kbd.add(pair);
	        	pair=new String[2];
	        	pair[0]="_114";pair[1]="[pf3]";kbd.add(pair);
	        	pair=new String[2];
	        	pair[0]="_115";pair[1]="[pf4]";kbd.add(pair);
	        	pair=new String[2];
	        	pair[0]="_116";pair[1]="[pf5]";kbd.add(pair);
	        	pair=new String[2];
	        	pair[0]="_117";pair[1]="[pf6]";kbd.add(pair);
	        	pair=new String[2];
	        	pair[0]="_118";pair[1]="[pf7]";kbd.add(pair);
	        	pair=new String[2];
	        	pair[0]="_119";pair[1]="[pf8]";kbd.add(pair);
	        	pair=new String[2];
	        	pair[0]="_120";pair[1]="[pf9]";kbd.add(pair);
	        	pair=new String[2];
	        	pair[0]="_121";pair[1]="[pf10]";kbd.add(pair);
	        	pair=new String[2];
	        	pair[0]="_122";pair[1]="[pf11]";kbd.add(pair);
	        	pair=new String[2];
	        	pair[0]="_123";pair[1]="[pf12]";kbd.add(pair);

	        	pair=new String[2];
	        	pair[0]="_16_112";pair[1]="[pf13]";kbd.add(pair);
	        	pair=new String[2];
	        	pair[0]="_16_113";pair[1]="[pf14]";kbd.add(pair);
	        	pair=new String[2];
	        	pair[0]="_16_114";pair[1]="[pf15]";kbd.add(pair);
	        	pair=new String[2];
	        	pair[0]="_16_115";pair[1]="[pf16]";kbd.add(pair);
	        	pair=new String[2];
	        	pair[0]="_16_116";pair[1]="[pf17]";kbd.add(pair);
	        	pair=new String[2];
	        	pair[0]="_16_117";pair[1]="[pf18]";kbd.add(pair);
	        	pair=new String[2];
	        	pair[0]="_16_118";pair[1]="[pf19]";kbd.add(pair);
	        	pair=new String[2];
	        	pair[0]="_16_119";pair[1]="[pf20]";kbd.add(pair);
	        	pair=new String[2];
	        	pair[0]="_16_120";pair[1]="[pf21]";kbd.add(pair);
	        	pair=new String[2];
	        	pair[0]="_16_121";pair[1]="[pf22]";kbd.add(pair);
	        	pair=new String[2];
	        	pair[0]="_16_122";pair[1]="[pf23]";kbd.add(pair);
	        	pair=new String[2];
	        	pair[0]="_16_123";pair[1]="[pf24]";kbd.add(pair);

	        	pair=new String[2];
	        	pair[0]="_18_66";pair[1]="[break]";kbd.add(pair);
	        	pair=new String[2];
	        	pair[0]="_18_82";pair[1]="[reset]";kbd.add(pair);
	        	pair=new String[2];
	        	pair[0]="_18_112";pair[1]="[pa1]";kbd.add(pair);
	        	pair=new String[2];
	        	pair[0]="_18_113";pair[1]="[pa2]";kbd.add(pair);
	        	pair=new String[2];
	        	pair[0]="_18_114";pair[1]="[pa3]";kbd.add(pair);
	        	pair=new String[2];
	        	pair[0]="_10";pair[1]="[enter]";kbd.add(pair);
	        	pair=new String[2];
	        	pair[0]="_12";pair[1]="[clear]";kbd.add(pair);
	        	pair=new String[2];
	        	pair[0]="_33";pair[1]="[pageup]";kbd.add(pair);
	        	pair=new String[2];
	        	pair[0]="_34";pair[1]="[pagedn]";kbd.add(pair);
	        	pair=new String[2];
	        	pair[0]="_19";pair[1]="[attn]";kbd.add(pair);
	        	pref.add(fields);

	        	// An IOException leaves buff null, so the row is stored with a null PREF column
	        	// rather than aborting setup.
	        	byte[] buff=null;
	        	try {
	        		buff=Serialization.getByteBuffer(pref);
	        	} catch (IOException e){
	        		e.printStackTrace();
	        		buff=null;}


	            // The seeded row uses '-' for both user and connection and a unique OID "-:-:"
	            // plus the current milliseconds, for example "-:-:1700000000000".
	            PreparedStatement ps=connection.prepareStatement("insert into ZENVIZO_JWTPREF values(?,'-','-',?)");
	            ps.setString(1, "-:-:"+System.currentTimeMillis());
	            ps.setBytes(2, buff);
	            ps.executeUpdate();
	            ps.close();
	            wrote=true;
          }
          rs.close();          
          
          rs=dbmd.getTables(null,null,"ZENVIZO_JWTCNX",null);
          if (!rs.next()) {
	    		Statement st=connection.createStatement();
                while ((pos=ConnectionTable.indexOf("_INT_"))>0) ConnectionTable=ConnectionTable.substring(0,pos)+number+ConnectionTable.substring(pos+"_INT_".length());
                while ((pos=ConnectionTable.indexOf("_BLOB_"))>0) ConnectionTable=ConnectionTable.substring(0,pos)+binary+ConnectionTable.substring(pos+"_BLOB_".length());
                sql="create "+(hsql?"cached":"" )+" table "+ConnectionTable;
	        	st.executeUpdate(sql);
	        	st.close();
	            // Seeds the connection named in the seeded user's list, with WAITCNX 10000, TOWAIT
	            // 5000, all four flags "false" and no key binding.
	            PreparedStatement ps=connection.prepareStatement("insert into ZENVIZO_JWTCNX values(?,?,?,?,?,?,?,?)");
	            ps.setString(1,"DemoW2H");
	            ps.setInt(2, 10000);
	            ps.setInt(3, 5000);
	            ps.setString(4, "false");
	            ps.setString(5, "false");
	            ps.setString(6, "false");
	            ps.setString(7, "false");
	            ps.setBytes(8, null);
	            ps.executeUpdate();
	            ps.close();
	            wrote=true;
          }
          rs.close();
          // The commit is skipped under auto-commit, where each insert has already been committed,
          // and when nothing was created.
          if (wrote){
        	  if (!connection.getAutoCommit()) connection.commit();
          }
          
        } catch (NamingException e) {
        	throw new CreateException(INTERNAL_ERR+e.getMessage());	
       } catch (SQLException e) {
    	   // The last statement text built is printed, so a failed create shows the exact dialect
    	   // SQL; an insert failure shows the preceding create text, or an empty string for the
    	   // first table.
    	   System.err.println("SQL ["+sql+"] :");
    	   e.printStackTrace();
    	   throw new CreateException(INTERNAL_ERR+e.getMessage());	
        }
    }
    public void ejbActivate() {}
    public void ejbPassivate() {}
    /**
     * Closing errors are ignored; a null connection means ejbCreate failed before opening it.
     */
    public void ejbRemove() { try {if (connection!=null) connection.close();} catch (SQLException ignored){}}
    public void setSessionContext(SessionContext sessionContext) {
    }
    /**
     * Authenticates by exact user name and password match and returns the PRIV column read as an
     * int. A missing row gives AUTH_ERR, and any SQL failure gives INTERNAL_ERR plus the driver
     * message.
     */
    protected int getPrivilege(JWTUser user) throws IllegalAccessException {
        try {
             PreparedStatement ps=connection.prepareStatement("select PRIV from ZENVIZO_JWTUSERS where USERNAME=? and PASSWORD=?");
            ps.setString(1, user.getName());
            ps.setString(2, user.getPassword());
            ResultSet rs=ps.executeQuery();
            int privilege;
            if (!rs.next()) {
                rs.close();
                ps.close();
                throw new IllegalAccessException(AUTH_ERR);
            }
            privilege=rs.getInt(1);
            rs.close();
            ps.close();
            return privilege;
        }
        catch (SQLException e){
            throw new IllegalAccessException(INTERNAL_ERR+e.getMessage());
        }
    }
    
    /**
     * Uses the same credential check as getPrivilege, then deserializes SEROBJECT and returns its
     * first element, the connection-name list. The result is null when the column is null or
     * deserialization fails, and that failure is only printed.
     */
    protected ArrayList getConnexion(JWTUser user) throws IllegalAccessException {
        try {
            PreparedStatement ps=connection.prepareStatement("select SEROBJECT from ZENVIZO_JWTUSERS where USERNAME=? and PASSWORD=?");
            ps.setString(1, user.getName());
            ps.setString(2, user.getPassword());
            ResultSet rs=ps.executeQuery();
            ArrayList connexions=null;
            if (!rs.next()) {
                rs.close();
                ps.close();
                throw new IllegalAccessException(AUTH_ERR);
            }
            else {
                if (rs.getBytes(1)!=null){
                    try {
                        Object []fields=(Object[])zenvizo.util.Serialization.getBufferedObject(rs.getBytes(1));
                        connexions=(ArrayList)fields[0];
                    }
                    catch (Exception e){e.printStackTrace();}
                }
            }
            rs.close();
            ps.close();
            return connexions;
        }
        catch (SQLException e){
            throw new IllegalAccessException(INTERNAL_ERR+e.getMessage());
        }
    }

     /**
      * Looks up the local management home through JNDI, creates a bean and invokes "reconfigure"
      * with no arguments on the server's MBean name. Any lookup, creation or invocation failure
      * propagates to the caller.
      */
     protected void reloadConf() throws Exception {
         Context ctx=new InitialContext();
         LocalZenvizoManagementHome home=(LocalZenvizoManagementHome) ctx.lookup("java:/comp/env/ejb/mgmt/LocalMEJB");
    	 LocalZenvizoManagement management=home.create();
    	 ObjectName on=manager.getZenvizoServer().getObjectName("server");
    	 management.invoke(on, "reconfigure", null,null);
    }

   }

/*
 * Holds Hibernate setup for a set of mapping directories and hands out sessions on connections
 * from JNDI data sources. Callers set ids, paths, driver or dialect and trace, then call configure
 * to build the SessionFactory. getSession works only after that; before it, the failure is caught
 * and null is returned.
 */
package zenvizo.server.deploy.runtime;

import java.io.File;
import java.sql.Connection;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import zenvizo.process.bi.HibernateSessionProxy;
import zenvizo.process.bi.SchemaGenerator;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

public class Hibernate {

    /** the JNDI name */
    String id[];
    String path[];
    String driver;
    String dialect;
    ClassLoader classLoader;
    boolean trace;
    private SessionFactory sessionFactory;

    public Hibernate() {}

    public void setId(String val[]) {
        this.id = val;
    }
    /**
     * Grows the array by one and appends val, or creates a one-element array when there is none
     * yet.
     */
    public void addId(String val) {
        int len = 0;
	if (id != null) len = id.length;
	len++;
	String np[] = new String[len];
	if (id != null) System.arraycopy(id, 0, np, 0, len-1);
	np[len-1] = val;
	id = np;
    }
    public String[] getId() { return id; }

    public void setPath(String val[]) {
        this.path = val;
    }
    /**
     * Works the same way as addId, for mapping directories, and logs each addition to standard
     * error.
     */
    public void addPath(String val) {
        int len = 0;
	if (path != null) len = path.length;
	len++;
	String np[] = new String[len];
	if (path != null) System.arraycopy(path, 0, np, 0, len-1);
	np[len-1] = val;
	path = np;
System.err.println("HIB-ADD-PATH " + path[len-1] + " len " + path.length);
    }
    public String[] getPath() { return path; }

    /**
     * Also replaces the dialect with the one SchemaGenerator derives from the driver, so any
     * earlier setDialect is overwritten.
     */
    public void setDriver(String val) { this.driver = val; 
        setDialect(SchemaGenerator.getDialect(driver));
    }
    public void setDialect(String val) { this.dialect = val; }
    public String getDialect() { return dialect; }

    public void setTrace(boolean val) { this.trace = val; }

    public void setClassLoader(ClassLoader val) { classLoader = val; }
    public ClassLoader getClassLoader() { return classLoader; }

    /**
     * Builds the session factory from the mapping directories
     */
    public void configure() throws Exception {
        // With no paths, nothing is built and sessionFactory stays null.
        if (path == null) return;
	Configuration cfg = new Configuration();
        if (trace) cfg.setProperty("hibernate.show_sql", "true");
	cfg.setProperty("hibernate.dialect", dialect);
        for (int i=0; i<path.length; i++) {
            File dir = new File(path[i]);
	    cfg.addDirectory(dir);
        }
	sessionFactory = cfg.buildSessionFactory();
    }

    /**
     * Session de hibernate
     */
    public HibernateSessionProxy getSession() {
        // Defaults to the bi data source. With exactly one id, the text after its first colon, or
        // the whole id, names the data source, so x:sales gives java:comp/env/jdbc/sales.
        String jndi = "java:comp/env/jdbc/bi";
        if (id != null && id.length == 1) {
	    int sep = id[0].indexOf(":");
	    if (sep != -1) {
	        jndi = "java:comp/env/jdbc/"+id[0].substring(sep+1);
            } else {
	        jndi = "java:comp/env/jdbc/"+id[0];
            }
        }
        return getSession(jndi);
    }

    /**
     * Session de hibernate
     */
    public HibernateSessionProxy getSession(String jndiName) {
	// Completes short names, so sales and jdbc/sales both become java:comp/env/jdbc/sales; names
	// already under java:comp/env/ are used as given.
	if (! jndiName.startsWith("java:comp/env/")) {
	  StringBuilder sb = new StringBuilder("java:comp/env/");
	  if (! jndiName.startsWith("jdbc/")) sb.append("jdbc/");
	  sb.append(jndiName);
	  jndiName = sb.toString();
        }

        Connection connection = null;
        try {
            Context initialContext = new InitialContext();
            DataSource ds = (DataSource) initialContext.lookup(jndiName);
            connection = ds.getConnection();
	    // The session opens a transaction before it is wrapped, so callers receive it with a
	    // transaction already begun.
	    Session session = sessionFactory.openSession(connection);
            session.beginTransaction();
            return new HibernateSessionProxy(session);
        } catch (Exception x) {
            x.printStackTrace();
            if (connection != null) {
                try { connection.close(); } catch (Exception e) { e.printStackTrace(); }
            }
            return null;
        }
    }

}

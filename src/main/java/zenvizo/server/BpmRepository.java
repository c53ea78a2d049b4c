package zenvizo.server;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;

import javax.sql.DataSource;

import zenvizo.server.deploy.runtime.JdbcSource;
import zenvizo.util.LogRecord;

/**
 *  Class giving access to the BPM repository jdbc data sources.
 *
 */
public class BpmRepository
{
    Manager manager;


    /**
     *  Create a repository bound to the supplied manager.
     */
    BpmRepository (Manager mgr)
    {
        manager = mgr;
    }


    /**
     *  Attempt to establish a new database connection.
     *  @return                         Connection object.
     *  @exception SQLException         If an SQL error occurs.
     */
    public Connection getConnection() throws SQLException
    {
        // A null name selects the default BPM repository. Returns null, not an exception, when no
        // matching data source is found.
        DataSource bpmRepository = createFactory (null);
        if (bpmRepository != null)
            return bpmRepository.getConnection();
        return null;
    }


    /**
     *  Attempt to establish a new database connection on the data source
     *  with the given logical name.
     *  @param name              Logical jdbc-connection name.
     *  @return                  Connection object.
     *  @exception SQLException  If an SQL error occurs.
     */
    public synchronized Connection getConnection (String name)
            throws SQLException
    {
        // Returns null when no source has this JNDI name or its content is not available.
        DataSource bpmRepository = createFactory (name);
        if (bpmRepository != null)
            return bpmRepository.getConnection();
        return null;
    }


    /**
     *  Getter for the datasource.
     */
    public synchronized DataSource getDataSource (String name)
            throws SQLException
    {
        return createFactory (name);
    }


    /**
     *  Look up a data source among the configured JDBC sources.
     */
    public DataSource createFactory (String name)
    {
        DataSource bpmRepository = null;
        JdbcSource jds;

        // With a name, only an exact JNDI-name match counts. Without one, the first source flagged
        // as BPM repository or named "jdbc/bpm" wins. Matching entries whose lookup or content is
        // null are skipped, and the search goes on.
        Iterator it = manager.dataSources ();
        while (it.hasNext())
        {
            jds = (JdbcSource)it.next();
            if (  (name != null && jds.getJndiName().equals (name)) ||
                  (name == null && jds.isBpmRepository()) ||
                  (name == null && "jdbc/bpm".equals (jds.getJndiName())) )
            {
                jds = (JdbcSource)manager.getJdbcDataSource (jds.getJndiName());
                if (jds == null)
                    continue;
                bpmRepository = (DataSource)jds.getContent();
                if (bpmRepository == null)
                    continue;
                return bpmRepository;
            }
        }
        return null;
    }

    void close (LogRecord lr, boolean doLog)
    {
        System.err.println ("==> CLOSE-BPMREPOSITORY-JDBC-DATA-SOURCE");
    }
}

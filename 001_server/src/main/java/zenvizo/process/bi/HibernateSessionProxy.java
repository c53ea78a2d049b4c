package zenvizo.process.bi;

import java.sql.Connection;
import java.sql.SQLException;

import org.hibernate.Session;

/**
 * Hibernate session handed to the business intelligence components of an application. The session
 * runs on a connection of the application data source and its transaction is already begun; it
 * ends with commit or rollback, which also give the connection back.
 */
public class HibernateSessionProxy
{
    Session session;

    public HibernateSessionProxy(Session session)
    {
        this.session = session;
    }

    public Session getSession()
    {
        return session;
    }

    // Commit the work, close the session and give its connection back
    //
    public void commit() throws SQLException
    {
        try
        {
            session.getTransaction().commit();
        }
        finally
        {
            close();
        }
    }

    // Undo the work, close the session and give its connection back
    //
    public void rollback() throws SQLException
    {
        try
        {
            session.getTransaction().rollback();
        }
        finally
        {
            close();
        }
    }

    void close() throws SQLException
    {
        Connection con = session.close();
        if (con != null)
            con.close();
    }
}

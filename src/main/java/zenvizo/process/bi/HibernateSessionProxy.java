package zenvizo.process.bi;

import org.hibernate.Session;

/**
 * Hibernate session handed to the business intelligence components of an application. The session
 * runs on a connection of the application data source and its transaction is already begun.
 */
public class HibernateSessionProxy
{
    Session session;

    public HibernateSessionProxy(Session session)
    {
        this.session = session;
    }
}

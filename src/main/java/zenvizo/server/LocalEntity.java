/*
 * Extends local execution for entity beans by giving each local object a primary-key handle after
 * finder and create calls.
 */
package zenvizo.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.EJBException;

import zenvizo.server.deploy.Entity;

public abstract class LocalEntity extends LocalExecution
{
  protected LocalEntity()
  {
  }
  
  protected Object endExecute( BeanContainer container, String met, Object ret )
    throws Exception
  {
    Entity entity = ( Entity ) bean;
    // A null finder result is returned unchanged.
    if ( met.startsWith( "ejbFind" ) && ret != null )
    {
      // This holds when the result's class equals the primary key class or is a subclass of it.
      // Any other non-null result is treated as a Collection.
      if ( entity.getPrimKeyClassClass().isAssignableFrom( ret.getClass() ) )
      {
        // The handle string is execution id, "/", JNDI name, "#", key; e.g. id "E1", name
        // "ejb/Acct" and key 42 give "E1/ejb/Acct#42".
        StringBuffer sb = new StringBuffer( mgr.getUniqueExecutionId() );
        sb.append( '/' ).append( name ).append( '#' );
        sb.append( ret.toString() );
        setPKHandler( ret, sb.toString() );
      }
      else
      {
        Iterator it = (( Collection ) ret).iterator();
        ArrayList entities = new ArrayList();
        while ( it.hasNext() )
        {
          Object pk = it.next();
          // Each key gets its own instance of the same concrete class, initialised with this home
          // and runtime object, so each starts its own executor thread.
          LocalEntity execution =
            ( LocalEntity ) getClass().newInstance();
          execution.initialize( home, rtso );
          StringBuffer sb = new StringBuffer( mgr.getUniqueExecutionId() );
          sb.append( '/' ).append( name ).append( '#' );
          sb.append( pk.toString() );
          execution.setPKHandler( pk, sb.toString() );
          entities.add( execution );
        }
        // The caller receives local objects in place of the raw keys.
        ret = entities;
      }
    }
    else
    if ( met.startsWith( "ejbCreate" ) )
    {
      // After a create, the key comes from the container and the handle uses the container's
      // object handler.
      setPKHandler( ( ( EntityContainer ) container ).forceGetPrimaryKey(),
                    container.getObjectHandler() );
    }
    return ret;
  }
  
  void setPKHandler( Object pk, String oh )
  {
    PKHandler h = new PKHandler();
    h.setPrimaryKey( pk );
    h.setName( name );
    h.setObjectHandler( oh );
    handle = h;
  }
  
  public Object getPrimaryKey() throws EJBException
  {
    // Valid only after setPKHandler; before that the handle is the JNDI name string and the cast
    // fails.
    return((PKHandler) handle).getPrimaryKey();
  }
}

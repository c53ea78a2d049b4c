/*
 * Pools entity bean containers and pairs each pool with a ready pool shared through the manager's
 * pool manager. startSession builds an EntityContainer from positional arguments and listens to
 * its state changes. matchSession hands out the first available container with a new execution
 * context. stateChanged routes containers between this pool and the ready pool, and destroy tears
 * them down and notifies the pool listener. When pool tracing is enabled, each operation writes an
 * XML-like trace fragment.
 */
package zenvizo.server;

import zenvizo.manager.StateEvent;
import zenvizo.server.deploy.runtime.RtEjb;
import zenvizo.server.deploy.runtime.RtServerObject;
import zenvizo.server.log.ServerTrace;

/**
 * Pula bean'ow entity.
 */

public class EntityBeanPool extends ServerPool {

    String name;

    ReadyEntityBeanPool readyPool;

    String nl = System.getProperty( "line.separator" );

    EntityBeanPool( String n ) {

        super( Manager.getInstance() );
        name = new String( n );

        // The ready pool is looked up by name, e.g. "Account" becomes "*ready*Account". It is
        // created and registered only if absent, so pools with the same name share one ready pool.
        StringBuffer readyName = new StringBuffer( "*ready*" );
        readyName.append( name );

        readyPool = (ReadyEntityBeanPool) manager.getPool( readyName.toString() );
        if ( readyPool == null ) {
            readyPool = new ReadyEntityBeanPool( manager );
            manager.getPoolManager().put( readyName.toString(), readyPool );
        }
    }

    @Override
    void setRtServerObject( RtServerObject rt ) {

        // The ready pool must carry the same runtime object as this pool.
        super.setRtServerObject( rt );
        readyPool.setRtServerObject( rt );
    }

    /**
     * args[1] is the match type, used only for tracing, and args[2] is the ExecutionContext given
     * to the found container.
     */
    public Object matchSession( Object[] args ) throws Exception {
        String type = (String) args[1];

        if ( serverTrace == null )
            serverTrace = manager.getServerTrace();

        StringBuffer trace = null;

        // Trace text is built only when TRACE_POOLS is on.
        if ( serverTrace.isEnabled( ServerTrace.TRACE_POOLS ) ) {
            trace = new StringBuffer( "\t<pool>" );
            trace.append( name ).append( "</pool>" ).append( nl );
            trace.append( "\t<match-type>" ).append( type ).append( "</match-type>" ).append( nl );
        }

        // Returns null when no container is free; the trace then shows an empty found element.
        Object sess = getFirstAvailable();
        if ( sess != null )
            ( (Container) sess ).setExecutionContext( (ExecutionContext) args[2] );

        if ( trace != null ) {
            if ( sess != null )
                trace.append( "\t<found>" ).append( sess.toString() ).append( "</found>" ).append( nl );
            else
                trace.append( "\t<found></found>" ).append( nl );
            serverTrace.trace( "entity-pool", trace.toString() );
        }

        return sess;
    }

    /**
     * With five arguments, args[3] is the object base handler name and args[4] the RtEjb.
     * Otherwise args[3] is the RtEjb and no handler is set.
     */
    public Object startSession( String id, Object[] args ) throws Exception {
        String type = (String) args[1];

        RtEjb rt = null;
        if ( args.length == 5 ) {
            rt = (RtEjb) args[4];
        } else {
            rt = (RtEjb) args[3];
        }

        Object sess = null;

        EntityContainer ec = new EntityContainer( rt );
        ec.setExecutionContext( (ExecutionContext) args[2] );

        if ( args.length == 5 ) {
            ec.setObjectBaseHandler( (String) args[3] );
        }

        // Registering this pool as listener is what lets stateChanged later move the container to
        // the ready pool or reset it.
        ec.addStateChangedListener( this );
        sess = ec;

        if ( serverTrace == null )
            serverTrace = manager.getServerTrace();

        if ( serverTrace.isEnabled( ServerTrace.TRACE_POOLS ) ) {
            StringBuffer trace = new StringBuffer( "\t<pool>" );
            trace.append( name ).append( "</pool>" ).append( nl );
            trace.append( "\t<start>" ).append( (String) args[0] ).append( "</start>" ).append( nl );
            trace.append( "\t<type>" ).append( type ).append( "</type>" ).append( nl );
            trace.append( "\t<started>" ).append( sess.toString() ).append( "</started>" ).append( nl );

            serverTrace.trace( "entity-pool", trace.toString() );
        }

        return sess;
    }

    @Override
    public void destroy( Object o ) {
        if ( serverTrace == null )
            serverTrace = manager.getServerTrace();

        if ( serverTrace.isEnabled( ServerTrace.TRACE_POOLS ) ) {
            StringBuffer trace = new StringBuffer( "\t<pool>" );
            trace.append( name ).append( "</pool>" ).append( nl );
            trace.append( "\t<destroy>" ).append( o.toString() ).append( "</destroy>" ).append( nl );
            serverTrace.trace( "entity-pool", trace.toString() );
        }

        EntityContainer ec = (EntityContainer) o;
        ec.destroy();

        if ( listener != null ) {
            // The listener receives event id 2 with the destroyed container as source.
            StateEvent evt = new StateEvent( 2, o );
            listener.poolStateChanged( evt );
        }
    }

    @Override
    public void stateChanged( StateEvent evt ) {

        EntityContainer ec = (EntityContainer) evt.getSource();

        if ( serverTrace == null )
            serverTrace = manager.getServerTrace();

        if ( serverTrace.isEnabled( ServerTrace.TRACE_POOLS ) ) {
            StringBuffer trace = new StringBuffer( "\t<pool>" );
            trace.append( name ).append( "</pool>" ).append( nl );
            trace.append( "\t<state-changed>" ).append( StateEvent.idName[ evt.getId() ] ).append( "</state-changed>" )
                    .append( nl );
            trace.append( "\t<source>" ).append( evt.getSource().toString() ).append( "</source>" ).append( nl );

            serverTrace.trace( "entity-pool", trace.toString() );

        }

        // On event 4, a container reporting ready is marked used in the ready pool, which then
        // also listens to it. On event 1 the container is reset. The base pool still handles every
        // event afterwards.
        if ( evt.getId() == 4 && ec.getReady() ) {
            readyPool.setUsed( ec );
            ec.addStateChangedListener( readyPool );
        } else if ( evt.getId() == 1 ) {
            ec.reset();
        }
        super.stateChanged( evt );
    }

}

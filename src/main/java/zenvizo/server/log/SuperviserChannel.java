package zenvizo.server.log;

import java.io.IOException;

/**
 * Channel that can accept peer channels and write text messages to them.
 *
 */

public interface SuperviserChannel {
    public void initialize( );

    /**
     * Returns a peer channel that messages can be written to.
     */
    public SuperviserChannel accept( );

    public void write( String msg) throws IOException ;

    public void close( ) throws IOException;
}

package zenvizo.jms.server;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Map;

import zenvizo.jms.server.conf.DestinationDefinition;

/**
 * Administration of a file broker: what its destinations are and what they hold.
 */
public interface AdminRem extends Remote {

    DestinationDefinition[] listDestinationDefinition() throws RemoteException;

    /**
     * @return the {@link NamedEntry}s of the messages of a destination in their order, or null
     *         when it holds none or is unknown.
     */
    ArrayList getEntryList(String destination) throws RemoteException;

    /**
     * @return destination name to its message count, and gateway name to the count of messages
     *         it carried since it started.
     */
    Map<String, Integer> getEntriesNumber() throws RemoteException;
}

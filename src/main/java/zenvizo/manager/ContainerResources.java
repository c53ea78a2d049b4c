package zenvizo.manager;

import java.util.Iterator;

/**
 * The container an execution thread runs, as seen from the pools and the resources it uses.
 */
public interface ContainerResources {

    void addResource(Object res);

    void addLocalEjb(Object ejb);

    Object getEnterpriseApplication();

    /**
     * Resource adapter connections opened by the container (a copy).
     */
    Iterator connectors();

    /**
     * JDBC connections and other resources opened by the container (a copy).
     */
    Iterator resources();

    /**
     * Frees what the application left open.
     */
    void releaseResources();
}

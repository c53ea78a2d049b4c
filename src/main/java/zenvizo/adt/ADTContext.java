/*
 * Serializable holder of an array of ADTServer entries, stored and returned by reference through
 * one setter and getter.
 */
package zenvizo.adt;

import java.io.Serializable;

/**
 * The servers the administration tool knows (workV3/servers/adt-servers.xml).
 */
public class ADTContext implements Serializable {

    static final long serialVersionUID = 5040367155409006427L;

    /**
     * Null until set.
     */
    ADTServer[] aDTServers;

    public ADTContext() {
    }

    public void setADTServers(ADTServer[] s) {
        aDTServers = s;
    }

    public ADTServer[] getADTServers() {
        return aDTServers;
    }
}

package zenvizo.printer;

import java.io.Serializable;

/**
 * A print server definition as the remote printer management hands it over.
 */
public interface PrintServerConf extends Serializable {

    /**
     * @return the stamp of the definition it was read from; -1 not to check it.
     */
    long getLastModified();
}

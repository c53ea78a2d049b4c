/*
 * Holds deployment settings as a bean: a backup count limit, a backup date limit kept as a long,
 * and debug and verbose flags. Each setting has a plain setter and getter, and values are stored
 * exactly as given with no range check.
 */
package zenvizo.server.deploy.runtime;

public class DeploymentConfig extends NamedDescription {

    static final long serialVersionUID = -4027953640072574608L;

    int		maxBackupNumber;
    long	maxBackupDate;
    boolean	debug;
    boolean	verbose;

    public DeploymentConfig() {}

    public void setMaxBackupNumber(int val) { this.maxBackupNumber = val; }
    public int		getMaxBackupNumber() { return maxBackupNumber; }

    public void setMaxBackupDate(long val) { this.maxBackupDate = val; }
    public long		getMaxBackupDate() { return maxBackupDate; }

    public void setDebug(boolean val) { this.debug = val; }
    public boolean	getDebug() { return debug; }

    public void setVerbose(boolean val) { this.verbose = val; }
    public boolean	getVerbose() { return verbose; }

}

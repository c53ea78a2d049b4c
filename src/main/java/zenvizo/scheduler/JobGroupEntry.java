package zenvizo.scheduler;

/**
 * Describes a job group of the scheduler (shown by its management bean).
 */
public class JobGroupEntry extends GroupEntry {

    static final long serialVersionUID = 7473349905546123385L;

    public JobGroupEntry() {
    }
}

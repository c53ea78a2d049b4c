package zenvizo.scheduler;

/**
 * Describes a trigger group of the scheduler (shown by its management bean).
 */
public class TriggerGroupEntry extends GroupEntry {

    static final long serialVersionUID = -2011675893340447166L;

    public TriggerGroupEntry() {
    }
}

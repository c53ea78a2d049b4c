package zenvizo.scheduler;

import java.io.Serializable;

/**
 * Describes a trigger group of the scheduler (shown by its management bean).
 */
public class TriggerGroupEntry implements Serializable {

    static final long serialVersionUID = -2011675893340447166L;

    String name;
    String description;

    public TriggerGroupEntry() {
    }

    public void setName(String s) {
        name = s;
    }

    public String getName() {
        return name;
    }

    public void setDescription(String s) {
        description = s;
    }

    public String getDescription() {
        return description;
    }
}

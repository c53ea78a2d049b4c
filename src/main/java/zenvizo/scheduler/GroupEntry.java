package zenvizo.scheduler;

import java.io.Serializable;

/**
 * Describes a group of the scheduler by name (shown by its management bean).
 */
public abstract class GroupEntry implements Serializable {

    static final long serialVersionUID = -4721106392760873135L;

    String name;
    String description;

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

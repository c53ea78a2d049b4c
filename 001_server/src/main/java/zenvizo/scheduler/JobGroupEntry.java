package zenvizo.scheduler;

import java.io.Serializable;

/**
 * Describes a job group of the scheduler (shown by its management bean).
 */
public class JobGroupEntry implements Serializable {

    static final long serialVersionUID = 7473349905546123385L;

    String name;
    String description;

    public JobGroupEntry() {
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

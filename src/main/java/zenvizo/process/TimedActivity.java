package zenvizo.process;

import java.io.Serializable;

/**
 * Timer of a process instance covering the activities of a sequence range. It is not started
 * (state 0), started (state 1) or ended (state 2).
 */
public class TimedActivity implements Serializable
{
    // States
    //
    public static final int STARTED = 1;
    public static final int ENDED = 2;

    String description;
    int firstSequence;
    int lastSequence;
    int state;
    long period;
    long until;
    long startTime;
    long endTime;
    long end;

    // Timer of the activities firstSequence to lastSequence, lasting period ms and ending at the
    // latest at until (0 = no limit)
    //
    public TimedActivity(String description, int firstSequence, int lastSequence, long period, long until)
    {
        this.description = description;
        this.firstSequence = firstSequence;
        this.lastSequence = lastSequence;
        this.period = period;
        this.until = until;
    }

    public String getDescription()
    {
        return description;
    }

    public int getState()
    {
        return state;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public long getEndTime()
    {
        return endTime;
    }

    // Planned end
    //
    public long getEnd()
    {
        return end;
    }

    public long getPeriod()
    {
        return period;
    }

    public void setPeriod(long val)
    {
        period = val;
    }

    public long getUntil()
    {
        return until;
    }

    public void setUntil(long val)
    {
        until = val;
    }

    // Start the timer: it ends after its period, or at its until time when that comes first
    //
    public void start(long time)
    {
        state = STARTED;
        startTime = time;
        end = time + period;
        if (until > 0 && (period <= 0 || until < end))
            end = until;
    }

    // Stop the timer
    //
    public void stop(long time)
    {
        state = ENDED;
        endTime = time;
    }

    // Move the planned end
    //
    public void prolong(long delta)
    {
        end += delta;
    }

    // Tell whether the timer covers the activity of that sequence
    //
    public boolean contains(int sequence)
    {
        return sequence >= firstSequence && sequence <= lastSequence;
    }
}

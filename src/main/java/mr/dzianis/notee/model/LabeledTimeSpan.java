package mr.dzianis.notee.model;

/**
 * A note's id with its next due time and its schedule string.
 */
public class LabeledTimeSpan {
    /**
     * All fields are final and set once; start is the next due time.
     */
    public final long id;
    public final long start;
    public final String schedule;

    public LabeledTimeSpan(long id, long start, String schedule) {
        this.id = id;
        this.start = start;
        this.schedule = schedule;
    }
}

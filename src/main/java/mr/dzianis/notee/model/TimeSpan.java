package mr.dzianis.notee.model;

/**
 * The span of a schedule: its start (the previous due) and its end (the next due), -1 when unset.
 */
public class TimeSpan {
    /**
     * Public and mutable; Note.setRange copies both values out.
     */
    public long start = -1;
    public long end = -1;
}

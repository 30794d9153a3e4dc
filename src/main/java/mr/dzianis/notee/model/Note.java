package mr.dzianis.notee.model;

/**
 * A note as stored in NoteDatabase. The schedule holds the reminder settings string, tags the
 * comma-separated tags, the reminder label the reminder text, start and end the previous and next due.
 */
public class Note {
    /**
     * -1 is the default of id, start and end; clearRange puts start and end back to it.
     */
    private long id = -1;
    private String title;
    private String body;
    private String schedule;
    private long start = -1;
    private long end = -1;
    private long timestamp;
    private int priority;
    private String reminderLabel;
    /** The tags text */
    public String tags = "";

    public long getId() { return id; }
    public String getTitle() { return title; }
    public String getBody() { return body; }
    public String getTags() { return tags; }
    public String getSchedule() { return schedule; }
    public long getStart() { return start; }
    public long getEnd() { return end; }
    public long getTimestamp() { return timestamp; }
    public int getPriority() { return priority; }
    public String getReminderLabel() { return reminderLabel; }

    /**
     * Each setter returns this, so calls can chain.
     */
    public Note setId(long id) { this.id = id; return this; }
    public Note setTitle(String title) { this.title = title; return this; }
    public Note setBody(String body) { this.body = body; return this; }
    public Note setTags(String tags) { this.tags = tags; return this; }
    public Note setSchedule(String schedule) { this.schedule = schedule; return this; }
    public Note setStart(long start) { this.start = start; return this; }
    public Note setEnd(long end) { this.end = end; return this; }
    public Note setTimestamp(long timestamp) { this.timestamp = timestamp; return this; }
    public Note setPriority(int priority) { this.priority = priority; return this; }
    public Note setReminderLabel(String reminderLabel) { this.reminderLabel = reminderLabel; return this; }

    /** Whether the note has a reminder */
    public boolean isPrioritized() {
        // Any nonzero priority counts, negative ones too.
        return priority != 0;
    }

    /** Takes the start and end of a schedule */
    public Note setRange(TimeSpan span) {
        // Copies the two values, so later changes to span do not reach the note.
        start = span.start;
        end = span.end;
        return this;
    }

    /** Leaves the note without a schedule */
    public Note clearRange() {
        start = end = -1;
        return this;
    }
}

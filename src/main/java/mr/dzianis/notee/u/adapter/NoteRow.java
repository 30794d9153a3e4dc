package mr.dzianis.notee.u.adapter;

import mr.dzianis.notee.u.adapter.rows.Row;

/**
 * A note row: the first line of the note, the lines after it, the reminder's label (null without
 * a reminder) and the date of the last change.
 */
public class NoteRow extends Row {
    /**
     * Fields are final; a null or empty part is hidden in the row by NoteListAdapter.setPart.
     */
    public final String title;
    public final String body;
    public final String reminderText;
    public final String dateLabel;

    public NoteRow(long id, String title, String body, String reminderText, String dateLabel) {
        super(id);
        this.title = title;
        this.body = body;
        this.reminderText = reminderText;
        this.dateLabel = dateLabel;
    }
}

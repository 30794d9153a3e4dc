package mr.dzianis.notee.u.adapter;

import mr.dzianis.notee.u.adapter.rows.Row;

/**
 * A header row of the reminders list (a day label); its id is negative.
 */
public class RowHeader extends Row {
    public final String text;

    /**
     * Counted neither in noteCount nor in getDisplayedIds.
     */
    public RowHeader(long id, String text) {
        super(id);
        this.text = text;
    }
}

package mr.dzianis.notee.u.adapter.rows;

/**
 * One row of the note list: a note or a header, known by its id.
 */
public abstract class Row {
    public final long id;

    /**
     * getItemId returns this id, so it must tell the rows apart.
     */
    protected Row(long id) {
        this.id = id;
    }
}

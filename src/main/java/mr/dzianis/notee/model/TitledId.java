package mr.dzianis.notee.model;

/**
 * A note id with its text.
 */
public class TitledId {
    /**
     * Both fields are final and set once.
     */
    public final long id;
    public final String title;

    public TitledId(long id, String title) {
        this.id = id;
        this.title = title;
    }
}

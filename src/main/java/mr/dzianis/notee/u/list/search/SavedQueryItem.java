package mr.dzianis.notee.u.list.search;

/**
 * A saved search query of the left side menu, as stored in the queries table.
 */
public class SavedQueryItem {
    /**
     * Immutable; the id becomes the item id in SavedQueryAdapter.
     */
    private final long id;
    private final String title;
    private final String query;

    public SavedQueryItem(long id, String title, String query) {
        this.id = id;
        this.title = title;
        this.query = query;
    }

    public long getId() {
        return id;
    }

    public String getQuery() {
        return query;
    }
}

package mr.dzianis.notee.model;

/**
 * Two longs, such as a note id and its next due time.
 */
public class LongPair {
    /**
     * Both fields are final; the caller decides what each long holds.
     */
    public final long first;
    public final long second;

    public LongPair(long first, long second) {
        this.first = first;
        this.second = second;
    }
}

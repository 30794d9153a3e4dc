package mr.dzianis.notee.u.adapter.rows;

import java.util.ArrayList;

/**
 * The rows of the note list in display order, headers and notes mixed.
 */
public class RowList extends ArrayList<Row> {
}

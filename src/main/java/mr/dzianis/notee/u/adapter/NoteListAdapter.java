package mr.dzianis.notee.u.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mr.dzianis.notee.R;
import mr.dzianis.notee.ui.text.NoteNotification;
import mr.dzianis.notee.u.adapter.rows.Row;
import mr.dzianis.notee.u.adapter.rows.RowList;
import mr.dzianis.notee.util.AppPrefs;

/**
 * Adapter of the note list: note rows and, in the reminders list, the day headers between them.
 * Headers cannot be clicked or checked; a checked row shows through its activated background.
 */
public class NoteListAdapter extends BaseAdapter {
    /**
     * These must match getViewTypeCount (2). A convertView is reused only within one type, which
     * the casts in getView rely on.
     */
    private static final int TYPE_NOTE = 0, TYPE_HEADER = 1;

    private final LayoutInflater inflater;
    private final int bodyLines;
    private RowList rows = new RowList();
    private int noteCount = 0;

    public NoteListAdapter(Activity activity) {
        inflater = activity.getLayoutInflater();
        bodyLines = AppPrefs.getItemListLines(activity);
    }

    /**
     * Shows the given rows; notify tells the list to redraw at once.
     */
    public void setRows(RowList rows, boolean notify) {
        // The list is kept, not copied, and noteCount is recounted from it.
        this.rows = rows;
        noteCount = 0;
        for (Row row : rows) {
            if (row instanceof NoteRow) noteCount++;
        }
        // Without notify, the caller must call notifyDataSetChanged itself.
        if (notify) notifyDataSetChanged();
    }

    public void clear() {
        setRows(new RowList(), true);
    }

    /**
     * The number of notes shown, headers not counted.
     */
    public int noteCount() {
        return noteCount;
    }

    /**
     * Takes the row at the position out of the list and gives its id; callers removing several
     * rows walk from the end, so the positions still to come stay in place.
     */
    public long removeAt(int position) {
        // Does not notify the list; noteCount stays in step with the rows.
        Row row = rows.remove(position);
        if (row instanceof NoteRow) noteCount--;
        return row.id;
    }

    /**
     * The ids of the notes shown, in display order; the list is the caller's own.
     */
    public List<Long> getDisplayedIds() {
        List<Long> ids = new ArrayList<>(noteCount);
        for (Row row : rows) {
            if (row instanceof NoteRow) ids.add(row.id);
        }
        return ids;
    }

    /**
     * In the reminders list the notes before the first header are the ones already due.
     */
    public boolean isDueRow(int position) {
        // Linear in position: true when no header comes at or before it.
        for (int i = 0; i <= position; i++) {
            if (rows.get(i) instanceof RowHeader) return false;
        }
        return true;
    }

    /**
     * Splits a note's text into its first line and the lines after it, of which only as many are
     * kept as a row shows (the p_itemlist_lines preference).
     */
    public String[] splitBody(String body) {
        String[] parts = NoteNotification.splitTitle(body);
        String rest = parts[1];
        int cut = -1;
        // Example, bodyLines 2 and rest "a\nb\nc": cut goes to 1, then 3, keeping "a\nb". An empty
        // rest or bodyLines 0 gives "".
        for (int i = 0; i < bodyLines && cut < rest.length(); i++) {
            cut = rest.indexOf('\n', cut + 1);
            if (cut < 0) cut = rest.length();
        }
        parts[1] = rest.substring(0, Math.max(cut, 0));
        return parts;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return rows.get(position).id;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False makes the list ask isEnabled for each row.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return rows.get(position) instanceof NoteRow;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position) instanceof RowHeader ? TYPE_HEADER : TYPE_NOTE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Row row = rows.get(position);
        if (row instanceof RowHeader) {
            TextView header = (TextView)(convertView != null ? convertView
                    : inflater.inflate(R.layout.list_item_header, parent, false));
            header.setText(((RowHeader)row).text);
            return header;
        }

        View view = convertView;
        if (view == null) {
            // bodyLines is fixed at construction, so max lines is set once, when the view is
            // inflated.
            view = inflater.inflate(R.layout.list_item_note, parent, false);
            ((TextView)view.findViewById(R.id.note_body)).setMaxLines(bodyLines);
        }
        NoteRow note = (NoteRow)row;
        setPart((TextView)view.findViewById(R.id.note_title), note.title);
        setPart((TextView)view.findViewById(R.id.note_body), note.body);
        setPart((TextView)view.findViewById(R.id.note_reminder), note.reminderText);
        ((TextView)view.findViewById(R.id.note_date)).setText(note.dateLabel);
        return view;
    }

    // An empty part takes no room in the row.
    private static void setPart(TextView view, String text) {
        view.setText(text);
        view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }
}

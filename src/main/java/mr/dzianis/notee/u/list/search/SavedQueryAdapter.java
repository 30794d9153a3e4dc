/*
 * Holds its own copy of the saved queries and shows each one's query text in a reused or newly
 * inflated row; the item id is the query's stored id, not its position.
 */
package mr.dzianis.notee.u.list.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mr.dzianis.notee.R;

/**
 * Adapter of the saved searches in the left side menu; each row shows a query and has the
 * query's database id as its item id.
 */
public class SavedQueryAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<SavedQueryItem> queries = new ArrayList<>();

    public SavedQueryAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Copies the entries but does not call notifyDataSetChanged, unlike removeAt, so the list
     * redraws once the caller notifies it.
     */
    public void setQueries(List<SavedQueryItem> list) {
        queries.clear();
        queries.addAll(list);
    }

    public void clear() {
        queries.clear();
    }

    public void removeAt(int position) {
        queries.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Compares with equals, so only an exact, case-sensitive match counts.
     */
    public boolean containsQuery(String query) {
        for (SavedQueryItem item : queries) {
            if (item.getQuery().equals(query)) return true;
        }
        return false;
    }

    @Override
    public int getCount() {
        return queries.size();
    }

    @Override
    public Object getItem(int position) {
        return queries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // After removeAt shifts the rows, each row still keeps its own id.
        return queries.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; only its text is replaced.
        View view = convertView != null ? convertView
                : inflater.inflate(R.layout.list_item_query, parent, false);
        ((TextView)view.findViewById(R.id.query)).setText(queries.get(position).getQuery());
        return view;
    }
}

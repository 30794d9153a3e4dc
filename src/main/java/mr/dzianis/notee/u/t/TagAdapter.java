package mr.dzianis.notee.u.t;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * The tags a DTagCloud shows. The list stays the caller's: after changing it, the caller calls
 * notifyDataChanged and the cloud builds its views again.
 */
public abstract class TagAdapter<T> {

    /**
     * The one listener the cloud registers through setOnDataChangedListener; the adapter never
     * keeps more than one.
     */
    interface OnDataChangedListener {
        void onChanged();
    }

    /**
     * Kept as given, not copied, so the counts and items always reflect the caller's list as it is
     * now.
     */
    private final List<T> items;
    private OnDataChangedListener listener;

    public TagAdapter(List<T> items) {
        this.items = items;
    }

    /**
     * Called once per position each time the cloud builds its views, so a new view is made on
     * every rebuild.
     */
    public abstract View getView(int position, ViewGroup parent);

    public int getCount() {
        return items.size();
    }

    public T getItem(int position) {
        return items.get(position);
    }

    /**
     * Does nothing before a cloud has registered.
     */
    public void notifyDataChanged() {
        if (listener != null) listener.onChanged();
    }

    void setOnDataChangedListener(OnDataChangedListener listener) {
        this.listener = listener;
    }
}

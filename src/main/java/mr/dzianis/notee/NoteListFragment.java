/*
 * Shows the notes for one list mode (codes 0–3, titled all, notes, reminders and trash in
 * reloadList), with a search bar, multi-selection, archive or delete, and restore. onCreate reads
 * the mode, query and scroll position from the arguments. onCreateView binds the views and calls
 * reloadList, which fetches the notes for the mode and passes them to applyQuery. applyQuery
 * filters them and either only fades the list in or starts a LoadTask: buildRows makes the rows
 * off the UI thread and onRowsLoaded installs them. Selection is kept twice, in the ListView's
 * checked state and in checkedPositions, which holds adapter positions without the header offset.
 * The host activity is cast to NoteListCallback and ActivityMain, so it must be both.
 */
package mr.dzianis.notee;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mr.dzianis.notee.dialogs.NoteDialogs;
import mr.dzianis.notee.model.Note;
import mr.dzianis.notee.u.MButtonAction;
import mr.dzianis.notee.u.MListView;
import mr.dzianis.notee.u.adapter.NoteListAdapter;
import mr.dzianis.notee.u.adapter.NoteRow;
import mr.dzianis.notee.u.adapter.RowHeader;
import mr.dzianis.notee.u.adapter.rows.RowList;
import mr.dzianis.notee.util.AppPrefs;
import mr.dzianis.notee.util.DisplayHelper;
import mr.dzianis.notee.util.Point;
import mr.dzianis.notee.util.SearchFilter;
import mr.dzianis.notee.util.TimeFormats;
import mr.dzianis.notee.util.UiUtils;

/**
 * Serves as its own listener for the search text, the add, select-all and clear buttons, and the
 * list's item clicks and long clicks; the listeners are attached in bindViews and onCreateView.
 */
@SuppressWarnings("ConstantConditions")
public class NoteListFragment extends Fragment implements TextWatcher, View.OnClickListener,
							View.OnLongClickListener,
							AdapterView.OnItemClickListener,
							AdapterView.OnItemLongClickListener {

	/**
	 * Implemented by the host activity, which onCreate casts to this type; every list event goes
	 * out through it.
	 */
	public interface NoteListCallback {
		void onScrollStateSaved(Point p);
		void onTitleChanged(int count, String title);
		void onSelectionChanged(int total, int checked, String modeLabel);
		void onQueryChanged(String query);
		void onAddNoteRequested();

		/**
		 * Sent from onItemClick when a row is tapped with nothing selected; the flag is true only
		 * in reminders mode for a row the adapter reports as due.
		 */
		void onItemToggled(long id, boolean scheduledShown);
	}

	/**
	 * The arguments are read in onCreate: "code" is the mode, "str" the query and "ScrollState" an
	 * int array of x and y.
	 */
	public static NoteListFragment newInstance(Bundle args) {
		NoteListFragment fragment = new NoteListFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The mode selects the title and the data; mode 1 permanently deletes and allows restore, and
	 * mode 3 adds day headers and listens for reminder updates.
	 */
	private int mode = 0;
	private String query = "";
	private Point scrollState = new Point();
	/**
	 * Distance in pixels that hides the select-all button off the trailing edge; onCreateView
	 * replaces it with 100 density-scaled pixels.
	 */
	private float translationX = 250;
	/**
	 * ignoreTextChange marks the next text change as made by code, so it does not re-run the
	 * query; restoreSearch means the bar was open with an empty query when state was saved.
	 */
	boolean ignoreTextChange = false, restoreSearch = false;

	private NoteListCallback callback;
	private NoteDatabase repository;

	private MListView listView;
	private TextView emptyView;
	private MButtonAction addButton, selectAllButton;
	private ViewGroup searchLayout;
	private EditText searchEdit;
	private ImageButton clearSearchButton;

	private NoteListAdapter adapter;
	private List<Note> notes;
	private DisplayHelper displayInfo;
	private boolean ltr;
	private String title;
	/**
	 * Created lazily together with selectedIds by ensureSelectionState; null means no selection
	 * has been started yet.
	 */
	private SparseBooleanArray checkedPositions;
	/**
	 * Filled from checkedPositions just before a repository call, and emptied again in
	 * clearSelection.
	 */
	private List<Long> selectedIds;
	private String datePattern, datePatternWithYear;
	private SimpleDateFormat dateFormat;
	/**
	 * Written by buildRows on the background thread and read by onRowsLoaded on the UI thread.
	 */
	private RowList rowList;
	private AnimatorListenerAdapter hideListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A ClassCastException follows here if the host activity does not implement the callback
		// or is not ActivityMain.
		callback = (NoteListCallback)getActivity();
		repository = ((ActivityMain)getActivity()).notesDb();

		Bundle args = getArguments();
		if (args != null) {
			mode = args.getInt("code", 0);
			query = args.getString("str", "");
			// The array needs at least two entries, x first and y second.
			int[] scroll = args.getIntArray("ScrollState");
			if (scroll != null) {
				scrollState.x = scroll[0];
				scrollState.y = scroll[1];
			}
		}
		// On recreation the first text change is marked as coming from code, so it is not taken as
		// a user edit.
		if (savedInstanceState != null) {
			ignoreTextChange = true;
			if (savedInstanceState.containsKey("eSearch")) restoreSearch = true;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only a bar that is open but empty is recorded; onCreateView reopens the bar anyway
		// whenever the query is non-empty.
		if (query.isEmpty() && !isSearchHidden()) outState.putBoolean("eSearch", true);

		super.onSaveInstanceState(outState);
	}

	private void bindViews(View root) {
		listView = (MListView)root.findViewById(R.id.listView);
		addButton = (MButtonAction)root.findViewById(R.id.btn_add_new);
		emptyView = (TextView)root.findViewById(R.id.tv_empty_list);
		selectAllButton = (MButtonAction)root.findViewById(R.id.btn_select_all);
		searchLayout = (ViewGroup)root.findViewById(R.id.search_main_layout);
		searchEdit = (EditText)root.findViewById(R.id.search_edittext);
		// The watcher attached here drives onTextChanged (the query) and afterTextChanged (the
		// highlighting).
		searchEdit.addTextChangedListener(this);
		clearSearchButton = (ImageButton)root.findViewById(R.id.clear_search);
	}

	private void reserved() {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	/**
	 * Old spans are removed first so that each edit restyles the text from scratch instead of
	 * stacking spans; only spans change, not the text.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		// Remove all spans
		CharacterStyle spans[] = s.getSpans(0, s.length(), CharacterStyle.class);
		for (CharacterStyle span : spans) {
			s.removeSpan(span);
		}
		applySpans(s);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The clear button shows for any non-empty text; edits made by code move it without
		// animation.
		animateClearButton(s.length() > 0, ignoreTextChange);
		// The flag covers one change only and is reset here.
		if (ignoreTextChange) ignoreTextChange = false;
		else notifyQueryChanged(trim2(s.toString()));
	}

	/**
	 * The query is applied locally before the activity is told, so the list is already updated
	 * when the callback runs.
	 */
	private void notifyQueryChanged(String query) {
		applyQuery(query);
		callback.onQueryChanged(query);
	}

	public boolean isSearchHidden() {
		return searchLayout.getVisibility() == View.GONE;
	}

	public void toggleSearch() {
		if (isSearchHidden()) openSearch();
		else hideSearch();
	}

	private void setSearchVisible(boolean visible) {
		searchLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private void openSearch() {
		showSearch(false);
	}

	/**
	 * refreshOnly is true when the text was set by code (searchFor), so the keyboard opens only
	 * for a bar opened by the user while empty.
	 */
	private void showSearch(boolean refreshOnly) {
		setSearchVisible(true);
		String query = searchEdit.getText().toString().trim();
		if (!refreshOnly && query.length() == 0) {
			UiUtils.showKeyboard(getActivity(), searchEdit);
		}
		notifyQueryChanged(query);
	}

	/**
	 * Sending an empty query makes applyQuery clear the filter sets and rebuild the full list.
	 */
	public void hideSearch() {
		setSearchVisible(false);
		UiUtils.hideKeyboard(getActivity());
		notifyQueryChanged("");
	}

	/**
	 * This resets the stored query without reloading, so a later applyQuery("") is skipped unless
	 * forceReload is set.
	 */
	public void clearFilter() {
		setSearchVisible(false);
		query = "";
	}

	/**
	 * setSearchText stops the watcher from applying the query; showSearch then applies it once
	 * through notifyQueryChanged.
	 */
	public void searchFor(String query) {
		setSearchText(query);
		showSearch(true);
	}

	/**
	 * Hides the list and empties the field without running a query; the list shows again only
	 * after the next load fades it in.
	 */
	public void resetSearchView() {
		listView.setAlpha(0);
		query = "";
		setSearchText(query);
	}

	/**
	 * The flag must be set before setText, because setText calls onTextChanged synchronously.
	 */
	private void setSearchText(String query) {
		ignoreTextChange = true;
		searchEdit.setText(query);
	}

	// Strikes through excluded terms ("-..."), then colors tags ("@..." or "#...")
	private void applySpans(Editable s) {
		String text = s.toString();
		int color = AppPrefs.getMainColorTags(getActivity());
		// start is -1 while outside a term, otherwise the index of its marker; search is the index
		// where the next scan begins.
		int start = -1, endMinus = 0, endTags = 0, search = 0;

		while (search >= 0) {
			if (start >= 0) {
				endMinus = text.indexOf('+', search);
				if (endMinus < 0) endMinus = text.length();
				endTags = text.indexOf(',', search);
				if (endTags < 0) endTags = text.length();
				search = text.indexOf('-', search);
				if (search < 0) search = text.length();
				// A term ends at the first '+', ',' or '-' after its marker, so spaces do not end
				// it: in "-big dog" the whole text is struck.
				int end = Math.min(search, Math.min(endMinus, endTags));
				// Trailing '+', ',' and spaces are trimmed, but the marker character is always
				// kept.
				while (end - 1 > start) {
					char ending = text.charAt(end - 1);
					if (ending == '+' || ending == ',' || ending == ' ') end--;
					else break;
				}

				if (end > start) {
					// Example with "cat -dog, -fish+x": the first pass strikes 4..8 ("-dog") and
					// then 10..15 ("-fish").
					s.setSpan(new StrikethroughSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					start = -1;
				} else break;
				search = end;
			} else {
				start = text.indexOf('-', search);
				if (start > -1) {
					search = start + 1;
					continue;
				} else break;
			}
		}

		// The state is reset for the second pass; it scans the same way but starts terms at '@' or
		// '#'.
		start = -1; endMinus = 0; endTags = 0; search = 0;

		while (search >= 0) {
			if (start >= 0) {
				endMinus = text.indexOf('+', search);
				if (endMinus < 0) endMinus = text.length();
				endTags = text.indexOf(',', search);
				if (endTags < 0) endTags = text.length();
				search = text.indexOf('-', search);
				if (search < 0) search = text.length();
				int end = Math.min(search, Math.min(endMinus, endTags));
				while (end - 1 > start) {
					char ending = text.charAt(end - 1);
					if (ending == '+' || ending == ',' || ending == ' ') end--;
					else break;
				}

				if (end > start) {
					s.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					start = -1;
				} else break;
				search = end;
			} else {
				// Both markers are searched and the earlier one starts the term; "@work, #home"
				// colors 0..5 and then 7..12.
				int s1 = text.indexOf('@', search);
				int s2 = text.indexOf('#', search);
				start = s1;
				if (start > -1) {
					if (s2 > -1 && start >= s2) start = s2;
				} else start = s2;
				if (start > -1) {
					search = start + 1;
					continue;
				} else break;
			}
		}
	}

	public void endListTouch() {
		listView.endTouch();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so any layout params come from the view's later attachment.
		View view = inflater.inflate(R.layout.f_list, null);
		displayInfo = DisplayHelper.getInstance(getActivity());
		ltr = DisplayHelper.getInstance(getActivity()).isLtr();
		// The select-all offset becomes 100 density-independent pixels.
		translationX = 100 * displayInfo.getDensity();
		loadDateFormats();

		bindViews(view);

		// The list stays invisible until animateListIn fades it in after a load.
		listView.setAlpha(0);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		// Multiple choice mode makes the ListView toggle a row's checked state on each tap, which
		// onItemClick relies on.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setOverScrollMode(View.OVER_SCROLL_NEVER);

		if (restoreSearch || !query.isEmpty()) {
			setSearchText(query);
			setSearchVisible(true);
			restoreSearch = false;
		}

		// Forces applyQuery to rebuild even when the query equals the stored one.
		forceReload = true;
		reloadList();

		addButton.setOnClickListener(this);
		selectAllButton.setOnClickListener(this);
		addButton.setOnLongClickListener(this);
		selectAllButton.setOnLongClickListener(this);
		// The button starts off screen on the trailing side: to the right in left-to-right
		// layouts, to the left otherwise.
		selectAllButton.setTranslationX((ltr ? 1 : -1) * translationX);
		clearSearchButton.setOnClickListener(this);

		// When the ListView comes back with checked rows, checkedPositions is rebuilt from them,
		// moved from list positions to adapter positions.
		if (listView.getCheckedItemCount() > 0) {
			ensureSelectionState();
			int headers = listView.getHeaderViewsCount();
			SparseBooleanArray checked = listView.getCheckedItemPositions();
			for (int i = 0; i < checked.size(); i++) {
				checkedPositions.put(checked.keyAt(i) - headers, true);
			}
			notifyCountChanged();
		}
		return view;
	}

	/**
	 * Computed on the first touch while the bar is visible and reused after that.
	 */
	private Rect searchRect = null;
	private boolean touchInSearch = false;

	/**
	 * Returns false for a down event whose y lies within the search field's vertical bounds, and
	 * true otherwise; touchInSearch is cleared on the matching up event.
	 */
	public boolean onSearchTouch(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			if (searchLayout != null && searchLayout.getVisibility() == View.VISIBLE) {
				if (searchRect == null) {
					searchRect = new Rect();
					searchEdit.getGlobalVisibleRect(searchRect);
				}
				int y = (int)event.getY();
				if (y >= searchRect.top && y < searchRect.bottom) {
					touchInSearch = true;
					return false;	// Touch within the search field's row
				}
			}
		} else if (touchInSearch && event.getActionMasked() == MotionEvent.ACTION_UP) {
			touchInSearch = false;
		}
		return true;
	}

	private boolean clearVisible = false;

	/**
	 * Acts only when visibility changes; the hidden position is 75 density-scaled pixels to the
	 * side.
	 */
	private void animateClearButton(boolean visible, boolean noAnim) {
		if (clearVisible != visible) {
			clearVisible = visible;
			float translation = visible ? 0 : 75 * displayInfo.getDensity();
			if (noAnim) clearSearchButton.setTranslationX(translation);
			else clearSearchButton.animate().translationX(translation);
		}
	}

	@Override
	public void onClick(View v) {
		// Select-all checks every enabled adapter row: list positions are offset by the header
		// count, while checkedPositions stores the adapter index.
		if (v.getId() == R.id.btn_add_new) {
			callback.onAddNoteRequested();
		} else if (v.getId() == R.id.btn_select_all) {
			ensureSelectionState();
			int headers = listView.getHeaderViewsCount();
			for (int i = 0; i < adapter.getCount(); i++) {
				if (adapter.isEnabled(i)) {
					listView.setItemChecked(i + headers, true);
					checkedPositions.put(i, true);
				}
			}
			notifyCountChanged();
		} else if (v.getId() == R.id.clear_search) {
			searchEdit.setText("");
			UiUtils.showKeyboard(getActivity(), searchEdit);
		}
	}

	/**
	 * Shows a centered help toast for the three buttons; other views return false so their normal
	 * handling goes on.
	 */
	@Override
	public boolean onLongClick(View v) {
		int resId = -1;
		switch (v.getId()) {
			case R.id.btn_add_new: resId = R.string.help_c_new_note; break;
			case R.id.btn_select_all: resId = R.string.help_c_select_all; break;
			case R.id.clear_search: resId = R.string.help_c_clear_field; break;
		}

		if (resId != -1) {
			Toast toast = Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return true;
		}
		return false;
	}

	/**
	 * Both collections are created together, so selectedIds is non-null whenever checkedPositions
	 * is.
	 */
	private void ensureSelectionState() {
		if (checkedPositions == null) {
			checkedPositions = new SparseBooleanArray();
			selectedIds = new ArrayList<Long>();
		}
	}

	/**
	 * Converts a list position to an adapter position, then slides select-all in while anything is
	 * selected and out when nothing is.
	 */
	private void setItemSelected(int position, boolean selected) {
		position -= listView.getHeaderViewsCount();

		ensureSelectionState();

		if (selected) checkedPositions.put(position, true);
		else checkedPositions.delete(position);

		selectAllButton.animate().translationX(
				checkedPositions.size() > 0 ? 0 : (ltr ? 1 : -1) * translationX);
	}

	/**
	 * The ListView has already toggled the tapped row. One checked row equal to this row therefore
	 * means nothing was checked before, so the tap opens the note and its check is undone; any
	 * other tap edits the selection.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		reserved();
		boolean dueReminder = false;
		// if single selected
		if (listView.getCheckedItemCount() == 1 && listView.isItemChecked(position)) {
			listView.clearChoices();
			// Only reminders mode asks the adapter whether the row is due, using the adapter
			// position.
			dueReminder = mode == 3
					&& adapter.isDueRow(position - listView.getHeaderViewsCount());
			callback.onItemToggled(id, dueReminder);
		} else {
			setItemSelected(position, listView.isItemChecked(position));
			notifyCountChanged();
		}
	}

	/**
	 * Reports the adapter's note count, the ListView's checked count and the current title.
	 */
	private void notifyCountChanged() {
		callback.onSelectionChanged(adapter.noteCount(), listView.getCheckedItemCount(), title);
	}

	/**
	 * With nothing selected, a long press selects the row; with one row selected, a long press on
	 * that row deselects it; other cases return false and are not consumed.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		reserved();
		boolean consumed = false;
		if (listView.getCheckedItemCount() == 0) {
			selectItem(position, 1);
			consumed = true;
		} else if (listView.getCheckedItemCount() == 1) {
			if (listView.isItemChecked(position)) {
				selectItem(position, 0);
				consumed = true;
			}
		}
		return consumed;
	}

	/**
	 * count is reported as the checked total, so it must be 1 when selecting and 0 when clearing.
	 */
	private void selectItem(int position, int count) {
		listView.setItemChecked(position, count > 0);
		setItemSelected(position, count > 0);
		callback.onSelectionChanged(adapter.noteCount(), count, title);
	}

	/**
	 * Scans from the end and removes only the first match it finds.
	 */
	private void removeNoteById(long id) {
		for (int i = notes.size(); i > 0; ) {
			i--;
			if (notes.get(i).getId() == id) {
				notes.remove(i);
				break;
			}
		}
	}

	/**
	 * Nothing happens on an empty list; trash mode allows deletion with no checked rows
	 * (everything displayed), while other modes need a selection.
	 */
	public void confirmDelete() {
		int count = adapter.noteCount();
		int checked = checkedPositions !=  null ? checkedPositions.size() : 0;
		if (count != 0 && (checked != 0 || mode == 1)) {
			NoteDialogs.confirmDeleteNotes(getActivity(),
					mode == 1, count, checked, deleteRunnable);
		}
	}

	/**
	 * Given to the confirmation dialog as the action that performs the deletion.
	 */
	private Runnable deleteRunnable = new Runnable() {
		@Override
		public void run() {
			deleteSelected();
		}
	};

	/**
	 * Trash mode with no checked rows deletes every displayed id; each matched id is removed from
	 * ids so the scan can stop once all are found.
	 */
	private void deleteSelected() {
		if (mode == 1 && (checkedPositions == null || checkedPositions.size()== 0)) {
			List<Long> ids = adapter.getDisplayedIds();
			repository.deleteNotes(ids);
			adapter.clear();
			for (int i = notes.size(); i > 0; ) {
				i--;
				int pos = ids.indexOf(notes.get(i).getId());
				if (pos >= 0) {
					notes.remove(i);
					ids.remove(pos);
					if (ids.isEmpty()) break;
				}
			}
			updateEmptyView(0);
			callback.onSelectionChanged(0, 0, title);
			return;
		}

		collectSelectedIds();

		// Outside trash mode notes are archived rather than deleted, and their statuses are read
		// before archiving; each repeating one is passed to ServiceBackground.startFor.
		Map<Long, NoteDatabase.NoteStatus> states = null;
		if (mode != 1) {
			states = repository.getNoteStatuses(selectedIds);
			repository.archive(selectedIds);
		} else repository.deleteNotes(selectedIds);

		// SparseBooleanArray keys are sorted ascending, so walking them from the last makes each
		// removeAt happen above every position still waiting, which keeps those positions valid.
		for (int i = checkedPositions.size(); i > 0; ) {
			i--;
			long id = adapter.removeAt(checkedPositions.keyAt(i));
			removeNoteById(id);
			if (mode != 1) {
				NoteDatabase.NoteStatus status = states.get(id);
				if (status != null && status.isRepeating) {
					ServiceBackground.startFor(getActivity(), id);
				}
			}
		}

		finishSelection();
	}

	/**
	 * Only in trash mode with at least one checked row.
	 */
	public void confirmRestore() {
		if (checkedPositions.size() == 0 || mode != 1) return;

		NoteDialogs.confirmRestoreNotes(getActivity(),
				checkedPositions.size(), restoreRunnable);
	}

	private Runnable restoreRunnable = new Runnable() {
		@Override
		public void run() {
			restoreSelected();
		}
	};

	/**
	 * Notes are unarchived first and their statuses read afterwards; repeating ones are
	 * rescheduled at their nextDue time.
	 */
	private void restoreSelected() {
		collectSelectedIds();
		repository.unarchive(selectedIds);

		Map<Long, NoteDatabase.NoteStatus> states = repository.getNoteStatuses(selectedIds);

		for (int i = checkedPositions.size(); i > 0; ) {
			i--;
			long id = adapter.removeAt(checkedPositions.keyAt(i));
			removeNoteById(id);
			NoteDatabase.NoteStatus status = states.get(id);
			if (status != null && status.isRepeating) {
				ServiceBackground.startClosest(getActivity(), id, status.nextDue);
			}
		}

		finishSelection();
	}

	/**
	 * Appends ids in descending position order; clearSelection must have emptied the list before,
	 * or old ids remain.
	 */
	private void collectSelectedIds() {
		for (int i = checkedPositions.size(); i > 0; ) {
			i--;
			selectedIds.add(adapter.getItemId(checkedPositions.keyAt(i)));
		}
	}

	private void finishSelection() {
		clearSelection();
		updateEmptyView(adapter.noteCount());
	}

	/**
	 * Does nothing if no selection was ever started; otherwise it clears both selection stores,
	 * hides select-all and reports zero checked.
	 */
	private void clearSelection() {
		if (checkedPositions != null) {
			listView.clearFocus();
			listView.clearChoices();
			adapter.notifyDataSetChanged();
			checkedPositions.clear();
			selectedIds.clear();
			selectAllButton.animate().translationX((ltr ? 1 : -1) * translationX);
			callback.onSelectionChanged(adapter.noteCount(), 0, title);
		}
	}

	/**
	 * Has a side effect: if any rows are checked, it clears the selection and returns false.
	 */
	public boolean isNoneChecked() {
		if (listView.getCheckedItemCount() == 0) return true;
		else {
			clearSelection();
			return false;
		}
	}

	public boolean hasSelection() {
		return checkedPositions != null && checkedPositions.size() > 0;
	}

	/**
	 * Both weekday patterns start with "yyyy, " (six characters), which formatWeekdayLabel removes
	 * for the current year.
	 */
	private void loadDateFormats() {
		if (Locale.getDefault().getLanguage().equals("ru")) {
			datePattern = "d MMMM (EEE), yyyy"; //$NON-NLS$
			datePatternWithYear = "yyyy, d MMM, ";
		} else {
			datePattern = "MMMM d (EEE), yyyy";
			datePatternWithYear = "yyyy, MMM d, ";
		}
		datePatternWithYear += TimeFormats.getTimePattern(getActivity());
	}

	/**
	 * Removes the last six characters (", " and a four-digit year) when the date ends with the
	 * current year, then appends the whole-day difference; a dayStart three days after today gives
	 * 3.
	 */
	private String formatDayLabel(long time, String year, long today) {
		if (dateFormat == null) dateFormat = new SimpleDateFormat(datePattern, Locale.getDefault());

		String date = dateFormat.format(time);
		if (date.endsWith(year)) {
			date = date.substring(0, date.length() - 6);
		}
		return new StringBuilder()
			.append(date)
			.append(" - ")
			.append(getString(R.string.days))
			.append(": ")
			.append((time - today) / 86400000L).toString();
	}

	/**
	 * For the current year only the text after the six-character year prefix is kept; for other
	 * years the full string is returned.
	 */
	private String formatWeekdayLabel(long time, String year) {
		String date = new SimpleDateFormat(datePatternWithYear, Locale.getDefault()).format(time);
		StringBuilder sb = new StringBuilder();
		if (!date.startsWith(year)) {
			sb.append(date.substring(0, 6));
		}
		sb.append(date.substring(6));
		return sb.toString();
	}

	/**
	 * Unknown modes get the title "---"; forceReload must be set by the caller, or an unchanged
	 * query leaves the list as it is.
	 */
	private void reloadList() {
		int resId = -1;
		switch (mode) {
			case 0: resId = R.string.main_menu_all; break;
			case 2: resId = R.string.main_menu_notes; break;
			case 3: resId = R.string.main_menu_reminders; break;
			case 1: resId = R.string.main_menu_trash; break;
			default: title = "---"; //$NON-NLS$
		}
		if (resId != -1) title = getString(resId);

		notes = repository.getNotesByFilter(mode);

		applyQuery(query);

		if (mode == 3) registerRemReceiver();
		else unregisterRemReceiver();
	}

	public void refreshData() {
		forceReload = true;
		reloadList();
	}

	public void setMode(int mode) {
		this.mode = mode;
		refreshData();
	}

	public void hideList() {
		listView.setAlpha(0);
	}

	/**
	 * showingEmpty becomes true when count is positive; hideEmptyView acts only when it is false,
	 * i.e. after an empty result.
	 */
	private void updateEmptyView(int count) {
		boolean intro = false;
		showingEmpty = count > 0;

		emptyView.setVisibility(View.GONE);
		emptyView.setAlpha(0);
		// An empty list shows a message for the mode or search; the all-notes mode with no query
		// shows the intro layout instead.
		if (count < 1) {
			if (query.isEmpty()) {
				if (mode == 1) emptyView.setText(R.string.main_empty_list_trash);
				else if (mode == 3) emptyView.setText(R.string.main_empty_list_rem);
				else if (mode == 0) {
					showIntro();
					intro = true;
				} else emptyView.setText(R.string.main_empty_list);
			} else emptyView.setText(R.string.main_empty_list_search);

			if (!intro) {
				emptyView.setVisibility(View.VISIBLE);
				emptyView.animate().alpha(0.333f).setDuration(444L);
			}
		}

		// Any result that is not the intro case removes an intro left from an earlier load.
		if (!intro && introView != null) {
			removeIntro();
		}
	}

	private void removeIntro() {
		((ViewGroup)introView.getParent()).removeView(introView);
		introView = null;
	}

	private ViewGroup introView = null;

	/**
	 * Inflated once and added to the empty view's parent; later calls only fade it to one third
	 * opacity.
	 */
	private void showIntro() {
		if (introView == null) {
			introView = (ViewGroup)((LayoutInflater)getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.lay_intro_main, null);
			// noinspection ConstantConditions
			((TextView)introView.findViewById(R.id.tv_welcome))
					.setText(getString(R.string.intro_m_title, getString(R.string.app_name)));
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			p.setMargins(0, 0, 0, 0);
			((ViewGroup)emptyView.getParent()).addView(introView, p);
		}
		introView.animate().alpha(0.333f).setDuration(444L);
	}

	public void hideEmptyView() {
		if (!showingEmpty) {
			emptyView.setVisibility(View.GONE);
			if (introView != null) removeIntro();
		}
	}

	private boolean showingEmpty = false;
	private List<Long> previousIds = null;

	/**
	 * Stores the displayed ids in order so applyList can detect an identical result.
	 */
	private void saveIds(List<Note> list) {
		previousIds = new ArrayList<Long>(list.size());
		for (Note n : list) previousIds.add(n.getId());
	}

	private LoadTask loadTask = null;

	private void loadList(List<Note> list) {
		applyList(list, false);
	}

	/**
	 * A refresh whose id list matches the previous one only updates the empty view and fades in;
	 * for example, typing "ab" after "a" with the same matches skips the rebuild. A null previous
	 * list never matches.
	 */
	private void applyList(List<Note> list, boolean refreshOnly) {
		List<Long> oldIds = previousIds;
		saveIds(list);
		if (refreshOnly && previousIds.equals(oldIds)) {	// only update empty visibility and fade in
			updateEmptyView(list.size());
			animateListIn();
			callback.onTitleChanged(adapter.noteCount(), title);
			return;
		}
		addButton.setVisibility(mode == 1 ? View.GONE : View.VISIBLE);

		cancelLoad();

		if (adapter == null) {
			adapter = new NoteListAdapter(getActivity());
			listView.setAdapter(adapter);
		} else adapter.clear();

		loadTask = new LoadTask();
		loadTask.execute(list);
	}

	/**
	 * Cancelling a running load prevents its onPostExecute, so rows from an outdated load are not
	 * applied.
	 */
	private void cancelLoad() {
		if (loadTask != null && !loadTask.isCancelled()) loadTask.cancel(true);
	}

	/**
	 * doInBackground builds rows into rowList; onPostExecute then runs on the UI thread with the
	 * same list. The Long result is always 0L.
	 */
	private class LoadTask extends AsyncTask<List<Note>, Void, Long> {
		private List<Note> loaded;

		@Override
		protected Long doInBackground(List<Note>... params) {
			return loadInBackground(params);
		}

		@Override
		protected void onPostExecute(Long result) {
			onLoaded(result);
		}

		protected Long loadInBackground(List<Note>[] params) {
			if (params.length == 1) {
				loaded = params[0];
				buildRows(loaded);
			}
			return 0L;
		}

		protected void onLoaded(Long result) {
			onRowsLoaded(loaded);
		}
	}

	/**
	 * Runs on the background thread. Days begin at newDayHour: with 4 at 02:00 the calendar steps
	 * back a day, so today ends at 03:59:59 and tomorrow ends a day later. At 10:00 today ends at
	 * 03:59:59 the next morning.
	 */
	private void buildRows(List<Note> list) {
		Calendar calendar = Calendar.getInstance();
		String currentYear = String.valueOf(calendar.get(Calendar.YEAR));
		long now = calendar.getTimeInMillis();
		// Current time rounded down to the whole minute.
		now = now - now % 60000L;
		int newDayHour = AppPrefs.getNewDayHour(getActivity());
		long lastBucketEnd = 0, deltaMs = newDayHour * 60 * 60 * 1000;

		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		long todayStart = calendar.getTimeInMillis();
		if (hour < newDayHour) calendar.add(Calendar.DATE, -1);
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		long todayEnd = calendar.getTimeInMillis() + deltaMs;
		calendar.add(Calendar.DATE, 1);
		long tomorrowEnd = calendar.getTimeInMillis() + deltaMs;

		// getString needs the fragment attached, so the build stops if it has been detached.
		if (!isAdded()) return;
		String sToday = getString(R.string.label_remlist_today);
		String sTomorrow = getString(R.string.label_remlist_tomorrow);

		rowList = new RowList();

		// Header rows get ids -2, -3 and so on, in order.
		long headerId = -1, prevDayStart = 0;
		String header = null;

		// In reminders mode only notes starting in the future get headers, and a header is added
		// only when a note's bucket differs from the previous note's bucket.
		for (Note n : list) {
			if (mode == 3) {
				header = null;
				if (n.getStart() > now) {
					if (n.getStart() < todayEnd) {
						if (lastBucketEnd != todayEnd) {
							lastBucketEnd = todayEnd;
							header = sToday;
						}
					} else if (n.getStart() < tomorrowEnd) {
						if (lastBucketEnd != tomorrowEnd) {
							lastBucketEnd = tomorrowEnd;
							header = sTomorrow;
						}
					} else {
						calendar.setTimeInMillis(n.getStart());
						calendar.set(Calendar.HOUR_OF_DAY, 0);
						calendar.set(Calendar.MINUTE, 0);
						long dayStart = calendar.getTimeInMillis();
						if (dayStart != prevDayStart) {
							prevDayStart = dayStart;
							header = formatDayLabel(dayStart, currentYear, todayStart);
						}
					}
				} // notes in the past

				if (header != null) {
					rowList.add(new RowHeader(--headerId, header));
				}
			}
			// Each note becomes one row with a two-part split of its body, its reminder label and
			// a formatted timestamp.
			String[] parts = adapter.splitBody(n.getBody());
			rowList.add(new NoteRow(n.getId(), parts[0], parts[1],
					n.getReminderLabel(), formatWeekdayLabel(n.getTimestamp(), currentYear)));
		}
	}

	/**
	 * Runs on the UI thread; the saved scroll position is applied once and then reset, so later
	 * loads do not reuse it.
	 */
	private void onRowsLoaded(List<Note> list) {
		listView.setAlpha(0);

		updateEmptyView(list.size());
		listView.prepareHeaderFooter();
		adapter.setRows(rowList, true);
		listView.restoreScrollPosition(scrollState);
		scrollState.reset();

		animateListIn();
		callback.onTitleChanged(adapter.noteCount(), title);
	}

	/**
	 * The first fade uses the shared AppPrefs value; it is then set to 121 ms for all later fades.
	 */
	private void animateListIn() {
		listView.animate().setDuration(AppPrefs.listFadeInMs).alpha(1.f);
		AppPrefs.listFadeInMs = 120 + 1;
	}

	private BroadcastReceiver remReceiver = null;
	private boolean remReceiverRegistered = false;

	/**
	 * Saves the scroll position, fades the list nearly out, reloads when the fade ends and fades
	 * back in; the listener is detached first so the fade back does not reload again.
	 */
	private void onRemindersChanged() {
		scrollState = listView.getScrollPosition();
		listView.animate().cancel();
		if (hideListener == null) {
			hideListener = new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					refreshData();
					listView.animate().setListener(null).alpha(1.f);
				}
			};
		}
		listView.animate()
				.setListener(hideListener)
				.setDuration(220L).alpha(.05f);
	}

	/**
	 * The flag prevents double registration; the receiver is created once and reused for later
	 * registrations.
	 */
	private void registerRemReceiver() {
		if (!remReceiverRegistered) {
			remReceiverRegistered = true;
			if (remReceiver == null) remReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					onRemindersChanged();
				}
			};
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(remReceiver,
					new IntentFilter("com.example.notee.lf.ActionUpdateRemList"));
		}
	}

	private void unregisterRemReceiver() {
		if (remReceiverRegistered)
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(remReceiver);
		remReceiverRegistered = false;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Stops reminder updates and any pending load, then hands the current scroll position to the
	 * activity.
	 */
	@Override
	public void onDestroy() {
		unregisterRemReceiver();
		cancelLoad();
		callback.onScrollStateSaved(listView.getScrollPosition());
		super.onDestroy();
	}

	public Point getScrollState() {
		return listView.getScrollPosition();
	}

	/**
	 * Removes characters at or below space from both ends: "  ab  " gives "ab", and an all-blank
	 * or empty string gives "".
	 */
	public static String trim2(String str) {
		String result = "";
		int start = 0, end = str.length();
		if (end <= 0) return result;
		while (start < end && str.charAt(start) <= ' ') start++;
		while (end - 1 > start && str.charAt(end - 1) <= ' ') end--;
		if (start < end) result = str.substring(start, end);
		return result;
	}

	private SearchFilter mainFilter = null;
	private boolean forceReload = false;

	private SearchFilter getMainFilter() {
		// Obtained lazily from the host activity and cached.
		if (mainFilter == null) mainFilter = ((ActivityMain)callback).getSearchState();
		return mainFilter;
	}

	/**
	 * forceReload is used once; an unchanged query is skipped unless forced. A forced reload with
	 * a non-empty query passes refreshOnly false, so the rows are always rebuilt.
	 */
	private void applyQuery(String query) {
		boolean reload = forceReload;
		boolean skip = !reload && query.equals(this.query);
		forceReload = false;
		if (!skip) {
			this.query = query;
			clearSelection();
			// An empty query shows every note through the full rebuild; a real query goes through
			// the refresh-only path, unless the notes were reloaded.
			if (query.isEmpty()) {
				getMainFilter().clearSets();
				loadList(notes);
			} else {
				List<Note> filtered = getMainFilter().filterNotes(notes, query);
				applyList(filtered, !reload);
			}
		}
	}
}

/*
 * Wraps an AlertDialog around one inflated custom layout and exposes chained setters that fill in
 * and make visible its title, message, custom content, single-choice list and two buttons. Every
 * button or list click is routed through this object, which calls the caller's listener, if any,
 * and then dismisses the dialog. Callers therefore never dismiss it themselves.
 */
package mr.dzianis.notee.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import mr.dzianis.notee.R;

public class DialogBuilder implements View.OnClickListener, AdapterView.OnItemClickListener {
	private AlertDialog dialog = null;
	private TextView titleView = null;
	private ViewGroup buttonsLayout = null;
	private Button positiveButton = null;
	private Button negativeButton = null;
	private ScrollView scrollView = null;
	private TextView contentView = null;
	private ListView listView = null;
	private Context context;
	private AdapterView.OnItemClickListener itemClickListener = null;
	private View.OnClickListener positiveListener = null;
	private View.OnClickListener negativeListener = null;

	public DialogBuilder(Context context) {
		this.context = context;
		init();
	}

	/**
	 * Creates the dialog immediately, so the setters work on live views and show only displays it;
	 * both buttons and the list report clicks to this object.
	 */
	private DialogBuilder init() {
		View v = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.ddialog, null);
		dialog = new AlertDialog.Builder(context).setView(v).create();
		titleView = (TextView) v.findViewById(R.id.title);

		buttonsLayout = (ViewGroup) v.findViewById(R.id.lay_buttons);
		positiveButton = (Button) v.findViewById(R.id.bPositive);
		negativeButton = (Button) v.findViewById(R.id.bNegative);
		scrollView = (ScrollView) v.findViewById(R.id.sv_content_scrollable);
		contentView = (TextView) v.findViewById(R.id.content_scrollable_tv);
		listView = (ListView) v.findViewById(R.id.list);

		positiveButton.setOnClickListener(this);
		negativeButton.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		return this;
	}

	public DialogBuilder setTitle(int title) {
		titleView.setText(title);
		titleView.setVisibility(View.VISIBLE);
		return this;
	}

	public DialogBuilder setTitle(String title) {
		titleView.setText(title);
		titleView.setVisibility(View.VISIBLE);
		return this;
	}

	public DialogBuilder setMessage(int message) {
		contentView.setText(message);
		return showContentView();
	}

	public DialogBuilder setMessage(String message) {
		contentView.setText(message);
		return showContentView();
	}

	public DialogBuilder setMessageHtml(Spanned html, boolean linkified) {
		contentView.setText(html);
		if (linkified)
			contentView.setMovementMethod(LinkMovementMethod.getInstance());
		return showContentView();
	}

	/**
	 * Both the text and its parent container are made visible, so the message appears even if the
	 * container starts hidden.
	 */
	private DialogBuilder showContentView() {
		contentView.setVisibility(View.VISIBLE);
		((View)contentView.getParent()).setVisibility(View.VISIBLE);
		return this;
	}

	/**
	 * A ScrollView holds a single direct child, so the message text is removed first; after this
	 * call the message setters no longer change what is shown.
	 */
	public DialogBuilder setContentView(View v) {
		scrollView.removeView(contentView);
		scrollView.addView(v);
		scrollView.setVisibility(View.VISIBLE);
		return this;
	}

	/**
	 * A selected index above -1 uses a single-choice row layout and checks that row; -1 uses a
	 * plain row with nothing checked.
	 */
	public DialogBuilder setItems(CharSequence[] items, AdapterView.OnItemClickListener listener, int selected) {
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		final ArrayAdapter adapter = new ArrayAdapter<>(context,
				selected > -1 ? R.layout.item_single_choice_start : android.R.layout.simple_list_item_1, items);
		listView.setAdapter(adapter);
		if (selected > -1)
			listView.setItemChecked(selected, true);
		this.itemClickListener = listener;
		listView.setVisibility(View.VISIBLE);
		return this;
	}

	public DialogBuilder setPositiveButton(int caption, final View.OnClickListener listener) {
		this.positiveListener = listener;
		return setButton(positiveButton, caption);
	}

	public DialogBuilder setNegativeButton(int caption, final View.OnClickListener listener) {
		this.negativeListener = listener;
		return setButton(negativeButton, caption);
	}

	/**
	 * A caption of 0 or less keeps the button's layout text; with a null listener the click only
	 * dismisses.
	 */
	private DialogBuilder setButton(Button btn, int caption) {
		buttonsLayout.setVisibility(View.VISIBLE);
		btn.setVisibility(View.VISIBLE);
		if (caption > 0) {
			btn.setText(caption);
		}
		return this;
	}

	@Override
	public void onClick(View v) {
		// Dismissal follows the listener call, so a listener that opens another DialogBuilder, as
		// showDeleteConfirm does, leaves only the new dialog showing.
		switch (v.getId()) {
			case R.id.bNegative:
				if (negativeListener != null)
					negativeListener.onClick(v);
				break;
			case R.id.bPositive:
				if (positiveListener != null)
					positiveListener.onClick(v);
				break;
		}
		dialog.dismiss();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (itemClickListener != null) {
			itemClickListener.onItemClick(parent, view, position, id);
		}
		dialog.dismiss();
	}

	public void show() {
		if (dialog != null)
			dialog.show();
	}
}

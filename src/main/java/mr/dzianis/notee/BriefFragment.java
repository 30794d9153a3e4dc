/*
 * Shows one note read-only, with its first line bold and its reminder label, and offers done,
 * edit, disable-reminder and remove-reminder actions that hand control back to the host activity
 * through BriefListener. newInstance stores the note id in the arguments, onCreate reads it and
 * takes the listener and database from the activity, and onCreateView binds the views and loads
 * the note. Each action records a code in pendingAction and posts actionRunnable with a 50 ms
 * delay; the runnable maps codes 0, 2 and 3 to onDone and 1 to onEdit. The done action also calls
 * commitNextDue and starts ServiceBackground before posting.
 */
package mr.dzianis.notee;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collections;

import mr.dzianis.notee.dialogs.DialogBuilder;
import mr.dzianis.notee.model.Note;
import mr.dzianis.notee.util.AppPrefs;
import mr.dzianis.notee.util.UiUtils;
import mr.dzianis.notee.u.MButtonAction;
import mr.dzianis.notee.u.MEditText;
import mr.dzianis.notee.w.Widget;

public class BriefFragment extends Fragment implements View.OnClickListener,
	View.OnLongClickListener
{
	/**
	 * The hosting activity must implement this, because onCreate casts the activity to it; any
	 * other host fails with ClassCastException.
	 */
	public interface BriefListener
	{
		void onEdit(long noteId);
		void onDone(long noteId);
	}

	BriefListener listener;
	private NoteDatabase repository;

	/**
	 * Stays -1 when no id argument was given; showNote, performAction and confirmRemoveReminder do
	 * nothing with the note while it is -1.
	 */
	private long noteId = -1;
	private Note note;

	private ViewGroup scrollView;
	private TextView reminderView;
	private TextView contentView;
	private MButtonAction doneButton;
	private MButtonAction editButton;
	private MButtonAction disableReminderButton;

	private Handler handler = new Handler();
	/**
	 * Code of the action under way: 0 done, 1 edit, 2 reminder disabled, 3 reminder removed, and
	 * -1 means none. Nothing here sets it back to -1, so once it is set, performAction ignores
	 * later taps.
	 */
	private int pendingAction = -1;

	public static BriefFragment newInstance(long noteId)
	{
		BriefFragment fragment = new BriefFragment();
		Bundle bundle = new Bundle();
		bundle.putLong("id", noteId);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Both casts require the host to be an ActivityMain that also implements BriefListener.
		listener = (BriefListener) getActivity();
		repository = ((ActivityMain) getActivity()).notesDb();

		Bundle bundle = this.getArguments();
		if (bundle != null) {
			// A missing id falls back to -1, the no-note marker.
			noteId = bundle.getLong("id", -1);
		}
	}

	private void bindViews(View view)
	{
		contentView = (TextView) view.findViewById(R.id.tv_content);
		reminderView = (TextView) view.findViewById(R.id.tv_reminder);
		doneButton = (MButtonAction) view.findViewById(R.id.btn_done);
		editButton = (MButtonAction) view.findViewById(R.id.btn_edit);
		disableReminderButton = (MButtonAction) view.findViewById(R.id.btn_disableRem);
		scrollView = (ViewGroup) view.findViewById(R.id.sv_content);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.f_brief, null);
		bindViews(view);

		//noinspection all
		doneButton.setOnClickListener(this);
		//noinspection all
		editButton.setOnClickListener(this);
		//noinspection all
		disableReminderButton.setOnClickListener(this);

		//noinspection all
		doneButton.setOnLongClickListener(this);
		//noinspection all
		editButton.setOnLongClickListener(this);
		//noinspection all
		disableReminderButton.setOnLongClickListener(this);

		// While a finger is down, the three action buttons fade to alpha 0.021 over 150 ms. On up
		// or cancel they fade back to 1, and other events such as moves start no animation.
		// Returning false leaves the touch to the scroll view, so scrolling still works.
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				float alpha;
				boolean doAnim;
				switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						doAnim = true;
						alpha = .021f;
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						doAnim = true;
						alpha = 1f;
						break;
					default:
						doAnim = false;
						alpha = -1f;
						break;
				}
				if (doAnim) {
					AnimatorSet animatorSet = new AnimatorSet();
					//noinspection all
					animatorSet.playTogether(ObjectAnimator.ofFloat(doneButton, "alpha", alpha),
						ObjectAnimator.ofFloat(editButton, "alpha", alpha),
						ObjectAnimator.ofFloat(disableReminderButton, "alpha", alpha));
					animatorSet.setDuration(150);
					animatorSet.start();
				}
				return false;
			}
		});

		// The size is applied in sp units from the editor font size setting.
		contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.getEditorFontSize(getActivity()));

		showNote();
		return view;
	}

	private void showNote()
	{
		if (noteId != -1) {
			// The lookup result is used directly, so the id must refer to a stored note.
			note = repository.getNote(noteId);
			setFormattedText(contentView, note.getBody());
			reminderView.setText(note.getReminderLabel());
		}
	}

	@Override
	public void onClick(View source)
	{
		// Disable-reminder asks for confirmation first, while done and edit act at once.
		switch (source.getId()) {
			case R.id.btn_done:
				performAction(0);
				break;
			case R.id.btn_edit:
				performAction(1);
				break;
			case R.id.btn_disableRem:
				confirmDisableReminder();
				break;
		}
	}

	private void confirmDisableReminder()
	{
		new DialogBuilder(getActivity()).setTitle(R.string.brief_q_disable_reminder)
			.setPositiveButton(R.string.dlg_disable, new View.OnClickListener() {
				@Override public void onClick(View v) { disableReminder(); }
			}).setNegativeButton(R.string.dlg_cancel, null).show();
	}

	@Override
	public boolean onLongClick(View source)
	{
		// Shows a hint toast for each action button and returns true, so the long press is
		// consumed and no click follows; any other view returns false.
		int resId;
		switch (source.getId()) {
			case R.id.btn_done:
				resId = R.string.btn_hint_b_done;
				break;
			case R.id.btn_edit:
				resId = R.string.btn_hint_b_edit;
				break;
			case R.id.btn_disableRem:
				resId = R.string.btn_hint_b_disable;
				break;
			default:
				resId = -1;
		}
		if (resId != -1) {
			UiUtils.showLongToast(getActivity(), resId);
			return true;
		}
		return false;
	}

	/**
	 * Runs 50 ms after an action is recorded. Codes 0, 2 and 3 all close the brief through onDone,
	 * 1 opens the editor, and any other value does nothing.
	 */
	private Runnable actionRunnable = new Runnable() {
		@Override
		public void run()
		{
			switch (pendingAction) {
				case 0:
				case 2:
				case 3:
					listener.onDone(noteId);
					break;
				case 1:
					listener.onEdit(noteId);
					break;
			}
		}
	};

	private void performAction(int actionCode)
	{
		// Only the first action is taken: once pendingAction is set, further calls return at once.
		if (pendingAction != -1) return;
		pendingAction = actionCode;
		if (noteId != -1) {
			if (pendingAction == 0) {
				Activity activity = getActivity();
				// Overdue notes are rescheduled before this note's next due time is committed.
				if (repository.hasOverdueNotes()) {
					ReceiverB.rescheduleIfUpdated(activity, true);
				}

				// If the commit reports false, the method returns without starting the service or
				// posting the callback. pendingAction stays 0, which blocks later actions.
				if (!repository.commitNextDue(noteId)) return;
				Intent intent = new Intent(activity, ServiceBackground.class);
				// The service reads the action code and the note id from these extras.
				intent.putExtra("__code", 2)
					.putExtra("__id", noteId);
				activity.startService(intent);
			}
			// Edit reaches this line directly, and done only after the commit succeeded.
			handler.postDelayed(actionRunnable, 50);
		}
	}

	public void confirmRemoveReminder()
	{
		// Asks before removing, and does nothing without a note id.
		if (noteId != -1) {
			new DialogBuilder(getActivity())
				.setTitle(R.string.brief_q_remove_reminder)
				.setPositiveButton(R.string.dlg_remove, new View.OnClickListener() {
					@Override
					public void onClick(View v) { removeReminder(); }
				})
				.setNegativeButton(R.string.dlg_cancel, null)
				.show();
		}
	}

	private void disableReminder()
	{
		// Clears the note's repetition, calls ServiceBackground.startClosest for it with -1L, and
		// closes through onDone with code 2. It sets pendingAction without the guard that
		// performAction uses.
		Activity activity = getActivity();
		repository.clearRepetition(noteId);
		ServiceBackground.startClosest(activity, noteId, -1L);
		UiUtils.showToast(activity, R.string.toast_brief_disabled);

		pendingAction = 2;
		handler.postDelayed(actionRunnable, 50);
	}

	/**
	 * Archives the note, refreshes widget data and has the service drop its alarm and notification
	 * before closing through onDone with code 3.
	 */
	private void removeReminder()
	{
		Activity activity = getActivity();
		repository.archive(Collections.singletonList(noteId));
		Widget.update(activity, Widget.REFRESH_DATA);
		ServiceBackground.startFor(activity, noteId);
		UiUtils.showToast(activity, R.string.toast_brief_removed);

		pendingAction = 3;
		handler.postDelayed(actionRunnable, 50);
	}

	private void setFormattedText(TextView contentView, String content)
	{
		// Wraps the body in a SpannableString so that applyBoldFirstLine can attach spans to it
		// before display.
		SpannableString spannable = new SpannableString(content);
		MEditText.applyBoldFirstLine(spannable, content);
		contentView.setText(spannable);
	}
}

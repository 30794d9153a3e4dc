/*
 * A dialog fragment showing a date picker with its own OK button, reporting the picked date to a
 * listener supplied through configure. The layout depends on the API level, with a calendar-style
 * picker from Lollipop on. confirm fires the listener only while the cancelled flag is clear;
 * onStart clears that flag and onCancel sets it.
 */
package mr.dzianis.notee.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;

import mr.dzianis.notee.R;

public class DatePickerFragment extends DialogFragment {
	DatePickerDialog.OnDateSetListener listener;
	int year, month, day;
	DatePicker picker;
	private boolean cancelled = true;

	public DatePickerFragment() {
	}

	/**
	 * Call this before showing the fragment: createContentView reads these fields and confirm
	 * calls the listener. month uses DatePicker's zero-based months.
	 */
	public DatePickerFragment configure(DatePickerDialog.OnDateSetListener listener, int year, int month, int day) {
		this.listener = listener;
		this.year = year;
		this.month = month;
		this.day = day;
		return this;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int theme = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_Material_Dialog : android.R.style.Theme_Holo_Dialog;
		Dialog dialog = new Dialog(getActivity(), theme);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(createContentView());
		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		cancelled = true;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Cleared on each start, so confirm takes effect while the dialog is visible.
		cancelled = false;
	}

	private View createContentView() {
		LayoutInflater li = getActivity().getLayoutInflater();
		int layout = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.layout.picker_date_calendar : R.layout.picker_date;
		View v = li.inflate(layout, null);
		picker = (DatePicker) v.findViewById(R.id.datePicker);
		picker.updateDate(year, month, day);
		Button bOk = (Button) v.findViewById(R.id.bOk);
		// The OK button is wired only if the inflated layout contains one.
		if (bOk != null)
			bOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					confirm();
				}
			});
		return v;
	}

	public void confirm() {
		if (!cancelled) {
			// Reads the picker's current values rather than the configured ones, so the user's
			// changes are what gets reported.
			listener.onDateSet(picker, picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
			dismiss();
		}
	}
}

/*
 * A dialog fragment for picking an hour and minute, reporting to a listener set by configure when
 * its OK button is pressed. It uses a spinner layout for 24-hour format or pre-Lollipop devices
 * and a clock layout otherwise. It switches between the API 23 hour/minute accessors and the older
 * current-hour ones. confirm acts only while the cancelled flag is clear; onStart clears it and
 * onCancel sets it.
 */
package mr.dzianis.notee.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TimePicker;

import mr.dzianis.notee.R;

public class TimePickerFragment extends DialogFragment {
	TimePickerDialog.OnTimeSetListener listener;
	int hour, minute;
	TimePicker picker;
	private boolean cancelled = true;

	public TimePickerFragment() {
	}

	/**
	 * Call this before showing the fragment: hour is 0–23 as TimePicker takes it, and the fields
	 * are read when the content view is built.
	 */
	public TimePickerFragment configure(TimePickerDialog.OnTimeSetListener listener, int hour, int minute) {
		this.listener = listener;
		this.hour = hour;
		this.minute = minute;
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
	public void onStart() {
		super.onStart();
		cancelled = false;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		cancelled = true;
	}

	private View createContentView() {
		Activity act = getActivity();
		LayoutInflater li = act.getLayoutInflater();
		boolean is24Hour = DateFormat.is24HourFormat(act);
		// For example, a Lollipop device in 12-hour format gets the clock layout, while 24-hour
		// format or a pre-Lollipop device gets the spinner layout.
		int layout = is24Hour || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? R.layout.picker_time_spinner_2 : R.layout.picker_time_clock;
		View v = li.inflate(layout, null);
		picker = (TimePicker) v.findViewById(R.id.timePicker);
		// setHour and setMinute exist from API 23 on; older releases need setCurrentHour and
		// setCurrentMinute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			picker.setHour(hour);
			picker.setMinute(minute);
		} else {
			picker.setCurrentHour(hour);
			picker.setCurrentMinute(minute);
		}
		// The picker follows the system 12/24-hour setting, matching the layout chosen above.
		picker.setIs24HourView(is24Hour);
		Button bOk = (Button) v.findViewById(R.id.bOk);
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
		// Reports the picker's current values and dismisses; after onCancel it does nothing.
		if (!cancelled) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				listener.onTimeSet(picker, picker.getHour(), picker.getMinute());
			else
				listener.onTimeSet(picker, picker.getCurrentHour(), picker.getCurrentMinute());
			dismiss();
		}
	}
}

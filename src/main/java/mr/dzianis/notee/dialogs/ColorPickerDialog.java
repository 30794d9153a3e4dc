/*
 * A DialogFragment that edits one ARGB color through four seek bars and a hex text field kept in
 * step with each other. The start color, a caller tag and whether alpha is editable come from the
 * arguments. The target fragment is cast to ColorListener and receives the chosen color with the
 * tag on OK or Done/Enter, or a dismiss notice when the dialog closes any other way. Seek-bar
 * changes write the channel fields and rewrite the hex text, while hex edits parse into the fields
 * and move the seek bars; updatingFromText stops that loop from rewriting the text being typed.
 */
package mr.dzianis.notee.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import mr.dzianis.notee.R;
import mr.dzianis.notee.util.DisplayHelper;

public class ColorPickerDialog extends DialogFragment implements DialogInterface.OnClickListener, DialogInterface.OnShowListener, TextWatcher, SeekBar.OnSeekBarChangeListener, TextView.OnEditorActionListener {
	public Activity activity;
	ColorListener listener;
	/**
	 * Read once at creation, this picks the formula that updateTooltip uses to position the
	 * tooltips.
	 */
	private boolean ltr = true;
	private int alpha, red, green, blue;
	private String tag = "";
	private View colorView;
	private EditText hexEdit;
	/**
	 * applied is set by apply and cancel so that onDismiss can tell those closes apart from every
	 * other dismissal.
	 */
	private boolean applied = false, alphaEnabled = true;
	/**
	 * Both arrays use the index order alpha, red, green, blue, and bindViews and updateTooltip
	 * rely on that order.
	 */
	private SeekBar[] seekBars = new SeekBar[4];
	private TextView[] tooltips = new TextView[4];

	/**
	 * Whether the seek bars are being updated from the text in the hex field.
	 */
	private boolean updatingFromText = false;

	/**
	 * How many px correspond to one unit of a progress.
	 */
	private float pixelsPerUnit = -1;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		listener = (ColorListener) getTargetFragment();
		activity = getActivity();
		Bundle args = getArguments();
		int color = 0;
		if (args != null) {
			tag = args.getString("_tag", "");
			color = args.getInt("color");
			alphaEnabled = args.getBoolean("alpha", true);
		}
		// With alpha disabled, the alpha byte of the color is ignored and forced opaque; for
		// example, color 0x80FF0000 then gives alpha 255, red 255, green 0, blue 0.
		alpha = alphaEnabled ? color >>> 24 : 255;
		red = (color >> 16) & 0xff;
		green = (color >> 8) & 0xff;
		blue = color & 0xff;
		ltr = DisplayHelper.getInstance(activity).isLtr();

		View view = activity.getLayoutInflater().inflate(R.layout.picker_color, null);
		// init views
		bindViews(view);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view)
				.setPositiveButton(R.string.dlg_ok, this);
		Dialog dialog = builder.create();
		// The first tooltip placement and the first hex text wait for onShow.
		dialog.setOnShowListener(this);
		return dialog;
	}

	@Override
	public void onShow(DialogInterface dialog) {
		updateTooltip(seekBars[0], alpha);
		updateTooltip(seekBars[1], red);
		updateTooltip(seekBars[2], green);
		updateTooltip(seekBars[3], blue);
		// Setting the text fires afterTextChanged, which parses it back and sets the seek bars to
		// the same values.
		updateHexText();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		hideKeyboard();
		apply();
	}

	private void bindViews(View v) {
		colorView = v.findViewById(R.id.colorView);
		hexEdit = (EditText) v.findViewById(R.id.etHex);
		tooltips[0] = (TextView) v.findViewById(R.id.alphaTooltip);
		tooltips[1] = (TextView) v.findViewById(R.id.redTooltip);
		tooltips[2] = (TextView) v.findViewById(R.id.greenTooltip);
		tooltips[3] = (TextView) v.findViewById(R.id.blueTooltip);
		seekBars[0] = (SeekBar) v.findViewById(R.id.alphaSeekBar);
		seekBars[1] = (SeekBar) v.findViewById(R.id.redSeekBar);
		seekBars[2] = (SeekBar) v.findViewById(R.id.greenSeekBar);
		seekBars[3] = (SeekBar) v.findViewById(R.id.blueSeekBar);
		if (!alphaEnabled) {
			seekBars[0].setVisibility(View.GONE);
			tooltips[0].setVisibility(View.GONE);
		}

		// Progress is set before the listeners are attached below, so these initial values trigger
		// no tooltip or hex updates.
		seekBars[0].setProgress(alpha);
		seekBars[1].setProgress(red);
		seekBars[2].setProgress(green);
		seekBars[3].setProgress(blue);
		for (int i = 0; i < 4; i++) {
			seekBars[i].setOnSeekBarChangeListener(this);
		}
		hexEdit.setOnEditorActionListener(this);
		hexEdit.addTextChangedListener(this);
	}

	public void apply() {
		// Reports the tag with the packed color; marking applied afterwards keeps onDismiss from
		// also reporting a dismissal.
		listener.onColorSelected(tag, currentColor());
		applied = true;
		dismiss();
	}

	public void cancel() {
		// Marks applied as well, so closing this way sends neither callback.
		applied = true;
		dismiss();
	}

	public int currentColor() {
		return Color.argb(alpha, red, green, blue);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (!applied)
			listener.onColorDismissed(tag);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// The flag brackets updateFromHex, so the onProgressChanged calls it causes still store
		// fields and move tooltips but do not rewrite the text being typed.
		updatingFromText = true;
		updateFromHex(s.toString());
		updatingFromText = false;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// && binds before ||, so an Enter key-down is one alternative alongside the two IME
		// actions.
		boolean result = actionId == EditorInfo.IME_ACTION_SEARCH
				|| actionId == EditorInfo.IME_ACTION_DONE
				|| event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
		if (result) {
			hideKeyboard();
			apply();
		}
		return result;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		updateTooltip(seekBar, progress);
		if (!updatingFromText) {
			updateHexText();
		}
	}

	private void updateFromHex(String hex) {
		// Parsing as a long lets eight digits with the top bit set, such as ffff0000, parse before
		// the cast folds them into a negative ARGB int; empty text counts as 0.
		final int color = hex.isEmpty() ? 0 : (int) Long.parseLong(hex, 16);
		red = (color >> 16) & 0xff;
		green = (color >> 8) & 0xff;
		blue = color & 0xff;
		// With alpha enabled, a six-digit entry such as 00ff00 yields alpha 0 because the missing
		// top byte parses as zero; with alpha disabled, the current alpha is kept.
		if (alphaEnabled)
			seekBars[0].setProgress(alpha = color >>> 24);
		// Only hex edits repaint the preview; seek-bar moves reach it through the hex text they
		// write.
		colorView.setBackgroundColor(Color.argb(alpha, red, green, blue));
		seekBars[1].setProgress(red);
		seekBars[2].setProgress(green);
		seekBars[3].setProgress(blue);
	}

	private void updateTooltip(SeekBar seekBar, int progress) {
		// Maps the seek bar's id to its channel, stores the progress there, then labels the
		// matching tooltip and centers it over the thumb; an unrecognised id changes nothing.
		int index = -1;
		switch (seekBar.getId()) {
			case R.id.redSeekBar:
				index = 1;
				red = progress;
				break;
			case R.id.greenSeekBar:
				index = 2;
				green = progress;
				break;
			case R.id.blueSeekBar:
				index = 3;
				blue = progress;
				break;
			case R.id.alphaSeekBar:
				index = 0;
				alpha = progress;
				break;
		}
		if (index > -1) {
			TextView tv = tooltips[index];
			SeekBar sb = seekBars[index];
			tv.setText(String.valueOf(progress));
			// Computed once and shared by all four bars, so 0–255 spans the track between the
			// paddings; for example, a 510 px track gives 2 px per unit.
			if (pixelsPerUnit < 0)
				pixelsPerUnit = (sb.getWidth() - sb.getPaddingLeft() - sb.getPaddingRight()) / 255f;
			float newX;
			// In LTR the tooltip center sits at the track start plus progress times pixelsPerUnit;
			// in RTL the same offset is measured back from the bar's right edge.
			if (ltr) {
				newX = sb.getPaddingLeft() + sb.getX() + pixelsPerUnit * progress - tv.getWidth() / 2f;
			} else {
				newX = -(sb.getX() + pixelsPerUnit * progress + tv.getWidth() / 2f) + sb.getWidth();
			}
			tv.setX(newX);
		}
	}

	private void updateHexText() {
		hexEdit.setText(formatHex(alpha, red, green, blue, alphaEnabled));
	}

	/**
	 * Two lowercase hex digits per channel, giving eight digits with alpha or six without; for
	 * example, 255, 255, 0, 0 gives ffff0000 or ff0000.
	 */
	public static String formatHex(int alpha, int red, int green, int blue, boolean alpha_hex) {
		String hex;
		if (alpha_hex) {
			hex = String.format("%02x%02x%02x%02x", alpha, red, green, blue);
		} else {
			hex = String.format("%02x%02x%02x", red, green, blue);
		}
		return hex;
	}

	public static String formatHex(int argb, boolean alpha_hex) {
		// >>> keeps the alpha within 0–255 for colors whose top bit is set.
		return formatHex(argb >>> 24, (argb >> 16) & 0xff, (argb >> 8) & 0xff, argb & 0xff, alpha_hex);
	}

	private void hideKeyboard() {
		hexEdit.clearFocus();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(hexEdit.getWindowToken(), 0);
	}

	/**
	 * Implemented by the target fragment: onColorSelected carries the caller's tag and the chosen
	 * ARGB value, and onColorDismissed carries only the tag.
	 */
	public interface ColorListener {
		void onColorSelected(String tag, int argb);

		void onColorDismissed(String tag);
	}
}

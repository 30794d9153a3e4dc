/*
 * Runs the settings screen: it loads the preference XML, attaches click and change listeners, and
 * shows colour preferences as hex summaries. It reacts to changes by rescheduling, cancelling
 * notifications, refreshing the widget or reapplying the background. Colour preferences open a
 * ColorPickerDialog that reports back through onColorSelected or onColorDismissed, and the tag
 * given to the dialog is also the preference key the chosen colour is stored under. An open picker
 * survives pause and recreation through resumeTag and dialogColor: onPause cancels it and records
 * its tag and colour, onSaveInstanceState writes them out, and onCreate or onResume reopen it. The
 * list item background option decides which background preferences are enabled.
 */
package mr.dzianis.notee;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import mr.dzianis.notee.dialogs.ColorPickerDialog;
import mr.dzianis.notee.util.AppPrefs;
import mr.dzianis.notee.util.BackgroundUtils;
import mr.dzianis.notee.util.MListPreference;
import mr.dzianis.notee.util.UiUtils;
import mr.dzianis.notee.w.Widget;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener,
	Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, ColorPickerDialog.ColorListener
{
	private Activity activity;
	private ActivityMain mainActivity;

	Preference notificationsPref;
	Preference ongoingPref;
	Preference widgetBackgroundPref;
	Preference mainBackgroundTopPref;
	Preference mainBackgroundBottomPref;
	Preference colorSearchPref;
	Preference colorTagsPref;
	Preference shortcutPref;
	Preference restartAlarmPref;
	Preference introClearPref;
	Preference backgroundChoosePref;
	MListPreference listItemBackgroundPref;

	/**
	 * The picker currently shown, or null when none is open; onPause acts only when it is set.
	 */
	private DialogFragment colorDialog;
	private SharedPreferences prefs = null;

	/**
	 * pendingTag is the key of the open picker. resumeTag is the key of a picker closed by pause
	 * or recreation that must be shown again, and dialogColor holds that picker's unsaved colour.
	 */
	private String resumeTag = null, pendingTag = null;
	private int dialogColor;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.prefs);

		activity = getActivity();
		mainActivity = (ActivityMain) activity;

		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Unregistered in onDestroy, so the listener lasts exactly as long as this fragment.
		prefs.registerOnSharedPreferenceChangeListener(this);

		PreferenceManager prefMan = getPreferenceManager();

		notificationsPref = prefMan.findPreference("p_notifications");
		notificationsPref.setOnPreferenceChangeListener(this);

		ongoingPref = prefMan.findPreference("p_notifications_ongoing");
		ongoingPref.setOnPreferenceChangeListener(this);
		// The ongoing option is usable only while notifications are on, and onPreferenceChange
		// keeps it in step.
		ongoingPref.setEnabled(AppPrefs.isNotifications(activity));

		widgetBackgroundPref = prefMan.findPreference("p_widget_background");
		mainBackgroundTopPref = prefMan.findPreference("p_main_background_top");
		mainBackgroundBottomPref = prefMan.findPreference("p_main_background_bottom");
		colorSearchPref = prefMan.findPreference("p_main_color_search");
		colorTagsPref = prefMan.findPreference("p_main_color_tags");
		setAlphaSummary(widgetBackgroundPref, AppPrefs.getWidgetBackground(activity));
		setColorSummary(mainBackgroundTopPref, AppPrefs.getMainBackgroundTop(activity));
		setColorSummary(mainBackgroundBottomPref, AppPrefs.getMainBackgroundBottom(activity));
		setAlphaSummary(colorSearchPref, AppPrefs.getMainColorSearch(activity));
		setColorSummary(colorTagsPref, AppPrefs.getMainColorTags(activity));
		widgetBackgroundPref.setOnPreferenceClickListener(this);
		mainBackgroundTopPref.setOnPreferenceClickListener(this);
		mainBackgroundBottomPref.setOnPreferenceClickListener(this);
		colorSearchPref.setOnPreferenceClickListener(this);
		colorTagsPref.setOnPreferenceClickListener(this);

		restartAlarmPref = prefMan.findPreference("prfs.restart_alarm");
		restartAlarmPref.setOnPreferenceClickListener(this);

		introClearPref = prefMan.findPreference("prfs.intro_clear");
		introClearPref.setOnPreferenceClickListener(this);

		shortcutPref = prefMan.findPreference("p_add_shortcut");
		shortcutPref.setOnPreferenceClickListener(this);

		// After recreation, a picker that was open is shown again with the colour it had.
		// resumeTag must be set before showColorDialog is called so that the saved colour is used
		// instead of the stored one.
		if (savedInstanceState != null) {
			String resumeTag = savedInstanceState.getString("__resumeDlgColor_tag", null);
			if (resumeTag != null) {
				this.resumeTag = resumeTag;
				dialogColor = savedInstanceState.getInt("__resumeDlgColor_color", 0);
				showColorDialog(resumeTag);
			}
		}

		listItemBackgroundPref = (MListPreference) prefMan.findPreference("p_list_item_background");
		listItemBackgroundPref.setOnPreferenceChangeListener(this);

		backgroundChoosePref = prefMan.findPreference("p_main_background_choose");
		backgroundChoosePref.setOnPreferenceClickListener(this);

		// Sets the enabled state of the background preferences from the stored option. It must run
		// after backgroundChoosePref is found, because updateBackgroundPrefs uses it.
		updateBackgroundPrefs(AppPrefs.getListItemBackground(activity));
	}

	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		// Each colour preference opens the picker under its own key, and returning true marks
		// every click as handled.
		if (preference == restartAlarmPref) {
			ReceiverB.rescheduleIfUpdated(activity, true);
		} else if (preference == introClearPref) {
			AppPrefs.resetIntros(activity);
			UiUtils.showLongToast(activity, "Intro cleared");
		} else if (preference == shortcutPref) {
			UiUtils.addShortcut(activity);
		} else if (preference == mainBackgroundTopPref) {
			showColorDialog("p_main_background_top");
		} else if (preference == mainBackgroundBottomPref) {
			showColorDialog("p_main_background_bottom");
		} else if (preference == colorSearchPref) {
			showColorDialog("p_main_color_search");
		} else if (preference == colorTagsPref) {
			showColorDialog("p_main_color_tags");
		} else if (preference == widgetBackgroundPref) {
			showColorDialog("p_widget_background");
		} else if (preference == backgroundChoosePref) {
			// Without read storage permission the click does nothing here.
			if (mainActivity.getPermissionHelper().hasReadStoragePermission()) {
				pickImage();
			}
		}
		return true;
	}

	private void pickImage()
	{
		// This request code must match the case in onActivityResult.
		startActivityForResult(
			new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
			234564);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks are ignored before the request code is checked.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		switch (requestCode) {
			case 234564:
				BackgroundUtils.importImage(activity, data.getData());
				break;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Only resumeTag and its colour are saved; onPause fills them from the open picker.
		if (resumeTag != null) {
			outState.putString("__resumeDlgColor_tag", resumeTag);
			outState.putInt("__resumeDlgColor_color", dialogColor);
		}
		super.onSaveInstanceState(outState);
	}

	private void resetDialog()
	{
		// Clears all picker state. Callers that want a picker reopened set resumeTag again
		// afterwards.
		colorDialog = null;
		resumeTag = pendingTag = null;
	}

	private void showColorDialog(String tag)
	{
		// A null tag returns at once, which makes onResume do nothing when no picker waits to be
		// reopened. Each known key gets its stored colour and a flag for whether the picker offers
		// alpha, and unknown keys show nothing.
		if (tag == null) return;
		int color;
		boolean isKnownTag, hasAlpha;
		if (tag.equals("p_main_background_top")) {
			color = AppPrefs.getMainBackgroundTop(activity);
			hasAlpha = false;
			isKnownTag = true;
		} else if (tag.equals("p_main_background_bottom")) {
			color = AppPrefs.getMainBackgroundBottom(activity);
			hasAlpha = false;
			isKnownTag = true;
		} else if (tag.equals("p_main_color_search")) {
			color = AppPrefs.getMainColorSearch(activity);
			hasAlpha = true;
			isKnownTag = true;
		} else if (tag.equals("p_main_color_tags")) {
			color = AppPrefs.getMainColorTags(activity);
			hasAlpha = false;
			isKnownTag = true;
		} else if (tag.equals("p_widget_background")) {
			color = AppPrefs.getWidgetBackground(activity);
			hasAlpha = true;
			isKnownTag = true;
		} else {
			isKnownTag = false;
			color = 0;
			hasAlpha = false;
		}
		if (isKnownTag) {
			// A resumed picker takes the unsaved colour instead of the stored one. resetDialog
			// clears resumeTag here, so after onCreate has reopened the picker, the onResume call
			// that follows passes null and opens no second one.
			if (resumeTag != null) {
				color = dialogColor;
				resetDialog();
			}
			pendingTag = tag;
			Bundle args = new Bundle();
			args.putString("_tag", tag);
			args.putInt("color", color);
			args.putBoolean("alpha", hasAlpha);
			colorDialog = new ColorPickerDialog();
			colorDialog.setTargetFragment(this, 1);
			colorDialog.setArguments(args);
			colorDialog.show(getFragmentManager(), colorDialog.getClass().getName());
		}
	}

	/*
	 * Implements color dialog callbacks.
	 */

	@Override
	public void onColorSelected(String tag, int color)
	{
		// Maps the key back to its preference and alpha flag. An unknown key saves nothing and
		// leaves the picker state as it is.
		Preference preference;
		boolean hasAlpha;
		if (tag.equals("p_main_background_top")) {
			preference = mainBackgroundTopPref;
			hasAlpha = false;
		} else if (tag.equals("p_main_background_bottom")) {
			preference = mainBackgroundBottomPref;
			hasAlpha = false;
		} else if (tag.equals("p_main_color_search")) {
			preference = colorSearchPref;
			hasAlpha = true;
		} else if (tag.equals("p_main_color_tags")) {
			preference = colorTagsPref;
			hasAlpha = false;
		} else if (tag.equals("p_widget_background")) {
			preference = widgetBackgroundPref;
			hasAlpha = true;
		} else {
			hasAlpha = false;
			preference = null;
		}
		if (preference != null) {
			// The tag is used as the preference key, and the summary is rebuilt with the same
			// alpha flag the picker had.
			AppPrefs.setInt(activity, tag, color);
			preference.setSummary(
				ColorPickerDialog.formatHex(color, hasAlpha));
			resetDialog();

			// The two gradient colours reapply the app background and the widget colour restyles
			// the widget; search and tag colours change only their summary.
			if (preference == mainBackgroundTopPref || preference == mainBackgroundBottomPref) {
				BackgroundUtils.applyBackground(activity, null, false, false);
			} else if (preference == widgetBackgroundPref) {
				Widget.update(activity, Widget.REFRESH_STYLE);
			}
		}
	}

	@Override
	public void onColorDismissed(String tag)
	{
		resetDialog();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// prevTag is read before resetDialog clears pendingTag, then put back into resumeTag, so
		// that onResume or a saved state can reopen the same picker with the colour read from it
		// here.
		if (colorDialog != null) {
			String prevTag = null;
			if (colorDialog instanceof ColorPickerDialog) {
				prevTag = pendingTag;
				ColorPickerDialog picker = (ColorPickerDialog) (colorDialog);
				dialogColor = picker.currentColor();
				picker.cancel();
			}
			resetDialog();
			if (prevTag != null) {
				resumeTag = prevTag;
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		showColorDialog(resumeTag);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	private void setAlphaSummary(Preference preference, int color)
	{
		preference.setSummary(ColorPickerDialog.formatHex(color, true));
	}

	private void setColorSummary(Preference preference, int color)
	{
		preference.setSummary(ColorPickerDialog.formatHex(color, false));
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Only a change to p_new_day_hr refreshes the widget data, and other keys are ignored.
		switch (key) {
			case "p_new_day_hr":
				Widget.update(activity, Widget.REFRESH_DATA);
				break;
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		// Returning true lets the preference save the new value; false, for preferences not
		// handled here, rejects it.
		if (preference == notificationsPref) {
			boolean enabled = (boolean) newValue;
			// Turning notifications on calls ReceiverB.rescheduleIfUpdated, and turning them off
			// cancels all notifications; the ongoing option follows the new state either way.
			if (enabled) {
				ReceiverB.rescheduleIfUpdated(activity, true);
			} else {
				ServiceBackground.cancelAllNotifications(activity);
			}
			ongoingPref.setEnabled(enabled);
			return true;
		} else if (preference == ongoingPref) {
			// Existing notifications are cancelled, then rescheduled only while notifications are
			// on.
			ServiceBackground.cancelAllNotifications(activity);
			if (AppPrefs.isNotifications(activity)) {
				ReceiverB.rescheduleIfUpdated(activity, true);
			}
			return true;
		} else if (preference == listItemBackgroundPref) {
			// List values arrive as strings, and a non-numeric value throws NumberFormatException.
			int option = Integer.parseInt((String) newValue, 10);
			BackgroundUtils.setListItemBackground(activity, option);
			updateBackgroundPrefs(option);
			return true;
		}
		return false;
	}

	private void updateBackgroundPrefs(int option)
	{
		// Option 1 enables only the image chooser, and option 2 only the two gradient colour
		// pickers. Any other value, for example 0, disables all three.
		backgroundChoosePref.setEnabled(option == 1);
		boolean enablePickers = option == 2;
		mainBackgroundTopPref.setEnabled(enablePickers);
		mainBackgroundBottomPref.setEnabled(enablePickers);
	}
}

/*
 * Central static access to the app's default SharedPreferences: one lazily cached instance backs
 * typed getters with fallback defaults and setters that write through apply(). This class keeps no
 * copy of alarm, update-time, list-mode or user settings, so each getter reads the current stored
 * value. Intro hints add a second layer: static flags in memory mirror four stored booleans, and
 * resetIntros, consumeIntro and markIntroSeen update them together. syncTimeOffset stores a
 * minute-rounded boot time and reports how far it has moved since the last call.
 */
package mr.dzianis.notee.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

public class AppPrefs {
	/**
	 * Cached on the first getPrefs call and reused for the life of the process; every accessor
	 * goes through getPrefs, so this field is never read while still null.
	 */
	private static SharedPreferences prefs;

	public static int listFadeInMs = 333;
	
	/**
	 * In-memory mirrors of the stored p_intro_* flags: true means the intro has not yet been
	 * handed out or marked seen during this process.
	 */
	private static boolean introEditFlag = true;
	private static boolean introSelectFlag = true;
	private static boolean introSelectEditFlag = true;
	private static boolean introReminderFlag = true;

	public static SharedPreferences getPrefs(Context context) {
		// The application context is cached rather than the caller's, so the stored instance does
		// not keep an Activity alive; later calls ignore their context argument.
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		return prefs;
	}
	
	// ========== PRIVATE PREFERENCES ========== >>>

	public static long getLastAlarm(Context context) { 
		return getPrefs(context).getLong("lastAlarm", 0);
	}
	public static void setLastAlarm(Context context, long time) {
		// apply() updates the in-memory preferences at once and writes to disk in the background,
		// so a following getLastAlarm already sees the new value.
		getPrefs(context).edit().putLong("lastAlarm", time).apply();
	}
	public static void resetLastAlarm(Context context) {
		setLastAlarm(context, 0);
	}
	public static boolean isLastUpdate(Context context, long time) {
		// With nothing stored, the -2 fallback is compared, so before setLastUpdateTime has run
		// only a time of exactly -2 matches.
		return time == getPrefs(context).getLong("lastUpdateTime", -2);
	}
	public static void setLastUpdateTime(Context context, long time) {
		getPrefs(context).edit().putLong("lastUpdateTime", time).apply();
	}
	
	// alarm time
	public static long getAlarmTime(Context context) { 
		// Returns -1 when no alarm time has been stored.
		return getPrefs(context).getLong("alarm_time", -1);
	}
	public static void setAlarmTime(Context context, long alarmTime) {
		getPrefs(context).edit().putLong("alarm_time", alarmTime).apply();
	}
	
	// previous alarm time
	public static long getAlarmPrevTime(Context context) { 
		return getPrefs(context).getLong("alarm_prev_time", -1);
	}
	public static void setAlarmPrevTime(Context context, long alarmTime) {
		getPrefs(context).edit().putLong("alarm_prev_time", alarmTime).apply();
	}

	public static int getListMode(Context context) {
		return getPrefs(context).getInt("list", 0);
	}

	// ========== USER PREFERENCES ========== >>>

	public static boolean isSearchBackButton(Context context) {
		return getPrefs(context).getBoolean("p_search_back_btn", false);
	}

	public static boolean isExitDoubleTap(Context context) {
		return getPrefs(context).getBoolean("p_exit_double_tap", true);
	}

	public static boolean isNewNoteSeparatorLine(Context context) {
		return getPrefs(context).getBoolean("p_new_note_s_line", true);
	}

	public static boolean isRemoveToTrashAsk(Context context) {
		return getPrefs(context).getBoolean("p_note_remove_to_trash_ask", true);
	}

	public static boolean isNotifications(Context context) {
		return getPrefs(context).getBoolean("p_notifications", true);
	}

	public static boolean isNotificationsOngoing(Context context) {
		return getPrefs(context).getBoolean("p_notifications_ongoing", true);				
	}
	
	public static int getWidgetBackground(Context context) {
		return getPrefs(context).getInt("p_widget_background", 0);
	}
	
	public static int getMainBackgroundTop(Context context) {
		return getPrefs(context).getInt("p_main_background_top", 0xFFAA634D);
	}
	
	public static int getMainBackgroundBottom(Context context) {
		return getPrefs(context).getInt("p_main_background_bottom", 0xFF3A1D4D);
	}

	public static int getListItemBackground(Context context) {
		// The value is stored as a string and parsed here; a non-numeric stored string makes
		// parseInt throw NumberFormatException.
		return Integer.parseInt(getPrefs(context).getString("p_list_item_background", "0"));
	}
	
	public static int getMainColorSearch(Context context) {
		return getPrefs(context).getInt("p_main_color_search", 0x44FFE100);
	}

	public static int getMainColorTags(Context context) {
		return getPrefs(context).getInt("p_main_color_tags", 0xCCF7D899);
	}
	
	public static void setInt(Context context, String tag, int value) {
		getPrefs(context).edit().putInt(tag, value).apply();
	}

	public static String getSearchQuery(Context context) {
		return getPrefs(context).getString("search_query", "");
	}
	
	public static int getItemListLines(Context context) {
		return Integer.parseInt(getPrefs(context).getString("p_itemlist_lines", "4"));
	}

	public static int getNewDayHour(Context context) {
		return getPrefs(context).getInt("p_new_day_hr", 0);
	}

	public static int getEditorFontSize(Context context) {
		return Integer.parseInt(getPrefs(context).getString("p_editor_fontsize", "15"));
	}	

	public static int getTagsCloudSort(Context context) {
		// The null fallback separates an unset value, which maps to sort mode 1, from a stored
		// string, which is parsed.
		String sort = getPrefs(context).getString("p_tags_cloud_sort", null);
		return sort == null ? 1 : Integer.parseInt(sort);
	}
	

	// ========== UTILS ========== >>>
	
	// returns the shift in milliseconds of the device boot time (rounded to minutes)
	// since the last stored value; a changed value is stored
	public static long getTimeOffset(Context ctx) {
		return syncTimeOffset(ctx, false);
	}

	public static long syncTimeOffset(Context ctx, boolean clear) {
		// Wall-clock time minus time since boot gives the moment the device booted; truncating to
		// a whole minute absorbs the small gap between the two clock reads, e.g. a raw 125000 ms
		// becomes 120000.
		long bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
		bootTime -= bootTime % DateUtils.MINUTE_IN_MILLIS;
		
		SharedPreferences sp = getPrefs(ctx);
		long bootTimeOld = sp.getLong("pref.time.bt", -1);
		// With no stored value yet, the current boot time becomes the baseline, a write is forced,
		// and the method returns 0.
		if (bootTimeOld == -1) {
			bootTimeOld = bootTime;
			clear = true;
		}
		// clear forces a rewrite even when the value is unchanged; otherwise only a moved boot
		// time is written, e.g. stored 60000 and current 120000 stores 120000 and returns 60000,
		// after which the next call returns 0.
		if (clear || bootTimeOld != bootTime) {
			sp.edit().putLong("pref.time.bt", bootTime).apply();
		}
		return bootTime - bootTimeOld;
	}

	// ========== INTROS ========== >>>

	public static void resetIntros(Context ctx) {
		// Resets both the memory flags and the stored values to true in one editor, so
		// consumeIntro can show every intro again.
		SharedPreferences.Editor editor = AppPrefs.getPrefs(ctx).edit();
		introEditFlag = true;
		editor = editor.putBoolean("p_intro_e", introEditFlag);
		introSelectFlag = true;
		editor = editor.putBoolean("p_intro_s", introSelectFlag);
		introSelectEditFlag = true;
		editor = editor.putBoolean("p_intro_se", introSelectEditFlag);
		introReminderFlag = true;
		editor = editor.putBoolean("p_intro_r", introReminderFlag);
		editor.apply();
	}

	public static boolean consumeIntro(Context ctx, int id) {
		// Each case short-circuits: if the memory flag is already false, storage is not read and
		// false is returned; otherwise the stored value decides. The memory flag is then cleared
		// either way, so each intro returns true at most once per process until resetIntros, while
		// storage is left untouched; ids other than 1 to 4 return false.
		boolean show = false;
		switch (id) {
			case 1:
				show = introEditFlag &&
								(introEditFlag = AppPrefs.getPrefs(ctx).getBoolean("p_intro_e", true));
				introEditFlag = false;
				break;
					
			case 2:
				show = introSelectFlag &&
								(introSelectFlag = AppPrefs.getPrefs(ctx).getBoolean("p_intro_s", true));
				introSelectFlag = false;
				break;
					
			case 3:
				show = introSelectEditFlag && (
								introSelectEditFlag = AppPrefs.getPrefs(ctx).getBoolean("p_intro_se", true));
				introSelectEditFlag = false;
				break;

			case 4:
				show = introReminderFlag && (
								introReminderFlag = AppPrefs.getPrefs(ctx).getBoolean("p_intro_r", true));
				introReminderFlag = false;
				break;
		}
		return show;
	}

	public static void markIntroSeen(Context ctx, int id) {
		// Unlike consumeIntro, this persists false, so the intro stays suppressed after the
		// process restarts; unknown ids do nothing.
		SharedPreferences.Editor editor;
		switch (id) {
			case 1:
				editor = AppPrefs.getPrefs(ctx).edit();
				introEditFlag = false;
				editor.putBoolean("p_intro_e", introEditFlag).apply();
				break;
				
			case 2:
				editor = AppPrefs.getPrefs(ctx).edit();
				introSelectFlag = false;
				editor.putBoolean("p_intro_s", introSelectFlag).apply();
				break;
									
			case 3:
				editor = AppPrefs.getPrefs(ctx).edit();
				introSelectEditFlag = false;
				editor.putBoolean("p_intro_se", introSelectEditFlag).apply();
				break;
									
			case 4:
				editor = AppPrefs.getPrefs(ctx).edit();
				introReminderFlag = false;
				editor.putBoolean("p_intro_r", introReminderFlag).apply();
				break;
		}
	}

}

/*
 * Drives ActivityMain's settings screen through its views under Robolectric with native graphics.
 * It then checks stored preferences, notifications, the window background and the home-screen
 * widget. Helpers at the top find a preference's row in the fragment's ListView by key and
 * simulate taps, list choices, colour-picker confirmation and a seek-bar drag. Each of those
 * helpers ends by idling the main looper, so posted work has run before the assertions.
 * openSettings, tap, choose, pickColor, widgetView, widgetText and addReminder are package-private
 * rather than private, so other tests in the package can call them.
 */
package mr.dzianis.notee;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.Preference;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Calendar;

import mr.dzianis.notee.model.Note;
import mr.dzianis.notee.model.Settings;
import mr.dzianis.notee.util.AppPrefs;
import mr.dzianis.notee.util.TimeFormats;
import mr.dzianis.notee.w.Widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of the settings screen, the window background and the home-screen widget, run as a
 * user runs them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    /**
     * Runs before every test, because static app state from an earlier test would otherwise still
     * be set in the same sandbox.
     */
    @Before
    public void setUp() {
        TestSupport.reset();
    }

    /**
     * Searches the whole window's view tree for the settings entry, and click idles so the
     * fragment transaction is done before the lookup. The cast throws if something other than a
     * SettingsFragment now sits in fContainer.
     */
    static SettingsFragment openSettings(Activity activity) {
        TestSupport.click(activity.getWindow().getDecorView().findViewById(R.id.tv_prefs));
        return (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.fContainer);
    }

    /**
     * Linear scan by preference key over the adapter's items, returning an adapter position. An
     * unknown key fails the test with the key as its message rather than returning -1.
     */
    private static int position(SettingsFragment settings, String key) {
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++)
            if (key.equals(((Preference) list.getItemAtPosition(i)).getKey()))
                return i;
        throw new AssertionError(key);
    }

    /** Taps the preference's row of the settings list. */
    static void tap(SettingsFragment settings, String key) {
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        int i = position(settings, key);
        // The click is routed by position alone, so no row view is needed and the position also
        // serves as the id.
        list.performItemClick(null, i, i);
        TestSupport.idle();
    }

    /** Taps a preference that opens a list of choices and picks one. */
    static void choose(SettingsFragment settings, String key, int item) {
        tap(settings, key);
        // Takes the latest shown dialog, so this only works for preferences whose tap opens an
        // AlertDialog with a list of options.
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // getChildAt(item) needs the option's row to be laid out among the visible children
        // starting from position 0. The choice itself is made by position.
        options.performItemClick(options.getChildAt(item), item, item);
        TestSupport.idle();
    }

    /** Opens a colour preference's picker, types the hex text and confirms. */
    static void pickColor(SettingsFragment settings, String key, String hex) {
        tap(settings, key);
        Dialog picker = ShadowDialog.getLatestDialog();
        ((EditText) picker.findViewById(R.id.etHex)).setText(hex);
        ((AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    /** Drags the new-day hour bar of the settings list to the hour. */
    private static void dragNewDayHour(SettingsFragment settings, int hour) {
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        int i = position(settings, "p_new_day_hr");
        // Scrolls the row into view. The measure and layout at the list's current size that follow
        // give the row a child view before getChildAt reads it.
        list.setSelection(i);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // The child index is the adapter position minus the first visible position. The SeekBar is
        // found by the platform's own "seekbar" id inside the preference row.
        SeekBar bar = (SeekBar) list.getChildAt(i - list.getFirstVisiblePosition())
                .findViewById(Resources.getSystem().getIdentifier("seekbar", "id", "android"));
        // Maps the hour onto the track between the paddings for a 0 to 23 range. For example, with
        // 20 px padding on each side and a width of 480, hour 6 gives 20 + 440 × 6 / 23 ≈ 134.8.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * hour / 23f;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same x, at half the bar's height, make a tap, which moves a
        // SeekBar's progress to that point.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        TestSupport.idle();
    }

    /**
     * The view the shadow AppWidgetManager inflated for the widget, showing the last update the
     * provider pushed.
     */
    static View widgetView(int widgetId) {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(widgetId);
    }

    /** The widget's entries, a line each, or its line saying there are none. */
    static String widgetText(int widgetId) {
        // Joins each child of widget_list as a line. With no children it returns the empty-state
        // text instead, so a test compares one string either way.
        ViewGroup list = (ViewGroup) widgetView(widgetId).findViewById(R.id.widget_list);
        if (list.getChildCount() == 0)
            return ((TextView) widgetView(widgetId).findViewById(R.id.widget_none)).getText().toString();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++)
            text.append(i > 0 ? "\n" : "").append(((TextView) list.getChildAt(i)).getText());
        return text.toString();
    }

    /**
     * Inserts a priority-1 note whose start and end both equal time, with a schedule string from
     * Settings set to that start time, and returns the new row id.
     */
    static long addReminder(Context context, String body, long time) {
        return new NoteDatabase(context).insertNote(new Note().setBody(body).setPriority(1)
                .setStart(time).setEnd(time).setSchedule(new Settings().setStartTime(time).toString()), null);
    }

    @Test
    public void rightMenuSettingsOpensThePreferenceScreenAndTheMainButtonGoesBack() {
        ActivityMain activity = TestSupport.launch();

        SettingsFragment settings = openSettings(activity);

        assertNotNull(settings);
        assertEquals(activity.getString(R.string.main_menu_settings),
                ((TextView) activity.findViewById(R.id.actionbar_listTitle)).getText().toString());
        // These summaries are the colour preferences' values as the screen first shows them, with
        // no preference changed yet.
        assertEquals("aa634d", settings.mainBackgroundTopPref.getSummary());
        assertEquals("44ffe100", settings.colorSearchPref.getSummary());

        TestSupport.click(activity.findViewById(R.id.actionbar_mainBtn));

        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fContainer) instanceof NoteListFragment);
    }

    @Test
    public void notificationsOffCancelsThemAndDisablesOngoingAlsoOnReopeningOnReschedules() {
        ActivityMain activity = TestSupport.launch();
        Application app = activity.getApplication();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        ServiceBackground.notifyNow(activity, addReminder(activity, "Call Anna", System.currentTimeMillis()));
        assertEquals(1, shadowOf(nm).size());
        // The loop after this drains service starts queued so far, so a later
        // getNextStartedService only sees what the second toggle starts.
        SettingsFragment settings = openSettings(activity);
        while (shadowOf(app).getNextStartedService() != null) ;

        tap(settings, "p_notifications");

        assertFalse(AppPrefs.isNotifications(activity));
        // Turning notifications off must also remove the notification posted above, leaving the
        // shadow NotificationManager empty.
        assertEquals(0, shadowOf(nm).size());
        assertFalse(settings.ongoingPref.isEnabled());
        TestSupport.click(activity.findViewById(R.id.actionbar_mainBtn));
        settings = openSettings(activity);
        // The disabled state of the ongoing preference must come back when the screen is opened
        // anew, not only in the fragment that was toggled.
        assertFalse(settings.ongoingPref.isEnabled());
        while (shadowOf(app).getNextStartedService() != null) ;

        tap(settings, "p_notifications");

        assertTrue(AppPrefs.isNotifications(activity));
        assertTrue(settings.ongoingPref.isEnabled());
        // With the queue drained before the tap, this is the service start caused by switching
        // notifications on again.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ServiceBackground.class.getName(), service.getComponent().getClassName());
        assertEquals(-1, service.getIntExtra("__code", 0));
    }

    @Test
    public void colourPickerKeepsItsColourOverPauseAndRecreationAndStoresAndAppliesIt() {
        ActivityController<ActivityMain> controller = TestSupport.start(TestSupport.launcherIntent());
        SettingsFragment settings = openSettings(controller.get());
        tap(settings, "p_main_color_search");
        Dialog picker = ShadowDialog.getLatestDialog();
        // The picker opens with the stored value as its hex text.
        assertEquals("44ffe100", ((EditText) picker.findViewById(R.id.etHex)).getText().toString());
        ((EditText) picker.findViewById(R.id.etHex)).setText("80112233");

        // The typed text is never confirmed, yet after pause, resume and recreation a new picker
        // dialog must show it, not the stored value.
        controller.pause().resume();
        TestSupport.idle();
        controller.recreate();
        TestSupport.idle();

        Dialog reopened = ShadowDialog.getLatestDialog();
        assertTrue(reopened != picker && reopened.isShowing());
        assertEquals("80112233", ((EditText) reopened.findViewById(R.id.etHex)).getText().toString());
        ((AlertDialog) reopened).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        ActivityMain activity = controller.get();
        settings = (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.fContainer);
        // Stored as an int that includes the alpha byte, and the summary shows the same eight hex
        // digits.
        assertEquals(0x80112233, AppPrefs.getMainColorSearch(activity));
        assertEquals("80112233", settings.colorSearchPref.getSummary());

        // the gradient colours have no alpha and repaint the main background
        choose(settings, "p_list_item_background", 2);
        // Only six hex digits are entered, but the first gradient colour read back is 0xFF00FF00,
        // so full alpha is added when the colour is applied.
        pickColor(settings, "p_main_background_top", "00ff00");

        assertEquals("00ff00", settings.mainBackgroundTopPref.getSummary());
        Drawable background = activity.getWindow().getDecorView().getBackground();
        // The cast to GradientDrawable holds only if list-item background choice 2 selected the
        // gradient. The first colour is the new top colour and the second is whatever the bottom
        // colour preference holds.
        assertArrayEquals(new int[] {0xFF00FF00, 0xFF3A1D4D}, ((GradientDrawable) background).getColors());
    }

    @Test
    public void plainPreferencesAreStoredAndRead() {
        // An hour five ahead of now, wrapped at 24. For example, 21 + 5 gives 2.
        int hour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 5) % 24;
        ActivityMain activity = TestSupport.launch();
        SettingsFragment settings = openSettings(activity);

        // Each tap flips that check box once, and the asserts below give the resulting stored
        // values.
        for (String key : new String[] {"p_exit_double_tap", "p_search_back_btn", "p_new_note_s_line",
                "p_note_remove_to_trash_ask"})
            tap(settings, key);
        // Choices are made by position in each dialog: position 1 of the line-count list stores 2,
        // and position 6 of the font-size list stores 20.
        choose(settings, "p_itemlist_lines", 1);
        choose(settings, "p_editor_fontsize", 6);
        choose(settings, "p_tags_cloud_sort", 0);
        dragNewDayHour(settings, hour);

        assertFalse(AppPrefs.isExitDoubleTap(activity));
        assertTrue(AppPrefs.isSearchBackButton(activity));
        assertFalse(AppPrefs.isNewNoteSeparatorLine(activity));
        assertFalse(AppPrefs.isRemoveToTrashAsk(activity));
        assertEquals(2, AppPrefs.getItemListLines(activity));
        assertEquals(20, AppPrefs.getEditorFontSize(activity));
        assertEquals("20", settings.findPreference("p_editor_fontsize").getSummary());
        assertEquals(0, AppPrefs.getTagsCloudSort(activity));
        assertEquals(hour, AppPrefs.getNewDayHour(activity));

        // Back on the list, adding a note opens the editor. Its text size must be 20 sp converted
        // to pixels with the display metrics, within 0.01 px.
        TestSupport.click(activity.findViewById(R.id.actionbar_mainBtn));
        TestSupport.click(activity.findViewById(R.id.btn_add_new));
        TextView editor = (TextView) activity.findViewById(R.id.et_content);
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
                activity.getResources().getDisplayMetrics()), editor.getTextSize(), 0.01f);
    }

    @Test
    public void pickedImageBecomesTheBackgroundAfterThePermissionAndStaysAfterARestart() throws Exception {
        ActivityMain activity = TestSupport.launch();
        SettingsFragment settings = openSettings(activity);
        ShadowActivity shadow = shadowOf(activity);
        // Choice 1 selects an image background, which enables the choose-image preference and
        // disables the gradient top colour.
        choose(settings, "p_list_item_background", 1);
        assertTrue(settings.backgroundChoosePref.isEnabled());
        assertFalse(settings.mainBackgroundTopPref.isEnabled());

        // Without the permission, the first tap only requests READ_EXTERNAL_STORAGE. After the
        // shadow grants it, a second tap starts the ACTION_PICK request.
        tap(settings, "p_main_background_choose");

        assertEquals(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                shadow.getLastRequestedPermission().requestedPermissions[0]);
        shadow.grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        tap(settings, "p_main_background_choose");
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        // A 4×4 bitmap of one opaque colour is encoded as PNG and served for the content URI by
        // the shadow ContentResolver. Pixel (1,1) of the decoded background therefore gives the
        // same colour back.
        Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        image.eraseColor(0xFF123456);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        // Hands the pick result to the activity as if the gallery had returned that URI.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        TestSupport.idle();

        Drawable background = activity.getWindow().getDecorView().getBackground();
        assertEquals(0xFF123456, ((BitmapDrawable) background).getBitmap().getPixel(1, 1));
        // A second launched activity must show the same background, so the image is restored on
        // start and not only set on the first window.
        background = TestSupport.launch().getWindow().getDecorView().getBackground();
        assertEquals(0xFF123456, ((BitmapDrawable) background).getBitmap().getPixel(1, 1));
    }

    @Test
    public void widgetShowsTodaysRemindersIsRedrawnOnChangesAndOpensTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Puts the new-day hour two hours after now, turns p_intro_s off, and commits
        // synchronously before anything reads them.
        AppPrefs.getPrefs(app).edit().putInt("p_new_day_hr", (hour + 2) % 24)
                .putBoolean("p_intro_s", false).commit();
        // Due three hours from now, cut to the whole minute. For example, at 10:17:45 the reminder
        // is due at 13:17. With the day boundary at 12:00 it is not today, so the widget starts
        // empty; after the drag moves the boundary to 14:00, it is.
        long time = System.currentTimeMillis() + 3 * 3600000L;
        time -= time % 60000;
        long id = addReminder(app, "Call Anna\nabout the trip", time);
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(Widget.class, R.layout.widget);
        assertEquals(app.getString(R.string.widget_none), widgetText(widget));

        // a later new-day hour takes the reminder into today; the colour paints the widget
        ActivityMain activity = TestSupport.launch();
        SettingsFragment settings = openSettings(activity);
        // The drag alone must redraw the widget, without the test pushing an update.
        dragNewDayHour(settings, (hour + 4) % 24);
        Calendar planned = Calendar.getInstance();
        planned.setTimeInMillis(time);
        // The expected line is the formatted due time, two spaces, then only the first line of the
        // body.
        String at = TimeFormats.formatCalendar(app, planned);
        assertEquals(at + "  Call Anna", widgetText(widget));
        pickColor(settings, "p_widget_background", "cc203040");
        // The widget background becomes a ColorDrawable holding the exact ARGB int, alpha
        // included.
        assertEquals(0xCC203040, ((ColorDrawable) widgetView(widget).getBackground()).getColor());

        // a tap on the entry opens its note; its text changed in the editor
        ((ViewGroup) widgetView(widget).findViewById(R.id.widget_list)).getChildAt(0).performClick();
        // Clicking an entry starts an activity whose long extra "id" is the note's row id.
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(id, edit.getLongExtra("id", -1));
        ActivityMain editing = TestSupport.start(edit).get();
        ((EditText) editing.findViewById(R.id.et_content)).setText("Call Boris");
        TestSupport.click(editing.findViewById(R.id.actionbar_save));
        Intent service;
        // The shadow only records service starts, so each queued intent is run by hand through a
        // created ServiceBackground's onHandleIntent. Only after that does the widget show the
        // edited text.
        while ((service = shadowOf(app).getNextStartedService()) != null)
            Robolectric.buildService(ServiceBackground.class, service).create().get().onHandleIntent(service);
        assertEquals(at + "  Call Boris", widgetText(widget));

        // A click on the widget's root view opens ActivityMain.
        widgetView(widget).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), opened.getComponent().getClassName());
    }
}

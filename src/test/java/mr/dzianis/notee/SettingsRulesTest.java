/*
 * Checks the rules behind three settings jobs, driving ActivityMain and SettingsFragment through
 * Robolectric and SettingsTest's helpers. The first test covers how the colour picker's hex field
 * and its seek bars follow each other, and what OK or cancel stores. The second covers how the
 * background option picks the window background and enables its own preferences. The third covers
 * which reminders the widget lists, up to the configured new-day hour. Native graphics mode is on
 * so that real drawables and colours can be read back.
 */
package mr.dzianis.notee;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.Collections;

import mr.dzianis.notee.dialogs.ColorPickerDialog;
import mr.dzianis.notee.model.Note;
import mr.dzianis.notee.util.AppPrefs;
import mr.dzianis.notee.util.BackgroundUtils;
import mr.dzianis.notee.util.TimeFormats;
import mr.dzianis.notee.w.Widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules under the settings jobs: the colour picker's hex text, the background options and
 * the widget's data for a new-day hour.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsRulesTest {

    @Before
    public void setUp() {
        // Clears the shared test state so stored colours, background and widget data start fresh
        // in each test.
        TestSupport.reset();
    }

    private static int[] bars(Dialog picker) {
        // Bars in alpha, red, green, blue order, so the returned array reads like the bytes of an
        // ARGB colour.
        int[] ids = {R.id.alphaSeekBar, R.id.redSeekBar, R.id.greenSeekBar, R.id.blueSeekBar};
        int[] values = new int[4];
        for (int i = 0; i < 4; i++)
            values[i] = ((SeekBar) picker.findViewById(ids[i])).getProgress();
        return values;
    }

    private static Drawable background(ActivityMain activity) {
        return activity.getWindow().getDecorView().getBackground();
    }

    @Test
    public void colourPickerHexTextFollowsTheBarsAndTheBarsFollowTheText() {
        // Digits are lowercase and zero-padded to two per byte; without alpha the top byte is
        // dropped, leaving six.
        assertEquals("0a0b0c0d", ColorPickerDialog.formatHex(0x0A0B0C0D, true));
        assertEquals("0b0c0d", ColorPickerDialog.formatHex(0x0A0B0C0D, false));
        ActivityMain activity = TestSupport.launch();
        SettingsFragment settings = SettingsTest.openSettings(activity);

        SettingsTest.tap(settings, "p_main_color_search");
        Dialog picker = ShadowDialog.getLatestDialog();
        EditText hex = (EditText) picker.findViewById(R.id.etHex);
        // Typing hex moves each bar to its byte and repaints the preview; moving a bar rewrites
        // the text in turn, so 0x11 on red turns "80ff0080" into "80110080".
        hex.setText("80ff0080");
        assertArrayEquals(new int[] {0x80, 0xff, 0, 0x80}, bars(picker));
        assertEquals(0x80FF0080, ((ColorDrawable) picker.findViewById(R.id.colorView).getBackground()).getColor());
        ((SeekBar) picker.findViewById(R.id.redSeekBar)).setProgress(0x11);
        assertEquals("80110080", hex.getText().toString());
        // Empty text reads as colour 0, and OK stores that 0, shown as eight zero digits.
        hex.setText("");
        assertArrayEquals(new int[] {0, 0, 0, 0}, bars(picker));
        ((AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(0, AppPrefs.getMainColorSearch(activity));
        assertEquals("00000000", settings.colorSearchPref.getSummary());

        // without alpha: six digits, and typed alpha digits are ignored
        SettingsTest.tap(settings, "p_main_color_tags");
        picker = ShadowDialog.getLatestDialog();
        hex = (EditText) picker.findViewById(R.id.etHex);
        // The tags picker has no alpha: it opens with six digits and hides the alpha bar.
        assertEquals("f7d899", hex.getText().toString());
        assertEquals(android.view.View.GONE, picker.findViewById(R.id.alphaSeekBar).getVisibility());
        // Only the last six of eight typed digits count, and alpha is forced to 0xFF, so
        // "12345678" is stored as 0xFF345678.
        hex.setText("12345678");
        ((AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(0xFF345678, AppPrefs.getMainColorTags(activity));
        assertEquals("345678", settings.colorTagsPref.getSummary());

        // a picker closed without OK keeps the stored colour
        SettingsTest.tap(settings, "p_main_color_tags");
        picker = ShadowDialog.getLatestDialog();
        ((EditText) picker.findViewById(R.id.etHex)).setText("000000");
        // Cancelling drops the typed "000000"; only OK writes the preference.
        picker.cancel();
        TestSupport.idle();
        assertEquals(0xFF345678, AppPrefs.getMainColorTags(activity));
    }

    @Test
    public void backgroundOptionChoosesTheWindowBackgroundAndItsOwnPreferences() {
        Application app = RuntimeEnvironment.getApplication();
        // Option "2" is written before launch, so the activity starts with the gradient
        // background.
        AppPrefs.getPrefs(app).edit().putString("p_list_item_background", "2").commit();
        ActivityMain activity = TestSupport.launch();
        // The theme's own windowBackground colour is the plain default that the other options are
        // compared with.
        TypedArray theme = activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowBackground});
        int plain = ((ColorDrawable) theme.getDrawable(0)).getColor();
        theme.recycle();

        // The gradient option draws two colours, and only the top and bottom colour preferences
        // are enabled; the image chooser is not.
        assertArrayEquals(new int[] {0xFFAA634D, 0xFF3A1D4D}, ((GradientDrawable) background(activity)).getColors());
        SettingsFragment settings = SettingsTest.openSettings(activity);
        assertTrue(settings.mainBackgroundTopPref.isEnabled() && settings.mainBackgroundBottomPref.isEnabled());
        assertFalse(settings.backgroundChoosePref.isEnabled());

        // an image option with no image yet, or with one that does not decode, shows the default
        SettingsTest.choose(settings, "p_list_item_background", 1);
        assertEquals(plain, ((ColorDrawable) background(activity)).getColor());
        assertTrue(settings.backgroundChoosePref.isEnabled());
        assertFalse(settings.mainBackgroundTopPref.isEnabled() || settings.mainBackgroundBottomPref.isEnabled());
        Uri uri = Uri.parse("content://media/external/images/media/8");
        // Three bytes that do not form an image, served for the content URI, so importImage has
        // input that cannot be decoded.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        BackgroundUtils.importImage(activity, uri);
        assertEquals(plain, ((ColorDrawable) background(activity)).getColor());

        // Option 0 turns off both the image chooser and the gradient colours and brings back the
        // plain colour.
        SettingsTest.choose(settings, "p_list_item_background", 0);
        assertEquals("0", AppPrefs.getPrefs(app).getString("p_list_item_background", null));
        assertEquals(plain, ((ColorDrawable) background(activity)).getColor());
        assertFalse(settings.backgroundChoosePref.isEnabled() || settings.mainBackgroundTopPref.isEnabled());
    }

    @Test
    public void widgetListsRemindersUpToTheEndOfTodayByTheNewDayHour() {
        Application app = RuntimeEnvironment.getApplication();
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        // Truncates to the whole minute. soon is 30 minutes ahead and later 3 hours ahead, and
        // newDay is the start of the current hour plus 2 hours.
        long nowMs = now.getTimeInMillis() - now.getTimeInMillis() % 60000;
        long soon = nowMs + 30 * 60000L, later = nowMs + 3 * 3600000L;
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        long newDay = now.getTimeInMillis() + 2 * 3600000L;
        SettingsTest.addReminder(app, "Later", later);
        SettingsTest.addReminder(app, "New day", newDay);
        SettingsTest.addReminder(app, "Soon\nsecond line", soon);
        NoteDatabase db = new NoteDatabase(app);
        // An archived reminder and a note without a reminder are added so the widget can be seen
        // to leave them out.
        db.archive(Collections.singletonList(SettingsTest.addReminder(app, "Trashed", soon)));
        db.insertNote(new Note().setBody("Plain note"), null);
        // With the new day at hour + 2, the end of today is newDay itself. Only soon falls before
        // it: the "New day" reminder sits exactly on the boundary, and later is past it.
        AppPrefs.setInt(app, "p_new_day_hr", (hour + 2) % 24);

        // Creating the widget makes it build its list from the data already stored.
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(Widget.class, R.layout.widget);
        // One line per reminder: time, two spaces, then only the first line of the body.
        assertEquals(at(soon) + "  Soon", SettingsTest.widgetText(widget));

        // Moving the new day to hour + 4 brings newDay and later inside today, but the widget
        // keeps its list until REFRESH_DATA asks it to rebuild. The three lines then come in time
        // order.
        AppPrefs.setInt(app, "p_new_day_hr", (hour + 4) % 24);
        Widget.update(app, Widget.REFRESH_DATA);
        assertEquals(at(soon) + "  Soon\n" + at(newDay) + "  New day\n" + at(later) + "  Later",
                SettingsTest.widgetText(widget));
    }

    private static String at(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // Uses the app's own time format, so the expected text matches the widget however the
        // device shows times.
        return TimeFormats.formatCalendar(RuntimeEnvironment.getApplication(), calendar);
    }
}

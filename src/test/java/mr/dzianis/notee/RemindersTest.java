/*
 * Checks reminders end to end. The editor's repeat controls drive the next-due text and what
 * saving writes to the note's schedule. Saving, trashing, restoring, alarms, boot, clock changes,
 * the job service and preferences then arm alarms, post notifications and refresh the list and
 * widget. runServices builds each started ServiceBackground and calls onHandleIntent itself until
 * none are left, and most steps that should react are followed by it. comeDue moves a note's next
 * due to this minute, and alarms() counts only alarms aimed at ReceiverA.
 */
package mr.dzianis.notee;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import mr.dzianis.notee.model.LongPair;
import mr.dzianis.notee.model.Note;
import mr.dzianis.notee.u.adapter.NoteListAdapter;
import mr.dzianis.notee.util.AppPrefs;
import mr.dzianis.notee.w.Widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static mr.dzianis.notee.TestSupport.minute;
import static mr.dzianis.notee.TestSupport.time;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    private Application app;
    /**
     * Assigned by each test at launch; view, text, select and the other view helpers read it, so
     * they work only after that.
     */
    private ActivityMain activity;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        // The intro hint keys and the trash question are turned off before launch, so no hint or
        // confirmation covers the views under test.
        AppPrefs.getPrefs(app).edit().putBoolean("p_intro_e", false).putBoolean("p_intro_s", false)
                .putBoolean("p_intro_se", false).putBoolean("p_note_remove_to_trash_ask", false).commit();
    }

    @Test
    public void editorSetsRepeatTimeAndDaysSavesThemAndReopensAsSaved() {
        activity = TestSupport.launch();
        TestSupport.click(view(R.id.btn_add_new));
        ((EditText) view(R.id.et_content)).setText("Dentist\nat the clinic");
        // The first tap shows both repeat rows and the hint. After the hint is dismissed, the next
        // tap hides the rows and empties the next-due text. The tap after that gives a text that
        // starts with now and the next due and ends with "(24 h)".
        TestSupport.click(view(R.id.btn_rem_type__off));
        assertTrue(TestSupport.shown(view(R.id.rem_lay_lay_1)) && TestSupport.shown(view(R.id.rem_lay_lay_2)));
        View gotIt = view(R.id.b_got_it);
        assertTrue(TestSupport.shown(gotIt));
        TestSupport.click(gotIt);
        TestSupport.click(view(R.id.btn_rem_type__off));
        assertEquals(View.GONE, view(R.id.rem_lay_lay_1).getVisibility());
        assertEquals("", text(R.id.tvNext));
        TestSupport.click(view(R.id.btn_rem_type__off));
        assertFalse(TestSupport.shown(view(R.id.b_got_it)));
        String next = activity.getString(R.string.rem_next_p_next) + ": ";
        assertTrue(text(R.id.tvNext).startsWith(activity.getString(R.string.rem_next_p_now) + ", " + next));
        assertTrue(text(R.id.tvNext).endsWith("(24 h)"));

        // The count drives the interval text: 3 reads "(3 d)", empty and 0 fall back to "(24 h)",
        // and 2 with spinner_2 at position 5 reads "(2 yr)".
        EditText count = (EditText) view(R.id.et_rem_rep_EtcValue);
        count.requestFocus();
        count.setText("3");
        assertTrue(text(R.id.tvNext).endsWith("(3 d)"));
        count.setText("");
        assertTrue(text(R.id.tvNext).endsWith("(24 h)"));
        count.setText("0");
        assertTrue(text(R.id.tvNext).endsWith("(24 h)"));
        count.setText("2");
        select(R.id.spinner_2, 5);
        assertTrue(text(R.id.tvNext).endsWith("(2 yr)"));

        // Weekdays 1 and 5 are set while spinner_1 is at 1. spinner_1 then moves to 2, and the
        // month-days field gets text with stray dashes and commas and a 40. The reopened editor
        // shows that both survived the save.
        select(R.id.spinner_1, 1);
        setWeekdays(false, true, false, false, false, true, false);
        select(R.id.spinner_1, 2);
        EditText days = (EditText) view(R.id.et_rem_rep_Mdays);
        days.requestFocus();
        days.setText("-5-,,31-2,40");

        // The start is set to mid-January of the next year at 23:59; the next-due text then names
        // the 31st of that month at 11:59.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        TestSupport.click(view(R.id.btn_edit_time_));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TimePicker) dialog.findViewById(R.id.timePicker)).setHour(23);
        ((TimePicker) dialog.findViewById(R.id.timePicker)).setMinute(59);
        TestSupport.click(dialog.findViewById(R.id.bOk));
        TestSupport.click(view(R.id.btn_edit_date_));
        dialog = ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(year, Calendar.JANUARY, 15);
        TestSupport.click(dialog.findViewById(R.id.bOk));
        String nextText = text(R.id.tvNext);
        assertTrue(nextText, nextText.startsWith(next + "Jan 31, " + year + ", 11:59"));

        TestSupport.click(view(R.id.actionbar_save));
        Note note = new NoteDatabase(app).getNote(1);
        // The schedule is stored as semicolon-separated fields: count 2, spinner position 5, the
        // chosen start time, weekday indexes 1,5 and the day list saved as 5,31-2. Start and end
        // both hold the next due.
        assertEquals("3;2;5;" + time(year, Calendar.JANUARY, 15, 23, 59) + ";1,5;5,31-2", note.getSchedule());
        assertEquals(time(year, Calendar.JANUARY, 31, 23, 59), note.getStart());
        assertEquals(note.getStart(), note.getEnd());

        ListView list = (ListView) view(R.id.listView);
        // Clicking the first row after the header reopens the saved note; each control must read
        // back as saved, and the next-due text must match the one shown before saving.
        list.performItemClick(null, list.getHeaderViewsCount(), 1);
        TestSupport.idle();
        assertEquals(2, ((Spinner) view(R.id.spinner_1)).getSelectedItemPosition());
        assertEquals(5, ((Spinner) view(R.id.spinner_2)).getSelectedItemPosition());
        assertEquals("2", text(R.id.et_rem_rep_EtcValue));
        assertEquals("5,31-2", text(R.id.et_rem_rep_Mdays));
        ViewGroup week = (ViewGroup) view(R.id.lay_rem_rep_Wdays);
        for (int i = 0; i < 7; i++)
            assertEquals(i == 1 || i == 5, ((ToggleButton) week.getChildAt(i)).isChecked());
        assertEquals(nextText, text(R.id.tvNext));
    }

    @Test
    public void savingTrashingAndRestoringReminderArmAndClearTheAlarm() {
        activity = TestSupport.launch();
        newReminder("Call mom");
        TestSupport.click(view(R.id.actionbar_save));
        runServices();
        long due = new NoteDatabase(app).getNote(1).getEnd();
        // set for now: notified at once, and the alarm waits for the new day and the next due
        assertEquals(1, notifications().size());
        assertTrue(alarms().contains(day(day(System.currentTimeMillis(), 0), 1)));
        assertTrue(alarms().contains(due));
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(ServiceJobScheduler.jobId);
        // The pending job's delay is within a minute of the time left until the due.
        assertTrue(Math.abs(due - System.currentTimeMillis() - job.getMinLatencyMillis()) < 60000);

        openRow(0);
        // Trashing archives the note, clears its notification and drops the alarm for its due.
        TestSupport.click(view(R.id.actionbar_delete));
        runServices();
        assertTrue(new NoteDatabase(app).isArchived(1));
        assertTrue(notifications().isEmpty());
        assertFalse(alarms().contains(due));

        TestSupport.click(activity.getWindow().getDecorView().findViewById(R.id.tv_trash));
        openRow(0);
        // Restoring from the trash asks for confirmation, then arms the same due again.
        TestSupport.click(view(R.id.actionbar_restore));
        TestSupport.click(ShadowDialog.getLatestDialog().findViewById(R.id.bPositive));
        runServices();
        assertFalse(new NoteDatabase(app).isArchived(1));
        assertTrue(alarms().contains(due));
    }

    @Test
    public void alarmPostsDueNotesThatOpenTheBriefOrAreSwipedAwayAndReloadsTheList() throws Exception {
        // Stored before launch, so the activity starts with the list preference at 3 and with
        // notifications that are not ongoing.
        AppPrefs.getPrefs(app).edit().putInt("list", 3).putBoolean("p_notifications_ongoing", false).commit();
        activity = TestSupport.launch();
        newReminder("Buy milk\nand bread");
        TestSupport.click(view(R.id.actionbar_save));
        newReminder("Pay rent");
        TestSupport.click(view(R.id.actionbar_save));
        runServices();
        // Notifications are cleared and both reminders made due now. A third note, priority 2 and
        // starting in two days, is inserted without the editor. Firing the next alarm must post
        // the two due notes and put note 3 in the list, which proves the list was reloaded.
        nm().cancelAll();
        comeDue(1);
        comeDue(2);
        new NoteDatabase(app).insertNote(new Note().setBody("Water plants").setPriority(2)
                .setStart(day(System.currentTimeMillis(), 2)), null);

        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm());
        TestSupport.idle();
        runServices();
        assertEquals(2, notifications().size());
        assertTrue(listedIds().contains(3L));

        // the service reuses one builder, whose Notification the host keeps by reference: one due note
        nm().cancelAll();
        comeDue(1);
        startAndRun(new Intent(app, ReceiverA.class));
        // The notification id is the note id; the title is the first line of the body and the text
        // the second.
        Notification milk = shadowOf(nm()).getNotification(1);
        assertEquals("Buy milk", shadowOf(milk).getContentTitle());
        assertEquals("and bread", shadowOf(milk).getContentText());
        assertEquals(Notification.DEFAULT_SOUND, milk.defaults);
        // Sending the delete intent, as a swipe does, runs through the services and leaves no
        // notification.
        milk.deleteIntent.send();
        TestSupport.idle();
        runServices();
        assertTrue(notifications().isEmpty());

        // The content intent relaunches the activity into the brief view of that note.
        activity = TestSupport.start(shadowOf(milk.contentIntent).getSavedIntent()).get();
        Fragment shown = activity.getFragmentManager().findFragmentById(R.id.fContainer);
        assertTrue(shown instanceof BriefFragment);
        assertTrue(((TextView) shown.getView().findViewById(R.id.tv_content)).getText().toString().startsWith("Buy milk"));
    }

    @Test
    public void aSearchedRemindersListShowsWhatChangedWhenTheAlarmReloadsIt() {
        AppPrefs.getPrefs(app).edit().putInt("list", 3).commit();
        activity = TestSupport.launch();
        newReminder("Pay rent");
        TestSupport.click(view(R.id.actionbar_save));
        runServices();
        TestSupport.click(view(R.id.actionbar_search_btn));
        ((EditText) view(R.id.search_edittext)).setText("rent");
        TestSupport.idle();

        NoteDatabase db = new NoteDatabase(app);
        // The body changes only in the database, so only the reload after the receiver broadcast
        // can bring the new text into the searched list.
        db.updateNote(db.getNote(1).setBody("Pay rent and gas"), null, true);
        startAndRun(new Intent(app, ReceiverA.class));
        assertEquals("Pay rent and gas", NotesTest.text(NotesTest.row(activity, 0), R.id.note_title));
    }

    @Test
    public void dueNotesAreOngoingByPreferenceOrOnlyVibrateWithNotificationsOff() {
        activity = TestSupport.launch();
        newReminder("Stretch");
        TestSupport.click(view(R.id.actionbar_save));
        runServices();
        // With the ongoing preference left at its default, the due notification is ongoing and has
        // no delete intent.
        Notification ongoing = notifications().get(0);
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertNull(ongoing.deleteIntent);

        nm().cancelAll();
        // With notifications off and the ringer on vibrate, a due note posts nothing and only
        // vibrates with the pattern below.
        AppPrefs.getPrefs(app).edit().putBoolean("p_notifications", false).commit();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        comeDue(1);
        startAndRun(new Intent(app, ReceiverA.class));
        assertTrue(notifications().isEmpty());
        assertArrayEquals(new long[] {0, 133, 100, 133},
                shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
    }

    @Test
    public void bootAndTimeChangesRearmTheAlarm() {
        activity = TestSupport.launch();
        newReminder("Every five minutes");
        ((EditText) view(R.id.et_rem_rep_EtcValue)).requestFocus();
        ((EditText) view(R.id.et_rem_rep_EtcValue)).setText("5");
        select(R.id.spinner_2, 0);
        TestSupport.click(view(R.id.actionbar_save));
        runServices();
        long due = new NoteDatabase(app).getNote(1).getEnd();
        // Exactly one alarm is expected, at the earlier of the note's due and the start of
        // tomorrow; if the due is five minutes from now, that is the due.
        long armed = Math.min(due, day(day(System.currentTimeMillis(), 0), 1));

        // Scheduled alarms are wiped, so only what the boot broadcast sets is seen.
        ShadowAlarmManager.reset();
        startAndRun(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(Collections.singletonList(armed), alarms());

        // schedules computed while the clock ran an hour ahead
        new NoteDatabase(app).updateDelays(Collections.singletonList(new LongPair(1, due + 3600000)));
        // Boot and a time zone change bring the stored end back to the real due and arm the same
        // single alarm.
        startAndRun(new Intent(Intent.ACTION_BOOT_COMPLETED));
        startAndRun(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        assertEquals(due, new NoteDatabase(app).getNote(1).getEnd());
        assertEquals(Collections.singletonList(armed), alarms());
    }

    @Test
    public void jobReceiverDAndSettingsRestartTheServiceWork() {
        activity = TestSupport.launch();
        newReminder("Pills");
        TestSupport.click(view(R.id.actionbar_save));
        runServices();
        nm().cancelAll();
        comeDue(1);
        ReceiverA.lastTriggerTime = 0;
        // onStartJob is called with null parameters, and the services it starts post the due note.
        Robolectric.buildService(ServiceJobScheduler.class).create().get().onStartJob(null);
        runServices();
        assertEquals(1, notifications().size());

        // A widget is created and a note due from now until tomorrow is inserted; the user-present
        // broadcast must put it into the widget text.
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(Widget.class, R.layout.widget);
        new NoteDatabase(app).insertNote(new Note().setBody("Feed cat").setPriority(2)
                .setStart(minute(System.currentTimeMillis())).setEnd(day(System.currentTimeMillis(), 1)), null);
        startAndRun(new Intent(Intent.ACTION_USER_PRESENT));
        assertTrue(SettingsTest.widgetText(widgetId).contains("Feed cat"));

        TestSupport.click(activity.getWindow().getDecorView().findViewById(R.id.tv_prefs));
        // The restart-alarm preference starts the service with code -1. The first p_notifications
        // click starts nothing, and the second starts -1 again.
        clickPreference("prfs.restart_alarm");
        assertCodeStarted(-1);
        clickPreference("p_notifications");
        assertNull(shadowOf(app).getNextStartedService());
        clickPreference("p_notifications");
        assertCodeStarted(-1);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void select(int spinner, int position) {
        ((Spinner) view(spinner)).setSelection(position);
        // Idles so the spinner's selection listener runs before the next check.
        TestSupport.idle();
    }

    private void setWeekdays(boolean... on) {
        ViewGroup week = (ViewGroup) view(R.id.lay_rem_rep_Wdays);
        // Clicks only the toggles whose state differs, so a repeat call changes nothing; on must
        // hold seven values, one per child.
        for (int i = 0; i < 7; i++)
            if (((ToggleButton) week.getChildAt(i)).isChecked() != on[i])
                TestSupport.click(week.getChildAt(i));
    }

    private void newReminder(String content) {
        TestSupport.click(view(R.id.btn_add_new));
        ((EditText) view(R.id.et_content)).setText(content);
        TestSupport.click(view(R.id.btn_rem_type__off));
    }

    private void openRow(int row) {
        ListView list = (ListView) view(R.id.listView);
        // Rows are counted after the header views; the adapter's item id is passed along with the
        // click.
        int position = list.getHeaderViewsCount() + row;
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        TestSupport.idle();
    }

    private void clickPreference(String key) {
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.fContainer);
        Preference preference = settings.findPreference(key);
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        // Finds the preference's row by identity in the list adapter; if it is not there, nothing
        // is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == preference)
                list.performItemClick(null, i, i);
        TestSupport.idle();
    }

    /** Sends a broadcast or starts a receiver, then runs the services it started. */
    private void startAndRun(Intent intent) {
        app.sendBroadcast(intent);
        // The idle delivers the broadcast, so its receivers have started their services before
        // they are run.
        TestSupport.idle();
        runServices();
    }

    /** Runs each started ServiceBackground intent as its worker thread would. */
    private void runServices() {
        Intent intent;
        // Loops until no started intent is left, so services started by a service also run.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ServiceBackground service = Robolectric.buildService(ServiceBackground.class, intent).create().get();
            service.onHandleIntent(intent);
        }
        TestSupport.idle();
    }

    private void assertCodeStarted(int code) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        assertEquals(code, intent.getIntExtra("__code", -2));
    }

    /** Time passes until the note's next due: its next due becomes this minute. */
    private void comeDue(long id) {
        new NoteDatabase(app).updateDelays(Collections.singletonList(
                new LongPair(id, minute(System.currentTimeMillis()))));
    }

    private List<Long> alarms() {
        List<Long> times = new ArrayList<>();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms())
            if (ReceiverA.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
                times.add(alarm.triggerAtTime);
        return times;
    }

    private List<Long> listedIds() {
        ListAdapter adapter = ((ListView) view(R.id.listView)).getAdapter();
        // With header rows, the ListView wraps its adapter, so the wrapped one is taken to reach
        // NoteListAdapter.
        if (adapter instanceof HeaderViewListAdapter)
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        return ((NoteListAdapter) adapter).getDisplayedIds();
    }

    private NotificationManager nm() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private List<Notification> notifications() {
        return shadowOf(nm()).getAllNotifications();
    }

    /** The time plus whole days; with 0, the start of its day. */
    private static long day(long time, int days) {
        Calendar c = Calendar.getInstance();
        // Builds on minute(time). With days 0, hour and minute are zeroed before adding, which
        // gives the doc's start of day. Otherwise Calendar.add keeps the clock time, so day(t, 2)
        // is the same clock time two calendar days later, and day(day(t, 0), 1) is the start of
        // the next day.
        c.setTimeInMillis(minute(time));
        if (days == 0) {
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
        }
        c.add(Calendar.DATE, days);
        return c.getTimeInMillis();
    }

}

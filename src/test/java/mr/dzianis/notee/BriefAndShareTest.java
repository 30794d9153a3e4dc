/*
 * Robolectric tests of the brief screen of a due reminder, of the ways into the app from outside
 * (notification, share and launcher-shortcut intents), and of the back key. Reminders are written
 * straight into NoteDatabase. Results are read from the fragment in R.id.fContainer, from the
 * database, from toasts and from the services the activity started. Started services are only
 * recorded, not run, so a test that needs a service's effect runs it by hand.
 */
package mr.dzianis.notee;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import mr.dzianis.notee.model.Note;
import mr.dzianis.notee.model.Settings;
import mr.dzianis.notee.util.AppPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static mr.dzianis.notee.TestSupport.back;

@RunWith(RobolectricTestRunner.class)
public class BriefAndShareTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    /** A repeating reminder whose last due, an hour ago, is not committed yet. */
    private static long addDueReminder() {
        // 3600000 ms is one hour. The schedule and the note start 1 h before now and the note ends
        // 23 h after, so its span of 24 h contains now.
        long now = System.currentTimeMillis();
        String schedule = new Settings().setType(1).setStep(1).setIntervalType(2)
                .setStartTime(now - 3600000L).toString();
        // Priority 2 and the label are read back later by the brief and disable checks. The
        // returned value is the new note's id.
        return new NoteDatabase(RuntimeEnvironment.getApplication()).insertNote(new Note()
                .setBody("Call Bob\nabout the car").setPriority(2).setSchedule(schedule)
                .setStart(now - 3600000L).setEnd(now + 23 * 3600000L).setReminderLabel("every day"), null);
    }

    private static ActivityMain openBriefFromRemindersList(long id) {
        ActivityMain activity = TestSupport.launch();
        TestSupport.click(activity.findViewById(R.id.actionbar_mainBtn));
        TestSupport.click(activity.getWindow().getDecorView().findViewById(R.id.tv_reminders));
        ListView list = (ListView) activity.findViewById(R.id.listView);
        // Scans the adapter positions for the note's id. Subtracting the first visible position
        // turns an adapter position into a child index: position 3 with first visible 0 clicks
        // child 3. The loop does not stop at the first match.
        for (int pos = 0; pos < list.getCount(); pos++)
            if (list.getItemIdAtPosition(pos) == id)
                list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, id);
        TestSupport.idle();
        // TestSupport.idle first lets the fragment change posted by the click run, so the brief is
        // in place for this check.
        assertTrue(shownFragment(activity) instanceof BriefFragment);
        return activity;
    }

    private static Intent intent(String action, long id) {
        return new Intent(action).putExtra("id", id)
                .setClass(RuntimeEnvironment.getApplication(), ActivityMain.class);
    }

    private static Intent shareIntent() {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared words")
                .setClass(RuntimeEnvironment.getApplication(), ActivityMain.class);
    }

    private static Object shownFragment(ActivityMain activity) {
        return activity.getFragmentManager().findFragmentById(R.id.fContainer);
    }

    /** Checks the question of the open dialog and confirms it. */
    private static void confirm(ActivityMain activity, int question) {
        // Takes the most recently shown dialog, so this must be called right after the action that
        // opens the question.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(question), ((TextView) ask.findViewById(R.id.title)).getText().toString());
        TestSupport.click(ask.findViewById(R.id.bPositive));
    }

    private static Intent startedServiceWithCode(Activity activity, int code) {
        // Drains the activity's queue of started services until one carries the wanted __code
        // extra. Each intent skipped here is consumed, so a later call no longer sees it. Returns
        // null when nothing matches.
        for (Intent s; (s = shadowOf(activity).getNextStartedService()) != null; )
            if (s.getIntExtra("__code", -1) == code) return s;
        return null;
    }

    private static List<Note> notes() {
        return new NoteDatabase(RuntimeEnvironment.getApplication()).getNotesByFilter(0);
    }

    @Test
    public void dueReminderOpensInBriefAndDoneCommitsTheDue() {
        long id = addDueReminder();
        ActivityMain activity = openBriefFromRemindersList(id);

        TextView content = (TextView) activity.findViewById(R.id.tv_content);
        assertEquals("Call Bob\nabout the car", content.getText().toString());
        // The body's first line is 8 characters long, so the bold span found in 0..8 must end at
        // 8: the title line is bold and nothing after it.
        StyleSpan[] bold = ((Spanned) content.getText()).getSpans(0, 8, StyleSpan.class);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
        assertEquals(8, ((Spanned) content.getText()).getSpanEnd(bold[0]));
        assertEquals("every day", ((TextView) activity.findViewById(R.id.tv_reminder)).getText().toString());

        // Done commits the due: a service with code 2 carries the note's id, the note is no longer
        // due, and the list replaces the brief.
        TestSupport.click(activity.findViewById(R.id.btn_done));

        assertEquals(id, startedServiceWithCode(activity, 2).getLongExtra("__id", -1));
        assertFalse(activity.notesDb().isDue(id));
        assertTrue(shownFragment(activity) instanceof NoteListFragment);
    }

    @Test
    public void briefFromTheNotificationIntentGivesHintsEditsAndDoneSendsTheAppBack() {
        long id = addDueReminder();
        // Starting with the brief action and an id opens the brief directly, without going through
        // the list.
        ActivityMain activity = TestSupport.start(intent("mr.dzianis.notee.ActivityMain.ActionBrief", id)).get();
        assertTrue(shownFragment(activity) instanceof BriefFragment);

        int[][] hints = {{R.id.btn_done, R.string.btn_hint_b_done}, {R.id.actionbar_delete, R.string.btn_hint_b_remove}};
        for (int[] hint : hints) {
            assertTrue(activity.findViewById(hint[0]).performLongClick());
            assertEquals(activity.getString(hint[1]), ShadowToast.getTextOfLatestToast());
        }

        // When the brief was opened from outside, done sends the whole task back instead of
        // returning to the list.
        TestSupport.click(activity.findViewById(R.id.btn_done));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.notesDb().isDue(id));

        // A second brief of the same note, opened after done, still works: its edit button opens
        // the editor with the body loaded.
        activity = TestSupport.start(intent("mr.dzianis.notee.ActivityMain.ActionBrief", id)).get();
        TestSupport.click(activity.findViewById(R.id.btn_edit));
        assertTrue(shownFragment(activity) instanceof NoteEditFragment);
        assertEquals("Call Bob\nabout the car", ((TextView) activity.findViewById(R.id.et_content)).getText().toString());
    }

    @Test
    public void disableAndRemoveAskFirstThenChangeTheReminderAndRemoveDropsItsNotification() {
        long id = addDueReminder();
        ActivityMain activity = openBriefFromRemindersList(id);
        TestSupport.click(activity.findViewById(R.id.btn_disableRem));
        // Priority is still 2 while the question is open, so nothing changes until the question is
        // confirmed.
        assertEquals(2, activity.notesDb().getNote(id).getPriority());
        confirm(activity, R.string.brief_q_disable_reminder);

        // After confirming, priority is 0, a service with code 1 carries the id, and a toast
        // reports the change.
        assertEquals(0, activity.notesDb().getNote(id).getPriority());
        assertEquals(id, startedServiceWithCode(activity, 1).getLongExtra("__id", -1));
        assertEquals(activity.getString(R.string.toast_brief_disabled), ShadowToast.getTextOfLatestToast());
        assertTrue(shownFragment(activity) instanceof NoteListFragment);

        id = addDueReminder();
        // Posts a notification for a second due reminder so its removal can be observed; the
        // shadow manager counts one notification.
        ServiceBackground.notifyNow(activity, id);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
        activity = openBriefFromRemindersList(id);
        TestSupport.click(activity.findViewById(R.id.actionbar_delete));
        assertFalse(activity.notesDb().isArchived(id));
        confirm(activity, R.string.brief_q_remove_reminder);

        assertTrue(activity.notesDb().isArchived(id));
        Intent service = startedServiceWithCode(activity, 3);
        assertEquals(id, service.getLongExtra("__id", -1));
        // The activity only records the service start, so the test builds ServiceBackground and
        // hands the same intent to onHandleIntent. That run is what clears the notification.
        Robolectric.buildService(ServiceBackground.class, service).create().get().onHandleIntent(service);
        assertEquals(0, shadowOf(nm).size());
        assertEquals(activity.getString(R.string.toast_brief_removed), ShadowToast.getTextOfLatestToast());
        assertTrue(shownFragment(activity) instanceof NoteListFragment);
    }

    @Test
    public void sharedTextOpensANewNoteThatSaveKeepsAndSendsTheAppBack() {
        ActivityController<ActivityMain> controller = TestSupport.start(shareIntent());
        ActivityMain activity = controller.get();
        assertTrue(shownFragment(activity) instanceof NoteEditFragment);
        // The shared text goes after a leading newline, so the first line, which is the title, is
        // left empty.
        assertEquals("\nshared words", ((TextView) activity.findViewById(R.id.et_content)).getText().toString());

        TestSupport.click(activity.findViewById(R.id.actionbar_save));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        // The activity is paused and stopped before the database is read. The stored body matches
        // the editor text exactly.
        controller.pause().stop();

        assertEquals("\nshared words", notes().get(0).getBody());
        controller.restart().start().resume();
        TestSupport.idle();
        assertTrue(shownFragment(activity) instanceof NoteListFragment);
    }

    @Test
    public void sharedNoteIsKeptOnBackButNotWhenDeleted() {
        ActivityController<ActivityMain> controller = TestSupport.start(shareIntent());
        // Back from a shared note leaves the app and keeps the note, so one note exists after the
        // activity is destroyed.
        back(controller.get());
        assertTrue(shadowOf(controller.get()).isTaskMovedToBack());
        controller.pause().stop().destroy();
        assertEquals(1, notes().size());

        controller = TestSupport.start(shareIntent());
        ActivityMain activity = controller.get();
        // On a second share the delete button is shown. Pressing it also sends the task back, and
        // the count stays 1, so only the first shared note remains.
        assertTrue(TestSupport.shown(activity.findViewById(R.id.actionbar_delete)));
        TestSupport.click(activity.findViewById(R.id.actionbar_delete));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        controller.pause().stop();
        assertEquals(1, notes().size());
    }

    @Test
    public void shortcutOpensANewNoteAndSettingsBroadcastIt() {
        // Asked to create a shortcut, ActivityS finishes at once with RESULT_OK and a result
        // intent holding the shortcut's name and the intent to launch.
        ActivityS picker = Robolectric.buildActivity(ActivityS.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent shortcut = shadowOf(picker).getResultIntent();
        assertEquals(picker.getString(R.string.shortcut_new), shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

        // Launching that inner intent opens the editor on a new note whose content is only a
        // newline.
        ActivityMain activity = TestSupport.start(
                (Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).get();
        assertTrue(shownFragment(activity) instanceof NoteEditFragment);
        assertEquals("\n", ((TextView) activity.findViewById(R.id.et_content)).getText().toString());

        activity = TestSupport.launch();
        TestSupport.click(activity.findViewById(R.id.actionbar_mainBtn));
        TestSupport.click(activity.getWindow().getDecorView().findViewById(R.id.tv_prefs));
        ListView prefs = (ListView) activity.findViewById(android.R.id.list);
        // Finds the p_add_shortcut preference by key and clicks it. The view argument is null, so
        // the click relies on position and id alone.
        for (int pos = 0; pos < prefs.getCount(); pos++)
            if ("p_add_shortcut".equals(((android.preference.Preference) prefs.getItemAtPosition(pos)).getKey()))
                prefs.performItemClick(null, pos, prefs.getItemIdAtPosition(pos));

        // The click broadcasts the launcher's install-shortcut action, with an inner intent whose
        // action matches the one from ActivityS, and then shows a toast.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", sent.getAction());
        assertEquals(((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getAction(),
                ((Intent) sent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getAction());
        assertEquals(activity.getString(R.string.shortcut_added), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backAtTheListExitsOnASecondPressWithin750msOrAtOnceWhenSetSo() {
        ActivityMain activity = TestSupport.launch();
        long time = SystemClock.uptimeMillis();
        // The first press only toasts the double-tap hint. 800 ms later is past the 750 ms window,
        // so the app stays and that press opens a new window. 1500 is 700 ms after it, inside the
        // window, so the task moves back.
        back(activity, time);
        assertEquals(activity.getString(R.string.toast_double_tap_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        back(activity, time + 800);
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        back(activity, time + 1500);
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        // With p_exit_double_tap off, one press exits at once. The toast record is reset first so
        // that the count of 0 covers only this press.
        AppPrefs.getPrefs(activity).edit().putBoolean("p_exit_double_tap", false).commit();
        activity = TestSupport.launch();
        ShadowToast.reset();
        back(activity);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void backClearsSelectionClosesSearchAndLeavesEditorBriefAndSettings() {
        NoteDatabase db = new NoteDatabase(RuntimeEnvironment.getApplication());
        db.insertNote(new Note().setBody("one"), null);
        // Set before launch for the later check that back closes an open search.
        AppPrefs.getPrefs(RuntimeEnvironment.getApplication()).edit().putBoolean("p_search_back_btn", true).commit();
        ActivityMain activity = TestSupport.launch();
        ListView list = (ListView) activity.findViewById(R.id.listView);
        // A long press on a row starts a selection with one checked item, and back clears that
        // selection instead of leaving the app.
        list.getChildAt(1).performLongClick();
        assertEquals(1, list.getCheckedItemCount());
        back(activity);
        assertEquals(0, list.getCheckedItemCount());

        // With this intro marked seen, the search button opens the search at once, so back is
        // expected to close the search without leaving the app.
        AppPrefs.markIntroSeen(activity, 3);
        NoteListFragment listFragment = (NoteListFragment) shownFragment(activity);
        TestSupport.click(activity.findViewById(R.id.actionbar_search_btn));
        assertFalse(listFragment.isSearchHidden());
        back(activity);
        assertTrue(listFragment.isSearchHidden());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        // Another intro is marked seen so the new-note button opens a bare editor. Typing and then
        // back saves the note, which makes two notes with the one inserted above.
        AppPrefs.markIntroSeen(activity, 1);
        TestSupport.click(activity.findViewById(R.id.btn_add_new));
        ((EditText) activity.findViewById(R.id.et_content)).append("typed");
        back(activity);
        assertTrue(shownFragment(activity) instanceof NoteListFragment);
        assertEquals(2, notes().size());

        TestSupport.click(activity.findViewById(R.id.actionbar_mainBtn));
        TestSupport.click(activity.getWindow().getDecorView().findViewById(R.id.tv_prefs));
        assertTrue(shownFragment(activity) instanceof SettingsFragment);
        back(activity);
        assertTrue(shownFragment(activity) instanceof NoteListFragment);

        long id = addDueReminder();
        activity = openBriefFromRemindersList(id);
        // A brief reached from the list returns to the list on back. The same brief opened by an
        // intent sends the task back instead.
        back(activity);
        assertTrue(shownFragment(activity) instanceof NoteListFragment);
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        activity = TestSupport.start(intent("mr.dzianis.notee.ActivityMain.ActionBrief", id)).get();
        back(activity);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}

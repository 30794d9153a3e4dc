/*
 * Robolectric tests of the in-app help: the help and about dialogs, help from long presses on
 * action-bar buttons, the one-time intro overlays, and the reward gate in front of locking a note.
 * An intro overlay is found through its got-it button in the window's decor view, and a missing
 * button means no intro is shown. Dialog texts are read from the latest shown dialog and compared
 * with string resources parsed as HTML.
 */
package mr.dzianis.notee;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import mr.dzianis.notee.model.Note;
import mr.dzianis.notee.u.MEditText;
import mr.dzianis.notee.util.AppPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static mr.dzianis.notee.TestSupport.back;
import static mr.dzianis.notee.TestSupport.twoFingerTap;

@RunWith(RobolectricTestRunner.class)
public class IntroHelpTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    /**
     * Searches the decor view of the whole window, which is where the side-menu entries and the
     * intro overlay are looked up.
     */
    private static View decorView(ActivityMain activity, int id) {
        return activity.getWindow().getDecorView().findViewById(id);
    }

    /** The "got it" button of the open intro, or null. */
    private static View introButton(ActivityMain activity) {
        return decorView(activity, R.id.b_got_it);
    }

    private static String introText(ActivityMain activity) {
        // Reads tv_content from the overlay that holds the got-it button. This finds the intro's
        // text and not another view on screen with the same id.
        View overlay = (View) introButton(activity).getParent();
        return ((TextView) overlay.findViewById(R.id.tv_content)).getText().toString();
    }

    private static String text(ActivityMain activity, int titleId, int textId) {
        // Joins the title and body resources and parses them as HTML into the plain text the app
        // shows. Callers trim the result because it can carry whitespace at its ends.
        return android.text.Html.fromHtml(activity.getString(titleId) + activity.getString(textId)).toString();
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private static void tapAt(ActivityMain activity, float x, float y) {
        long time = SystemClock.uptimeMillis();
        // Sends a down and an up 50 ms apart at window coordinates, through the activity, so an
        // overlay on top gets the touch first. idle then runs whatever the tap posted.
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        TestSupport.idle();
    }

    private static void clickPreference(ActivityMain activity, String key) {
        TestSupport.click(activity.findViewById(R.id.actionbar_mainBtn));
        TestSupport.click(decorView(activity, R.id.tv_prefs));
        ListView prefs = (ListView) activity.findViewById(android.R.id.list);
        for (int pos = 0; pos < prefs.getCount(); pos++)
            if (key.equals(((Preference) prefs.getItemAtPosition(pos)).getKey()))
                prefs.performItemClick(null, pos, prefs.getItemIdAtPosition(pos));
    }

    @Test
    public void helpShowsEveryHelpText() {
        ActivityMain activity = TestSupport.launch();
        TestSupport.click(decorView(activity, R.id.tv_Help));

        assertEquals(activity.getString(R.string.dlg_help_title), dialogText(R.id.title));
        String help = dialogText(R.id.content_scrollable_tv);
        // Each pair is a title resource and a text resource, and the help dialog's text must
        // contain every pair.
        int[][] parts = {{R.string.h_note_lock_title, R.string.h_note_lock}, {R.string.h_save_button_title, R.string.h_save_button},
                {R.string.h_tags_title, R.string.h_tags}, {R.string.h_search_title, R.string.h_search},
                {R.string.h_saved_searches_title, R.string.h_saved_searches}, {R.string.h_reminders_title, R.string.h_reminders}};
        for (int[] part : parts)
            assertTrue(help.contains(text(activity, part[0], part[1]).trim()));
    }

    @Test
    public void aboutShowsNameYearsVersionCreditsAndFeedbackMail() {
        ActivityMain activity = TestSupport.launch();
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "Compose";
        // Registers an app for a mailto SENDTO intent so the feedback button has something to
        // start.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailApp);

        TestSupport.click(decorView(activity, R.id.tv_About));
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.app_name), dialogText(R.id.tv1));
        // The second line ends with the current calendar year, so the expected text is built at
        // run time.
        assertEquals("Version 0.7.4\n\u00a9 2016 \u2013 " + Calendar.getInstance().get(Calendar.YEAR),
                dialogText(R.id.tv2));

        // The feedback button starts a SENDTO intent whose subject names the app.
        TestSupport.click(about.findViewById(R.id.b_email_me));
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("Notee 0.7.4", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        TestSupport.click(about.findViewById(R.id.b1));
        assertEquals(activity.getString(R.string.credits_button), dialogText(R.id.title));
        assertEquals("Crash reports: ACRA", dialogText(R.id.content_scrollable_tv));
    }

    @Test
    public void longPressesOnActionBarButtonsGiveHelp() {
        new NoteDatabase(RuntimeEnvironment.getApplication()).insertNote(new Note().setBody("one"), null);
        ActivityMain activity = TestSupport.launch();
        assertTrue(activity.findViewById(R.id.actionbar_search_btn).performLongClick()); // no click after it
        assertEquals(text(activity, R.string.h_search_title, R.string.h_search).trim(),
                dialogText(R.id.content_scrollable_tv).trim());
        // A long press on delete opens a help dialog rather than a toast. A long press on restore
        // returns true and toasts its hint.
        activity.findViewById(R.id.actionbar_delete).performLongClick();
        assertEquals(activity.getString(R.string.help_c_title), dialogText(R.id.title));
        assertEquals(android.text.Html.fromHtml(activity.getString(R.string.help_c_del_notes)).toString(),
                dialogText(R.id.content_scrollable_tv));
        assertTrue(activity.findViewById(R.id.actionbar_restore).performLongClick());
        assertEquals(activity.getString(R.string.btn_hint_restore), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void introShowsOnceSpotsItsViewAndGotItRemembersIt() {
        ActivityMain activity = TestSupport.launch();
        // The first new note shows the tags intro over the editor. Got it removes the overlay and
        // stores p_intro_e as false.
        TestSupport.click(activity.findViewById(R.id.btn_add_new));
        assertTrue(TestSupport.shown(introButton(activity)));
        assertEquals(text(activity, R.string.h_tags_title, R.string.h_tags).trim(), introText(activity).trim());

        TestSupport.click(introButton(activity));
        assertNull(introButton(activity));
        assertFalse(AppPrefs.getPrefs(activity).getBoolean("p_intro_e", true));

        // Each further first use shows its own intro: first switching the reminder type off, then
        // saving.
        TestSupport.click(activity.findViewById(R.id.btn_rem_type__off));
        assertEquals(text(activity, R.string.h_reminders_title, R.string.h_reminders).trim(), introText(activity).trim());
        TestSupport.click(introButton(activity));
        ((TextView) activity.findViewById(R.id.et_content)).append("words");
        TestSupport.click(activity.findViewById(R.id.actionbar_save));
        // After saving, the editor stays while the save intro is open. Dismissing that intro is
        // what returns to the list.
        assertEquals(text(activity, R.string.h_save_button_title, R.string.h_save_button).trim(), introText(activity).trim());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fContainer) instanceof NoteEditFragment);
        TestSupport.click(introButton(activity));
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fContainer) instanceof NoteListFragment);

        // With the tags intro stored as seen, a second new note opens without an overlay.
        TestSupport.click(activity.findViewById(R.id.btn_add_new));
        assertNull(introButton(activity));
    }

    @Test
    public void aTapOrBackKeyKeepsTheIntroAndTheNextOneClosesItUnsaved() {
        new NoteDatabase(RuntimeEnvironment.getApplication()).insertNote(new Note().setBody("one"), null);
        ActivityMain activity = TestSupport.launch();
        NoteListFragment list = (NoteListFragment) activity.getFragmentManager().findFragmentById(R.id.fContainer);
        TestSupport.click(activity.findViewById(R.id.actionbar_search_btn));
        // The first search press shows the search intro instead of opening the search.
        assertEquals(text(activity, R.string.h_search_title, R.string.h_search).trim(), introText(activity).trim());
        assertTrue(list.isSearchHidden());

        View newButton = activity.findViewById(R.id.btn_add_new);
        int[] at = new int[2];
        newButton.getLocationInWindow(at);
        // Taps the centre of the new-note button. The intro takes the touch, so the intro stays
        // open and the list is not replaced by the editor.
        tapAt(activity, at[0] + newButton.getWidth() / 2, at[1] + newButton.getHeight() / 2);
        assertNotNull(introButton(activity));
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fContainer) instanceof NoteListFragment);

        // Back closes the intro without exiting, and the search then opens. p_intro_se is never
        // written, so this intro will show again.
        back(activity);
        assertNull(introButton(activity));
        assertFalse(list.isSearchHidden());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        assertFalse(AppPrefs.getPrefs(activity).contains("p_intro_se"));
    }

    @Test
    public void clearIntrosInSettingsBringsThemBack() {
        new NoteDatabase(RuntimeEnvironment.getApplication()).insertNote(new Note().setBody("one"), null);
        ActivityMain activity = TestSupport.launch();
        TestSupport.click(activity.findViewById(R.id.actionbar_search_btn));
        // Once got it is pressed, later presses open and close the search with no intro.
        TestSupport.click(introButton(activity));
        TestSupport.click(activity.findViewById(R.id.actionbar_search_btn));
        TestSupport.click(activity.findViewById(R.id.actionbar_search_btn));
        assertNull(introButton(activity));
        TestSupport.click(activity.findViewById(R.id.actionbar_search_btn));

        // Clearing intros in settings shows a toast and forgets what was seen, so after going back
        // to the list a search press shows the intro again.
        clickPreference(activity, "prfs.intro_clear");
        assertEquals("Intro cleared", ShadowToast.getTextOfLatestToast());
        back(activity);
        TestSupport.click(activity.findViewById(R.id.actionbar_search_btn));
        assertNotNull(introButton(activity));
    }

    @Test
    public void twoFingerTapLocksBehindTheProGateAndTheLockIsStored() {
        long id = new NoteDatabase(RuntimeEnvironment.getApplication()).insertNote(new Note().setBody("secret"), null);
        Intent edit = new Intent("mr.dzianis.notee.ActivityMain.ActionEdit").putExtra("id", id)
                .setClass(RuntimeEnvironment.getApplication(), ActivityMain.class);
        ActivityController<ActivityMain> controller = TestSupport.start(edit);
        ActivityMain activity = controller.get();
        MEditText text = (MEditText) activity.findViewById(R.id.et_content);

        // Without a reward, the two-finger tap leaves the note editable and opens the dialog that
        // asks for one.
        twoFingerTap(text);
        assertFalse(text.isReadOnly());
        assertEquals(activity.getString(R.string.subs_need_rew), dialogText(R.id.tvNeedSub_rew));
        ShadowDialog.getLatestDialog().dismiss();

        // After the reward callback, the next two-finger tap makes the text read only.
        activity.onReward(2);
        twoFingerTap(text);
        assertTrue(text.isReadOnly());
        back(activity);
        controller.pause().stop().destroy();

        // After the activity is destroyed and started again on the same note, the lock is still
        // on, so it was stored. Another two-finger tap unlocks the note.
        activity = TestSupport.start(edit).get();
        text = (MEditText) activity.findViewById(R.id.et_content);
        assertTrue(text.isReadOnly());
        twoFingerTap(text);
        assertFalse(text.isReadOnly());
    }
}

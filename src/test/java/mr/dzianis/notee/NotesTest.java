/*
 * Robolectric tests that drive ActivityMain the way a user would: each test stores notes straight
 * through NoteDatabase, launches the activity through TestSupport, then clicks, types and presses
 * back using the static helpers at the end of the file. The checks read the action bar counter and
 * title, the list rows, the latest toast or dialog, and the stored notes. The helpers are
 * package-visible so NoteRulesTest shares them. They address list rows by adapter position shifted
 * past the ListView's header views, and most of them end with TestSupport.idle so the assertions
 * see the UI after pending work has run.
 */
package mr.dzianis.notee;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mr.dzianis.notee.model.Note;
import mr.dzianis.notee.model.Settings;
import mr.dzianis.notee.u.MListView;
import mr.dzianis.notee.util.AppPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The notes jobs as a user runs them: write, edit with undo, lists by mode, selection and the
 * trash, deleting from the editor.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {
    /**
     * One hour in milliseconds, used to place reminder start and end times relative to the current
     * time.
     */
    private static final long HOUR = 3600000L;

    @Before
    public void setUp() {
        // Runs before every test, so whatever TestSupport.reset clears does not carry over from
        // one test to the next.
        TestSupport.reset();
    }

    @Test
    public void newNoteIsSavedByTheSaveButtonAndListed() {
        // With p_new_note_s_line off, the editor starts empty instead of with a leading line
        // break, so the saved body matches the typed text exactly; the row check below expects the
        // body preview to stop after two lines.
        AppPrefs.getPrefs(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("p_new_note_s_line", false).putString("p_itemlist_lines", "2").commit();
        ActivityMain a = TestSupport.launch();

        TestSupport.click(a.findViewById(R.id.btn_add_new));
        assertTrue(current(a) instanceof NoteEditFragment);
        // The first opening of the editor shows an intro step, and it must be closed before
        // typing.
        gotIt(a); // intro step 1 on the first opening
        type(a, R.id.et_content, "Title\nline 1\nline 2\nline 3");
        ((EditText) a.findViewById(R.id.et_tags)).setText("work");
        // Saving through the action bar button, not back, is what should produce msg_note_created.
        TestSupport.click(a.findViewById(R.id.actionbar_save));
        gotIt(a); // intro step 2 on the first save

        assertTrue(current(a) instanceof NoteListFragment);
        assertEquals(a.getString(R.string.msg_note_created), ShadowToast.getTextOfLatestToast());
        // The counter shows the number of notes in the current list.
        assertEquals("1", amount(a));
        View row = row(a, 0);
        assertEquals("Title", text(row, R.id.note_title));
        assertEquals("line 1\nline 2", text(row, R.id.note_body));
        // Only the prefix of the date is checked: today's month and day in the device locale, so
        // the time part does not make the test flaky.
        assertTrue(text(row, R.id.note_date).startsWith(
                new SimpleDateFormat("MMM d, ", Locale.getDefault()).format(System.currentTimeMillis())));
        Note saved = a.notesDb().getNotesByFilter(0).get(0);
        assertEquals("Title\nline 1\nline 2\nline 3", saved.getBody());
        // startsWith leaves out anything stored after the tag text.
        assertTrue(saved.tags.startsWith("work"));
    }

    @Test
    public void editIsSavedOnBackAndUndoSitsBehindTheProGate() {
        long id = seed("Milk", 0, 0, "shop");
        ActivityMain a = TestSupport.launch();

        tapRow(a, 0);
        EditText content = (EditText) a.findViewById(R.id.et_content);
        assertEquals("Milk", content.getText().toString());
        assertEquals("shop", ((EditText) a.findViewById(R.id.et_tags)).getText().toString().trim());
        // The text goes in one character at a time. The editor groups these edits by word, so "
        // and bread" becomes two undo steps, " and" and " bread".
        type(a, R.id.et_content, " and bread");

        TestSupport.click(a.findViewById(R.id.actionbar_undo));
        // Without the reward, undo opens the pro dialog, and the one with the b_showRew button is
        // expected; the text stays unchanged.
        Dialog pro = ShadowDialog.getLatestDialog();
        assertNotNull(pro.findViewById(R.id.b_showRew));
        assertEquals("Milk and bread", content.getText().toString());
        pro.dismiss();

        // After the reward, one undo removes the last word group: "Milk and bread" becomes "Milk
        // and". A redo followed by an undo ends on the same text.
        a.onReward(24); // what a watched video gives
        TestSupport.click(a.findViewById(R.id.actionbar_undo));
        assertEquals("Milk and", content.getText().toString());
        TestSupport.click(a.findViewById(R.id.actionbar_redo));
        TestSupport.click(a.findViewById(R.id.actionbar_undo));
        assertEquals("Milk and", content.getText().toString());

        // Back from a changed note saves it and returns to the list.
        back(a);
        assertTrue(current(a) instanceof NoteListFragment);
        assertEquals(a.getString(R.string.msg_changes_saved), ShadowToast.getTextOfLatestToast());
        assertEquals("Milk and", a.notesDb().getNote(id).getBody());
        assertEquals("Milk and", text(row(a, 0), R.id.note_title));

        // the history comes back with the note
        tapRow(a, 0);
        content = (EditText) a.findViewById(R.id.et_content);
        // The history stored with the note still fits the saved text "Milk and", so a redo brings
        // back " bread".
        TestSupport.click(a.findViewById(R.id.actionbar_redo));
        assertEquals("Milk and bread", content.getText().toString());
    }

    @Test
    public void menuModesListTheirNotesAndTheModeIsKept() {
        // Four notes: one without a reminder, one reminder five days ahead, one already due
        // (started an hour ago, ending in 23 hours), and one moved to the trash.
        long now = System.currentTimeMillis();
        seed("plain", 0, 0, "");
        seed("later", now + 5 * 24 * HOUR, now + 5 * 24 * HOUR, "");
        seed("due", now - HOUR, now + 23 * HOUR, "");
        long trashed = seed("old", 0, 0, "");
        new NoteDatabase(RuntimeEnvironment.getApplication()).archive(java.util.Collections.singletonList(trashed));
        // Started through a controller so it can be paused and stopped later; the default list
        // shows the three notes outside the trash.
        ActivityController<ActivityMain> c = TestSupport.start(TestSupport.launcherIntent());
        ActivityMain a = c.get();
        assertEquals("3", amount(a));

        menu(a, R.id.tv_notes);
        assertEquals(a.getString(R.string.main_menu_notes), title(a));
        assertEquals("1", amount(a));
        assertEquals("plain", text(row(a, 0), R.id.note_title));

        menu(a, R.id.tv_trash);
        assertEquals(a.getString(R.string.main_menu_trash), title(a));
        assertEquals("old", text(row(a, 0), R.id.note_title));

        menu(a, R.id.tv_reminders);
        assertEquals(a.getString(R.string.main_menu_reminders), title(a));
        // The reminders list holds the two reminders, with the due one first.
        assertEquals("2", amount(a));
        assertEquals("due", text(row(a, 0), R.id.note_title));
        tapRow(a, 0); // already due: the brief view
        assertTrue(current(a) instanceof BriefFragment);
        back(a);
        // Position 1 holds a day header, so position 2 is the later reminder, which opens the
        // editor instead of the brief view.
        tapRow(a, 2); // past the day header: the editor
        assertTrue(current(a) instanceof NoteEditFragment);
        back(a);

        c.pause().stop();
        // A fresh launch comes back in mode 3, the reminders list chosen last.
        assertEquals(3, TestSupport.launch().getCurrentMode());
    }

    @Test
    public void pullingTheListOpenAndPartWayBackSnapsItShutAndEndsTheScroll() {
        for (int i = 0; i < 3; i++) seed("note " + i, 0, 0, "");
        // Three notes give the list enough rows to be pulled.
        final MListView list = (MListView) TestSupport.launch().findViewById(R.id.listView);
        final List<Integer> states = new ArrayList<>();
        // The recording listener forwards both callbacks to MListView's own handlers, because
        // setting a scroll listener replaces the one the list would otherwise get.
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int state) {
                states.add(state);
                list.onScrollStateChanged(view, state);
            }
            @Override public void onScroll(AbsListView view, int first, int count, int total) {
                list.onScroll(view, first, count, total);
            }
        });
        // The first child is taken as the spacer whose height grows while the list is pulled open.
        View spacer = list.getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // Down at y=100, then twenty moves 20px apart and 16ms apart, which drag the finger to
        // y=500.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 100, 0));
        for (int i = 1; i <= 20; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 16 * i, MotionEvent.ACTION_MOVE, 50, 100 + 20 * i, 0));
        TestSupport.idle();
        // Four moves back up by 10px each leave the finger at y=460, still pulled well open.
        for (int i = 1; i <= 4; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 330 + 16 * i, MotionEvent.ACTION_MOVE, 50, 500 - 10 * i, 0));
        TestSupport.idle();
        assertTrue(spacer.getHeight() > 50);
        // Releasing part of the way back should snap the spacer shut, and the last reported scroll
        // state should be idle.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 50, 460, 0));
        TestSupport.idle();
        assertTrue(spacer.getHeight() < 10);
        assertEquals(AbsListView.OnScrollListener.SCROLL_STATE_IDLE, (int) states.get(states.size() - 1));
    }

    @Test
    public void selectionMovesToTrashRestoresAndDeletesForGood() {
        long now = System.currentTimeMillis();
        seed("one", 0, 0, "");
        long rem = seed("two", now + HOUR, now + HOUR, "");
        seed("three", 0, 0, "");
        ActivityMain a = TestSupport.launch();

        // A long press starts selection; the counter shows the number selected out of the total,
        // and each tap on a row toggles that row.
        longRow(a, 0);
        assertEquals("1 /3", amount(a));
        tapRow(a, 1);
        assertEquals("2 /3", amount(a));
        tapRow(a, 1);
        assertEquals("1 /3", amount(a));
        TestSupport.click(a.findViewById(R.id.btn_select_all));
        assertEquals("3 /3", amount(a));

        // Cleared so that assertService reads only the service starts caused by this delete.
        shadowOf(a).clearStartedServices();
        TestSupport.click(a.findViewById(R.id.actionbar_delete));
        // The confirmation title is formatted with the number of selected notes, here 3.
        confirm(a.getString(R.string.dialog_remove_notes_title, 3));
        assertEquals(a.getString(R.string.dialog_deleted_notes_trash), ShadowToast.getTextOfLatestToast());
        assertEquals(0, a.notesDb().getNotesByFilter(0).size());
        assertEquals("0", amount(a));
        // Trashing the reminder note is expected to start the background service with code 3 and
        // that note's id.
        assertService(a, 3, rem);

        menu(a, R.id.tv_trash);
        assertEquals("3", amount(a));
        ListView lv = (ListView) a.findViewById(R.id.listView);
        // The order in the trash is not fixed, so the reminder is found by its item id; the loop
        // relies on it being listed.
        int p = 0;
        while (lv.getItemIdAtPosition(p + lv.getHeaderViewsCount()) != rem) p++;
        longRow(a, p);
        TestSupport.click(a.findViewById(R.id.actionbar_restore));
        confirm(a.getString(R.string.dialog_restore_note_title));
        assertEquals("2", amount(a));
        assertFalse(a.notesDb().isArchived(rem));
        // Restoring the reminder starts the service again, this time with code 1.
        assertService(a, 1, rem);

        longRow(a, 0);
        TestSupport.click(a.findViewById(R.id.actionbar_delete));
        // Deleting from the trash for good asks twice, first for the action and then to be sure.
        confirm(a.getString(R.string.dialog_delete_note_title));
        confirm(a.getString(R.string.dialog_delete_sure));
        assertEquals("1", amount(a));

        // With nothing selected, the same button offers to empty the whole trash.
        TestSupport.click(a.findViewById(R.id.actionbar_delete)); // nothing selected: empty the trash
        confirm(a.getString(R.string.dialog_delete_note_title));
        confirm(a.getString(R.string.dialog_delete_sure));
        assertEquals(0, a.notesDb().countArchived());
        assertEquals(1, a.notesDb().getNotesByFilter(0).size());

        // without asking
        AppPrefs.getPrefs(a).edit().putBoolean("p_note_remove_to_trash_ask", false).commit();
        menu(a, R.id.tv_all);
        longRow(a, 0);
        // Earlier dialogs are forgotten, so a null below proves that this delete asked nothing and
        // went straight to the trash.
        ShadowDialog.reset();
        TestSupport.click(a.findViewById(R.id.actionbar_delete));
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(1, a.notesDb().countArchived());
    }

    @Test
    public void editorDeletesToTrashRestoresAndDeletesForGood() {
        long id = seed("note", 0, 0, "");
        ActivityMain a = TestSupport.launch();

        tapRow(a, 0);
        TestSupport.click(a.findViewById(R.id.actionbar_delete));
        confirm(a.getString(R.string.dialog_remove_note_title));
        assertTrue(current(a) instanceof NoteListFragment);
        assertTrue(a.notesDb().isArchived(id));

        menu(a, R.id.tv_trash);
        tapRow(a, 0);
        assertTrue(TestSupport.shown(a.findViewById(R.id.actionbar_restore)));
        TestSupport.click(a.findViewById(R.id.actionbar_restore));
        confirm(a.getString(R.string.dialog_restore_note_title));
        assertFalse(a.notesDb().isArchived(id));
        assertFalse(TestSupport.shown(a.findViewById(R.id.actionbar_restore)));

        // After the restore the note is no longer in the trash, so delete asks for a move to the
        // trash again, not for removal.
        TestSupport.click(a.findViewById(R.id.actionbar_delete)); // no longer in the trash
        confirm(a.getString(R.string.dialog_remove_note_title));
        tapRow(a, 0);
        TestSupport.click(a.findViewById(R.id.actionbar_delete));
        confirm(a.getString(R.string.dialog_delete_note_title));
        confirm(a.getString(R.string.dialog_delete_sure));
        assertTrue(current(a) instanceof NoteListFragment);
        // After both confirmations the note is gone from the database.
        assertNull(a.notesDb().getNote(id));
    }

    // ---- helpers, also used by NoteRulesTest ----

    /** A note stored through the app's database; a start makes it a repeating reminder. */
    static long seed(String body, long start, long end, String tags) {
        // Notes without a start are plain notes.
        Note n = new Note().setBody(body).setTags(tags);
        if (start > 0)
            n.setPriority(2).setSchedule(new Settings().setStartTime(start).toString()).setStart(start).setEnd(end);
        // Returns the id that the database assigns.
        return new NoteDatabase(RuntimeEnvironment.getApplication()).insertNote(n, null);
    }

    static Fragment current(ActivityMain a) {
        return a.getFragmentManager().findFragmentById(R.id.fContainer);
    }

    /** Closes an intro step by its button. */
    static void gotIt(ActivityMain a) {
        // Searched from the decor view so the button is found even when it is not inside the
        // activity's content view.
        TestSupport.click(a.getWindow().getDecorView().findViewById(R.id.b_got_it));
    }

    static void type(ActivityMain a, int id, String s) {
        EditText et = (EditText) a.findViewById(id);
        // Each character goes in at the cursor as a separate insert, so the editor's text watching
        // sees typing instead of a single paste.
        et.requestFocus();
        for (char ch : s.toCharArray())
            et.getText().insert(et.getSelectionEnd(), String.valueOf(ch));
        TestSupport.idle();
    }

    static void back(ActivityMain a) {
        // The key goes straight to onKeyDown, so the activity's own back handling decides whether
        // to save, leave the editor, or do both.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        TestSupport.idle();
    }

    static void menu(ActivityMain a, int item) {
        TestSupport.click(a.findViewById(R.id.actionbar_mainBtn));
        // The menu items are looked up from the decor view after the main button opens the menu.
        TestSupport.click(a.getWindow().getDecorView().findViewById(item));
    }

    static String amount(ActivityMain a) {
        return ((TextView) a.findViewById(R.id.actionbar_listAmount)).getText().toString();
    }

    static String title(ActivityMain a) {
        return ((TextView) a.findViewById(R.id.actionbar_listTitle)).getText().toString();
    }

    static String text(View v, int id) {
        // An id of 0 means v itself is the TextView.
        return ((TextView) (id == 0 ? v : v.findViewById(id))).getText().toString();
    }

    /** The view of the adapter row at pos (headers of the reminders list count). */
    static View row(ActivityMain a, int pos) {
        ListView lv = (ListView) a.findViewById(R.id.listView);
        // getChildAt counts only attached children. With one header and the first visible position
        // at 0, adapter row 2 is child 3.
        return lv.getChildAt(pos + lv.getHeaderViewsCount() - lv.getFirstVisiblePosition());
    }

    static void tapRow(ActivityMain a, int pos) {
        ListView lv = (ListView) a.findViewById(R.id.listView);
        int p = pos + lv.getHeaderViewsCount();
        // The position passed on includes the header views, matching what the list's click
        // listener receives.
        lv.performItemClick(row(a, pos), p, lv.getItemIdAtPosition(p));
        TestSupport.idle();
    }

    static void longRow(ActivityMain a, int pos) {
        ListView lv = (ListView) a.findViewById(R.id.listView);
        int p = pos + lv.getHeaderViewsCount();
        // The long-click listener is called directly with the same position and id that a real
        // long press would give.
        lv.getOnItemLongClickListener().onItemLongClick(lv, row(a, pos), p, lv.getItemIdAtPosition(p));
        TestSupport.idle();
    }

    /** Presses the positive button of the dialog shown last, checking its title. */
    private static void confirm(String title) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The title check makes sure the right dialog is the one being confirmed.
        assertEquals(title, text(d.findViewById(R.id.title), 0));
        TestSupport.click(d.findViewById(R.id.bPositive));
    }

    private static void assertService(ActivityMain a, int code, long id) {
        Intent i = shadowOf(a).getNextStartedService();
        // The intent must target ServiceBackground; the extras default to 0, so a missing extra
        // fails the check unless 0 was expected.
        assertEquals(ServiceBackground.class.getName(), i.getComponent().getClassName());
        assertEquals(code, i.getIntExtra("__code", 0));
        assertEquals(id, i.getLongExtra("__id", 0));
    }
}

package mr.dzianis.notee;

import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import mr.dzianis.notee.model.Note;
import mr.dzianis.notee.u.adapter.NoteRow;
import mr.dzianis.notee.u.adapter.RowHeader;
import mr.dzianis.notee.util.AppPrefs;

import static mr.dzianis.notee.NotesTest.back;
import static mr.dzianis.notee.NotesTest.gotIt;
import static mr.dzianis.notee.NotesTest.seed;
import static mr.dzianis.notee.NotesTest.tapRow;
import static mr.dzianis.notee.NotesTest.text;
import static mr.dzianis.notee.NotesTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the notes jobs rest on: NoteDatabase's filters and orders, the reminders list's day
 * headers, the editor's save decisions, and the undo history's string form and restore.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteRulesTest {
    private static final long HOUR = 3600000L;
    /**
     * TimeZone.setDefault is process-wide, so the zone is captured here and put back after each
     * test. Otherwise later tests would run in the noon zone.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void databaseFiltersAndOrders() {
        long now = System.currentTimeMillis();
        // Reminders and plain notes are interleaved. "late" is created before "soon" but starts
        // after it, so creation order and start order differ.
        long a = seed("a", 0, 0, ""), late = seed("late", now + 2 * HOUR, now + 2 * HOUR, ""),
                b = seed("b", 0, 0, ""), soon = seed("soon", now + HOUR, now + HOUR, ""),
                t = seed("t", 0, 0, "");
        NoteDatabase db = new NoteDatabase(RuntimeEnvironment.getApplication());
        long created = now - 10 * HOUR;
        // Creation times are rewritten one minute apart because notes seeded in the same
        // millisecond would tie. The first one gets now minus 10 h plus 1 min.
        for (long id : new long[] {a, late, b, soon, t}) // creation order, one minute apart
            db.getWritableDatabase().execSQL("UPDATE ns SET ndc=? WHERE id=?", new Object[] {created += 60000, id});
        // The trashed note is left out of every list except filter 1.
        db.archive(Collections.singletonList(t));

        assertEquals(Arrays.asList(soon, b, late, a), ids(db.getNotesByFilter(0))); // newest first
        assertEquals(Arrays.asList(b, a), ids(db.getNotesByFilter(2)));             // no reminder
        assertEquals(Arrays.asList(soon, late), ids(db.getNotesByFilter(3)));       // soonest first
        assertEquals(Collections.singletonList(t), ids(db.getNotesByFilter(1)));    // the trash
        db.unarchive(Collections.singletonList(t));
        assertEquals(0, db.countArchived());
        assertEquals(5, db.getNotesByFilter(0).size());
    }

    @Test
    public void reminderRowsAreGroupedUnderDayHeadersFollowingTheNewDayHour() {
        // A zone where it is now about noon, so the cases below do not depend on the hour of the run
        long now = System.currentTimeMillis();
        // Offset = 12 h minus (now mod 24 h), so local time right now is 12:00. For example, at
        // 09:30 UTC the offset is +2.5 h. The offset stays within ±12 h and has no daylight
        // saving.
        TimeZone.setDefault(new SimpleTimeZone((int) (12 * HOUR - now % (24 * HOUR)), "Noon"));
        // Read after setDefault, so midnight is taken in the noon zone.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long today = day.getTimeInMillis();
        // Already due an hour ago, so it sits above the Today header.
        seed("past", now - HOUR, now + 23 * HOUR, "");
        seed("evening", today + 20 * HOUR, today + 20 * HOUR, "");
        seed("night", today + 27 * HOUR, today + 27 * HOUR, "");     // 03:00 tomorrow
        seed("morning", today + 29 * HOUR, today + 29 * HOUR, "");   // 05:00 tomorrow
        seed("later", today + 82 * HOUR, today + 82 * HOUR, "");     // 10:00 in three days
        // Commit is synchronous, so the launch below opens straight on mode 3, the reminders list.
        AppPrefs.getPrefs(RuntimeEnvironment.getApplication()).edit().putInt("list", 3).commit();

        ActivityMain a = TestSupport.launch();
        String days = new SimpleDateFormat("MMMM d (EEE), yyyy").format(today + 82 * HOUR);
        // Drops the six characters ", yyyy". This relies on a four-digit year.
        if (days.endsWith(String.valueOf(day.get(Calendar.YEAR)))) // the year only when not this one
            days = days.substring(0, days.length() - 6);
        assertEquals(Arrays.asList("past", "Today", "evening", "Tomorrow", "night", "morning",
                days + " - days: 3", "later"), rows(a));

        // With the day starting at 04:00, 03:00 tomorrow still belongs to today, and 05:00 stays
        // under Tomorrow.
        AppPrefs.getPrefs(a).edit().putInt("p_new_day_hr", 4).commit();
        // Relaunch so the changed hour is read again.
        a = TestSupport.launch();
        assertEquals(Arrays.asList("past", "Today", "evening", "night", "Tomorrow", "morning",
                days + " - days: 3", "later"), rows(a));
    }

    @Test
    public void editorSavesOnlyWhatChanged() {
        long id = seed("Kept", 0, 0, "");
        ActivityMain a = TestSupport.launch();

        // a new note starts with the empty line of p_new_note_s_line; blanks only are not saved
        TestSupport.click(a.findViewById(R.id.btn_add_new));
        gotIt(a);
        assertEquals("\n", text(a.findViewById(R.id.et_content), 0));
        // Only spaces and line breaks, so nothing is saved and the list still holds just "Kept".
        type(a, R.id.et_content, "  \n ");
        back(a);
        assertNull(ShadowToast.getLatestToast());
        assertEquals(1, a.notesDb().getNotesByFilter(0).size());

        // an existing note left as it was is not saved
        tapRow(a, 0);
        back(a);
        assertNull(ShadowToast.getLatestToast());

        // a change of the tags alone is
        tapRow(a, 0);
        ((EditText) a.findViewById(R.id.et_tags)).setText("home");
        back(a);
        assertEquals(a.getString(R.string.msg_changes_saved), ShadowToast.getTextOfLatestToast());
        Note kept = a.notesDb().getNote(id);
        assertEquals("Kept", kept.getBody());
        // Checks the start only, since stored tags may carry more after the typed text.
        assertTrue(kept.tags.startsWith("home"));

        // a new note with the bell on is a reminder
        TestSupport.click(a.findViewById(R.id.btn_add_new));
        type(a, R.id.et_content, "Call");
        TestSupport.click(a.findViewById(R.id.btn_rem_type__off));
        gotIt(a);
        back(a);
        assertEquals(a.getString(R.string.msg_reminder_created), ShadowToast.getTextOfLatestToast());
        Note reminder = a.notesDb().getNotesByFilter(3).get(0);
        // Typing lands after the leading empty line, so the body keeps it.
        assertEquals("\nCall", reminder.getBody());
        assertTrue(reminder.getEnd() > 0);
    }

    @Test
    public void undoHistoryIsStoredAsTextAndRestoredOnlyForTheSameText() {
        // Without the empty first line, the hash covers exactly the typed text.
        AppPrefs.getPrefs(RuntimeEnvironment.getApplication()).edit().putBoolean("p_new_note_s_line", false).commit();
        ActivityMain a = TestSupport.launch();
        TestSupport.click(a.findViewById(R.id.btn_add_new));
        gotIt(a);
        type(a, R.id.et_content, "Milk and bread");
        back(a);

        NoteDatabase db = a.notesDb();
        Note note = db.getNotesByFilter(0).get(0);
        // text hash, size, position, then per edit "start,old length,new length;" and the texts
        assertEquals("h" + "Milk and bread".hashCode() + ";s3;p3;0,0,4;Milk4,0,4; and8,0,6; bread",
                db.getUndoHistory(note.getId()));

        tapRow(a, 0);
        assertTrue(a.findViewById(R.id.actionbar_undo).isEnabled());
        // The position is at the end of the history, so there is nothing to redo.
        assertFalse(a.findViewById(R.id.actionbar_redo).isEnabled());
        back(a);

        // the text changed elsewhere: the history no longer fits and is dropped
        db.updateNote(note.setBody("Milk"), null, true);
        tapRow(a, 0);
        assertFalse(a.findViewById(R.id.actionbar_undo).isEnabled());
    }

    private static List<Long> ids(List<Note> notes) {
        List<Long> ids = new ArrayList<>();
        for (Note n : notes) ids.add(n.getId());
        return ids;
    }

    /** The titles of the note rows and the texts of the headers, in display order. */
    private static List<String> rows(ActivityMain a) {
        android.widget.ListView lv = (android.widget.ListView) a.findViewById(R.id.listView);
        List<String> texts = new ArrayList<>();
        for (int i = lv.getHeaderViewsCount(); i < lv.getCount() - lv.getFooterViewsCount(); i++) {
            Object row = lv.getItemAtPosition(i);
            texts.add(row instanceof NoteRow ? ((NoteRow) row).title : ((RowHeader) row).text);
        }
        return texts;
    }
}

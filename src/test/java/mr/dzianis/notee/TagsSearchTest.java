/*
 * Drives the editor's tag field, the search field over the note list and the side menu's saved
 * searches through ActivityMain's views. It checks the tag cloud, the list rows, text spans and
 * the database. Notes go straight into a NoteDatabase created after TestSupport.reset, and the
 * activity is launched afterwards to show them. Two helpers reach into NoteEditFragment by
 * reflection: one lets a programmatic focus reach the tag field, and the other waits out the
 * editor's debounced tag filter on its own Timer.
 */
package mr.dzianis.notee;

import android.app.AlertDialog;
import android.text.Editable;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mr.dzianis.notee.model.Note;
import mr.dzianis.notee.u.DSideMenu;
import mr.dzianis.notee.u.MEditTextH;
import mr.dzianis.notee.u.list.search.SavedQueryItem;
import mr.dzianis.notee.u.t.DTagCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Tags in the editor, the search field over the list and the saved searches of the left menu,
 * run through the app's views.
 */
@RunWith(RobolectricTestRunner.class)
public class TagsSearchTest {

    /**
     * Created fresh for each test in setUp, after the app state has been reset.
     */
    private NoteDatabase db;

    @Before
    public void setUp() {
        TestSupport.reset();
        db = new NoteDatabase(RuntimeEnvironment.getApplication());
    }

    /**
     * Returns the new row id. Tags are given as stored text, with each tag followed by ", ".
     */
    private long add(String body, String tags) {
        return db.insertNote(new Note().setBody(body).setTags(tags), null);
    }

    private static View find(ActivityMain activity, int id) {
        return activity.getWindow().getDecorView().findViewById(id);
    }

    /**
     * Ids of the list's rows in adapter order, skipping any row whose id is negative.
     */
    private static List<Long> rows(ActivityMain activity) {
        ListView list = (ListView) find(activity, R.id.listView);
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemIdAtPosition(i) >= 0) ids.add(list.getItemIdAtPosition(i));
        return ids;
    }

    /**
     * Clicks the first position with that adapter id. The child passed is the row at position
     * minus the first visible position, which is null if that row is off screen.
     */
    private static void tapRow(ListView list, long id) {
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemIdAtPosition(i) == id) {
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, id);
                TestSupport.idle();
                return;
            }
        throw new AssertionError("no row " + id);
    }

    /**
     * Sets the text and puts the cursor at its end, where typing would leave it.
     */
    private static void type(EditText field, String text) {
        field.setText(text);
        field.setSelection(text.length());
        TestSupport.idle();
    }

    /**
     * Child texts of the tag cloud in layout order, which the tests compare as the suggestion
     * ranking.
     */
    private static List<String> cloud(ActivityMain activity) {
        DTagCloud cloud = (DTagCloud) find(activity, R.id.id_flowlayout);
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < cloud.getChildCount(); i++)
            tags.add(((TextView) cloud.getChildAt(i)).getText().toString());
        return tags;
    }

    /**
     * Opens the note and focuses its tag field. The field ignores a focus that comes within
     * 333 ms (real time) of a reminder layout change, and opening makes one; a user's tap comes
     * later, so that moment is set long past.
     */
    private static MEditTextH focusTags(ActivityMain activity, long id) throws Exception {
        tapRow((ListView) find(activity, R.id.listView), id);
        Field field = NoteEditFragment.class.getDeclaredField("lastUserChange");
        field.setAccessible(true);
        // The fragment in fContainer is the editor opened by the row tap. getDeclaredField needs
        // the field declared on NoteEditFragment itself, or it throws.
        field.set(activity.getFragmentManager().findFragmentById(R.id.fContainer), 0L);
        MEditTextH tags = (MEditTextH) find(activity, R.id.et_tags);
        tags.requestFocus();
        TestSupport.idle();
        return tags;
    }

    /** Waits for the editor's debounced tag filter: a task queued after it on the same timer. */
    private static void awaitTagFilter(ActivityMain activity) throws Exception {
        // java.util.Timer runs its tasks one at a time on one thread in order of due time. A task
        // due 300 ms from now therefore runs after a filter task queued earlier with a delay no
        // longer than that.
        Field field = NoteEditFragment.class.getDeclaredField("timer");
        field.setAccessible(true);
        final CountDownLatch done = new CountDownLatch(1);
        ((Timer) field.get(activity.getFragmentManager().findFragmentById(R.id.fContainer)))
                .schedule(new TimerTask() {
                    @Override public void run() {
                        done.countDown();
                    }
                }, 300);
        // Fails the test if the latch is not released within 10 s. The idle afterwards runs
        // main-thread work posted meanwhile.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        TestSupport.idle();
    }

    /**
     * The text covered by each span of that type, in the order getSpans returns them.
     */
    private static List<String> spans(Editable text, Class<?> type) {
        List<String> res = new ArrayList<>();
        for (Object span : text.getSpans(0, text.length(), type))
            res.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
        return res;
    }

    /**
     * The first click on the search button shows a hint, and its got-it button must be clicked
     * before the field appears.
     */
    private static EditText openSearch(ActivityMain activity) {
        TestSupport.click(find(activity, R.id.actionbar_search_btn));
        TestSupport.click(find(activity, R.id.b_got_it));
        return (EditText) find(activity, R.id.search_edittext);
    }

    /**
     * Picks by position in the latest AlertDialog's list. getChildAt needs that option's row to be
     * visible.
     */
    private static void choose(int item) {
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        items.performItemClick(items.getChildAt(item), item, item);
        TestSupport.idle();
    }

    /**
     * Query texts in the order the database returns them.
     */
    private List<String> savedQueries() {
        List<String> res = new ArrayList<>();
        for (SavedQueryItem item : db.getSearchQueries()) res.add(item.getQuery());
        return res;
    }

    @Test
    public void tagCloudSuggestsOtherNotesTagsAndTheFieldKeepsThem() throws Exception {
        add("buy milk", "shop, home, ");
        long id = add("call mom", "family, ");
        add("write report", "work, home, ");
        ActivityMain activity = TestSupport.launch();
        MEditTextH tags = focusTags(activity, id);
        // The note's own tag "family" is left out of the cloud, and "home" appears once although
        // two notes carry it.
        assertEquals(Arrays.asList("home", "shop", "work"), cloud(activity));
        type(tags, "family, s");
        awaitTagFilter(activity);
        assertEquals(Arrays.asList("shop"), cloud(activity));
        // Tapping the suggestion replaces the partial "s" with "shop, ".
        TestSupport.click(((ViewGroup) find(activity, R.id.id_flowlayout)).getChildAt(0));
        assertEquals("family, shop, ", tags.getText().toString());
        awaitTagFilter(activity);
        assertEquals(Arrays.asList("home", "work"), cloud(activity));

        // Moving focus to the content turns each typed tag into a TagSpan and empties the cloud.
        find(activity, R.id.et_content).requestFocus();
        TestSupport.idle();
        assertEquals(2, tags.getText().getSpans(0, tags.length(), MEditTextH.TagSpan.class).length);
        assertTrue(cloud(activity).isEmpty());
        // A back key down and up leaves the editor and stores the tags as typed.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestSupport.idle();
        assertEquals("family, shop, ", db.getNote(id).tags);
    }

    @Test
    public void typingRanksPrefixThenSubstringThenLettersInOrderAndSkipsTypedTags() throws Exception {
        add("a", "work, home, hobby, ");
        add("b", "phone, shop, hello, ");
        long id = add("c", "");
        ActivityMain activity = TestSupport.launch();
        MEditTextH tags = focusTags(activity, id);

        type(tags, "ho");
        awaitTagFilter(activity);
        // For "ho", tags starting with it come first (hobby, home), then tags containing it
        // (phone, shop), then tags with h and o in order but apart (hello). The first two groups
        // are alphabetical, as the expected list shows.
        assertEquals(Arrays.asList("hobby", "home", "phone", "shop", "hello"), cloud(activity));
        type(tags, "home, HOBBY, ho");
        awaitTagFilter(activity);
        // Tags already typed are dropped whatever their case, so "HOBBY" removes hobby.
        assertEquals(Arrays.asList("phone", "shop", "hello"), cloud(activity));
    }

    @Test
    public void searchFieldFiltersMarksAndIsKeptAcrossStarts() {
        long milk = add("buy milk", "shop, ");
        add("call mom", "family, ");
        long later = add("milk later", "work, ");
        ActivityController<ActivityMain> controller = TestSupport.start(TestSupport.launcherIntent());
        ActivityMain activity = controller.get();
        View field = find(activity, R.id.search_main_layout);

        TestSupport.click(find(activity, R.id.actionbar_search_btn));
        assertFalse(field.isShown());
        TestSupport.click(find(activity, R.id.b_got_it));
        assertTrue(field.isShown());
        EditText search = (EditText) find(activity, R.id.search_edittext);
        // "milk -#work" keeps notes containing milk but not tagged work, which leaves only the
        // first note. The whole "-#work" gets a strike-through, and "#work" gets a colour span.
        type(search, "milk -#work");
        assertEquals(Arrays.asList(milk), rows(activity));
        assertEquals(Arrays.asList("-#work"), spans(search.getText(), StrikethroughSpan.class));
        assertEquals(Arrays.asList("#work"), spans(search.getText(), ForegroundColorSpan.class));

        TestSupport.click(find(activity, R.id.clear_search));
        assertEquals("", search.getText().toString());
        assertEquals(3, rows(activity).size());
        TestSupport.click(find(activity, R.id.actionbar_search_btn));
        assertFalse(field.isShown());
        TestSupport.click(find(activity, R.id.actionbar_search_btn));
        assertTrue(field.isShown());
        type(search, "milk");
        // Both milk notes are listed, with the later insert first.
        assertEquals(Arrays.asList(later, milk), rows(activity));

        // After the activity is destroyed, the static searchQuery is cleared, yet a new launch
        // brings back "milk". So the query is kept somewhere other than that field.
        controller.pause().stop().destroy();
        TestSupport.set(ActivityMain.class, "searchQuery", "");
        activity = TestSupport.launch();
        assertEquals("milk", ((EditText) find(activity, R.id.search_edittext)).getText().toString());
        assertTrue(find(activity, R.id.search_main_layout).isShown());
        assertEquals(Arrays.asList(later, milk), rows(activity));
        tapRow((ListView) find(activity, R.id.listView), later);
        EditText content = (EditText) find(activity, R.id.et_content);
        // The opened note marks the matching text with a background span.
        assertEquals(Arrays.asList("milk"), spans(content.getText(), BackgroundColorSpan.class));
    }

    @Test
    public void savedSearchesAreStoredListedAppliedAndDeleted() {
        add("buy milk", "shop, ");
        long mom = add("call mom", "family, ");
        add("write report", "work, ");
        ActivityMain activity = TestSupport.launch();
        EditText search = openSearch(activity);
        View save = find(activity, R.id.actionbar_search_save_query);

        // Saving with an empty field shows a toast and stores nothing.
        TestSupport.click(save);
        assertEquals(activity.getString(R.string.toast_query_nothing_to_save), ShadowToast.getTextOfLatestToast());
        assertTrue(savedQueries().isEmpty());
        type(search, "milk");
        TestSupport.click(save);
        assertEquals(Arrays.asList("milk"), savedQueries());
        ListView list = (ListView) find(activity, R.id.list_saved_searches);
        // Walks up the parents to the enclosing DSideMenu. Saving opens it and shows the query as
        // the first entry after any header views.
        View menu = list;
        while (!(menu instanceof DSideMenu)) menu = (View) menu.getParent();
        DSideMenu sideMenu = (DSideMenu) menu;
        assertTrue(sideMenu.isOpen());
        assertTrue(list.isShown());
        assertEquals("milk", ((TextView) list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.query)).getText().toString());
        sideMenu.reset();

        type(search, "#work");
        // With a query already saved, saving asks in a dialog, and item 0 adds a new entry. Item 1
        // instead lists the stored queries, and choosing "milk" there replaces it with "call".
        TestSupport.click(save);
        choose(0);
        assertEquals(Arrays.asList("#work", "milk"), savedQueries());
        type(search, "call");
        TestSupport.click(save);
        choose(1);
        assertEquals("milk", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(1).toString());
        choose(1);
        assertEquals(Arrays.asList("#work", "call"), savedQueries());

        TestSupport.click(find(activity, R.id.clear_search));
        sideMenu.toggle();
        TestSupport.idle();
        // Entry positions are offset by the header count, so first + 1 is the second stored query,
        // "call".
        int first = list.getHeaderViewsCount();
        list.performItemClick(list.getChildAt(first + 1), first + 1, list.getItemIdAtPosition(first + 1));
        TestSupport.idle();
        // Applying a saved search closes the menu, fills the field and filters the list.
        assertFalse(sideMenu.isOpen());
        assertEquals("call", search.getText().toString());
        assertEquals(Arrays.asList(mom), rows(activity));

        sideMenu.toggle();
        TestSupport.idle();
        // A long press on the first entry asks for confirmation through a custom bPositive button.
        // Confirming deletes "#work" from the database and from the list.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(first), first, list.getItemIdAtPosition(first));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(confirm.findViewById(R.id.bPositive));
        TestSupport.click(confirm.findViewById(R.id.bPositive));
        assertEquals(Arrays.asList("call"), savedQueries());
        // Entries only, so headers and footers are subtracted from the adapter count.
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
    }
}

/*
 * Checks the query language of SearchFilter against a fixed list of five notes, with each result
 * written as the matching ids in list order. Plain words search the body and take no notice of
 * case. '#' or '@' match a tag from its start, and '-' excludes. The first separator, ',' or '+',
 * decides whether terms are any-of or all-of. Two further tests cover NoteDatabase.getSortedTags,
 * under both values of the tag-cloud sort preference, and the tag field's list formatting in
 * MEditTextH.
 */
package mr.dzianis.notee;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import mr.dzianis.notee.model.Note;
import mr.dzianis.notee.u.MEditTextH;
import mr.dzianis.notee.util.AppPrefs;
import mr.dzianis.notee.util.SearchFilter;

import static org.junit.Assert.assertEquals;

/**
 * The rules of the search query language (SearchFilter), the tag cloud's ordering and the tag
 * field's list formatting.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchRulesTest {

    /**
     * Each tag string ends with ", ", the form the tag field writes; note 4 has no tags, and note
     * 5's single tag contains a space.
     */
    private final List<Note> notes = Arrays.asList(
            note(1, "Buy milk today", "shop, home, "),
            note(2, "Call Mom", "family, bob, "),
            note(3, "milk later\nwrite report", "work, home, "),
            note(4, "untagged ideas", ""),
            note(5, "plan trip", "road trip, "));

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    private static Note note(long id, String body, String tags) {
        return new Note().setId(id).setBody(body).setTags(tags);
    }

    private String find(String query) {
        StringBuilder ids = new StringBuilder();
        // filterNotes keeps the input order, so the joined ids, as in "13" for notes 1 and 3,
        // state both which notes matched and their order.
        for (Note n : new SearchFilter().filterNotes(notes, query))
            ids.append(n.getId());
        return ids.toString();
    }

    @Test
    public void wordsMatchTheTextAndTagsMatchFromATagsStart() {
        assertEquals("13", find("milk"));
        assertEquals("13", find("MILK"));
        // A plain word searches only the body, so "home", which appears only as a tag, finds
        // nothing; "#ome" fails because a tag must match from its start.
        assertEquals("", find("home"));
        assertEquals("13", find("#home"));
        assertEquals("13", find("#ho"));
        assertEquals("", find("#ome"));
        assertEquals("2", find("#bob"));
        assertEquals("2", find("@fam"));
        // Exclusions hold whatever the mode: "-@family, @home" gives 13, not every note without
        // family.
        assertEquals("13", find("-@family, @home"));
    }

    @Test
    public void minusExcludesAndTheFirstSeparatorChoosesAnyOfOrAllOf() {
        assertEquals("1", find("milk -later"));
        assertEquals("245", find("-#home"));
        assertEquals("45", find("-milk -#family"));
        // The first separator sets the mode for the whole query: in "mom, #work + milk" the ','
        // makes all three any-of, giving 123. In "milk + #work, mom" the '+' makes all three
        // required, so no note matches.
        assertEquals("23", find("mom, #work"));
        assertEquals("13", find("milk + #home"));
        assertEquals("3", find("milk + #work"));
        assertEquals("", find("milk + mom"));
        assertEquals("123", find("mom, #work + milk"));
        assertEquals("", find("milk + #work, mom"));
        // The exclusion still applies under any-of: mom gives 2 and milk gives 1 and 3, but both
        // of those carry home.
        assertEquals("2", find("mom, milk -#home"));
    }

    @Test
    public void wildcardsStopAtWordsInTextButNotInTags() {
        // In the body a '*' does not cross a space, so "wr*rt" cannot span "write report", while
        // in a tag "#ro*ip" spans "road trip".
        assertEquals("3", find("re*t"));
        assertEquals("", find("wr*rt"));
        assertEquals("5", find("#ro*ip"));
        assertEquals("", find("plan*trip"));
        assertEquals("2", find("#fa*y"));
    }

    @Test
    public void aBareHashOrAtMeansAnyTag() {
        // A bare '#' or '@' matches any note that has a tag, and "-#" leaves only the untagged
        // note 4.
        assertEquals("1235", find("#"));
        assertEquals("1235", find("@"));
        assertEquals("4", find("-#"));
        assertEquals("12345", find("ideas, #"));
    }

    @Test
    public void invalidPatternsDropTheirConstraint() {
        // A term that does not form a valid pattern adds no condition. Under all-of only milk
        // counts, and under any-of, as in "mom, ?", every note matches.
        assertEquals("13", find("milk + ?"));
        assertEquals("13", find("milk + x{"));
        assertEquals("12345", find("mom, ?"));
        assertEquals("12345", find("-x{"));
        // brackets and '|' are taken out, other regex characters pass
        assertEquals("13", find("(milk)"));
        assertEquals("", find("milk|mom"));
        assertEquals("13", find("m.lk"));
    }

    @Test
    public void tagsAreOrderedByUseOrByName() {
        NoteDatabase db = new NoteDatabase(RuntimeEnvironment.getApplication());
        // Tags are kept by exact case, so "Beta" and "beta" count as two tags; note 3 uses both.
        db.insertNote(note(0, "a", "beta, Alpha, "), null);
        long middle = db.insertNote(note(0, "b", "gamma, beta, "), null);
        db.insertNote(note(0, "c", "gamma, Beta, beta, "), null);

        // By use, beta (3 notes) comes before gamma (2), then the single-use tags. This first call
        // comes before the test writes the sort preference.
        assertEquals(Arrays.asList("beta", "gamma", "Alpha", "Beta"), db.getSortedTags(-1, 0));
        // By name, the order ignores case; of the pair differing only in case, "beta" comes before
        // "Beta".
        assertEquals(Arrays.asList("Alpha", "beta", "Beta", "gamma"),
                sortedByName(db, -1));
        assertEquals(Arrays.asList("Alpha", "beta", "Beta", "gamma"), sortedByName(db, middle));
        AppPrefs.getPrefs(RuntimeEnvironment.getApplication()).edit().putString("p_tags_cloud_sort", "1").commit();
        // Sort "1" counts by use without the note passed as the first argument. Without the middle
        // note, beta has 2 uses and the other three tie at 1, which keeps them in name order.
        assertEquals(Arrays.asList("beta", "Alpha", "Beta", "gamma"), db.getSortedTags(middle, 0));
    }

    private static List<String> sortedByName(NoteDatabase db, long except) {
        // Writes "0" before each call, because getSortedTags reads the sort preference each time
        // it runs.
        AppPrefs.getPrefs(RuntimeEnvironment.getApplication()).edit().putString("p_tags_cloud_sort", "0").commit();
        return db.getSortedTags(except, 0);
    }

    @Test
    public void theTagFieldFormatsItsList() {
        // Items are trimmed and empty ones dropped, and '#' turns into a space. With true a
        // trailing ", " is added, and text with no items gives "".
        assertEquals("a, b c, ", MEditTextH.formatList(" a ,, b#c ,", true));
        assertEquals("a, b c", MEditTextH.formatList(" a ,, b#c ", false));
        assertEquals("x", MEditTextH.formatList(",x", false));
        assertEquals("", MEditTextH.formatList("  ", true));
        // normalizeCommas also drops empty items and trims, but joins with a bare ',' and never
        // adds a trailing separator.
        assertEquals("a,b c", MEditTextH.normalizeCommas(" ,a , ,b#c ,"));
    }
}

/*
 * Robolectric tests of a plain start of the main activity. Before each test TestSupport.reset
 * clears state, then TestSupport.launch starts the activity, and the assertions read its views and
 * the fragment held in R.id.fContainer. One test checks the default list screen; the other checks
 * that a list mode kept in preferences is restored.
 */
package mr.dzianis.notee;

import android.app.Fragment;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mr.dzianis.notee.util.AppPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void launcherStartShowsTheListWithWelcomeAndBothMenus() {
        ActivityMain activity = TestSupport.launch();

        // With no stored mode, the container holds the list, titled with the all-notes label.
        Fragment shown = activity.getFragmentManager().findFragmentById(R.id.fContainer);
        assertTrue(shown instanceof NoteListFragment);
        assertEquals(activity.getString(R.string.main_menu_all),
                ((TextView) activity.findViewById(R.id.actionbar_listTitle)).getText().toString());
        TextView welcome = (TextView) activity.findViewById(R.id.tv_welcome);
        assertNotNull(welcome);
        assertEquals(activity.getString(R.string.intro_m_title, activity.getString(R.string.app_name)),
                welcome.getText().toString());
        assertTrue(TestSupport.shown(activity.findViewById(R.id.actionbar_mainBtn)));

        // The side-menu entries are looked up from the decor view, which covers the whole window,
        // and each one must already exist after launch.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int id : new int[] {R.id.tv_all, R.id.tv_reminders, R.id.tv_notes, R.id.tv_trash,
                R.id.tv_prefs, R.id.tv_backups, R.id.tv_Subscriptions, R.id.tv_Help, R.id.tv_About})
            assertNotNull(decor.findViewById(id));
    }

    @Test
    public void startOpensTheListModeKeptInPreferences() {
        // Stores mode 1 under the key "list" before launch. The assertions below show that mode 1
        // opens with the trash title.
        AppPrefs.getPrefs(org.robolectric.RuntimeEnvironment.getApplication()).edit().putInt("list", 1).commit();

        ActivityMain activity = TestSupport.launch();

        assertEquals(1, activity.getCurrentMode());
        assertEquals(activity.getString(R.string.main_menu_trash),
                ((TextView) activity.findViewById(R.id.actionbar_listTitle)).getText().toString());
    }
}

/*
 * Drives ActivityMain through its UI under Robolectric to check the pro gate. The right menu's
 * subscriptions item and the ad area both open the same pro dialog. A video loaded through the
 * activity's AdManager adds free hours, and those hours unlock undo, the two-finger read-only lock
 * and backups. With the store marked unavailable, the dialog becomes close-only. Backups are
 * created, listed, restored and deleted through the right menu's backup list, behind the storage
 * permission and the gate. A last test starts ACRA again for this app and follows a crash to its
 * dialog and then to the sender service.
 */
package mr.dzianis.notee;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.acra.ACRA;
import org.acra.config.ACRAConfiguration;
import org.acra.dialog.CrashReportDialog;
import org.acra.sender.SenderService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

import mr.dzianis.notee.billing.BillingClient;
import mr.dzianis.notee.model.Note;
import mr.dzianis.notee.u.MEditText;
import mr.dzianis.notee.util.AdManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static mr.dzianis.notee.TestSupport.twoFingerTap;

/**
 * The pro gate with its dialog, the billing and ad stand-ins as the app meets them, backups and
 * the crash report dialog, run from the launcher as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class ProBackupTest {

    /**
     * BillingClient's test state is set through static calls, so it is class-wide; each test
     * clears purchases and marks the store available before it launches, and a test that needs a
     * missing store sets that after this.
     */
    @Before
    public void setUp() {
        TestSupport.reset();
        BillingClient.clearTestPurchases();
        BillingClient.setTestUnavailable(false);
    }

    @After
    public void tearDown() {
        // Cleared again so later tests in the same JVM never inherit this test's purchases or an
        // unavailable store.
        BillingClient.clearTestPurchases();
        BillingClient.setTestUnavailable(false);
    }

    /**
     * Walks the unpaid path. The counter reads 0, and asking for a video with none loaded only
     * shows a toast and keeps the dialog open. Continue then closes the dialog without a purchase,
     * so nothing else is shown, the ad area stays and the gate still refuses.
     */
    @Test
    public void subscriptionsItemOpensProDialogWhosePurchaseEndsUnpaid() {
        ActivityMain activity = TestSupport.launch();
        openRightMenu(activity);
        View decor = activity.getWindow().getDecorView();
        assertTrue(decor.findViewById(R.id.tv_Subscriptions).isShown());
        assertEquals("0", text(decor, R.id.retime));

        TestSupport.click(decor.findViewById(R.id.tv_Subscriptions));
        Dialog dialog = proDialog();
        assertEquals(Html.fromHtml(activity.getString(R.string.subs_need_rew)).toString(),
                text(dialog.getWindow().getDecorView(), R.id.tvNeedSub_rew));
        // With no free hours granted, the free-hours line stays hidden; ProRulesTest shows it
        // appearing once hours are added.
        assertFalse(dialog.findViewById(R.id.tvNeedSub_rewf).isShown());
        TestSupport.click(dialog.findViewById(R.id.b_showRew));
        assertEquals(activity.getString(R.string.subs_video_not_loaded), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        TestSupport.click(dialog.findViewById(R.id.bContinue));
        assertFalse(dialog.isShowing());
        // The flow ended unpaid: no message, the ads stay and the gate stays shut
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(activity.findViewById(R.id.adSplash).isShown());
        // checkProFeature returns false and also reopens the pro dialog, which the following
        // proDialog call confirms is on screen.
        assertFalse(activity.checkProFeature("", R.string.subs_expl_backup));
        proDialog();
    }

    @Test
    public void adAreaShowsWhileNotProAndOpensProDialog() {
        ActivityMain activity = TestSupport.launch();
        View ad = activity.findViewById(R.id.adSplash);
        assertTrue(ad.isShown());
        TestSupport.click(ad);
        assertTrue(proDialog().findViewById(R.id.bContinue).isShown());
    }

    @Test
    public void withoutTheStoreProDialogSaysNotSupportedAndHasNoContinue() {
        // Set before launch so the activity sees a missing store from the start; the dialog then
        // hides Continue and labels its cancel button as a close button.
        BillingClient.setTestUnavailable(true);
        ActivityMain activity = TestSupport.launch();
        TestSupport.click(activity.findViewById(R.id.adSplash));
        Dialog dialog = proDialog();
        assertFalse(dialog.findViewById(R.id.bContinue).isShown());
        assertEquals(Html.fromHtml(activity.getString(R.string.subs_not_supported)).toString(),
                text(dialog.getWindow().getDecorView(), R.id.tvNeedSub_unsp));
        assertEquals(activity.getString(R.string.dlg_close), text(dialog.getWindow().getDecorView(), R.id.bCancel));
    }

    /**
     * Undo and the two-finger read-only lock are both gated. Before any hours, undo leaves the
     * typed text as it is and opens the pro dialog, and the tap leaves the editor writable. After
     * a 5-hour video, undo changes the text and the tap makes the editor read-only.
     */
    @Test
    public void watchingALoadedVideoAddsFreeHoursThatOpenUndoAndTheLock() {
        ActivityController<ActivityMain> controller = TestSupport.start(TestSupport.launcherIntent());
        ActivityMain activity = controller.get();
        TestSupport.click(activity.findViewById(R.id.btn_add_new));
        MEditText content = (MEditText) activity.findViewById(R.id.et_content);
        content.getText().insert(0, "one");
        // Idles after each edit so the editor handles it before the next one.
        TestSupport.idle();
        content.getText().append(" two");
        TestSupport.idle();
        String typed = content.getText().toString();

        TestSupport.click(activity.findViewById(R.id.actionbar_undo));
        assertEquals(typed, content.getText().toString());
        proDialog().dismiss();
        twoFingerTap(content);
        assertFalse(content.isReadOnly());
        Dialog dialog = proDialog();

        // loadVideo(5) readies a video worth 5 hours, so b_showRew now plays it instead of showing
        // the not-loaded toast, and the dialog closes.
        adManager(activity).loadVideo(5);
        TestSupport.click(dialog.findViewById(R.id.b_showRew));
        assertFalse(dialog.isShowing());
        // Focus is handed back to the window before the counters are read, as when the user comes
        // back from the video.
        controller.windowFocusChanged(true);
        View decor = activity.getWindow().getDecorView();
        assertEquals(activity.getString(R.string.subs_plus_free_hours, 5), text(decor, R.id.retime_anim));
        // 5 granted hours read as "> 4". The count shown is one less than the hours added, as
        // ProRulesTest also shows, where addHours(3) reads 2.
        assertEquals("> 4", text(decor, R.id.retime));

        TestSupport.click(activity.findViewById(R.id.actionbar_undo));
        assertFalse(typed.equals(content.getText().toString()));
        twoFingerTap(content);
        assertTrue(content.isReadOnly());
    }

    @Test
    public void backupsCreateRestoreAndDeleteBehindPermissionAndGate() {
        ActivityMain activity = TestSupport.launch();
        activity.notesDb().insertNote(new Note().setTitle("kept").setBody("kept"), null);
        activity.notesDb().insertSearchQuery("#kept");
        // Backups live in external storage under the app name's backups folder, the same folder
        // ProRulesTest fills directly.
        File dir = new File(Environment.getExternalStorageDirectory(),
                activity.getString(R.string.app_name) + "/backups");

        chooseBackupAction(activity, 0);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        chooseBackupAction(activity, 0);
        Dialog pro = proDialog();
        // The folder may not exist yet, so the check accepts either no folder or an empty one.
        assertFalse(dir.exists() && dir.list().length > 0);

        adManager(activity).loadVideo(2);
        TestSupport.click(pro.findViewById(R.id.b_showRew));
        chooseBackupAction(activity, 0);
        assertEquals(activity.getString(R.string.backup_message_created), ShadowToast.getTextOfLatestToast());
        String[] files = dir.list();
        assertEquals(1, files.length);
        // The file name carries the creation time as year-month-day_hour-minute-second.
        assertTrue(files[0], files[0].matches("backup_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.db"));

        activity.notesDb().insertNote(new Note().setTitle("later").setBody("later"), null);
        activity.notesDb().deleteSearchQuery(activity.notesDb().getSearchQueries().get(0).getId());
        chooseBackupAction(activity, 1);
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView backups = list.getListView();
        assertEquals(files[0], backups.getAdapter().getItem(0));
        shadowOf(backups).performItemClick(0);
        TestSupport.idle();
        // Cleared just before confirming, so the next started service read below is the one the
        // restore caused.
        shadowOf(activity.getApplication()).clearStartedServices();
        TestSupport.click(ShadowDialog.getLatestDialog().findViewById(R.id.bPositive));
        assertEquals(activity.getString(R.string.backup_message_restored), ShadowToast.getTextOfLatestToast());
        assertEquals(1, activity.notesDb().getNotesByFilter(0).size());
        ListView saved = (ListView) activity.getWindow().getDecorView().findViewById(R.id.list_saved_searches);
        // Header and footer rows are subtracted, so only the restored saved search is counted: 1,
        // where the deletion had left 0.
        assertEquals(1, saved.getAdapter().getCount() - saved.getHeaderViewsCount() - saved.getFooterViewsCount());
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(ServiceBackground.class.getName(), service.getComponent().getClassName());

        chooseBackupAction(activity, 1);
        list = (AlertDialog) ShadowDialog.getLatestDialog();
        longPressFirstRow(list.getListView());
        TestSupport.click(ShadowDialog.getLatestDialog().findViewById(R.id.bPositive));
        assertEquals(activity.getString(R.string.backup_message_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(0, dir.list().length);
        // Deleting also closes the backup list.
        assertFalse(list.isShowing());
    }

    @Test
    public void crashShowsAcraDialogAsAppConfiguresIt() throws Exception {
        ActivityMain activity = TestSupport.launch();
        // ACRA starts once a process; one JVM serves many tests, so it starts again for this app
        TestSupport.set(ACRA.class, "mApplication", null);
        ACRA.init(activity.getApplication());

        // With false, the app is not ended, so ACRA starts CrashReportDialog as an activity, and
        // the started intent records it.
        ACRA.getErrorReporter().handleException(new IllegalStateException("test crash"), false);
        Intent shown = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(CrashReportDialog.class.getName(), shown.getComponent().getClassName());
        // The theme is checked in two places, the manifest entry of the dialog activity and ACRA's
        // configured dialog theme; both must be Theme_Dialog.
        assertEquals(R.style.Theme_Dialog, activity.getPackageManager()
                .getActivityInfo(shown.getComponent(), 0).getThemeResource());
        assertEquals(R.style.Theme_Dialog, ACRA.getConfig().resDialogTheme());

        // Building the dialog activity from the captured intent makes it show its AlertDialog,
        // which ShadowDialog then returns.
        CrashReportDialog crash = Robolectric.buildActivity(CrashReportDialog.class, shown).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.crash_dialog_title), shadowOf(dialog).getTitle().toString());
        View content = dialog.getWindow().getDecorView();
        assertTrue(hasText(content, activity.getString(R.string.crash_dialog_text)));
        assertTrue(hasText(content, activity.getString(R.string.crash_dialog_comment_prompt)));

        // Cleared so the next started service is the one the positive button triggers.
        shadowOf(activity.getApplication()).clearStartedServices();
        TestSupport.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(activity.getString(R.string.crash_dialog_ok_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(crash.isFinishing());
        Intent send = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(SenderService.class.getName(), send.getComponent().getClassName());
        // The configuration travels serialised in the sender intent, and its mail target must be
        // the one the app configured.
        assertEquals("reports@app.example",
                ((ACRAConfiguration) send.getSerializableExtra(SenderService.EXTRA_ACRA_CONFIG)).mailTo());
    }

    ///////////////////////////////////////////////////////////////////////////

    /** The pro dialog on screen, or a failure. */
    static Dialog proDialog() {
        // The pro dialog is recognised by its video button; a null latest dialog, a dismissed one
        // or any dialog without b_showRew fails.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing() && dialog.findViewById(R.id.b_showRew) != null);
        return dialog;
    }

    static String text(View root, int id) {
        // A missing id throws NullPointerException, and a view that is not a TextView throws
        // ClassCastException.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The ad stand-in of the activity, for the test's own loadVideo. */
    static AdManager adManager(ActivityMain activity) {
        try {
            // Reads the private adsController field by reflection; a renamed field shows up here
            // as an AssertionError, not as a compile error.
            Field f = ActivityMain.class.getDeclaredField("adsController");
            f.setAccessible(true);
            return (AdManager) f.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Drags the window from right to left, which opens the right menu. */
    static void openRightMenu(ActivityMain activity) {
        int width = activity.getWindow().getDecorView().getWidth();
        long t = SystemClock.uptimeMillis();
        float y = activity.getWindow().getDecorView().getHeight() / 2f;
        // The drag starts at 90% of the width and moves left 7% every 10 ms for ten steps, then
        // lifts at 20% after 120 ms; for a 480 px window that is 432 px down to 96 px.
        float x = width * 0.9f;
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x - width * 0.07f * i, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x - width * 0.7f, y, 0));
        // Runs the pending work so the menu is open before the caller looks for its items.
        TestSupport.idle();
    }

    /** Backups in the right menu, then its item at the position (0 create, 1 restore). */
    private static void chooseBackupAction(ActivityMain activity, int position) {
        openRightMenu(activity);
        TestSupport.click(activity.getWindow().getDecorView().findViewById(R.id.tv_backups));
        // The backup actions are in the R.id.list of the dialog that the backups item opened.
        ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        shadowOf(items).performItemClick(position);
        TestSupport.idle();
    }

    /** Holds a finger on the list's first row past the long press time. */
    private static void longPressFirstRow(ListView list) {
        // Only the first visible child is used, so the list must already be laid out with at least
        // one row.
        View row = list.getChildAt(0);
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The time spent in this idle is what carries the press past the long press time before
        // the up event, which takes the current uptime.
        TestSupport.idle();
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        TestSupport.idle();
    }

    private static boolean hasText(View view, String text) {
        // Depth-first search for a TextView whose whole text equals the given string; the loop
        // stops once found is true, so siblings after a match are skipped.
        boolean found = view instanceof TextView && text.equals(((TextView) view).getText().toString());
        for (int i = 0; !found && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            found = hasText(((ViewGroup) view).getChildAt(i), text);
        return found;
    }
}

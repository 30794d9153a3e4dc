/*
 * Checks the rules behind the pro gate directly against LicenseManager, ActivityMain's billing
 * listeners and NoteDatabase's backup helpers. Licence state is read back through a new
 * LicenseManager built after the singleton is cleared, as after a restart. Free hours are added in
 * code and read through the pro dialog opened from the ad area. Forged purchases and failed
 * billing results are fed straight into the activity's callbacks, and the backups folder is seeded
 * with empty files to check naming, filtering and order.
 */
package mr.dzianis.notee;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.text.Html;
import android.view.View;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import mr.dzianis.notee.billing.BillingClient;
import mr.dzianis.notee.billing.BillingResult;
import mr.dzianis.notee.billing.PurchaseInfo;
import mr.dzianis.notee.util.LicenseManager;

import static mr.dzianis.notee.ProBackupTest.proDialog;
import static mr.dzianis.notee.ProBackupTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The rules under the pro gate and backups: the licence state kept across restarts, the free
 * hours in the pro dialog, the billing results ActivityMain acts on, backup names and order.
 */
@RunWith(RobolectricTestRunner.class)
public class ProRulesTest {

    @Before
    public void setUp() {
        TestSupport.reset();
        // Test purchases are class-wide, so they are cleared before the launch reads them and
        // again afterwards.
        BillingClient.clearTestPurchases();
    }

    @After
    public void tearDown() {
        BillingClient.clearTestPurchases();
    }

    @Test
    public void licenceStateAndTrialHoursSurviveARestart() {
        Context app = RuntimeEnvironment.getApplication();
        LicenseManager licence = LicenseManager.getInstance(app);
        // -1 before any hours are granted, and the extra code is not allowed.
        assertEquals(-1, licence.getRemainingHours());
        assertFalse(licence.isAllowed(LicenseManager.CODE_EXTRA));

        // addHours returns the 3 hours added, but the remaining count reads one less, 2. Adding 2
        // after the restart brings it to 4.
        assertEquals(3, licence.addHours(3));
        assertEquals(2, licence.getRemainingHours());
        assertTrue(licence.isAllowed(LicenseManager.CODE_EXTRA));
        // Free hours are no licence
        assertFalse(licence.isFullyActive() || licence.hasActiveCode(LicenseManager.CODE_EXTRA));

        // The 2 remaining hours and the allowance come back from storage alone.
        licence = restart(app);
        assertEquals(2, licence.getRemainingHours());
        assertTrue(licence.isAllowed(LicenseManager.CODE_EXTRA));
        licence.addHours(2);
        assertEquals(4, licence.getRemainingHours());

        // A reset drops the codes, not the free hours
        licence.reset();
        licence = restart(app);
        assertEquals(4, licence.getRemainingHours());
        // After reset and a restart, neither the active state nor the base code remains.
        assertFalse(licence.isActive() || licence.hasBaseCode());
    }

    @Test
    public void proDialogShowsTheFreeHoursLeft() {
        ActivityMain activity = TestSupport.launch();
        LicenseManager licence = LicenseManager.getInstance(activity);
        String more = Html.fromHtml(activity.getString(R.string.subs_need_rew_more)).toString();

        // One hour reads as "< 1" in the free-hours line, and the video is still offered with the
        // "more" wording.
        licence.addHours(1);
        View dialog = openProDialog(activity);
        assertEquals(more, text(dialog, R.id.tvNeedSub_rew));
        assertEquals(Html.fromHtml(activity.getString(R.string.subs_need_rewfree, "&lt;&nbsp;1")).toString(),
                text(dialog, R.id.tvNeedSub_rewf));
        assertTrue(dialog.findViewById(R.id.b_showRew).isShown());

        // Five more hours, six in all, read as "> 5".
        licence.addHours(5);
        dialog = openProDialog(activity);
        assertEquals(Html.fromHtml(activity.getString(R.string.subs_need_rewfree, "&gt;&nbsp;5")).toString(),
                text(dialog, R.id.tvNeedSub_rewf));

        // With more than 35 hours left no video is offered
        licence.addHours(35);
        // After 35 more, 41 granted in all, neither the video button nor its text is shown.
        dialog = openProDialog(activity);
        assertFalse(dialog.findViewById(R.id.b_showRew).isShown());
        assertFalse(dialog.findViewById(R.id.tvNeedSub_rew).isShown());
    }

    @Test
    public void billingResultsLeaveEverythingLockedUnlessTheStoreSaysOtherwise() {
        // Purchases whose signature does not check out are dropped
        BillingClient.addTestPurchase(new PurchaseInfo("feature_premium", false, "forged", "forged"));
        BillingClient.addTestPurchase(new PurchaseInfo("subs_month", true, "forged", "forged"));
        ActivityMain activity = TestSupport.launch();
        LicenseManager licence = LicenseManager.getInstance(activity);
        assertFalse(licence.hasCode(LicenseManager.CODE_EXTRA) || licence.hasBaseCode());
        assertTrue(activity.findViewById(R.id.adSplash).isShown());
        assertFalse(activity.checkProFeature("", R.string.subs_expl_backup));
        // checkProFeature opened the pro dialog; it is dismissed so later latest-dialog checks see
        // only billing dialogs.
        proDialog().dismiss();

        // A failed inventory query brings the ads back
        activity.onContainerVisibility(false);
        // Response 6 with a null inventory is the failed query, after which the ad area shows.
        activity.purchaseCallback.onInventoryLoaded(new BillingResult(6, "Error"), null);
        assertTrue(activity.findViewById(R.id.adSplash).isShown());

        // An OK result does not grant anything while the purchase fails its signature check; the
        // error dialog's title uses an empty detail.
        activity.mPurchaseFinishedListener.onPurchaseFinished(new BillingResult(BillingResult.OK, "OK"),
                new PurchaseInfo("feature_premium", false, "forged", "forged"));
        TestSupport.idle();
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.blg_error, ""), text(error.getWindow().getDecorView(), R.id.title));
        assertFalse(licence.hasCode(LicenseManager.CODE_EXTRA));

        // A store error opens a separate AlertDialog whose message is built from the result text
        // plus its code, here "Error (response: 6)".
        activity.mPurchaseFinishedListener.onPurchaseFinished(new BillingResult(6, "Error"), null);
        TestSupport.idle();
        AlertDialog message = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(error, message);
        assertEquals(activity.getString(R.string.subscription_error, "Error (response: 6)"),
                org.robolectric.Shadows.shadowOf(message).getMessage().toString());

        // A cancel opens nothing new, so the latest dialog is still the previous message.
        activity.mPurchaseFinishedListener.onPurchaseFinished(
                new BillingResult(BillingResult.USER_CANCELLED, "User canceled."), null);
        TestSupport.idle();
        assertSame(message, ShadowDialog.getLatestDialog());

        // "Already owned" asks the store again and then refreshes the subscriptions item
        licence.addHours(5);
        View decor = activity.getWindow().getDecorView();
        // The counter still reads 0 after addHours(5); only the "already owned" handling refreshes
        // it, to "> 4".
        assertEquals("0", text(decor, R.id.retime));
        activity.mPurchaseFinishedListener.onPurchaseFinished(new BillingResult(7, "Item already owned"), null);
        TestSupport.idle();
        assertEquals("> 4", text(decor, R.id.retime));
        assertFalse(licence.hasCode(LicenseManager.CODE_EXTRA) || licence.hasBaseCode());
    }

    @Test
    public void backupsAreNamedByTimeAndListedNewestFirst() throws Exception {
        ActivityMain activity = TestSupport.launch();
        File appDir = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name));
        Runnable none = new Runnable() {
            @Override public void run() {
            }
        };

        // A file where the folder should be
        assertTrue(appDir.createNewFile());
        // With a plain file where the app folder should be, restore shows an error toast instead
        // of a list; the file is then deleted.
        NoteDatabase.showRestoreDialog(activity, none);
        assertEquals(activity.getString(R.string.backup_something_wrong), ShadowToast.getTextOfLatestToast());
        assertTrue(appDir.delete());

        // With no folder at all, restore reports that there are no backups.
        NoteDatabase.showRestoreDialog(activity, none);
        assertEquals(activity.getString(R.string.backup_no_backups), ShadowToast.getTextOfLatestToast());

        File dir = new File(appDir, "backups");
        // Three named backups and notes.txt are seeded; notes.txt must not be listed.
        for (String name : new String[] {"backup_2019-05-01_10-00-00.db", "backup_2021-01-01_09-30-00.db",
                "backup_2020-12-31_23-59-59.db", "notes.txt"})
            assertTrue(new File(dir, name).createNewFile());
        // createBackup returns true and adds a fifth file. Sorted by name, index 3 is the new one:
        // its name holds the current time, so it sorts after the three seeded backups, and
        // notes.txt sorts last because "n" follows "b".
        assertTrue(NoteDatabase.createBackup(activity));
        String[] made = dir.list();
        Arrays.sort(made);
        String created = made[3];
        assertTrue(created, created.matches("backup_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.db"));
        // The backup is a byte-for-byte copy of the notes database file.
        assertArrayEquals(Files.readAllBytes(activity.getDatabasePath(activity.notesDb().getDatabaseName()).toPath()),
                Files.readAllBytes(new File(dir, created).toPath()));

        // Only the four .db files are listed, ordered by the time in the name, newest first.
        NoteDatabase.showRestoreDialog(activity, none);
        ListAdapter listed = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        String[] names = new String[listed.getCount()];
        for (int i = 0; i < names.length; i++) names[i] = (String) listed.getItem(i);
        assertArrayEquals(new String[] {created, "backup_2021-01-01_09-30-00.db",
                "backup_2020-12-31_23-59-59.db", "backup_2019-05-01_10-00-00.db"}, names);
    }

    ///////////////////////////////////////////////////////////////////////////

    /** A new LicenseManager reading what the last one stored, as after the app restarts. */
    private static LicenseManager restart(Context context) {
        // Clearing the static instance makes getInstance build a new manager, which can only know
        // what was stored.
        TestSupport.set(LicenseManager.class, "instance", null);
        return LicenseManager.getInstance(context);
    }

    /** Taps the ad area, which opens the pro dialog; gives the dialog's content. */
    private static View openProDialog(ActivityMain activity) {
        TestSupport.click(activity.findViewById(R.id.adSplash));
        return proDialog().getWindow().getDecorView();
    }
}

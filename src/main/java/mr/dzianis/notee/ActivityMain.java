package mr.dzianis.notee;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import mr.dzianis.notee.billing.BillingClient;
import mr.dzianis.notee.billing.BillingReceiver;
import mr.dzianis.notee.billing.BillingResult;
import mr.dzianis.notee.billing.PurchaseInfo;
import mr.dzianis.notee.billing.PurchaseInventory;
import mr.dzianis.notee.dialogs.AboutDialog;
import mr.dzianis.notee.dialogs.DialogBuilder;
import mr.dzianis.notee.u.DSideMenu;
import mr.dzianis.notee.u.MListView;
import mr.dzianis.notee.u.list.search.SavedQueryAdapter;
import mr.dzianis.notee.u.list.search.SavedQueryItem;
import mr.dzianis.notee.util.AdHost;
import mr.dzianis.notee.util.AdManager;
import mr.dzianis.notee.util.AppPrefs;
import mr.dzianis.notee.util.BackgroundUtils;
import mr.dzianis.notee.util.DisplayHelper;
import mr.dzianis.notee.util.FragmentNavigator;
import mr.dzianis.notee.util.LicenseManager;
import mr.dzianis.notee.util.PermissionHelper;
import mr.dzianis.notee.util.Point;
import mr.dzianis.notee.util.SearchFilter;
import mr.dzianis.notee.util.StringCodec;
import mr.dzianis.notee.util.UiUtils;

/**
 * The main activity with NoteListFragment and NoteEditFragment
 */
public class ActivityMain extends Activity
        implements View.OnClickListener, View.OnLongClickListener, BillingReceiver.UpdatesListener,
        NoteEditFragment.NoteEditListener, BriefFragment.BriefListener, NoteListFragment.NoteListCallback,
        AdHost.AdHostListener, FragmentNavigator.Listener, DSideMenu.MenuListener {

    /**
     * Fragment types, used as keys for navigator stack entries; onPush switches on them and
     * setCurrentFragment stores the shown one in currentFragmentType.
     */
    private static final int
            NEW_NOTE = 0, NOTE_LIST = 1, NOTE_VIEW = 2, SETTINGS = 3;
    /**
     * Custom intent actions read by handleLaunchIntent. ACTION_NEW opens an empty editor.
     * ACTION_EDIT and ACTION_BRIEF need a long "id" extra other than -1 and open the editor or the
     * brief view for that note.
     */
    private static final String ACTION_NEW = "mr.dzianis.notee.ActivityMain.ActionNew",
            ACTION_EDIT = "mr.dzianis.notee.ActivityMain.ActionEdit",
            ACTION_BRIEF = "mr.dzianis.notee.ActivityMain.ActionBrief";
    /**
     * Static so that fragments can start the same click animation; initFragmentsAndPrefs loads it
     * again on every onCreate.
     */
    public static Animation buttonAnimation; //common button animation
    /**
     * Set when the activity was opened by a shared text
     */
    private static boolean openedFromShare = false;
    /**
     * Menu items
     */
    private View allItem, remindersItem, notesItem, trashItem, prefsItem, backupsItem, subscriptionsMenuItem, helpItem, aboutItem;
    /**
     * subscriptionsItem is looked up from the activity root with the same id as
     * subscriptionsMenuItem. refreshSubscriptionUi shows or hides it together with its separator
     * line.
     */
    private View subscriptionsItem, subscriptionsSeparator;
    /**
     * Saved searches list
     */
    private MListView savedSearchList;
    /**
     * Shown and hidden together with the saved searches list by updateSavedSearchVisibility.
     */
    private View savedSearchSeparator;
    /**
     * Rows mirror the database's saved queries; reloadSavedSearches refills it and the long-press
     * delete removes single rows.
     */
    private SavedQueryAdapter savedSearchAdapter;
    /**
     * Top buttons
     */
    private ImageButton deleteButton, saveButton, restoreButton;
    /**
     * listAmountText shows the note count, or "selected /all" while items are selected;
     * listTitleText shows the current title.
     */
    private TextView listAmountText, listTitleText;
    private ViewGroup searchBar, mainButton;
    private View undoRedoLayout;

    /**
     * Opened lazily by notesDb(). After a backup restore it is set back to null, so the next call
     * opens a fresh connection to the restored database.
     */
    private NoteDatabase n_db = null;

    private DSideMenu sideMenu;

    /**
     * Created on the first back press in double-tap mode, reused afterwards, and cancelled in
     * onPause so it does not stay on screen after the activity leaves.
     */
    private Toast exitToast;

    /**
     * One shared animator for every action bar fade. prepareFadeAnimator creates it, or cancels
     * the running one before new views are queued.
     */
    private ValueAnimator fadeAnimator;
    private View contentContainer;
    private FragmentManager fragmentManager;
    /**
     * Owns the back stack of fragment entries and calls back onPush, onFragmentShown and
     * onStackEmpty.
     */
    private FragmentNavigator navigator;
    private PermissionHelper permissionHelper;
    /**
     * Common flags
     */
    private boolean
            loadingFlag = false, needsRefresh = false,
            hasWindowFocus = false, navBarPadded = false,
            navSetUp = false, introShown = false;
    /**
     * Flags used in the process of entering the list
     */
    private boolean
            fragmentsReady, hideAppFlag,
            restoredFlag, fromIntentFlag;
    /**
     * Non-null while an intro tip is showing; dispatchTouchEvent, the back key and the menu key
     * all check it before doing their normal work.
     */
    private Intro i_intro = null;
    /**
     * Completion callback given to every Intro. It clears the intro, then runs once the action
     * deferred by showIntro, so for example the save button's navigateBack happens only after the
     * tip is dismissed.
     */
    private Runnable r_introDone = new Runnable() {
        @Override
        public void run() {
            i_intro = null;
            if (r_pending != null) r_pending.run();
            r_pending = null;
        }
    };
    private Runnable r_pending = null;
    /**
     * Built once and reused, so repeated mode switches and settings opens pass the same instance
     * to sideMenu.closeThen.
     */
    private Runnable r_switchMode = null; //action
    private Runnable r_settings = null; //action

    /**
     * Search preferences and logic
     */
    private ImageButton searchButton;
    /**
     * Slides vertically: translationY 0 shows it and saveQueryHiddenOffset pushes it out of view.
     */
    private ImageButton saveQueryButton;
    private SearchFilter searchState;
    /**
     * Mirrors the last target of the slide, so showSaveQueryButton starts an animation only when
     * the target actually changes.
     */
    private boolean saveQueryVisible = false;
    /**
     * Starting value only; onCreate replaces it with 50 dp in pixels, for example 150 on a screen
     * with density 3.
     */
    private float saveQueryHiddenOffset = 111;

    /**
     * Current search query string for the note list
     */
    private static String searchQuery = "";

    /**
     * Last shown amount of remaining free hours
     */
    private long lastRetime = -1;

    /**
     * Visibility state of the subscriptions menu item
     */
    private boolean subsHiddenFlag = false, subscriptionsHidden = false;

    /**
     * Types of fragments being shown
     */
    private int currentFragmentType = -1, previousFragmentType = -1;
    /**
     * The fragment shown before the current one; updateFragmentTransition uses it to decide
     * whether the undo/redo bar must fade out.
     */
    private Fragment currentFragment = null, previousFragment = null;
    /**
     * At most one of these four fields is non-null. setCurrentFragment clears all of them and sets
     * the one matching the shown fragment, and most of the UI code branches on which one is set.
     */
    private NoteListFragment listFragment = null;
    private NoteEditFragment editFragment = null;
    private BriefFragment viewFragment = null;
    private SettingsFragment settingsFragment = null;
    /**
     * The current list mode flags
     */
    private int listMode, currentMode, previousMode;
    private static int maxSavedSearches = 8;
    /**
     * Set by exitToBackground; the next onPause calls resumeFromBackground, which pops the
     * navigator and blanks the bar while the task is hidden.
     */
    private boolean pendingBackground = false;

    /**
     * The undo and redo buttons, handed to the editor through getUndoRedoButtons.
     */
    private View[] undoRedoButtons = null;

    /**
     * Views grouped by animation behavior
     */
    private List<View> fadeInViews = new ArrayList<>();
    /**
     * queueFade fills the four lists before fadeAnimator.start, and onFadeFinished empties them.
     * applyFadeProgress moves each list in its own direction: fadeInViews come down from above,
     * fadeInDelayedViews rise from below, fadeOutViews sink, and fadeOutDelayedViews rise away.
     */
    private List<View> fadeInDelayedViews = new ArrayList<>();
    private List<View> fadeOutViews = new ArrayList<>();
    private List<View> fadeOutDelayedViews = new ArrayList<>();

    /**
     * Passes the animator's current value, from 0 to 1, to applyFadeProgress on every frame.
     */
    private final ValueAnimator.AnimatorUpdateListener animatorUpdateListener =
            new ValueAnimator.AnimatorUpdateListener() {
                @Override public void onAnimationUpdate(ValueAnimator animation) {
                    applyFadeProgress((Float) animation.getAnimatedValue());
                }
            };

    /**
     * On start, every queued fade-in view becomes VISIBLE so it can be seen while its alpha rises.
     * On end, the fade-out views become GONE and all lists are emptied. Android's
     * ValueAnimator.cancel also delivers onAnimationEnd for a running animation, so
     * prepareFadeAnimator's cancel clears the lists too.
     */
    private final AnimatorListenerAdapter animatorEndListener =
            new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {
                    onFadeFinished();
                }
                @Override public void onAnimationStart(Animator animation) {
                    setDelayedViewsVisible(true);
                }
            };

    /**
     * Pixel height used for views that have not been measured; computed once by getViewHeight.
     */
    private int fallbackHeightPx = -1;
    /**
     * Event time of the previous back press, compared against the next one in handleBackPress.
     */
    private long lastBackPressTime = 0;

    ///////////////////////////////////////////////////////////////////////////
    // Billing
    ///////////////////////////////////////////////////////////////////////////

    private BillingClient billingClient;
    /**
     * Holds the license codes that decide ads, the subscriptions item and access to pro features.
     */
    private LicenseManager proStatus;
    /**
     * Registered only after billing setup succeeds, and unregistered in releaseBilling.
     */
    private BillingReceiver purchaseReceiver;
    /**
     * Created in onCreate before initBilling, because billing failure paths call it.
     */
    private AdManager adsController;

    /**
     * The subscription period index
     */
    private int subsTypeIndex = -1;
    /**
     * SKU ids looked up in the inventory and compared with finished purchases. C_RESTOR_ACCOUNTS
     * is the token that the backup actions pass to checkProFeature.
     */
    private static final String
            C_RESTOR_ACCOUNTS = "8u3hti6", C_MAIN = "subs_month", C_BASE = "subs_year",
            C_EXTRA = "feature_premium";
    /**
     * currentSku records which subscription SKU last passed validation.
     */
    private String currentSku = "", pendingSku = "";
    private String lastSku = "", lastSkuName = "";
    /**
     * Time of the last inventory result, taken from System.currentTimeMillis.
     */
    private long lastBillingTime = 0;
    /**
     * destroyed is set by releaseBilling and read on the inventory failure path. billingReady
     * marks a finished setup, so that dispose and hasBillingSupport run only on a set-up client.
     */
    private boolean
            destroyed = false,
            billingReady = false;
    private boolean adsEnabled = true;
    /**
     * True after a valid inventory purchase has set codes without saving them;
     * revertPendingPurchase saves with false on pause if it is still set, and a finished purchase
     * clears it.
     */
    private boolean proPending = false;

    // Called when inventory requests complete.
    BillingClient.InventoryListener purchaseCallback = new BillingClient.InventoryListener() {
        // Works out the license state from the store inventory. A failed request only decides ad
        // visibility. Without a stored extra or base code ads are on; otherwise ads follow
        // proStatus.isActive, response -1212 forces them on unless the activity is destroyed, and
        // response 2 shows a toast. On success the installed-package check can still discard the
        // result. After that, the extra purchase takes priority over the subscriptions, and an
        // invalid or absent purchase resets proStatus.
        @Override
        public void onInventoryLoaded(BillingResult result, PurchaseInventory inventory) {
            if (billingClient == null) {
                adsEnabled = false;
                adsController.setEnabled(true);
                return;
            }
            // The time is recorded before the result is checked, so a failed request also counts
            // as the last billing time.
            lastBillingTime = System.currentTimeMillis();

            if (result.isFailure()) {
                UiUtils.isNetworkAvailable(ActivityMain.this);
                boolean enableAds;
                // With no stored extra or base code there is nothing to keep, so ads are enabled
                // whatever the response code is.
                if (!proStatus.hasCode(LicenseManager.CODE_EXTRA) && !proStatus.hasBaseCode()) {
                    enableAds = true;
                } else {
                    enableAds = !proStatus.isActive();
                    if (result.getResponseCode() == -1212) {
                        if (!destroyed) enableAds = true;
                    } else if (result.getResponseCode() == 2) {
                        UiUtils.showLongToast(ActivityMain.this,
                                getString(R.string.blg_gi_fail_c, result.getResponseCode()));
                    }
                }
                // Unlike the other callbacks, this branch checks adsController for null before
                // using it.
                if (adsController != null)
                    adsController.setEnabled(enableAds);
                return;
            } else if (handleBillingFailure(true))
                return;
            // Reached only for a successful inventory that passed the installed-package check.
            adsEnabled = false;

            // inventory request successful
            PurchaseInfo mp = inventory.getPurchase(C_MAIN);
            // A null PurchaseInfo means that SKU is not owned, as the checks below treat it.
            PurchaseInfo bp = inventory.getPurchase(C_BASE);
            PurchaseInfo ip = inventory.getPurchase(C_EXTRA);
            boolean result_good = true;
            // When the extra purchase is present, the subscriptions are not looked at, and a
            // failed signature check on it makes the whole result count as bad.
            if (ip != null) {
                if (isValidPurchase(ip)) {
                    proPending = true;
                    proStatus.setCode(LicenseManager.CODE_EXTRA, true);
                } else result_good = false;
            } else if (mp != null || bp != null) {
                PurchaseInfo p = null;
                // If a monthly purchase is present, only it is validated; the yearly one is
                // checked only when there is no monthly one. For example, a valid mp together with
                // a present bp gives currentSku = C_MAIN, yet sets both CODE_MAIN and CODE_BASE,
                // because those two flags follow presence rather than validity.
                if (mp != null) {
                    if (isValidPurchase(mp)) {
                        currentSku = C_MAIN;
                        p = mp;
                    }
                } else {
                    if (isValidPurchase(bp)) {
                        currentSku = C_BASE;
                        p = bp;
                    }
                }
                if (p != null) {
                    // For example, a purchase with isAutoRenewing false gives subsTypeIndex 0.
                    subsTypeIndex = p.isAutoRenewing() ? 1 : 0;
                    proPending = true;
                    proStatus.setCode(LicenseManager.CODE_MAIN, mp != null);
                    proStatus.setCode(LicenseManager.CODE_BASE, bp != null);
                } else result_good = false;
            } else result_good = false;

            // An empty inventory or any failed validation clears every code, so codes from an
            // earlier run do not survive an inventory without a valid purchase.
            if (!result_good) {
                // Reset status
                proPending = false;
                proStatus.reset();
            }

            // Ads and the premium hook are refreshed on every successful inventory, whether or not
            // a purchase was found.
            updateAdsState();
            onPremiumChecked(false);
            // The purchase listener sets needsInventoryRefresh on response 7. The subscription
            // menu then refreshes once, after this follow-up query completes.
            if (needsInventoryRefresh) {
                needsInventoryRefresh = false;
                refreshSubscriptionUi();
            }
        }
    };

    /**
     * Set by the purchase listener on response 7 and consumed by the next inventory result.
     */
    private boolean needsInventoryRefresh = false;

    // Called when a purchase flow completes.
    BillingClient.PurchaseListener mPurchaseFinishedListener = new BillingClient.PurchaseListener() {
        // Handles the end of launchPurchaseFlow. On failure, response 7 schedules an inventory
        // re-query, -1005 shows nothing, and any other code shows the result text. Ads are
        // re-enabled on every failure path. On success the purchase must pass isValidPurchase and
        // the installed-package check; then its SKU decides which license codes are set and saved.
        @Override
        public void onPurchaseFinished(BillingResult result, PurchaseInfo purchase) {
            boolean known = true;

            // The client is null after releaseBilling or a failed setup, and then no purchase can
            // be processed.
            if (billingClient == null) {
                adsController.setEnabled(true);
                return;
            }

            if (result.isFailure()) {
                boolean d_update = false;
                if (result.getResponseCode() == 7) {
                    needsInventoryRefresh = true;
                    d_update = true;
                } else if (result.getResponseCode() != -1005) {
                    String s = result.toString();
                    showSubscriptionError(s);
                }

                onPremiumChecked(false);
                adsController.setEnabled(true);

                // The re-query is attempted only when the client reports that it is not connected,
                // the same condition used in onBillingUpdate.
                if (d_update && !billingClient.isConnected()) {
                    billingClient.queryInventory(purchaseCallback);
                }
                return;
            }

            // isValidPurchase runs first, so handleBillingFailure is checked only for a purchase
            // whose signature matched.
            if (!isValidPurchase(purchase) || handleBillingFailure(false)) {
                showBillingError(R.string.blg_fail);
                onPremiumChecked(false);
                adsController.setEnabled(true);
                return;
            }

            String sku = purchase.getSku();

            // The SKU decides the codes. The extra sets only CODE_EXTRA. A subscription sets
            // exactly one of CODE_MAIN and CODE_BASE: for example, C_BASE gives main = false, so
            // CODE_MAIN becomes false and CODE_BASE becomes true.
            if (sku.equals(C_EXTRA)) {
                showMessage(getString(R.string.blg_thank_you));
                proStatus.setCode(LicenseManager.CODE_EXTRA, true);
            } else if (sku.equals(C_MAIN) || sku.equals(C_BASE)) {
                showMessage(getString(R.string.subs_thank_you));

                boolean main = sku.equals(C_MAIN);
                proStatus.setCode(LicenseManager.CODE_MAIN, main);
                proStatus.setCode(LicenseManager.CODE_BASE, !main);
                subsTypeIndex = purchase.isAutoRenewing() ? 1 : 0;
                currentSku = sku;
            } else known = false;
            // An unknown SKU is still saved, with false, and skips the UI refresh below;
            // proPending is cleared in either case.
            proStatus.save(known);
            proPending = false;
            if (known) {
                updateAdsState();
                onPremiumChecked(false);
                refreshSubscriptionUi();
            }
        }
    };

    private int billingRetryCount = -1;
    private long billingRetryTime = 0;

    /**
     * Position of the matching entry in isAppInstalledCheck, or -1 when none matched;
     * showBillingError prints 2 or -2 depending on it.
     */
    private int keyIndex;
    // Key for decoding the package names checked in isAppInstalledCheck()
    private byte[] keySalt = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Makes sure the ad splash click listener is attached only once, however often
     * onContainerVisibility runs.
     */
    private boolean adClickSet = false;
    private View adSplashView = null;

    /**
     * Hours total from a reward that arrived while the window had no focus. onWindowFocusChanged
     * plays it, and animateRetime clears it.
     */
    private long pendingRetime = 0;

    /**
     * Opens the database on first use and keeps the instance until a restore nulls it.
     */
    public NoteDatabase notesDb() {
        return (n_db != null)? n_db : (n_db = new NoteDatabase(this));
    }

    ///////////////////////////////////////////////////////////////////////////
    // Life cycle
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle inState) {
        // The translucent status bar is requested only on API 19 and 20, and before super.onCreate
        // builds the window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            getWindow().addFlags(WindowManager.
                        LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Writes the defaults from prefs.xml before any AppPrefs read below. With readAgain false,
        // values that are already stored are left as they are.
        PreferenceManager.setDefaultValues(this, R.xml.prefs, false);
        super.onCreate(inState);
        // Called with false here and with true after a backup restore.
        ReceiverB.rescheduleIfUpdated(this, false);

        // Order matters: the custom action bar view must exist before findViews looks up its
        // buttons, and initFragmentsAndPrefs creates the navigator and search state used later in
        // this method.
        setupActionBar();
        initFragmentsAndPrefs();
        findViews();

        // Must be created before initBilling, because handleBillingFailure and a failed setup both
        // call adsController.
        adsController = new AdManager(this);
        adsController.setupAds();
        initBilling();

        // Launch flags start false; handleLaunchIntent, or the restore branch below, sets them.
        fragmentsReady = hideAppFlag =
                restoredFlag = fromIntentFlag = false;
        // listMode keeps the stored mode, so onStop writes the mode back only when currentMode
        // differs from it.
        setMode(listMode = AppPrefs.getListMode(this));
        DisplayHelper dh = DisplayHelper.getInstance(this);
        dh.watchKeyboard(this);
        saveQueryHiddenOffset = dh.getDensity() * 50f;

        // On a fresh start the intent decides the first fragment. On a restore the fragment
        // manager has already recreated the fragment, so only the bookkeeping and the bar state
        // are rebuilt, without animation.
        if (inState == null)
            handleLaunchIntent();
        else {
            if (inState.containsKey("__needHide")) // Brief fragment
                hideAppFlag = inState.getBoolean("__needHide");
            if (inState.containsKey("__keyboard"))
                UiUtils.adjustSoftInput(this, true);
            // Records the recreated fragment so the four fragment fields match the one on screen.
            setCurrentFragment(fragmentManager.findFragmentById(R.id.fContainer));
            fragmentsReady = true;
            restoredFlag = true;
            navigator.restoreStack();
            if (listFragment != null) {
                if (inState.containsKey("__searchOn")) {
                }
                // A restored list with an empty stack gets a list entry without showing a second
                // list on top of the restored one.
                if (navigator.isEmpty()) {
                    navigator.pushWithoutShowing(NOTE_LIST, buildStateBundle());
                }
                showViews(mainButton, searchBar);
                hideViews(saveButton, undoRedoLayout, restoreButton);
                // On the list, delete is shown only in trash mode (1) when archived notes exist.
                setViewShown(deleteButton, currentMode == 1 && notesDb().countArchived() > 0);
            } else if (editFragment != null) {
                hideViews(mainButton, searchBar);
                showViews(saveButton, undoRedoLayout, deleteButton);
                if(currentMode == 1) showView(restoreButton);
            } else if (viewFragment != null || settingsFragment != null) {
                // Only the brief view and settings reach this branch; settings get the settings
                // title, the brief view the app name.
                onTitleChanged(-1, getString(settingsFragment != null?
                        R.string.main_menu_settings : R.string.app_name));
                hideViews(saveButton, undoRedoLayout, restoreButton, searchBar);
                showView(mainButton);
                setViewShown(deleteButton, viewFragment != null);
            }
            updateActionBarLayout();
        }
    }

    /**
     * A plain launch only shows the stack again when the container is empty. Any other action
     * closes the side menu, reloads the stored mode and sends the new intent through
     * handleLaunchIntent, as on a fresh start.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is needed because handleLaunchIntent reads getIntent(), which otherwise still
        // returns the first intent.
        setIntent(intent);
        String action = intent.getAction();
        if(action == null || Intent.ACTION_MAIN.equals(action)) {
            if(fragmentManager.findFragmentById(R.id.fContainer) == null) {
                restoredFlag = false; navigator.resumeShow();
            }
            return;
        }
        sideMenu.reset();
        fragmentsReady = true; fromIntentFlag = false;
        setMode(listMode = AppPrefs.getListMode(this));
        UiUtils.adjustSoftInput(this, false);
        handleLaunchIntent();
    }

    /**
     * Chooses the first fragment from getIntent(). Shared plain text and ACTION_NEW open an
     * editor; shared text also marks the app to hide itself when done and resets the stack to its
     * root, while ACTION_NEW pops back to an earlier entry instead. ACTION_EDIT and ACTION_BRIEF
     * open the editor or the brief view for a valid id. Any other case, including a missing or -1
     * id, falls through to the note list.
     */
    private void handleLaunchIntent() {
        boolean showList = true;

        Intent startIntent = getIntent();
        String action = startIntent.getAction();
        String type = startIntent.getType();

        hideAppFlag = false;

        boolean a_share = Intent.ACTION_SEND.equals(action);
        boolean a_create = ACTION_NEW.equals(action);
        boolean a_edit = ACTION_EDIT.equals(action);
        boolean a_brief = ACTION_BRIEF.equals(action);

        final long noteId;
        if (a_share || a_create) {
            String cont_text = null;
            // Shared content of another MIME type opens an empty editor and does not hide the app
            // afterwards.
            if (a_share && "text/plain".equals(type)) {
                cont_text = startIntent.getStringExtra(Intent.EXTRA_TEXT);
                hideAppFlag = true; openedFromShare = true;
            }
            if (hideAppFlag)
                navigator.resetToRoot();
            else navigator.popToPreviousOfTypes();
            fromIntentFlag = true;
            restoredFlag = false;
            // Shared text arrives preselected in the editor, and the push is not animated.
            openNewNote(cont_text, cont_text != null, false);
            showList = false; // Avoid pushing the list at the end
        } else if (a_edit || a_brief) {
            Bundle payload = getIntent().getExtras();
            if (payload != null) {
                noteId = payload.getLong("id", -1);
                if (noteId != -1) { // Check for a valid note id
                    fromIntentFlag = true; restoredFlag = false;
                    if (a_edit) {
                        openNoteEdit(noteId, false);
                        showList = false;
                    } else {
                        // A brief view opened from outside pops earlier brief entries, and
                        // hideAppFlag makes done or back send the app to the background.
                        hideAppFlag = true; navigator.popNoteViews();
                        UiUtils.hideKeyboard(this);
                        showNoteView(noteId);
                        showList = false;
                    }
                }
            }
        }
        // Fallback if this is not coming via intent
        if (showList) {
            showNoteList();
        }
    }

    /**
     * Window focus gates work that needs a laid-out window. The nav menu paddings are set up once,
     * layout tracking follows focus, the side menu refreshes, and a reward animation deferred by
     * onReward plays now.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        hasWindowFocus = hasFocus;
        final DisplayHelper dh = DisplayHelper.getInstance(this);
        if (hasFocus) setupNavMenu();
        super.onWindowFocusChanged(hasFocus);
        dh.setLayoutTracked(hasFocus);
        if (hasFocus && pendingRetime > 0) animateRetime(pendingRetime);
        if (hasFocus) sideMenu.refresh();
    }

    /**
     * The list item background is applied before the window attaches, so the first frame already
     * uses it.
     */
    @Override
    public void onAttachedToWindow() {
        BackgroundUtils.apply(this, AppPrefs.getListItemBackground(this));
        super.onAttachedToWindow();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Check if the fragment manager needs to show the list
        if(fragmentManager.findFragmentById(R.id.fContainer) == null) {
            restoredFlag = false; navigator.resumeShow();
        }
        onResumeHook();
        adsController.onResume();
    }

    /**
     * Runs once, guarded by navBarPadded. An intro that is already showing gets the same bottom
     * and right nav bar paddings as the menu.
     */
    private void setupNavMenu() {
        if (!navBarPadded) {
            sideMenu.setup();
            if (i_intro != null) i_intro.setNavPadding(
                    sideMenu.getNavBarPaddings_BottomRight());
            navBarPadded = true;
        }
    }

    /**
     * Stores the "__needHide", "__searchOn" and "__keyboard" keys that onCreate reads back. The
     * navigator saves its own stack, and layout tracking stops before the state is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        if (hideAppFlag) bundle.putBoolean("__needHide", true);
        navigator.saveStack();
        if (listFragment != null)
            bundle.putBoolean("__searchOn", !listFragment.isSearchHidden());
        DisplayHelper dh = DisplayHelper.getInstance(this);
        dh.setLayoutTracked(false);
        if (dh.isKeyboardShown())
            bundle.putBoolean("__keyboard", true);
        super.onSaveInstanceState(bundle);
    }

    @Override
    protected void onPause() {
        // A license state left pending by the inventory callback is saved as false before pausing;
        // after super.onPause, a background exit requested by exitToBackground is completed.
        revertPendingPurchase();
        super.onPause();
        if (exitToast != null) exitToast.cancel();
        adsController.onPause();
        resumeFromBackground();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Update the saved preferences
        SharedPreferences.Editor editor = AppPrefs.getPrefs(this).edit();
        if (currentMode != listMode) {
            editor.putInt("list", listMode = currentMode);
        }
        editor.putString("search_query", searchQuery);
        editor.apply();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // releaseBilling also sets destroyed, which a late inventory failure reads.
        releaseBilling();
        adsController.onDestroy();
    }

    ///////////////////////////////////////////////////////////////////////////

    private void initFragmentsAndPrefs() {
        fragmentManager = getFragmentManager();
        navigator = new FragmentNavigator(this, fragmentManager);
        permissionHelper = new PermissionHelper(this);
        // Load common animation
        buttonAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.anim_ab_btn);
        // DisplayHelper is refreshed here, before onCreate reads its density and screen width.
        DisplayHelper.getInstance(this, true).refresh();
        // Search
        searchQuery = AppPrefs.getSearchQuery(this);
        // getSearchState must run before setSearchEnabled, which uses searchState directly. A
        // non-empty restored query starts in exclude mode.
        getSearchState();
        setSearchEnabled(!searchQuery.isEmpty());
    }

    /**
     * Replaces the title and home button with the custom action_bar layout, whose views findViews
     * looks up.
     */
    private void setupActionBar() {
        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(false);
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayShowCustomEnabled(true);
            ab.setCustomView(R.layout.action_bar);
        }
    }

    /**
     * Looks up the menu and action bar views and attaches their listeners. bindMenuClicks needs
     * the four mode items found first, and reloadSavedSearches needs savedSearchAdapter set. The
     * saved searches list is limited to 65% of the screen width, for example 702 px on a 1080 px
     * screen.
     */
    private void findViews() {
        sideMenu = new DSideMenu(this, this);
        ViewGroup leftLay = sideMenu.getLeftMenuLayout();
        ViewGroup rightLay = sideMenu.getRightMenuLayout();

        contentContainer = findViewById(R.id.fContainer);

        // Side menu item
        allItem = leftLay.findViewById(R.id.tv_all);
        remindersItem = leftLay.findViewById(R.id.tv_reminders);
        notesItem = leftLay.findViewById(R.id.tv_notes);
        trashItem = leftLay.findViewById(R.id.tv_trash);
        bindMenuClicks();

        savedSearchSeparator = leftLay.findViewById(R.id.separator_2);
        savedSearchList = (MListView) leftLay.findViewById(R.id.list_saved_searches);
        savedSearchList.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
        savedSearchList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        savedSearchList.setVerticalScrollBarEnabled(false);
        savedSearchAdapter = new SavedQueryAdapter(this);
        savedSearchList.setAdapter(savedSearchAdapter);
        reloadSavedSearches();
        bindSavedSearchList(this);
        DisplayHelper dh = DisplayHelper.getInstance(this);
        savedSearchList.getLayoutParams()
                .width = (int) (dh.getScreenWidth() * 0.65f);

        prefsItem = rightLay.findViewById(R.id.tv_prefs);
        backupsItem = rightLay.findViewById(R.id.tv_backups);
        subscriptionsMenuItem = rightLay.findViewById(R.id.tv_Subscriptions);
        helpItem = rightLay.findViewById(R.id.tv_Help);
        aboutItem = rightLay.findViewById(R.id.tv_About);
        bindRightMenuClicks(this);

        // Actionbar buttons and fields
        mainButton = (ViewGroup) findViewById(R.id.actionbar_mainBtn);
        listAmountText = (TextView) findViewById(R.id.actionbar_listAmount);
        listTitleText = (TextView) findViewById(R.id.actionbar_listTitle);
        deleteButton = (ImageButton) findViewById(R.id.actionbar_delete);
        saveButton = (ImageButton) findViewById(R.id.actionbar_save);
        restoreButton = (ImageButton) findViewById(R.id.actionbar_restore);
        searchBar = (ViewGroup) findViewById(R.id.actionbar_search);
        searchButton = (ImageButton) findViewById(R.id.actionbar_search_btn);
        saveQueryButton = (ImageButton) findViewById(R.id.actionbar_search_save_query);
        bindActionBarClicks();
        // Undo-redo
        undoRedoLayout = findViewById(R.id.lay_undo_redo);
        undoRedoButtons = new View[]{
                undoRedoLayout.findViewById(R.id.actionbar_undo),
                undoRedoLayout.findViewById(R.id.actionbar_redo)
        };
        subscriptionsItem = findViewById(R.id.tv_Subscriptions);
        subscriptionsSeparator = findViewById(R.id.sep_line_1);
    }

    /**
     * A click switches mode after the side menu's close animation. A long click switches at once
     * and, when the mode is already current, hides the list's search bar.
     */
    private void bindMenuClicks() {
        View.OnClickListener clicker = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMenuItemClick(view, true);
            }
        };
        View.OnLongClickListener longClicker = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onMenuItemClick(v, false);
                return true;
            }
        };
        View[] items = {allItem, remindersItem, notesItem, trashItem};
        for (View item : items) {
            item.setOnClickListener(clicker);
            item.setOnLongClickListener(longClicker);
        }
    }

    /**
     * Tapping the saved query that is already active only closes the menu. Otherwise search is
     * enabled. With a list shown, its search view is reset and the main button hidden, and once
     * the menu has closed the list searches for the query and the button fades back in. Without a
     * list, the query is stored and a list is pushed after the menu closes. A long press asks
     * before deleting the query.
     */
    private void bindSavedSearchList(final Context context) {
        savedSearchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, View view, int position, long id) {
                // Positions include header views, so the header count is subtracted to index the
                // adapter. For example, with one header the first query, at position 1, is adapter
                // item 0.
                int pos = position - savedSearchList.getHeaderViewsCount();
                final String query = ((SavedQueryItem) savedSearchAdapter.getItem(pos)).getQuery();
                if (query.equals(searchQuery)) {
                    sideMenu.close();
                    return;
                }
                setSearchEnabled(true);
                if (listFragment != null) {
                    listFragment.hideEmptyView();
                    listFragment.resetSearchView();
                    // Hide the main button until the search animates in
                    hideView(mainButton);
                    sideMenu.closeThen(new Runnable() {
                        @Override
                        public void run() {
                            listFragment.searchFor(query);
                            animateSearchIn();
                        }
                    });
                } else {
                    searchQuery = query;
                    refreshContent(true);
                }
            }
        });

        savedSearchList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, final long id) {
                final int pos = position - savedSearchList.getHeaderViewsCount();
                // The long press reads the query text from the row's own view rather than from the
                // adapter.
                final String query = ((TextView) view.findViewById(R.id.query)).getText().toString();
                new DialogBuilder(context).setTitle(R.string.dlg_query_delete)
                        .setMessage(query)
                        .setPositiveButton(R.string.dlg_delete, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The row is removed only if the database delete succeeded.
                                // Afterwards the list hides when it is empty, and the save-query
                                // button may return for the current query.
                                if (new NoteDatabase(context).deleteSearchQuery(id)) {
                                    savedSearchAdapter.removeAt(pos);
                                    updateSavedSearchVisibility();
                                    updateSearchSaveButton();
                                }
                            }
                        }).setNegativeButton(R.string.dlg_cancel, null)
                        .show();
                return true;
            }
        });
    }

    /**
     * Attaches one listener to the five right-menu items: settings, a backup or restore choice,
     * the pro dialog, the combined help dialog and the about dialog.
     */
    private void bindRightMenuClicks(final Context context) {
        View.OnClickListener clicker = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.tv_prefs:
                        openSettings();
                        break;
                    case R.id.tv_backups:
                        CharSequence[] items = getResources().getTextArray(R.array.actions_backup);
                        new DialogBuilder(context).setItems(items, new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                                switch (position) {
                                    case 0: //Create backup
                                        // Backup and restore each stop at once without storage
                                        // permission, and go on only when checkProFeature allows
                                        // CODE_EXTRA; otherwise checkProFeature opens the pro
                                        // dialog.
                                        if (!permissionHelper.hasWriteStoragePermission()) return;
                                        if (checkProFeature(C_RESTOR_ACCOUNTS, R.string.subs_expl_backup)) {
                                            NoteDatabase.createBackup(context);
                                            sideMenu.close();
                                        }
                                        break;
                                    case 1: //Restore
                                        if (!permissionHelper.hasReadStoragePermission()) return;
                                        if (checkProFeature(C_RESTOR_ACCOUNTS, R.string.subs_expl_backup)) {
                                            NoteDatabase.showRestoreDialog(context, new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Refresh the database connection
                                                    n_db = null;
                                                    // After a restore, n_db was nulled just above, so
                                                    // reloadSavedSearches reads through a fresh
                                                    // connection; the content is then reloaded and
                                                    // ReceiverB is called with true.
                                                    reloadSavedSearches();
                                                    reloadContent();
                                                    ReceiverB.rescheduleIfUpdated(context, true);
                                                }
                                            });
                                        }
                                        break;
                                }
                            }
                        }, -1).setNegativeButton(R.string.dlg_cancel, null).show();
                        break;
                    case R.id.tv_Subscriptions:
                        showProDialog();
                        break;
                    case R.id.tv_Help:
                        // Help joins six title and body string pairs into one HTML message.
                        String helpLock = getString(R.string.h_note_lock_title) + getString(R.string.h_note_lock);
                        String helpSave = getString(R.string.h_save_button_title) + getString(R.string.h_save_button);
                        String helpTags = getString(R.string.h_tags_title) + getString(R.string.h_tags);
                        String helpSearch = getString(R.string.h_search_title) + getString(R.string.h_search);
                        String helpSavedSearches = getString(R.string.h_saved_searches_title) + getString(R.string.h_saved_searches);
                        String helpReminders = getString(R.string.h_reminders_title) + getString(R.string.h_reminders);
                        new DialogBuilder(context).setTitle(R.string.dlg_help_title)
                                .setMessageHtml(Html.fromHtml(helpLock + helpSave + helpTags + helpSearch + helpSavedSearches + helpReminders), false)
                                .setNegativeButton(R.string.dlg_close, null).show();
                        break;
                    case R.id.tv_About:
                        AboutDialog.show(context);
                        break;
                }
            }
        };
        View[] items = {prefsItem, backupsItem, subscriptionsMenuItem, helpItem, aboutItem};
        for (View item : items) item.setOnClickListener(clicker);
    }

    /**
     * Bar buttons route to this activity's onClick and onLongClick; the main button has no
     * long-click handler.
     */
    private void bindActionBarClicks() {
        mainButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        restoreButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        // Long clicks
        saveButton.setOnLongClickListener(this);
        restoreButton.setOnLongClickListener(this);
        deleteButton.setOnLongClickListener(this);
        // Search-related
        searchButton.setOnClickListener(this);
        searchButton.setOnLongClickListener(this);
        saveQueryButton.setOnClickListener(this);
        saveQueryButton.setOnLongClickListener(this);
    }

    /**
     * The back key advances a showing intro instead of navigating, and reports the key as handled.
     */
    private boolean closeIntro() {
        boolean handled;
        if(i_intro == null) handled = false;
        else {i_intro.advance(); handled = true;}
        return handled;
    }

    /**
     * Only tips 0 to 4 start, and only when no intro is showing. Otherwise the call is ignored and
     * action never runs.
     */
    public void showIntro(int tipNumber, Runnable action) {
        if(i_intro == null && tipNumber > -1 && tipNumber <= 4)
        {r_pending = action; i_intro = new Intro(sideMenu, tipNumber, r_introDone);}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public PermissionHelper getPermissionHelper() {
        return permissionHelper;
    }

    /**
     * Switches the list to currentMode. Without a list fragment the navigator clears and shows its
     * stack; with one, the list is hidden first. All bar buttons are hidden, and then r_switchMode
     * either re-lays the bar and reloads the list in place, merging mode, query and scroll
     * position into the list's stack entry, or pushes a new list. With soft true it runs after the
     * menu's close animation; otherwise it runs at once.
     */
    private void refreshContent(boolean soft) {
        if (listFragment == null)
            navigator.clearAndShow();
        else listFragment.hideList();
        hideViews(mainButton, searchBar, deleteButton, saveButton,
                undoRedoLayout, restoreButton);
        if (r_switchMode == null)
            r_switchMode = new Runnable() {
                @Override public void run() {
                    if (listFragment != null) {
                        updateActionBarLayout();
                        listFragment.setMode(currentMode);
                        updateFragmentTransition();
                        Bundle bundle = buildStateBundle();
                        bundle.putIntArray("ScrollState",
                                listFragment.getScrollState().toArray());
                        navigator.mergeTopBundle(bundle, NOTE_LIST);
                    } else
                        showNoteList();
                }
            };
        if (soft) sideMenu.closeThen(r_switchMode);
        else r_switchMode.run();
    }

    /**
     * Used after a backup restore to reload the list from the restored data.
     */
    private void reloadContent() {
        refreshContent(true);
    }

    /**
     * Open note list of a different mode
     */
    private void onMenuItemClick(View item, boolean animated) {
        // Menu ids map to list modes: all 0, trash 1, notes 2, reminders 3. currentMode holds
        // these same numbers everywhere else; for example, mode 1 brings the delete button onto
        // the list.
        int clickedMode = -1;
        switch (item.getId()) {
            case R.id.tv_all: clickedMode = 0; break;
            case R.id.tv_reminders: clickedMode = 3; break;
            case R.id.tv_notes: clickedMode = 2; break;
            case R.id.tv_trash: clickedMode = 1; break;
        }
        if (clickedMode < 0) return;
        // Every mode click clears the query first. Switching to another mode also clears the
        // list's filter, while a long press on the current mode closes its search bar.
        clearSearch();
        if (listFragment != null) {
            if (clickedMode != currentMode)
                listFragment.clearFilter();
            else if (!animated)
                listFragment.hideSearch();
        }
        // User has clicked the same list
        if (clickedMode == currentMode && listFragment != null)
            sideMenu.close();
        else {
            if (listFragment != null)
                listFragment.hideEmptyView();
            setMode(clickedMode);
            refreshContent(animated);
        }
    }

    /**
     * Open settings fragment
     */
    private void openSettings() {
        if (settingsFragment != null) {
            // Settings are already shown, just close the menu
            sideMenu.close();
        } else {
            // The stack is popped before settings are pushed, and hideAppFlag is cleared so that
            // leaving settings does not send the app to the background.
            navigator.popToPrevious();
            hideAppFlag = false;
            hideViews(mainButton, searchBar, deleteButton,
                    saveButton, undoRedoLayout, restoreButton);
            if (r_settings == null)
                r_settings = new Runnable() {
                    @Override public void run() {
                        showSettingsFragment();
                    }
                };
            sideMenu.closeThen(r_settings);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Search
    ///////////////////////////////////////////////////////////////////////////

    public void reloadSavedSearches() {
        // The adapter is emptied and notified before prepareHeaderFooter, so the list rebuilds its
        // header and footer with no rows; it is then refilled from the database.
        savedSearchAdapter.clear();
        savedSearchAdapter.notifyDataSetChanged();
        savedSearchList.prepareHeaderFooter();
        savedSearchAdapter.setQueries(notesDb().getSearchQueries());
        savedSearchAdapter.notifyDataSetChanged();
        updateSavedSearchVisibility();
    }

    private void updateSavedSearchVisibility() {
        // An empty adapter hides both the list and its separator, so the menu shows no empty
        // section.
        int visible = savedSearchAdapter.getCount() > 0 ? View.VISIBLE : View.GONE;
        savedSearchList.setVisibility(visible);
        savedSearchSeparator.setVisibility(visible);
    }

    private boolean saveCurrentQuery() {
        // insertSearchQuery returns -1 on failure, as the > -1 test treats it. Either way the
        // toast reports the outcome, the list reloads and the save button slides away.
        boolean success = notesDb().insertSearchQuery(searchQuery) > -1;
        UiUtils.showTopToast(this, success ? R.string.msg_saved : R.string.msg_smth_wrong);
        refreshAfterSave();
        return success;
    }

    private void refreshAfterSave() {
        reloadSavedSearches();
        showSaveQueryButton(false);
    }

    private void animateSearchIn() {
        prepareFadeAnimator();
        // Forced because the main button was hidden just before; without force, queueFade's alpha
        // checks could skip it.
        queueFadeForced(mainButton, fadeInViews, true);
        fadeAnimator.start();
    }

    private void toggleSearch() {
        if (listFragment != null) {
            // Exclude mode is set to the state the search will have after the toggle: a hidden
            // search becomes true, a shown one false.
            setSearchEnabled(listFragment.isSearchHidden());
            listFragment.toggleSearch();
        }
    }

    /**
     * Returns false when it used the back press to close an open search, which happens only if the
     * search-back-button preference allows it; true lets back handling continue.
     */
    private boolean closeSearchIfOpen() {
        if (listFragment != null && !listFragment.isSearchHidden()
                && AppPrefs.isSearchBackButton(this)) {
            // Close the text search bar
            setSearchEnabled(false);
            listFragment.toggleSearch();
            return false;
        }
        return true;
    }

    private void showSaveQueryButton(boolean visible) {
        if (saveQueryVisible != visible) {
            saveQueryButton.animate().translationY(visible ? 0 : saveQueryHiddenOffset);
            saveQueryVisible = visible;
        }
    }

    /**
     * Clears the search query and hides the save query button
     */
    private void clearSearch() {
        // Hides the save button without animation, unlike showSaveQueryButton.
        searchQuery = "";
        setSearchEnabled(false);
        saveQueryButton.setTranslationY(saveQueryHiddenOffset); // Hide
        saveQueryVisible = false;
    }

    /**
     * Created lazily, so any caller can use the filter before or after initFragmentsAndPrefs runs.
     */
    public SearchFilter getSearchState() {
        if (searchState == null) {
            searchState = new SearchFilter();
        }
        return searchState;
    }

    /**
     * The filter's exclude mode stands for an active search here. updateListTitle and
     * onSelectionChanged read it to keep the search bar for an empty result.
     */
    private void setSearchEnabled(boolean enabled) {
        searchState.setExcludeMode(enabled);
    }

    ///////////////////////////////////////////////////////////////////////////

    private void layoutActionBar() {
        // In trash mode (1) the search bar sits left of the delete button. Elsewhere it is aligned
        // to the parent's right edge, and passing 0 to addRule clears the other rule. For example,
        // trash gives LEFT_OF delete and no right alignment.
        boolean trash = currentMode == 1;
        int anchor = trash ? R.id.actionbar_delete : 0;
        int align = trash ? 0 : RelativeLayout.TRUE;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) searchBar.getLayoutParams();
        params.addRule(RelativeLayout.LEFT_OF, anchor);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, align);
        // On API 17 and above the start and end rules are set too, so right-to-left layouts match.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.START_OF, anchor);
            params.addRule(RelativeLayout.ALIGN_PARENT_END, align);
        }
        // Leaving trash while on the list hides the delete button, since among the list modes only
        // trash shows it.
        if (!trash && previousMode == 1 && currentFragmentType == NOTE_LIST)
            hideView(deleteButton);
        searchBar.setLayoutParams(params);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Action bar buttons and different click actions
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View view) {
        // Routes the action bar clicks. The save and delete actions depend on which fragment is
        // current, and search actions need a list fragment.
        switch (view.getId()) {
            case R.id.actionbar_mainBtn:
                // In settings the main button acts as back; elsewhere it hides the keyboard and
                // toggles the side menu.
                if (settingsFragment != null) {
                    navigator.navigateBack();
                } else {
                    UiUtils.hideKeyboard(this);
                    sideMenu.toggle();
                }
                return;
            case R.id.actionbar_save:
                // When hideAppFlag is set in the editor, save sends the app to the background
                // instead of popping back to the list.
                if (editFragment != null && hideAppFlag) {
                    exitToBackground();
                } else {
                    // trigger save
                    UiUtils.hideKeyboard(this);
                    // When AppPrefs.consumeIntro(this, 2) is true, tip 2 shows first and
                    // navigateBack waits in r_pending until the tip ends.
                    if(AppPrefs.consumeIntro(this, 2))
                        showIntro(2, new Runnable() {
                            @Override public void run() {
                                navigator.navigateBack();
                            }
                        });
                    else navigator.navigateBack();
                }
                return;
            case R.id.actionbar_delete:
                boolean animate = true;
                if (listFragment != null) {
                    listFragment.confirmDelete();
                } else if (editFragment != null) {
                    // In the editor the button animates only in trash mode, before the editor's
                    // own delete handling runs.
                    animate = currentMode == 1;
                    UiUtils.hideKeyboard(this);
                    editFragment.onDeleteClick();
                } else if (viewFragment != null) {
                    viewFragment.confirmRemoveReminder();
                }
                if (animate) deleteButton.startAnimation(buttonAnimation);
                return;
            case R.id.actionbar_restore:
                if (listFragment != null) {
                    listFragment.confirmRestore();
                } else if (editFragment != null) {
                    editFragment.confirmRestore();
                }
                restoreButton.startAnimation(buttonAnimation);
                return;
            case R.id.actionbar_search_btn:
                if(listFragment != null) {
                    if(listFragment.isSearchHidden() && AppPrefs.consumeIntro(this, 3))
                        showIntro(3, new Runnable() {
                            @Override public void run() {
                                toggleSearch();
                            }
                        });
                    else toggleSearch();
                    searchButton.startAnimation(buttonAnimation);
                }
                return;
            case R.id.actionbar_search_save_query:
                // Saving needs a non-empty query. With no saved queries yet it saves at once;
                // otherwise a dialog offers adding a new query or replacing an existing one.
                if (searchQuery.isEmpty()) {
                    UiUtils.showTopToast(this, R.string.toast_query_nothing_to_save);
                    return;
                }
                final NoteDatabase database = notesDb();
                final List<SavedQueryItem> savedQueries = database.getSearchQueries();
                if (savedQueries.isEmpty()) {
                    // After the first saved query is stored, the menu opens so the new entry can
                    // be seen.
                    if (saveCurrentQuery()) {
                        UiUtils.hideKeyboard(this);
                        sideMenu.toggle();
                    }
                    return;
                }
                CharSequence[] items = getResources().getTextArray(R.array.actions_save_search);
                new AlertDialog.Builder(this).setTitle(R.string.dialog_query_title_save)
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case 0: //Add new query
                                        saveCurrentQuery();
                                        break;
                                    case 1: //Replace instead of add
                                        CharSequence[] queriesText = new CharSequence[savedQueries.size()];
                                        for (int k = 0; k < queriesText.length; k++) {
                                            queriesText[k] = savedQueries.get(k).getQuery();
                                        }
                                        new AlertDialog.Builder(ActivityMain.this)
                                                .setTitle(R.string.dialog_query_title_replace)
                                                .setItems(queriesText, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int which) {
                                                        // Replacing keeps the chosen entry's id and
                                                        // overwrites its text with the current query.
                                                        database.updateSearchQuery(savedQueries.get(which).getId(), searchQuery);
                                                        refreshAfterSave();
                                                    }
                                                }).setNegativeButton(R.string.dlg_cancel, null).show();
                                        break;
                                }
                            }
                        }).setNegativeButton(R.string.dlg_cancel, null).show();
                return;
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // A hint id shows a short toast at the top. A help id or help text opens a dialog instead.
        // The method returns true on every path, so a long press is never also treated as a click.
        int hintStringId = -1, helpStringId = -1;
        String helpText = null;
        switch (view.getId()) {
            case R.id.actionbar_save:
                helpText = getString(R.string.h_save_button_title) + getString(R.string.h_save_button);
                break;
            case R.id.actionbar_delete:
                if (listFragment != null) {
                    // The delete help depends on the context: trash with items selected, the whole
                    // trash, normal lists, the brief view's remove hint, or the editor in or out
                    // of trash.
                    if (currentMode == 1) {
                        if (listFragment.hasSelection())
                            helpStringId = R.string.help_c_del_notes_trash;
                        else helpStringId = R.string.help_c_del_notes_trash_full;
                    } else helpStringId = R.string.help_c_del_notes;
                } else if (viewFragment != null) {
                    hintStringId = R.string.btn_hint_b_remove;
                } else if (editFragment != null) {
                    if (currentMode == 1) {
                        helpStringId = R.string.help_c_del_note_trash;
                    } else helpStringId = R.string.help_c_del_note;
                }
                break;
            case R.id.actionbar_restore:
                hintStringId = R.string.btn_hint_restore;
                break;
            case R.id.actionbar_search_btn:
                helpText = getString(R.string.h_search_title) + getString(R.string.h_search);
                break;
            case R.id.actionbar_search_save_query:
                helpText = getString(R.string.h_saved_searches_title) + getString(R.string.h_saved_searches);
                break;
        }
        if (hintStringId != -1) {
            Toast toast = Toast.makeText(this, hintStringId, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP, 0, 0);
            toast.show();
        } else {
            if (helpStringId != -1) {
                new DialogBuilder(this).setTitle(R.string.help_c_title)
                        .setMessageHtml(Html.fromHtml(getString(helpStringId)), false)
                        .setPositiveButton(R.string.dlg_ok, null).show();
            }
            if (helpText != null) {
                new DialogBuilder(this).setTitle(R.string.help_c_title)
                        .setMessageHtml(Html.fromHtml(helpText), false)
                        .setPositiveButton(R.string.dlg_ok, null).show();
            }
            return true;
        }
        return true;
    }

    @Override
    public void onMenuStateChanged(int state) {
        // The keyboard is hidden on every menu state change; opening the right menu also refreshes
        // the subscription item.
        UiUtils.hideKeyboard(this);
        if (state == DSideMenu.RIGHT_OPEN)
            refreshSubscriptionUi();
    }

    /**
     * Hides the subscriptions item while isProUnlocked is true; otherwise it shows the remaining
     * free hours. For example, 12 shows "> 12", 0 shows "< 1" and -1 shows "0". Visibility changes
     * only when the state differs from subscriptionsHidden, and the text only when the value
     * differs from lastRetime.
     */
    private void refreshSubscriptionUi() {
        boolean subsHidden = isProUnlocked();
        if (subsHidden != subscriptionsHidden) {
            subscriptionsHidden = subsHidden;
            int visibility = subsHidden ? View.GONE : View.VISIBLE;
            subscriptionsItem.setVisibility(visibility);
            subscriptionsSeparator.setVisibility(visibility);
        }
        if (!subsHidden) {
            long retimeValue = proStatus.getRemainingHours();
            if (retimeValue != lastRetime) {
                lastRetime = retimeValue;
                TextView retime = (TextView) findViewById(R.id.retime);
                if (retime != null) retime.setText(retimeValue > 0 ? "> " + retimeValue
                        : retimeValue < 0 ? "0" : "< 1");
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    private void setMode(int mode) {
        // previousMode lets layoutActionBar detect a switch out of trash mode.
        previousMode = currentMode;
        currentMode = mode;
    }

    public int getCurrentMode() {
        return currentMode;
    }

    /**
     * The current mode's item gets the menu item background; the other three get the plain one.
     */
    private void updateMenuHighlight() {
        allItem.setBackgroundResource(currentMode == 0 ? R.drawable.dside_menu_item_bg :
                R.drawable.list_item_search_back_start);
        remindersItem.setBackgroundResource(currentMode == 3 ? R.drawable.dside_menu_item_bg :
                R.drawable.list_item_search_back_start);
        notesItem.setBackgroundResource(currentMode == 2 ? R.drawable.dside_menu_item_bg :
                R.drawable.list_item_search_back_start);
        trashItem.setBackgroundResource(currentMode == 1 ?
                R.drawable.dside_menu_item_bg : R.drawable.list_item_search_back_start);
    }

    ///////////////////////////////////////////////////////////////////////////

    /**
     * Updates the search bar layout and the side menu highlight for the current mode.
     */
    private void updateActionBarLayout() {
        layoutActionBar();
        updateMenuHighlight();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Navigation drawer
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // While an intro shows, touches go straight to the normal view hierarchy. With the menu
        // open, a touch that the list's search or the editor's tag area does not claim goes to the
        // menu's own handler after its current gesture is cancelled; with other fragments touches
        // are never handed over there. Otherwise the menu dispatcher gets the event, and once the
        // menu is dragging the list's touch is ended.
        boolean handled;
        if (i_intro != null) handled = super.dispatchTouchEvent(event);
        else {
            if (sideMenu.isOpen()) {
                // Touches not taken by the fragment go to the open menu
                boolean passToMenu;
                if (listFragment != null)
                    passToMenu = !listFragment.onSearchTouch(event);
                else if (editFragment != null)
                    passToMenu = !editFragment.isTouchOutsideTags(event);
                else passToMenu = false;
                if (passToMenu) {
                    sideMenu.cancelTouch();
                    return sideMenu.handleTouch(event);
                }
            }
            handled = sideMenu.dispatchTouchEvent(event);
            if (sideMenu.isDragging() && listFragment != null)
                listFragment.endListTouch();
        }
        return handled;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Note list and navigation
    ///////////////////////////////////////////////////////////////////////////

    private Bundle buildStateBundle() {
        // Bundle for a list entry: "code" is the mode and "str" the query, passed to
        // NoteListFragment.newInstance through onPush.
        Bundle bundle = new Bundle();
        bundle.putInt("code", currentMode);
        bundle.putString("str", searchQuery);
        return bundle;
    }

    private void showNoteList() {
        navigator.push(NOTE_LIST, buildStateBundle());
    }

    private void showNoteView(long noteId) {
        Bundle bundle = new Bundle();
        bundle.putLong("id", noteId);
        navigator.push(NOTE_VIEW, bundle);
    }

    private void showSettingsFragment() {
        navigator.push(SETTINGS, null);
    }

    /**
     * The "nc", "ns" and "animate" keys are read back in onPush for NEW_NOTE.
     */
    private void openNewNote(String contents, boolean selectContent, boolean animated) {
        Bundle args = new Bundle();
        args.putString("nc", contents);
        args.putBoolean("ns", selectContent);
        args.putBoolean("animate", animated);
        navigator.push(NEW_NOTE, args);
    }

    private void openNoteEdit(long noteId, boolean animated) {
        // Pops to the list first, so the editor sits directly above it; openNoteView pushes
        // NEW_NOTE with the id, which onPush turns into an editor for that note.
        navigator.popTo(NOTE_LIST);
        openNoteView(noteId, animated);
    }

    private void openNoteView(long noteId, boolean animated) {
        Bundle args = new Bundle();
        args.putLong("id", noteId);
        args.putBoolean("animate", animated);
        navigator.push(NEW_NOTE, args);
    }

    @Override
    public void onStackEmpty() {
        // The navigator has nothing left to show, so the list for the current mode becomes the
        // root.
        showNoteList();
    }

    @Override
    public void onNoteCreated(long newId) {
        // The new id replaces the NEW_NOTE entry's bundle, so if that entry is shown again onPush
        // opens the saved note instead of a blank editor.
        Bundle state = new Bundle();
        state.putLong("id", newId);
        navigator.setBundle(state, NEW_NOTE);
    }

    @Override
    public void onScrollStateSaved(Point scrollState) {
        // Merged into the list entry, so returning to the list restores both the scroll position
        // and the query.
        Bundle bundle = new Bundle();
        bundle.putIntArray("ScrollState", scrollState.toArray());
        bundle.putString("str", searchQuery);
        navigator.mergeBundle(bundle, NOTE_LIST);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Handlers for the fragment navigator
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onPush(int type, Bundle state) {
        // Prepare an empty state if none was provided
        Bundle bundle = state == null ? new Bundle() : state;
        // Entries pushed without an id read -1, which for NEW_NOTE selects a blank editor.
        long noteId = bundle.getLong("id", -1);
        if(settingsFragment != null)
            adsController.onDelayElapsed(8);
        switch (type) {
            case NEW_NOTE:
                // Animation defaults to true when the bundle does not say otherwise.
                boolean animate = bundle.getBoolean("animate", true);
                Fragment fragment;
                // Check if a specific note was requested
                if (noteId > -1) {
                    fragment = NoteEditFragment.createForNote(noteId);
                    navigator.showFragment(fragment, animate);
                } else {
                    final String contents = bundle.getString("nc", null);
                    final boolean select = bundle.getBoolean("ns", true);
                    fragment = NoteEditFragment.createForText(contents, select);
                    navigator.showFragment(fragment, animate);
                }
                break;
            case NOTE_LIST:
                // On the way back to the list from an editor, the draft state goes to the ad
                // manager and the note is saved first, so the new list reads the edited note.
                if (editFragment != null) {
                    adsController.onDelayElapsed(editFragment.getDraftState());
                    // The list reads the notes before the leaving editor's onPause runs
                    editFragment.saveOnPause();
                }
                // Need to change the action bar layout every time
                updateActionBarLayout();
                navigator.show(NoteListFragment.newInstance(bundle));
                break;
            case NOTE_VIEW:
                // Whether to animate the fragment change
                boolean animated = !fromIntentFlag;
                navigator.showFragment(BriefFragment.newInstance(noteId), animated);
                break;
            case SETTINGS:
                navigator.show(new SettingsFragment());
                break;
        }
    }

    @Override
    public void onFragmentShown(Fragment newFragment) {
        // setCurrentFragment must run first, because updateFragmentTransition branches on the
        // fragment fields it sets.
        setCurrentFragment(newFragment);
        updateFragmentTransition();
    }

    /**
     * Also used on restore with whatever fragment the container holds. A fragment of another class
     * leaves all four fields null and currentFragmentType unchanged.
     */
    private void setCurrentFragment(Fragment fragment) {
        previousFragment = currentFragment;
        currentFragment = fragment;
        listFragment = null;
        editFragment = null;
        viewFragment = null;
        settingsFragment = null;
        previousFragmentType = currentFragmentType;
        if (fragment instanceof NoteListFragment) {
            listFragment = (NoteListFragment) fragment;
            currentFragmentType = NOTE_LIST;
        } else if (fragment instanceof NoteEditFragment) {
            editFragment = (NoteEditFragment) fragment;
            currentFragmentType = NEW_NOTE;
        } else if (fragment instanceof BriefFragment) {
            viewFragment = (BriefFragment) fragment;
            currentFragmentType = NOTE_VIEW;
        } else if (fragment instanceof SettingsFragment) {
            settingsFragment = (SettingsFragment) fragment;
            currentFragmentType = SETTINGS;
        }
    }

    /**
     * Sets the action bar for the fragment just shown. With restoredFlag false, as on the first
     * fragment after a launch or intent, views snap to their final state; with it true they
     * animate through the fade lists. Both flags end true, so later navigations animate.
     */
    private void updateFragmentTransition() {
        if (listFragment != null) {
            if(!restoredFlag) {
                showViews(mainButton, searchBar);
                hideViews(saveButton, undoRedoLayout, restoreButton);
                // The list shows delete only in trash mode when archived notes exist.
                setViewShown(deleteButton, currentMode == 1 && notesDb().countArchived() > 0);
            } else {
                // The main button and search bar are hidden and then force-queued, so they always
                // slide in from above, even if they were visible.
                hideViews(mainButton, searchBar);
                prepareFadeAnimator();
                queueFade(deleteButton, currentMode == 1 && notesDb().countArchived() > 0 ? fadeInViews : fadeOutViews);
                queueFade(saveButton, fadeOutViews);
                queueFade(restoreButton, fadeOutViews);
                queueFadeForced(mainButton, fadeInViews, true);
                queueFadeForced(searchBar, fadeInViews, true);
                // Hide the undo/redo buttons when
                // returning from another fragment
                if(!(previousFragment instanceof NoteListFragment))
                    queueFade(undoRedoLayout, fadeOutViews);
                fadeAnimator.start();
            }
        } else if (editFragment != null) {
            if(!restoredFlag) {
                hideViews(mainButton, restoreButton, searchBar);
                showViews(saveButton, undoRedoLayout);
                // Delete shows for an existing or already sent note; a blank new note has nothing
                // to delete.
                setViewShown(deleteButton, editFragment.isEditingExisting() || editFragment.isEditingOrSent());
            } else {
                prepareFadeAnimator();
                queueFade(mainButton, fadeOutDelayedViews);
                queueFade(saveButton, fadeInDelayedViews);
                queueFade(undoRedoLayout, fadeInDelayedViews);
                queueFade(searchBar, fadeOutDelayedViews);
                queueFade(deleteButton, editFragment.isEditingOrSent() ? fadeInDelayedViews : fadeOutViews);
                // Restore appears in the editor only in trash mode.
                if(currentMode == 1) queueFade(restoreButton, fadeInDelayedViews);
                fadeAnimator.start();
            }
        } else if (viewFragment != null) {
            if(!restoredFlag) {
                onTitleChanged(-1, getString(R.string.app_name));
                hideViews(saveButton, undoRedoLayout, restoreButton, searchBar);
                setViewShown(mainButton, true);
                setViewShown(deleteButton, true);
            } else {
                onTitleChanged(-1, getString(R.string.app_name));
                prepareFadeAnimator();
                queueFade(mainButton, fadeInViews);
                queueFade(searchBar, fadeOutDelayedViews);
                queueFade(saveButton, fadeOutViews);
                queueFade(undoRedoLayout, fadeOutViews);
                queueFade(deleteButton, fadeInDelayedViews);
                fadeAnimator.start();
            }
        } else if (settingsFragment != null) {
            // Settings always animate the main button in, whatever restoredFlag is.
            onTitleChanged(-1, getString(R.string.main_menu_settings));
            hideViews(saveButton, undoRedoLayout, restoreButton, searchBar, deleteButton);
            prepareFadeAnimator();
            queueFade(mainButton, fadeInViews);
            fadeAnimator.start();
        }
        fragmentsReady = true;
        restoredFlag = true;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Callbacks from note list
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onAddNoteRequested() {
        // A note added from the list opens a blank, unselected editor with animation.
        openNewNote(null, false, true);
    }

    @Override
    public void onItemToggled(long id, boolean scheduledShown) {
        if (scheduledShown) {
            UiUtils.hideKeyboard(this);
            showNoteView(id);
        } else {
            openNoteEdit(id, true);
        }
    }

    @Override
    public void onTitleChanged(int all, String title) {
        updateListTitle(all, 0, title, false);
    }

    /**
     * The count is hidden when all is 0. With a selection it reads "selected /all", for example "2
     * /10". An empty list outside a search also takes the search bar out of pending fade-ins and
     * hides it, while a search with no results keeps its bar.
     */
    private void updateListTitle(int all, int selected, String title, boolean hasSelection) {
        listAmountText.setVisibility(all > 0 ? View.VISIBLE : View.GONE);
        listAmountText.setText(hasSelection ? selected + " /" + all : String.valueOf(all));
        listTitleText.setText(title);
        if(all < 1 && !searchState.isExcludeMode() && listFragment != null) {
            fadeInViews.remove(searchBar);
            hideView(searchBar);
        }
    }

    @Override
    public void onSelectionChanged(int all, int selected, String title) {
        prepareFadeAnimator();
        final boolean hasSelection = selected > 0;
        final List<View> hideList = hasSelection ? fadeInDelayedViews : fadeOutViews;
        queueFade(restoreButton, currentMode == 1 ? hideList : fadeOutViews);
        queueFade(deleteButton, currentMode == 1 && all != 0 ? fadeInDelayedViews : hideList);
        queueFade(mainButton, fadeInViews);
        // The search bar is only shown if no selection and the list has items
        queueFade(searchBar, hasSelection || all < 1 && !searchState.isExcludeMode() ? fadeOutDelayedViews : fadeInViews);
        fadeAnimator.start();
        updateListTitle(all, selected, title, hasSelection);
    }

    @Override
    public void onQueryChanged(String newQuery) {
        // The query is kept in the static field that onStop saves and that bundles for list
        // entries copy.
        searchQuery = newQuery;
        updateSearchSaveButton();
    }

    private void updateSearchSaveButton() {
        // The save button shows only for a non-empty query that is not saved yet.
        showSaveQueryButton(!searchQuery.isEmpty() && !savedSearchAdapter.containsQuery(searchQuery));
    }

    ///////////////////////////////////////////////////////////////////////////
    // Callbacks from note edit/view fragments
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Note edit/view callbacks
     */
    @Override
    public void onNoteDeleted(long noteId) {
        // An id of -1 acts only when hideAppFlag is set, sending the app back; any other id pops
        // back to the previous entry.
        if (noteId == -1) {
            if (hideAppFlag)
                exitToBackground();
        } else navigator.navigateBack();
    }

    @Override
    public void onNoteRestored() {
        // Only the restore button fades; the other bar buttons stay as they are.
        prepareFadeAnimator();
        queueFade(restoreButton, fadeOutViews);
        fadeAnimator.start();
    }

    @Override
    public void onDone(long noteId) {
        // Finishing in a note opened from outside returns to the calling app instead of the list.
        if (hideAppFlag) exitToBackground();
        else navigator.navigateBack();
    }

    @Override
    public void onEdit(long noteId) {
        // Editing from a brief view opened by an intent clears the stack first, and both flags are
        // cleared so the editor behaves like normal in-app navigation.
        if (fromIntentFlag) navigator.clearStack(false);
        fromIntentFlag = hideAppFlag = false;
        openNoteEdit(noteId, true);
    }

    /**
     * Hides the app and returns to whence it came
     */
    private void exitToBackground() {
        // The task moves back with the activity kept; the stack pop is deferred to the following
        // onPause through pendingBackground.
        moveTaskToBack(true);
        pendingBackground = true;
        hideAppFlag = false;
    }

    private void resumeFromBackground() {
        // Runs from onPause; the title is blanked and the main and delete buttons hidden while the
        // app is in the background.
        if (pendingBackground) {
            pendingBackground = false;
            navigator.popAndShow();
            listTitleText.setText("");
            hideViews(mainButton, deleteButton);
        }
    }

    /**
     * Handed to the editor fragment.
     */
    public View[] getUndoRedoButtons() {
        return undoRedoButtons;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Animation
    ///////////////////////////////////////////////////////////////////////////

    private void setViewShown(View view, boolean shown) {
        // A hidden view is parked one height above its place, matching where a fadeInViews
        // animation starts from.
        view.setTranslationY(shown ? 0 : getViewHeight(view) * -1);
        view.setAlpha(shown ? 1 : 0);
        view.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    private void showView(View view) {
        setViewShown(view, true);
    }

    private void hideView(View view) {
        setViewShown(view, false);
    }

    private void showViews(View... views) {
        for (View v : views) showView(v);
    }

    private void hideViews(View... views) {
        for (View v : views) hideView(v);
    }

    private void applyFadeProgress(float lerp) {
        // Example: with lerp 0.25 and a view 40 px high, a fade-in view has alpha 0.25 and
        // translationY -30, and a fade-out view has alpha 0.75 and translationY 10.
        float lerpInv = 1 - lerp;
        // Interpolate the translation and opacity
        for (View v : fadeInViews) {
            v.setAlpha(lerp);
            v.setTranslationY(-v.getHeight() * lerpInv);
        }
        for (View v : fadeInDelayedViews) {
            v.setAlpha(lerp);
            v.setTranslationY(v.getHeight() * lerpInv);
        }
        for (View v : fadeOutViews) {
            v.setAlpha(lerpInv);
            v.setTranslationY(v.getHeight() * lerp);
        }
        for (View v : fadeOutDelayedViews) {
            v.setAlpha(lerpInv);
            v.setTranslationY(-v.getHeight() * lerp);
        }
    }

    private void onFadeFinished() {
        // Runs on end and on cancel, so fade-out views end GONE and no view stays queued for the
        // next run.
        setDelayedViewsVisible(false);
        fadeInViews.clear();
        fadeInDelayedViews.clear();
        fadeOutViews.clear();
        fadeOutDelayedViews.clear();
    }

    private void setDelayedViewsVisible(boolean visible) {
        // Fade-in views are made VISIBLE at start and fade-out views GONE at end, so views take no
        // layout space while hidden and are already visible while fading in.
        if (visible) {
            for (View v : fadeInViews)
                v.setVisibility(View.VISIBLE);
            for (View v : fadeInDelayedViews)
                v.setVisibility(View.VISIBLE);
        } else {
            for (View v : fadeOutViews)
                v.setVisibility(View.GONE);
            for (View v : fadeOutDelayedViews)
                v.setVisibility(View.GONE);
        }
    }

    private void prepareFadeAnimator() {
        // The duration is the platform's short animation time, after a 150 ms delay. If an
        // animation is running it is cancelled instead; partly faded views keep their in-between
        // alpha, and queueFade's thresholds then decide again.
        if (fadeAnimator == null) {
            fadeAnimator = ValueAnimator.ofFloat(0, 1);
            fadeAnimator.setDuration(getResources().getInteger(
                    android.R.integer.config_shortAnimTime));
            fadeAnimator.addUpdateListener(animatorUpdateListener);
            fadeAnimator.addListener(animatorEndListener);
            fadeAnimator.setStartDelay(150);
        } else {
            fadeAnimator.cancel();
        }
    }

    private int getViewHeight(View v) {
        // Return a large number if the height hasn't been laid out yet
        if (fallbackHeightPx == -1)
            fallbackHeightPx = (int) (getResources().getDisplayMetrics().density * 1241 + .5f);
        // Unmeasured views use 1241 dp rounded to pixels, for example 2482 px at density 2, which
        // is far enough to move the view out of sight.
        return v.getHeight() != 0 ? v.getHeight() : fallbackHeightPx;
    }

    /**
     * Unforced queueing lets queueFadeForced skip views that are already in their final state.
     */
    private void queueFade(View v, List<View> container) {
        queueFadeForced(v, container, false);
    }

    private void queueFadeForced(View v, List<View> container, boolean force) {
        // Views with alpha above 0.9 are not queued to fade in, and views below 0.1 are not queued
        // to fade out. Views in between are always queued, and force bypasses both checks.
        if (!force) {
            // Shown views don't need fading in
            if (v.getAlpha() > .9f) {
                if (container == fadeInViews
                        || container == fadeInDelayedViews)
                    return;
            } else if (v.getAlpha() < .1f) {
                if (container == fadeOutViews
                        || container == fadeOutDelayedViews) {
                    // Hidden views are moved out without animating
                    v.setTranslationY((container == fadeOutViews ? 1 : -1) * getViewHeight(v));
                    v.setAlpha(0);
                    return;
                }
            }
        }
        container.add(v);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Back/menu keys
    ///////////////////////////////////////////////////////////////////////////

    private boolean handleBackPress(KeyEvent event) {
        // With double-tap exit on, the first press, or any press more than 750 ms after the
        // previous one, only shows the toast. For example, presses at 1000 and 1500 ms are 500 ms
        // apart, so the second one moves the task back. Without the preference every call moves
        // the task back. The method returns true on every path.
        if (AppPrefs.isExitDoubleTap(this)) {
            long backPressTime = event.getEventTime();
            long msToLastBack = backPressTime - lastBackPressTime;
            lastBackPressTime = backPressTime;
            if (msToLastBack > 750) { // 750ms window
                // Display the toast
                if (exitToast == null)
                    exitToast = Toast.makeText(this,
                            R.string.toast_double_tap_exit, Toast.LENGTH_SHORT);
                exitToast.show();
                return true;
            }
        }
        moveTaskToBack(true);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key is ignored during an intro or a menu animation, and is consumed either way.
        switch (keyCode) {
            // Open the menu using the hardware key
            case KeyEvent.KEYCODE_MENU:
                if (i_intro == null && !sideMenu.isAnimating()) {
                    UiUtils.hideKeyboard(this);
                    sideMenu.toggle();
                }
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled in this order: advance an intro; swallow it during a menu animation;
        // leave it to a list with checked items; close an open search; send a note opened from
        // outside to the background; pop the navigator; and at the root, handleBackPress.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (closeIntro()) return true;
                if (!sideMenu.isAnimating()) {
                    Fragment frag = fragmentManager.findFragmentById(R.id.fContainer);
                    // The list with checked items handles back by itself
                    if (!(frag instanceof NoteListFragment
                            && !((NoteListFragment) frag).isNoneChecked())) {
                        if (!closeSearchIfOpen()) return true;
                        else if (hideAppFlag
                                && (viewFragment != null
                                || editFragment != null)) {
                            exitToBackground();
                            return true;
                        } else if (!navigator.navigateBack()) {
                            if (handleBackPress(event))
                                return true;
                        } else return true;
                    } else return true;
                } else return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Billing and ads
    ///////////////////////////////////////////////////////////////////////////

    private boolean hasBillingSupport() {
        // True only for a client that exists and has finished setup.
        return billingClient != null && billingReady;
    }

    @Override
    public void onBillingUpdate() {
        // Called by BillingReceiver on a purchases-updated broadcast; it queries the inventory
        // again under the same not-connected condition as the purchase listener.
        if (!hasBillingSupport()) return;
        if (!billingClient.isConnected())
            billingClient.queryInventory(purchaseCallback);
    }

    private void onResumeHook() {
    }

    /**
     * Saves with false and clears proPending, so codes set by an inventory result but not
     * confirmed by a purchase are saved as not bought.
     */
    private void revertPendingPurchase() {
        if(proPending) {
            proStatus.save(false);
            proPending = false;
        }
    }

    private void releaseBilling() {
        // dispose runs only for a client that finished setup; the receiver exists only if setup
        // succeeded.
        destroyed = true;
        if(purchaseReceiver != null)
            unregisterReceiver(purchaseReceiver);
        if (billingClient != null) {
            if (billingReady)
                billingClient.dispose();
            billingClient = null;
        }
    }

    private void initBilling() {
        // Setup starts only when the installed-package check finds nothing; otherwise that check
        // has already enabled ads and reset the codes.
        proStatus = LicenseManager.getInstance(this);
        if (!handleBillingFailure(false))
            startBillingSetup();
    }

    private void startBillingSetup() {
        // Setup is asynchronous. A failure drops the client and enables ads. Success marks
        // billingReady, runs the installed-package check again, registers the receiver for
        // purchases-updated broadcasts and queries the inventory.
        billingClient = new BillingClient(this, StringCodec.getSecret());
        billingClient.setDebugLogging(false);
        // Start setup. This is asynchronous and the specified listener will be called once setup completes.
        billingClient.startSetup(
                new BillingClient.SetupListener() {
                    @Override
                    public void onSetupFinished(BillingResult result) {
                        // The null check covers a releaseBilling that ran before setup finished.
                        if (billingClient == null || !result.isSuccess()) {
                            billingClient = null;
                            adsController.setEnabled(true);
                            return;
                        }
                        billingReady = true;
                        if (handleBillingFailure(false)) return;

                        purchaseReceiver = new BillingReceiver(ActivityMain.this);
                        registerReceiver(purchaseReceiver,
                                new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED"));
                        // IAB is fully set up for premium check
                        billingClient.queryInventory(purchaseCallback);
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing client gets the first chance at every result; only results it does not take
        // reach super. Without billing support, ads are enabled.
        boolean s = true;
        if(hasBillingSupport()) {
            if (billingClient.handleActivityResult(requestCode, resultCode, data)) s = false;
        } else if(adsController != null) adsController.setEnabled(true);
        if(s) super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A purchase counts as valid only when its signature string equals the decoded form of its
     * encoded SKU.
     */
    boolean isValidPurchase(PurchaseInfo info) {
        return info.getSignature().equals(
                StringCodec.decodeText(info.getEncodedSku())
        );
    }

    private void showProDialog() {
        showProDialogFor(this, -1);
    }

    /**
     * If CODE_EXTRA is active, the installed-package check runs and the dialog is not shown
     * without a network. Without billing support the continue button is hidden and an explanation
     * shown. The remaining free hours pick the text: below 0 the base message; 0 or more adds a
     * free-hours line, for example 0 shows "< 1". Above 35 hours the reward text and button are
     * hidden.
     */
    private void showProDialogFor(final Context context, final int msgId) {
        final boolean free = proStatus.hasActiveCode(LicenseManager.CODE_EXTRA);
        if (free) {
            handleBillingFailure(false);
            if (!UiUtils.checkNetwork(this)) return;
        }

        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.dialog_pro, null);

        final AlertDialog dialog = new AlertDialog.Builder(context).setView(layout).create();
        final boolean supported = hasBillingSupport(); final long retime = proStatus.getRemainingHours();
        Button
                cancel = (Button) layout.findViewById(R.id.bCancel),
                show = (Button) layout.findViewById(R.id.bContinue);

        if (!supported) {
            show.setVisibility(View.GONE);
            TextView n = (TextView) layout.findViewById(R.id.tvNeedSub_unsp);
            n.setText(Html.fromHtml(getString(R.string.subs_not_supported)));
            n.setVisibility(View.VISIBLE);
            cancel.setText(R.string.dlg_close);
        }

        // Continue keeps the dialog open when startPurchaseFlow returns true; cancel always closes
        // it.
        final View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getId() == R.id.bContinue) {
                    if (!supported) {
                        UiUtils.showLongToast(ActivityMain.this, R.string.blg_not_support);
                        return;
                    } else if (startPurchaseFlow()) return;
                }
                dialog.dismiss();
            }
        };

        show.setOnClickListener(l);
        cancel.setOnClickListener(l);

        TextView main = (TextView) layout.findViewById(R.id.tvNeedSub_rew);
        main.setText(Html.fromHtml(getString(retime < 0 ?
                R.string.subs_need_rew : R.string.subs_need_rew_more)));
        if (retime > -1) {
            TextView n = (TextView) layout.findViewById(R.id.tvNeedSub_rewf);
            n.setText(Html.fromHtml(getString(R.string.subs_need_rewfree,
                    retime > 0 ? "&gt;&nbsp;" + retime : "&lt;&nbsp;1")));
            n.setVisibility(View.VISIBLE);
        }

        final Button b_rew = (Button) layout.findViewById(R.id.b_showRew);
        if(retime > 35) {
            main.setVisibility(View.GONE);
            b_rew.setVisibility(View.GONE);
        }
        // The reward button needs a network. When adsController.isBannerReady(), it calls
        // destroyAds and closes the dialog; otherwise a toast reports that the video isn't loaded.
        b_rew.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (!UiUtils.checkNetwork(ActivityMain.this)) return;
                if(v.getId() == R.id.b_showRew) {
                    //Check if the ad is ready or not
                    if(adsController.isBannerReady()) {
                        adsController.destroyAds();
                        dialog.dismiss();
                    } else UiUtils.showLongToast(ActivityMain.this, R.string.subs_video_not_loaded);
                }
            }
        });

        dialog.show();
    }

    /**
     * Starts the purchase; returns true if the dialog should stay open
     */
    private boolean startPurchaseFlow() {
        // Returns false, closing the dialog, when the package check matches or after the flow is
        // started; returns true, keeping the dialog open, when there is no network or billing is
        // not supported. The flow buys C_EXTRA as "inapp", and its result comes back through
        // onActivityResult.
        if (handleBillingFailure(true)) return false;
        if (!UiUtils.checkNetwork(this)) return true;
        if(!hasBillingSupport()) {
            UiUtils.showLongToast(this, R.string.blg_not_support);
            return true;
        }

        if(!billingClient.isConnected())
            billingClient.launchPurchaseFlow(
                    this, C_EXTRA, "inapp",
                    null, 56543, mPurchaseFinishedListener, StringCodec.getDefaultSecret());
        return false;
    }

    /**
     * Whether a subscription or the premium feature is active
     */
    private boolean isProUnlocked() {
        // Either a fully active license or an active extra code counts as unlocked.
        return proStatus.isFullyActive() || proStatus.hasActiveCode(LicenseManager.CODE_EXTRA);
    }

    public void updateAdsState() {
        // Ads are on exactly when isProUnlocked is false.
        adsController.setEnabled(!isProUnlocked());
    }

    void onPremiumChecked(boolean b) {
    }

    void showSubscriptionError(String result) {
        showMessage(getString(R.string.subscription_error, result));
    }

    /**
     * The message ends with "/ 2" when isAppInstalledCheck last matched an entry, and "/ -2"
     * otherwise.
     */
    void showBillingError(int error) {
        new DialogBuilder(this).setTitle(getString(R.string.blg_error, ""))
                .setMessage(getString(R.string.blg_error, getString(error)) + "/ " +
                        (keyIndex > -1? 2 : -2))
                .show();
    }

    public void showMessage(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNegativeButton(R.string.dlg_ok, null);
        bld.create().show();
    }

    private void showProDialogAt(final int msgId) {
        showProDialogFor(this, msgId);
    }

    /**
     * Returns whether CODE_EXTRA is allowed, and opens the pro dialog when it is not.
     */
    public boolean checkProFeature(String token, int msgId) {
        boolean have = proStatus.isAllowed(LicenseManager.CODE_EXTRA);
        if (!have) showProDialogAt(msgId);
        return have;
    }

    /**
     * On a match, ads are enabled, all codes reset and proPending cleared; the reset argument only
     * decides whether the billing error dialog is shown.
     */
    private boolean handleBillingFailure(boolean reset) {
        if (isAppInstalledCheck()) {
            adsController.setEnabled(true);
            proStatus.reset();
            proPending = false;
            if(reset) showBillingError(R.string.blg_fail);
            return true;
        }
        return false;
    }

    /**
     * Decodes each entry with LicenseManager.decrypt and keySalt. It returns true as soon as one
     * names a package that PackageManager knows, either through getPackageInfo or through a launch
     * intent that resolves to an activity. keyIndex counts from 0 to the matching entry, and is -1
     * after a full pass with no match.
     */
    private boolean isAppInstalledCheck() {
        keyIndex = -1;
        System.nanoTime();
        PackageManager packageManager = getPackageManager();
        Intent _i;
        for (String packageName : new String[] {
                "KJnXArsMMwN4j3nRLulnCJijB/K4DB7UaPTAeav9kk0=",
                "R7FQ87g+nUayz+XJcH9dVLMMDmglUJO0Oue71xhp1Go=",
                "ZY0KzoNWiMnsRka4ohcuoA==",
                "tIMs+YsbfUOwJWdiu6zQdamm4HtFek2ihcBGvuJH6RfG8kGAlE7xO574KvDYH9N0YSkEUv9yUNZk0kDgxXhVHg==",
                "tIMs+YsbfUOwJWdiu6zQdamm4HtFek2ihcBGvuJH6RfG8kGAlE7xO574KvDYH9N0c1ta+oVJLMWdVUZ7ABzHVA==",
                "tIMs+YsbfUOwJWdiu6zQdamm4HtFek2ihcBGvuJH6RfG8kGAlE7xO574KvDYH9N0Dy9GQu8ehkcpXFAIyU5ggQ==",
                "jKCAu2K/vtmNh/JWrAlHtIXq32UpZ98GAsZShOIutWE=",
                "0x5qnTA1TByePl4rNocXEZE1Lgr5aLzzgdNO4VvUyMw=",
                "YHL8NV4Fz9ZBc3PtdJ0h9IZEZVpwrQoZJDresIMJk9I="
        }) {
            keyIndex++;
            packageName = LicenseManager.decrypt(packageName, keySalt);
            if (packageName == null) continue; // an undecodable name is not installed
            try {
                // getPackageInfo throws NameNotFoundException for an unknown package, so an absent
                // package falls through to the launch-intent check.
                if(packageManager.getPackageInfo(packageName, 0) != null) return true;
            } catch (PackageManager.NameNotFoundException ignored) {}
            _i = packageManager.getLaunchIntentForPackage(packageName);
            if(_i != null && packageManager.queryIntentActivities(_i,
                    PackageManager.MATCH_DEFAULT_ONLY).size() > 0)
                return true;
        }
        keyIndex = -1;
        return false;
    }

    @Override
    public void onContainerVisibility(boolean showAds) {
        // The splash view is found on first use; its click listener, which opens the pro dialog,
        // is attached the first time ads are shown.
        sideMenu.setAdsVisible(showAds);
        if(adSplashView == null)
            adSplashView = findViewById(R.id.adSplash);
        if(showAds && !adClickSet) {
            adSplashView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    showProDialog();
                }
            });
            adClickSet = true;
        }
        adSplashView.setVisibility(showAds? View.VISIBLE : View.GONE);
    }

    @Override
    public void onReward(int hours) {
        // addHours returns the new total, which the label animation shows; without window focus it
        // waits in pendingRetime until focus returns.
        long remaining = proStatus.addHours(hours);
        refreshSubscriptionUi();
        if (hasWindowFocus) animateRetime(remaining);
        else pendingRetime = remaining;
    }

    private void animateRetime(long retime) {
        // Returns silently when either view is not in the current layout; pendingRetime then stays
        // set, so the next focus gain tries again.
        final TextView retime_v = (TextView) findViewById(R.id.retime);
        final TextView retime_anim = (TextView) findViewById(R.id.retime_anim);
        if (retime_v == null || retime_anim == null) return;

        retime_anim.setText(getString(R.string.subs_plus_free_hours, retime));
        retime_anim.setVisibility(View.VISIBLE);

        AnimatorSet setAn = new AnimatorSet();
        // Over 1555 ms the "+hours" label fades out while growing to 8 times its size; at the end
        // its scale and translation are reset and it is hidden.
        setAn.playTogether(
                ObjectAnimator.ofFloat(retime_anim, "alpha", 1, .95f, .9f, .85f, .8f, .75f, .7f, .6f, .5f, 0),
                ObjectAnimator.ofFloat(retime_anim, "scaleX", 1, 8),
                ObjectAnimator.ofFloat(retime_anim, "scaleY", 1, 8));
        setAn.setDuration(1555);
        setAn.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                retime_anim.setTranslationX(0);
                retime_anim.setTranslationY(0);
                retime_anim.setScaleX(1);
                retime_anim.setScaleY(1);
                retime_anim.setVisibility(View.GONE);
            }
        });
        setAn.start();
        // Cleared once the animation has started, so later focus changes do not replay it.
        pendingRetime = 0;
    }
}

/*
 * Helpers shared by the Robolectric tests of this package. reset runs before each test: it makes
 * AsyncTask work run inline and writes fresh values into static fields of app classes by
 * reflection, since statics outlive a test within one sandbox. start and launch build ActivityMain
 * from the launcher intent. Most helpers idle the main looper after acting, so asserts see settled
 * views.
 */
package mr.dzianis.notee;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;

import mr.dzianis.notee.util.AppPrefs;
import mr.dzianis.notee.util.DisplayHelper;
import mr.dzianis.notee.util.FragmentNavigator;
import mr.dzianis.notee.util.LicenseManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the Robolectric tests: clears the app's process-wide state (one sandbox serves many
 * tests), runs AsyncTasks in place, and starts ActivityMain the way a launcher does.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static void reset() {
        // Runs each task's background work at once on the calling thread instead of a pool, so it
        // is finished when execute returns.
        ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
            @Override public void execute(Runnable command) {
                command.run();
            }
        });
        set(AppPrefs.class, "prefs", null);
        set(AppPrefs.class, "listFadeInMs", 333);
        // Field names must match the app classes exactly, or set fails the test.
        for (String flag : new String[] {"introEditFlag", "introSelectFlag", "introSelectEditFlag", "introReminderFlag"})
            set(AppPrefs.class, flag, true);
        set(LicenseManager.class, "instance", null);
        set(DisplayHelper.class, "instance", null);
        set(FragmentNavigator.class, "savedStack", null);
        set(ActivityMain.class, "searchQuery", "");
        set(ActivityMain.class, "openedFromShare", false);
        set(ServiceBackground.class, "lastAlarm", -1L);
        set(NoteEditFragment.class, "sOpensCount", 0);
    }

    /**
     * Passing null as the target writes a static field, and only fields declared on type itself
     * are found. A missing field or an access failure becomes an AssertionError.
     */
    public static void set(Class<?> type, String field, Object value) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    public static ActivityController<ActivityMain> start(Intent intent) {
        // setup runs create, start, postCreate, resume and visible, and the idle then lets posted
        // work finish.
        ActivityController<ActivityMain> controller =
                Robolectric.buildActivity(ActivityMain.class, intent).setup();
        idle();
        return controller;
    }

    public static ActivityMain launch() {
        return start(launcherIntent()).get();
    }

    /** Lets posted work and animations run. */
    public static void idle() {
        // Advances the paused main looper by two seconds and runs everything due in that span;
        // work due later stays queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    public static void click(View view) {
        view.performClick();
        idle();
    }

    public static boolean shown(View view) {
        // Returns false for null. A view counts as shown only when it and its ancestors are
        // visible and its alpha is above one half, so a fade at 0.5 or below counts as hidden.
        return view != null && view.isShown() && view.getAlpha() > 0.5f;
    }

    /** Presses the back key at the given uptime. */
    public static void back(ActivityMain activity, long time) {
        // Only the key-down is delivered, with the given time as both down and event time, so a
        // test can place two presses at chosen uptimes.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK,
                new KeyEvent(time, time, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        idle();
    }

    public static void back(ActivityMain activity) {
        back(activity, SystemClock.uptimeMillis());
    }

    /** Puts two fingers on the view and lifts them. */
    public static void twoFingerTap(View view) {
        long time = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            // Pointer ids 0 and 1 at x 20 and 60, both at y 0.
            at[i].x = 20 + 40 * i;
        }
        // 1 << 8 gives 0x100, which marks pointer index 1 in the action.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | second,
                MotionEvent.ACTION_POINTER_UP | second, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, actions[i], i == 0 || i == 3 ? 1 : 2,
                    ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        idle();
    }

    /** The local time of the date and minute; month as Calendar counts it. */
    public static long time(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // clear drops the current seconds and milliseconds, so the result is exactly the start of
        // that minute in the default time zone.
        c.clear();
        c.set(year, month, day, hour, minute);
        return c.getTimeInMillis();
    }

    /** The time cut to its whole minute, as the app rounds due times. */
    public static long minute(long time) {
        // For example, 125,400 ms gives 125,400 − 5,400 = 120,000.
        return time - time % 60000;
    }
}

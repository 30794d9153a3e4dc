// Stand-in for the support library's WakefulBroadcastReceiver (support-v4), which the served
// support-v4 r7 jar does not have. A receiver starts its service with startWakefulService, which
// keeps the CPU awake until the service calls completeWork with the same intent.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * A receiver that hands its work to a service under a partial wake lock.
 */
public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {
    private static final String EXTRA_WAKE_LOCK_ID = "android.support.content.wakelockid";
    /** The longest a wake lock is held when the service never completes its work. */
    private static final long WAKE_LOCK_TIMEOUT = 60 * 1000;

    private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<>();
    private static int nextId = 1;

    /**
     * Marks the intent with a wake lock id, starts its service and holds a partial wake lock
     * until completeWork is called with that intent. Returns the started service, or null when
     * there is none (then no lock is held).
     */
    public static ComponentName startWakefulService(Context context, Intent intent) {
        synchronized (wakeLocks) {
            // Unlike the support class, the id never wraps back to 1.
            int id = nextId++;
            intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
            ComponentName service = context.startService(intent);
            if (service == null)
                return null;
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "wake:" + service.flattenToShortString());
            wl.setReferenceCounted(false);
            wl.acquire(WAKE_LOCK_TIMEOUT);
            wakeLocks.put(id, wl);
            return service;
        }
    }

    /**
     * Releases the wake lock taken for the intent by startWakefulService. Returns false when the
     * intent was not started that way or its lock is no longer held.
     */
    public static boolean completeWork(Intent intent) {
        int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        if (id == 0)
            return false;
        synchronized (wakeLocks) {
            PowerManager.WakeLock wl = wakeLocks.get(id);
            // The support class returns true here once an id was found.
            if (wl == null)
                return false;
            wl.release();
            wakeLocks.remove(id);
            return true;
        }
    }
}

/*
 * On its broadcast, resyncs the stored time offset and forces a restart of ServiceBackground plus
 * a widget refresh. rescheduleIfUpdated compares the package's lastUpdateTime with the stored one;
 * when they differ it saves the new value and forces the same restart even if force was false.
 * ReceiverT also calls it after clock changes.
 */
package mr.dzianis.notee;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import mr.dzianis.notee.util.AppPrefs;
import mr.dzianis.notee.w.Widget;

public class ReceiverB extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        AppPrefs.syncTimeOffset(context, true);

        rescheduleIfUpdated(context, true);

    }

    public static void rescheduleIfUpdated(Context context, boolean force) {
        // If the package lookup fails, -1 is what gets compared and stored.
        long updated = -1;
        try {
            PackageInfo pkg = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            updated = pkg.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
        }

        if (!AppPrefs.isLastUpdate(context, updated)) {
            AppPrefs.setLastUpdateTime(context, updated);
            force = true;
        }

        if (force) {
            startServiceWithCode(context);
            Widget.update(context, Widget.updateMode);
        }

    }

    public static void startBackgroundService(Context context) {
        startServiceWithCode(context);
    }

    private static void startServiceWithCode(Context context) {
        // The stored last alarm is reset before the service starts with code -1, so it begins
        // without a previous alarm.
        AppPrefs.resetLastAlarm(context);
        Intent serviceIntent = new Intent(context, ServiceBackground.class);
        serviceIntent.putExtra("__code", -1);
        context.startService(serviceIntent);
    }

}

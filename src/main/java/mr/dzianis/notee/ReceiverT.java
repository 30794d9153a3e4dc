/*
 * Reacts to clock broadcasts by cancelling the last alarm, recomputing NoteDatabase schedules and
 * forcing ReceiverB's restart. The one exception is a time-set broadcast when the stored offset is
 * -60 or more.
 */
package mr.dzianis.notee;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import mr.dzianis.notee.util.AppPrefs;

public class ReceiverT extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        final String action = intent.getAction();

        boolean timeSet = false;
        if (android.content.Intent.ACTION_TIME_CHANGED.equals(action)) {
            timeSet = true;
        } else if (android.content.Intent.ACTION_DATE_CHANGED.equals(action)) {
            // ignored
        } else if (android.content.Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
            // ignored
        }


        // Every action except TIME_CHANGED goes through. For a time set, an offset of -30 skips
        // the rebuild, while -90 runs it.
        if (!timeSet || AppPrefs.getTimeOffset(context) < -60) {
            ServiceBackground.cancelAlarm(context, AppPrefs.getLastAlarm(context));
            new NoteDatabase(context).recomputeSchedules();
            ReceiverB.rescheduleIfUpdated(context, true);
        }
    }
}

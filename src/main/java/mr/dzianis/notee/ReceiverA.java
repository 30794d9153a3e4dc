/*
 * On each broadcast, records the arrival time in a public static field and starts
 * ServiceBackground with code 0 through startWakefulService, which keeps the device awake while
 * the service starts.
 */
package mr.dzianis.notee;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class ReceiverA extends WakefulBroadcastReceiver {

    /**
     * Wall-clock time of the most recent broadcast; 0 until one arrives in this process.
     */
    public static long lastTriggerTime = 0;

    @Override
    public void onReceive(Context context, Intent intent) {

        lastTriggerTime = System.currentTimeMillis();

        Intent bgIntent = new Intent(context, ServiceBackground.class);
        bgIntent.putExtra("__code", 0);
        startWakefulService(context, bgIntent);

    }
}

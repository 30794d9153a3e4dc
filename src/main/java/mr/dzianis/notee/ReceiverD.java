/*
 * Starts ServiceBackground with code 7 under a wake lock for every broadcast it receives, without
 * reading the incoming intent.
 */
package mr.dzianis.notee;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class ReceiverD extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Intent bgIntent = new Intent(context, ServiceBackground.class);
        bgIntent.putExtra("__code", 7);
        ReceiverD.startWakefulService(context, bgIntent);
    }
}

// Stand-in for the support library's JobIntentService (support-v4 26 and later), which the served
// support-v4 r7 jar does not have. ACRA's SenderService extends it: the crash dialog hands the
// report to it with enqueueWork. Here the work is started as a service and done on a worker
// thread, one intent after another, as IntentService does.
package android.support.v4.app;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * A service that does the work it is given on a worker thread.
 */
public abstract class JobIntentService extends IntentService {

    public JobIntentService() {
        super("JobIntentService");
    }

    /**
     * Hands the work to the service class; the job id is the job scheduler's, unused here.
     */
    public static void enqueueWork(Context context, Class<?> cls, int jobId, Intent work) {
        // Unlike the support class, no wake lock is held meanwhile.
        context.startService(new Intent(work).setClass(context, cls));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        onHandleWork(intent);
    }

    protected abstract void onHandleWork(Intent intent);
}

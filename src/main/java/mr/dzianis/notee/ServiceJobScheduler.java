/*
 * Provides a backup for the exact alarm. scheduleJob replaces job 7 with one whose window opens at
 * the alarm time. When the job runs, it starts the background service only if ReceiverA has not
 * fired within the last 888 ms and the store reports overdue notes.
 */
package mr.dzianis.notee;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;


import mr.dzianis.notee.w.Widget;

public class ServiceJobScheduler extends JobService {

    public static int jobId = 7;
    private static long latencyOffset = 0;
    private static long deadlineSlack = 1000;

    @Override
    public boolean onStartJob(JobParameters params) {
        // Skips the work when the alarm receiver fired just before, so the same due notes are not
        // handled twice.
        if (System.currentTimeMillis() - ReceiverA.lastTriggerTime >= 888) {
            NoteDatabase store = new NoteDatabase(this);
            if (store.hasOverdueNotes()) {
                ReceiverB.startBackgroundService(this);
                Widget.update(this, Widget.FULL_UPDATE);
            }
        }
        // Returning false means no work continues after this method.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    public static void scheduleJob(Context context, long alarmTime) {
        JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.cancel(jobId);
        JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(context.getPackageName(),
                ServiceJobScheduler.class.getName()));

        // The delay is measured from now; the deadline allows one second of slack after it.
        long delayMillis = alarmTime - System.currentTimeMillis() + latencyOffset;

        builder.setMinimumLatency(delayMillis);
        builder.setOverrideDeadline(delayMillis + deadlineSlack);
        builder.setRequiresDeviceIdle(false);

        // A persisted job stays scheduled across device restarts.
        builder.setPersisted(true);  // survives reboots

        JobInfo info = builder.build();

        // retry once if scheduling fails
        if (jobScheduler.schedule(info) <= 0) {
            if (jobScheduler.schedule(info) <= 0) {
            }
        }
    }
}

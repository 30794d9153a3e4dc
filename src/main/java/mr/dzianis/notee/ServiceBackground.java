/*
 * Runs reminder work for each intent it receives. It reads an integer code from the extras and
 * then does one of three things: dismisses a note's notification, reschedules around a note's next
 * reminder, or scans for schedules that have come due and posts notifications for them. In each
 * case it arms a single alarm for the next due time. The static lastAlarm is loaded from
 * preferences on first use in the process and saved back after every dispatch. All schedule
 * arithmetic goes through computeSchedule, which turns a schedule string into a start and end
 * time.
 */
package mr.dzianis.notee;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import mr.dzianis.notee.model.LabeledTimeSpan;
import mr.dzianis.notee.model.LongPair;
import mr.dzianis.notee.model.Settings;
import mr.dzianis.notee.model.TimeSpan;
import mr.dzianis.notee.model.TitledId;
import mr.dzianis.notee.ui.text.NoteNotification;
import mr.dzianis.notee.util.AppPrefs;
import mr.dzianis.notee.w.Widget;

public class ServiceBackground extends IntentService {

    /**
     * Created on first use by getStore and reused for the rest of this service instance's life.
     */
    private NoteDatabase store = null;
    /**
     * Time in milliseconds of the alarm currently armed, or -1 for none. Being static, it outlives
     * a single service instance; -1 also makes dispatch reload the value from preferences.
     */
    private static long lastAlarm = -1;
    private int currentCode;

    public ServiceBackground() {
        super("ServiceBackground");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A partial wake lock keeps the CPU running while dispatch does database work and arms
        // alarms; it is released before the intent is handed back to ReceiverA.completeWork.
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
        wl.acquire();
        dispatch(this, intent);
        wl.release();
        ReceiverA.completeWork(intent);
    }

    private NoteDatabase getStore() {
        return store != null ? store : (store = new NoteDatabase(this));
    }

    private void dispatch(Context context, Intent intent) {
        // Only the first dispatch in a process reads preferences; later ones use the static value.
        if (lastAlarm == -1)
            lastAlarm = AppPrefs.getLastAlarm(this);

        dispatchCode(context, intent);

        // Saved after every dispatch, including the -1 set when no alarm was armed, so a new
        // process starts from the latest alarm state.
        AppPrefs.setLastAlarm(this, lastAlarm);
    }

    private void dispatchCode(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // With no extras the code is -1, which scans for due notes like code 0 but sends no list
        // broadcast and no widget refresh.
        int code = extras != null ? extras.getInt("__code") : -1;

        currentCode = code;

        // 4: notification was swiped away; handled as a dismiss if still due
        if (code == 4) {
            long id = extras.getLong("__id", -1);
            // A swipe only counts when the note is still due; otherwise it is ignored, and the
            // widget update below is skipped too.
            if (!getStore().isDue(id))
                return;
            code = 2;
        }

        // Code 2 dismisses. Code 1 (startClosest) and code 3 (startFor, which always passes
        // closest -1) go through handleClosest, so code 3 ends in a dismissal as well.
        if (code == 2 || code == 1 || code == 3) {
            long id = extras.getLong("__id", -1);
            // A missing id reads as -1 and skips the note work, but the widget is still refreshed
            // below.
            if (id > -1) {
                if (code == 2)
                    dismissNotification(context, id);
                else
                    handleClosest(context, id, extras.getLong("__closest", -1));
            }
        } else if (code == -1 || code == 0) {
            processDue(context, code == 0);
        }

        // Code 0 asks the widget for a full refresh; every other handled code asks only for a
        // state refresh.
        if (code != -1)
            Widget.update(context, code == 0 ? Widget.FULL_UPDATE : Widget.STATE_UPDATE);
    }

    /**
     * lastAlarm is updated even when alarmTime is -1, which records that no alarm is armed.
     */
    private void setNextAlarm(Context context, long alarmTime) {
        lastAlarm = alarmTime;

        if (alarmTime != -1) {
            Intent intent = new Intent(context, ReceiverA.class);
            // The request code is the alarm time cast to int. cancelAlarm rebuilds the
            // PendingIntent with the same cast, which is how it finds the alarm again.
            PendingIntent pending = PendingIntent.getBroadcast(context, (int)alarmTime, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            setAlarm(context, alarmTime, pending);
        }
    }

    /**
     * Cancels any matching alarm first. From KitKat on it uses setExact so the alarm is not
     * batched, and from Lollipop on it also schedules a backup job for the same time.
     */
    public static void setAlarm(Context context, long alarmTime, PendingIntent pending) {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pending);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pending);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                ServiceJobScheduler.scheduleJob(context, alarmTime);
        }
        else
            am.set(AlarmManager.RTC_WAKEUP, alarmTime, pending);
    }

    private void checkDue(Context context) {
        processDue(context, false);
    }

    private void processDue(Context context, boolean updateList) {
        long currentTime = System.currentTimeMillis();
        // Truncates to the start of the minute so the time lines up with minute-aligned schedules;
        // for example 10:05:42.300 becomes 10:05:00.000.
        currentTime -= currentTime % DateUtils.MINUTE_IN_MILLIS;

        NoteDatabase store = getStore();

        List<Long> refIds = new ArrayList<>();

        // recompute the next time of every schedule that has come due
        List<LongPair> dates = new ArrayList<>();
        // For each schedule due by now, its next end is recomputed from its stored start, and its
        // id is collected in refIds.
        for (LabeledTimeSpan row: store.getScheduleUntil(currentTime)) {
            LongPair pair = new LongPair(row.id, parseScheduleAfter(row.schedule, row.start).end);
            dates.add(pair);
            refIds.add(row.id);
        }
        store.updateDelays(dates);

        // get list
        List<TitledId> currentNotes = store.getDueNotes(AppPrefs.getAlarmPrevTime(context), refIds);

        // This run's minute becomes the start of the next run's window.
        AppPrefs.setAlarmPrevTime(context, currentTime);

        if (currentNotes.size() > 0) {
            postNotifications(context, currentNotes, false);
        }

        if (updateList)
            sendListUpdateBroadcast();

        long nextAlarmTime = store.getNextDueTime();

        // A positive next due time is pulled earlier to the next day-start boundary when that
        // comes first, so the alarm also fires at the day change.
        if (nextAlarmTime > 0) {
            long dailyTime = nextDailyTime(context);
            if (dailyTime < nextAlarmTime)
                nextAlarmTime = dailyTime;
        }
        setNextAlarm(context, nextAlarmTime);
    }

    private void cancelLastAlarm(Context context) {
        cancelAlarm(context, lastAlarm);
    }

    public static void cancelAlarm(Context context, long alarmTime) {
        if (alarmTime != -1) {

            Intent intent = new Intent(context, ReceiverA.class);
            PendingIntent pending = PendingIntent.getBroadcast(context, (int)alarmTime, intent,
                    PendingIntent.FLAG_NO_CREATE);
            AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // FLAG_NO_CREATE gives null when no such alarm is armed, and cancel(null) throws.
            if (pending != null)
                am.cancel(pending);
        }
    }

    /**
     * Passing -1 makes computeSchedule work out both start and end relative to now.
     */
    public static TimeSpan parseSchedule(final String scheduleString) {
        return computeSchedule(scheduleString, -1);
    }

    /**
     * For weekly and monthly schedules the given time becomes the start. The interval branch
     * ignores it, and a single-time schedule then gets neither field set.
     */
    public static TimeSpan parseScheduleAfter(final String scheduleString, long currentTime) {
        return computeSchedule(scheduleString, currentTime);
    }

    /**
     * When Settings cannot parse the string, a fresh TimeSpan is returned unchanged. presentTime
     * is now with seconds and milliseconds zeroed. Type 1 is an interval, 2 and 3 are weekly and
     * monthly, and 0 is a single time.
     */
    private static TimeSpan computeSchedule(final String scheduleString, long currentTime)
    {
        TimeSpan result = new TimeSpan();
        Settings settings = new Settings();

        if (settings.parse(scheduleString)) {
            boolean computeStart = currentTime == -1;

            Calendar chosenTime = Calendar.getInstance();
            Calendar givenTime = Calendar.getInstance();
            givenTime.setTimeInMillis(settings.getStartTime());
            chosenTime.set(Calendar.MILLISECOND, 0);
            chosenTime.set(Calendar.SECOND, 0);
            long presentTime = chosenTime.getTimeInMillis();

            // Calendar.DATE is kept for interval type 2 and for any interval type not listed
            // below.
            int field = Calendar.DATE;

            // Interval repeat
            if (settings.getType() == 1) {
                int step = settings.getStep();

                switch (settings.getIntervalType()) {
                    case 0:
                        field = Calendar.MINUTE;
                        break;
                    case 1:
                        field = Calendar.HOUR_OF_DAY;
                        break;
                    case 3:
                        field = Calendar.WEEK_OF_MONTH;
                        break;
                    case 4:
                        field = Calendar.MONTH;
                        break;
                    case 5:
                        field = Calendar.YEAR;
                        break;
                    default: // days
                        break;
                }
                long startTime = settings.getStartTime();
                result.start = startTime;

                // When the start is still ahead, end equals start, because the first occurrence
                // has not passed yet.
                boolean overdue = startTime <= presentTime;

                chosenTime.setTimeInMillis(startTime);
                if (overdue) {
                    // For fixed-length units the code jumps straight to the last whole period,
                    // then steps forward. For example, step 2 in hours gives 7,200,000 ms; with
                    // start 08:00 and now 13:30 it lands on 12:00, and the loop moves on to 14:00.
                    // An exact hit on now is also moved one step on, because of the <= test.
                    if (field == Calendar.MINUTE || field == Calendar.HOUR_OF_DAY
                            || field == Calendar.DATE || field == Calendar.WEEK_OF_MONTH) {
                        // fixed-length periods: jump straight to the last period before now
                        long intervalMillis = step * 1000 * 60;
                        if (field == Calendar.HOUR_OF_DAY)
                            intervalMillis *= 60;
                        else if (field == Calendar.DATE)
                            intervalMillis *= 24 * 60;
                        else if (field == Calendar.WEEK_OF_MONTH)
                            intervalMillis *= 7 * 24 * 60;
                        long elapsed = presentTime - startTime;
                        chosenTime.setTimeInMillis(startTime + intervalMillis * (elapsed / intervalMillis));
                        while (chosenTime.getTimeInMillis() <= presentTime)
                            chosenTime.add(field, step);
                    }
                    else {
                        // Months and years vary in length, so each candidate is added to the
                        // original start rather than stepped. For example, Jan 31 plus 2 months
                        // gives Mar 31, whereas stepping one month at a time would drift to Feb 28
                        // and then Mar 28.
                        int count = 1;
                        long begin = chosenTime.getTimeInMillis();
                        do {
                            chosenTime.setTimeInMillis(begin);
                            chosenTime.add(field, count++ * step);
                        } while (chosenTime.getTimeInMillis() <= presentTime);
                    }
                }
                result.end = chosenTime.getTimeInMillis();
            }
            // Weekly or monthly repeat
            else if (settings.getType() == 2 || settings.getType() == 3)
            {
                boolean weekly = settings.getType() == 2;
                // The first candidate is today at the start time's hour and minute.
                int hour = givenTime.get(Calendar.HOUR_OF_DAY);
                int minute = givenTime.get(Calendar.MINUTE);
                chosenTime.set(Calendar.HOUR_OF_DAY, hour);
                chosenTime.set(Calendar.MINUTE, minute);

                long startTime = chosenTime.getTimeInMillis();
                boolean currentOk = false;

                List<Integer> daysMonth = weekly ? null : parseDays(settings.getMonthDays());
                String daysWeek = weekly ? settings.getWeekDays() : "";

                // A new schedule is handled case by case, depending on whether its start lies
                // before, at or after now.
                if (computeStart) {
                    if (settings.getStartTime() < presentTime) {
                        Calendar referenceTime = Calendar.getInstance();
                        referenceTime.setTimeInMillis(settings.getStartTime());
                        // Moves the reference forward day by day to the first matching day on or
                        // after the start date.
                        while (weekly ? !matchesWeekday(daysWeek, referenceTime) : !matchesMonthDay(daysMonth, referenceTime))
                            referenceTime.add(Calendar.DATE, 1);
                        long referenceNewTime = referenceTime.getTimeInMillis();
                        result.start = referenceNewTime;
                        // When that first match has already passed, today is usable only if it
                        // matches and its time is still ahead of now.
                        if (referenceNewTime < presentTime) {
                            currentOk = weekly ? matchesWeekday(daysWeek, chosenTime) : matchesMonthDay(daysMonth, chosenTime);
                            if (currentOk)
                                currentOk = startTime > presentTime;
                        }
                        else if (referenceNewTime == presentTime)
                            currentOk = false;
                        else {
                            currentOk = true;
                            chosenTime.setTimeInMillis(referenceNewTime);
                        }
                    }
                    else if (settings.getStartTime() == presentTime) {
                        currentOk = false;
                        if (weekly ? matchesWeekday(daysWeek, chosenTime) : matchesMonthDay(daysMonth, chosenTime))
                            result.start = presentTime; // just now
                    }
                    else {
                        // A future start is itself the candidate when its day matches.
                        chosenTime.setTimeInMillis(settings.getStartTime());
                        currentOk = weekly ? matchesWeekday(daysWeek, chosenTime) : matchesMonthDay(daysMonth, chosenTime);
                    }
                } else {
                    result.start = currentTime;
                }

                // Otherwise the code steps forward a day at a time until the weekday or month day
                // matches.
                if (!currentOk) {
                    do {
                        chosenTime.add(Calendar.DATE, 1);
                    } while (!(weekly ? matchesWeekday(daysWeek, chosenTime) : matchesMonthDay(daysMonth, chosenTime)));
                }
                result.end = chosenTime.getTimeInMillis();
            }
            // Single time
            else if (settings.getType() == 0) {
                if (computeStart) {
                    result.start = result.end = settings.getStartTime();
                }
            }

            // Only when computing from scratch, a start still at -1 falls back to the end.
            if (computeStart && result.start == -1)
                result.start = result.end;
        }

        return result;
    }

    private static boolean matchesWeekday(String daysWeek, Calendar chosenTime) {
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives a digit
        // 0-6. For example, "135" matches Monday, Wednesday and Friday.
        return daysWeek.indexOf(String.valueOf(chosenTime.get(Calendar.DAY_OF_WEEK) - 1)) >= 0;
    }

    private static boolean matchesMonthDay(List<Integer> daysMonth, Calendar chosenTime) {
        // For example, on April 30 (maxDays 30) a list containing 31 matches, and on Feb 28 in a
        // non-leap year a list containing 29, 30 or 31 matches.
        int maxDays = chosenTime.getActualMaximum(Calendar.DAY_OF_MONTH);// 28-31
        // on the last day of a short month, also match the days the month lacks
        boolean mayBeSet = (chosenTime.get(Calendar.DAY_OF_MONTH) == maxDays) && maxDays < 31 &&
                (daysMonth.indexOf(31) >= 0 ||
                maxDays < 30 && (daysMonth.indexOf(30) >= 0 || maxDays < 29 && daysMonth.indexOf(29) >= 0));
        return mayBeSet || daysMonth.indexOf(chosenTime.get(Calendar.DAY_OF_MONTH)) >= 0;
    }

    /**
     * Reads a comma-separated list of days and ranges. A range with a > b wraps around the month,
     * so "28-3" gives 28-31 and then 1-3. Entries that fail to parse are silently skipped.
     */
    private static List<Integer> parseDays(String days) {
        List<Integer> daysMonth = new ArrayList<>();
        for (String day: days.split(","))
            if (day.indexOf('-') > 0)
                try {
                    String[] dayRange = day.split("-");
                    int dayA = Integer.parseInt(dayRange[0], 10);
                    int dayB = Integer.parseInt(dayRange[1], 10);
                    if (dayA > dayB) {
                        for (int i = dayA; i <= 31; i++)
                            daysMonth.add(i);
                        dayA = 1;
                    }
                    for (int i = dayA; i <= dayB; i++)
                        daysMonth.add(i);
                } catch (Exception ex) { }
            else
                try {
                    daysMonth.add(Integer.parseInt(day, 10));
                } catch (Exception ex1) { }
        return daysMonth;
    }

    /**
     * After dismissing or rescheduling, the alarm is re-armed whenever the store's next due time
     * differs from the one armed now.
     */
    private void handleClosest(Context context, long id, long nextReminder) {
        if (nextReminder == -1)
            dismissNotification(context, id);
        else
            scheduleClosest(context, id, nextReminder);

        long dbClosest = getStore().getNextDueTime();
        if (dbClosest != lastAlarm)
            setNextAlarm(context, dbClosest);
    }

    /**
     * The cases are tried in order. A reminder already reached is shown at once. An armed alarm
     * that already lies in the past triggers a due scan. With no alarm armed, one is set for the
     * reminder. An earlier reminder replaces the armed alarm. A later reminder only clears this
     * note's notification.
     */
    private void scheduleClosest(Context context, long id, long nextReminder) {
        if (nextReminder != -1) {
            long currentTime = System.currentTimeMillis();
            currentTime -= currentTime % DateUtils.MINUTE_IN_MILLIS;
            if (nextReminder <= currentTime) { // raise notification now in current execution
                showNotifications(context, null, Collections.singletonList(id));
            } else if (lastAlarm != -1 && lastAlarm < currentTime) {
                checkDue(context);
                Widget.update(context, Widget.STATE_UPDATE);
            } else if (lastAlarm == -1) {
                setNextAlarm(context, nextReminder);
            } else {
                if (nextReminder < lastAlarm) { // set reminder sooner
                    cancelLastAlarm(context);
                    setNextAlarm(context, nextReminder);
                } else if (nextReminder != lastAlarm) {
                    dismissNotification(context, id);
                }
            }
        }
    }

    private void dismissNotification(Context context, long id) {
        cancelNotification(context, id);
        // The alarm is kept when another note is still due at it; otherwise it is cancelled and
        // recomputed from the store.
        if (!getStore().hasNoteDueAt(lastAlarm)) {
            cancelLastAlarm(context);
            checkDue(context);
        }
    }

    private static void showNotifications(Context context, NoteDatabase database, List<Long> ids) {
        showNotifications(context, database, ids, false);
    }

    /**
     * With no database passed, a new NoteDatabase is opened; that is how the static callers reach
     * note contents.
     */
    private static void showNotifications(
            Context context, NoteDatabase database, List<Long> ids, boolean lowPriority) {
        List<TitledId> notes = (database != null ? database : new NoteDatabase(context)).getNoteContents(ids);
        postNotifications(context, notes, lowPriority);
    }

    private static void postNotifications(Context context, List<TitledId> notes, boolean lowPriority) {
        if (!notes.isEmpty()) {
            // without notifications only a sound or vibration is given
            if (!AppPrefs.isNotifications(context)) {
                AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

                switch (am.getRingerMode()) {
                    case AudioManager.RINGER_MODE_VIBRATE: {
                        long[] pattern = {0, 133, 100, 133};
                        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                        v.vibrate(pattern, -1);
                    }
                    break;
                    case AudioManager.RINGER_MODE_NORMAL: {
                        try {
                            Ringtone ringtone = RingtoneManager.getRingtone(
                                    context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                ringtone.setAudioAttributes(
                                        new AudioAttributes.Builder()
                                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                                .build());
                            }
                            ringtone.play();
                        } catch (Exception ex) {
                        }
                    }
                    break;
                }
            } else {
                long now = System.currentTimeMillis();
                // The request code starts from the clock and is incremented for every
                // PendingIntent, so each note's content and delete intents stay distinct;
                // FLAG_CANCEL_CURRENT replaces any older ones.
                int requestCode = (int)now;
                NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                boolean ongoing = AppPrefs.isNotificationsOngoing(context);

                Notification.Builder builder = new Notification.Builder(context);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        builder.setColor(context.getResources().getColor(R.color.notification_back));
                }
                builder.setSmallIcon(R.mipmap.ic_icon)
                    .setWhen(now)
                    .setOngoing(ongoing);

                // The count falls to 0 only at the last note, so only that note plays the sound.
                // For example, with 3 notes it goes 2, 1, 0. With lowPriority it starts one higher
                // and never reaches 0, so notifyNow posts silently.
                int due = (lowPriority ? 1 : 0) + notes.size();

                for (TitledId note: notes) {
                    due--;
                    // Notes without a title still count down toward the sound, but get no
                    // notification.
                    if (note.title == null)
                        continue;
                    Intent intent = new Intent(context, ActivityMain.class);
                    intent.setAction("mr.dzianis.notee.ActivityMain.ActionBrief");
                    intent.putExtra("id", note.id);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent pending = PendingIntent.getActivity(context, ++requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                    String[] titleStrings = NoteNotification.splitTitle(note.title);
                    builder.setContentIntent(pending)
                            .setContentTitle(titleStrings[0])
                            .setContentText(titleStrings[1]);
                    // Only swipeable notifications get a delete intent; it comes back to this
                    // service with code 4.
                    if (!ongoing) {
                        Intent delete = new Intent(context, ServiceBackground.class);
                        delete.putExtra("__code", 4).putExtra("__id", note.id);
                        builder.setDeleteIntent(PendingIntent.getService(context, ++requestCode, delete, PendingIntent.FLAG_CANCEL_CURRENT));
                    }
                    Notification notification = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? builder.getNotification() : builder.build();
                    // only the last one of the batch plays the sound
                    if (due == 0)
                        notification.defaults = Notification.DEFAULT_SOUND;
                    // The note id cast to int is the notification id, which is the id
                    // cancelNotification uses to remove it.
                    nm.notify((int)note.id, notification);
                }
            }
        }
    }

    private void sendListUpdateBroadcast() {
        Intent intent = new Intent("com.example.notee.lf.ActionUpdateRemList");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * When the day-start hour is 0, or has already passed today, the result is the next midnight;
     * otherwise it is today at that hour. For example, with hour 6 it gives 06:00 today at 04:30,
     * and tomorrow 00:00 at 07:00.
     */
    private static long nextDailyTime(Context context) {
        Calendar calendar = Calendar.getInstance();
        int dailyHour = AppPrefs.getNewDayHour(context);

        int addDays = 0;
        if (dailyHour == 0 || calendar.get(Calendar.HOUR_OF_DAY) >= dailyHour) {
            addDays = 1;
            dailyHour = 0;
        }

        calendar.add(Calendar.DAY_OF_WEEK, addDays);
        calendar.set(Calendar.HOUR_OF_DAY, dailyHour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static void cancelNotification(Context context, long id) {
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel((int)id);
    }

    public static void cancelAllNotifications(Context context) {
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }

    /**
     * Builds the service intent that dispatchCode reads back: the code, the note id and the next
     * reminder time.
     */
    public static void startWithCode(Activity activity, int code, long id, long closest) {
        Intent background = new Intent(activity, ServiceBackground.class);
        background.putExtra("__code", code).putExtra("__id", id).putExtra("__closest", closest);
        activity.startService(background);
    }

    public static void startClosest(Activity activity, long id, long closest) {
        startWithCode(activity, 1, id, closest);
    }

    public static void startFor(Activity activity, long id) {
        startWithCode(activity, 3, id, -1);
    }

    /**
     * Posts at low priority, which keeps the sound default off.
     */
    public static void notifyNow(Context context, long id) {
        showNotifications(context, null, Collections.singletonList(id), true);
    }
}

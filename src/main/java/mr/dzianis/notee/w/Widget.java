package mr.dzianis.notee.w;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.List;

import mr.dzianis.notee.ActivityMain;
import mr.dzianis.notee.NoteDatabase;
import mr.dzianis.notee.R;
import mr.dzianis.notee.ui.text.NoteNotification;
import mr.dzianis.notee.util.AppPrefs;
import mr.dzianis.notee.util.TimeFormats;

/**
 * The home-screen widget: today's reminders with their planned times, on the colour of
 * p_widget_background. Today ends at the new-day hour. A tap on an entry opens its note, a tap
 * elsewhere the app.
 */
public class Widget extends AppWidgetProvider {
    /**
     * Why an update is asked for: everything, the due state, a note's text, the list of
     * reminders, the colour. Every mode redraws the whole widget.
     */
    public static final int FULL_UPDATE = 0, STATE_UPDATE = 1, UPDATE_CONTENT = 2,
            REFRESH_DATA = 3, REFRESH_STYLE = 4;

    /**
     * The mode of the last update asked for.
     */
    public static int updateMode = FULL_UPDATE;

    /**
     * The action ActivityMain takes as "open this note in the editor".
     */
    private static final String ACTION_EDIT = "mr.dzianis.notee.ActivityMain.ActionEdit";

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // The same views go to every widget id, so all placed widgets look alike.
        manager.updateAppWidget(ids, buildViews(context));
    }

    /**
     * Redraws every widget of the app on the home screen.
     */
    public static void update(Context context, int mode) {
        // Recorded even when no widget is placed.
        updateMode = mode;
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, Widget.class));
        // Returns before the database is read when no widget is on the home screen.
        if (ids.length == 0)
            return;
        manager.updateAppWidget(ids, buildViews(context));
    }

    private static RemoteViews buildViews(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        views.setInt(R.id.widget_root, "setBackgroundColor", AppPrefs.getWidgetBackground(context));

        // Entries due up to the end of today, by the new-day hour rather than midnight.
        List<NoteDatabase.ReminderEntry> entries =
                new NoteDatabase(context).getEntriesDueBy(endOfToday(context));
        // The "none" text shows only when there are no entries.
        views.setViewVisibility(R.id.widget_none, entries.isEmpty() ? View.VISIBLE : View.GONE);
        views.removeAllViews(R.id.widget_list);
        Calendar cal = Calendar.getInstance();
        for (NoteDatabase.ReminderEntry entry : entries) {
            // One Calendar is reused for every row; only its time is reset.
            cal.setTimeInMillis(entry.plannedTime);
            RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_row);
            row.setTextViewText(R.id.widget_row,
                    TimeFormats.formatCalendar(context, cal) + "  " + firstLine(entry.content));
            // a tap on an entry opens its note in the editor
            Intent edit = new Intent(context, ActivityMain.class).setAction(ACTION_EDIT)
                    .putExtra("id", entry.id).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The note id as request code keeps each row's PendingIntent apart; intents that
            // differ only in extras would otherwise share one, and FLAG_UPDATE_CURRENT would give
            // every row the last note's id.
            row.setOnClickPendingIntent(R.id.widget_row, PendingIntent.getActivity(context, (int) entry.id,
                    edit, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            views.addView(R.id.widget_list, row);
        }

        Intent intent = new Intent(context, ActivityMain.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 for the tap anywhere else, which opens the app with no action.
        views.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return views;
    }

    /**
     * The last moment of today: just before the next new-day hour from now.
     */
    private static long endOfToday(Context context) {
        Calendar end = Calendar.getInstance();
        long now = end.getTimeInMillis();
        // Example with a new-day hour of 4: at 22:00, today's 04:00 is already past, so the end
        // becomes tomorrow at 03:59:59.999. At 02:00 it stays today at 03:59:59.999.
        end.set(Calendar.HOUR_OF_DAY, AppPrefs.getNewDayHour(context));
        end.set(Calendar.MINUTE, 0);
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);
        // At exactly the new-day hour the day also rolls forward, because the test is <=.
        if (end.getTimeInMillis() <= now)
            end.add(Calendar.DAY_OF_MONTH, 1);
        // One millisecond before the new-day hour, so an entry planned at that hour counts as
        // tomorrow.
        return end.getTimeInMillis() - 1;
    }

    /** The note's first line, as its notification's title. */
    private static String firstLine(String content) {
        // A null content gives an empty label instead of throwing in splitTitle.
        return content == null ? "" : NoteNotification.splitTitle(content)[0];
    }
}

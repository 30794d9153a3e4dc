/*
 * Checks how a stored reminder rule string turns into its next run, and how the note editor shows
 * and cleans up that rule. Most tests build a Settings, serialise it with toString and pass the
 * string to ServiceBackground.parseSchedule or parseScheduleAfter. They then compare the
 * TimeSpan's start and end in milliseconds. The last test drives ActivityMain through Robolectric
 * instead and reads the editor's views and its private Settings field. setUp pins the default time
 * zone to UTC, and tearDown puts the saved zone back.
 */
package mr.dzianis.notee;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.TimeZone;

import mr.dzianis.notee.model.Settings;
import mr.dzianis.notee.model.TimeSpan;
import mr.dzianis.notee.util.AppPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static mr.dzianis.notee.TestSupport.minute;
import static mr.dzianis.notee.TestSupport.time;

@RunWith(RobolectricTestRunner.class)
public class ScheduleRulesTest {

    /**
     * Minute, hour and day in milliseconds, so offsets like 3 * DAY - HOUR read as calendar steps
     * in UTC with no daylight-saving jumps.
     */
    private static final long MIN = 60000, HOUR = 60 * MIN, DAY = 24 * HOUR;
    private TimeZone zone;
    private ActivityMain activity;

    @Before
    public void setUp() {
        // Clears the state shared between tests and saves the machine's zone before replacing it,
        // so every expected Calendar field below is read in UTC.
        TestSupport.reset();
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void overdueIntervalsSnapToTheFirstStepAfterNow() {
        // An overdue start keeps its start but its end moves to the first whole step past now: 100
        // min late with 7-minute steps (unit 0) needs 15 steps, 105 min, so the end is now + 5
        // min.
        long now = minute(System.currentTimeMillis());
        assertSpan(now - 100 * MIN, now + 5 * MIN, schedule(1, 7, 0, now - 100 * MIN, "", ""));
        // Unit 1 is hours: 200 min late is 3 h 20, so the fourth hour lands at now + 40 min; unit
        // 2 is days, where 3 d 1 h late with 2-day steps needs 4 days, giving now + 1 d - 1 h.
        assertSpan(now - 200 * MIN, now + 40 * MIN, schedule(1, 1, 1, now - 200 * MIN, "", ""));
        assertSpan(now - 3 * DAY - HOUR, now + DAY - HOUR, schedule(1, 2, 2, now - 3 * DAY - HOUR, "", ""));
        // Unit 3 is weeks: 10 days late with 1-week steps needs 2 weeks, 14 days, so the end is
        // now + 4 days.
        assertSpan(now - 10 * DAY, now + 4 * DAY, schedule(1, 1, 3, now - 10 * DAY, "", ""));
        // A start still in the future is its own next run, so start and end are equal.
        assertSpan(now + 3 * HOUR, now + 3 * HOUR, schedule(1, 4, 1, now + 3 * HOUR, "", ""));
    }

    @Test
    public void monthsAndYearsAreAddedToTheStartNotStacked() {
        long now = System.currentTimeMillis();
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Monthly from 31 January of last year: each run is counted from that start, so a February
        // clipped to 28 or 29 does not pull later runs off the 31st.
        Calendar next = calendar(schedule(1, 1, 4, time(year - 1, Calendar.JANUARY, 31, 10, 0), "", "").end);
        // a 31st clipped by a short month comes back: every run is the last day of its month
        assertEquals(next.getActualMaximum(Calendar.DAY_OF_MONTH), next.get(Calendar.DAY_OF_MONTH));
        assertEquals(10, next.get(Calendar.HOUR_OF_DAY));
        assertTrue(next.getTimeInMillis() > now);
        // Going to day 1 before stepping back a month keeps the add from clipping. The check then
        // asks that the run one month earlier, also on its last day at 10:00, is not after now, so
        // the end is the first run after now.
        next.set(Calendar.DAY_OF_MONTH, 1);
        next.add(Calendar.MONTH, -1);
        next.set(Calendar.DAY_OF_MONTH, next.getActualMaximum(Calendar.DAY_OF_MONTH));
        assertTrue(next.getTimeInMillis() <= now);

        // Yearly from 29 February 2016: the run stays in February on its last day, 28 or 29, and
        // the run a year before it is not after now.
        next = calendar(schedule(1, 1, 5, time(2016, Calendar.FEBRUARY, 29, 10, 0), "", "").end);
        assertEquals(Calendar.FEBRUARY, next.get(Calendar.MONTH));
        assertEquals(next.getActualMaximum(Calendar.DAY_OF_MONTH), next.get(Calendar.DAY_OF_MONTH));
        assertTrue(next.getTimeInMillis() > now);
        assertTrue(time(next.get(Calendar.YEAR) - 1, Calendar.FEBRUARY, 28, 10, 0) <= now);
    }

    @Test
    public void weekdaysRunOnTheChosenDaysAtTheStartTime() {
        // The expectations read the start's day as code 1: "1" keeps the start itself, "2,4" moves
        // one day on, and "0,6" moves five days on.
        long monday = time(2099, Calendar.JUNE, 1, 9, 30);
        assertSpan(monday + DAY, monday + DAY, schedule(2, 1, 2, monday, "2,4", ""));
        assertSpan(monday + 5 * DAY, monday + 5 * DAY, schedule(2, 1, 2, monday, "0,6", ""));
        assertSpan(monday, monday, schedule(2, 1, 2, monday, "1", ""));
        // A start an hour ago with every day allowed: today's time has passed, so the next run is
        // the same time tomorrow.
        long start = minute(System.currentTimeMillis()) - HOUR;
        assertSpan(start, start + DAY, schedule(2, 1, 2, start, "0,1,2,3,4,5,6", ""));
        // after a run: from that run on, the next day the rule allows after today
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.set(Calendar.HOUR_OF_DAY, 9);
        tomorrow.set(Calendar.MINUTE, 30);
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);
        tomorrow.add(Calendar.DATE, 1);
        // The second argument is the moment just run; the span starts there and its end is the
        // first allowed day after today at the start's hour and minute.
        assertSpan(monday + DAY, tomorrow.getTimeInMillis(), ServiceBackground.parseScheduleAfter(new Settings()
                .setType(2).setStartTime(monday).setWeekDays("0,1,2,3,4,5,6").toString(), monday + DAY));
    }

    @Test
    public void monthDaysFillShortMonthsAndWrapRanges() {
        // Month-day rules in 2099: day 30 in a 28-day February falls back to the 28th, and day 31
        // in April to the 30th.
        assertSpan(time(2099, Calendar.FEBRUARY, 28, 8, 0), time(2099, Calendar.FEBRUARY, 28, 8, 0),
                schedule(3, 1, 2, time(2099, Calendar.FEBRUARY, 10, 8, 0), "", "30"));
        assertEquals(time(2099, Calendar.APRIL, 30, 8, 0),
                schedule(3, 1, 2, time(2099, Calendar.APRIL, 10, 8, 0), "", "31").end);
        // "28-3" wraps over the month end: 4 April is outside it, so the next day is the 28th,
        // while 2 May lies inside and is taken as it is.
        assertEquals(time(2099, Calendar.APRIL, 28, 8, 0),
                schedule(3, 1, 2, time(2099, Calendar.APRIL, 4, 8, 0), "", "28-3").end);
        assertEquals(time(2099, Calendar.MAY, 2, 8, 0),
                schedule(3, 1, 2, time(2099, Calendar.MAY, 2, 8, 0), "", "28-3").end);
        // An unreadable item such as "x" is skipped and the other days still count.
        assertEquals(time(2099, Calendar.APRIL, 15, 8, 0),
                schedule(3, 1, 2, time(2099, Calendar.APRIL, 4, 8, 0), "", "x,15").end);
    }

    @Test
    public void singleTimesAreTheirStartAndBadStringsGiveNoSchedule() {
        long past = minute(System.currentTimeMillis()) - DAY, future = past + 3 * DAY;
        // Type 0 is a single run: its span is start to start whether that is a day ago or three
        // days ahead.
        assertSpan(past, past, schedule(0, 1, 2, past, "", ""));
        assertSpan(future, future, schedule(0, 1, 2, future, "", ""));
        // Once a single run has happened there is no next one, and the span is -1 to -1.
        assertSpan(-1, -1, ServiceBackground.parseScheduleAfter(new Settings().setType(0).setStartTime(past).toString(), past));
        // null, empty, unparsable text or a non-numeric start all give the -1 to -1 span instead
        // of throwing.
        for (String bad : new String[] {null, "", "garbage", "1;1;2;x;;"})
            assertSpan(-1, -1, ServiceBackground.parseSchedule(bad));
    }

    @Test
    public void settingsStringFormRoundTripsAndRejectsBadInput() {
        // Six semicolon-separated fields, with the start time fourth; the defaults leave the start
        // at -1 and both day lists empty.
        assertEquals("1;1;2;-1;;", new Settings().toString());
        Settings settings = new Settings("2;3;1;1234;1,5;7-9");
        assertEquals("2;3;1;1234;1,5;7-9", settings.toString());
        assertEquals(1234, settings.getStartTime());
        // Too few or too many fields, or a field that is not a number, make parse return false.
        // Each time, the fields parsed earlier are left as they were.
        for (String bad : new String[] {null, "", "1;2;3", "1;2;3;4;5;6;7", "a;1;2;3;;", "1;1;2;x;;"}) {
            assertFalse(bad, settings.parse(bad));
            assertEquals("2;3;1;1234;1,5;7-9", settings.toString());
        }
    }

    @Test
    public void editorTellsNowPendingAndTimeLeftAndNormalisesMonthDays() throws Exception {
        // Turns off three intro flags before launch so no intro screen sits over the editor.
        AppPrefs.getPrefs(RuntimeEnvironment.getApplication()).edit().putBoolean("p_intro_e", false)
                .putBoolean("p_intro_s", false).putBoolean("p_intro_r", false).commit();
        activity = TestSupport.launch();
        TestSupport.click(activity.findViewById(R.id.btn_add_new));
        ((EditText) activity.findViewById(R.id.et_content)).setText("Rules");
        TestSupport.click(activity.findViewById(R.id.btn_rem_type__off));
        String next = activity.getString(R.string.rem_next_p_next) + ": ";
        String text = text(R.id.tvNext);
        // A new reminder starts now, so the line opens with the "now" prefix and then the next
        // run; a date in the current year is shown without the year.
        assertTrue(text, text.startsWith(activity.getString(R.string.rem_next_p_now) + ", " + next));
        assertFalse(text, text.contains("" + Calendar.getInstance().get(Calendar.YEAR)));
        EditText count = (EditText) activity.findViewById(R.id.et_rem_rep_EtcValue);
        // Each row holds a count, a position in spinner_2 and the expected ending of the next-run
        // line. Positions 0 to 2 read as minutes, hours and days; the ending is the time left,
        // rounded to a coarse unit, e.g. 20 days gives "(3 wk)", 400 days gives "(1 yr)", and 1
        // minute gives "( < min)".
        String[][] times = {{"14", "2", "(2 wk)"}, {"20", "2", "(3 wk)"}, {"60", "2", "(2 mo)"}, {"400", "2", "(1 yr)"},
                {"6", "2", "(6 d)"}, {"5", "1", "(5 h)"}, {"1", "0", "( < min)"}, {"6", "1", "(6 h)"}};
        for (String[] c : times) {
            count.requestFocus();
            count.setText(c[0]);
            select(R.id.spinner_2, Integer.parseInt(c[1]));
            assertTrue(c[0] + ": " + text(R.id.tvNext), text(R.id.tvNext).endsWith(c[2]));
        }

        // Position 2 of spinner_1 opens the month-days field that the next cases type into.
        select(R.id.spinner_1, 2);
        EditText days = (EditText) activity.findViewById(R.id.et_rem_rep_Mdays);
        days.requestFocus();
        String today = "" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // Empty items and loose dashes are dropped, as in "3-," becoming "3". A chain "1-5-9"
        // keeps its outer ends, and "31-2" stays as a wrapping range. A range with equal ends is
        // dropped. Text with no valid day falls back to today's day of the month.
        String[][] cases = {{"5", "5"}, {"-5-", "5"}, {"3-,5", "3,5"}, {",,2,,9", "2,9"}, {"1-5-9", "1-9"},
                {"31-2", "31-2"}, {"4-4,7", "7"}, {"0,32,x", today}, {"", today}};
        for (String[] c : cases) {
            days.setText(c[0]);
            assertEquals(c[0], c[1], reminder().getMonthDays());
        }

        // After saving, opening the first list row below the header views reopens the saved note,
        // whose first run is now pending.
        TestSupport.click(activity.findViewById(R.id.actionbar_save));
        ListView list = (ListView) activity.findViewById(R.id.listView);
        list.performItemClick(null, list.getHeaderViewsCount(), 1);
        TestSupport.idle();
        assertTrue(text(R.id.tvNext).startsWith(activity.getString(R.string.rem_next_p_pending) + ", " + next));
    }

    private void select(int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        TestSupport.idle();
    }

    private Settings reminder() throws Exception {
        // The editor keeps its rule in a private field, read by reflection from the fragment in
        // fContainer, so the normalised month days can be checked directly.
        Field field = NoteEditFragment.class.getDeclaredField("reminder");
        field.setAccessible(true);
        return (Settings) field.get(activity.getFragmentManager().findFragmentById(R.id.fContainer));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static TimeSpan schedule(int type, int step, int unit, long start, String weekDays, String monthDays) {
        // Goes through the string form, so every schedule test also exercises Settings.toString
        // and the parser reading it back.
        return ServiceBackground.parseSchedule(new Settings().setType(type).setStep(step).setIntervalType(unit)
                .setStartTime(start).setWeekDays(weekDays).setMonthDays(monthDays).toString());
    }

    private static void assertSpan(long start, long end, TimeSpan span) {
        assertEquals("start", start, span.start);
        assertEquals("end", end, span.end);
    }

    private static Calendar calendar(long time) {
        // Uses the default zone, which setUp has pinned to UTC.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return c;
    }

}

package mr.dzianis.notee.model;

/**
 * A reminder's settings and their string form, kept as the note's schedule:
 * "type;step;intervalType;startTime;weekDays;monthDays".
 * <p>
 * type: 0 a single time, 1 an interval, 2 weekdays, 3 month days;
 * step: the interval count, at least 1;
 * intervalType: 0 minutes, 1 hours, 2 days, 3 weeks, 4 months, 5 years;
 * startTime: the first run, -1 unset;
 * weekDays: indexes such as "1,3,5", 0 is Sunday;
 * monthDays: days and ranges such as "1,15-20".
 */
public class Settings {

    private static final String SEPARATOR = ";";

    /**
     * Defaults mean an interval of 1 day with no start time.
     */
    private int type = 1;
    private int step = 1;
    private int intervalType = 2;
    private long startTime = -1;
    private String weekDays = "";
    private String monthDays = "";

    public Settings() {
    }

    public Settings(String value) {
        parse(value);
    }

    /**
     * Reads the string form; returns false and keeps the current values when it is not one.
     */
    public boolean parse(String value) {
        if (value == null || value.isEmpty()) return false;
        // The -1 limit keeps trailing empty parts, so "1;1;2;-1;;" with no week or month days
        // still splits into six.
        String[] parts = value.split(SEPARATOR, -1);
        if (parts.length != 6) return false;
        // All four numbers are parsed before any is stored, so one bad number leaves the old
        // values whole.
        try {
            int newType = Integer.parseInt(parts[0]);
            int newStep = Integer.parseInt(parts[1]);
            int newIntervalType = Integer.parseInt(parts[2]);
            long newStartTime = Long.parseLong(parts[3]);
            type = newType;
            step = newStep;
            intervalType = newIntervalType;
            startTime = newStartTime;
        } catch (NumberFormatException e) {
            return false;
        }
        // Week and month days are taken as text, without checks.
        weekDays = parts[4];
        monthDays = parts[5];
        return true;
    }

    @Override
    public String toString() {
        // Writes the same six-part form that parse reads.
        return type + SEPARATOR + step + SEPARATOR + intervalType + SEPARATOR + startTime
                + SEPARATOR + weekDays + SEPARATOR + monthDays;
    }

    public int getType() { return type; }
    public int getStep() { return step; }
    public int getIntervalType() { return intervalType; }
    public long getStartTime() { return startTime; }
    public String getWeekDays() { return weekDays; }
    public String getMonthDays() { return monthDays; }

    public Settings setType(int type) { this.type = type; return this; }
    public Settings setStep(int step) { this.step = step; return this; }
    public Settings setIntervalType(int intervalType) { this.intervalType = intervalType; return this; }
    public Settings setStartTime(long startTime) { this.startTime = startTime; return this; }
    public Settings setWeekDays(String weekDays) { this.weekDays = weekDays; return this; }
    public Settings setMonthDays(String monthDays) { this.monthDays = monthDays; return this; }
}

package mr.dzianis.notee.u;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Button of the reminder's date: keeps a year, month and day and shows the date. The month counts
 * from 0, as DatePicker and Calendar count it.
 */
public class MButtonDate extends Button {
    /**
     * The month counts from 0; the values are kept as given, unchecked.
     */
    private int year, month, day;

    public MButtonDate(Context context) {
        super(context);
    }

    public MButtonDate(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MButtonDate(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public static String formatDate(Calendar cal) {
        // Medium date style in the default locale.
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(cal.getTime());
    }

    public void setDate(Calendar cal) {
        setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }

    public void setDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
        Calendar cal = Calendar.getInstance();
        // clear() drops the current time fields, so only the date set here is in the Calendar.
        cal.clear();
        cal.set(year, month, day);
        setText(formatDate(cal));
    }

    /**
     * Returns {year, month (0-11), day of month}.
     */
    public int[] getDate() {
        // A new array on each call; changing it leaves the button alone.
        return new int[]{year, month, day};
    }
}

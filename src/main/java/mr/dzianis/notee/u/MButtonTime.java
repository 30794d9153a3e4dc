package mr.dzianis.notee.u;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import java.util.Calendar;

import mr.dzianis.notee.util.TimeFormats;

/**
 * Button of the reminder's time: keeps an hour and a minute and shows them in the user's 12/24-hour
 * format.
 */
public class MButtonTime extends Button {
    /**
     * hour is 0-23, as HOUR_OF_DAY gives it, whatever format is shown.
     */
    private int hour, minute;

    public MButtonTime(Context context) {
        super(context);
    }

    public MButtonTime(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MButtonTime(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTime(Calendar cal) {
        setTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }

    public void setTime(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
        // Only the text follows the user's 12/24-hour format; the stored fields stay 24-hour.
        setText(TimeFormats.formatTime(getContext(), hour, minute));
    }

    /**
     * Returns {hour of day, minute}.
     */
    public int[] getTime() {
        // A new array on each call.
        return new int[]{hour, minute};
    }
}

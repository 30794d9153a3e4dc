/*
 * Formats an hour and minute as text in the device's 12- or 24-hour style: formatTime fills a
 * Calendar, and formatCalendar applies the pattern from getTimePattern.
 */
package mr.dzianis.notee.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimeFormats {

	public static String formatTime(Context ctx, int hour, int minute) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		return formatCalendar(ctx, cal);
	}
	
	public static String formatCalendar(Context ctx, Calendar cal) {
		SimpleDateFormat formatter = new SimpleDateFormat(getTimePattern(ctx));
		return formatter.format(cal.getTime());
	}
	
	public static String getTimePattern(Context ctx) {
		// Example: 14:05 prints as "14:05" in 24-hour mode, or as "2:05 PM" otherwise, with the
		// am/pm text taken from the default locale.
		return DateFormat.is24HourFormat(ctx) ? "HH:mm" : "h:mm a";
	}
	
}

package mr.dzianis.notee.util;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * The list preference of the main background option (p_list_item_background), stored as a String.
 */
public class MListPreference extends ListPreference {

    /**
     * Used when the preference is made in code.
     */
    public MListPreference(Context context) {
        super(context);
    }

    /**
     * Needed to inflate the preference from preference XML.
     */
    public MListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

package mr.dzianis.notee.u;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import mr.dzianis.notee.R;

/**
 * A round action button of the note list and the brief view, with a short word on it.
 */
public class MButtonAction extends Button {

    public MButtonAction(Context context) {
        super(context);
        // Each constructor sets the background after super, so it replaces any background given in
        // XML.
        setBackgroundResource(R.drawable.btn_round_action);
    }

    public MButtonAction(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.drawable.btn_round_action);
    }

    public MButtonAction(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundResource(R.drawable.btn_round_action);
    }
}

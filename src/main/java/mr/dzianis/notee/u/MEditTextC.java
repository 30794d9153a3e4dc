/*
 * Shows text read-only at the editor's preferred font size in the tag color, with tappable links
 * and no focus.
 */
package mr.dzianis.notee.u;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import mr.dzianis.notee.util.AppPrefs;

	public class MEditTextC extends TextView {

		public MEditTextC(Context context) {
			super(context);
			applyStyle(context);
		}

		public MEditTextC(Context context, AttributeSet attrs) {
			super(context, attrs);
			applyStyle(context);
		}

		public MEditTextC(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			applyStyle(context);
		}

		private void applyStyle(Context context) {
			setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.getEditorFontSize(context));
			setTextColor(AppPrefs.getMainColorTags(context));
			setMovementMethod(LinkMovementMethod.getInstance());
			// Comes after setMovementMethod, which makes the view focusable, so the view stays out
			// of focus while links still react to taps.
			setFocusable(false);
		}

		private long lastTapTime = -1;

	}

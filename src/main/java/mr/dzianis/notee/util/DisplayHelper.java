/*
 * Keeps one shared helper that caches DisplayMetrics per orientation, reports RTL from a resource
 * flag and tracks soft-keyboard visibility. getInstance builds and refreshes the instance.
 * watchKeyboard then uses those metrics to set a pixel threshold and installs a layout listener
 * that updates the keyboard state, which setLayoutTracked can pause.
 */
package mr.dzianis.notee.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;

import mr.dzianis.notee.R;

public class DisplayHelper {

	/**
	 * Replaced when getInstance is called with force; holders of the previous instance keep its
	 * state.
	 */
	private static DisplayHelper instance;

	private Context context;
	/**
	 * -1 matches no real orientation, so the first updateMetrics call always loads metrics; a
	 * direct constructor call leaves metrics null until refresh runs.
	 */
	private int orientation = -1;
	private DisplayMetrics metrics;
	private boolean keyboardShown = false;
	private boolean layoutPaused = false;
	private boolean pendingPause = false;
	private int keyboardThreshold = -1;
	/**
	 * Sticky: set when the keyboard is seen open and kept after it closes, until
	 * resetKeyboardWasShown copies the current state back.
	 */
	private boolean keyboardWasShown = false;
	private boolean lastKeyboardShown = keyboardShown; 

	// ### INITIALIZATION ### >>>
	
	public static DisplayHelper getInstance(Context context) {
		return getInstance(context, false);
	}
	public static DisplayHelper getInstance(Context context, boolean force) {
		if (force || instance == null) {
			instance = new DisplayHelper(context);
			instance.refresh();
		}
		return instance;
	}

	// do not instantiate! 
	public DisplayHelper(Context context) {
		this.context = context;
	}

	// ### END OF INITIALIZATION ### <<<

	// update DisplayMetrics object if orientation was changed
	private void updateMetrics() {
		Resources res = context.getResources();
		if (res.getConfiguration().orientation != orientation) {
			orientation = res.getConfiguration().orientation;
			metrics = res.getDisplayMetrics();
		}
	}

	public int getScreenWidth() {
		return metrics.widthPixels;
	}

	public float getDensity() {
		return metrics.density;
	}

	// to guarantee metrics object is actual
	public void refresh() {
		updateMetrics();
	}

	// @@@@@@@@@@ RTL @@@@@@@@@@ >>>
	
	// value of the 'not_rtl' resource flag
	public boolean isLtr() {
		return context.getResources().getBoolean(R.bool.not_rtl);
	}

	public boolean isRtl() {
		return !isLtr();
	}

	// @@@@@ END OF RTL @@@@@ <<<

	// ==== KEYBOARD STUFF ==== >>>

	public boolean isKeyboardShown() {
		return keyboardShown;
	}
	
	// 'false' means paused
	public void setLayoutTracked(boolean tracked) {
		DisplayHelper.this.layoutPaused = !tracked;
	}
	
	private void applyPendingPause() {
		if (pendingPause) {
			layoutPaused = true;
		}
		pendingPause = false;
	}

	public void watchKeyboard(final Activity activity) {
		final View decorView = activity.getWindow().getDecorView();
		Rect visibleFrame = new Rect();
		decorView.getWindowVisibleDisplayFrame(visibleFrame);
		// The keyboard counts as shown when the visible bottom sits more than 99 dp above where it
		// was at registration, e.g. bottom 1920 at density 2 gives a threshold of 1722 px.
		keyboardThreshold = visibleFrame.bottom - (int)(99 * metrics.density);
		decorView.getViewTreeObserver().addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener() {
				private Rect visibleFrame = new Rect();
				
				@Override
				public void onGlobalLayout() {
					if (layoutPaused) {
						return;
					}

					// The rectangle is reused across layout passes, so it is zeroed before each
					// measurement.
					visibleFrame.right = visibleFrame.left = visibleFrame.top = visibleFrame.bottom = 0;
					decorView.getWindowVisibleDisplayFrame(visibleFrame);
					keyboardShown = (visibleFrame.bottom < DisplayHelper.this.keyboardThreshold);
					
					if (keyboardShown) {
						DisplayHelper.this.keyboardWasShown = true;
					}
					
					// Soft-input adjustment and any pending pause run only when the state changes,
					// not on every layout pass.
					if (keyboardShown != DisplayHelper.this.lastKeyboardShown) {
						DisplayHelper.this.lastKeyboardShown = keyboardShown;
						UiUtils.adjustSoftInput(activity, keyboardShown);
						applyPendingPause();
					}
				} 
			});
	}

	public void resetKeyboardWasShown() {
		this.keyboardWasShown = keyboardShown;
	}

	public boolean wasKeyboardShown() {
		return keyboardWasShown;
	}
	
	// ==== END OF KEYBOARD STUFF ==== <<<

}

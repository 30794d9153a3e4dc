/*
 * Caps a ScrollView's height at an optional maximum and animates toward each newly measured height
 * instead of jumping to it. onMeasure reports the old height and starts a short ValueAnimator.
 * Each frame stores the height and requests a layout, and the next onMeasure reports that stored
 * height while the content's measured height is unchanged. If the content height changes, the
 * animation is cancelled and restarted from the current height.
 */
package mr.dzianis.notee.u;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ScrollView;

import mr.dzianis.notee.R;

public class ScrollViewM extends ScrollView {
    private static final TimeInterpolator DECELERATE_INTERPOLATOR = new DecelerateInterpolator();
    /**
     * -1 means no cap.
     */
    public static int NO_MAX_HEIGHT = -1;
    private ValueAnimator heightAnimator;
    /**
     * currentHeight is the height shown during the animation; lastMeasuredHeight is the content
     * height seen on the last animated pass.
     */
    private int maxHeight = NO_MAX_HEIGHT, currentHeight = 0, lastMeasuredHeight = 0;
    private boolean maxPending = false;
    /**
     * Set by each frame, so the next onMeasure knows the animator caused it.
     */
    private boolean animationUpdated = false;

    public ScrollViewM(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Reads maxHeight in pixels, defaulting to -1, which means no cap.
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ScrollViewM, 0, 0);

        try {
            setMaxHeight((int) ta.getDimension(R.styleable.ScrollViewM_maxHeight, NO_MAX_HEIGHT));
        } finally {
            ta.recycle();
        }
    }

    public ScrollViewM(Context context) {
        this(context, null, android.R.attr.scrollViewStyle);
    }

    public ScrollViewM(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.scrollViewStyle);
    }

    public void setMaxHeight(int newMax) {
        maxHeight = newMax;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Read before super.onMeasure, so the animation starts from the height now on screen.
        final int oldHeight = getHeight();

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int mh = getMeasuredHeight(), mw = getMeasuredWidth();
        if (maxPending) {
            maxPending = false;
            mh = Math.min(mh, maxHeight);
            setMeasuredDimension(mw, mh);
        } else {
            if (animationUpdated) { //update animation
                animationUpdated = false;
                // Unchanged content lets the animation continue; changed content cancels it, and
                // the code below starts a new one from the current height.
                if (mh == lastMeasuredHeight) {
                    setMeasuredDimension(getWidth(), currentHeight);
                    return;
                } else {
                    lastMeasuredHeight = mh;
                    heightAnimator.cancel();
                }
            }

            currentHeight = oldHeight;
            final int oldMeasureHeight = currentHeight;
            // With a cap of 400 and content of 600, the target is 400; from an old height of 250,
            // the animator runs from 250 to 400.
            mh = Math.min(mh, (maxHeight!=NO_MAX_HEIGHT ? maxHeight : mh));

            setMeasuredDimension(mw, oldMeasureHeight);

            if (oldMeasureHeight != mh) {
                animateHeight(oldMeasureHeight, mh);
                heightAnimator.start();
            }
        }
    }

    private void setAnimatedHeight(int height) {
        animationUpdated = true;
        currentHeight = height;
        requestLayout();
    }

    private final ValueAnimator.AnimatorUpdateListener heightUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            setAnimatedHeight((Integer) animation.getAnimatedValue());
        }
    };

    private void animateHeight(int from, int to) {
        if (null == heightAnimator) {
            heightAnimator = new ValueAnimator();
            // Each height change animates for 222 ms.
            heightAnimator.setDuration(222);
            heightAnimator.setInterpolator(DECELERATE_INTERPOLATOR);
            heightAnimator.addUpdateListener(heightUpdateListener);
        } else {
            // Cancels any running animation before the start and end values are replaced.
            heightAnimator.cancel();
        }

        heightAnimator.setIntValues(from, to);
    }
}

/*
 * Stretches a spacer header and footer when the list is dragged past either end, then animates
 * them back to a thin collapsed height. onTouchEvent tracks the drag direction and, once an end is
 * reached, turns finger travel into spacer height. onScroll keeps atTop and atBottom current, so
 * each phase knows which spacer to grow. Releasing the finger, calling endTouch or reaching the
 * idle scroll state calls snapToEdge, which pins the list to the reached edge and starts one
 * shared ValueAnimator that shrinks the spacer. targetHeight is the running height that the drag,
 * the fling and the animation all read and write.
 */
package mr.dzianis.notee.u;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import mr.dzianis.notee.util.DisplayHelper;
import mr.dzianis.notee.util.Point;

/**
 * ListView with a spacer header and footer that stretch when the list is pulled
 * past its first or last item and snap back with an animation when released.
 */
public class MListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * Fraction of finger travel that becomes spacer growth: a 100 px drag adds 30 px.
     */
    private static final float DRAG_FACTOR = 0.3F;
    /**
     * Length of the snap-back animation in milliseconds.
     */
    private static final int ANIMATION_DURATION = 700;
    /**
     * A factor above 1 makes the snap-back ease out more sharply than the default deceleration.
     */
    private static final float DECELERATE_FACTOR = 1.5f;
    /**
     * +1 grows the header and -1 the footer; the same value is passed as the side to
     * setSpacerHeightAt.
     */
    int moveSign;
    private DisplayHelper densityHelper = DisplayHelper.getInstance(getContext());
    /**
     * True while the last few moves lean toward the finger going up, or are balanced; a fling then
     * pre-expands the footer instead of the header.
     */
    private boolean pullDown = false;
    private ViewGroup.LayoutParams headerLayoutParams, footerLayoutParams, currentLayoutParams;
    /**
     * The last height written to each spacer, starting at -1 so the first write always applies.
     * animationTarget is the side the animator drives: 1 for the header, anything else for the
     * footer.
     */
    private int headerHeight = -1, footerHeight = -1, animationTarget;
    /**
     * Spacer height shared by the drag, the fling and the animation; a new drag measures from it,
     * so touching mid-animation continues from the visible height.
     */
    int targetHeight, lastVisibleEnd;
    private View footerSpacer, headerSpacer;
    /**
     * touchStartY is the previous move's y, used for direction; touchDownY is the reference y from
     * which drag distance is measured.
     */
    private float touchStartY, touchDownY;
    /**
     * targetHeight at the moment the drag reference was recorded.
     */
    private int touchDownOffset;
    private int activePointerIndex;
    /**
     * maxOffset caps the drag height; onSizeChanged sets it to the view height minus 30 dp.
     */
    private int collapsedHeight, expandedHeight, maxOffset;
    /**
     * wasDragged is set when the list enters touch scroll. dragPending means the touch began away
     * from both ends, with the spacers pre-expanded, so height does not follow the finger until an
     * end is reached.
     */
    boolean wasDragged, touching, dragPending, needsSnap, atTop = false, atBottom = false;
    /**
     * Running tally of recent move directions, held in [-3, 3].
     */
    int lastFirstVisible = -1, dragCounter;
    /**
     * Set by a cancel so that onAnimationEnd, which ValueAnimator also calls after a cancel,
     * leaves the height where the last frame put it.
     */
    private boolean animationCancelled;
    /**
     * Adapter count captured at touch down, or -1 when there is no adapter.
     */
    private int itemCount;
    /**
     * Set by a new touch or a fling, so the running snap cancels itself at its next frame.
     */
    private boolean animationAborted = false;
    private ValueAnimator snapAnimator;

    public MListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDimensions(context);

    }

    //from xml
    public MListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDimensions(context);
    }

    //from code
    public MListView(Context context) {
        super(context);
        initDimensions(context);
    }

    /**
     * Each frame writes the animated height to the side in animationTarget and into targetHeight;
     * once animationAborted is set, the frame cancels the animator instead.
     */
    private final ValueAnimator.AnimatorUpdateListener animationUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            if (animationAborted) {
                animation.cancel();
            } else {
                setSpacerHeightAt(animationTarget, targetHeight = (Integer) animation.getAnimatedValue());
            }
        }
    };

    private final AnimatorListenerAdapter animationListener = new AnimatorListenerAdapter() {

        @Override
        public void onAnimationCancel(Animator animation) {
            animationCancelled = true;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (!animationCancelled) {
                // A normal end writes collapsedHeight exactly.
                setSpacerHeightAt(animationTarget, targetHeight = collapsedHeight);
            }
        }
    };

    /**
     * Converts dp sizes to pixels: at density 2 the spacers expand to 310 px and collapse to 6 px.
     */
    private void initDimensions(Context context) {
        final float density = densityHelper.getDensity();
        setOnScrollListener(this);
        expandedHeight = (int) (155 * density);
        collapsedHeight = (int) (3 * density);
        // maxOffset is still 0 here, so this leaves it at minus collapsedHeight until
        // onSizeChanged sets the real cap.
        maxOffset -= collapsedHeight;
        targetHeight = collapsedHeight;
    }

    /**
     * Creates the two spacers only once, since later calls see headerSpacer set. The view must
     * already have a ViewGroup parent, because getParent() is cast and used at once.
     */
    public void addSpacers() {
        if(headerSpacer==null) {
            //attach to and detach from the parent before using them as header and footer
            ViewGroup parent = (ViewGroup) getParent();
            Context context = getContext();
            headerSpacer = new View(context);
            footerSpacer = new View(context);
            parent.addView(headerSpacer, 0);
            parent.addView(footerSpacer, 1);
            parent.removeView(headerSpacer);
            parent.removeView(footerSpacer);

            // Each spacer starts 3 px square, and the minimum height set below keeps it at least
            // collapsedHeight tall.
            headerSpacer.setLayoutParams(new AbsListView.LayoutParams(3, 3));
            footerSpacer.setLayoutParams(new AbsListView.LayoutParams(3, 3));
            // Passing false makes the spacer rows not selectable.
            addHeaderView(headerSpacer, null, false);
            addFooterView(footerSpacer, null, false);
            headerSpacer.setMinimumHeight(collapsedHeight);
            footerSpacer.setMinimumHeight(collapsedHeight);
        }
    }

    /**
     * Collapses both spacers without requesting a layout.
     */
    private void resetOffset() {
        applyHeights(targetHeight = collapsedHeight, false);
    }

    public void prepareHeaderFooter() {
        addSpacers();
        resetOffset();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The spacers are registered before super.setAdapter takes the adapter.
        prepareHeaderFooter();
        super.setAdapter(adapter);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // At density 2 and a height of 1000 px, the cap is 1000 - 60 = 940 px.
        maxOffset = h - (int) (30 * densityHelper.getDensity());
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case SCROLL_STATE_FLING:
                // A fling aborts any running snap at its next frame, and expands the spacer in the
                // fling direction unless the list is already at that end.
                animationAborted = true;
                if (pullDown) {
                    if (!atBottom) {
                        setSpacerHeight(footerSpacer, targetHeight = expandedHeight);
                    }
                } else {
                    if (!atTop)
                        setSpacerHeight(headerSpacer, targetHeight = expandedHeight);
                }
                break;
            case SCROLL_STATE_IDLE:
                // The snap queued at touch down runs here once the list settles with no finger
                // down.
                if (needsSnap) {
                    if (!touching) {
                        needsSnap = false;
                        snapToEdge();
                    }
                }
                break;
            case SCROLL_STATE_TOUCH_SCROLL:
                wasDragged = true;
                break;
        }
    }

    /**
     * Pins the list to the reached edge and animates that spacer down. At the top, a header partly
     * scrolled off is first resized to its visible part: height 200 with top -50 gives 150. At the
     * bottom, the footer is resized to span from its top to the view's bottom. Away from both
     * ends, both spacers collapse at once with no animation. animationType 1 animates the header,
     * -1 the footer, 0 nothing.
     */
    private void snapToEdge() {
        int animationType = -1;
        if (atTop) {
            if (headerSpacer.getTop() != 0) {
                setSpacerHeight(headerSpacer, targetHeight = headerSpacer.getHeight() + headerSpacer.getTop());
                setSelection(0);
            }
            animationType = 1;
        } else if (atBottom) {
            if (footerSpacer.getBottom() != getHeight()) {
                setSpacerHeight(footerSpacer, targetHeight = getHeight() - footerSpacer.getTop());
                if(itemCount!=-1) {
                    setSelection(itemCount);
                }
            }
        } else {
            applyOffset(targetHeight = collapsedHeight);
            animationType = 0;
        }
        if (animationType != 0) {
            animateTo(animationType);
        }
    }

    /**
     * Reuses one animator, built on first use. It clears both flags so an earlier abort cannot
     * cancel the new run, then animates side dir from targetHeight down to collapsedHeight.
     */
    private void animateTo(int dir) {
        if (null == snapAnimator) {
            snapAnimator = new ValueAnimator();
            snapAnimator.setDuration(ANIMATION_DURATION);
            snapAnimator.setInterpolator(new DecelerateInterpolator(DECELERATE_FACTOR));
            snapAnimator.addUpdateListener(animationUpdateListener);
            snapAnimator.addListener(animationListener);
        }
        animationAborted = false;
        animationCancelled = false;
        animationTarget = dir;
        snapAnimator.setIntValues(targetHeight, collapsedHeight);
        snapAnimator.start();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // atTop is recomputed only when the first visible position changes, but atBottom on every
        // call.
        if (lastFirstVisible != firstVisibleItem) {
            lastFirstVisible = firstVisibleItem;
            atTop = firstVisibleItem == 0;
        }
        lastVisibleEnd = firstVisibleItem + visibleItemCount;
        // Likewise atBottom means the footer spacer, the last item, is visible; items added below
        // change it too.
        atBottom = (lastVisibleEnd == totalItemCount);

    }

    /**
     * Returns the first visible position and the pixel top of the first child, or 0 when there are
     * no children; restoreScrollPosition takes this back.
     */
    public Point getScrollPosition() {
        View v = getChildAt(0);
        return new Point(getFirstVisiblePosition(), v != null ? v.getTop() : 0);
    }

    /**
     * @see #getScrollPosition()
     */
    public void restoreScrollPosition(Point p) {
        // Puts row p.x at the top of the list, shifted by p.y pixels.
        setSelectionFromTop(p.x, p.y);
    }

    private void setSpacerHeightAt(int side, int newHeight) {
        // Side 1 means the header; any other value, such as -1, means the footer.
        final View headerOrFooter = side == 1 ? headerSpacer : footerSpacer;
        setSpacerHeight(headerOrFooter, newHeight);
    }

    /**
     * Skips the work when the cached height for that side already matches. If that side has no
     * stored params, the view's own params are edited, and then a layout is requested.
     */
    private void setSpacerHeight(View headerOrFooter, int height) {
        if (headerOrFooter == headerSpacer) {
            if (height == headerHeight)
                return;
            headerHeight = height;
            currentLayoutParams = headerLayoutParams;
        } else {
            if (height == footerHeight)
                return;
            footerHeight = height;
            currentLayoutParams = footerLayoutParams;
        }
        if (currentLayoutParams == null) {
            currentLayoutParams = headerOrFooter.getLayoutParams();
        }

        if (currentLayoutParams != null) {
            currentLayoutParams.height = height;
        }
        requestLayout();
    }

    private void applyOffset(int offset) {
        applyHeights(offset, true);
    }

    /**
     * Writes offset into both spacers' params. With requestLayout false, as in resetOffset, no
     * layout pass is triggered.
     */
    private void applyHeights(int offset, boolean requestLayout) {
        if (offset != headerHeight && headerSpacer.getLayoutParams() != null) {
            final ViewGroup.LayoutParams layoutParams = headerSpacer.getLayoutParams();
            headerHeight = offset;
            layoutParams.height = offset;
        }
        if (offset != footerHeight && footerSpacer.getLayoutParams() != null) {
            final ViewGroup.LayoutParams layoutParams = footerSpacer.getLayoutParams();
            footerHeight = offset;
            layoutParams.height = offset;
        }
        if (requestLayout)
            requestLayout();
    }


    /**
     * Resets the drag reference to this y and the current height, so later moves measure from here
     * without a jump.
     */
    private void recordTouch(MotionEvent event) {
        touchDownY = event.getY(activePointerIndex);
        touchDownOffset = targetHeight;
    }

    /**
     * Stores the active pointer index and records the touch start for it.
     */
    private void recordTouchAt(MotionEvent event, int pointer) {
        activePointerIndex = pointer;
        recordTouch(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Adds the spacers on the first touch if setAdapter has not done so.
        if (null == headerSpacer) {
            addSpacers();
            resetOffset();
        }

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                wasDragged = false;
                // A new touch stops any snap and queues one for the idle state. Away from both
                // ends, both spacers pre-expand and wait in dragPending.
                animationAborted = true;
                needsSnap = true;
                ListAdapter adapter = this.getAdapter();
                this.itemCount = null != adapter ? adapter.getCount() : -1;
                touchStartY = ev.getY();
                recordTouchAt(ev, ev.getActionIndex());
                dragPending = !atTop && !atBottom;
                if (dragPending) {
                    applyOffset(targetHeight = expandedHeight);
                }
                dragCounter = 0;
                break;
            case MotionEvent.ACTION_UP:
                touching = false;
                dragPending = false;
                if (atTop || atBottom) {
                    // At density 2, the finger must have moved more than 6 px, and either spacer
                    // must be taller than 12 px.
                    boolean hasMotion = Math.abs(touchDownY - ev.getY()) > collapsedHeight;
                    int threshold = collapsedHeight * 2;
                    // The snap happens here only if the recent direction leads into the end that
                    // was reached.
                    boolean needsSnapping = (pullDown ? atTop : atBottom) && (headerSpacer.getHeight() > threshold || footerSpacer.getHeight() > threshold) && hasMotion;
                    if (needsSnapping) {
                        needsSnap = false;
                        snapToEdge();
                        // The snap takes the gesture over: the list ends it as cancelled, and
                        // stopping its scroll reports SCROLL_STATE_IDLE.
                        ev.setAction(MotionEvent.ACTION_CANCEL);
                        super.onTouchEvent(ev);
                        ev.setAction(MotionEvent.ACTION_UP);
                        smoothScrollBy(0, 0);
                        return true;
                    }
                    // A tap at an end with no list drag snaps at once.
                    if (needsSnap && !wasDragged) {
                        needsSnap = false;
                        snapToEdge();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Only single-pointer moves change the direction or the height.
                if (ev.getPointerCount() <= 1) {
                    float newY = ev.getY();
                    if (newY != touchStartY) {
                        // A finger moving down counts -1. After three downward moves the tally is
                        // -3; two upward moves give -1, still not pullDown, and a third gives 0,
                        // which is.
                        int diff = newY > touchStartY ? -1 : 1;
                        dragCounter = clamp(-3, dragCounter + diff, 3);
                        pullDown = (dragCounter >= 0);
                        touchStartY = newY;
                    }
                    if (dragPending) {
                        // Once an end is reached with its spacer flush against the view edge, the
                        // reference resets, so growth starts from zero travel.
                        if ((atTop && headerSpacer.getTop() == 0) || (atBottom && footerSpacer.getBottom() == getHeight())) {
                            recordTouchAt(ev, 0);
                            dragPending = false;
                        }
                    } else {
                        moveSign = atBottom && !atTop ? -1 : 1;

                        // At the top, with touchDownOffset 6 and the finger 200 px below
                        // touchDownY, the height is 6 + 60 = 66. At the bottom, 200 px up gives
                        // -60 × -1 = +60, so the height is again 66. Either result is bounded by
                        // collapsedHeight and maxOffset.
                        targetHeight = clamp(collapsedHeight, touchDownOffset + moveSign * dampen((ev.getY() - touchDownY)), maxOffset);
                        setSpacerHeightAt(moveSign, targetHeight);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // When the untracked of two pointers lifts, the reference is re-recorded for the
                // tracked one.
                if (ev.getPointerCount() == 2 && activePointerIndex != ev.getActionIndex()) {
                    recordTouch(ev);
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger going down becomes the tracked pointer.
                if (ev.getPointerCount() == 2)
                    activePointerIndex = ev.getActionIndex();
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Ends a touch from outside this view and snaps at once if the list is at an end.
     */
    public void endTouch() {
        if (touching) {
            touching = false;
            dragPending = false;
            if (atTop || atBottom) {
                needsSnap = false;
                snapToEdge();
            }
        }
    }

    /**
     * Truncates toward zero: 0.3 × -7 = -2.1 becomes -2.
     */
    private int dampen(float value) {
        return (int) (DRAG_FACTOR * value);
    }

    /**
     * Bounds value to [min, max]; if min exceeds max, max is returned.
     */
    private int clamp(int min, int value, int max) {
        return Math.min(Math.max(value, min), max);
    }
}

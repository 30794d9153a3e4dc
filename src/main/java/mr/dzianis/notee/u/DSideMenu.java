package mr.dzianis.notee.u;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import java.util.ArrayList;

import mr.dzianis.notee.R;
import mr.dzianis.notee.util.DisplayHelper;

/**
 * The window's two side menus. It sets the activity's content (the fragment container and the ad
 * area), then takes the whole window content, action bar included, as its front layer and becomes
 * the decor's child. Behind the front layer are the left menu (list modes and saved searches) and
 * the right menu (settings, backups, subscriptions, help, about). A horizontal drag slides the
 * front layer aside and shows the menu on the side it uncovers; toggle() opens or closes the left
 * menu.
 */
public class DSideMenu extends FrameLayout {

    /** The states given to MenuListener.onMenuStateChanged. */
    public static final int CLOSED = 0, LEFT_OPEN = 1, RIGHT_OPEN = 2;
    /**
     * Length in ms of each open or close animation.
     */
    private static final int DURATION = 250;

    public interface MenuListener {
        /**
         * Called when the menu starts to open or close: CLOSED (0), LEFT_OPEN (1) or
         * RIGHT_OPEN (2).
         */
        void onMenuStateChanged(int state);
    }

    private final MenuListener listener;
    private final View front;
    private final ViewGroup leftMenu, rightMenu, adArea;
    private final int touchSlop;
    /** Runnables of closeThen, run when the menu has closed. */
    private final ArrayList<Runnable> afterClose = new ArrayList<Runnable>();
    /** {bottom, right} of the navigation bar, in px. */
    private int[] navPaddings = {0, 0};
    private int menuWidth;
    private int state = CLOSED;
    private ValueAnimator animator;
    private boolean dragging, downOnFront;
    private float downX, downY, lastX;

    public DSideMenu(Activity activity, MenuListener listener) {
        super(activity);
        this.listener = listener;
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        // The content must be set first: the walk below starts from android.R.id.content, and the
        // ad area lives in this layout.
        activity.setContentView(R.layout.dside_content);
        adArea = (ViewGroup) activity.findViewById(R.id.dside_ads);

        // The menus are added before the front layer, so the front layer, added last, draws above
        // them.
        inflate(activity, R.layout.dside_menus, this);
        leftMenu = (ViewGroup) findViewById(R.id.dside_left);
        rightMenu = (ViewGroup) findViewById(R.id.dside_right);

        // The decor's child holds the content and the action bar: it becomes the front layer
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View root = activity.findViewById(android.R.id.content);
        while (root.getParent() != decor) root = (View) root.getParent();
        // Kept so this view takes the same place among the decor's children.
        int index = decor.indexOfChild(root);
        // A view can have only one parent, so it must leave the decor before addView.
        decor.removeView(root);
        front = root;
        addView(front, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        decor.addView(this, index, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        refresh();
    }

    public ViewGroup getLeftMenuLayout() {
        return leftMenu;
    }

    public ViewGroup getRightMenuLayout() {
        return rightMenu;
    }

    public boolean isOpen() {
        return state != CLOSED;
    }

    public boolean isDragging() {
        return dragging;
    }

    public boolean isAnimating() {
        return animator != null;
    }

    /**
     * Opens the left menu, or closes the open one.
     */
    public void toggle() {
        animateTo(state == CLOSED ? LEFT_OPEN : CLOSED);
    }

    public void close() {
        if (state != CLOSED) animateTo(CLOSED);
    }

    /**
     * Runs the runnable once the menu has closed; at once when it is closed already.
     */
    public void closeThen(Runnable runnable) {
        // While anything is moving it is queued; runAfterClose runs it when an animation ends
        // closed, or on reset.
        if (state == CLOSED && animator == null && !dragging) runnable.run();
        else {
            afterClose.add(runnable);
            close();
        }
    }

    /**
     * Closes the menu at once, without animation.
     */
    public void reset() {
        ValueAnimator old = animator;
        // Cleared before cancel, so the cancelled animation's onAnimationEnd sees it is not
        // current and returns.
        animator = null;
        if (old != null) old.cancel();
        dragging = false;
        place(0);
        if (state != CLOSED) {
            state = CLOSED;
            listener.onMenuStateChanged(CLOSED);
        }
        runAfterClose();
    }

    /**
     * Sizes the menus to the screen (0.65 of its width, as the saved search list) and puts the
     * front layer where the current state has it.
     */
    public void refresh() {
        // Example: a 1080 px wide screen gives 702 px menus.
        menuWidth = (int) (DisplayHelper.getInstance(getContext()).getScreenWidth() * 0.65f);
        leftMenu.getLayoutParams().width = menuWidth;
        rightMenu.getLayoutParams().width = menuWidth;
        leftMenu.requestLayout();
        rightMenu.requestLayout();
        // A running animation or drag keeps its own position and is not snapped.
        if (animator == null && !dragging) place(offsetOf(state));
    }

    /**
     * Reads the system bars once the window is shown: the window reaches under them, so the menus
     * are padded clear of them; the navigation bar's paddings are kept for
     * getNavBarPaddings_BottomRight.
     */
    public void setup() {
        // getRootWindowInsets needs API 23; below it the paddings stay {0, 0}.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            WindowInsets insets = getRootWindowInsets();
            navPaddings = new int[]{insets.getStableInsetBottom(), insets.getStableInsetRight()};
            leftMenu.setPadding(0, insets.getStableInsetTop(), 0, navPaddings[0]);
            // Only the right menu takes the right inset, as it lies on that side.
            rightMenu.setPadding(0, insets.getStableInsetTop(), navPaddings[1], navPaddings[0]);
        }
    }

    /**
     * @return {bottom, right}: the navigation bar's size in px where the window reaches under it
     */
    public int[] getNavBarPaddings_BottomRight() {
        return navPaddings;
    }

    /**
     * Shows or hides the ad area under the content.
     */
    public void setAdsVisible(boolean visible) {
        adArea.setVisibility(visible ? VISIBLE : GONE);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Touches
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Sends a cancel to the views that follow the current touch, before the menu takes it with
     * handleTouch.
     */
    public void cancelTouch() {
        MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        super.dispatchTouchEvent(cancel);
        // The obtained event goes back to the pool and must not be used after this.
        cancel.recycle();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(event);
                // With a menu open, a touch on the front layer is the menu's
                return downOnFront && state != CLOSED;
            case MotionEvent.ACTION_MOVE:
                // Once a drag starts, returning true takes the rest of the gesture from the
                // children.
                return checkDrag(event);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return handleTouch(event);
    }

    /**
     * The menu's own handling of a touch: a horizontal drag moves the front layer, a tap on the
     * front layer closes the open menu.
     */
    public boolean handleTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging || checkDrag(event)) {
                    float t = front.getTranslationX() + event.getX() - lastX;
                    // Clamped so the front layer never slides more than one menu width either way.
                    place(Math.max(-menuWidth, Math.min(menuWidth, t)));
                    // Moves are taken relative to the last event, so the layer follows the finger
                    // from wherever the drag began.
                    lastX = event.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) settle();
                else if (downOnFront) close();
                dragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) settle();
                dragging = false;
                break;
        }
        // Returning true keeps the rest of the gesture coming here.
        return true;
    }

    private void startTouch(MotionEvent event) {
        downX = lastX = event.getX();
        downY = event.getY();
        dragging = false;
        float t = front.getTranslationX();
        // The front layer's bounds shifted by its translation. With the left menu open at t = 702
        // and left 0, touches from x 702 on are on the front.
        downOnFront = downX >= front.getLeft() + t && downX < front.getRight() + t;
    }

    /**
     * A move wider than the touch slop and more horizontal than vertical starts a drag.
     */
    private boolean checkDrag(MotionEvent event) {
        float dx = event.getX() - downX;
        // No drag starts while an animation runs.
        if (animator == null && Math.abs(dx) > touchSlop
                && Math.abs(dx) > Math.abs(event.getY() - downY)) {
            dragging = true;
            lastX = event.getX();
        }
        return dragging;
    }

    /**
     * After a drag: a menu opens when dragged out past a third of its width, and stays open
     * unless dragged back by a third.
     */
    private void settle() {
        float t = front.getTranslationX();
        // Example, menuWidth 600: when closed, the front must pass 200 to open; when open, it
        // closes once back within ±400.
        float limit = state == CLOSED ? menuWidth / 3f : menuWidth * 2f / 3f;
        animateTo(t > limit ? LEFT_OPEN : t < -limit ? RIGHT_OPEN : CLOSED);
    }

    ///////////////////////////////////////////////////////////////////////////

    private int offsetOf(int state) {
        // An open left menu shifts the front layer right, uncovering the left menu.
        return state == LEFT_OPEN ? menuWidth : state == RIGHT_OPEN ? -menuWidth : 0;
    }

    /**
     * Moves the front layer by t; each menu fills the strip it uncovers.
     */
    private void place(float t) {
        front.setTranslationX(t);
        // At t = menuWidth the left menu has translation 0; at t = -menuWidth the right one does.
        leftMenu.setTranslationX(t - menuWidth);
        rightMenu.setTranslationX(menuWidth + t);
        // A menu on the covered side is invisible, so it is neither drawn nor touched.
        leftMenu.setVisibility(t > 0 ? VISIBLE : INVISIBLE);
        rightMenu.setVisibility(t < 0 ? VISIBLE : INVISIBLE);
    }

    private void animateTo(int newState) {
        // State and listener change when the animation starts, not when it ends.
        if (newState != state) {
            state = newState;
            listener.onMenuStateChanged(newState);
        }
        ValueAnimator old = animator;
        // Starts from the current position, so an interrupted animation or a drag carries on
        // smoothly.
        animator = ValueAnimator.ofFloat(front.getTranslationX(), offsetOf(newState));
        // The new animator is stored before the old one is cancelled, so the old one's end
        // callback returns early.
        if (old != null) old.cancel();
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                place((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A cancelled animation that another one replaced ends here too
                if (animation != animator) return;
                animator = null;
                if (state == CLOSED) runAfterClose();
            }
        });
        animator.start();
    }

    private void runAfterClose() {
        // A copy is run, so a runnable that calls closeThen can add to the list without disturbing
        // this loop.
        ArrayList<Runnable> runs = new ArrayList<Runnable>(afterClose);
        afterClose.clear();
        for (Runnable r : runs) r.run();
    }
}

/*
 * Shows a one-off help overlay on top of a DSideMenu's parent: a full-screen dimmed MFrameLayout
 * with a circular spotlight over a target view chosen by helpStep, plus a title and text that fade
 * in. Taps anywhere on the overlay reach shakeIfActive and then advance: the first tap shakes the
 * "got it" button and the next one hides the overlay without saving. The button hides it and
 * records the step through AppPrefs.markIntroSeen. hide fades the overlay out, then removes it and
 * runs onDone. The constructor must set density before building MFrameLayout and must attach the
 * overlay before setupContent looks up the target.
 */
package mr.dzianis.notee;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import mr.dzianis.notee.util.AppPrefs;
import mr.dzianis.notee.u.DSideMenu;

public class Intro {
    /**
     * Static and shared by all instances; it is overwritten with the display density in each
     * constructor, and the paints and shake amplitude read it.
     */
    private static float density = .01f;
    private static Typeface typeface = null;
    /**
     * Starting alpha of the overlay, also the start value of the fade-out in hide.
     */
    private static float maxAlpha = .99f;
    private Context context;
    private MFrameLayout overlay = null;
    /**
     * Picks the content in setupContent (1 to 4) and is the key passed to markIntroSeen.
     */
    private int helpStep = -1;
    private Runnable onDone = null;
    private boolean dismissed = false;
    /**
     * Number of shakes allowed before a tap dismisses; advance post-decrements it.
     */
    private int shakeCount = 1;
    private long lastShakeTime = 0;
    private View highlightView = null;
    private ObjectAnimator shakeAnimator;
    private boolean centerY;
    private boolean centerX;
    private Button gotItButton;

    public Intro(DSideMenu parentView, int helpStep, Runnable onDone) {
        this.helpStep = helpStep;
        this.context = parentView.getContext();
        this.onDone = onDone;

        // Must come before new MFrameLayout, since createPaints sizes the stroke from density at
        // construction time.
        density = context.getResources().getDisplayMetrics().density;

        overlay = new MFrameLayout(context);
        overlay.inflateLayout(R.layout.intro_help);
        overlay.setOnTapListener(this);

        ((ViewGroup) parentView.getParent()).addView(overlay);
        // copy nav bar padding
        setNavPadding(parentView.getNavBarPaddings_BottomRight());

        // Exists only because inflateLayout on the line above put the intro_help views into the
        // overlay.
        gotItButton = (Button) overlay.findViewById(R.id.b_got_it);
        gotItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide(true);
            }
        });
        // Runs after addView because showHighlight searches the overlay's parent for the target
        // view.
        setupContent();
    }

    public void setNavPadding(int[] paddings) {
        // Index 0 is the bottom inset and 1 the right one, applied as the overlay's bottom and
        // right padding so content clears the navigation bar.
        overlay.setPadding(0, 0, paddings[1], paddings[0]);
    }

    /**
     * Called only from the end of the fade in hide; it removes the overlay from whatever parent it
     * was added to.
     */
    private void dismiss() {
        onDismissed();
        if (overlay != null) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
    }

    /**
     * The dismissed flag makes sure only one fade runs, even if the button and a tap both fire.
     * With save set, the step is recorded right away, not when the fade ends.
     */
    private void hide(final boolean save) {
        if (!dismissed) {
            dismissed = true;
            ValueAnimator animator = ObjectAnimator.ofFloat(overlay, "alpha", maxAlpha, 0).setDuration(
                    555);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    dismiss();
                    if (Intro.this.onDone != null) {
                        Intro.this.onDone.run();
                    }
                }
            });
            animator.start();
            if (save) {
                AppPrefs.markIntroSeen(context, helpStep);
            }
        }
    }

    /**
     * Post-decrement: with shakeCount 1 the first call tests 1 > 0 and shakes, leaving 0. The
     * second call tests 0 and hides without saving.
     */
    public void advance() {
        if (shakeCount-- > 0) {
            shake();
        } else {
            hide(false);
        }
    }

    /**
     * Throttles restarts to one per 333 ms. The animator is built lazily on first use and reused
     * after that.
     */
    private void shake() {
        final long now = System.currentTimeMillis();

        final int duration = 333;

        if (now - lastShakeTime >= duration) {

            if (shakeAnimator == null) {
                // 27 dp in pixels, e.g. 54 px at density 2. The keyframes then swing the button
                // left and right, shrinking to a third, then 3 dp, then rest.
                final float amplitude = 27f * density;
                shakeAnimator = ObjectAnimator.ofFloat(gotItButton, "translationX",
                        0, amplitude, -amplitude, amplitude, -amplitude, amplitude / 3f, -amplitude / 3f,
                        3f * density, -3f * density, 0
                );
                shakeAnimator.setDuration(duration);
            }
            shakeAnimator.start();

            lastShakeTime = now;
        }
    }

    private void onSpotlightSet() {
    }

    private void onDismissed() {
    }

    private void highlight(int resId) {
        showHighlight(resId, true, true);
    }

    /**
     * Stores the centring flags for positionSpotlight and defers the measuring, because the target
     * may not be laid out yet.
     */
    private void showHighlight(int resId, boolean centerY, boolean centerX) {

        // Looked up among the overlay's siblings, so the overlay must already be attached.
        final View target = ((ViewGroup) overlay.getParent()).findViewById(resId);

        highlightView = target;

        this.centerY = centerY;
        this.centerX = centerX;

        // delayed so the target view is positioned before measuring
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                positionSpotlight(target);
            }
        }, 111);
        onSpotlightSet();
    }

    /**
     * Uses window coordinates directly as overlay coordinates. With centerY, a target at top 200
     * and height 100 gives spotY 250; without it, at density 2, spotY is 200 + 66 = 266.
     */
    private void positionSpotlight(final View target) {
        int[] loc = new int[2];
        target.getLocationInWindow(loc);
        final int left = loc[0];
        final int top = loc[1];
        final int spotY = centerY ? (top + target.getHeight() / 2) : (top + (int) (33 * density));
        final int spotX = centerX ? (left + target.getWidth() / 2) : (left + (int) (33 * density));
        overlay
                .setSpot(spotX, spotY)
                .setSpotRadius((int) (33 * density))
                .invalidate()
        ;
    }

    /**
     * title stays -1 for any helpStep outside 1 to 4, so then no text is set and no spotlight is
     * placed.
     */
    private void setupContent() {
        int title = -1;
        int text = -1;
        switch (helpStep) {
            case 1:
                showHighlight(R.id.et_tags, true, false);
                title = R.string.h_tags_title;
                text = R.string.h_tags;
                break;
            case 2:
                highlight(R.id.actionbar_save);
                title = R.string.h_save_button_title;
                text = R.string.h_save_button;
                break;
            case 3:
                highlight(R.id.actionbar_search_btn);
                title = R.string.h_search_title;
                text = R.string.h_search;
                break;
            case 4:
                highlight(R.id.btn_rem_type__off);
                title = R.string.h_reminders_title;
                text = R.string.h_reminders;
                break;
        }

        if (title > -1) {
            final TextView tv = (TextView) overlay.findViewById(R.id.tv_content);
            String html = "";
            // Title and body strings are joined and parsed together as HTML, so any line breaks
            // must come from the markup in the strings.
            html += context.getString(title);
            html += context.getString(text);

            tv.setText(Html.fromHtml(html));

            final ViewGroup textParent = (ViewGroup) tv.getParent();
            final int childCount = textParent.getChildCount();
            final int fadeInStep = 333;
            // Staggers the fade of every sibling of the text view: child i starts at i × 333 ms
            // and takes 777 ms, so the third child begins at 666 ms.
            for (int i = 0; i < childCount; i++) {
                final View child = textParent.getChildAt(i);
                child.setAlpha(0);
                child
                        .animate()
                        .setStartDelay(i * fadeInStep)
                        .setDuration(777)
                        .alpha(1)
                ;
            }
        }

    }

    /**
     * Ignores taps once hide has started, so no shake or second hide follows the fade.
     */
    public void shakeIfActive() {
        if (!dismissed) {
            advance();
        }
    }

    /**
     * Overlay view that dims everything beneath it, cuts a ringed spotlight at spotX/spotY, and
     * forwards finger lifts to its Intro.
     */
    public static class MFrameLayout extends FrameLayout {

        private Paint clearPaint;

        private float spotX;
        private float spotY;
        private float spotRadius;
        private float innerRadius;
        private boolean hasSpot = false;
        private Paint dimPaint;
        private Paint strokePaint;
        private Intro listener;
        private Paint holePaint;

        public MFrameLayout(Context context) {
            super(context);
            initPaints();
        }

        public MFrameLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
            initPaints();
        }

        public MFrameLayout(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            initPaints();
        }

        private void initPaints() {
            createPaints();
        }

        public void inflateLayout(int layoutId) {
            ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutId, this);
            // hasSpot is set here, but the spot coordinates and radii stay zero until
            // positionSpotlight runs after the delay.
            hasSpot = true;
            setAlpha(maxAlpha);
        }

        public void setOnTapListener(Intro intro) {
            this.listener = intro;
        }

        /**
         * Only ACTION_UP counts, so a press and release gives one advance rather than two.
         */
        private void dispatchTap(int action) {
            if (listener != null) {
                if (action == MotionEvent.ACTION_UP) {
                    listener.shakeIfActive();
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            dispatchTap(event.getAction());
            // Returning true consumes every touch, so nothing under the overlay reacts while it is
            // shown.
            return true;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            dispatchTap(ev.getAction());
            // Seeing events here too means taps on children such as the button also count.
            // Deferring to super lets those children still receive them.
            return super.onInterceptTouchEvent(ev);
        }

        /**
         * dimPaint is black at 0xCC alpha. clearPaint's CLEAR mode erases pixels to transparent.
         * strokePaint outlines the rings 2 dp wide.
         */
        private void createPaints() {
            this.dimPaint = new Paint();
            dimPaint.setColor(0xCC000000);

            this.holePaint = new Paint();
            this.holePaint.setColor(0x00FFFFFF);
            this.holePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
            this.holePaint.setAntiAlias(true);

            this.clearPaint = new Paint();

            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            this.clearPaint.setAntiAlias(true);

            this.strokePaint = new Paint();
            this.strokePaint.setColor(0xDD000000);
            strokePaint.setStyle(Paint.Style.STROKE);
            this.strokePaint.setStrokeWidth(2 * density);
            this.strokePaint.setAntiAlias(true);

        }

        public MFrameLayout setSpot(float x, float y) {
            this.spotX = x;
            this.spotY = y;
            this.hasSpot = true;
            return this;
        }

        public MFrameLayout setSpotRadius(int radius) {
            // The outer ring is 8 dp wider than the inner hole; at density 2 a 66 px radius gives
            // 82 px outside.
            this.spotRadius = radius + 8 * density;
            this.innerRadius = radius;

            return this;
        }

        /**
         * Drawn before super.dispatchDraw, so the help text and button sit above the dimming. The
         * outer circle is cleared, refilled with a lighter dim (0x77), then the inner circle is
         * cleared fully, leaving a clear hole inside a lighter ring.
         */
        @Override
        protected void dispatchDraw(Canvas canvas) {
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), dimPaint);
            if (hasSpot) {
                // punch the outer circle out of the dimmed background
                canvas.drawCircle(spotX, spotY, spotRadius, clearPaint);

                dimPaint.setAlpha(0x77);
                canvas.drawCircle(spotX, spotY, spotRadius, dimPaint);
                dimPaint.setAlpha(0xFF);

                canvas.drawCircle(spotX, spotY, innerRadius, clearPaint);

                // Puts back the original 0xCC alpha so the next frame's background rectangle has
                // the same darkness.
                dimPaint.setAlpha(0xCC);
                canvas.drawCircle(spotX, spotY, spotRadius, strokePaint);
                canvas.drawCircle(spotX, spotY, innerRadius, strokePaint);
            }
            super.dispatchDraw(canvas);
        }


    }


}

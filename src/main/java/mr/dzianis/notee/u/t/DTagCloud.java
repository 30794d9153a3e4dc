/*
 * Lays out tag views from a TagAdapter in rows, left to right, starting a new row when the next
 * tag would pass the right padding edge. setAdapter subscribes to the adapter's data changes, and
 * each change drops every child and asks the adapter for fresh views, each with a click handler
 * that reports its position. onMeasure and onLayout apply the same wrapping rule with margins
 * counted in each tag's width, so the measured height matches the rows that layout later places.
 * Every child carries MarginLayoutParams, which both passes rely on.
 */
package mr.dzianis.notee.u.t;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Flow layout of tags: the adapter's views are placed side by side and wrapped into as many rows
 * as the width needs. A tap on a tag goes to the OnTagClickListener with the tag's position.
 */
public class DTagCloud extends ViewGroup {

    public interface OnTagClickListener {
        boolean onTagClick(View view, int position, ViewGroup parent);
    }

    private TagAdapter<?> adapter;
    private OnTagClickListener tagClickListener;

    public DTagCloud(Context context) {
        super(context);
    }

    public DTagCloud(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DTagCloud(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAdapter(TagAdapter<?> adapter) {
        this.adapter = adapter;
        adapter.setOnDataChangedListener(new TagAdapter.OnDataChangedListener() {
            @Override
            public void onChanged() {
                reloadTags();
            }
        });
        reloadTags();
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        tagClickListener = listener;
    }

    /**
     * Empties the cloud; the tags come back with the adapter's next notifyDataChanged.
     */
    public void reset() {
        removeAllViews();
    }

    private void reloadTags() {
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Copied into a final so each handler keeps its own index rather than the loop's last
            // value.
            final int position = i;
            View tag = adapter.getView(i, this);
            tag.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (tagClickListener != null) {
                        tagClickListener.onTagClick(v, position, DTagCloud.this);
                    }
                }
            });
            addView(tag);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an unspecified width there is no row limit, so every tag stays on one row.
        boolean unbounded = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int width = 0, height = 0, lineWidth = 0, lineHeight = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams)child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // A tag that does not fit starts a new row
            if (!unbounded && lineWidth > 0 && lineWidth + childWidth > maxWidth) {
                // For a 300 px row and tags 120, 120 and 100 px wide, the first two make 240 and
                // the third would reach 340, so 240 is kept as a row width, the row's height is
                // added and the third starts a new row; lineWidth > 0 puts a tag wider than the
                // row on its own row rather than leaving an empty one.
                width = Math.max(width, lineWidth);
                height += lineHeight;
                lineWidth = 0;
                lineHeight = 0;
            }
            lineWidth += childWidth;
            lineHeight = Math.max(lineHeight, childHeight);
        }
        // The last row is never closed inside the loop, so it is counted here.
        width = Math.max(width, lineWidth) + getPaddingLeft() + getPaddingRight();
        height += lineHeight + getPaddingTop() + getPaddingBottom();

        // resolveSize lets an EXACTLY spec override the content size and caps it under AT_MOST.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft(), y = getPaddingTop(), lineHeight = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            MarginLayoutParams lp = (MarginLayoutParams)child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // Same rule as onMeasure: only a row that already holds a tag wraps, and the right
            // edge is the width less the right padding.
            if (x > getPaddingLeft() && x + childWidth > maxRight) {
                x = getPaddingLeft();
                y += lineHeight;
                lineHeight = 0;
            }
            int left = x + lp.leftMargin, top = y + lp.topMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            x += childWidth;
            lineHeight = Math.max(lineHeight, childHeight);
        }
    }

    /**
     * Both passes cast each child's params to MarginLayoutParams; these overrides turn inflated,
     * default and foreign params into that type.
     */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }
}

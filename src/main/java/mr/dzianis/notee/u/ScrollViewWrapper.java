package mr.dzianis.notee.u;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class ScrollViewWrapper extends ScrollView {

    private ScrollView nestedScrollView;

    private View excludedChild = null;
    private View focusedChild;

    //from code
    public ScrollViewWrapper(Context context) {
        this(context, null, android.R.attr.scrollViewStyle);
    }

    //from xml
    public ScrollViewWrapper(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.scrollViewStyle);
    }

    public ScrollViewWrapper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    public void setNestedScrollView(int nestedViewId) {
        nestedScrollView = (ScrollView) findViewById(nestedViewId);
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        this.focusedChild = focused;
        super.requestChildFocus(child, focused);
    }

    public void setExcludedChild(View child) {
        excludedChild = child;
    }

    @Override
    protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
        int delta = super.computeScrollDeltaToGetChildRectOnScreen(rect);
        // When the excluded child has focus and the view would scroll down, the scroll is reduced
        // by the nested view's height; this needs setNestedScrollView to have been called first.
        if (focusedChild == excludedChild && delta>0) {
            delta -= nestedScrollView.getHeight();
        }
        return delta;
    }
}

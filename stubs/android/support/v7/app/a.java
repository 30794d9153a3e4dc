// Stand-in for the support library's action bar (appcompat-v7 ActionBar, shrunk to the name "a" in
// the first commit), which is not served. It passes the calls ActivityMain makes on to the
// platform's ActionBar.
package android.support.v7.app;

import android.app.ActionBar;

/**
 * The action bar that c.b() returns.
 */
public class a {
    private final ActionBar bar;

    a(ActionBar bar) {
        this.bar = bar;
    }

    /**
     * Shows the home button as "up".
     */
    public void a(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /**
     * Shows the activity title.
     */
    public void b(boolean showTitle) {
        bar.setDisplayShowTitleEnabled(showTitle);
    }

    /**
     * Shows the custom view.
     */
    public void c(boolean showCustom) {
        bar.setDisplayShowCustomEnabled(showCustom);
    }

    /**
     * Inflates the layout as the custom view.
     */
    public void a(int layoutId) {
        bar.setCustomView(layoutId);
    }
}

// Stand-in for the support library's compat Activity (appcompat-v7 AppCompatActivity, shrunk to the
// name "c" in the first commit), which is not served. It is the platform Activity plus b(), the
// support action bar, here a wrapper over the platform's getActionBar().
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;

/**
 * The compat Activity that ActivityMain extends.
 */
public class c extends Activity {

    /**
     * The action bar of this activity's window, or null when the window has none.
     */
    public a b() {
        ActionBar bar = getActionBar();
        return bar != null ? new a(bar) : null;
    }
}

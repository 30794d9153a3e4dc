/*
 * Returns the intent from UiUtils.createShortcutIntent to the caller as an OK result and finishes
 * at once, so this activity never shows a screen of its own.
 */
package mr.dzianis.notee;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import mr.dzianis.notee.util.UiUtils;

public class ActivityS extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent addToHomeIntent = UiUtils.createShortcutIntent(this);
        setResult(RESULT_OK, addToHomeIntent);
        // Finishing inside onCreate right after setResult hands the result back without drawing
        // any window.
        finish();
    }
}

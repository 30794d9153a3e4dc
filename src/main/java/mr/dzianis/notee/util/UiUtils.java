/*
 * Static helpers for the UI: a network check that shows a toast when offline, short and long
 * toasts centred or at the top, showing and hiding the soft keyboard together with the window's
 * soft-input mode, opening an email app, and building and broadcasting a home-screen shortcut. The
 * shortcut opens ActivityMain with the action ActionNew and an id of -1.
 */
package mr.dzianis.notee.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import mr.dzianis.notee.ActivityMain;
import mr.dzianis.notee.R;

public class UiUtils {

    // =====================================================================
    // Network
    // =====================================================================

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which gives false
        // here.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean checkNetwork(Context context) {
        boolean result = isNetworkAvailable(context);
        if (!result) {
            showToast(context, R.string.msg_inet_required);
        }
        return result;
    }

    // =====================================================================
    // Toasts
    // =====================================================================

    public static void showToast(Context context, int resId) {
        Toast toast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
        // Centred, with zero x and y offsets.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showToast(Context context, CharSequence text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showLongToast(Context context, int resId) {
        Toast toast = Toast.makeText(context, resId, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showLongToast(Context context, CharSequence text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showTopToast(Context context, int resId) {
        Toast toast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.show();
    }

    // =====================================================================
    // Keyboard
    // =====================================================================

    public static void showKeyboard(final Activity activity, final View view) {
        // new Handler() binds to the calling thread's Looper, so this must run on a Looper thread,
        // normally the main one. The work runs 99 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Sets the window mode first, so the keyboard stays visible when the window
                // regains focus.
                adjustSoftInput(activity, true);
                if (view != null) {
                    view.requestFocus();
                }
                InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }, 99);
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            View focus = activity.getCurrentFocus();
            if (focus != null) {
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            } else {
                imm.hideSoftInputFromWindow(null, 0);
            }
        }
        // Always-hidden mode keeps the keyboard from coming back when the window gets input focus
        // again.
        adjustSoftInput(activity, false);
    }

    public static void hideKeyboardView(Context context, View view) {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view != null ? view.getWindowToken() : null, 0);
        // The window mode can only be set through an Activity; for other contexts, only the hide
        // request is made.
        if (context instanceof Activity) {
            adjustSoftInput((Activity)context, false);
        }
    }

    /**
     * Sets the window's soft input state to always visible or always hidden.
     */
    public static void adjustSoftInput(Activity activity, boolean keyboardVisible) {
        if (activity != null) {
            activity.getWindow().setSoftInputMode(keyboardVisible ? WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    : WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    // =====================================================================
    // External intents
    // =====================================================================

    public static void sendEmail(Context context, String[] recipients, String subject) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a bare mailto: URI limits the handlers to email apps; EXTRA_EMAIL
        // fills in the recipients.
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, recipients);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // If no app can handle the intent, nothing happens and no error is shown.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    // =====================================================================
    // Shortcuts
    // =====================================================================

    public static Intent createShortcutIntent(Context context) {
        Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(context, R.mipmap.ic_icon_plus);
        // The inner intent the launcher starts when the shortcut is tapped.
        Intent shortcutIntent = new Intent(context.getApplicationContext(), ActivityMain.class);
        shortcutIntent.setAction("mr.dzianis.notee.ActivityMain.ActionNew");
        shortcutIntent.putExtra("id", -1L);
        // This outer intent has no action yet; buildShortcutIntent adds the install or uninstall
        // action.
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.shortcut_new));
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
        return intent;
    }

    private static Intent buildShortcutIntent(Context context, boolean install) {
        Intent intent = createShortcutIntent(context);
        // Uses the launcher shortcut broadcast actions; launchers that don't handle them ignore
        // the broadcast.
        intent.setAction(install ? "com.android.launcher.action.INSTALL_SHORTCUT" : "com.android.launcher.action.UNINSTALL_SHORTCUT");
        return intent;
    }

    public static void addShortcut(Context context) {
        context.getApplicationContext().sendBroadcast(buildShortcutIntent(context, true));
        // The toast appears whether or not the launcher actually added the shortcut.
        showLongToast(context, R.string.shortcut_added);
    }

}

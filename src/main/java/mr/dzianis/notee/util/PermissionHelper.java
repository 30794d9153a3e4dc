/*
 * Checks the storage permissions and, from Android M on, requests a missing one, then shows a
 * dialog when the result reports a denial. The check methods return at once: false means a request
 * was started and its answer arrives later. To show the denial dialog, the host activity has to
 * pass the platform's result arguments to onRequestPermissionsResult.
 */
package mr.dzianis.notee.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import mr.dzianis.notee.R;

/**
 * Handles runtime permission requests and denial dialogs for the host Activity.
 */
public class PermissionHelper {

    private Activity activity;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    private boolean checkPermission(String permission, int requestCode) {
        // Below M, permissions are granted at install time, so the check passes without a request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            requestWithRationale(permission, null, requestCode);
            return false;
        }
        return true;
    }

    public boolean hasReadStoragePermission() {
        // Read and write share request code 10; the result handler does not look at the code.
        return checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 10);
    }

    public boolean hasWriteStoragePermission() {
        return checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 10);
    }

    private void requestWithRationale(final String permission, String message, final int requestCode) {
        // With a message, the request waits until the user presses OK in the dialog.
        if (message != null) {
            new AlertDialog.Builder(activity)
                    .setMessage(message)
                    .setPositiveButton(R.string.dlg_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestPermission(permission, requestCode);
                                }
                            })
                    .show();
        } else {
            requestPermission(permission, requestCode);
        }
    }

    private void requestPermission(String permission, int requestCode) {
        // requestPermissions exists only from API level M.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(new String[]{permission}, requestCode);
        }
    }

    /**
     * Shows a message dialog if the first requested permission was denied.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result counts. An empty array, which comes when the request is
        // interrupted, counts as denied.
        boolean granted = grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        int msgResId = granted ? -1 : R.string.perms_denied;
        if (!granted && msgResId != -1) {
            showDeniedMessage(msgResId);
        }
    }

    private void showDeniedMessage(int msgResId) {
        // A null click listener just closes the dialog.
        new AlertDialog.Builder(activity).setMessage(msgResId).setPositiveButton(R.string.dlg_ok, null).show();
    }

}

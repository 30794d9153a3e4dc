package mr.dzianis.notee.util;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The background of the main window, chosen by the option of p_list_item_background:
 * 1 a picked image, 2 the gradient of p_main_background_top/bottom, others the theme's default.
 */
public class BackgroundUtils {
    /**
     * Any option other than these two, such as 0, falls to the theme's default background.
     */
    public static final int OPTION_IMAGE = 1, OPTION_GRADIENT = 2;
    /** The copy of the picked image in the app's files. */
    private static final String IMAGE_FILE = "background";

    /**
     * Shows the background of the option.
     */
    public static void apply(Activity activity, int option) {
        // An image option with no stored or decodable image still ends on the default, through
        // applyBackground.
        if (option == OPTION_IMAGE)
            applyBackground(activity, loadImage(activity), true, false);
        else
            applyBackground(activity, null, false, option != OPTION_GRADIENT);
    }

    /**
     * The option was changed in the settings: shows its background.
     */
    public static void setListItemBackground(Activity activity, int option) {
        // Applied straight away so the new option shows without a restart.
        apply(activity, option);
    }

    /**
     * Sets the window background: the theme's default when plain, else the image when useImage
     * (the default when there is none), else the gradient of the stored colours.
     */
    public static void applyBackground(Activity activity, Drawable image, boolean useImage, boolean plain) {
        Drawable background;
        // A missing image is treated like plain, so the window never gets a null background.
        if (plain || (useImage && image == null)) {
            TypedArray a = activity.getTheme().obtainStyledAttributes(
                    new int[] { android.R.attr.windowBackground });
            // Read before recycle; the TypedArray must not be used after it is recycled.
            background = a.getDrawable(0);
            a.recycle();
        } else if (useImage) {
            background = image;
        } else {
            // The colours are read from the preferences on every call, so a changed colour shows
            // at the next apply.
            background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
                    AppPrefs.getMainBackgroundTop(activity), AppPrefs.getMainBackgroundBottom(activity) });
        }
        activity.getWindow().setBackgroundDrawable(background);
    }

    /**
     * Copies the picked image into the app's files, so it stays after a restart, and shows it.
     */
    public static void importImage(Activity activity, Uri uri) {
        // Always the same file name, so each import replaces the previous image.
        File file = new File(activity.getFilesDir(), IMAGE_FILE);
        try {
            InputStream in = activity.getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at the end of the stream, which ends the copy.
                while ((n = in.read(buffer)) > 0)
                    out.write(buffer, 0, n);
            } finally {
                in.close();
                out.close();
            }
        } catch (IOException e) {
            // On failure the background is left as it was and only the message is shown.
            UiUtils.showLongToast(activity, e.getMessage());
            return;
        }
        // Read back from the copy rather than from the uri, so the result matches what later
        // starts show.
        applyBackground(activity, loadImage(activity), true, false);
    }

    /**
     * The stored image, or null when none was picked or it does not decode.
     */
    private static Drawable loadImage(Activity activity) {
        File file = new File(activity.getFilesDir(), IMAGE_FILE);
        // createFromPath gives null for a file it cannot decode, which applyBackground turns into
        // the default.
        return file.exists() ? Drawable.createFromPath(file.getPath()) : null;
    }
}

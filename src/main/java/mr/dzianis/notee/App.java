/*
 * Application class that starts ACRA crash reporting as soon as the base context is attached. The
 * @ReportsCrashes settings make a crash show a dialog with comment prompt and mail the report. It
 * then caches the app name and a directory path built from it in static fields, read through
 * getAppDirPath.
 */
package mr.dzianis.notee;

import android.app.Application;
import android.content.Context;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
        mailTo = "reports@app.example",
        mode = ReportingInteractionMode.DIALOG,

        resDialogIcon = 0,
        resDialogTitle = R.string.crash_dialog_title,

        resDialogTheme = R.style.Theme_Dialog,

        resDialogText = R.string.crash_dialog_text,
        resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
        resDialogOkToast = R.string.crash_dialog_ok_toast)
public class App extends Application {

    private static String appName = "";
    /**
     * Stays "" until attachBaseContext runs, so any read before application startup gets an empty
     * path.
     */
    private static String appDirPath = "";

    public static String getAppDirPath() {
        return appDirPath;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // The following line triggers the initialization of ACRA
        ACRA.init(this);
        appName = base.getResources().getString(R.string.app_name);

        // Wraps the name in slashes, e.g. an app_name of "Notes" gives "/Notes/".
        appDirPath = "/" + appName + "/";
    }

}

// Stand-in for the ad network (banner and rewarded video ads), which cannot run here. No ad is
// ever loaded: the container shows the app's own splash, and a rewarded video is ready only after
// a test loads one (loadVideo).
package mr.dzianis.notee.util;

import mr.dzianis.notee.ActivityMain;

/**
 * The ads of the main activity: the ad container and the rewarded video that gives free hours.
 */
public class AdManager {
    private final AdHost.AdHostListener listener;
    /** Hours the loaded rewarded video gives; 0 when none is loaded. */
    private int videoHours = 0;

    public AdManager(ActivityMain activity) {
        listener = activity;
    }

    /**
     * Sets up the ad network; nothing is loaded.
     */
    public void setupAds() {
    }

    /**
     * Shows or hides the ad container.
     */
    public void setEnabled(boolean enabled) {
        listener.onContainerVisibility(enabled);
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        videoHours = 0;
    }

    /**
     * A pause in the user's work of the given weight, when the network would show an interstitial
     * ad; there is none to show here.
     */
    public void onDelayElapsed(int weight) {
    }

    /**
     * For tests only: a rewarded video giving the hours is loaded.
     */
    public void loadVideo(int hours) {
        videoHours = hours;
    }

    /**
     * Whether a rewarded video is loaded.
     */
    public boolean isBannerReady() {
        return videoHours > 0;
    }

    /**
     * Shows the loaded rewarded video; watching it gives its hours.
     */
    public void destroyAds() {
        int hours = videoHours;
        videoHours = 0;
        listener.onReward(hours);
    }
}

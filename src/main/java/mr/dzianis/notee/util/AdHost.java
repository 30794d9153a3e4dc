package mr.dzianis.notee.util;

/**
 * The side of the ads that the activity showing them takes.
 */
public interface AdHost {

    /**
     * What the ad manager reports to the activity.
     */
    interface AdHostListener {
        /** The ad container is to be shown or hidden. */
        void onContainerVisibility(boolean visible);

        /** A rewarded video was watched to the end; it gives the hours. */
        void onReward(int hours);
    }
}

/*
 * Declares what other screens ask of a review summary activity: its review id, its lifecycle state
 * and control, whether overlay mode is on, and its files. This includes a cache of file version
 * ids that the file screen can read and replace.
 */
package com.welvitro.ccollab.webclient.reviewsummary;

import java.util.List;

/**
 * A review summary screen as the activity mapper sees it: it is kept while a file of the same
 * review is open (paused), and it shares its review's file list with the file screen.
 */
public interface IReviewSummaryActivity {

    int getReviewId();

    /**
     * @return true once the activity has stopped (or before it first started)
     */
    boolean isStopped();

    /**
     * Stops the activity even though it is not the current one.
     */
    void forceStop();

    /**
     * Keeps the loaded summary, its view and its handlers while another screen is shown.
     */
    void pause();

    /**
     * @return true when every changelist of the review is shown consolidated
     */
    boolean isOverlayMode();

    boolean isFilesLoaded();

    List<Integer> getFileVersions();

    /**
     * The flag chooses whether hidden versions are left out of the list.
     */
    List<Integer> getFileVersions(boolean skipHiddenVersions);

    /**
     * @return the version ids of the review's files last fetched for the file screen, or null
     */
    List<Integer> getFilesCache();

    void setFilesCache(List<Integer> filesCache);
}

/*
 * Builds warning text about a linked pull request for completing or cancelling a review. Each
 * message names one problem and ends with a new line saying the pull request will not be auto
 * merged or auto closed. An empty string means there is nothing to warn about.
 */
package com.welvitro.ccollab.webclient.reviewsummary.common;

import com.welvitro.ccollab.datamodel.client.unversioned.IPullRequestInfo;

public class PullRequestStateHelper {
    private static final String PULL_REQUEST_NOT_AUTO_MERGED =
        "\nThe pull request will not be auto merged";
    private static final String PULL_REQUEST_NOT_AUTO_CLOSED = "\nThe pull request will not be auto closed";
    private static final String BRANCH_IS_OUT_OF_DATE =
        "Branch of pull request that is linked to this review is out-of-date with the base branch." +
            PULL_REQUEST_NOT_AUTO_MERGED;
    private static final String HAS_CONFLICTS =
        "Branch of pull request that is linked to this review has conflicts that must be resolved." +
            PULL_REQUEST_NOT_AUTO_MERGED;
    private static final String HAS_UNFINISHED_BUILDS =
        "There are unfinished builds associated with the pull request that is linked to this review." +
            PULL_REQUEST_NOT_AUTO_MERGED;
    private static final String HAS_BUILDS =
        "There are builds associated with the pull request that is linked to this review." +
            PULL_REQUEST_NOT_AUTO_CLOSED;

    /**
     * Checks run in a fixed order and the first match wins, so a pull request with both conflicts
     * and unfinished builds yields only the conflicts message.
     */
    public static String getPullRequestStateMessageForComplete(IPullRequestInfo pullRequestInfo) {
        if (pullRequestInfo.hasConflicts()) {
            return HAS_CONFLICTS;
        }

        if (pullRequestInfo.isBranchIsOutOfDate()) {
            return BRANCH_IS_OUT_OF_DATE;
        }

        if (pullRequestInfo.hasUnfinishedBuilds()) {
            return HAS_UNFINISHED_BUILDS;
        }

        return "";
    }

    /**
     * Only other builds matter when cancelling; the result is the auto-close warning or an empty
     * string.
     */
    public static String getPullRequestStateMessageForCancel(IPullRequestInfo pullRequestInfo) {
        if (pullRequestInfo.hasOtherBuilds()) {
            return HAS_BUILDS;
        }

        return "";
    }
}

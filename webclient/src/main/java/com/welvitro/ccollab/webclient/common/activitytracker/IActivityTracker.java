/*
 * Single query telling callers whether the user counts as active.
 */
package com.welvitro.ccollab.webclient.common.activitytracker;

public interface IActivityTracker {
    boolean readAndReset();
}

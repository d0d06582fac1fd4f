/*
 * Declares a sink for usage-statistics events: callers check isEnabled first, then hand events to
 * registerEvent.
 */
package com.welvitro.statistic;

import com.welvitro.ccollab.statistic.CollaboratorEvent;

/**
 * Where usage-statistics events go.
 */
public interface IStatisticCollectionSystem
{
    /**
     * @return false when events are not collected; callers then skip building them.
     */
    boolean isEnabled();

    void registerEvent( CollaboratorEvent event );
}

package com.welvitro.ccollab.statistic;

/**
 * A usage-statistics event of the server; subclasses name it and mark the getters of its
 * properties with StatisticCollectionSystemEventProperty.
 */
public abstract class CollaboratorEvent
{
    /** The name the event is reported under. */
    public abstract String getName();
}

package com.welvitro.statistic;

/**
 * A system that collects usage statistics. An event is an object that names itself (getName)
 * and reports the values of its getters marked with StatisticCollectionSystemEventProperty.
 */
public interface IStatisticCollectionSystem
{
    /** False when no statistics are collected; callers then don't build events. */
    boolean isEnabled();

    void registerEvent( Object event );
}

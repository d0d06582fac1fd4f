/*
 * Keeps one start time, set at construction and by reset, and reports through elapsed whether the
 * interval has passed since then. Both methods are synchronized on the timer, so calls from
 * several threads are serialized.
 */
package com.welvitro.util;

/**
 * Tells when a given interval has passed since it was started or last reported.
 */
public class IntervalTimer
{
    private final long intervalMillis;
    private long startMillis;

    public IntervalTimer( long intervalMillis )
    {
        this.intervalMillis = intervalMillis;
        reset();
    }

    public synchronized void reset()
    {
        startMillis = System.currentTimeMillis();
    }

    /**
     * True when the interval has passed since the last reset or the last true answer; a true answer
     * starts the next interval.
     */
    public synchronized boolean elapsed()
    {
        final long now = System.currentTimeMillis();
        if ( now - startMillis < intervalMillis )
            return false;
        // The next interval starts at the moment of this call, not at the old start plus the
        // interval, so late calls push the schedule back. An interval of 0 or less makes every
        // call true.
        startMillis = now;
        return true;
    }
}
